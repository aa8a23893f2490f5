/*
 * Runs the client side of a two-step exchange over SymSession connections that share one SSL
 * context. First a session to host "symlan.ap" is asked for PBX info; the IP in the reply goes to
 * the OnSymPbxInfoListener, and that session is closed. setupSymPbxSession opens a session to a
 * given IP, where symCmdGetSymbook requests the symbook with an id and password. The decoded list,
 * or an empty list on refusal, goes to the OnSymbookListener, and that session closes too. Replies
 * from both sessions enter through onRecvSymSessionMsg, and each listener fires at most once per
 * registration before it is cleared.
 */
package com.jaldevik.symcall;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class SymConn {
    public static final int SERVERPORT = 9009;
    private Context mContext = null;

    private SymSession mCurApSession = null;
    private SymSession mSymPbxSession = null;

    private SymConnMsg mSymConnMsg = null;
    /**
     * Incremented after each request is built and shared by both sessions, so successive requests
     * carry 0, 1, 2 and so on.
     */
    private int symMsgSeqNum = 0;
    private SSLContext mSslContext = null;

    private SymConn.OnSymPbxInfoListener mSymPbxInfoListener = null;
    private SymConn.OnSymbookListener mSymbookListener = null;

    private ArrayList<SymGetReply> mGetReplyList = new ArrayList<>();
    public SymConn(Context context){
        Utils.logwtf("SymConn constructor");
        mContext = context;
        mSymConnMsg = new SymConnMsg();

        // Built once and reused for both sessions.
        mSslContext = SymSsl.initKeyStore(mContext);
    }

    public Context getContext() {
        return this.mContext;
    }

    /**
     * Nulls both fields, so the setup methods later create fresh sessions.
     */
    public void releaseSymConn() {
        Utils.logwtf("release SymConn");

        if (mCurApSession != null) {
            mCurApSession.releaseSymSession();
            mCurApSession = null;
        }

        if (mSymPbxSession != null) {
            mSymPbxSession.releaseSymSession();
            mSymPbxSession = null;
        }
    }

    public void symWarn(String info)
    {
        Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * An existing session is reused and gives true. On a failed create the field is reset to null,
     * so a later call retries. Receiving starts only after a successful create.
     */
    public boolean setupCurApSession() {
        if (mCurApSession == null) {
            mCurApSession = new SymSession(this, mContext, "symlan.ap");
            boolean bRet = mCurApSession.createSession(mSslContext);
            if (!bRet) {
                Utils.logwtf("failed to mCurApSession.createSession");
                mCurApSession = null;
                return false;
            }
            Utils.logwtf("successfully setup cur ap session");

            mCurApSession.symStartRecvMsg();
        }
        return true;
    }

    /**
     * When a session already exists, ip is ignored and true is returned.
     */
    public boolean setupSymPbxSession(String ip) {
        if (mSymPbxSession == null) {
            mSymPbxSession = new SymSession(this, mContext, ip);
            boolean bRet = mSymPbxSession.createSession(mSslContext);
            if (!bRet) {
                mSymPbxSession = null;
                return false;
            }
            Utils.logwtf("successfully setup sym pbx session");

            mSymPbxSession.symStartRecvMsg();
        }
        return true;
    }

    /**
     * The request is dropped when the PBX session is not set up or the message cannot be built;
     * the sequence number is consumed either way.
     */
    public void symCmdGetSymbook(String id, String pwd) {
        String msgStr = mSymConnMsg.createMsgGetSymbook(symMsgSeqNum++, id, pwd);
        if (msgStr != null && mSymPbxSession != null) {
            mSymPbxSession.symSendMsg(msgStr);
        }
    }

    public void symCmdGetSymPbxIp() {
        Utils.logwtf("sym cmd get sym pbx ip");
        String msgStr = mSymConnMsg.createMsgGetSymPbxInfo(symMsgSeqNum++);
        if (msgStr != null && mCurApSession != null) {
            mCurApSession.symSendMsg(msgStr);
        }
    }

    /**
     * Returns true for every parsed reply and false for requests, unknown types and malformed
     * JSON. rst_code defaults to 0 when absent.
     */
    public boolean onRecvSymSessionMsg(String msg) {
        int seqNum = 0;
        int rstCode = 0;

        try {
            JSONObject jsMsg = new JSONObject(msg);

            JSONObject jsMsgHdr = jsMsg.getJSONObject(SymConnMsg.YCM_SYM_ELEM_OBJ_MSG_HDR);

            int msgType = jsMsgHdr.getInt(SymConnMsg.YCM_SYM_ELEM_OBJ_MSG_TYPE);
            seqNum = jsMsgHdr.getInt(SymConnMsg.YCM_SYM_ELEM_OBJ_SEQ_NUM);

            if (jsMsg.has(SymConnMsg.YCM_SYM_ELEM_OBJ_RST_CODE)) {
                rstCode = jsMsg.getInt(SymConnMsg.YCM_SYM_ELEM_OBJ_RST_CODE);
            }

            switch (msgType) {
                case SymConnMsg.YCM_SYM_MSG_REQ:
                    break;
                case SymConnMsg.YCM_SYM_MSG_REPLY:
                    // Both handlers run on every reply; each acts only when its own element is
                    // present, or, for the symbook, when a pending request is refused.
                    handleSymPbxInfo(jsMsg);
                    handleSymbook(jsMsg, rstCode);
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For replies without sym_pbx_info, the lookup throws and is caught, so ip stays null and
     * nothing else happens. When an IP is found, the AP session is closed before the listener
     * runs.
     */
    private void handleSymPbxInfo(JSONObject jsMsg) {
        String ip = null;
        try {
            JSONObject pbxInfo = jsMsg.getJSONObject(SymConnMsg.YCM_SYM_ELEM_OBJ_SYM_PBX_INFO);
            ip = pbxInfo.getString(SymConnMsg.YCM_SYM_ELEM_OBJ_SYM_PBX_IP);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(ip != null) {
            Utils.logwtf("sym pbx ip: " + ip);
            mCurApSession.releaseSymSession();
            mCurApSession = null;

            notifySymPbxIpListener(ip);
            mSymPbxInfoListener = null;
        }
    }

    private void handleSymbook(JSONObject jsMsg, int rstCode) {
        // Null when the reply has no usable sym_book element.
        ArrayList<SymConnMsg.SymElemSymUsr> mSymbook = mSymConnMsg.decodeElemSymbook(jsMsg);
        // A refused symbook request is answered with an empty book, so the local one is kept.
        if (mSymbook == null && rstCode != 0 && mSymbookListener != null) {
            mSymbook = new ArrayList<>();
        }

        if (mSymbook != null) {
            // Same one-shot pattern: the PBX session is closed and the listener cleared after a
            // decoded or refused symbook.
            mSymPbxSession.releaseSymSession();
            mSymPbxSession = null;

            notifySymbookListener(mSymbook);
            mSymbookListener = null;
        }
    }

    public class SymGetReply {
        public int seqNum;
        public int elemType;
    }

    //获取symPbxIp接口
    public interface OnSymPbxInfoListener {
        void onSymPbxIpListener(String symPbxIp);
    }

    /**
     * The listener stays set until a reply delivers an IP.
     */
    public void setOnSymPbxIpListener(OnSymPbxInfoListener listener) {
        mSymPbxInfoListener = listener;
    }

    public void notifySymPbxIpListener(String symPbxIp) {
        if (mSymPbxInfoListener != null) {
            mSymPbxInfoListener.onSymPbxIpListener(symPbxIp);
        }
    }

    //获取symbook接口
    public interface OnSymbookListener {
        void onSymbookListener(ArrayList<SymConnMsg.SymElemSymUsr> symbook);
    }

    public void setOnSymbookListener(OnSymbookListener listener) {
        mSymbookListener = listener;
    }

    public void notifySymbookListener(ArrayList<SymConnMsg.SymElemSymUsr> symbook) {
        if (mSymbookListener != null) {
            mSymbookListener.onSymbookListener(symbook);
        }
    }
}
