/*
 * Runs as a foreground Android service that keeps a SIP account registered with a PBX found on the
 * current Wi-Fi network, and handles calls to and from other users on that PBX. Lifecycle, Wi-Fi,
 * lookup, SIP and user actions all arrive as events through giveFsmEvent, which hands them to
 * SymFsm. The fsmFunc...Enter methods then act on each pair of event and previous state. Network
 * work (finding the PBX address, fetching the user list and probing reachability) runs in
 * ActionTask, and its answers come back through SymConn listener callbacks that raise further
 * events. Credentials, the current PBX address, the user list (symbook) and the call records are
 * shared across all of this; they are saved through Utils and pushed to the bound activity through
 * SymServiceMsg.
 */
package com.jaldevik.symcall;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pjsip.pjsua2.pjsip_status_code;

import com.jaldevik.symcall.CallItemData.CallItem;
import com.jaldevik.symcall.SymConn.OnSymPbxInfoListener;
import com.jaldevik.symcall.SymConn.OnSymbookListener;
import com.jaldevik.symcall.SymConnMsg.SymElemSymUsr;
import com.jaldevik.symcall.SymFsm.FsmEvent;
import com.jaldevik.symcall.SymFsm.FsmState;
import com.jaldevik.symcall.SymSipManager.OnSipListener;

import static com.jaldevik.symcall.Utils.isIpaddrReachable;
import static com.jaldevik.symcall.Utils.logwtf;

/**
 * Implements the SymConn and SymSipManager listener interfaces, so those objects call back into
 * this service with PBX addresses, user lists and SIP status. It also serves the ISymService
 * queries.
 */
public class SymService extends Service implements OnSymPbxInfoListener, OnSymbookListener, OnSipListener,ISymService {

    public final static String SYMTAG = "symtag";

    /**
     * Keys for intent extras read by MainActivity. launchMainActivityForInCall fills in the peer
     * id, the peer name and the in-call flag; a missed-call notification fills in the notification
     * type.
     */
    public final static String BUNDLE_PEER_NAME = "PeerName";
    public final static String BUNDLE_PEER_ID = "PeerId";
    public final static String BUNDLE_INCALL = "InCall";
    public final static String BUNDLE_NOTIF_TYPE = "sym_notification_type";

    /**
     * Passed as the first argument to forwardOngoingCall by servSipForwardInCall.
     */
    private final String PBX_CALL_FWD_CODE_UC = "*2";
    /**
     * Counts consecutive MSG_REGISTER_FAIL messages. It is reset on success, when retrying is given
     * up, and when a call is in progress.
     */
    private int mRegisterCnt = 0;
    /**
     * Limit on mRegisterCnt. Failures up to this count are retried; the next one gives up (see
     * onSipListener).
     */
    private final int REGISTER_RETRY_MAX = 2;
    /**
     * Base delay in seconds, multiplied by mRegisterCnt, so later retries wait longer.
     */
    private final int REGISTER_TIMEOUT = 1;
    /**
     * Seconds that doAcquireSymPbxIp waits for an address reply before the timer reports
     * FSM_EV_SYM_PBX_IP_FOUND_FAIL.
     */
    private final int ACQUIRE_SYM_PBX_IP_TIMEOUT = 5;
    private final IBinder mBinder = new SymBinder();
    /**
     * One id is shared by the foreground notification and every later update, so each new one
     * replaces the last. deinitService cancels by this id.
     */
    private final int NOTIF_ID = 800;
    private final String NOTIF_CHANNEL = "my_notification_channel";
    private final String NOTIF_CHANNEL_NAME = "sym_notification_channel";
    /**
     * Text of the last notification posted through updateNotification. It is used to skip repeats
     * and to spot a missed-call notice that is still showing.
     */
    private String mLastNotificationContent = null;

    /**
     * Built in onCreate; events can only be processed from then on.
     */
    private SymFsm mSymFsm;

    private SymConn mSymConn = null;
    /**
     * PBX address in use. It is set when an address is found and again when a registration call
     * succeeds.
     */
    private String mCurSymPbxIp = null;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Both timers are daemon Timers created on demand. Each one's task sets the field back to null
     * when it fires.
     */
    private Timer mSymPbxIpTimer = null;
    private Timer mRegisterTimer = null;
    private ArrayList<SymElemSymUsr> mSymbook = null;
    /**
     * Cap on mCallRecordList. When it is full, the oldest entry, at the tail, is dropped before a
     * new one is added at the head.
     */
    private final int CALL_RECORD_MAX = 200;
    /**
     * Newest call first. Index 0 is the call that servMarkTopCallOfCallRecordList marks as
     * answered.
     */
    private ArrayList<CallItem> mCallRecordList = null;
    private String mAccountId = null;
    private String mAccountPwd = null;
    private ISymSipManager mSipManager = null;
    private IRoamManager mRoamManager = null;
    private SymServiceMsg mSymServiceMsg = null;
    /**
     * Atomic flags. One makes initSymcall and deinitSymcall idempotent; the other makes sure the
     * Wi-Fi status receiver is registered only once.
     */
    private volatile AtomicBoolean mSymcallInited = new AtomicBoolean(false);
    private volatile AtomicBoolean mWlanStatusRegistered = new AtomicBoolean(false);


    /**
     * mSymFsm stays null until onCreate builds it.
     */
    public SymService() {
        mSymFsm = null;
    }

    /**
     * Returned from onBind. A client in the same process calls getService to use this instance
     * directly.
     */
    public class SymBinder extends Binder {
        SymService getService() {
            return SymService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logwtf("SymService onCreated Pid=" + android.os.Process.myPid());

        // The FSM must exist before the first event, because giveFsmEvent forwards straight to it.
        mSymFsm = new SymFsm(this);

        // FSM_EV_INIT leads to fsmFuncInitEnter. That loads saved data, creates mSymServiceMsg,
        // starts the foreground notification and sets up SymConn and SIP, all before the first
        // Wi-Fi event.
        giveFsmEvent(FsmEvent.FSM_EV_INIT);

        // RoamManager is created only after INIT. The Wi-Fi events that follow depend on it, so
        // they are given here, using its current SSID when the device is connected.
        mRoamManager = new RoamManager(this, getApplicationContext());
        if (mRoamManager.checkWlanConnection()) {
            giveFsmEvent(FsmEvent.FSM_EV_WLAN_CONNECTED, mRoamManager.getCurSsid());
        } else {
            giveFsmEvent(FsmEvent.FSM_EV_WLAN_DISCONNECTED);
        }
    }

    @Override
    public void onDestroy() {
        logwtf("SymService onDestroy");
        if (mRoamManager != null) {
            mRoamManager.release();
            mRoamManager = null;
        }
        // DEINIT stops SIP and SymConn, leaves the foreground, and writes the user list and call
        // records to storage.
        giveFsmEvent(FsmEvent.FSM_EV_DEINIT);
        super.onDestroy();
        logwtf("kill process");
        Runtime.getRuntime().gc();
        // Kills this service's own process after teardown, so nothing in the process outlives the
        // service.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @SuppressLint("InvalidWakeLockTag")
    private void wakeAcquire() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Symcall::SymService");
        mWakeLock.acquire();
    }

