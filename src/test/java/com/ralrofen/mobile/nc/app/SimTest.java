/*
 * Robolectric tests of the SIM store and SIM services screens against the SimOps handlers of the
 * test server. Each test logs in as 777000001 with a balance of 50000, waits until the synced
 * SALESSERVICECOST table is present, then drives a screen and checks the store: SIM ownership and
 * order links, the recorded Store.Operation, stored pictures and the agent's balance. Balances
 * follow SimOps: a sale debits price plus fee, a withdrawal pays amount plus fee back, and a
 * transfer moves the wholesale amount from the sub-user to the agent. Helpers lay lists out at a
 * fixed size so their rows exist, and build orders straight in the store.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.sim_NewService.New_Sim_Activity;
import com.ralrofen.mobile.nc.app.sim_NewService.SIM_AllMissedActivity;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_3G_Activity;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_3G_Convert;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_ActivateActivity;
import com.ralrofen.mobile.nc.app.sim_Service.SIM_ChangeActivity;
import com.ralrofen.mobile.nc.app.sim_store.Sim_Client_Info;
import com.ralrofen.mobile.nc.app.sim_store.Sim_StoreActivity;
import com.ralrofen.mobile.nc.app.sim_store.Transfer_Sim;
import com.ralrofen.mobile.nc.app.sim_store.UsersList;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.util.WebServiceClient;
import server.Agent;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SIM store and SIM services: stock, orders, SIM transfer, sales and line services; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SimTest {
    /**
     * SIM1 is the first serial of the agent's stock; LOST1 is a SIM used for the lost-SIM
     * replacement.
     */
    static final String SIM1 = "89967011000000000001", LOST1 = "89967012000000000001";
    Agent agent;
    Store store;

    @Before
    public void logIn() {
        Flow.server();
        store = Flow.server.store();
        agent = Flow.server.agent("777000001");
        UsersTest.logIn("777000001", "12345678");
        // Fees are read from the synced tables, so tests must not start before the table the fee
        // checks rest on has arrived; SimOps.fee gives 0 for an unknown code.
        Flow.until(() -> WebServiceClient.repository.getCodeLabel("48", "SALESSERVICECOST").equals("200"));
        // Robolectric plays no media: give the success sound (R.raw.succ_op) a length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    // ---- stock overview ----

    @Test
    public void stockPerOperatorAndClientsSims() {
        Sim_StoreActivity s = Flow.open(Sim_StoreActivity.class);
        // 50000 is the starting balance that every balance check below subtracts from.
        assertTrue(text(s, R.id.lbl_balance).contains("50000"));
        Flow.click(s, R.id.YMCard);
        // Operator 1 holds 15 own SIMs and 3 at clients; the two counts are checked together since
        // both come back from the server.
        Flow.until(() -> text(s, R.id.storge_num).equals("15") && text(s, R.id.custom_st_num).equals("3"));
        Flow.click(s, R.id.YouCard);
        Flow.until(() -> text(s, R.id.storge_num).equals("4") && text(s, R.id.custom_st_num).equals("0"));
        // The 3G convert button is not shown for operator 2.
        assertFalse(s.findViewById(R.id.btn_3g_convert).isShown());
        Sim_Client_Info.pickMode = false; // as a SIM pick of the transfer or sale screens leaves it
        Flow.click(s, R.id.customer_card);
        Sim_Client_Info clients = Flow.open(Flow.nextOf(Sim_Client_Info.class));
        RecyclerView list = clients.findViewById(R.id.client_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Flow.texts(row(list, 0)).contains("صالح أحمد علي الحمادي"));
        // Tapping the client's row loads that client's SIMs, 3 for operator 1.
        row(list, 0).findViewById(R.id.clientCard).performClick();
        Flow.until(() -> list.getAdapter().getItemCount() == 3);
        assertTrue(Flow.texts(row(list, 0)).contains("89967011000000000501"));
    }

    @Test
    public void ownSimsListedAndEmptyStockTold() {
        Sim_StoreActivity s = Flow.open(Sim_StoreActivity.class);
        Flow.click(s, R.id.user_card);
        Sim_Client_Info mine = Flow.open(Flow.nextOf(Sim_Client_Info.class));
        RecyclerView list = mine.findViewById(R.id.client_recycler_view);
        // 19 is all own stock, the 15 plus 4 of the two operators.
        assertEquals(19, list.getAdapter().getItemCount());
        assertTrue(Flow.texts(row(list, 0)).contains(SIM1));
        // With the stock emptied the server answers with no rows, so the app toasts instead of
        // opening the list.
        store.sims.clear();
        Flow.click(s, R.id.user_card);
        Flow.until(() -> "لا يوجد بيانات لعرضها".equals(ShadowToast.getTextOfLatestToast()));
        // No activity was started by the second tap.
        assertNull(shadowOf(Flow.app()).getNextStartedActivity());
    }

    // ---- orders ----

    @Test
    public void ordersFilteredByStatusAndPendingOneWithdrawn() {
        // Three orders: a pending one and a done one of operator 1, and a pending one of operator
        // 2 that the COMPANYID filter of orders() hides.
        Store.Operation pending = order("60", "775550002", "0"), done = order("42", SIM1, "1");
        order("113", "733000001", "0");
        OperationAppActivity all = orders("");
        // The empty state lists both operator-1 orders; state "0" leaves only the pending one.
        Flow.until(() -> rows(all) == 2);
        OperationAppActivity open = orders("0");
        Flow.until(() -> rows(open) == 1);
        assertTrue(Flow.texts(row(open, 0)).contains(pending.id));
        row(open, 0).performClick();
        List<android.widget.Button> options = UsersTest.sheet();
        assertEquals("سحب الطلب", options.get(1).getText().toString());
        // The second sheet option withdraws; rejectSales sets status 4 and pays back amount plus
        // fee, 0 plus 100 here.
        options.get(1).performClick();
        UsersTest.waitDialog("تم سحب الطلب");
        assertEquals("4", pending.status);
        assertEquals(50000 + 100, agent.balance, 0);

        OperationAppActivity succeeded = orders("1");
        Flow.until(() -> rows(succeeded) == 1);
        row(succeeded, 0).performClick();
        // For a done order the second option opens the receipt, which must name the order.
        UsersTest.sheet().get(1).performClick();
        Flow.nextOf(RepViewerActivity.class);
        assertTrue(RepViewerActivity.reportHtml.contains(done.id));
    }

    @Test
    public void withdrawingAnOrderTheOperatorTookIsRefused() {
        Store.Operation pending = order("60", "775550002", "0");
        OperationAppActivity open = orders("0");
        Flow.until(() -> rows(open) == 1);
        row(open, 0).performClick();
        // The status changes after the list was loaded, so the server, not the list, refuses:
        // rejectSales accepts only status 0 or 5.
        pending.status = "3";
        UsersTest.sheet().get(1).performClick();
        UsersTest.waitDialog("(51): لا يمكن سحب الطلب");
        // A refused withdrawal pays nothing back.
        assertEquals(50000, agent.balance, 0);
    }

    // ---- transfer SIMs ----

    @Test
    public void transferRangeToClient() {
        Agent client = Flow.server.agent("777000011");
        Transfer_Sim s = Flow.open(Transfer_Sim.class);
        Flow.click(s, R.id.txtUserId);
        UsersList users = Flow.open(Flow.nextOf(UsersList.class));
        RecyclerView userList = users.findViewById(R.id.trad_recycler_view);
        // The sub-user list shows two entries; the first row is the client 777000011.
        Flow.until(() -> userList.getAdapter() != null && userList.getAdapter().getItemCount() == 2);
        row(userList, 0).findViewById(R.id.userCard).performClick();
        Flow.click(s, R.id.from);
        Sim_Client_Info stock = Flow.open(Flow.nextOf(Sim_Client_Info.class));
        // Picking the first stock row fills the start field with SIM1.
        row(stock.findViewById(R.id.client_recycler_view), 0).findViewById(R.id.clientCard).performClick();
        assertEquals(SIM1, text(s, R.id.from));
        Flow.type(s, R.id.to_sim, "89967011000000000004");
        Flow.type(s, R.id.gomla_Amount, "1000");
        Flow.click(s, R.id.btn_submit);
        // The client started at 3000 and pays the 1000 wholesale amount, ending at 2000.
        Flow.until(() -> client.balance == 2000);
        // The range SIM1 to ...004 moves four SIMs; the fifth stays with the agent.
        for (int i = 1; i <= 4; i++)
            assertEquals(client.oid, store.sims.get("8996701100000000000" + i).owner);
        assertEquals(agent.oid, store.sims.get("89967011000000000005").owner);
        // transUimToClient adds the wholesale amount to the agent: 50000 + 1000.
        assertEquals(51000, agent.balance, 0);
        Flow.until(() -> "تم تحويل 4 شريحة إلى صالح أحمد علي الحمادي".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void transferChecksTheRange() {
        Transfer_Sim s = Flow.open(Transfer_Sim.class);
        Flow.type(s, R.id.to_sim, SIM1);
        // Only the end is filled, so the app refuses before sending.
        Flow.click(s, R.id.btn_submit);
        assertEquals("قم بتعبئة حقل  بداية الشرائح", ShadowToast.getTextOfLatestToast());
        Flow.type(s, R.id.to_sim, "");
        Flow.type(s, R.id.from, SIM1);
        Flow.click(s, R.id.btn_submit);
        // A start with neither end nor count gives the app's own count error.
        assertEquals("عدد الشرائح الذي ادخلته غير صحيح", ShadowToast.getTextOfLatestToast());
        // the server: a range partly outside the stock, a range backwards, a count
        assertEquals("(33): الشريحة 89967011000000000011 ليست في مخزونك", transfer(SIM1, "89967011000000000011", ""));
        // An end below the start is refused by range with code 32.
        assertEquals("(32): نهاية الشرائح يجب أن تكون بعد بدايتها وبنفس عدد الخانات", transfer("89967011000000000005", SIM1, ""));
        // With no end, count 3 from ...008 gives ...008, ...009 and ...010.
        assertEquals("تم تحويل 3 شريحة إلى صالح أحمد علي الحمادي", transfer("89967011000000000008", "", "3"));
        assertEquals(Flow.server.agent("777000011").oid, store.sims.get("89967011000000000010").owner);
    }

    // ---- new SIM ----

    @Test
    public void newSimSaleWithThreePictures() {
        New_Sim_Activity s = Flow.open(New_Sim_Activity.class);
        // Running the main looper lets the screen finish loading before fields are typed.
        shadowOf(Looper.getMainLooper()).idle();
        // Dropping the first digit leaves 19 digits, which the app refuses before sending.
        Flow.type(s, R.id.txt_sim_no, SIM1.substring(1));
        Flow.type(s, R.id.sim_txt_pers_num, "01010123456");
        RemittanceTest.pick(s, R.id.sim_txt_pers_type, 0);
        for (int i = 0; i < 3; i++)
            RemittanceTest.pickFromGallery(s, R.id.sim_btn_image);
        Flow.click(s, R.id.btn_submit);
        assertTrue(Flow.dialogText().contains("رقم الشريحة غير صحيح"));
        Flow.type(s, R.id.txt_sim_no, SIM1);
        Flow.click(s, R.id.btn_submit);
        UsersTest.waitDialog("تم إرسال الطلب بنجاح");
        Store.Operation op = store.operations.get(0);
        assertEquals("42", op.trans);
        assertEquals(SIM1, op.number);
        // The fee of code 42 is 300 and no class price applies, so the balance drops to 49700.
        assertEquals(300, op.fee, 0);
        assertEquals("0", op.status);
        // The sold SIM is tied to the order, which takes it out of stock until the order is
        // withdrawn.
        assertEquals(op.id, store.sims.get(SIM1).order);
        assertEquals(49700, agent.balance, 0);
        List<byte[]> pictures = store.pictures.get(op.id);
        assertEquals(3, pictures.size());
        Bitmap sent = BitmapFactory.decodeByteArray(pictures.get(0), 0, pictures.get(0).length);
        // The sent picture is at most 240000 pixels.
        assertTrue(sent.getWidth() * sent.getHeight() <= 240000);
    }

    @Test
    public void scannerWithoutCameraKeepsTypedNumber() {
        // Granting the camera permission lets the scan button start the scanner instead of asking.
        shadowOf(Flow.app()).grantPermissions(android.Manifest.permission.CAMERA);
        New_Sim_Activity s = Flow.open(New_Sim_Activity.class);
        Flow.type(s, R.id.txt_sim_no, SIM1);
        Flow.click(s, R.id.btn_sim_num_scn);
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        CaptureActivity camera = Flow.open(scan.intent);
        // The scanner's result, with no code read, is handed back; the typed number must survive
        // it.
        shadowOf(s).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals(SIM1, text(s, R.id.txt_sim_no));
    }

    // ---- lost SIM ----

    @Test
    public void lostSimReplacementWithTwoPictures() {
        SIM_AllMissedActivity s = Flow.open(SIM_AllMissedActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        Flow.type(s, R.id.txt_phonenumb, "775550002");
        // The fee of 800 is shown once a valid phone number is typed.
        Flow.until(() -> text(s, R.id.txt_oper_amount).contains("800"));
        Flow.type(s, R.id.sim_txt_sim_no, LOST1);
        Flow.type(s, R.id.sim_txt_pers_no, "01010123456");
        Flow.click(s, R.id.btn_submit);
        // Submitting with no pictures is refused before sending; the server needs two for a lost
        // SIM.
        assertTrue(Flow.dialogText().contains("يرجى إرفاق صور الوثائق المطلوبة"));
        RemittanceTest.pickFromGallery(s, R.id.sim_btn_image);
        RemittanceTest.pickFromGallery(s, R.id.sim_btn_image);
        Flow.click(s, R.id.btn_submit);
        UsersTest.waitDialog("تم إرسال الطلب بنجاح");
        Store.Operation op = store.operations.get(0);
        assertEquals("46", op.trans);
        assertEquals("775550002", op.number);
        assertEquals(2, store.pictures.get(op.id).size());
        assertEquals(op.id, store.sims.get(LOST1).order);
        // 50000 minus the 800 fee.
        assertEquals(49200, agent.balance, 0);
    }

    // ---- change line type ----

    @Test
    public void changeLinePostpaidToPrepaid() {
        SIM_ChangeActivity s = Flow.open(SIM_ChangeActivity.class);
        Flow.type(s, R.id.txt_phoneno, "775550001");
        // The fee of code 48 is 200; the postpaid-to-prepaid choice is checked by default for this
        // number.
        Flow.until(() -> text(s, R.id.txt_oper_amount).contains("200"));
        assertTrue(((android.widget.RadioButton) s.findViewById(R.id.sim_rdo_postpaid_to_prepaid)).isChecked());
        Flow.click(s, R.id.btn_submit);
        assertTrue(Flow.dialogText().contains("يرجى إرفاق صور الوثائق المطلوبة"));
        RemittanceTest.pickFromGallery(s, R.id.osr_btn_image);
        Flow.click(s, R.id.btn_submit);
        UsersTest.waitDialog("تم إرسال الطلب بنجاح");
        // Codes 48 and 49 are done at once: the line type flips from 1 to 2 and the order is
        // recorded with status 1.
        assertEquals("2", store.subscribers.get("775550001").type);
        Store.Operation op = store.operations.get(0);
        assertEquals("48", op.trans);
        assertEquals("1", op.status);
        assertEquals(49800, agent.balance, 0);
    }

    // ---- 3G / 1x ----

    @Test
    public void activate1xOnProgrammedNumber() {
        OSR_3G_Activity s = Flow.open(OSR_3G_Activity.class);
        // Eight digits fail the phone check and the error dialog shows.
        Flow.type(s, R.id.txt_phoneno, "77555000");
        Flow.click(s, R.id.btn_submit);
        assertTrue(Flow.dialogText().contains("رقم الجوال غير صحيح"));
        Flow.type(s, R.id.txt_phoneno, "775550002");
        Flow.click(s, R.id.sim_rdo_prog_number);
        Flow.click(s, R.id.rdo1x);
        // Choosing 1x on a programmed number shows a fee of 50, leaving 49950 after the sale.
        assertTrue(text(s, R.id.txt_oper_amount).contains("50"));
        Flow.click(s, R.id.btn_submit);
        UsersTest.waitDialog("تم إرسال الطلب بنجاح");
        Store.Operation op = store.operations.get(0);
        assertEquals("63", op.trans);
        assertEquals("775550002", op.number);
        assertEquals(49950, agent.balance, 0);
        assertTrue(text(s, R.id.lbl_balance).contains("49950"));
    }

    // ---- from the SIM store's Yemen Mobile services ----

    @Test
    public void convertTo3g() {
        Flow.click(Flow.open(Sim_StoreActivity.class), R.id.btn_3g_convert);
        OSR_3G_Convert s = Flow.open(Flow.nextOf(OSR_3G_Convert.class));
        assertEquals("تحويل الخط إلى 3G", text(s, R.id.title_text));
        Flow.type(s, R.id.txt_phoneno, "775550001");
        Flow.click(s, R.id.btn_submit);
        // Code 66 needs a SIM type, so an unset spinner is refused.
        assertTrue(Flow.dialogText().contains("يرجى تحديد نوع الشريحة"));
        // Item 1 sends type 2, which sale records as a programmed SIM in the details.
        RemittanceTest.pick(s, R.id.spn_ruim_type, 1);
        Flow.click(s, R.id.btn_submit);
        Flow.until(() -> !store.operations.isEmpty());
        Store.Operation op = store.operations.get(0);
        assertEquals("66", op.trans);
        assertTrue(op.details.contains("شريحة مبرمجة"));
        // The screen's balance label is updated after the sale: 50000 minus 100.
        Flow.until(() -> text(s, R.id.lbl_balance).contains("49900"));
    }

    @Test
    public void activateByImsiOnceWhileOpen() {
        Flow.click(Flow.open(Sim_StoreActivity.class), R.id.btn_imsi_activate);
        OSR_ActivateActivity s = Flow.open(Flow.nextOf(OSR_ActivateActivity.class));
        assertEquals("تفعيل شريحة برقم IMSI", text(s, R.id.title_text));
        // The IMSI activation fee is 150.
        assertTrue(text(s, R.id.txt_oper_amount).contains("150"));
        Flow.type(s, R.id.txt_phoneno, "775550002");
        Flow.type(s, R.id.txt_imsi_no, "421031");
        Flow.click(s, R.id.btn_submit);
        // Six digits fail the IMSI check, which needs at least ten.
        assertTrue(Flow.dialogText().contains("رقم IMSI غير صحيح"));
        Flow.type(s, R.id.txt_imsi_no, "421030012345678");
        Flow.click(s, R.id.btn_submit);
        UsersTest.waitDialog("تم إرسال الطلب بنجاح");
        assertEquals("65", store.operations.get(0).trans);
        assertEquals("775550002", store.operations.get(0).number);
        assertTrue(store.operations.get(0).details.contains("421030012345678"));
        // Sending again while the first order is still at status 0 hits sale's open-order check,
        // so no second debit or operation is made.
        Flow.click(s, R.id.btn_submit);
        UsersTest.waitDialog("(66): يوجد طلب مفتوح لهذا الرقم");
        assertEquals(1, store.operations.size());
        // Only one fee was taken: 50000 minus 150.
        assertEquals(49850, agent.balance, 0);
    }

    // ---- helpers ----

    static String text(android.app.Activity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** The i-th row of a list, laid out as on a phone screen. */
    static View row(RecyclerView list, int i) {
        // A RecyclerView creates no child views until measured and laid out, so getChildAt would
        // give null without these two calls.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(i);
    }

    static View row(OperationAppActivity s, int i) {
        // The orders screen fills a TableLayout, one child per order row.
        return ((TableLayout) s.findViewById(R.id.tableView)).getChildAt(i);
    }

    static int rows(OperationAppActivity s) {
        return ((TableLayout) s.findViewById(R.id.tableView)).getChildCount();
    }

    /** The orders screen of Yemen Mobile as a status card of the SIM store opens it. */
    static OperationAppActivity orders(String state) {
        // ORDERID carries the state filter ("" for all); COMPANYID 1 limits the list to operator
        // 1.
        return Flow.open(new Intent(Flow.app(), OperationAppActivity.class).putExtra("ORDERID", state).putExtra("COMPANYID", "1"));
    }

    /** An order of the agent as DoSales records it. */
    Store.Operation order(String code, String number, String status) {
        Store.Operation op = new Store.Operation();
        // Ids count up from 1000001 with the store size, so they stay unique and ordered;
        // applQuery compares them as numbers.
        op.id = String.valueOf(store.operations.size() + 1000001);
        op.agent = agent.oid;
        op.name = "DoSales";
        op.trans = code;
        op.number = number;
        // The fee of 100 and an amount of 0 make a withdrawal pay back exactly 100.
        op.fee = 100;
        op.status = status;
        op.date = System.currentTimeMillis();
        op.details = "";
        store.operations.add(op);
        return op;
    }

    /** TRANSUIMTOCLIENT to the first sub-user through the transfer screen; the toast it shows. */
    static String transfer(String from, String to, String count) {
        Transfer_Sim s = Flow.open(Transfer_Sim.class);
        Flow.click(s, R.id.txtUserId);
        UsersList users = Flow.open(Flow.nextOf(UsersList.class));
        RecyclerView userList = users.findViewById(R.id.trad_recycler_view);
        Flow.until(() -> userList.getAdapter() != null && userList.getAdapter().getItemCount() == 2);
        row(userList, 0).findViewById(R.id.userCard).performClick();
        Flow.type(s, R.id.from, from);
        Flow.type(s, R.id.to_sim, to);
        Flow.type(s, R.id.sim_count, count);
        // Clearing the toasts first makes the wait below end only on this submit's answer.
        ShadowToast.reset();
        Flow.click(s, R.id.btn_submit);
        // Both the server's errors and its success message come back as a toast, so either ends
        // the wait.
        Flow.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
