package com.jaldevik.symcall;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pbx.PbxStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system for the app under Robolectric: the device on a WLAN, SymService created and
 * bound, MainActivity launched, and the PBX stand-in on 127.0.0.2.
 */
class AppRun {
    static final String PBX_ADDRESS = "127.0.0.2";

    PbxStandIn pbx;
    ServiceController<SymService> serviceController;
    SymService service;
    ActivityController<MainActivity> activityController;
    MainActivity activity;

    AppRun() {
        // the screens' lists are static and outlive a test
        SymUsrData.clearAll();
        CallItemData.clearAll();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    AppRun startPbx() throws Exception {
        pbx = PbxStandIn.start(PBX_ADDRESS);
        return this;
    }

    /**
     * Wi-Fi is the active network and ssid the connected WLAN.
     */
    static void joinWlan(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    AppRun startService() {
        serviceController = Robolectric.buildService(SymService.class).create();
        service = serviceController.get();
        Intent intent = new Intent(app(), SymService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), SymService.class), service.onBind(intent));
        return this;
    }

    AppRun launch() {
        return launch(new Intent(app(), MainActivity.class));
    }

    AppRun launch(Intent intent) {
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = activityController.get();
        idle();
        return this;
    }

    /**
     * Runs what is due on the main looper, the device clock keeping pace with the real one.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Runs the main looper until the condition holds; the app's SIP, socket and timer threads post
     * their results there.
     */
    static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The row at position of a list, laid out as a screen would.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Logs in with a stored account, the way a second start does, and waits for the book.
     */
    AppRun loggedIn(String id, String password) throws Exception {
        Utils.writeUsrId(id, app());
        Utils.writeUsrPwd(password, app());
        return startPbx().startService();
    }

    void awaitReady() throws InterruptedException {
        waitFor("SIP_READY", 15, () -> service.getSymFsmState() == SymFsm.FsmState.FSM_STATE_SIP_READY);
        waitFor("the contact book", 10, () -> SymUsrData.ITEMS.size() == 3);
    }

    String callState() {
        return ((android.widget.TextView) activity.findViewById(R.id.call_state)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    String status() {
        return ((android.widget.TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    void stop() {
        if (activityController != null) {
            activityController.pause().stop().destroy();
            activityController = null;
        }
        if (serviceController != null) {
            serviceController.destroy();
            serviceController = null;
        }
        if (pbx != null) {
            pbx.stop();
            pbx = null;
        }
    }
}
