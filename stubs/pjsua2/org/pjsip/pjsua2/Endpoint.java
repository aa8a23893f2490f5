/*
 * Stand-in for pjsua2 (the native pjsip library's Java binding, which no registry here serves).
 * Only the members the app and the tests' far-end phones call are here. The SIP work is handed to
 * JAIN-SIP over UDP; audio devices are a plain stand-in that moves no sound. Each Endpoint is one
 * JAIN-SIP stack with one transport, bound to the address of the system property pjsua2.address
 * (default 127.0.0.1, this machine's loopback). Every SIP message sent and received goes to the
 * LogWriter of the endpoint's LogConfig.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Several endpoints may live at once here, each with its own stack, unlike pjsua2, where Endpoint
 * is a single instance and creating a second one fails.
 */
public class Endpoint implements SipListener {
    private static final List<Endpoint> LIVE = new CopyOnWriteArrayList<>();
    private static final AtomicInteger STACK_SEQ = new AtomicInteger();
    private static final AtomicInteger TRANSPORT_SEQ = new AtomicInteger();

    SipStack stack;
    SipProvider provider;
    AddressFactory addressFactory;
    HeaderFactory headerFactory;
    MessageFactory messageFactory;
    String address;
    int port;
    private int transportId = -1;
    private LogConfig logConfig = new LogConfig();
    final List<Account> accounts = new CopyOnWriteArrayList<>();
    /**
     * Deleted accounts whose unregistration may still need an authenticated retry.
     */
    final List<Account> retired = new CopyOnWriteArrayList<>();
    final Map<Integer, CallSession> calls = new ConcurrentHashMap<>();
    final Map<String, CallSession> callsBySipId = new ConcurrentHashMap<>();
    private final AudDevManager audDevManager = new AudDevManager();

