/*
 * Checks start-up with and without a WLAN, and the shutdown of a logged-in run. Each test sets its
 * own starting conditions before building its run, and tearDown stops that run.
 */
package com.jaldevik.symcall;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    private Fragment shown() {
        return run.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startOnWlanGoesForegroundAndTabsSwitch() throws Exception {
        AppRun.joinWlan("Office");
        run.startPbx().startService().launch();

        assertEquals(SymFsm.FsmState.FSM_STATE_WLAN_CONNECTED, run.service.getSymFsmState());
        NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The single notification comes from the service running in the foreground.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        assertTrue(shown() instanceof SymUsrListFragment);
        run.activity.findViewById(R.id.tab_records).performClick();
        assertTrue(shown() instanceof CallRecordListFragment);
        run.activity.findViewById(R.id.tab_settings).performClick();
        assertTrue(shown() instanceof UsrSettingListFragment);

        // discovery over TLS ends in the login form
        AppRun.waitFor("the login form", 10, () -> run.activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        // Discovery leaves the FSM at PBX_FOUND, waiting for a login.
        assertEquals(SymFsm.FsmState.FSM_STATE_SYM_PBX_FOUND, run.service.getSymFsmState());
    }

    @Test
    public void serviceEndWritesBookAndRecordsAndRemovesNotification() throws Exception {
        AppRun.joinWlan("Office");
        run.loggedIn("1001", "pass1001").launch().awaitReady();
        run.activity.onDialPanelMakeCall("1999");
        AppRun.waitFor("the refused call", 10, () -> run.status().equals(run.activity.getString(R.string.call_error)));
        // Both preference files are cleared after the call, so anything read back after stop must
        // have been written by the service's shutdown.
        AppRun.app().getSharedPreferences(Utils.SYM_BOOK_PREF, 0).edit().clear().commit();
        AppRun.app().getSharedPreferences(Utils.CALL_RECORD_LIST_PREF, 0).edit().clear().commit();

        run.stop();
        NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(3, Utils.readSymbook(AppRun.app()).size());
        assertEquals("1999", Utils.readCallRecordList(AppRun.app()).get(0).number);

        // a late disconnect after the teardown is refused
        assertFalse(run.service.giveFsmEvent(SymFsm.FsmEvent.FSM_EV_WLAN_DISCONNECTED));
        // Teardown leaves the FSM in DEINIT, and it stays there.
        assertEquals(SymFsm.FsmState.FSM_STATE_DEINIT, run.service.getSymFsmState());
    }

    @Test
    public void startWithoutWlanIsDisconnected() {
        // Without joinWlan, the FSM starts in WLAN_DISCONNECTED and stays there.
        run.startService().launch();
        assertEquals(SymFsm.FsmState.FSM_STATE_WLAN_DISCONNECTED, run.service.getSymFsmState());
    }
}
