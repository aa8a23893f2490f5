/*
 * Delivers service-side notifications to the UI as local broadcasts. Each send method builds an
 * Intent with action SERV_EVT_MSG, puts an int message code under SERV_EVT_TYPE and an optional
 * payload under SERV_EVT_VAL and SERV_EVT_VAL_EXTRA, and sends it with
 * LocalBroadcastManager.sendBroadcastSync, which runs the matching receivers on the calling thread
 * before returning. Sends are dropped unless the static bound flag is set, so
 * activityBoundSet(true) must come before any message can reach a receiver. msgToString turns a
 * code back into its constant name for logs.
 */
package com.jaldevik.symcall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SymServiceMsg {
    /**
     * Message codes carried under SERV_EVT_TYPE; because every overload shares the SERV_EVT_VAL
     * key, a receiver must read the payload with the type the sender used for that code (String,
     * boolean or serialized list).
     */
    public static final int MSG_UNKNOWN = 0;
    public static final int MSG_ACQUIRE_SYM_PBX_IP_FAIL = 1;
    public static final int MSG_ACQUIRE_SYM_PBX_IP_SUCCESS = 2;
    public static final int MSG_SYMBOOK = 3;
    public static final int MSG_CALL_RECORD_LIST = 4;
    public static final int MSG_SERV_DEINIT = 5;
    public static final int MSG_REGISTER_PASS = 6;
    public static final int MSG_REGISTER_FAIL = 7;
    public static final int MSG_OUT_CALL_ESTABLISHED = 8;
    public static final int MSG_OUT_CALL_END = 9;
    public static final int MSG_OUT_CALL_ERROR = 10;
    public static final int MSG_OUT_CALL_RINGINGBACK = 11;
    public static final int MSG_OUT_CALL_PEER_BUSY = 12;
    public static final int MSG_OUT_CALL_NO_ANSWER = 13;
    public static final int MSG_IN_CALL_RINGING = 14;
    public static final int MSG_IN_CALL_ESTABLISHED = 15;
    public static final int MSG_IN_CALL_END = 16;
    public static final int MSG_IN_CALL_TRANSFER_DONE = 17;
    public static final int MSG_IN_CALL_TRANSFER_ERROR = 18;
    
    public static final int MSG_SHOW_SYMBOOK_FOR_CALL_TRANSFER = 19;
    public static final int MSG_SHOW_OUTCALL_FRAGMENT = 20;
    public static final int MSG_WLAN_DISCONNECTED = 21;
    public static final int MSG_SHOW_CALL_RECORD_LIST = 22;
    public static final int MSG_SHOW_ALERT_MSG = 23;
    public static final int MSG_HIDE_ALERT_MSG = 24;


    /**
     * SERV_EVT_TYPE holds the code and SERV_EVT_VAL and SERV_EVT_VAL_EXTRA hold the payload;
     * SERV_EVT_MSG is also the broadcast action that receivers must filter on.
     */
    public static final String SERV_EVT_TYPE = "service_event_type";
    public static final String SERV_EVT_VAL = "service_event_val";
    public static final String SERV_EVT_VAL_EXTRA = "service_event_val_extra";
    public static final String SERV_EVT_MSG = "service_event_message";

    /**
     * Static, so one flag is shared by every instance: setting or clearing it through any
     * instance, including release, gates the sends of all of them.
     */
    private static volatile AtomicBoolean mActivityBound = new AtomicBoolean(false);

    private SymService mSymService = null;

    public SymServiceMsg(SymService symService) {
        Utils.logwtf("SymServiceMsg constructor");
        mSymService = symService;
    }

    /**
     * Clears the shared flag, so later sends are dropped until activityBoundSet(true) is called
     * again.
     */
    public void release() {
        mActivityBound.set(false);
    }

    public synchronized void activityBoundSet(boolean bind) {
      mActivityBound.set(bind);
    }

    public synchronized boolean activityBoundGet() {
      return mActivityBound.get();
    }

    /**
     * No payload; when the flag is false the message is discarded and nothing is queued for later.
     */
    public void sendMsg2Activity(int msg) {
        if (activityBoundGet() == true) {
            Intent intent = new Intent(SERV_EVT_MSG);
            intent.putExtra(SERV_EVT_TYPE, msg);
            LocalBroadcastManager.getInstance(mSymService).sendBroadcastSync(intent);
        }
    }

    /**
     * A null val is left out rather than stored, so the receiver finds no SERV_EVT_VAL extra at
     * all.
     */
    public void sendMsg2Activity(int msg, String val) {
        if (activityBoundGet() == true) {
            Intent intent = new Intent(SERV_EVT_MSG);
            intent.putExtra(SERV_EVT_TYPE, msg);
            if (val != null) {
                intent.putExtra(SERV_EVT_VAL, val);
            }
            LocalBroadcastManager.getInstance(mSymService).sendBroadcastSync(intent);
        }
    }

    /**
     * Each string is checked on its own: with val null and val_extra set, only SERV_EVT_VAL_EXTRA
     * is present.
     */
    public void sendMsg2Activity(int msg, String val, String val_extra) {
        if (activityBoundGet() == true) {
            Intent intent = new Intent(SERV_EVT_MSG);
            intent.putExtra(SERV_EVT_TYPE, msg);
            if (val != null) {
                intent.putExtra(SERV_EVT_VAL, val);
            }
            if (val_extra != null) {
                intent.putExtra(SERV_EVT_VAL_EXTRA, val_extra);
            }
            LocalBroadcastManager.getInstance(mSymService).sendBroadcastSync(intent);
        }
    }

    /**
     * Booleans are always stored, since a primitive cannot be null.
     */
    public void sendMsg2Activity(int msg, boolean val) {
        if (activityBoundGet() == true) {
            Intent intent = new Intent(SERV_EVT_MSG);
            intent.putExtra(SERV_EVT_TYPE, msg);
            intent.putExtra(SERV_EVT_VAL, val);
            LocalBroadcastManager.getInstance(mSymService).sendBroadcastSync(intent);
        }
    }

    public void sendMsg2Activity(int msg, boolean val, boolean val_extra) {
        if (activityBoundGet() == true) {
            Intent intent = new Intent(SERV_EVT_MSG);
            intent.putExtra(SERV_EVT_TYPE, msg);
            intent.putExtra(SERV_EVT_VAL, val);
            intent.putExtra(SERV_EVT_VAL_EXTRA, val_extra);
            LocalBroadcastManager.getInstance(mSymService).sendBroadcastSync(intent);
        }
    }

    /**
     * A null list returns before the bound check, so nothing is sent even while the activity is
     * bound, but an empty list is still sent. The list goes into a Bundle as a Serializable under
     * SERV_EVT_VAL, and putExtras merges it into the intent beside the message code.
     */
    public void sendMsg2Activity(int msg, ArrayList<SymConnMsg.SymElemSymUsr> sym_list) {
        if (null == sym_list) {
            return;
        }

        if (activityBoundGet() == true) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(SERV_EVT_VAL, sym_list);

            Intent intent = new Intent(SERV_EVT_MSG);
            intent.putExtra(SERV_EVT_TYPE, msg);
            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(mSymService).sendBroadcastSync(intent);
        }
    }

    /**
     * Same steps as the list overload above, for call records; it needs its own name because both
     * list parameters erase to ArrayList, and Java does not allow overloads that differ only by
     * generic type.
     */
    public void sendMsg2ActivityCallList(int msg, ArrayList<CallItemData.CallItem> cl_list) {
        if (null == cl_list) {
            return;
        }

        if (activityBoundGet() == true) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(SERV_EVT_VAL, cl_list);

            Intent intent = new Intent(SERV_EVT_MSG);
            intent.putExtra(SERV_EVT_TYPE, msg);
            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(mSymService).sendBroadcastSync(intent);
        }
    }

    /**
     * Maps a code to its constant name for logging. Each code from 1 to 24 has its own name, while
     * MSG_UNKNOWN (0) and any out-of-range value such as 25 or -1 give "MSG_INVALID", so the
     * result is never null; for example, 12 gives "MSG_OUT_CALL_PEER_BUSY".
     */
    public static String msgToString(int msg) {
        String result = null;
        switch (msg) {
            case MSG_ACQUIRE_SYM_PBX_IP_FAIL:
                result = "MSG_ACQUIRE_SYM_PBX_IP_FAIL";
                break;
            case SymServiceMsg.MSG_ACQUIRE_SYM_PBX_IP_SUCCESS:
                result = "MSG_ACQUIRE_SYM_PBX_IP_SUCCESS";
                break;
            case SymServiceMsg.MSG_SYMBOOK:
                result = "MSG_SYMBOOK";
                break;
            case SymServiceMsg.MSG_CALL_RECORD_LIST:
                result = "MSG_CALL_RECORD_LIST";
                break;
            case SymServiceMsg.MSG_SERV_DEINIT:
                result = "MSG_SERV_DEINIT";
                break;
            case SymServiceMsg.MSG_REGISTER_PASS:
                result = "MSG_REGISTER_PASS";
                break;
            case SymServiceMsg.MSG_REGISTER_FAIL:
                result = "MSG_REGISTER_FAIL";
                break;
            case SymServiceMsg.MSG_OUT_CALL_ESTABLISHED:
                result = "MSG_OUT_CALL_ESTABLISHED";
                break;
            case SymServiceMsg.MSG_OUT_CALL_END:
                result = "MSG_OUT_CALL_END";
                break;
            case SymServiceMsg.MSG_OUT_CALL_ERROR:
                result = "MSG_OUT_CALL_ERROR";
                break;
            case SymServiceMsg.MSG_OUT_CALL_RINGINGBACK:
                result = "MSG_OUT_CALL_RINGINGBACK";
                break;
            case SymServiceMsg.MSG_OUT_CALL_PEER_BUSY:
                result = "MSG_OUT_CALL_PEER_BUSY";
                break;
            case SymServiceMsg.MSG_OUT_CALL_NO_ANSWER:
                result = "MSG_OUT_CALL_NO_ANSWER";
                break;
            case SymServiceMsg.MSG_IN_CALL_RINGING:
                result = "MSG_IN_CALL_RINGING";
                break;
            case SymServiceMsg.MSG_IN_CALL_ESTABLISHED:
                result = "MSG_IN_CALL_ESTABLISHED";
                break;
            case SymServiceMsg.MSG_IN_CALL_END:
                result = "MSG_IN_CALL_END";
                break;
            case SymServiceMsg.MSG_IN_CALL_TRANSFER_DONE:
                result = "MSG_IN_CALL_TRANSFER_DONE";
                break;
            case SymServiceMsg.MSG_IN_CALL_TRANSFER_ERROR:
                result = "MSG_IN_CALL_TRANSFER_ERROR";
                break;
            case SymServiceMsg.MSG_SHOW_SYMBOOK_FOR_CALL_TRANSFER:
                result = "MSG_SHOW_SYMBOOK_FOR_CALL_TRANSFER";
                break;
            case SymServiceMsg.MSG_SHOW_OUTCALL_FRAGMENT:
                result = "MSG_SHOW_OUTCALL_FRAGMENT";
                break;
            case SymServiceMsg.MSG_WLAN_DISCONNECTED:
                result = "MSG_WLAN_DISCONNECTED";
                break;
            case SymServiceMsg.MSG_SHOW_CALL_RECORD_LIST:
                result = "MSG_SHOW_CALL_RECORD_LIST";
                break;
            case SymServiceMsg.MSG_SHOW_ALERT_MSG:
                result = "MSG_SHOW_ALERT_MSG";
                break;
            case SymServiceMsg.MSG_HIDE_ALERT_MSG:
                result = "MSG_HIDE_ALERT_MSG";
                break;
            default:
                result = "MSG_INVALID";
                break;
        }
        return result;
    }
}
