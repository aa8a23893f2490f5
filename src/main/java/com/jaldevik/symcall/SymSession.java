/*
 * Keeps one TLS connection to the server for text messages. createSession opens the socket from a
 * supplied SSLContext and completes the handshake. symStartRecvMsg then starts a thread that reads
 * bytes in batches and hands each batch, decoded as UTF-8, to SymConn.onRecvSymSessionMsg, while
 * symSendMsg writes newline-terminated messages on an AsyncTask. releaseSymSession stops the
 * reader, waits, and closes the streams and the socket. The socket, the streams and the run flag
 * are shared by the caller's thread, the receive thread and the send tasks.
 */
package com.jaldevik.symcall;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

public class SymSession {
    private volatile SSLSocket mSock = null;
    private DataOutputStream mOut = null;
    private DataInputStream mIn = null;
    /**
     * Read timeout in milliseconds. A read that waits this long ends the current receive batch,
     * and it is this timeout that lets the reader get back to checking mRun.
     */
    private final int SOCK_TIMEOUT = 500;

    private SymConn mSymConn;
    private Context mContext;
    private String mServerIp;

    private Thread mSymRcvThread = null;
    /**
     * Cleared by symStopRecvMsg and checked by the receive thread before each batch. It is
     * volatile so that the other thread sees the change.
     */
    private volatile boolean mRun = true;

    private static final String NEWLINE = "\n";
    /**
     * 256 * 1024 = 262144 bytes. One batch never exceeds this, so a longer burst of data arrives
     * as several callbacks.
     */
    private final int RECV_BUF_LEN = 256 * 1024;


    public SymSession(SymConn conn, Context context, String serverIp)
    {
        Utils.logwtf("SymSession constructor");
        mSymConn = conn;
        mContext = context;
        mServerIp = serverIp;

        mOut = null;
        mIn = null;
        mSock = null;
    }

    public void releaseSymSession()
    {
        symStopRecvMsg();

        try {
            // The pause gives the receive thread time to see mRun cleared before closeSock closes
            // the stream it reads from, because the thread checks the flag only between batches.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        closeSock();
        mSymConn = null;
    }

    /**
     * Flushes pending output, then closes the output stream, the input stream and the socket. Each
     * field is set to null, so a second call does nothing.
     */
    private void closeSock()
    {
        try {
            if(mOut != null)
            {
                mOut.flush();
                mOut.close();
                mOut = null;
            }

            if(mIn != null)
            {
                mIn.close();
                mIn = null;
            }

            if(mSock != null)
            {
                if (!mSock.isClosed()) {
                    mSock.close();
                }
                mSock = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public boolean createSession(final SSLContext sslContext)
    {
        boolean bRet = false;

        // A null context returns false before any socket field is touched.
        if (sslContext == null) {
            Utils.logwtf("createSession: sslContext is null");
            return false;
        }

        try {
            Utils.logwtf("createSession: serverip=" + mServerIp + " port=" + SymConn.SERVERPORT);
            mSock = (SSLSocket) sslContext.getSocketFactory().createSocket(mServerIp, SymConn.SERVERPORT);
            mSock.startHandshake();
            mOut = new DataOutputStream(mSock.getOutputStream());
            mIn = new DataInputStream(mSock.getInputStream());
            // Set once the streams exist, so every later read on mIn gives up after 500 ms of
            // silence.
            mSock.setSoTimeout(SOCK_TIMEOUT);
            bRet = true;
        } catch (UnknownHostException e) {
            Utils.logwtf("catch UnknownHostException for create sym session");
            e.printStackTrace();
        } catch (IOException e) {
            Utils.logwtf("catch IOException for create sym session");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Utils.logwtf("catch IllegalArgumentException for create sym session");
            e.printStackTrace();
        } catch (Exception e) {
            Utils.logwtf("catch Exception for create sym session");
            e.printStackTrace();
        }

        // Any failure releases whatever was opened so far, for example a socket whose handshake
        // threw, and leaves all three fields null.
        if (!bRet) {
            closeSock();
        }

        return bRet;
    }

    public void symStopRecvMsg()
    {
        mRun = false;
    }
    public boolean symStartRecvMsg()
    {
        // Needs a successful createSession first, because the receive thread reads from the stream
        // it opened.
        if (mSock == null) {
            return false;
        }
        Runnable getSessionRunnable = new Runnable()
        {
            @Override
            public void run() {
                byte[] recvBuf = new byte[RECV_BUF_LEN];
                String info = null;

                // an I/O error or the end of the stream ends the receive thread
                try {
                    while (mRun) {
                        int totalLen = RECV_BUF_LEN;
                        int readlen = 0;
                        int len = 0;

                        do {
                            try {
                                // Reads into the unused tail of the buffer, starting at offset len
                                // and taking at most totalLen bytes. Example: the server sends 10
                                // bytes and pauses. This read returns 10 (len 10, totalLen
                                // 262134), the next read times out, and those 10 bytes go out as
                                // one message.
                                readlen = mIn.read(recvBuf, len, totalLen);
                                if (readlen == -1) {
                                    break;
                                }
                                len += readlen;
                                totalLen -= readlen;
                            } catch (SocketTimeoutException e) {
                                e.printStackTrace();
                                break;
                            } catch (SSLProtocolException e) {
                                e.printStackTrace();
                                Utils.logwtf("catch SSLProtocolException");
                                // A TLS protocol error ends the thread at once. Only the input
                                // stream is closed here; the socket stays open until closeSock.
                                mIn.close();
                                mIn = null;
                                return;
                            }
                        } while (readlen != -1 && totalLen > 0);

                        // Delivers the bytes read before a timeout, a full buffer or the end of
                        // the stream. An empty batch produces no callback.
                        if (len > 0) {
                            info = new String(recvBuf, 0, len, "UTF-8");
                            Utils.logwtf("session: received sym msg: " + info);
                            mSymConn.onRecvSymSessionMsg(info);
                        }

                        // The end of the stream stops the loop, but only after the last bytes have
                        // been delivered.
                        if (readlen == -1) {
                            break;
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        mSymRcvThread = new Thread(getSessionRunnable);
        mSymRcvThread.start();

        return true;

    }

    /**
     * Writes one message on a background thread through the stream captured when the task was
     * created. A failure is reported with a toast on the main thread.
     */
    private class SockSendMsgTask extends AsyncTask<String, Void, Boolean> {
        private final DataOutputStream out;

        SockSendMsgTask(DataOutputStream out) {
            this.out = out;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Each task carries exactly one message. Any other count is treated as a failure and
            // also shows the toast.
            if (params.length != 1) {
                return false;
            }

            String msg = params[0];
            byte[] bufout = null;
            boolean bRet = true;


            try {
                // Every message goes out with a trailing newline and is encoded as UTF-8.
                msg = msg + NEWLINE;
                bufout = msg.getBytes("UTF-8");
                Utils.logwtf("send out msg:" + msg);
                out.write(bufout, 0, bufout.length);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Utils.logwtf("failed to send sym message:" + msg);
                bRet = false;
            }

            return bRet;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (!success) {
                Toast.makeText(mContext, mContext.getString(R.string.session_failure), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true as soon as the task is queued. A failed write shows up only as the toast.
     */
    public boolean symSendMsg(String msg)
    {
        Utils.logwtf("send msg: " + msg);
        new SockSendMsgTask(mOut).execute(msg);

        return true;
    }

}