    public void libCreate() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "pjsua2-" + STACK_SEQ.incrementAndGet());
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = factory.createSipStack(properties);
        addressFactory = factory.createAddressFactory();
        headerFactory = factory.createHeaderFactory();
        messageFactory = factory.createMessageFactory();
    }

    /**
     * Only the log config is kept here, while pjsua2 also applies the user agent and media
     * settings held in EpConfig.
     */
    public void libInit(EpConfig config) throws Exception {
        logConfig = config.getLogConfig();
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
        // pjsua2 also creates TCP and TLS transports, but here any type other than UDP fails.
        if (type != pjsip_transport_type_e.PJSIP_TRANSPORT_UDP) {
            throw new Exception("only UDP transports are supported");
        }
        // The listening address comes from this property rather than from TransportConfig, while
        // pjsua binds to all interfaces unless a bound address is set.
        address = System.getProperty("pjsua2.address", "127.0.0.1");
        port = (int) config.port;
        provider = stack.createSipProvider(stack.createListeningPoint(address, port, "udp"));
        provider.addSipListener(this);
        transportId = TRANSPORT_SEQ.getAndIncrement();
        return transportId;
    }

    public void libStart() throws Exception {
        stack.start();
        LIVE.add(this);
    }

    /**
     * Unregisters the registered accounts, as pjsua does, and stops the stack.
     */
    public void libDestroy() throws Exception {
        LIVE.remove(this);
        for (Account account : accounts) {
            account.shutdown();
        }
        stack.stop();
    }

    /**
     * This is empty here, while in pjsua2 delete frees the native object behind the Java one.
     */
    public void delete() {
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    static Endpoint forTransport(int transportId) throws Exception {
        for (Endpoint endpoint : LIVE) {
            if (transportId < 0 || endpoint.transportId == transportId) {
                return endpoint;
            }
        }
        throw new Exception("no started endpoint for transport " + transportId);
    }

    void log(String direction, Message message) {
        LogWriter writer = logConfig.writer;
        if (writer != null) {
            writer.write(new LogEntry(direction + " " + address + ":" + port + "\n" + message));
        }
    }

    void send(ClientTransaction transaction) throws Exception {
        log("TX", transaction.getRequest());
        transaction.sendRequest();
    }

    void respond(ServerTransaction transaction, Response response) throws Exception {
        log("TX", response);
        transaction.sendResponse(response);
    }

    void respond(ServerTransaction transaction, int code) throws Exception {
        respond(transaction, messageFactory.createResponse(code, transaction.getRequest()));
    }

    Request newRequest(URI uri, String method, CallIdHeader callId, long cseq, Address from, String fromTag,
                       Address to) throws Exception {
        List<ViaHeader> vias = new ArrayList<>();
        vias.add(headerFactory.createViaHeader(address, port, "udp", null));
        return messageFactory.createRequest(uri, method, callId, headerFactory.createCSeqHeader(cseq, method),
                headerFactory.createFromHeader(from, fromTag), headerFactory.createToHeader(to, null), vias,
                headerFactory.createMaxForwardsHeader(70));
    }

    static String sipCallId(Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    int newCallId() {
        int id = 0;
        while (calls.containsKey(id)) {
            id++;
        }
        return id;
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        log("RX", request);
        String method = request.getMethod();
        try {
            CallSession session = callsBySipId.get(sipCallId(request));
            if (method.equals(Request.ACK)) {
                if (session != null) {
                    session.onAck();
                }
                return;
            }
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null) {
                transaction = provider.getNewServerTransaction(request);
            }
            if (session != null) {
                session.onRequest(request, transaction);
            } else if (method.equals(Request.INVITE)) {
                onIncomingInvite(request, transaction);
            } else if (method.equals(Request.MESSAGE)) {
                respond(transaction, Response.OK);
                Account account = accountFor(request);
                if (account != null) {
                    ContentTypeHeader type = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
                    // From and To are passed as whole header lines, header name included, where
                    // pjsua2 gives only the URIs.
                    account.onInstantMessage(new OnInstantMessageParam(
                            request.getHeader("From").toString(), request.getHeader("To").toString(),
                            String.valueOf(request.getHeader("Contact")),
                            type == null ? "" : type.getContentType() + "/" + type.getContentSubType(),
                            request.getRawContent() == null ? "" : new String(request.getRawContent(), "UTF-8")));
                }
            } else {
                // Any other request outside a call, OPTIONS included, gets 481 here, whereas pjsua
                // answers OPTIONS with 200.
                respond(transaction, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
            }
        } catch (Exception e) {
            logText("request " + method + " failed: " + e);
        }
    }

    private void onIncomingInvite(Request request, ServerTransaction transaction) throws Exception {
        Account account = accountFor(request);
        if (account == null) {
            respond(transaction, Response.NOT_FOUND);
            return;
        }
        CallSession session = new CallSession(this, account, pjsip_role_e.PJSIP_ROLE_UAS);
        session.onIncomingInvite(request, transaction);
        account.onIncomingCall(new OnIncomingCallParam(session.id));
    }

    /**
     * The account whose user is the request URI's user, else the first one.
     */
    private Account accountFor(Request request) {
        String user = ((SipURI) request.getRequestURI()).getUser();
        for (Account account : accounts) {
            if (account.user.equals(user)) {
                return account;
            }
        }
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        log("RX", response);
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        try {
            String callId = sipCallId(response);
            if (method.equals(Request.REGISTER)) {
                for (Account account : accounts) {
                    account.onRegisterResponse(callId, response);
                }
                for (Account account : retired) {
                    account.onRegisterResponse(callId, response);
                }
            } else {
                CallSession session = callsBySipId.get(callId);
                if (session != null) {
                    session.onResponse(method, response, event.getDialog());
                }
            }
        } catch (Exception e) {
            logText("response to " + method + " failed: " + e);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        if (event.isServerTransaction()) {
            return;
        }
        Request request = event.getClientTransaction().getRequest();
        try {
            Response timeout = messageFactory.createResponse(Response.REQUEST_TIMEOUT, request);
            if (request.getMethod().equals(Request.REGISTER)) {
                for (Account account : accounts) {
                    account.onRegisterResponse(sipCallId(request), timeout);
                }
            } else {
                CallSession session = callsBySipId.get(sipCallId(request));
                if (session != null) {
                    session.onResponse(request.getMethod(), timeout, null);
                }
            }
        } catch (Exception e) {
            logText("timeout of " + request.getMethod() + " failed: " + e);
        }
    }

    void logText(String text) {
        LogWriter writer = logConfig.writer;
        if (writer != null) {
            writer.write(new LogEntry(text));
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        logText("I/O error towards " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
