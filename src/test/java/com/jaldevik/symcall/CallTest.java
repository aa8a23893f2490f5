/*
 * Runs whole calls between the app, logged in as 1001, and FarPhone peers registered at the same
 * PBX: Bob (1002, port 5062) for every test and Carol (1003, port 5064) where a third party is
 * needed. Calls start from the contact list, the dial pad, a call record or directly on the
 * activity. Signalling runs on other threads, so the tests poll with waitFor until Bob's invite
 * state, the service's FSM state or the status text reaches the expected value. Every phone made
 * through phone() is kept in phones, so tearDown can destroy its endpoint after stopping the app.
 */
package com.jaldevik.symcall;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final AppRun run = new AppRun();
    /**
     * tearDown stops only the phones collected here, so any phone must be made through phone().
     */
    private final List<FarPhone> phones = new ArrayList<>();
    private FarPhone bob;

    @Before
    public void setUp() throws Exception {
        AppRun.joinWlan("Office");
        run.loggedIn("1001", "pass1001");
        // The FarPhone constructor waits for registration, so Bob is reachable at the PBX before
        // the app launches.
        bob = phone("1002", "Bob", "pass1002", 5062);
        run.launch().awaitReady();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
        for (FarPhone phone : phones) {
            phone.stop();
        }
    }

    /**
     * Each phone binds its own UDP transport, so every phone needs a distinct port.
     */
    private FarPhone phone(String id, String name, String password, int port) throws Exception {
        FarPhone phone = new FarPhone(id, name, password, port);
        phones.add(phone);
        return phone;
    }

    /**
     * Polls the service's FSM with the same limit of 10 used by the other waits; what names the
     * awaited condition.
     */
    private void await(String what, SymFsm.FsmState state) throws InterruptedException {
        AppRun.waitFor(what, 10, () -> run.service.getSymFsmState() == state);
    }

    private RecyclerView contacts() {
        return run.activity.findViewById(R.id.symcall_usr_list);
    }

    /**
     * Reads the text of notification id 800, which carries both the background-running and the
     * missed-call messages.
     */
    private String notificationText() {
        NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return String.valueOf(shadowOf(nm).getNotification(800).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void outgoingCallFromContactRingsTalksAndHangsUp() throws Exception {
        // Row 0 of the contact list is Bob; the login test checks that the book starts with him.
        AppRun.row(contacts(), 0).findViewById(R.id.ivCallIcon).performClick();
        AppRun.waitFor("ringing back", 10, () -> run.callState().equals(run.activity.getString(R.string.call_ringback)));
        // Bob's answerCode is still 0, so he sends only 180 and stays EARLY until answer(200)
        // below.
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, bob.state);

        bob.answer(200);
        AppRun.waitFor("talking", 10, () -> run.callState().equals(run.activity.getString(R.string.call_talking)));
        assertEquals(SymFsm.FsmState.FSM_STATE_SIP_OUTCALL_TALKING, run.service.getSymFsmState());

        // The app's hangup must reach Bob as a BYE; after it the call bar hides and the newest
        // record names Bob.
        run.click(R.id.call_hangup);
        AppRun.waitFor("BYE at the far end", 10, () -> bob.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        assertEquals(SymFsm.FsmState.FSM_STATE_SIP_READY, run.service.getSymFsmState());
        assertEquals(View.GONE, run.activity.findViewById(R.id.call_bar).getVisibility());
        CallItemData.CallItem top = Utils.readCallRecordList(run.activity).get(0);
        assertEquals("1002", top.number);
        assertEquals("Bob", top.name);
    }

    @Test
    public void dialPadCallEndsWhenFarEndHangsUp() throws Exception {
        // Set before dialling, so Bob answers 200 right after his 180 without any further step.
        bob.answerCode = 200;
        run.click(R.id.tab_records);
        // With nothing typed, pressing call only shows the number_empty toast.
        run.click(R.id.bt_call);
        assertEquals(run.activity.getString(R.string.number_empty), ShadowToast.getTextOfLatestToast());

        // Keys 1, 0, 0, 2 type "1002", and the last key places the call.
        for (int key : new int[]{R.id.bt_one, R.id.bt_zero, R.id.bt_zero, R.id.bt_two, R.id.bt_call}) {
            run.click(key);
        }
        await("talking", SymFsm.FsmState.FSM_STATE_SIP_OUTCALL_TALKING);
        // Here the far end hangs up, so the app must handle an incoming BYE and return to
        // SIP_READY.
        bob.hangup();
        AppRun.waitFor("the call's end", 10, () -> run.status().equals(run.activity.getString(R.string.call_ended)));
        assertEquals(SymFsm.FsmState.FSM_STATE_SIP_READY, run.service.getSymFsmState());
    }

    @Test
    public void busyUnknownNumberAndNoAnswerEndInTheirStatuses() throws Exception {
        // 486 is Busy Here; 1999 has no registered phone in this test, so the call ends in the
        // error status; the third call rings (answerCode 0) until Bob sends 480, which the app
        // shows as no answer.
        bob.answerCode = 486;
        run.activity.onDialPanelMakeCall("1002");
        AppRun.waitFor("busy", 10, () -> run.status().equals(run.activity.getString(R.string.call_busy)));

        run.activity.onDialPanelMakeCall("1999");
        AppRun.waitFor("error", 10, () -> run.status().equals(run.activity.getString(R.string.call_error)));

        bob.answerCode = 0;
        run.activity.onDialPanelMakeCall("1002");
        await("ringing back", SymFsm.FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK);
        bob.answer(480);
        AppRun.waitFor("no answer", 10, () -> run.status().equals(run.activity.getString(R.string.call_no_answer)));
        assertEquals(SymFsm.FsmState.FSM_STATE_SIP_READY, run.service.getSymFsmState());
    }

    @Test
    public void callFromRecordSendsDtmfKeys() throws Exception {
        bob.answerCode = 200;
        run.activity.onDialPanelMakeCall("1002");
        await("talking", SymFsm.FsmState.FSM_STATE_SIP_OUTCALL_TALKING);
        // Completing one call leaves a record; clicking that record's row below redials 1002.
        run.click(R.id.call_hangup);
        await("the end", SymFsm.FsmState.FSM_STATE_SIP_READY);

        run.click(R.id.tab_records);
        AppRun.row(run.activity.findViewById(R.id.call_record_list), 0).performClick();
        await("talking again", SymFsm.FsmState.FSM_STATE_SIP_OUTCALL_TALKING);
        // Keys pressed while talking go out as DTMF; pjsip lines containing "Signal=5" and
        // "Signal=#" in Bob's log show that they arrived.
        run.click(R.id.bt_five);
        run.click(R.id.bt_sharp);
        AppRun.waitFor("the DTMF at the far end", 10, () -> bob.logged("Signal=5") && bob.logged("Signal=#"));
    }

    @Test
    public void incomingCallIsAnsweredAndHungUp() throws Exception {
        bob.dial("1001");
        AppRun.waitFor("the call bar", 10, () -> run.activity.findViewById(R.id.call_bar).getVisibility() == View.VISIBLE);
        // The call bar names the caller as given in Bob's identity, "Bob".
        assertTrue(((android.widget.TextView) run.activity.findViewById(R.id.call_peer)).getText().toString().contains("Bob"));
        assertEquals(SymFsm.FsmState.FSM_STATE_SIP_INCALL_RINGING, run.service.getSymFsmState());

        run.click(R.id.call_answer);
        // Both sides must agree: Bob CONFIRMED and the app INCALL_TALKING.
        AppRun.waitFor("talking", 10, () -> bob.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                && run.service.getSymFsmState() == SymFsm.FsmState.FSM_STATE_SIP_INCALL_TALKING);

        run.click(R.id.call_hangup);
        AppRun.waitFor("BYE at the caller", 10, () -> bob.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        assertEquals(SymFsm.FsmState.FSM_STATE_SIP_READY, run.service.getSymFsmState());
        run.click(R.id.tab_records);
        // The newest record, read after the records tab opens, is marked answered.
        assertTrue(CallItemData.ITEMS.get(0).isAnswered);
    }

    @Test
    public void rejectWhileRingingAnswers486() throws Exception {
        bob.dial("1001");
        await("ringing", SymFsm.FsmState.FSM_STATE_SIP_INCALL_RINGING);
        // Hanging up while the phone is still ringing rejects the call, and Bob's last status
        // becomes 486.
        run.click(R.id.call_hangup);
        AppRun.waitFor("486 at the caller", 10, () -> bob.lastStatus == 486);
    }

    @Test
    public void callerGivingUpLeavesMissedCallUntilOpened() throws Exception {
        bob.dial("1001");
        await("ringing", SymFsm.FsmState.FSM_STATE_SIP_INCALL_RINGING);
        // Bob cancels before any answer; the status and the notification show missed_call, and the
        // stored record is unanswered.
        bob.hangup();
        AppRun.waitFor("the missed call", 10, () -> run.status().equals(run.activity.getString(R.string.missed_call)));
        assertEquals(run.activity.getString(R.string.missed_call), notificationText());
        assertFalse(Utils.readCallRecordList(run.activity).get(0).isAnswered);

        NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is replayed as a new intent, as a tap would deliver
        // it; it must open the records fragment and restore the background-running text.
        Intent opened = shadowOf(shadowOf(nm).getNotification(800).contentIntent).getSavedIntent();
        run.activityController.newIntent(opened);
        AppRun.idle();
        assertTrue(run.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CallRecordListFragment);
        assertEquals(run.activity.getString(R.string.symcall_background_running), notificationText());
    }

    @Test
    public void incomingCallInBackgroundLaunchesActivity() throws Exception {
        // Pausing puts the activity in the background, so the service must start it with an intent
        // carrying BUNDLE_INCALL and the caller's id.
        run.activityController.pause();
        bob.dial("1001");
        AppRun.waitFor("the launch", 10, () -> shadowOf(AppRun.app()).peekNextStartedActivity() != null);
        Intent launch = shadowOf(AppRun.app()).getNextStartedActivity();
        assertTrue(launch.getBooleanExtra(SymService.BUNDLE_INCALL, false));
        assertEquals("1002", launch.getStringExtra(SymService.BUNDLE_PEER_ID));

        // Delivering that intent and resuming must show the call bar with the incoming-call text.
        run.activityController.newIntent(launch).resume();
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.call_bar).getVisibility());
        assertEquals(run.activity.getString(R.string.call_incoming), run.callState());
    }

    @Test
    public void answeredCallIsTransferredToPickedContact() throws Exception {
        FarPhone carol = phone("1003", "Carol", "pass1003", 5064);
        bob.dial("1001");
        await("ringing", SymFsm.FsmState.FSM_STATE_SIP_INCALL_RINGING);
        run.click(R.id.call_answer);
        await("talking", SymFsm.FsmState.FSM_STATE_SIP_INCALL_TALKING);

        // The transfer is started from the settings tab and must switch to the contact list, where
        // row 1 is Carol.
        run.click(R.id.tab_settings);
        run.click(R.id.call_transfer);
        assertTrue(run.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SymUsrListFragment);
        AppRun.row(contacts(), 1).findViewById(R.id.ivCallIcon).performClick();

        AppRun.waitFor("Carol ringing", 10, () -> carol.state == pjsip_inv_state.PJSIP_INV_STATE_EARLY);
        // Carol is only checked up to EARLY; the app reports transfer_done once its own leg with
        // Bob has ended, and it is back at SIP_READY.
        AppRun.waitFor("the transfer's end", 10, () -> run.status().equals(run.activity.getString(R.string.transfer_done)));
        AppRun.waitFor("the transferred call's end", 10, () -> bob.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        assertEquals(SymFsm.FsmState.FSM_STATE_SIP_READY, run.service.getSymFsmState());
    }

    @Test
    public void incomingCallDuringCallIsAnsweredBusy() throws Exception {
        FarPhone carol = phone("1003", "Carol", "pass1003", 5064);
        // Bob keeps the outgoing call ringing (answerCode 0), so Carol's call arrives mid-call;
        // she gets 486 and the outgoing call stays in RINGBACK.
        run.activity.onDialPanelMakeCall("1002");
        await("ringing back", SymFsm.FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK);
        carol.dial("1001");
        AppRun.waitFor("486 at Carol", 10, () -> carol.lastStatus == 486);
        assertEquals(SymFsm.FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK, run.service.getSymFsmState());
    }
}
