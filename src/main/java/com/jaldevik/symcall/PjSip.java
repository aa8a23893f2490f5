/*
 * Wraps the PJSUA2 native SIP library for one endpoint and one registered account, and forwards
 * its events to a PjSipObserver. Call init first: it creates the library, sets echo cancellation
 * and logging, creates the transport and starts the library. Then call register to create or
 * re-register the account, and deregister and deinit to tear down. The inner account and call
 * classes are non-static, so they share the enclosing endpoint, observer and ignoreCallBack flag.
 * Account and call callbacks report registration, incoming calls and call state to the observer,
 * connect call audio to the sound devices and delete calls once they disconnect.
 */
package com.jaldevik.symcall;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTransferStatusParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class PjSip {
    /**
     * Sends the message text of each native log entry to Utils.logd; init installs it as the
     * endpoint's log writer.
     */
    public class PjSipLogWriter extends LogWriter {
        @Override
        public void write(LogEntry entry)
        {
            Utils.logd(entry.getMsg());
        }
    }

    static {
        // Runs once when the class loads, before any Endpoint is built, because the pjsua2 wrapper
        // classes need the native library; a load failure is only logged and the class still
        // loads.
        try {
          System.loadLibrary("pjsua2");
        } catch (UnsatisfiedLinkError e) {
            Utils.logwtf("failed to load pjsua2 exception:"+e.getMessage());
          e.printStackTrace();
        } catch (Exception e) {
            Utils.logwtf("load PjSip and catch unknown exception");
            e.printStackTrace();
        }
        Utils.logwtf("pjsua2 library loaded");
    }

    /**
     * Registration timeout in seconds, set on the account's registration config in createAccount.
     */
    public static final int REG_EXPIRE_SEC = 3600;
    public enum TransType {
        TRANS_UDP,
        TRANS_TCP,
        TRANS_TLS,
    };

    /**
     * Final and fixed to UDP, so init only ever creates a UDP transport and createAccount builds
     * URIs without a transport parameter.
     */
    public final TransType mTransportType = TransType.TRANS_UDP;
    public Endpoint mEp = new Endpoint();
    public PjSipObserver mObserver;
    private PjSipLogWriter logWriter;

    private AccountConfig mAcfg = null;
    private PjSipAccount mAccount = null;
    private EpConfig mEpConfig = new EpConfig();
    private TransportConfig mSipTpConfig = new TransportConfig();

    private final int SIP_PORT = 5060;
    private final int LOG_LEVEL = 6;
    /**
     * Each account and call callback checks this first and returns early when it is set; deinit
     * sets it before destroying the library and init clears it.
     */
    private boolean ignoreCallBack = false;

    //Echo cancellation
    private final long PJMEDIA_ECHO_SIMPLE = 2L;
    private final long PJMEDIA_ECHO_WEBRTC = 3L; // Echo cancellation (WEBRTC)
    private final long PJMEDIA_ECHO_USE_NOISE_SUPPRESSOR = 128L;
    //Echo cancellation aggressiveness
    private final long PJMEDIA_ECHO_AGGRESSIVENESS_AGGRESSIVE = 768L;
    /**
     * Clock rates above this value make init replace the WebRTC echo options with the simple
     * canceller.
     */
    private final long WEBRTC_CLOCK_RATE_MAX = 16000L;

    /**
     * Account whose callbacks pass registration and incoming-call events to the enclosing PjSip's
     * observer; cfg keeps the config it was built with.
     */
    public class PjSipAccount extends Account {
        public AccountConfig cfg;
        PjSipAccount(AccountConfig config) {
            cfg = config;
        }
  
        @Override
        public void onRegState(OnRegStateParam prm) {
            if (ignoreCallBack) {
                return;
            }
            // Relies on mObserver having been assigned by init.
            mObserver.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
        }
  
        @Override
        public void onIncomingCall(OnIncomingCallParam prm) {
            if (ignoreCallBack) {
                return;
            }

            Utils.logd("======== Incoming call ======== ");
            // Wraps the native call id in a new PjSipCall bound to this account, which the
            // observer then receives.
            final PjSipCall call = new PjSipCall(this, prm.getCallId());
            mObserver.notifyIncomingCall(call);
        }

        @Override
        public void onInstantMessage(OnInstantMessageParam prm)
        {
            if (ignoreCallBack) {
                return;
            }

            // Instant messages are only logged and never reach the observer.
            Utils.logd("======== Incoming pager ======== ");
            Utils.logd("From     : "+prm.getFromUri());
            Utils.logd("To       : "+prm.getToUri());
            Utils.logd("Contact  : "+prm.getContactUri());
            Utils.logd("Mimetype : "+prm.getContentType());
            Utils.logd("Body     : "+prm.getMsgBody());
        }
    }

    public PjSipAccount getMyAccount() {
        return mAccount;
    }

    /**
     * Call object for both incoming and outgoing calls; its callbacks report state to the observer
     * and connect audio ports.
     */
    public class PjSipCall extends Call {
        private final String USR_ID_DELIMITER_BEGIN = "sip:";
        private final String USR_ID_DELIMITER_END = "@";
        private final String USR_NAME_DELIMITER = "\"";

        PjSipCall(PjSipAccount acc, int call_id) {
            super(acc, call_id);
        }
  
        @Override
        public void onCallState(OnCallStateParam prm) {
            if (ignoreCallBack) {
                return;
            }

            // Any exception is caught so the native callback returns normally.
            try {
                CallInfo ci = getInfo();
                pjsip_inv_state state = ci.getState();
                pjsip_role_e role = ci.getRole();
                pjsip_status_code status = ci.getLastStatusCode();
                Utils.logwtf("########## on CALL STATE: id=" + getId() + " state=" + state.toString() + " role=" + role.swigValue() + " status=" + status.toString());
                
                // The observer is notified before any delete below, so it receives the id while
                // the call object is still valid.
                mObserver.notifyCallState(getId(), state.swigValue(), role.swigValue(), status.swigValue());

                // destruct the call after disconnected, unless the request was terminated
                if (state.equals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) && !status.equals(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED)) {
                    Utils.logwtf("delete call after disconnected");
                    Media media = getMedia(-1);
                    if (media != null) {
                        media.delete();
                    }
                    // After delete the native call is gone, so this Java object must not be used
                    // again.
                    delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCallMediaState(OnCallMediaStateParam prm) {
            if (ignoreCallBack) {
                return;
            }

            CallInfo ci;
            try {
                ci = getInfo();
            } catch (Exception e) {
                return;
            }
    
            CallMediaInfoVector cmiv = ci.getMedia();
            for (int i = 0; i < cmiv.size(); i++) {
                CallMediaInfo cmi = cmiv.get(i);
                // Only audio streams that are active or held by the remote side get connected;
                // other media types and statuses are skipped.
                if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && 
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))  {
                    // connect ports
                    AudioMedia aud_med = AudioMedia.typecastFromMedia(getMedia(i));
                    try {
                        // Connects the streams both ways: microphone capture goes into the call,
                        // and the call's audio goes to playback. A failure here is silently
                        // ignored and the loop moves on.
                        mEp.audDevManager().getCaptureDevMedia().startTransmit(aud_med);
                        aud_med.startTransmit(mEp.audDevManager().getPlaybackDevMedia());
                        Utils.logwtf("on call media state: connect ports");
                    } catch (Exception e) {
                    }
                }
            }

            // Reached whenever getInfo succeeded, even if no port was connected; if getInfo
            // throws, the observer is not told.
            mObserver.notifyCallMediaState(this);
        }

        @Override
        public void onCallTransferStatus(OnCallTransferStatusParam param) {
            if (ignoreCallBack) {
                return;
            }

            try {
                CallInfo ci = getInfo();
                pjsip_inv_state state = ci.getState();
                pjsip_role_e role = ci.getRole();
                pjsip_status_code status = ci.getLastStatusCode();
                Utils.logwtf("########## on Transfer CALL STATE: id=" + getId() + " state=" + state.toString() + " role=" + role.swigValue() + " status=" + status.toString());

                mObserver.notifyCallTransferStatus(getId(), state.swigValue(), role.swigValue(), status.swigValue());
                
                // destruct the call after disconnected
                if (state.equals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)) {
                    Utils.logwtf("onCallTransferStatus : delete transfer call after disconnected");
                    // Unlike onCallState, this deletes on any disconnected state without checking
                    // the status code or deleting media first.
                    delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * "\"Bob\" <sip:1001@host>" gives "1001". Without "sip:" the search starts at index 3.
         * Without a following "@" substring throws StringIndexOutOfBoundsException.
         */
        public String getUsrId(String call_id_uri)
        {
            int id_begin = call_id_uri.indexOf(USR_ID_DELIMITER_BEGIN) + USR_ID_DELIMITER_BEGIN.length();
            int id_end = call_id_uri.indexOf(USR_ID_DELIMITER_END, id_begin);

            return call_id_uri.substring(id_begin, id_end);
        }

        public String getUsrName(String call_id_uri) 
        {
            // "\"Bob\" <sip:1001@host>" gives "Bob". With no quote, indexOf gives -1, so
            // name_begin is 0 and name_end is -1, and substring throws
            // StringIndexOutOfBoundsException.
            int name_begin = call_id_uri.indexOf(USR_NAME_DELIMITER) + 1;
            int name_end = call_id_uri.indexOf(USR_NAME_DELIMITER, name_begin);

            return call_id_uri.substring(name_begin, name_end);
        }
    }

    /**
     * init PjSip object (create endpoint, lib create, lib init, lib start, etc)
     * 
     * @param obs     callback observer
     * @return        true if success, false if fail
     */
    public boolean init(PjSipObserver obs) {
        // re-enable callbacks
        ignoreCallBack = false;
        mObserver = obs;

        try {
            // The library must exist before libInit; if this fails, init returns false before any
            // config is applied.
            mEp.libCreate();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logd("PjSip::init: failed to libCreate");
            return false;
        }

        // UDP transport
        mSipTpConfig.setPort(SIP_PORT);
        // The media config is changed in place inside mEpConfig, so these settings take effect at
        // libInit.
        MediaConfig media_cfg = mEpConfig.getMedConfig();
        // Echo cancellation (WEBRTC) with noise suppressor, aggressive
        media_cfg.setEcOptions(PJMEDIA_ECHO_USE_NOISE_SUPPRESSOR | PJMEDIA_ECHO_AGGRESSIVENESS_AGGRESSIVE | PJMEDIA_ECHO_WEBRTC);
        long clockRate = media_cfg.getClockRate();
        Utils.logwtf("clockRate = " + clockRate);
        // If the config reports a clock rate of 32000, it is above 16000, so the options become
        // PJMEDIA_ECHO_SIMPLE alone and the noise suppressor and aggressiveness flags are dropped.
        if (clockRate > WEBRTC_CLOCK_RATE_MAX) {
            // Echo cancellation (Simple)
            media_cfg.setEcOptions(PJMEDIA_ECHO_SIMPLE);
        }

        mEpConfig.getLogConfig().setLevel(LOG_LEVEL);
		mEpConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
		LogConfig log_cfg = mEpConfig.getLogConfig();
        // The writer is held in a field, so the Java object stays reachable as long as this PjSip
        // instance does.
        logWriter = new PjSipLogWriter();
        log_cfg.setWriter(logWriter);
		// Clears the CR and newline decoration bits and keeps all the others, so each entry
		// reaches the writer without a trailing line break.
		log_cfg.setDecor(log_cfg.getDecor() &
                     ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                       pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

        try {
            mEp.libInit( mEpConfig ); 
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logd("PjSip::init: failed to libInit");
            return false;
        }

        try {
            // Transport creation must come after libInit and before libStart.
            switch (mTransportType) {
                case TRANS_UDP:
                mEp.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, mSipTpConfig);
                    break;
                case TRANS_TCP:
                mEp.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, mSipTpConfig);
                    break;
                case TRANS_TLS:
                mEp.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, mSipTpConfig);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A transport failure is only logged, and init still goes on to libStart and can
            // return true.
            Utils.logd("PjSip::init: failed to transportCreate ");
        }
        
        try {
            mEp.libStart();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logd("PjSip::init: failed to create libStart");
            return false;
        }
        
        Utils.logd("PjSip successfully init");

        return true;
    }

    /**
     * Account (user name, password, domain) register
     * 
     * @param userName
     * @param password
     * @param domain
     * @param isAppAlive re-register the existing account instead of creating one
     * @return           true if registered ok, false if fail
     */
    public boolean register(String userName, String password, String domain, boolean isAppAlive) {
        // With isAppAlive set, this returns true whatever happens, even when no account exists,
        // since reRegister then does nothing and swallows its own errors.
        if (isAppAlive) {
            reRegister();
            return true;
        }
        return createAccount(userName, password, domain);
    }

    /**
     * Unregister and delete the current account
     */
    public void deregister() {
        if (mAccount != null) {
            try {
                Utils.logwtf("do unregistration when pjsip deinit");
                // Registration is turned off before the native account is deleted, and mAccount is
                // cleared so that later reRegister or deregister calls skip it; if either call
                // throws, mAccount keeps its old value.
                mAccount.setRegistration(false);
                mAccount.delete();
                mAccount = null;
            } catch (Exception e) {
                e.printStackTrace();
            }        
        }
    }

    public void deinit() {
        // globally disable callbacks
        ignoreCallBack = true;
        // Requests garbage collection before the library is destroyed.
        Runtime.getRuntime().gc();

        try {
            mEp.libDestroy();
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Deletes the native endpoint and drops the reference, so mEp is null afterwards.
        mEp.delete();
        mEp = null;
    }
  
    public boolean createAccount(String userName, String password, String domain) {
        mAcfg = new AccountConfig();
		if (mTransportType == TransType.TRANS_TLS) {
			// For userName "1001" and domain "host", the TLS branch gives the id
			// "sip:1001@host;transport=tls" and the registrar "sip:host;transport=tls".
			mAcfg.setIdUri("sip:" + userName + "@" + domain + ";transport=tls");
			mAcfg.getRegConfig().setRegistrarUri("sip:" + domain + ";transport=tls");
		} else if (mTransportType == TransType.TRANS_TCP) {
			mAcfg.setIdUri("sip:" + userName + "@" + domain + ";transport=tcp");
			mAcfg.getRegConfig().setRegistrarUri("sip:" + domain + ";transport=tcp");
		} else {
            mAcfg.setIdUri("sip:" + userName + "@" + domain);
			mAcfg.getRegConfig().setRegistrarUri("sip:" + domain);
		}
		mAcfg.getRegConfig().setTimeoutSec(REG_EXPIRE_SEC);

		// Digest credentials with realm "*", added to the SIP config before create so that
		// registration can answer authentication challenges.
		AuthCredInfo cred = new AuthCredInfo("digest", "*", userName, 0, password);
		mAcfg.getSipConfig().getAuthCreds().add(cred);

        mAccount = new PjSipAccount(mAcfg);

        try {
            mAccount.create(mAcfg); 
        } catch (Exception e) {
            // Reset on failure so that deregister and reRegister find no half-created account.
            mAccount = null;
            e.printStackTrace();
            Utils.logd("PjSip::init: failed to create account and register");
            return false;
        }

        return true;
    }
	
    /**
     * ReRegister when reconnecting
     */
    public void reRegister() {
        // Does nothing when no account exists; a failure is logged and not reported to the caller.
        if (mAccount != null) {
            try {
                mAccount.setRegistration(true);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logd("failed to re-register");
            }
        }
    }
}
