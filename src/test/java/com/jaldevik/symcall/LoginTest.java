/*
 * Covers the login form of an app that starts on the "Office" WLAN with the PBX running but no
 * stored account, so setUp waits until the form shows. Each test types an id and a password,
 * presses login, then checks the FSM state, the stored credentials, the status text and the
 * contact book. Only a successful login stores the credentials; a failed one leaves none stored
 * and the form visible.
 */
package com.jaldevik.symcall;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppRun run = new AppRun();

    @Before
    public void setUp() throws Exception {
        AppRun.joinWlan("Office");
        run.startPbx().startService().launch();
        // The form appears only once the PBX is found, so typing must wait for it.
        AppRun.waitFor("the login form", 10, () -> run.activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        run.stop();
    }

    private void typeLogin(String id, String pwd) {
        ((EditText) run.activity.findViewById(R.id.login_id)).setText(id);
        ((EditText) run.activity.findViewById(R.id.login_pwd)).setText(pwd);
        run.activity.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void loginRegistersStoresAccountAndListsOtherUsers() throws Exception {
        typeLogin("1001", "pass1001");
        AppRun.waitFor("SIP_READY", 10, () -> run.service.getSymFsmState() == SymFsm.FsmState.FSM_STATE_SIP_READY);
        // Three entries remain once the user's own id 1001 is left out, with Bob first.
        AppRun.waitFor("the contact book", 10, () -> SymUsrData.ITEMS.size() == 3);

        assertEquals(View.GONE, run.activity.findViewById(R.id.login_form).getVisibility());
        assertEquals("1001", Utils.readUsrId(run.activity));
        assertEquals("pass1001", Utils.readUsrPwd(run.activity));
        assertEquals("Bob", SymUsrData.ITEMS.get(0).name);
        assertFalse(SymUsrData.ITEM_MAP.containsKey("1001"));
        RecyclerView list = run.activity.findViewById(R.id.symcall_usr_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(run.status().contains("1001"));
    }

    @Test
    public void wrongPasswordEndsInLoginFailedAfterRetriesAndOnePressTriesAgain() throws Exception {
        typeLogin("1001", "wrong");
        // The longer limit of 20 leaves room for the retries before the failure shows; the FSM
        // then falls back to WLAN_CONNECTED.
        AppRun.waitFor("the login-failed status", 20, () -> run.status().equals(run.activity.getString(R.string.symcall_login_fail)));
        assertEquals(SymFsm.FsmState.FSM_STATE_WLAN_CONNECTED, run.service.getSymFsmState());
        assertNull(Utils.readUsrId(run.activity));
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.login_form).getVisibility());

        // From that state, a single press with the right password is enough to reach SIP_READY.
        typeLogin("1001", "pass1001");
        AppRun.waitFor("SIP_READY", 15, () -> run.service.getSymFsmState() == SymFsm.FsmState.FSM_STATE_SIP_READY);
        AppRun.waitFor("the logged-in status", 5, () -> run.status().equals(run.activity.getString(R.string.status_logged_in, "1001")));
        assertEquals("pass1001", Utils.readUsrPwd(run.activity));
    }

    @Test
    public void emptyFieldIsRefused() {
        // An empty password is refused before anything is sent: a toast appears and the FSM stays
        // at PBX_FOUND.
        typeLogin("1001", "");
        assertEquals(run.activity.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(SymFsm.FsmState.FSM_STATE_SYM_PBX_FOUND, run.service.getSymFsmState());
    }
}
