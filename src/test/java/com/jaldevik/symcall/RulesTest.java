/*
 * Works mostly through the service and Utils, without the UI: each test writes stored data, starts
 * the service, makes one call on it and reads the storage back. book() builds a contact list from
 * alternating id and name strings, and ids() flattens one to "id=name" strings so lists compare in
 * one assertion. Only the record-cap test launches a logged-in app.
 */
package com.jaldevik.symcall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The rules the jobs rest on: the contact book's merge and order, the record cap, the stored
 * formats and the FSM refusing events outside their states.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * Arguments come in pairs, so ("1", "A", "2", "B") gives two entries.
     */
    private static ArrayList<SymConnMsg.SymElemSymUsr> book(String... idNames) {
        ArrayList<SymConnMsg.SymElemSymUsr> book = new ArrayList<>();
        for (int i = 0; i < idNames.length; i += 2) {
            SymConnMsg.SymElemSymUsr usr = new SymConnMsg.SymElemSymUsr();
            usr.usr_id = idNames[i];
            usr.usr_name = idNames[i + 1];
            book.add(usr);
        }
        return book;
    }

    private static List<String> ids(List<SymConnMsg.SymElemSymUsr> book) {
        List<String> ids = new ArrayList<>();
        for (SymConnMsg.SymElemSymUsr usr : book) {
            ids.add(usr.usr_id + "=" + usr.usr_name);
        }
        return ids;
    }

    @Test
    public void fetchedBookMergesIntoLocalOrderWithoutOwnId() {
        Utils.writeUsrId("1001", AppRun.app());
        Utils.writeSymbook(book("1003", "Carol", "1002", "Bob"), AppRun.app());
        run.startService();
        // The fetched 1001 is the user's own id and is dropped; 1002 keeps its local place with
        // the new name Bobby; the new 1005 goes after the local entries.
        run.service.onSymbookListener(book("1001", "Alice", "1002", "Bobby", "1005", "Eve"));
        assertEquals(Arrays.asList("1003=Carol", "1002=Bobby", "1005=Eve"), ids(Utils.readSymbook(AppRun.app())));
    }

    @Test
    public void topSymbookMovesKnownIdFirstAndIgnoresUnknown() {
        Utils.writeSymbook(book("1", "A", "2", "B", "3", "C"), AppRun.app());
        run.startService();
        // "3" moves to the front while the others keep their order; "9" is not in the book, so
        // nothing changes.
        run.service.servTopSymbook("3", "C");
        run.service.servTopSymbook("9", "X");
        assertEquals(Arrays.asList("3=C", "1=A", "2=B"), ids(Utils.readSymbook(AppRun.app())));
    }

    @Test
    public void callEventsOutsideTheirStatesAreRefused() {
        // No WLAN is joined, so the FSM sits in WLAN_DISCONNECTED; DTMF, answer and dialling must
        // each return false and leave the state unchanged.
        run.startService();
        assertFalse(run.service.giveFsmEvent(SymFsm.FsmEvent.FSM_EV_SIP_SEND_DTMF, "1"));
        assertFalse(run.service.giveFsmEvent(SymFsm.FsmEvent.FSM_EV_SIP_INCALL_ANSWER));
        assertFalse(run.service.giveFsmEvent(SymFsm.FsmEvent.FSM_EV_SIP_OUTCALL_DIALING, "1002", "Bob"));
        assertEquals(SymFsm.FsmState.FSM_STATE_WLAN_DISCONNECTED, run.service.getSymFsmState());
    }

    @Test
    public void recordsStopAtTwoHundredNewestFirst() throws Exception {
        ArrayList<CallItemData.CallItem> records = new ArrayList<>();
        // Fills the store to the cap of 200 before the app starts, with n0 at index 0.
        for (int i = 0; i < 200; i++) {
            records.add(new CallItemData.CallItem("n" + i, "name" + i, "date", true));
        }
        Utils.writeCallRecordList(records, AppRun.app());
        AppRun.joinWlan("Office");
        run.loggedIn("1001", "pass1001").launch().awaitReady();

        // The failed call to 1999 adds one record at index 0 and pushes n199 out, so the size
        // stays 200 and the last record is n198.
        run.activity.onDialPanelMakeCall("1999");
        AppRun.waitFor("the refused call", 10, () -> run.status().equals(run.activity.getString(R.string.call_error)));
        ArrayList<CallItemData.CallItem> stored = Utils.readCallRecordList(AppRun.app());
        assertEquals(200, stored.size());
        assertEquals("1999", stored.get(0).number);
        assertEquals("n198", stored.get(199).number);
    }

    @Test
    public void storedFormatsSurviveARoundTrip() throws Exception {
        Utils.writeSymbook(book("1002", "Bob", "1003", "Carol"), AppRun.app());
        assertEquals(Arrays.asList("1002=Bob", "1003=Carol"), ids(Utils.readSymbook(AppRun.app())));

        ArrayList<CallItemData.CallItem> calls = new ArrayList<>(Arrays.asList(
                new CallItemData.CallItem("1002", "Bob", "12月17日 10:00:00", false),
                new CallItemData.CallItem("1003", "Carol", "12月17日 11:00:00", true)));
        Utils.writeCallRecordList(calls, AppRun.app());
        ArrayList<CallItemData.CallItem> read = Utils.readCallRecordList(AppRun.app());
        assertEquals("Bob", read.get(0).name);
        assertFalse(read.get(0).isAnswered);
        assertEquals("12月17日 11:00:00", read.get(1).date);

        // The SSID date is parsed and formatted with Utils.SSID_DATE_PATTERN; getting the same
        // string back shows the stored form keeps every field down to the seconds.
        SimpleDateFormat format = new SimpleDateFormat(Utils.SSID_DATE_PATTERN);
        HashMap<String, Utils.SsidInfo> ssids = new HashMap<>();
        ssids.put("Office", new Utils.SsidInfo("127.0.0.2", format.parse("2026-12-17 10:11:12")));
        Utils.writeSymSsidSet(AppRun.app(), ssids);
        Utils.SsidInfo office = Utils.readSymSsidSet(AppRun.app()).get("Office");
        assertEquals("127.0.0.2", office.symPbxIp);
        assertEquals("2026-12-17 10:11:12", format.format(office.connectDate));
    }
}
