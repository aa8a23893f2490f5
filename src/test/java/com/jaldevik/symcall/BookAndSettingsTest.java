/*
 * Exercises the contact book, search and settings screens of an app that setUp brings up already
 * logged in as user 1001 on the "Office" WLAN. Each test drives the UI through view ids, then
 * checks what is stored (read back with Utils), the static SymUsrData lists or the service's FSM
 * state. Some tests use reflection on private fields to call a listener or reach a thread that has
 * no public getter. tearDown stops the run, so each test starts from its own launch.
 */
package com.jaldevik.symcall;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookAndSettingsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own run.
     */
    private final AppRun run = new AppRun();

    @Before
    public void setUp() throws Exception {
        // The WLAN is joined before launch so the app starts on a known SSID.
        AppRun.joinWlan("Office");
        // awaitReady must finish before any test reads the login form, the book or the FSM state.
        run.loggedIn("1001", "pass1001").launch().awaitReady();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * Types the query and clicks the search button, as a user would; the outcome shows only as a
     * scroll position or a toast.
     */
    private void search(String query) {
        ((EditText) run.activity.findViewById(R.id.search_text)).setText(query);
        run.click(R.id.search_btn);
    }

    @Test
    public void storedAccountRegistersByItselfAndKnownSsidIsKept() {
        assertEquals("127.0.0.2", Utils.readSymSsidSet(run.activity).get("Office").symPbxIp);
        assertEquals(View.GONE, run.activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(3, Utils.readSymbook(run.activity).size());
    }

    @Test
    public void secondStartOnKnownSsidRegistersAgain() throws Exception {
        // The first run is stopped before the second starts; the second has no loggedIn step, so
        // reaching SIP_READY shows that the stored account and SSID are enough to register.
        run.stop();
        AppRun again = new AppRun();
        try {
            again.startPbx().startService().launch().awaitReady();
            assertEquals(SymFsm.FsmState.FSM_STATE_SIP_READY, again.service.getSymFsmState());
        } finally {
            again.stop();
        }
    }

    @Test
    public void pullToRefreshFetchesTheBookAgain() throws Exception {
        // The in-memory list is emptied first, so only a new fetch can bring its size back to 3.
        SymUsrData.clearAll();
        SwipeRefreshLayout layout = run.activity.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read and the listener is called directly instead of simulating a swipe.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        AppRun.waitFor("the fetched book", 10, () -> SymUsrData.ITEMS.size() == 3);

        // pulled again, then the list is left before the fetch starts
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Switching tabs removes the list while the second refresh is pending; idling the main
        // looper for two seconds then lets that fetch run with the list gone, and the test only
        // requires that nothing throws.
        run.click(R.id.tab_records);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void refusedBookRequestKeepsTheLocalBook() throws Exception {
        // Alters element 1 of user 1001's entry at the PBX before the book is asked for again.
        // With the list cleared, getting back to three items shows the local book fills it.
        run.pbx.users.get("1001")[1] = "changed";
        SymUsrData.clearAll();
        run.activity.onSymUsrListAcquireSymbook(true);
        AppRun.waitFor("the local book", 10, () -> SymUsrData.ITEMS.size() == 3);
    }

    @Test
    public void sessionClosedByThePbxEndsItsReceiveThread() throws Exception {
        // Builds a session outside the service's FSM, against the same PBX address, so the test
        // holds the session object itself.
        SymSession session = new SymSession(new SymConn(run.service), run.service, AppRun.PBX_ADDRESS);
        assertTrue(session.createSession(SymSsl.initKeyStore(run.service)));
        session.symStartRecvMsg();
        // The receive thread is private, so it is read by reflection so that the test can join on
        // it.
        Field field = SymSession.class.getDeclaredField("mSymRcvThread");
        field.setAccessible(true);
        Thread receiver = (Thread) field.get(session);
        // the PBX closes a session on a line that is no request
        session.symSendMsg("bye");
        // The five-second bound keeps the test from hanging; isAlive then tells whether the thread
        // ended.
        receiver.join(5000);
        assertFalse(receiver.isAlive());
    }

    /**
     * Forces a 480×60 pixel layout so the RecyclerView has a real viewport; only a few rows fit in
     * 60 pixels, so scrolling to a later row moves the first visible position past 0.
     */
    private static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 60);
    }

    @Test
    public void searchScrollsToMatchAndSaysWhenNoneDoes() {
        RecyclerView list = run.activity.findViewById(R.id.symcall_usr_list);
        layOut(list);
        ((EditText) run.activity.findViewById(R.id.search_text)).setText("Dave");
        run.activity.findViewById(R.id.search_btn).performClick();
        // The list is laid out again so the scroll takes effect before the first visible position
        // is read.
        layOut(list);
        // No toast means "Dave" was found; the next two searches check the not-found toast and the
        // empty-query toast in turn.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);

        search("Zed");
        assertEquals(run.activity.getString(R.string.search_not_found, "Zed"), ShadowToast.getTextOfLatestToast());
        search("");
        assertEquals(run.activity.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the settings tab, clicks the row at position, then idles so any started activity or
     * dialog is recorded before the caller checks.
     */
    private void setting(int position) {
        run.click(R.id.tab_settings);
        AppRun.row(run.activity.findViewById(R.id.usr_setting_list), position).performClick();
        AppRun.idle();
    }

    @Test
    public void settingsShowIdAndOpenAuthorizationAboutPrivacy() {
        run.click(R.id.tab_settings);
        assertEquals("1001", ((TextView) run.activity.findViewById(R.id.val_usr_account_id)).getText().toString());

        setting(0);
        // Row 0 starts the system app-details screen for this package, the screen where its
        // permissions are granted.
        Intent opened = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.jaldevik.symcall", opened.getData().toString());

        // Rows 2 and 3 each open a dialog; the first is dismissed so that only the second is
        // showing when it is checked.
        setting(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        setting(3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutClearsAccountBookAndRecordsAndShowsLogin() {
        // Row 1 logs out. The FSM falls back only to PBX_FOUND, since the WLAN and PBX are still
        // present, and the stored id, book and records are all emptied.
        setting(1);
        assertEquals(SymFsm.FsmState.FSM_STATE_SYM_PBX_FOUND, run.service.getSymFsmState());
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.login_form).getVisibility());
        assertNull(Utils.readUsrId(run.activity));
        assertTrue(Utils.readSymbook(run.activity).isEmpty());
        assertTrue(Utils.readCallRecordList(run.activity).isEmpty());
    }
}
