/*
 * Drives a second SIP endpoint in the same JVM so tests have a real far end. The constructor
 * creates, initializes and starts the library with one UDP transport, then creates an account and
 * blocks until it registers. Library callbacks write the volatile fields call, state, lastStatus
 * and registered, which tests read while polling; the log list gathers every library log line for
 * logged(). dial or an incoming call sets call, and answer and hangup act on whichever call was
 * set last.
 */
package com.jaldevik.symcall;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A far-end phone: one more endpoint of the pjsua2 stand-in on its own port, registered at the
 * PBX stand-in as another user. It rings on an incoming call and answers with answerCode (0: it
 * only rings).
 */
class FarPhone {
    final Endpoint endpoint = new Endpoint();
    /**
     * The log writer adds from library threads while logged() iterates on the test thread; a
     * copy-on-write list lets both happen at once.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    volatile boolean registered = false;
    /**
     * Holds only the latest call; a new dial or an incoming call replaces it.
     */
    volatile Call call;
    volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    volatile int lastStatus = 0;
    /**
     * Any non-zero value is sent as the final response after 180, e.g. 486 for busy.
     */
    volatile int answerCode = 0;
    private final Account account;

    private class PhoneCall extends Call {
        PhoneCall(Account account, int id) {
            super(account, id);
        }

        @Override
        public void onCallState(OnCallStateParam prm) {
            try {
                // Refreshed on every state change, so lastStatus holds the code of the latest SIP
                // response.
                state = getInfo().getState();
                lastStatus = getInfo().getLastStatusCode().swigValue();
            } catch (Exception e) {
                // The callback cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    FarPhone(String id, String name, String password, int port) throws Exception {
        // pjsua2 requires this order: create, init with the log writer, then create the transport,
        // then start, and only then create the account.
        endpoint.libCreate();
        EpConfig config = new EpConfig();
        config.getLogConfig().setWriter(new LogWriter() {
            @Override
            public void write(LogEntry entry) {
                log.add(entry.getMsg());
            }
        });
        endpoint.libInit(config);
        TransportConfig transport = new TransportConfig();
        transport.setPort(port);
        int transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transport);
        endpoint.libStart();

        AccountConfig accountConfig = new AccountConfig();
        // Gives an identity such as "Bob" <sip:1002@PBX address>.
        accountConfig.setIdUri("\"" + name + "\" <sip:" + id + "@" + AppRun.PBX_ADDRESS + ">");
        accountConfig.getRegConfig().setRegistrarUri("sip:" + AppRun.PBX_ADDRESS);
        // Digest credentials for any realm ("*"), with the user id and a plain password (data type
        // 0).
        accountConfig.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", id, 0, password));
        accountConfig.getSipConfig().setTransportId(transportId);
        account = new Account() {
            @Override
            public void onRegState(OnRegStateParam prm) {
                // An expiration above zero means registered; an unregistration sets it back to
                // false.
                registered = prm.getExpiration() > 0;
            }

            @Override
            public void onIncomingCall(OnIncomingCallParam prm) {
                call = new PhoneCall(this, prm.getCallId());
                // 180 Ringing always goes out first, so the caller sees ringing before any final
                // code.
                answer(180);
                if (answerCode != 0) {
                    answer(answerCode);
                }
            }
        };
        account.create(accountConfig);
        AppRun.waitFor(id + " registered", 10, () -> registered);
    }

    void dial(String id) throws Exception {
        // Call id -1 makes a new outgoing call rather than wrapping an existing one.
        call = new PhoneCall(account, -1);
        call.makeCall("sip:" + id + "@" + AppRun.PBX_ADDRESS, new CallOpParam(true));
    }

    void answer(int code) {
        CallOpParam prm = new CallOpParam();
        // Picks the enum constant whose numeric value equals code; if none matches, no status code
        // is set.
        for (pjsip_status_code status : pjsip_status_code.values()) {
            if (status.swigValue() == code) {
                prm.setStatusCode(status);
            }
        }
        try {
            call.answer(prm);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void hangup() throws Exception {
        call.hangup(new CallOpParam());
    }

    boolean logged(String text) {
        for (String line : log) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    void stop() throws Exception {
        // Destroying the library ends the account and the transport, which releases the port.
        endpoint.libDestroy();
    }
}