    private void wakeRelease() {
        // Releasing a wake lock that is not held throws, so isHeld is checked first.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        logwtf("SymService onBind: service Pid=" + android.os.Process.myPid());
        // Tells SymServiceMsg that an activity is now bound.
        mSymServiceMsg.activityBoundSet(true);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        logwtf("SymService onRebind: activity onRebound Pid=" + android.os.Process.myPid());
        mSymServiceMsg.activityBoundSet(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logwtf("SymService onUnbind: activity unbound");
        // Returning true makes Android call onRebind, not onBind, when an activity binds again.
        mSymServiceMsg.activityBoundSet(false);
        super.onUnbind(intent);
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }


    /**
     * Builds the app's notification with the given text and icon. On Android O and later it first
     * registers a high-importance channel; registering the same channel id again does not create a
     * second one. The notification is ongoing, alerts only once, and opens MainActivity when
     * tapped.
     */
    private Notification getMyActivityNotification(String text, int iconId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    NOTIF_CHANNEL, NOTIF_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setShowBadge(true);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notifyManager.createNotificationChannel(mChannel);
        }
        // The intent to trigger when the notification is tapped
        Intent notifyIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = null;

        // For a missed call, the request code comes from the current time, so each PendingIntent
        // is distinct. FLAG_UPDATE_CURRENT makes the missed-call extra reach MainActivity. Every
        // other icon shares request code 0 with no flags.
        if (iconId == R.drawable.missed_call_ic) {
            logwtf("notification icon is missed call");

            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_NOTIF_TYPE, getString(R.string.missed_call));
            notifyIntent.putExtras(bundle);
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        }

        // Set the info for the views that show in the notification panel.
        return new NotificationCompat.Builder(getApplicationContext(), NOTIF_CHANNEL)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(iconId)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setContentText(text)
                .build();

    }

    /**
     * Posts or replaces the notification under NOTIF_ID. Only the text is compared with the last
     * post: the same text with a different icon is skipped. For example, posting "X" and then "X"
     * with another icon changes nothing.
     */
    public void updateNotification(String text, int iconId) {

        if (mLastNotificationContent != null && mLastNotificationContent.equals(text))
            return;

        Notification notification = getMyActivityNotification(text, iconId);

        NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationMgr.notify(NOTIF_ID, notification);
        mLastNotificationContent = text;
    }

    /**
     * Creates SymServiceMsg first, since every later message to the activity needs it. It then
     * puts the service in the foreground with the running notice. It always returns true.
     */
    public boolean initService() {
        logwtf("init Service");
        mSymServiceMsg = new SymServiceMsg(this);

        Notification notification = getMyActivityNotification(getString(R.string.symcall_background_running), R.drawable.symcall_icon);
        startForeground(NOTIF_ID, notification);
        return true;
    }

