/*
 * Runs the calling screen: it starts and binds SymService, shows the contacts, call records and
 * settings tabs, and turns the service's local broadcasts into changes to one status line, the
 * login form and the call bar. Clicks and fragment callbacks go back to the service as FSM events
 * through giveEvent or direct service calls, and most of those calls do nothing while mSymService
 * is null. Work can arrive before the binding exists: mMissedCallOpened and mPendingLogin hold it
 * until later, and syncWithService brings the views up to date once onServiceConnected runs.
 * Broadcasts are registered before the service is started, and every view change runs on the main
 * thread.
 */
package com.jaldevik.symcall;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import com.jaldevik.symcall.SymFsm.FsmEvent;
import com.jaldevik.symcall.SymFsm.FsmState;

/**
 * Hosts the contacts, call records and settings screens, starts and binds SymService and shows
 * what the service reports: one status line, the login form and the call bar. The user's actions
 * reach the service as FSM events.
 */
public class MainActivity extends AppCompatActivity implements
        SymUsrListFragment.OnSymUsrListFragmentInteractionListener,
        CallRecordListFragment.OnCallRecordListFragmentInteractionListener,
        DialPanel.OnDialPanelListener,
        DialNumber.OnDialNumberListener,
        UsrSettingListFragment.OnUsrSettingListFragmentInteractionListener {

    /**
     * Null before onServiceConnected, after onServiceDisconnected and after onDestroy, so each
     * caller checks it or goes through giveEvent, which then returns false.
     */
    private ISymService mSymService = null;
    /**
     * Registered through onSymUsrSearchListenerSet; while it is null, onSearchClick first switches
     * to the contacts tab so a listener can be registered before the query is tried.
     */
    private SymUsrSearchInterface mSearchListener = null;

    private TextView mStatusText;
    private View mLoginForm;
    private EditText mLoginId;
    private EditText mLoginPwd;
    /**
     * Shown by showCallBar and hidden by endCall; the answer and transfer buttons inside it are
     * toggled per call phase.
     */
    private View mCallBar;
    private TextView mCallPeer;
    private TextView mCallState;
    private View mAnswerBtn;
    private View mTransferBtn;
    private EditText mSearchText;

    /**
     * True while the status line shows an alert that MSG_HIDE_ALERT_MSG takes away.
     */
    private boolean mStatusIsAlert = false;
    /**
     * Set when the missed-call notification opened this activity before the service was bound.
     */
    private boolean mMissedCallOpened = false;
    /**
     * The id and password typed while discovery runs again; given when the PBX is found.
     */
    private String[] mPendingLogin = null;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works for a binder that is a SymService.SymBinder, which gives direct
            // access to the service object.
            mSymService = ((SymService.SymBinder) binder).getService();
            // Also the moment to retry a missed-call dismissal and to re-request whatever list the
            // current tab shows.
            syncWithService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clicks are silently dropped from here until a new connection arrives.
            mSymService = null;
        }
    };

    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // sendBroadcastSync runs this on the sender's thread, often a SIP, socket or timer
            // thread, so the view work goes to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onServiceMsg(intent);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mStatusText = findViewById(R.id.status_text);
        mLoginForm = findViewById(R.id.login_form);
        mLoginId = findViewById(R.id.login_id);
        mLoginPwd = findViewById(R.id.login_pwd);
        mCallBar = findViewById(R.id.call_bar);
        mCallPeer = findViewById(R.id.call_peer);
        mCallState = findViewById(R.id.call_state);
        mAnswerBtn = findViewById(R.id.call_answer);
        mTransferBtn = findViewById(R.id.call_transfer);
        mSearchText = findViewById(R.id.search_text);

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        // Only the event is sent; the call bar changes when MSG_IN_CALL_ESTABLISHED comes back.
        mAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giveEvent(FsmEvent.FSM_EV_SIP_INCALL_ANSWER);
            }
        });
        findViewById(R.id.call_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHangupClick();
            }
        });
        // The service answers with MSG_SHOW_SYMBOOK_FOR_CALL_TRANSFER, after which tapping a
        // contact dials while the FSM is in INCALL_TRANSFERING.
        mTransferBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giveEvent(FsmEvent.FSM_EV_SIP_INCALL_TRANSFERING);
            }
        });
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });
        findViewById(R.id.tab_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(SymUsrListFragment.getInstance());
            }
        });
        findViewById(R.id.tab_records).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(CallRecordListFragment.getInstance());
            }
        });
        findViewById(R.id.tab_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(UsrSettingListFragment.getInstance());
            }
        });

        // The first status before anything is known about the service or the PBX.
        showStatus(getString(R.string.status_searching), false);
        // Registered before the service is started and bound, so no broadcast sent after this
        // point is lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, new IntentFilter(SymServiceMsg.SERV_EVT_MSG));

        Intent serviceIntent = new Intent(this, SymService.class);
        // Started as well as bound, so the service is not tied only to this activity's binding.
        startService(serviceIntent);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

        // commitNow inside showTab means the fragment is already in place when handleIntent runs.
        showTab(SymUsrListFragment.getInstance());
        // At this point the service is not bound yet, so a missed-call dismissal here only sets
        // mMissedCallOpened for syncWithService to finish.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent rather than the launch one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.writeMainActivityState(true, this);
    }

    @Override
    protected void onPause() {
        // Written before super.onPause, so the stored flag is true only between onResume and
        // onPause.
        Utils.writeMainActivityState(false, this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
        // unbindService does not call onServiceDisconnected, so the field is cleared by hand on
        // the next line.
        unbindService(mConnection);
        mSymService = null;
        super.onDestroy();
    }

    /**
     * SymService starts this activity with the caller for an incoming call, and the missed-call
     * notification starts it with BUNDLE_NOTIF_TYPE.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // The incoming-call check and the missed-call check are independent, so one intent can
        // trigger both.
        if (extras.getBoolean(SymService.BUNDLE_INCALL, false)) {
            showCallBar(extras.getString(SymService.BUNDLE_PEER_NAME), extras.getString(SymService.BUNDLE_PEER_ID), true);
        }
        // Comparing the resource string to the extra, in that order, also copes with a missing
        // BUNDLE_NOTIF_TYPE, which gives null.
        if (getString(R.string.missed_call).equals(extras.getString(SymService.BUNDLE_NOTIF_TYPE))) {
            showTab(CallRecordListFragment.getInstance());
            mMissedCallOpened = true;
            dismissMissedCall();
        }
    }

    /**
     * FSM_EV_SIP_INCALL_END in SIP_READY takes the missed-call notification away.
     */
    private void dismissMissedCall() {
        // The flag is cleared only when the event was actually given, so a later syncWithService
        // retries it in any other state or while unbound.
        if (mSymService != null && mSymService.getSymFsmState() == FsmState.FSM_STATE_SIP_READY) {
            mSymService.giveFsmEvent(FsmEvent.FSM_EV_SIP_INCALL_END);
            mMissedCallOpened = false;
        }
    }

    /**
     * Messages sent before the binding are lost, so the views follow the service's state once
     * bound.
     */
    private void syncWithService() {
        FsmState state = mSymService.getSymFsmState();
        // With a stored user id the form stays hidden even though the PBX is found.
        boolean needLogin = state == FsmState.FSM_STATE_SYM_PBX_FOUND && Utils.readUsrId(this) == null;
        mLoginForm.setVisibility(needLogin ? View.VISIBLE : View.GONE);
        if (needLogin) {
            showStatus(getString(R.string.status_pbx_found), false);
        } else if (state == FsmState.FSM_STATE_WLAN_DISCONNECTED) {
            showStatus(getString(R.string.wlan_disconnected), true);
        }
        // Relies on the order of the FsmState constants: SIP_READY and every constant after it
        // count as logged in.
        if (state.ordinal() >= FsmState.FSM_STATE_SIP_READY.ordinal()) {
            onLoggedIn();
        }
        if (mMissedCallOpened) {
            dismissMissedCall();
        }
        // Requests made by the tab while unbound reached no service, so the shown tab's data is
        // requested again.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof SymUsrListFragment) {
            onSymUsrListAcquireSymbook(false);
        } else if (fragment instanceof CallRecordListFragment) {
            onAcquireCallRecordList();
        } else if (fragment instanceof UsrSettingListFragment) {
            showSettingsUsrId((UsrSettingListFragment) fragment);
        }
    }

    @SuppressWarnings("unchecked")
    private void onServiceMsg(Intent intent) {
        // A missing type becomes MSG_UNKNOWN and falls through to the default branch.
        int msg = intent.getIntExtra(SymServiceMsg.SERV_EVT_TYPE, SymServiceMsg.MSG_UNKNOWN);
        Utils.logwtf("MainActivity: service message " + SymServiceMsg.msgToString(msg));
        // Lists are delivered only to the matching tab; if another tab is shown, the payload is
        // dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        switch (msg) {
            case SymServiceMsg.MSG_ACQUIRE_SYM_PBX_IP_FAIL:
                showStatus(getString(R.string.status_pbx_not_found), true);
                break;
            case SymServiceMsg.MSG_ACQUIRE_SYM_PBX_IP_SUCCESS:
                // The form is shown here even if a user id is stored.
                mLoginForm.setVisibility(View.VISIBLE);
                showStatus(getString(R.string.status_pbx_found), false);
                // The pending account from onLoginClick is registered once and then cleared, so a
                // later discovery does not replay it.
                if (mPendingLogin != null) {
                    giveEvent(FsmEvent.FSM_EV_SIP_TO_REGISTER, mPendingLogin[0], mPendingLogin[1]);
                    mPendingLogin = null;
                }
                break;
            case SymServiceMsg.MSG_SYMBOOK:
                // Unchecked cast: the extra is assumed to be the serialized list the service put
                // there.
                if (fragment instanceof SymUsrListFragment) {
                    ((SymUsrListFragment) fragment).onRecvSymbook(
                            (ArrayList<SymConnMsg.SymElemSymUsr>) intent.getSerializableExtra(SymServiceMsg.SERV_EVT_VAL));
                }
                break;
            case SymServiceMsg.MSG_CALL_RECORD_LIST:
                if (fragment instanceof CallRecordListFragment) {
                    ((CallRecordListFragment) fragment).onRecvCallList(
                            (ArrayList<CallItemData.CallItem>) intent.getSerializableExtra(SymServiceMsg.SERV_EVT_VAL));
                }
                break;
            case SymServiceMsg.MSG_SERV_DEINIT:
                showStatus(getString(R.string.out_of_service), true);
                break;
            case SymServiceMsg.MSG_REGISTER_PASS:
                // onLoggedIn reads the account from the service, so it is skipped while unbound.
                if (mSymService != null) {
                    onLoggedIn();
                }
                break;
            case SymServiceMsg.MSG_REGISTER_FAIL:
                // Not an alert, so MSG_HIDE_ALERT_MSG leaves it; the form is reopened, and the
                // next login click takes the WLAN_CONNECTED path in onLoginClick.
                showStatus(getString(R.string.symcall_login_fail), false);
                mLoginForm.setVisibility(View.VISIBLE);
                break;
            case SymServiceMsg.MSG_OUT_CALL_RINGINGBACK:
                mCallState.setText(R.string.call_ringback);
                break;
            case SymServiceMsg.MSG_OUT_CALL_ESTABLISHED:
                mCallState.setText(R.string.call_talking);
                break;
            case SymServiceMsg.MSG_OUT_CALL_END:
                endCall(getString(R.string.call_ended), false);
                break;
            case SymServiceMsg.MSG_OUT_CALL_ERROR:
                endCall(getString(R.string.call_error), false);
                break;
            case SymServiceMsg.MSG_OUT_CALL_PEER_BUSY:
                endCall(getString(R.string.call_busy), false);
                break;
            case SymServiceMsg.MSG_OUT_CALL_NO_ANSWER:
                endCall(getString(R.string.call_no_answer), false);
                break;
            case SymServiceMsg.MSG_IN_CALL_RINGING:
                // The peer name travels in SERV_EVT_VAL_EXTRA and the peer id in SERV_EVT_VAL,
                // matching showCallBar's argument order.
                showCallBar(intent.getStringExtra(SymServiceMsg.SERV_EVT_VAL_EXTRA), intent.getStringExtra(SymServiceMsg.SERV_EVT_VAL), true);
                break;
            case SymServiceMsg.MSG_IN_CALL_ESTABLISHED:
                mCallState.setText(R.string.call_talking);
                // Transfer is offered only once an incoming call is being talked on.
                mAnswerBtn.setVisibility(View.GONE);
                mTransferBtn.setVisibility(View.VISIBLE);
                break;
            case SymServiceMsg.MSG_IN_CALL_END:
                // SERV_EVT_VAL is false when the caller gave up while it rang: a missed call.
                if (intent.getBooleanExtra(SymServiceMsg.SERV_EVT_VAL, true)) {
                    endCall(getString(R.string.call_ended), false);
                } else {
                    // A missed call is shown as an alert, so MSG_HIDE_ALERT_MSG later clears it.
                    endCall(getString(R.string.missed_call), true);
                }
                break;
            case SymServiceMsg.MSG_IN_CALL_TRANSFER_DONE:
                endCall(getString(R.string.transfer_done), false);
                break;
            case SymServiceMsg.MSG_IN_CALL_TRANSFER_ERROR:
                endCall(getString(R.string.transfer_error), false);
                break;
            case SymServiceMsg.MSG_SHOW_SYMBOOK_FOR_CALL_TRANSFER:
                mCallState.setText(R.string.call_transfer_pick);
                // The call bar stays up with the original peer while the user picks the transfer
                // target from the contacts tab.
                mTransferBtn.setVisibility(View.GONE);
                showTab(SymUsrListFragment.getInstance());
                break;
            case SymServiceMsg.MSG_WLAN_DISCONNECTED:
                // The service supplies the text itself.
                showStatus(intent.getStringExtra(SymServiceMsg.SERV_EVT_VAL), true);
                break;
            case SymServiceMsg.MSG_HIDE_ALERT_MSG:
                // Only alerts are cleared; a normal status such as the logged-in line stays.
                if (mStatusIsAlert) {
                    showStatus("", false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs a bound service. The stored id and password let syncWithService skip the login form
     * and let onSymUsrListUsrIdGet answer while unbound.
     */
    private void onLoggedIn() {
        mLoginForm.setVisibility(View.GONE);
        String usrId = mSymService.getAccountId();
        Utils.writeUsrId(usrId, this);
        Utils.writeUsrPwd(mSymService.getAccountPwd(), this);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof UsrSettingListFragment) {
            showSettingsUsrId((UsrSettingListFragment) fragment);
        } else if (fragment instanceof SymUsrListFragment) {
            // the book asked for on resume was refused before SIP_READY
            onSymUsrListAcquireSymbook(false);
        }
        // The status line shows the account id that was just stored.
        showStatus(getString(R.string.status_logged_in, usrId), false);
    }

    private void onLoginClick() {
        // Only the id is trimmed; spaces in the password are kept.
        String usrId = mLoginId.getText().toString().trim();
        String usrPwd = mLoginPwd.getText().toString();
        if (usrId.isEmpty() || usrPwd.isEmpty()) {
            Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Utils.closeSoftKeyboard(this);
        // After a refused login the service waits in WLAN_CONNECTED: the refused account is
        // dropped and discovery runs again, and the typed one is given once the PBX is found.
        if (mSymService != null && mSymService.getSymFsmState() == FsmState.FSM_STATE_WLAN_CONNECTED) {
            giveEvent(FsmEvent.FSM_EV_ACCOUNT_LOGOUT);
            // The pending login is stored and discovery is started only if the FSM accepted the
            // event; the current SSID goes to the discovery task.
            if (giveEvent(FsmEvent.FSM_EV_TO_ACQUIRE_SYM_PBX_IP)) {
                mPendingLogin = new String[]{usrId, usrPwd};
                mSymService.taskAcquireSymPbxIp(Utils.getCurSsidStr(
                        (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
            }
            return;
        }
        // The normal path, a plain register request, which does nothing while unbound.
        giveEvent(FsmEvent.FSM_EV_SIP_TO_REGISTER, usrId, usrPwd);
    }

    /**
     * Hanging up while an incoming call rings rejects it with 486 Busy Here.
     */
    private void onHangupClick() {
        if (mSymService != null) {
            switch (mSymService.getSymFsmState()) {
                case FSM_STATE_SIP_OUTCALL_DIALING:
                case FSM_STATE_SIP_OUTCALL_RINGBACK:
                case FSM_STATE_SIP_OUTCALL_TALKING:
                    // Outgoing calls are ended with one argument, incoming ones with two, the
                    // second true only for a call that is still ringing.
                    mSymService.giveFsmEvent(FsmEvent.FSM_EV_SIP_OUTCALL_END, false);
                    break;
                case FSM_STATE_SIP_INCALL_RINGING:
                    mSymService.giveFsmEvent(FsmEvent.FSM_EV_SIP_INCALL_END, false, true);
                    break;
                case FSM_STATE_SIP_INCALL_TALKING:
                case FSM_STATE_SIP_INCALL_TRANSFERING:
                    mSymService.giveFsmEvent(FsmEvent.FSM_EV_SIP_INCALL_END, false, false);
                    break;
                default:
                    break;
            }
        }
        // The bar is hidden in every case, even while unbound or in a state that sent no event.
        endCall(getString(R.string.call_ended), false);
    }

    private void onSearchClick() {
        String query = mSearchText.getText().toString().trim();
        if (query.isEmpty()) {
            Toast.makeText(this, R.string.search_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Switching to the contacts tab is what gives mSearchListener a chance to be set before
        // the query.
        if (mSearchListener == null) {
            showTab(SymUsrListFragment.getInstance());
        }
        // A false result from onSearchQuery, or still no listener, is reported as not found.
        if (mSearchListener == null || !mSearchListener.onSearchQuery(query)) {
            Toast.makeText(this, getString(R.string.search_not_found, query), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The name is the contact book's, else the number itself.
     */
    private void dial(String number) {
        if (mSymService == null) {
            return;
        }
        String name = mSymService.getSymUsrName(number);
        if (name == null) {
            name = number;
        }
        // Read before the event is given, since giving it changes the state. During a transfer the
        // bar keeps showing the incoming peer.
        boolean isTransfer = mSymService.getSymFsmState() == FsmState.FSM_STATE_SIP_INCALL_TRANSFERING;
        // The bar is shown only when the FSM accepted the dial.
        if (mSymService.giveFsmEvent(FsmEvent.FSM_EV_SIP_OUTCALL_DIALING, number, name) && !isTransfer) {
            showCallBar(name, number, false);
        }
    }

    /**
     * Arguments are passed through to the FSM as given; the result is false when unbound or when
     * the FSM refuses the event.
     */
    private boolean giveEvent(FsmEvent event, Object... args) {
        return mSymService != null && mSymService.giveFsmEvent(event, args);
    }

    private void showCallBar(String peerName, String peerId, boolean isIncoming) {
        // For example, name "Front desk" and id "1002" show "Front desk 1002"; a null name shows
        // just "1002".
        mCallPeer.setText(peerName != null ? peerName + " " + peerId : peerId);
        mCallState.setText(isIncoming ? R.string.call_incoming : R.string.call_dialing);
        mAnswerBtn.setVisibility(isIncoming ? View.VISIBLE : View.GONE);
        // Hidden at the start of any call; MSG_IN_CALL_ESTABLISHED shows it.
        mTransferBtn.setVisibility(View.GONE);
        mCallBar.setVisibility(View.VISIBLE);
    }

    private void endCall(String status, boolean isAlert) {
        mCallBar.setVisibility(View.GONE);
        showStatus(status, isAlert);
    }

    private void showStatus(String text, boolean isAlert) {
        mStatusText.setText(text);
        // Tracks whether the current text is an alert, for MSG_HIDE_ALERT_MSG.
        mStatusIsAlert = isAlert;
    }

    private void showTab(Fragment fragment) {
        // commitNow applies the change at once, so findFragmentById and the fragment's view
        // reflect the new tab right after this call.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        if (fragment instanceof UsrSettingListFragment) {
            showSettingsUsrId((UsrSettingListFragment) fragment);
        }
    }

    private void showSettingsUsrId(UsrSettingListFragment fragment) {
        // setUsrId needs the fragment's view.
        if (fragment.getView() != null) {
            fragment.setUsrId(onSymUsrListUsrIdGet());
        }
    }

    private void showMessageDialog(String title, int messageId) {
        // A null listener on the OK button just dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void onSymUsrSearchListenerSet(SymUsrSearchInterface listener) {
        mSearchListener = listener;
    }

    @Override
    public void onSymUsrFragmentInteraction(SymUsrData.SymUsrItem item) {
        // During a transfer the FSM turns this into the transfer to the picked contact.
        dial(item.id);
    }

    @Override
    public void onSymUsrListAcquireSymbook(boolean refresh) {
        // The refresh flag is passed straight to the FSM; syncWithService and onLoggedIn pass
        // false.
        giveEvent(FsmEvent.FSM_EV_TO_ACQUIRE_SYMBOOK, refresh);
    }

    @Override
    public String onSymUsrListUsrIdGet() {
        // While unbound, the id written by onLoggedIn is used, or null if none was stored.
        return mSymService != null ? mSymService.getAccountId() : Utils.readUsrId(this);
    }

    @Override
    public void onAcquireCallRecordList() {
        if (mSymService != null) {
            mSymService.acquireCallRecordList();
        }
    }

    @Override
    public void onCallRecordListFragmentInteraction(CallItemData.CallItem item) {
        dial(item.number);
    }

    @Override
    public void onDialPanelMakeCall(String strEntry) {
        // dial does not check for empty input, so the check happens here.
        if (strEntry.isEmpty()) {
            Toast.makeText(this, R.string.number_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        dial(strEntry);
    }

    @Override
    public void onDialNumberSendDtmf(String dtmf) {
        // The FSM takes DTMF only during a talking outgoing call.
        giveEvent(FsmEvent.FSM_EV_SIP_SEND_DTMF, dtmf);
    }

    @Override
    public void onUsrSettingListFragmentInteraction(UsrSettingItemData.UsrSettingItem item) {
        // Items are matched by comparing their title with the localized strings; a title that
        // matches none does nothing.
        if (item.title.equals(getString(R.string.usr_setting_item_authorization))) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        } else if (item.title.equals(getString(R.string.usr_setting_item_logout))) {
            // The cached lists are cleared only if the logout was accepted, and giveEvent
            // returning true also means the service is bound, which syncWithService relies on.
            if (giveEvent(FsmEvent.FSM_EV_ACCOUNT_LOGOUT)) {
                SymUsrData.clearAll();
                CallItemData.clearAll();
                // Re-derives the login form and status from the service's state after logout.
                syncWithService();
            }
        } else if (item.title.equals(getString(R.string.usr_setting_item_about))) {
            showMessageDialog(item.title, R.string.about_text);
        } else if (item.title.equals(getString(R.string.usr_setting_item_privacy))) {
            showMessageDialog(item.title, R.string.privacy_text);
        }
    }
}
