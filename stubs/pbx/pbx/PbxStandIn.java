/*
 * Stand-in for the company PBX, a server that can't be had here. It plays the PBX on one loopback
 * address (default 127.0.0.2): the TLS JSON service on port 9009 (PBX discovery and the contact
 * book, checked against the users file stubs/users.txt) and, on UDP port 5060, a SIP registrar
 * with digest authentication and a stateless proxy that forwards requests for a registered user
 * to its contact. The README start command and the tests start it in their own JVM.
 */
package pbx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.LinkedHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PbxStandIn implements SipListener {
    public static final int SYM_PORT = 9009;
    public static final int SIP_PORT = 5060;
    private static final int ELEM_SYM_PBX_INFO = 3;
    private static final int ELEM_SYM_BOOK = 5;
    private static final String REALM = "symcall";
    private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";

    private final String address;
    /**
     * id -> {name, password}, in the file's order.
     */
    public final Map<String, String[]> users = new LinkedHashMap<>();
    private final Map<String, Binding> bindings = new ConcurrentHashMap<>();
    private final String nonce = UUID.randomUUID().toString().replace("-", "");
    private SSLServerSocket tlsServer;
    private SipStack stack;
    private SipProvider provider;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;

    private static class Binding {
        final URI contact;
        final long expiresAt;

        Binding(URI contact, long expiresAt) {
            this.contact = contact;
            this.expiresAt = expiresAt;
        }
    }

    private PbxStandIn(String address, File usersFile) throws Exception {
        this.address = address;
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split(",");
            if (fields.length == 3 && !line.startsWith("#")) {
                users.put(fields[0].trim(), new String[]{fields[1].trim(), fields[2].trim()});
            }
        }
    }

    /**
     * The users file and the key come from the system properties pbx.users and pbx.keystore.
     */
    public static PbxStandIn start(String address) throws Exception {
        PbxStandIn pbx = new PbxStandIn(address, new File(System.getProperty("pbx.users")));
        pbx.startTls(new File(System.getProperty("pbx.keystore")));
        pbx.startSip();
        return pbx;
    }

    public void stop() {
        try {
            tlsServer.close();
        } catch (Exception e) {
            // already closed
        }
        stack.stop();
    }

    private void startTls(File keystore) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("BKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tlsServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(SYM_PORT, 10, InetAddress.getByName(address));
        Thread acceptor = new Thread(() -> {
            while (!tlsServer.isClosed()) {
                try {
                    Socket client = tlsServer.accept();
                    Thread session = new Thread(() -> serve(client), "pbx-session");
                    session.setDaemon(true);
                    session.start();
                } catch (Exception e) {
                    // closed by stop()
                }
            }
        }, "pbx-tls");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * One JSON request a line, one reply a line, until the app closes the session.
     */
    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String reply = reply(new JSONObject(line)).toString() + "\n";
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            // the app closed the session
        }
    }

    JSONObject reply(JSONObject request) throws Exception {
        JSONObject header = new JSONObject();
        header.put("sym_ver", 0);
        header.put("msg_type", 2);
        header.put("seq_num", request.getJSONObject("msg_hdr").getInt("seq_num"));
        JSONObject reply = new JSONObject();
        reply.put("msg_hdr", header);
        int result = 0;
        JSONArray elems = request.getJSONArray("get_elems");
        for (int i = 0; i < elems.length(); i++) {
            if (elems.getInt(i) == ELEM_SYM_PBX_INFO) {
                JSONObject info = new JSONObject();
                info.put("sym_pbx_ip", address);
                reply.put("sym_pbx_info", info);
            } else if (elems.getInt(i) == ELEM_SYM_BOOK) {
                JSONObject auth = request.optJSONObject("sym_auth");
                String[] user = auth == null ? null : users.get(auth.optString("id"));
                if (user != null && user[1].equals(auth.optString("pwd"))) {
                    JSONObject book = new JSONObject();
                    for (Map.Entry<String, String[]> entry : users.entrySet()) {
                        book.put(entry.getKey(), entry.getValue()[0]);
                    }
                    reply.put("sym_book", book);
                } else {
                    result = 1;
                }
            }
        }
        reply.put("rst_code", result);
        return reply;
    }

    private void startSip() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "pbx-" + address);
        properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
        properties.setProperty("gov.nist.javax.sip.PASS_INVITE_NON_2XX_ACK_TO_LISTENER", "true");
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = factory.createSipStack(properties);
        headerFactory = factory.createHeaderFactory();
        messageFactory = factory.createMessageFactory();
        provider = stack.createSipProvider(stack.createListeningPoint(address, SIP_PORT, "udp"));
        provider.addSipListener(this);
        stack.start();
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        try {
            if (request.getMethod().equals(Request.REGISTER)) {
                register(request);
            } else {
                forward(request);
            }
        } catch (Exception e) {
            System.out.println("PBX: " + request.getMethod() + " failed: " + e);
        }
    }

    private void register(Request request) throws Exception {
        String user = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
        String[] account = users.get(user);
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (account == null) {
            provider.sendResponse(messageFactory.createResponse(Response.NOT_FOUND, request));
            return;
        }
        // The nonce is made once per instance and the challenge sets no qop, so every REGISTER is
        // checked against the same nonce with the plain MD5(HA1:nonce:HA2) digest of RFC 2617, and
        // that nonce never turns stale.
        if (auth == null || !nonce.equals(auth.getNonce())) {
            Response challenge = messageFactory.createResponse(Response.UNAUTHORIZED, request);
            WWWAuthenticateHeader header = headerFactory.createWWWAuthenticateHeader("Digest");
            header.setRealm(REALM);
            header.setNonce(nonce);
            header.setAlgorithm("MD5");
            challenge.addHeader(header);
            provider.sendResponse(challenge);
            return;
        }
        String expected = md5(md5(user + ":" + REALM + ":" + account[1]) + ":" + nonce + ":"
                + md5(Request.REGISTER + ":" + auth.getURI()));
        if (!expected.equals(auth.getResponse())) {
            System.out.println("PBX: REGISTER " + user + " refused: wrong password");
            provider.sendResponse(messageFactory.createResponse(Response.FORBIDDEN, request));
            return;
        }
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        ExpiresHeader expiresHeader = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
        int expires = contact != null && contact.getExpires() >= 0 ? contact.getExpires()
                : expiresHeader != null ? expiresHeader.getExpires() : 3600;
        Response ok = messageFactory.createResponse(Response.OK, request);
        if (expires == 0 || contact == null) {
            bindings.remove(user);
        } else {
            // Each user keeps one contact: a new REGISTER replaces the old binding, whereas an RFC
            // 3261 registrar keeps every contact of an address-of-record until it expires or is
            // removed.
            bindings.put(user, new Binding(contact.getAddress().getURI(), System.currentTimeMillis() + expires * 1000L));
            ok.addHeader(contact);
        }
        ok.addHeader(headerFactory.createExpiresHeader(expires));
        System.out.println("PBX: REGISTER " + user + " expires " + expires);
        provider.sendResponse(ok);
    }

    /**
     * Stateless: the request goes to the user's contact with this proxy's Via on top, whose branch
     * is derived from the caller's so that a CANCEL or ACK matches its INVITE at the far end.
     */
    private void forward(Request request) throws Exception {
        String user = ((SipURI) request.getRequestURI()).getUser();
        Binding binding = bindings.get(user);
        if (binding == null || binding.expiresAt < System.currentTimeMillis()) {
            if (!request.getMethod().equals(Request.ACK)) {
                provider.sendResponse(messageFactory.createResponse(Response.NOT_FOUND, request));
            }
            return;
        }
        Request forwarded = (Request) request.clone();
        forwarded.setRequestURI((URI) binding.contact.clone());
        String branch = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getBranch();
        // The request is relayed with Max-Forwards unchanged, unlike an RFC 3261 proxy, which
        // lowers it by one and answers 483 when it reaches zero.
        forwarded.addFirst(headerFactory.createViaHeader(address, SIP_PORT, "udp", "z9hG4bK" + md5(branch)));
        System.out.println("PBX: " + request.getMethod() + " for " + user + " to " + binding.contact);
        provider.sendRequest(forwarded);
    }

    @Override
    public void processResponse(ResponseEvent event) {
        try {
            Response response = (Response) event.getResponse().clone();
            response.removeFirst(ViaHeader.NAME);
            if (response.getHeader(ViaHeader.NAME) != null) {
                provider.sendResponse(response);
            }
        } catch (Exception e) {
            System.out.println("PBX: response not forwarded: " + e);
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
