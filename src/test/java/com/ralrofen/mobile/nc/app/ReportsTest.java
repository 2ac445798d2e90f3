/*
 * Robolectric tests that drive the operation log, the report screens reached from ReportActivity,
 * the payments list and the receipt viewer against the server that Flow.server() sets up. Each
 * test first writes operations straight into the server's store with paid, so they carry today's
 * time and the logged-in agent. It then opens a screen through Flow, taps through its pickers and
 * reads the result either from the on-screen table or from the HTML that RepViewerActivity keeps
 * in its static reportHtml. The figures asserted in report rows are sums of the amounts and fees
 * passed to paid in the same test.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.Reports.AccountRepActivity;
import com.ralrofen.mobile.nc.app.Reports.InandOutTransferActivity;
import com.ralrofen.mobile.nc.app.Reports.PaymentOperActivity;
import com.ralrofen.mobile.nc.app.Reports.PickerActivity;
import com.ralrofen.mobile.nc.app.Reports.PickerDateActivity;
import com.ralrofen.mobile.nc.app.Reports.PickerOperActivity;
import com.ralrofen.mobile.nc.app.Reports.RemmtncReportActivity;
import com.ralrofen.mobile.nc.app.Reports.ReportActivity;
import com.ralrofen.mobile.nc.app.Reports.TotalPaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import server.Agent;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The operation log, the reports and the receipt viewer; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @Before
    public void setUp() {
        // Every test runs logged in as agent 777000001, the agent whose operations paid records.
        Flow.server();
        UsersTest.logIn("777000001", "12345678");
    }

    /** An operation another screen made (a payment of the agent), recorded as the server records its payments. */
    static Store.Operation paid(String trans, String number, double amount, double fee, String status) {
        Store store = Flow.server.store();
        Agent a = UsersTest.agent("777000001");
        // Status "2" leaves the balance as it is; any other status takes amount plus fee, so 1000
        // with fee 20 lowers it by 1020.
        if (!status.equals("2"))
            a.balance -= amount + fee;
        Store.Operation op = new Store.Operation();
        // Ids follow the log's size: on an empty log the first call gets 1000001 and the twelfth
        // gets 1000012, which the paging test looks for.
        op.id = String.valueOf(store.operations.size() + 1000001);
        op.agent = a.oid;
        op.name = "DoAnyPayment";
        op.trans = trans;
        op.number = number;
        op.amount = amount;
        op.fee = fee;
        op.status = status;
        // Stamped with the current time, so each operation falls on today, the date the tests
        // choose in the pickers.
        op.date = System.currentTimeMillis();
        op.details = "";
        op.balanceAfter = a.balance;
        store.operations.add(op);
        return op;
    }

    static int rows(OperationActivity s) {
        // Each row of the table view is one child, so the child count is the number of operations
        // shown.
        return ((TableLayout) s.findViewById(R.id.tableView)).getChildCount();
    }

    static String today(int yearsAhead) {
        // Formats the date yearsAhead years from now as yyyy/MM/dd in the US locale so the digits
        // stay ASCII; today(1) gives a date a year ahead, which the pickers refuse.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, yearsAhead);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(c.getTime());
    }

    /** Follows a report button of ReportActivity to the screen it opens. */
    static <T extends android.app.Activity> T fromReports(int button) throws Exception {
        // Opens the hub, taps the button and opens whatever activity the tap started, typed as the
        // caller expects.
        ReportActivity hub = Flow.open(ReportActivity.class);
        Flow.click(hub, button);
        return Flow.open(Flow.next());
    }

    static String viewerHtml() throws Exception {
        // The report must have started RepViewerActivity; the HTML is read from its static field,
        // so it is whatever report was built last.
        Intent next = Flow.next();
        assertEquals(RepViewerActivity.class.getName(), next.getComponent().getClassName());
        return RepViewerActivity.reportHtml;
    }

    // ---- the operation log and the paging of TRQuery ----

    @Test
    public void operationLogPagesFiltersShowsDetailsAndPrints() throws Exception {
        // Twelve operations of 100 to 1200 on numbers 777000001 to 777000012; only the third has
        // status "2".
        for (int i = 1; i <= 12; i++)
            paid("5", "7770000" + (i < 10 ? "0" + i : i), 100 * i, 0, i == 3 ? "2" : "1");
        OperationActivity s = Flow.open(OperationActivity.class);
        // The first load shows ten rows. The newest, 1000012, is among them and 1000002 is not, so
        // the log lists newest first.
        Flow.until(() -> rows(s) == 10);
        assertTrue(Flow.texts(s.findViewById(R.id.tableView)).contains("1000012"));
        assertFalse(Flow.texts(s.findViewById(R.id.tableView)).contains("1000002"));
        // A refresh brings the rest, 12 rows in all; a second refresh still leaves 12, so a page
        // is not added twice.
        s.findViewById(R.id.fab_action_refresh).performClick();
        Flow.until(() -> rows(s) == 12);
        s.findViewById(R.id.fab_action_refresh).performClick();
        Flow.until(() -> rows(s) == 12);

        // Leaving the filter with back keeps all twelve rows unfiltered.
        Flow.click(s, R.id.btn_filter);
        PickerOperActivity back = Flow.open(Flow.next());
        back.onBackPressed();
        Flow.until(() -> rows(s) == 12);
        Flow.click(s, R.id.btn_filter);
        PickerOperActivity picker = Flow.open(Flow.next());
        // Filtering by 777000003 leaves the one operation with status "2", which shows the failure
        // label and a status image.
        Flow.type(picker, R.id.txt_servno, "777000003");
        Flow.click(picker, R.id.btn_setdate);
        Flow.until(() -> rows(s) == 1);
        assertTrue(Flow.texts(s.findViewById(R.id.tableView)).contains("فشل"));
        // the row's status mark: a drawable the screen looks up by its name
        assertTrue(((ImageView) ((TableLayout) s.findViewById(R.id.tableView)).getChildAt(0).findViewById(R.id.iv_result)).getDrawable() != null);

        Flow.click(s, R.id.btn_filter);
        picker = Flow.open(Flow.next());
        // Filtering to the newest operation makes row 0 of the table 1000012.
        Flow.type(picker, R.id.txt_servno, "777000012");
        Flow.click(picker, R.id.btn_setdate);
        Flow.until(() -> rows(s) == 1 && Flow.texts(s.findViewById(R.id.tableView)).contains("1000012"));
        ((TableLayout) s.findViewById(R.id.tableView)).getChildAt(0).performClick();
        // The first choice of the row's sheet opens the details screen, which shows the id and the
        // amount, 12 × 100 = 1200.
        UsersTest.sheet().get(0).performClick();
        OperDetailsActivity details = Flow.open(Flow.next());
        Flow.until(() -> Flow.texts(details.findViewById(R.id.tableView)).contains("1000012"));
        assertTrue(Flow.texts(details.findViewById(R.id.tableView)).contains("1200"));

        ((TableLayout) s.findViewById(R.id.tableView)).getChildAt(0).performClick();
        // The second choice of the same sheet prints the receipt into the viewer, with the amount
        // followed by the currency word.
        UsersTest.sheet().get(1).performClick();
        String html = viewerHtml();
        assertTrue(html.contains("1000012") && html.contains("777000012") && html.contains("1200 ريال"));
    }

    // ---- the reports and the date checks of the pickers ----

    @Test
    public void totalsReportAddsUpTodaysOperationsAndRefusesNextYear() throws Exception {
        // Today's operations are service 5 twice, 1000 + 500 = 1500, and service 8 once with 300,
        // so the grand total is 3 operations and 1800.
        paid("5", "777111222", 1000, 0, "1");
        paid("5", "777111223", 500, 0, "1");
        paid("8", "733111222", 300, 0, "1");
        TotalPaymentActivity s = fromReports(R.id.btn_total_rep);
        Flow.click(s, R.id.start_date);
        PickerDateActivity dates = Flow.open(Flow.next());
        DatePicker picker = dates.findViewById(R.id.picker_date);
        // January 1 of next year is refused with act_date_wrong; today's date is then accepted and
        // written into start_date as yyyy/MM/dd.
        Calendar next = Calendar.getInstance();
        picker.updateDate(next.get(Calendar.YEAR) + 1, 0, 1);
        Flow.click(dates, R.id.btn_setdate);
        assertTrue(Flow.dialogText().contains(s.getString(R.string.act_date_wrong)));
        picker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        Flow.click(dates, R.id.btn_setdate);
        assertEquals(today(0), ((TextView) s.findViewById(R.id.start_date)).getText().toString());
        Flow.click(s, R.id.setdate);
        String html = viewerHtml();
        // Rows are grouped by service, so the row of service 5 reads a count of 2 and a sum of
        // 1500.
        assertTrue(html, html.contains("<td>سداد يمن موبايل</td><td>2</td><td>1500</td>"));
        assertTrue(html, html.contains("<th>الإجمالي</th><th>3</th><th>1800</th>"));
    }

    @Test
    public void commissionCollectionsAndPiggyBankReports() throws Exception {
        // The fees are 20 and 10. The third operation has status "2" and is left out, so the
        // totals read 2 operations, 1400, and 30 in fees.
        paid("5", "777111222", 1000, 20, "1");
        paid("9", "711111222", 400, 10, "1");
        paid("9", "711111223", 400, 10, "2");
        assertTrue(report(R.id.btn_commission_rep).contains("<th>الإجمالي</th><th>2</th><th>1400</th><th>30</th>"));
        // The card report lists service 9 with only its one counted operation, 400 with fee 10.
        assertTrue(report(R.id.all_pay_card).contains("<td>سداد سبأفون</td><td>1</td><td>400</td><td>10</td>"));
        // The received-amount report groups by day and writes the date as yyyy-MM-dd, so the
        // slashes of today(0) are swapped for dashes.
        assertTrue(report(R.id.btn_received_amount_rep).contains("<td>" + today(0).replace('/', '-') + "</td><td>2</td><td>1400</td><td>30</td>"));
    }

    String report(int button) throws Exception {
        // Shared by the three reports above: it opens the report's screen, runs it without
        // choosing dates and returns the viewer's HTML.
        TotalPaymentActivity s = fromReports(button);
        Flow.click(s, R.id.setdate);
        return viewerHtml();
    }

    @Test
    public void detailedReportRefusesStartAfterEndThenListsOperations() throws Exception {
        // A start date a year ahead is refused with incorrect_period_1; today then yields a report
        // listing the one operation.
        paid("5", "777444555", 750, 0, "1");
        ReportActivity hub = Flow.open(ReportActivity.class);
        Flow.click(hub, R.id.btn_detail_rep);
        PickerActivity s = Flow.open(Flow.next());
        Flow.type(s, R.id.start_date, today(1));
        Flow.click(s, R.id.btn_setdate);
        assertTrue(Flow.dialogText().contains(s.getString(R.string.incorrect_period_1)));
        Flow.type(s, R.id.start_date, today(0));
        Flow.click(s, R.id.btn_setdate);
        String html = viewerHtml();
        assertTrue(html.contains("777444555") && html.contains("<th>الإجمالي</th><th>1</th>"));
        // The viewer also takes its title from a static field, here the detailed-report title.
        assertEquals(hub.getString(R.string.lyt_report_details_title), RepViewerActivity.reportTitle);
    }

    @Test
    public void accountStatementEndsWithTheBalance() throws Exception {
        // The statement opens at 50000, the agent's balance before this payment, and closes at
        // 50000 − 2000 = 48000, with 0 in and 2000 out.
        paid("5", "777444555", 2000, 0, "1");
        AccountRepActivity s = fromReports(R.id.btn_reports);
        Flow.click(s, R.id.btn_search);
        String html = viewerHtml();
        assertEquals("كشف الحساب", RepViewerActivity.reportTitle);
        assertTrue(html, html.contains("<td>الرصيد الافتتاحي</td><td></td><td></td><td>50000</td>"));
        assertTrue(html, html.contains("<th>الرصيد الختامي</th><th>0</th><th>2000</th><th>48000</th>"));
    }

    @Test
    public void outgoingTransfersReportListsTransferMadeOnScreen() throws Exception {
        // The transfer is made on the transfer screen, so the report must find it through the
        // server and not through paid.
        mgr_TransferActivity t = Flow.open(mgr_TransferActivity.class);
        Flow.type(t, R.id.txt_user_id, "777000011");
        Flow.click(t, R.id.btn_query);
        Flow.until(() -> Flow.texts(t.findViewById(R.id.lbl_username)).contains("صالح"));
        Flow.type(t, R.id.txt_amount, "800");
        Flow.click(t, R.id.btn_transfer);
        UsersTest.confirm();
        // The recipient 777000011 ends at 3800 after receiving 800.
        Flow.until(() -> UsersTest.agent("777000011").balance == 3800);
        while (shadowOf(Flow.app()).getNextStartedActivity() != null) ;

        // The loop above drains every activity the transfer started, so the next started activity
        // that fromReports reads is the report screen.
        InandOutTransferActivity s = fromReports(R.id.btn_in_out_trans);
        s.findViewById(R.id.rdo_out).performClick();
        Flow.click(s, R.id.setdate);
        String html = viewerHtml();
        assertTrue(html, html.contains("<td>777000011</td><td>صالح أحمد علي الحمادي</td><td>800</td>"));
    }

    @Test
    public void remittancesReportShowsReceivedOnesAndRefusesNextYear() throws Exception {
        // Service 76 is the received remittance RM-55120; service 75, RM-55121, must stay out of
        // this report.
        paid("76", "RM-55120", 30000, 0, "1");
        paid("75", "RM-55121", 12000, 300, "1");
        RemmtncReportActivity s = fromReports(R.id.btn_remm_rep);
        // No direction is checked when the screen opens, yet the first run already lists only the
        // received remittance.
        assertEquals(-1, ((RadioGroup) s.findViewById(R.id.trans_group)).getCheckedRadioButtonId());
        Flow.click(s, R.id.setdate); // the received ones, as the title says, before any choice
        String received = viewerHtml();
        assertTrue(received, received.contains("RM-55120") && !received.contains("RM-55121"));
        s.findViewById(R.id.rdo_in).performClick();
        // The end date follows the same rule as the totals' start date: June of next year is
        // refused and today is accepted.
        Flow.click(s, R.id.End_d);
        PickerDateActivity dates = Flow.open(Flow.next());
        ((DatePicker) dates.findViewById(R.id.picker_date)).updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 5, 1);
        Flow.click(dates, R.id.btn_setdate);
        assertTrue(Flow.dialogText().contains(s.getString(R.string.act_date_wrong)));
        Calendar now = Calendar.getInstance();
        ((DatePicker) dates.findViewById(R.id.picker_date)).updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        Flow.click(dates, R.id.btn_setdate);
        Flow.click(s, R.id.setdate);
        String html = viewerHtml();
        assertTrue(html, html.contains("RM-55120") && !html.contains("RM-55121"));
        assertTrue(html, html.contains("<td>صرف حوالة</td>"));
    }

    // ---- the collections list and the receipt viewer ----

    @Test
    public void paymentsListLeavesOutTransfersAndPrintsReceipt() throws Exception {
        // A bill payment of 3500 with fee 50 sits next to a balance transfer, and the list must
        // show only the payment.
        Store.Operation op = paid("14", "10293847", 3500, 50, "1");
        Flow.server.store().operations.add(copyAsTransfer(op));
        PaymentOperActivity s = fromReports(R.id.pay_rep_card);
        RecyclerView list = s.findViewById(R.id.opration_recyview);
        Flow.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Measuring and laying out gives the RecyclerView real child views; without this,
        // getChildAt(0) has nothing to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        list.getChildAt(0).performClick();
        // The second sheet choice prints the receipt with the number, the amount and the service
        // title.
        UsersTest.sheet().get(1).performClick();
        String html = viewerHtml();
        assertTrue(html.contains("10293847") && html.contains("3500 ريال") && html.contains("سداد فاتورة المياه"));

        // Reopening the viewer loads the stored HTML into its WebView with a base URL.
        RepViewerActivity viewer = Flow.open(RepViewerActivity.class);
        WebView web = viewer.findViewById(R.id.iwebview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("10293847"));
        // The page's JavaScript bridge is registered as "Android"; calling its showToast by
        // reflection shows the text as a toast.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        bridge.getClass().getMethod("showToast", String.class).invoke(bridge, "إشعار العملية رقم " + op.id);
        assertEquals("إشعار العملية رقم " + op.id, ShadowToast.getTextOfLatestToast());
        Flow.click(viewer, R.id.btn_print);
    }

    /**
     * Builds a balance transfer of 1000 to 777000011 with the id after op's, so 1000001 gives
     * 1000002.
     */
    static Store.Operation copyAsTransfer(Store.Operation op) {
        Store.Operation t = new Store.Operation();
        t.id = String.valueOf(Integer.parseInt(op.id) + 1);
        t.agent = op.agent;
        t.name = "TransBal";
        t.trans = "3";
        t.number = "777000011";
        t.amount = 1000;
        t.status = "1";
        t.date = new Date().getTime();
        // The compound assignment takes 1000 off the live agent and records the new balance in the
        // same step.
        t.balanceAfter = UsersTest.agent("777000001").balance -= 1000;
        return t;
    }
}