    /**
     * Leaves the foreground, posts the out-of-service notice and tells the activity
     * MSG_SERV_DEINIT before releasing SymServiceMsg. The final cancel removes whatever is posted
     * under NOTIF_ID.
     */
    public void deinitService() {
        logwtf("deinit Service");
        stopForeground(true);
        updateNotification(getString(R.string.out_of_service), R.drawable.symcall_disconnected_icon);
        if (mSymServiceMsg != null) {
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_SERV_DEINIT);
            mSymServiceMsg.release();
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIF_ID);
    }

    /**
     * Idempotent through mSymcallInited. An existing SymConn is kept, but a new SIP manager is
     * created each time. If its init fails, the method returns false and leaves the flag unset, so
     * a later call tries again.
     */
    public boolean initSymcall() {
        logwtf("try to init symcall");
        if (!mSymcallInited.get()) {
            logwtf("init symcall");
            if (mSymConn == null) {
                mSymConn = new SymConn(this);
            }

            //create Sip Manager
            mSipManager = new SymSipManager();
            if (!mSipManager.init(this))
                return false;

            mSymcallInited.set(true);
            return true;
        }
        return true;
    }

    /**
     * Only runs once initSymcall has succeeded. It shuts down SIP before releasing SymConn, then
     * clears the flag so initSymcall can run again.
     */
    public void deinitSymcall() {
        logwtf("try to deinit symcall");
        if (mSymcallInited.get()) {
            if (mSipManager != null) {
                mSipManager.deinit();
                mSipManager = null;
            }

            if (mSymConn != null) {
                mSymConn.releaseSymConn();
                mSymConn = null;
            }

            mSymcallInited.set(false);
        }
    }


    /**
     * A missing saved id or password leaves the field as it is. A missing list becomes an empty
     * list, so later code can call size, clear and add on the lists without null checks.
     */
    private void readPreference() {
        String usrId = Utils.readUsrId(this);
        if (usrId != null) {
            setMyAccountId(usrId);
        }
        String usrPwd = Utils.readUsrPwd(this);
        if (usrPwd != null) {
            setMyAccountPwd(usrPwd);
        }
        mSymbook = Utils.readSymbook(this);
        if (mSymbook == null) {
            mSymbook = new ArrayList<>();
        } else {
            logwtf("readPreference mSymbook = " + mSymbook.toString());
        }
        mCallRecordList = Utils.readCallRecordList(this);
        if (mCallRecordList == null) {
            mCallRecordList = new ArrayList<>();
        }

    }


    private void writePreferences() {
        logwtf("writePreferences mSymbook = " + mSymbook.toString());
        Utils.writeSymbook(mSymbook, this);
        Utils.writeCallRecordList (mCallRecordList,this);
    }

    /**
     * Moves the user with this id to the front of the symbook, then saves the list and sends it to
     * the activity. If the id is not found, the loop ends with topIndex equal to the size.
     * Example: [A, B, C] with id C gives index 2 and the result [C, A, B]. An id already first, or
     * not found, changes nothing and sends nothing.
     */
    public void servTopSymbook(String id, String name) {
        int topIndex = 0;
        for (topIndex = 0; topIndex < mSymbook.size(); topIndex++) {
            if (mSymbook.get(topIndex).usr_id.equals(id)) {
                break;
            }
        }
        if (topIndex == 0 || topIndex >= mSymbook.size()) {
            return;
        }

        SymElemSymUsr topData = mSymbook.remove(topIndex);

        mSymbook.add(0, topData);

        Utils.writeSymbook(mSymbook, this);
        mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_SYMBOOK, mSymbook);

    }

    /**
     * Adds a record at the head, then saves and sends the list. Example: with 200 records, the
     * last one is removed (199) and the new one is added (200), so the list never grows past
     * CALL_RECORD_MAX.
     */
    private void servTopCallRecordList (String peerNum, String peerName, String time, boolean isAnswered) {
        logwtf("servTopCallRecordList number=" + peerNum + " name=" + peerName + " date=" + time + " answered=" + isAnswered );
        CallItem topItem = new CallItem(peerNum,peerName,time,isAnswered);
        if (mCallRecordList.size() >= CALL_RECORD_MAX) {
            mCallRecordList.remove(mCallRecordList.size()-1);
        }
        mCallRecordList.add(0,topItem);

        Utils.writeCallRecordList (mCallRecordList,this);
        mSymServiceMsg.sendMsg2ActivityCallList(SymServiceMsg.MSG_CALL_RECORD_LIST, mCallRecordList);
    }

    /**
     * Marks the head record as answered. It expects the ringing call to have been added at index 0
     * by servInCallRinging, and the list must not be empty. The change is sent to the activity but
     * not saved here.
     */
    private void servMarkTopCallOfCallRecordList() {
        logwtf("servAnswerTopCallRecordList ");
        CallItem topData = mCallRecordList.get(0);
        topData.isAnswered = true;
        mSymServiceMsg.sendMsg2ActivityCallList(SymServiceMsg.MSG_CALL_RECORD_LIST, mCallRecordList);
    }
    @Override
    public void acquireCallRecordList () {
        logwtf("servAcquireCallRecordList ... mCallRecordList=" + mCallRecordList);
        mSymServiceMsg.sendMsg2ActivityCallList(SymServiceMsg.MSG_CALL_RECORD_LIST, mCallRecordList);
    }
    @Override
    synchronized public String getAccountId() {
        return getMyAccountId();
    }

    @Override
    synchronized public String getAccountPwd() {
        return getMyAccountPwd();
    }

    @Override
    synchronized public String getSymUsrName(String usrId) {
        String usrName = null;
        for (int i = 0; i < mSymbook.size(); i++) {
            if (mSymbook.get(i).usr_id.equals(usrId)) {
                usrName = mSymbook.get(i).usr_name;
                break;
            }
        }
        return usrName;
    }

    synchronized public FsmState getSymFsmState() {
        return mSymFsm.getSymFsmState();
    }

    private String getMyCurSymPbxIp() {
        return mCurSymPbxIp;
    }

    private void setMyCurSymPbxIp(String symPbxIp) {
        this.mCurSymPbxIp = symPbxIp;
    }

    private String getMyAccountId() {
        return mAccountId;
    }

    private void setMyAccountId(String accountId) {
        this.mAccountId = accountId;
    }

    private String getMyAccountPwd() {
        return mAccountPwd;
    }

    private void setMyAccountPwd(String accountPwd) {
        this.mAccountPwd = accountPwd;
    }

    /**
     * Clears the credentials and both lists, in memory and in storage. Id and password are saved
     * as empty strings, while the fields become null.
     */
    private void cleanupAccountInfo() {
        setMyAccountId(null);
        setMyAccountPwd(null);
        Utils.writeUsrId("", this);
        Utils.writeUsrPwd("", this);

        mSymbook.clear();
        Utils.writeSymbook(mSymbook, this);
        mCallRecordList.clear();
        Utils.writeCallRecordList(mCallRecordList, this);
    }

    /**
     * Chooses which job ActionTask.doInBackground runs.
     */
    public enum ActionEventType {
        SYM_PBX_IP,
        SYM_BOOK,
        SYM_PBX_REACHABLE_CHECK
    }

    /**
     * Runs the chosen job off the main thread. With execute(), AsyncTask runs tasks one after
     * another on its shared serial executor. The Boolean result is not used after the task
     * finishes; results arrive through listeners and FSM events.
     */
    public class ActionTask extends AsyncTask<Void, Void, Boolean> {
        private SymService mService = null;
        private ActionEventType mEventType;
        private String mEventMsg;

        ActionTask(SymService service, ActionEventType evType, String evMsg) {
            mService = service;
            mEventType = evType;
            mEventMsg = evMsg;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            switch (mEventType) {
                case SYM_PBX_IP:
                    return doAcquireSymPbxIp(mService, mEventMsg);
                case SYM_BOOK:
                    return doAcquireSymbook(mService);
                case SYM_PBX_REACHABLE_CHECK:
                    return doCheckSymPbxReachable(mService, mEventMsg);
                default:
                    logwtf("unknown acquire event type:" + mEventType);
                    break;
            }
            return false;
        }
    }

    /**
     * Always returns true. The real outcome arrives later as FSM_EV_SYM_PBX_IP_FOUND or
     * FSM_EV_SYM_PBX_IP_FOUND_FAIL.
     */
    public boolean taskAcquireSymPbxIp(String curSsid) {
        logwtf("sym service acquireSymPbxIp curSsid = " + curSsid);
        new ActionTask(this, ActionEventType.SYM_PBX_IP, curSsid).execute((Void) null);
        return true;
    }


    /**
     * Fetches from the PBX only when an address, id and password are all known and a refresh is
     * asked for or the local list is empty. Otherwise it sends the cached list. Example:
     * needRefresh false and three cached users gives the cached list.
     */
    public boolean taskAcquireSymbook(boolean needRefresh) {

        logwtf("mSymPbxIp=" + mCurSymPbxIp + " needRefresh=" + needRefresh);
        if (getMyCurSymPbxIp() != null && getMyAccountId() != null && getMyAccountPwd() != null
                && (needRefresh || mSymbook == null || (mSymbook != null && mSymbook.isEmpty()))) {
            new ActionTask(this, ActionEventType.SYM_BOOK, null).execute((Void) null);
        } else {
            logwtf("return cached symbook");
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_SYMBOOK, mSymbook);
        }
        return true;
    }


    /**
     * Always returns true. A reachable address leads to a login attempt; an unreachable one
     * restarts address discovery.
     */
    public boolean taskCheckSymPbxReachable(String symPbxIp) {
        logwtf("sym service taskCheckSymPbxReachable symPbxIp = " + symPbxIp);
        new ActionTask(this, ActionEventType.SYM_PBX_REACHABLE_CHECK, symPbxIp).execute((Void) null);
        return true;

    }

    /**
     * The timeout is armed before the session is set up, so a stalled lookup still produces a
     * failure event. If setup fails, the timer is stopped first so failure is reported only once.
     * Otherwise the listener is registered before the request, so the reply goes to
     * onSymPbxIpListener.
     */
    private boolean doAcquireSymPbxIp(SymService service, String curSsid) {
        logwtf("doAcquireSymPbxIp");
        scheduleSymPbxIpTimer(ACQUIRE_SYM_PBX_IP_TIMEOUT, curSsid);

        if (!mSymConn.setupCurApSession()) {
            logwtf("failed to setupCurApSession, curSsid = " + curSsid);
            stopSymPbxIpTimer();
            giveFsmEvent(FsmEvent.FSM_EV_SYM_PBX_IP_FOUND_FAIL, curSsid);
            return false;
        }
        mSymConn.setOnSymPbxIpListener(service);
        mSymConn.symCmdGetSymPbxIp();

        return true;
    }

    /**
     * Schedules a one-shot failure report carrying the SSID. The task sets the field to null
     * before raising the event, so the next schedule creates a new Timer.
     */
    private void scheduleSymPbxIpTimer(int timeoutSecs, String curSsid) {

        logwtf("schedule sym pbx ip timer: curSsid = " + curSsid);

        if (mSymPbxIpTimer == null)
            mSymPbxIpTimer = new Timer(true);

        mSymPbxIpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mSymPbxIpTimer = null;
                giveFsmEvent(FsmEvent.FSM_EV_SYM_PBX_IP_FOUND_FAIL,curSsid);
            }

        }, timeoutSecs * 1000);
    }

    /**
     * Cancelling discards the pending task, so its failure event is never raised.
     */
    private void stopSymPbxIpTimer() {
        if (mSymPbxIpTimer != null) {
            mSymPbxIpTimer.cancel();
            mSymPbxIpTimer = null;
        }
    }

    @Override
    public void onSymPbxIpListener(String symPbxIp) {
        logwtf("SymService:onSymPbxIpListener sym svr ip:" + symPbxIp);
        stopSymPbxIpTimer();
        if (symPbxIp != null) {
            giveFsmEvent(FsmEvent.FSM_EV_SYM_PBX_IP_FOUND, symPbxIp);
        } else {
            giveFsmEvent(FsmEvent.FSM_EV_SYM_PBX_IP_FOUND_FAIL);
        }
    }

    /**
     * Runs on the ActionTask thread. A reachable address leads to a login only while the FSM is in
     * FSM_STATE_WLAN_CONNECTED; in other states it just returns true. An unreachable address falls
     * back to discovery on the current SSID, on the same thread.
     */
    private boolean doCheckSymPbxReachable(SymService service, String symPbxIp) {

        logwtf("doCheckSymPbxReachable");

        if (isIpaddrReachable(symPbxIp)) {
            logwtf("sym pbx ip " + symPbxIp + " is reachable");

            if (getSymFsmState() == FsmState.FSM_STATE_WLAN_CONNECTED) {
                logwtf("FSM_STATE_WLAN_CONNECTED so do register");
                attemptLogin(symPbxIp, getMyAccountId(), getMyAccountPwd(), false);
            }
            return true;
        }

        doAcquireSymPbxIp(service, mRoamManager.getCurSsid());
        return false;
    }

    /**
     * Opens a session to the current PBX address and asks for the user list with the stored
     * credentials. If setup fails it returns false, with no event or message. The answer arrives
     * in onSymbookListener.
     */
    private boolean doAcquireSymbook(SymService service) {

        logwtf("doAcquireSymbook");
        if (!mSymConn.setupSymPbxSession(getMyCurSymPbxIp())) {
            return false;
        }

        mSymConn.setOnSymbookListener(service);
        mSymConn.symCmdGetSymbook(getMyAccountId(), getMyAccountPwd());

        return true;
    }

    /**
     * Removes only the first entry with a matching id. It changes the given list in place and
     * returns it.
     */
    private ArrayList<SymElemSymUsr> removeUsrIdFromSymbook(ArrayList<SymElemSymUsr> symbook, final String usrId) {
        for (int i = 0; i < symbook.size(); i++) {
            if (symbook.get(i).usr_id.equals(usrId)) {
                symbook.remove(i);
                break;
            }
        }

        return symbook;
    }

    /**
     * Local entries missing from the PBX list are kept, and their order is kept too; new users are
     * appended in PBX order as copies. Example: local [A:"x"] with PBX [B:"y", A:"z"] gives
     * [A:"z", B:"y"].
     */
    private void mergeSymbook(ArrayList<SymElemSymUsr> symbook) {   // merge symbook acquired from pbx into local symbook
        for (int i = 0; i < symbook.size(); i++) {
            String usr_id = symbook.get(i).usr_id;
            boolean inOldList = false;

            for (int j = 0; j < mSymbook.size(); j++) {   //if in local symbook,just update name
                if (mSymbook.get(j).usr_id.equals(usr_id)) {
                    mSymbook.get(j).usr_name = symbook.get(i).usr_name;
                    inOldList = true;
                    break;
                }
            }

            if (!inOldList) {  //add new user into local symbook
                SymElemSymUsr newUsr = new SymElemSymUsr();
                newUsr.usr_id = symbook.get(i).usr_id;
                newUsr.usr_name = symbook.get(i).usr_name;
                mSymbook.add(newUsr);
            }
        }
    }

    /**
     * Removes the logged-in user's own entry from the received list before merging, so the service
     * does not add its own account from this list. It then saves and sends the merged list.
     */
    public void onSymbookListener(ArrayList<SymElemSymUsr> symbook) {
        logwtf("SymService:onSymbookListener");
        //handle symbook
        removeUsrIdFromSymbook(symbook, getMyAccountId());
        mergeSymbook(symbook);
        Utils.writeSymbook(mSymbook, this);
        mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_SYMBOOK, mSymbook);
    }


    private boolean attemptLogin(String symPbxIp, String accountId, String accountPwd, boolean keepSymSession) {

        logwtf("SymService:attemptLogin: usrId:" + accountId + " mSymPbxIp=" + getMyCurSymPbxIp() + " sym Pbx Ip=" + symPbxIp);
        boolean ret = false;
        // Needs the SIP manager, both credentials, and an address from the argument or from the
        // current field. The argument wins: a null symPbxIp with a current address of P registers
        // against P.
        if (mSipManager == null || accountId == null || accountPwd == null || (getMyCurSymPbxIp() == null && symPbxIp == null)) {
            return ret;
        }
        String ip = symPbxIp != null ? symPbxIp : getMyCurSymPbxIp();
        // Unless the session is to be kept, any existing registration is dropped before the new
        // one.
        if (!keepSymSession) {
            mSipManager.deregister();
        }
        // The credentials and address are stored only when register returns true. A false return
        // gives FSM_EV_SIP_REGISTER_FAIL at once, separate from the retry counting done for
        // MSG_REGISTER_FAIL.
        if (mSipManager.register(accountId, accountPwd, ip, keepSymSession)) {
            setMyAccountId(accountId);
            setMyAccountPwd(accountPwd);
            setMyCurSymPbxIp(ip);
            ret = true;
        } else {
            giveFsmEvent(FsmEvent.FSM_EV_SIP_REGISTER_FAIL);
        }

        return ret;
    }


    /**
     * A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity. CLEAR_TOP brings an
     * existing MainActivity to the top with the in-call extras.
     */
    private void launchMainActivityForInCall(String peerId, String peerName) {
        logwtf("launchMainActivityForInCall");

        //launch main activity
        Intent mainActivityIntent = new Intent();
        mainActivityIntent.setClass(this, MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_INCALL, true);
        bundle.putString(BUNDLE_PEER_ID, peerId);
        bundle.putString(BUNDLE_PEER_NAME, peerName);
        mainActivityIntent.putExtras(bundle);

        startActivity(mainActivityIntent);
    }


    @Override
    public void onSipListener(int msgId, Object... objects) {
        logwtf("onSipListener: ev = " + SymServiceMsg.msgToString(msgId));

        switch (msgId) {
            case SymServiceMsg.MSG_REGISTER_PASS:    //register succ
                mRegisterCnt = 0;
                giveFsmEvent(FsmEvent.FSM_EV_SIP_REGISTER_SUCCESS);
                break;
            case SymServiceMsg.MSG_REGISTER_FAIL:     //register failed
                mRegisterCnt++;
                break;
            case SymServiceMsg.MSG_OUT_CALL_ESTABLISHED:    //make out call succ
                giveFsmEvent(FsmEvent.FSM_EV_SIP_OUTCALL_ESTABLISHED);
                break;
            case SymServiceMsg.MSG_OUT_CALL_END:
                giveFsmEvent(FsmEvent.FSM_EV_SIP_OUTCALL_END, true);
                break;
            case SymServiceMsg.MSG_OUT_CALL_ERROR:
                giveFsmEvent(FsmEvent.FSM_EV_SIP_OUTCALL_ERROR);
                break;
            case SymServiceMsg.MSG_OUT_CALL_RINGINGBACK:
                giveFsmEvent(FsmEvent.FSM_EV_SIP_OUTCALL_RINGBACK);
                break;
            case SymServiceMsg.MSG_OUT_CALL_PEER_BUSY:
                giveFsmEvent(FsmEvent.FSM_EV_SIP_OUTCALL_PEER_BUSY);
                break;
            // objects[0] is the caller id and objects[1] the caller name; both may be null. If the
            // FSM refuses the ringing event, the call is rejected with BUSY_HERE.
            case SymServiceMsg.MSG_IN_CALL_RINGING:
                String peerUsrId = null;
                String peerUsrName = null;
                if (objects[0] != null) {
                    peerUsrId = (String) objects[0];
                }

                if (objects[1] != null) {
                    peerUsrName = (String) objects[1];
                }

                if (!giveFsmEvent(FsmEvent.FSM_EV_SIP_INCALL_RINGING, peerUsrId, peerUsrName)) {
                    mSipManager.hangupInCall(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                }
                break;
            case SymServiceMsg.MSG_IN_CALL_ESTABLISHED:
                giveFsmEvent(FsmEvent.FSM_EV_SIP_INCALL_ESTABLISHED);
                break;
            case SymServiceMsg.MSG_IN_CALL_END:
                giveFsmEvent(FsmEvent.FSM_EV_SIP_INCALL_END, true, false);
                break;
            case SymServiceMsg.MSG_IN_CALL_TRANSFER_DONE:
                giveFsmEvent(FsmEvent.FSM_EV_SIP_INCALL_TRANSFER_DONE);
                break;
            case SymServiceMsg.MSG_IN_CALL_TRANSFER_ERROR:
                giveFsmEvent(FsmEvent.FSM_EV_SIP_INCALL_TRANSFER_ERROR);
                break;
            default:
                logwtf("unknown msg from sipManager");
                break;
        }

        // Retry handling runs after the switch, which has already counted this failure. During any
        // call state the failure is ignored and the count reset. Otherwise count 1 retries after 1
        // s, count 2 after 2 s, and count 3 resets the count and gives FSM_EV_SIP_REGISTER_FAIL.
        if (msgId == SymServiceMsg.MSG_REGISTER_FAIL) {
            if (checkStateForIgnoreRegisterFail()) {
                mRegisterCnt = 0;
            } else {
                if (mRegisterCnt <= REGISTER_RETRY_MAX) {
                    delayRegister(REGISTER_TIMEOUT * mRegisterCnt);
                } else {
                    mRegisterCnt = 0;
                    giveFsmEvent(FsmEvent.FSM_EV_SIP_REGISTER_FAIL);
                }
            }
        }
    }

    /**
     * True in the six ringing, talking, transferring, dialing and ringback states, where a
     * registration failure must not end the call flow.
     */
    private boolean checkStateForIgnoreRegisterFail() {
        FsmState curState = getSymFsmState();
        return  curState == FsmState.FSM_STATE_SIP_INCALL_RINGING
                || curState== FsmState.FSM_STATE_SIP_INCALL_TALKING
                || curState == FsmState.FSM_STATE_SIP_INCALL_TRANSFERING
                || curState == FsmState.FSM_STATE_SIP_OUTCALL_DIALING
                || curState == FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK
                || curState == FsmState.FSM_STATE_SIP_OUTCALL_TALKING;
    }

    /**
     * Schedules a re-login only if none is pending. A failure that arrives while one is pending is
     * counted but adds no second timer. The task clears the field, then logs in again with the
     * current address and stored credentials, deregistering first.
     */
    private void delayRegister(int timeoutSecs) {

        if (mRegisterTimer == null) {
            mRegisterTimer = new Timer(true);

            mRegisterTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mRegisterTimer = null;
                    logwtf("delayReregister: mRegisterTimer.schedule date = " + new Date().getTime());
                    attemptLogin(getMyCurSymPbxIp(), getAccountId(), getAccountPwd(), false);
                }

            }, timeoutSecs * 1000);
        }

    }



    /**
     * Synchronized because events come from the main thread, AsyncTask threads, Timer threads and
     * SIP callbacks. It returns the result of symFsmTransit, which onSipListener treats as
     * accepted or refused.
     */
    public synchronized boolean giveFsmEvent(FsmEvent curFsmEvent, Object... objects) {
        logwtf("FSM Event Give: " + curFsmEvent);

        return mSymFsm.symFsmTransit(curFsmEvent, objects);
    }

    public void fsmFuncInitEnter(FsmEvent curFsmEvent, FsmState oldFsmState) {
        logwtf("fsmFuncInitEnter");

         // Only INIT triggers setup. readPreference fills the lists before anything can use them,
         // and initService creates mSymServiceMsg before initSymcall.
         if (curFsmEvent == FsmEvent.FSM_EV_INIT) {
            readPreference();

            initService();

            initSymcall();

        }
    }

    public void fsmFuncDeinitEnter(FsmEvent curFsmEvent, FsmState oldFsmState) {
        logwtf("fsmFuncDeinitEnter");

        // Tears down in reverse: SIP and SymConn first, then the service and its messaging, and
        // finally writes the lists to storage.
        if (curFsmEvent == FsmEvent.FSM_EV_DEINIT) {
            deinitSymcall();
            deinitService();
            writePreferences();
        }
    }

    public void fsmFuncWlanDisconnectedEnter(FsmEvent curFsmEvent, FsmState oldFsmState) {
        logwtf("fsmFuncWlanDisconnectedEnter");
        // Every entry into this state deregisters, so mSipManager must already exist. A logout
        // clears the account; losing Wi-Fi or a final registration failure shows the disconnected
        // notice.
        mSipManager.deregister();

        if (curFsmEvent == FsmEvent.FSM_EV_ACCOUNT_LOGOUT) {
            cleanupAccountInfo();
        } else if (curFsmEvent == FsmEvent.FSM_EV_WLAN_DISCONNECTED || curFsmEvent == FsmEvent.FSM_EV_SIP_REGISTER_FAIL) {
            updateNotification(getString(R.string.wlan_disconnected), R.drawable.symcall_disconnected_icon);
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_WLAN_DISCONNECTED,getString(R.string.wlan_disconnected));
        }
    }

    public void fsmFuncWlanConnectedEnter(FsmEvent curFsmEvent, FsmState oldFsmState, Object... objects) {
        logwtf("fsmFuncWlanConnectedEnter");

        // Discovery failed. If the current SSID is one RoamManager treats as a PBX network, its
        // stored address is probed. Otherwise SIP is deregistered, delSymSsid is called, and a
        // Wi-Fi scan starts with an out-of-range notice.
        if (curFsmEvent == FsmEvent.FSM_EV_SYM_PBX_IP_FOUND_FAIL) {

            String ssid = mRoamManager.getCurSsid();
            String symPbxIp = mRoamManager.getSymPbxIpBySsid(ssid);
            if (mRoamManager.isValidSymSsid(ssid)) {
                taskCheckSymPbxReachable(symPbxIp);
            } else {
                mSipManager.deregister();
                mRoamManager.delSymSsid();
                tryToFindWlanSupportSymcall(SymServiceMsg.MSG_ACQUIRE_SYM_PBX_IP_FAIL,  getString(R.string.out_of_range_background_running));
            }
        } else if (curFsmEvent == FsmEvent.FSM_EV_SIP_REGISTER_FAIL) {
            mSipManager.deregister();
            mRoamManager.delSymSsid();
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_REGISTER_FAIL);
            updateNotification(getString(R.string.symcall_login_fail), R.drawable.symcall_disconnected_icon);
        } else if (curFsmEvent == FsmEvent.FSM_EV_ACCOUNT_LOGOUT) {
            mSipManager.deregister();
            cleanupAccountInfo();
        } else if ( curFsmEvent == FsmEvent.FSM_EV_WLAN_CONNECTED) {
            String curSsid = null;
            if (objects[0] != null) {
                curSsid = (String) objects[0];
            }
            logwtf("fsmFuncWlanConnectedEnter : ev = FSM_EV_WLAN_CONNECTED : curSsid = " + curSsid);
            if (curSsid != null && mRoamManager.isValidSymSsid(curSsid)) {
                taskCheckSymPbxReachable(mRoamManager.getSymPbxIpBySsid(curSsid));
            } else {
                taskAcquireSymPbxIp(curSsid);
            }
        }
    }

    public void fsmFuncSymPbxFoundEnter(FsmEvent curFsmEvent, FsmState oldFsmState, Object... objects) {
        logwtf("fsmFuncSymPbxFoundEnter");

        // An address found from either Wi-Fi state is stored and, if credentials exist, used to
        // register.
        if (curFsmEvent == FsmEvent.FSM_EV_SYM_PBX_IP_FOUND && (oldFsmState == FsmState.FSM_STATE_WLAN_CONNECTED || oldFsmState == FsmState.FSM_STATE_WLAN_DISCONNECTED)) {

            String symPbxIp = null;
            if (objects[0] != null) {
                symPbxIp = (String) objects[0];
                logwtf("symPbxIp = " + symPbxIp);
                onSymPbxFoundAndRegister(symPbxIp);
            }
        } else if (curFsmEvent == FsmEvent.FSM_EV_SIP_TO_REGISTER && oldFsmState == FsmState.FSM_STATE_SYM_PBX_FOUND) {

            String usrId = null;
            String usrPwd = null;
            if (objects[0] != null && objects[1] != null) {
                usrId = (String) objects[0];
                usrPwd = (String) objects[1];
                if (!attemptLogin(getMyCurSymPbxIp(), usrId, usrPwd, false)) {
                    logwtf("failed to attempt login");
                    mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_REGISTER_FAIL);
                }
            }

        } else if (curFsmEvent == FsmEvent.FSM_EV_ACCOUNT_LOGOUT) {
            mSipManager.deregister();
            cleanupAccountInfo();
        }
    }

    public void fsmFuncSipReadyEnter(FsmEvent curFsmEvent, FsmState oldFsmState, Object... objects) {
        logwtf("fsmFuncSipReadyEnter : ev = " + curFsmEvent + " oldState = " + oldFsmState);

        // Registration succeeded. The Wi-Fi receiver is registered once, and the current PBX
        // address is passed to addSymSsid. The running notice comes back, and the user list is
        // fetched if it is empty.
        if (curFsmEvent == FsmEvent.FSM_EV_SIP_REGISTER_SUCCESS
                && (oldFsmState == FsmState.FSM_STATE_WLAN_CONNECTED || oldFsmState == FsmState.FSM_STATE_SYM_PBX_FOUND || oldFsmState == FsmState.FSM_STATE_SIP_READY)) {

            if (!mWlanStatusRegistered.get()) {
                mRoamManager.registerWlanStatusReceiver();
                mWlanStatusRegistered.set(true);
            }
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_HIDE_ALERT_MSG);

            mRoamManager.addSymSsid(getMyCurSymPbxIp());

            updateNotification(getString(R.string.symcall_background_running), R.drawable.symcall_icon);

            if (mSymbook.isEmpty()) {
                logwtf("mSymbook is empty so acquire it");
                taskAcquireSymbook(true);
            }

            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_REGISTER_PASS);
        } else if (curFsmEvent == FsmEvent.FSM_EV_SYM_PBX_IP_FOUND && oldFsmState == FsmState.FSM_STATE_SIP_READY) {  //roaming from one sym pbx to another sym pbx

            if (objects[0] != null) {
                String symPbxIp = (String) objects[0];
                onSymPbxFoundAndRegister(symPbxIp);
            }
        } else if (curFsmEvent == FsmEvent.FSM_EV_TO_ACQUIRE_SYMBOOK && oldFsmState == FsmState.FSM_STATE_SIP_READY) {
            if (objects[0] != null) {
                boolean needRefresh = (Boolean) objects[0];
                logwtf("to acquire symbook needRefresh = " + needRefresh);

                // A refresh is forced when the cached list is empty; otherwise the cached list is
                // sent.
                if (needRefresh || mSymbook.isEmpty()) {
                    taskAcquireSymbook(true);
                } else {
                    if (!mSymbook.isEmpty()) {
                        mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_SYMBOOK, mSymbook);
                    }
                }
            }
        }
        else if ( curFsmEvent == FsmEvent.FSM_EV_SIP_INCALL_END &&
                (oldFsmState == FsmState.FSM_STATE_SIP_INCALL_RINGING || oldFsmState == FsmState.FSM_STATE_SIP_INCALL_TALKING || oldFsmState == FsmState.FSM_STATE_SIP_INCALL_TRANSFERING)) {
            // Null arguments count as false.
            boolean byPeer = objects[0] != null ? (Boolean) objects[0] : false;
            boolean isBusy = objects[1] != null ? (Boolean) objects[1] : false;

            boolean needNotifyPeer = true;
            // The peer hung up while the phone was still ringing, so it is a missed call. A
            // missed-call notice is posted, and the activity gets MSG_IN_CALL_END with
            // needNotifyPeer false.
            if (byPeer && oldFsmState == FsmState.FSM_STATE_SIP_INCALL_RINGING) {
                updateNotification(getString(R.string.missed_call), R.drawable.missed_call_ic);
                needNotifyPeer = false;
            }

            servSipHangupInCall(byPeer, isBusy, needNotifyPeer);
        }
        else if ( curFsmEvent == FsmEvent.FSM_EV_SIP_INCALL_END && oldFsmState == FsmState.FSM_STATE_SIP_READY) {
            // Only a missed-call notice that is still showing is replaced by the running notice
            // when this event arrives in SIP_READY.
            if (mLastNotificationContent.equals(getString(R.string.missed_call))) {
                updateNotification(getString(R.string.symcall_background_running), R.drawable.symcall_icon);
                mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_HIDE_ALERT_MSG);
            }
        }
        else if ( curFsmEvent == FsmEvent.FSM_EV_SIP_OUTCALL_ERROR  && oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK) {
            logwtf("fsmFuncSipReadyEnter : MSG_OUT_CALL_NO_ANSWER ");
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_OUT_CALL_NO_ANSWER);
        }
        else if ( curFsmEvent == FsmEvent.FSM_EV_SIP_OUTCALL_ERROR  && oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_DIALING) {
            logwtf("fsmFuncSipReadyEnter : MSG_OUT_CALL_ERROR ");
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_OUT_CALL_ERROR);
        }
        else if ( curFsmEvent == FsmEvent.FSM_EV_SIP_OUTCALL_PEER_BUSY &&
                (oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK || oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_DIALING)) {
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_OUT_CALL_PEER_BUSY);
        }
        else if ( curFsmEvent == FsmEvent.FSM_EV_SIP_OUTCALL_END &&
                (oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_DIALING || oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK
                        || oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_TALKING)) {

            // Null counts as false, which means a local hangup.
            boolean byPeer = objects[0] != null ? (Boolean) objects[0] : false;

            servSipHangupOutCall(byPeer);
        }
        else if (  curFsmEvent == FsmEvent.FSM_EV_SIP_INCALL_TRANSFER_DONE  && oldFsmState == FsmState.FSM_STATE_SIP_INCALL_TRANSFERING) {
            logwtf(" inCall transfer done");
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_IN_CALL_TRANSFER_DONE);
        }
        else if (  curFsmEvent == FsmEvent.FSM_EV_SIP_INCALL_TRANSFER_ERROR  && oldFsmState == FsmState.FSM_STATE_SIP_INCALL_TRANSFERING) {
            logwtf(" inCall transfer error");
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_IN_CALL_TRANSFER_ERROR);
        }
        else if (  curFsmEvent == FsmEvent.FSM_EV_SIP_OUTCALL_END  && oldFsmState == FsmState.FSM_STATE_SIP_INCALL_TRANSFERING) {
            logwtf("out call end during in call transfering");
        }
        else if ( curFsmEvent == FsmEvent.FSM_EV_WLAN_CONNECTED) {

            String curSsid = null;
            if (objects[0] != null) {
                curSsid = (String) objects[0];
            }

            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_HIDE_ALERT_MSG);

            // Same known-SSID probe or discovery as in fsmFuncWlanConnectedEnter, after hiding any
            // alert.
            if (curSsid != null && mRoamManager.isValidSymSsid(curSsid)) {
                taskCheckSymPbxReachable(mRoamManager.getSymPbxIpBySsid(curSsid));
            } else {
                taskAcquireSymPbxIp(curSsid);
            }
        }
    }

    public void fsmFuncSipIncallRingingEnter(FsmEvent curFsmEvent, FsmState oldFsmState, Object... objects) {
        logwtf("fsmFuncSipIncallRingingEnter");
        // The caller name may be null. Without a caller id, nothing is shown or recorded.
        if (curFsmEvent == FsmEvent.FSM_EV_SIP_INCALL_RINGING && oldFsmState == FsmState.FSM_STATE_SIP_READY) {
            String usrId = null;
            String usrName = null;
            usrName = (String) objects[1];
            if (objects[0] != null) {
                usrId = (String) objects[0];
                servInCallRinging(usrId, usrName);
            }
        } else if (curFsmEvent == FsmEvent.FSM_EV_SIP_INCALL_ANSWER && oldFsmState == FsmState.FSM_STATE_SIP_INCALL_RINGING) {
            servSipAcceptInCall();
        }
    }

    public void fsmFuncSipIncallTalkingEnter(FsmEvent curFsmEvent, FsmState oldFsmState) {
        logwtf("fsmFuncSipIncallTalkingEnter");
        // The ringing call was saved as unanswered at the head of the records; it is marked
        // answered now that it is established.
        if (curFsmEvent == FsmEvent.FSM_EV_SIP_INCALL_ESTABLISHED && oldFsmState == FsmState.FSM_STATE_SIP_INCALL_RINGING) {
            servMarkTopCallOfCallRecordList();
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_IN_CALL_ESTABLISHED);
        }
    }

    public void fsmFuncSipIncallTransferingEnter(FsmEvent curFsmEvent, FsmState oldFsmState, Object... objects) {
        logwtf("fsmFuncSipIncallTransferingEnter");
        // A dial event while already transferring carries the target number in objects[0] and
        // starts the transfer. Entering transfer from talking only asks the activity to show the
        // user list for choosing the target.
        if (curFsmEvent == FsmEvent.FSM_EV_SIP_OUTCALL_DIALING && oldFsmState == FsmState.FSM_STATE_SIP_INCALL_TRANSFERING) {
            String number = null;

            if (objects[0] != null) {
                number = (String) objects[0];
                servSipTransferInCall(number);
            }
        } else if (curFsmEvent == FsmEvent.FSM_EV_SIP_INCALL_TRANSFERING
                && (oldFsmState == FsmState.FSM_STATE_SIP_INCALL_TALKING || oldFsmState == FsmState.FSM_STATE_SIP_INCALL_TRANSFERING)) {
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_SHOW_SYMBOOK_FOR_CALL_TRANSFER);
        }
    }

    public void fsmFuncSipOutcallDialingEnter(FsmEvent curFsmEvent, FsmState oldFsmState, Object... objects) {
        logwtf("fsmFuncSipOutcallDialingEnter");
        // Both the id and the name must be present. The call is placed, the user moves to the top
        // of the symbook, and an outgoing record is added as answered, stamped with the current
        // time in Utils.DATE_PATTERN.
        if (curFsmEvent == FsmEvent.FSM_EV_SIP_OUTCALL_DIALING && oldFsmState == FsmState.FSM_STATE_SIP_READY) {
            String usrId = null;
            String usrName = null;

            if (objects[0] != null && objects[1] != null) {
                usrId = (String) objects[0];
                usrName = (String) objects[1];
                logwtf("call outing usrId=" + usrId + " usrName=" + usrName);
                servSipMakeOutCall(usrId);
                servTopSymbook(usrId, usrName);
                servTopCallRecordList(usrId,usrName, new SimpleDateFormat(Utils.DATE_PATTERN, Locale.getDefault()).format(new Date()),true);
            }
        }
    }

    public void fsmFuncSipOutcallRingbackEnter(FsmEvent curFsmEvent, FsmState oldFsmState, Object... objects) {
        logwtf("fsmFuncSipOutcallRingbackEnter");
        // Ringback can repeat in the same state; each one is passed on to the activity.
        if (curFsmEvent == FsmEvent.FSM_EV_SIP_OUTCALL_RINGBACK
                && (oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_DIALING || oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK)) {
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_OUT_CALL_RINGINGBACK);
        }
    }

    public void fsmFuncSipOutcallTalkingEnter(FsmEvent curFsmEvent, FsmState oldFsmState, Object... objects) {
        logwtf("fsmFuncSipOutcallTalkingEnter");
        if (curFsmEvent == FsmEvent.FSM_EV_SIP_OUTCALL_ESTABLISHED && oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK) {
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_OUT_CALL_ESTABLISHED);
        } else if (curFsmEvent == FsmEvent.FSM_EV_SIP_OUTCALL_ESTABLISHED && oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_DIALING) {
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_OUT_CALL_ESTABLISHED,getString(R.string.establishing));
        } else if (curFsmEvent == FsmEvent.FSM_EV_SIP_SEND_DTMF && oldFsmState == FsmState.FSM_STATE_SIP_OUTCALL_TALKING) {
            String dtmf = null;
            if (objects[0] != null) {
                dtmf = (String) objects[0];
                mSipManager.outCallSendDtmf(dtmf);
            }
        }
    }


    private void onSymPbxFoundAndRegister(String symPbxIp) {

        logwtf("register symPbxIp = " + symPbxIp);
        // The address is stored before the credential check, so a later FSM_EV_SIP_TO_REGISTER and
        // symbook fetches can use it even when no one is logged in.
        setMyCurSymPbxIp(symPbxIp);
        if (getMyAccountId() != null && getMyAccountPwd() != null) {
            if (!attemptLogin(getMyCurSymPbxIp(), getMyAccountId(), getMyAccountPwd(), false)) {
                logwtf("failed to login");
                mSipManager.deregister();
                mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_REGISTER_FAIL);
                updateNotification(getString(R.string.symcall_login_fail), R.drawable.symcall_disconnected_icon);
            }
        } else {
            // With no credentials, the activity gets the address and hides its alert, presumably
            // so it can ask for a login.
            logwtf("no usrId and usrPwd and send MSG_ACQUIRE_SYM_PBX_IP_SUCCESS to mainactivity");
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_ACQUIRE_SYM_PBX_IP_SUCCESS, symPbxIp);
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_HIDE_ALERT_MSG);
        }
    }


    private boolean servSipMakeOutCall(String usrId) {
        logwtf("serv make out call usrId=" + usrId);
        return mSipManager.makeOutCall(usrId);
    }


    private void servSipAcceptInCall() {
        logwtf("SymService: acceptInCall");
        mSipManager.answerInCall();
    }

    /**
     * A peer hangup only informs the activity; a local hangup ends the call through the SIP
     * manager.
     */
    private void servSipHangupOutCall(boolean byPeer) {
        if (byPeer) {
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_OUT_CALL_END);
        } else {
            mSipManager.hangupOutCall();
        }
    }

    private void servSipHangupInCall(boolean byPeer, boolean isBusy, boolean needNotifyPeer) {

        logwtf("SymService: hangupInCall byPeer = " + byPeer + " isBusy = " + isBusy);
        if (byPeer) {
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_IN_CALL_END, needNotifyPeer, byPeer);
        } else {
            // A local hangup answers with BUSY_HERE when isBusy is set, and with OK otherwise.
            pjsip_status_code hangupCode = isBusy ? pjsip_status_code.PJSIP_SC_BUSY_HERE : pjsip_status_code.PJSIP_SC_OK;

            mSipManager.hangupInCall(hangupCode);
        }
    }


    private void servSipForwardInCall(String number) {
        mSipManager.forwardOngoingCall(PBX_CALL_FWD_CODE_UC, number);
    }

    private void servSipTransferInCall(String number) {
        mSipManager.transferInCall(number);
    }

    /**
     * The caller's name comes from the symbook first, then from the name sent with the call, then
     * from the id. Example: an id not in the symbook with no name sent shows the id. MainActivity
     * is launched if the saved state says it is not active; otherwise it gets a ringing message.
     */
    private void servInCallRinging(String usrId, String usrName) {
        boolean isMainActivity = false;
        String peerName = null;

        logwtf("SymService: serv InCallRinging");

        isMainActivity = Utils.readMainActivityState(this);

        peerName = getSymUsrName(usrId);

        if (peerName == null) {
            peerName = usrName != null ? usrName : usrId;
        }

        if (!isMainActivity) {
            logwtf("Symservice: launch main activity usrId=" + usrId + " usrName=" + peerName);
            launchMainActivityForInCall(usrId, peerName);
        } else {
            logwtf("Symservice: show in call fragment usrId=" + usrId + " usrName=" + peerName);
            mSymServiceMsg.sendMsg2Activity(SymServiceMsg.MSG_IN_CALL_RINGING, usrId, peerName);
        }

        // The caller moves to the top of the symbook and is recorded as unanswered until the call
        // is established.
        servTopSymbook(usrId, peerName);
        servTopCallRecordList(usrId, peerName,new SimpleDateFormat(Utils.DATE_PATTERN, Locale.getDefault()).format(new Date()),false);
    }

    private void servSendDtmf(String dtmfs) {
        logwtf("SymService: serv send dtmf: " + dtmfs);
        mSipManager.outCallSendDtmf(dtmfs);
    }

    /**
     * Registers the Wi-Fi receiver once, starts a scan, tells the activity msgType, and shows the
     * content text with the disconnected icon.
     */
    private void tryToFindWlanSupportSymcall(int msgType, String content) {
        if (!mWlanStatusRegistered.get()) {
            mRoamManager.registerWlanStatusReceiver();
            mWlanStatusRegistered.set(true);
        }
        mRoamManager.scanWlan();

        mSymServiceMsg.sendMsg2Activity(msgType);
        updateNotification(content, R.drawable.symcall_disconnected_icon);
    }

}
