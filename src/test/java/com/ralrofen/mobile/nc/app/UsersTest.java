/*
 * Tests the sub-user screens of agent 777000001: adding a sub-user, the actions offered for each
 * listed user, the user filter, and balance transfer by user id. setUp resets the server and logs
 * in, and the static helpers logIn, sheet and waitDialog are also called by the SIM tests. A
 * typical step taps a row, picks an action-sheet entry by index, confirms the two-button dialog,
 * then waits for the server record and the screen to agree. The agent starts at 50000, so each
 * transfer is checked as 50000 minus the amount sent.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.TableLayout;

import com.ralrofen.mobile.nc.app.Reports.AccountRepActivity;
import com.ralrofen.mobile.nc.app.Reports.PickerActivity;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.util.WebServiceClient;
import app.util2.DialogViewIds;
import server.Agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add a sub-user, manage the sub-users, transfer balance by user id; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    @Before
    public void setUp() {
        Flow.server();
        logIn("777000001", "12345678");
    }

    /** Logs in through RegisterActivity (SignUp2, LogIn2) and waits for the reference data. */
    static void logIn(String login, String pin) {
        RegisterActivity reg = Flow.open(RegisterActivity.class);
        Flow.type(reg, R.id.txt_userid, login);
        Flow.type(reg, R.id.txt_pincode, pin);
        Flow.click(reg, R.id.btn_save);
        // Login counts as done only once the balance is set, the repository is idle and the
        // minimum transfer amount of 500 is loaded; the loop after it drains the activities
        // started so far, so later checks see only those started after login.
        Flow.until(() -> WebAPIAsync.balance != null && WebServiceClient.repository != null
                && !WebServiceClient.repository.isRunning() && WebServiceClient.repository.getSysParamOr("MinimumBalanceTransferAmount", "").equals("500"));
        while (shadowOf(Flow.app()).getNextStartedActivity() != null) ;
    }

    static Agent agent(String login) {
        return Flow.server.agent(login);
    }

    /** Picks an entry of an EditSpinner's drop-down list as a tap on it does. */
    static void pick(EditSpinner spinner, int index) throws Exception {
        // EditSpinner keeps its drop-down in a private field named popup, read here by reflection.
        Field f = EditSpinner.class.getDeclaredField("popup");
        f.setAccessible(true);
        // The click shows the drop-down first, the item at index is then chosen as a tap would,
        // and idling runs the work the selection posts.
        spinner.performClick();
        ((ListPopupWindow) f.get(spinner)).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the latest two-button dialog (DialogHelper). */
    static void confirm() {
        // Clicks the positive button by its DialogViewIds id, then idles so the action runs before
        // the test goes on.
        ShadowDialog.getLatestDialog().findViewById(DialogViewIds.positiveId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Button> buttons(View v, List<Button> found) {
        // Walks the view tree depth first, collecting Buttons in layout order, which is the order
        // of the sheet's entries.
        if (v instanceof Button)
            found.add((Button) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                buttons(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    /** The item titles of the ActionSheet on screen (the cancel button last). */
    static List<Button> sheet() {
        // The latest dialog counts as the action sheet only once it shows buttons and has no
        // btn_ok; without that last check a message dialog would be taken for the sheet.
        Flow.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !buttons(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).isEmpty()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) == null);
        Dialog d = ShadowDialog.getLatestDialog();
        return buttons(d.getWindow().getDecorView(), new ArrayList<>());
    }

    /** Runs what the screens post for a few milliseconds later (their results after finish()). */
    static void later() {
        // Advances the main looper clock by 100 ms so that results posted with a short delay run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    static void waitDialog(String text) {
        Flow.until(() -> Flow.dialogText().contains(text));
    }

    static mgr_UsersActivity usersScreen() {
        mgr_UsersActivity s = Flow.open(mgr_UsersActivity.class);
        // This agent's users table has two rows, row 0 being sub-user 777000011.
        Flow.until(() -> ((TableLayout) s.findViewById(R.id.tableUsers)).getChildCount() == 2);
        return s;
    }

    static View row(mgr_UsersActivity s, int i) {
        return ((TableLayout) s.findViewById(R.id.tableUsers)).getChildAt(i);
    }

    // ---- add a sub-user ----

    @Test
    public void addsSubUserAndRefusesMissingTypeOrSmallBalance() throws Exception {
        mgr_UserActivity s = Flow.open(mgr_UserActivity.class);
        // The four name parts all get the same text.
        for (int[] f : new int[][] {{R.id.fst_name}, {R.id.scnd_name}, {R.id.thrd_name}, {R.id.frth_name}})
            Flow.type(s, f[0], "علي");
        Flow.type(s, R.id.txt_userMobile, "777123456");
        Flow.type(s, R.id.txt_userPassword, "55556666");
        Flow.type(s, R.id.txt_confirmPWD, "55556666");
        Flow.type(s, R.id.txt_comm_name, "محل علي");
        Flow.type(s, R.id.txt_user_adrs, "شعوب");
        Flow.click(s, R.id.btn_post);
        // Without a user type the form is refused; type 2 is then picked, and an opening balance
        // of 900 is refused as below 1000.
        assertTrue(Flow.dialogText().contains("يرجى تحديد نوع المستخدم"));
        pick(s.findViewById(R.id.spnr_user_type), 2);
        Flow.type(s, R.id.txt_openBalance, "900");
        Flow.click(s, R.id.btn_post);
        assertTrue(Flow.dialogText().contains("لا يقل الرصيد الافتتاحي عن 1000"));
        Flow.type(s, R.id.txt_openBalance, "2500");
        Flow.click(s, R.id.btn_post);
        // 2500 passes after confirmation: the new user has parent 10001, type 2 and 2500, and the
        // agent drops from 50000 to 47500, which the screen also shows.
        confirm();
        waitDialog(s.getString(R.string.success_proc));
        Agent u = agent("777123456");
        assertEquals("10001", u.parent);
        assertEquals("2", u.type);
        assertEquals(2500, u.balance, 0);
        assertEquals(47500, agent("777000001").balance, 0);
        assertTrue(Flow.texts(s.getWindow().getDecorView()).contains("47500"));
    }

    // ---- manage the sub-users ----

    @Test
    public void transfersBalanceToListedUserAndRefusesTenRials() throws Exception {
        mgr_UsersActivity s = usersScreen();
        row(s, 0).performClick();
        // Entry 0 opens the transfer screen; 10 is below the minimum of 500, and the alert is the
        // string with XXXX replaced by 500.
        sheet().get(0).performClick();
        TransferActivity t = Flow.open(Flow.next());
        Flow.type(t, R.id.txt_amount, "10");
        Flow.click(t, R.id.btn_dotransfer);
        // later lets the transfer screen's posted result reach the users screen before the dialog
        // is awaited.
        later();
        waitDialog(s.getString(R.string.act_transfer_alert).replace("XXXX", "500"));
        row(s, 0).performClick();
        sheet().get(0).performClick();
        t = Flow.open(Flow.next());
        Flow.type(t, R.id.txt_amount, "1200");
        Flow.type(t, R.id.txt_notes, "دفعة");
        Flow.click(t, R.id.btn_dotransfer);
        later();
        Flow.until(() -> Flow.dialogText().contains("تحويل رصيد"));
        confirm();
        // 1200 moves the user from 3000 to 4200 and the agent from 50000 to 48800, on the server
        // and in the cached WebAPIAsync.balance alike.
        Flow.until(() -> Flow.texts(row(s, 0)).contains("4200"));
        assertEquals(4200, agent("777000011").balance, 0);
        assertEquals(48800, agent("777000001").balance, 0);
        assertEquals("48800", WebAPIAsync.balance);
    }

    @Test
    public void changesPasswordStopsAndReleasesUser() throws Exception {
        mgr_UsersActivity s = usersScreen();
        row(s, 0).performClick();
        // Sheet entries by index: 3 changes the password, 6 releases the device, 4 stops the user.
        sheet().get(3).performClick();
        ClientPassActivity p = Flow.open(Flow.next());
        Flow.type(p, R.id.txt_newpin, "99998888");
        Flow.type(p, R.id.txt_confpin, "99998888");
        Flow.click(p, R.id.btn_save);
        later();
        Flow.until(() -> Flow.dialogText().contains("تغيير كلمة مرور المستخدم"));
        confirm();
        Flow.until(() -> "99998888".equals(agent("777000011").password));

        // A device is set on the server first, so the release shows as device going back to null.
        agent("777000011").device = "DEV1";
        row(s, 0).performClick();
        sheet().get(6).performClick();
        confirm();
        Flow.until(() -> agent("777000011").device == null);

        row(s, 0).performClick();
        sheet().get(4).performClick();
        confirm();
        // Stopping sets status 2, and the row then shows the inactive status text.
        Flow.until(() -> "2".equals(agent("777000011").status));
        Flow.until(() -> Flow.texts(row(s, 0)).contains(s.getString(R.string.act_inactive_status)));
    }

    @Test
    public void userReportStatementAndRefresh() throws Exception {
        mgr_UsersActivity s = usersScreen();
        // The server balance changes behind the screen; entry 7 refreshes the row, which then
        // shows 3333.
        agent("777000011").balance = 3333;
        row(s, 0).performClick();
        sheet().get(7).performClick();
        Flow.until(() -> Flow.texts(row(s, 0)).contains("3333"));

        row(s, 0).performClick();
        // Entry 5 opens the account statement for the user, entry 1 a date picker whose button
        // opens the report viewer, and entry 2 a dial intent to the user's number.
        sheet().get(5).performClick();
        Intent next = Flow.next();
        assertEquals(AccountRepActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("777000011", AccountRepActivity.accountId);

        row(s, 0).performClick();
        sheet().get(1).performClick();
        PickerActivity picker = Flow.open(Flow.next());
        Flow.click(picker, R.id.btn_setdate);
        Intent viewer = Flow.next();
        assertEquals(RepViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(RepViewerActivity.reportHtml.contains("777000011"));

        row(s, 0).performClick();
        sheet().get(2).performClick();
        Intent dial = Flow.next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:777000011", dial.getDataString());
    }

    /** Both sheets (row tap and option button) list the same actions, so each index starts the same action. */
    @Test
    public void optionButtonSheetHasTheRowSheetItems() throws Exception {
        mgr_UsersActivity s = usersScreen();
        row(s, 0).performClick();
        // The sheet's titles are read, then its last entry, the cancel button, is clicked to close
        // it before the option button opens its own sheet.
        List<String> fromRow = new ArrayList<>();
        for (Button b : sheet())
            fromRow.add(b.getText().toString());
        sheet().get(fromRow.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(s, 0).findViewById(R.id.btn_option).performClick();
        List<String> fromButton = new ArrayList<>();
        for (Button b : sheet())
            fromButton.add(b.getText().toString());
        assertEquals(fromRow, fromButton);
        // Entries 5 and 6 are checked by title, tying the indexes the other tests use to their
        // actions.
        assertEquals(s.getString(R.string.detailsofreports), fromButton.get(5));
        assertEquals(s.getString(R.string.lyt_relase_device), fromButton.get(6));
        sheet().get(5).performClick();
        assertEquals(AccountRepActivity.class.getName(), Flow.next().getComponent().getClassName());
    }

    @Test
    public void filterListsOnlyStoppedUsers() throws Exception {
        mgr_UsersActivity s = usersScreen();
        Flow.click(s, R.id.btn_startfind);
        FilterActivity f = Flow.open(Flow.next());
        // Stopped users with a balance limit of 2000 leave one row, user 777000012.
        f.findViewById(R.id.rdo_stopped).performClick();
        Flow.type(f, R.id.txt_balance_limit, "2000");
        Flow.click(f, R.id.btn_setdate);
        later();
        Flow.until(() -> ((TableLayout) s.findViewById(R.id.tableUsers)).getChildCount() == 1);
        assertTrue(Flow.texts(row(s, 0)).contains("777000012"));
    }

    // ---- transfer balance by user id ----

    @Test
    public void transfersByUserIdAfterQuery() throws Exception {
        mgr_TransferActivity s = Flow.open(mgr_TransferActivity.class);
        Flow.click(s, R.id.btn_query);
        // Querying with no id is refused before any request.
        assertTrue(Flow.dialogText().contains(s.getString(R.string.act_incorrect_userid)));
        Flow.type(s, R.id.txt_user_id, "777000012");
        Flow.click(s, R.id.btn_query);
        Flow.until(() -> Flow.texts(s.findViewById(R.id.lbl_username)).contains("فهد محمد"));
        assertTrue(Flow.texts(s.findViewById(R.id.lbl_comm_name)).contains("موبايلات العامري"));
        Flow.type(s, R.id.txt_amount, "400");
        Flow.click(s, R.id.btn_transfer);
        // 400 is refused against the minimum of 500; 700, once confirmed, moves the user from 1500
        // to 2200 and the agent from 50000 to 49300.
        assertTrue(Flow.dialogText().contains(s.getString(R.string.act_transfer_alert).replace("XXXX", "500")));
        Flow.type(s, R.id.txt_amount, "700");
        Flow.click(s, R.id.btn_transfer);
        confirm();
        Flow.until(() -> agent("777000012").balance == 2200);
        assertEquals(49300, agent("777000001").balance, 0);
        Flow.until(() -> Flow.texts(s.findViewById(R.id.lbl_userbal)).contains("2200"));
        while (shadowOf(Flow.app()).getNextStartedActivity() != null) ;
        // Started activities are drained just before, so the next started intent is the SMS one,
        // addressed to 700100200 with a body that begins with 10001, the parent id of this agent's
        // sub-users, and a #.
        Flow.type(s, R.id.txt_amount, "600");
        Flow.click(s, R.id.btn_sms_transfer);
        Intent sms = Flow.next();
        assertEquals("smsto:700100200", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("10001#"));
    }

    @Test
    public void queryOfAnotherAgentsUserIsRefused() throws Exception {
        Agent me = agent("777000001");
        mgr_TransferActivity s = Flow.open(mgr_TransferActivity.class);
        // 777000002 belongs to another agent, so the query is refused and no money moves.
        Flow.type(s, R.id.txt_user_id, "777000002");
        Flow.click(s, R.id.btn_query);
        waitDialog("ليس من المستخدمين التابعين لك");
        assertEquals(50000, me.balance, 0);
    }
}
