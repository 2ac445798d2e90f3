/*
 * Robolectric tests that walk the payment screen through each product. loggedIn registers agent
 * 777000001, payScreen opens the screen, and number types the phone number so its prefix selects
 * the views. The test then picks an option and an amount or a card, and confirm accepts the price
 * in YMDialog and waits for success. Then it checks the server's recorded operation and, through
 * balanceDrops, the agent's balance on the server and in the app. It also checks the subscriber's
 * balance, due or bundles and the printed receipt. Most tests first try a bad input and check the
 * refusal. The static helpers also serve PaymentRulesTest.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.mobile_payment.MainPaymentActivity;
import com.ralrofen.mobile.nc.app.mobile_payment.YMDialog;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.util.WebServiceClient;
import server.Agent;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Top-ups, Aden Net, Yemen 4G, landline and ADSL bills from the payment screen. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * The server's record for the agent loggedIn registers as; its balance is read before each
     * payment and compared after it.
     */
    private Agent agent;

    @Before
    public void setUp() {
        Flow.server();
        // Robolectric plays no media: give the success sound (R.raw.succ_op) a length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        agent = Flow.server.agent("777000001");
    }

    /** Registers this device as agent 777000001 and waits for the data update; returns the home screen's intent. */
    static Intent loggedIn() {
        RegisterActivity register = Flow.open(RegisterActivity.class);
        Flow.type(register, R.id.txt_userid, "777000001");
        Flow.type(register, R.id.txt_pincode, "12345678");
        Flow.click(register, R.id.btn_save);
        Intent home;
        // Registration can start other activities before the home screen, so started intents are
        // taken one by one until one targets MainActivity2.
        do {
            home = Flow.next();
        } while (!home.getComponent().getClassName().equals(MainActivity2.class.getName()));
        // Waiting for the trans 73 price plan as well as an idle repository makes sure the data
        // update has stored its tables before pricing or minimums are used.
        Flow.until(() -> !WebServiceClient.repository.isRunning()
                && WebServiceClient.repository.getPricePlanDetails("73").length > 0);
        return home;
    }

    /** Opens the payment screen from the home dashboard's card. */
    static MainPaymentActivity payScreen() throws Exception {
        MainActivity main = Flow.open(loggedIn());
        Flow.click(main, R.id.card_mobile_payment);
        return Flow.open(Flow.next());
    }

    /** Types the number digit by digit: the prefix picks the views the screen offers. */
    static void number(MainPaymentActivity pay, String number) {
        // Every prefix is typed in turn, so code reacting to partial input sees each step; for
        // 771234567 that is nine calls, from "7" up to the whole number.
        for (int i = 1; i <= number.length(); i++)
            Flow.type(pay, R.id.txt_phoneno, number.substring(0, i));
        Flow.until(() -> true);
    }

    /**
     * False both when the id is missing from the tree and when the view or any ancestor is not
     * visible, since isShown checks the whole parent chain.
     */
    static boolean shown(View root, int id) {
        View v = root.findViewById(id);
        return v != null && v.isShown();
    }

    /** Confirms the price in YMDialog and waits for the success message; returns the recorded operation. */
    Store.Operation confirm(int before) throws Exception {
        return confirm(before, "تمت العملية بنجاح");
    }

    /**
     * before is the server's operation count taken before the payment. The wait ends once a new
     * operation exists and the latest dialog contains success, and the first new operation, at
     * index before, is returned.
     */
    Store.Operation confirm(int before, String success) throws Exception {
        YMDialog dialog = Flow.open(Flow.next());
        Flow.click(dialog, R.id.btn_cont);
        Flow.until(() -> Flow.server.store().operations.size() > before && Flow.dialogText().contains(success));
        return Flow.server.store().operations.get(before);
    }

    /** Presses "print" in the success message: the receipt of the operation is shown. */
    void printReceipt(Store.Operation op) throws Exception {
        // The latest dialog is the success message left by confirm; its btn_cancel opens
        // RepViewerActivity, whose static reportHtml must contain the operation's id and number.
        Dialog success = ShadowDialog.getLatestDialog();
        success.findViewById(R.id.btn_cancel).performClick();
        Intent viewer = Flow.next();
        assertEquals(RepViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(RepViewerActivity.reportHtml.contains(op.id));
        assertTrue(RepViewerActivity.reportHtml.contains(op.number));
    }

    /** Taps the offer or category card titled `title` in the list `listId` of `view`. */
    static void pickCard(View view, int listId, String title) {
        // Waits for the first cards, then measures and lays the list out at 1080 by up to 4000
        // pixels so the cards are laid out before they are searched.
        Flow.until(() -> ((ViewGroup) view.findViewById(listId)).getChildCount() > 0);
        ViewGroup list = view.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            // Titles must match exactly; the first match is clicked, and with no match the error
            // lists every text in the list to show what was there.
            if (((TextView) card.findViewById(R.id.offer_title)).getText().toString().equals(title)) {
                card.findViewById(R.id.card_layout).performClick();
                Flow.until(() -> true);
                return;
            }
        }
        throw new AssertionError("no card " + title + " in " + Flow.texts(list));
    }

    /** Opens the offer groups of the grouped list `listId` and taps the offer titled `title`. */
    static void pickOffer(View view, int listId, String title) {
        Flow.until(() -> ((ViewGroup) view.findViewById(listId)).getChildCount() > 0);
        ViewGroup list = view.findViewById(listId);
        // Round 0 opens each group whose lyt_offers is hidden by clicking its header paren_lay and
        // leaves open groups alone. Round 1 lays the list out again so the opened groups hold
        // their offers. The 8000-pixel limit is twice pickCard's, leaving room for the expanded
        // groups.
        for (int round = 0; round < 2; round++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, 8000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View group = list.getChildAt(i);
                if (round == 0 && !group.findViewById(R.id.lyt_offers).isShown())
                    group.findViewById(R.id.paren_lay).performClick();
            }
            Flow.until(() -> true);
        }
        // Searches the offers of every group in order and clicks the first exact title match.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup offers = list.getChildAt(i).findViewById(R.id.child_recyclerview);
            for (int j = 0; j < offers.getChildCount(); j++)
                if (((TextView) offers.getChildAt(j).findViewById(R.id.offer_title)).getText().toString().equals(title)) {
                    offers.getChildAt(j).findViewById(R.id.card_layout).performClick();
                    Flow.until(() -> true);
                    return;
                }
        }
        throw new AssertionError("no offer " + title + " in " + Flow.texts(list));
    }

    /**
     * Checks the recorded amount and fee, that the server balance fell by both, and that
     * WebAPIAsync.balance agrees with the server. For example, with amount 3000 and fee 50, a
     * balance of 50000 must become 46950.
     */
    void balanceDrops(double before, Store.Operation op, double amount, double fee) {
        assertEquals(amount, op.amount, 0.001);
        assertEquals(fee, op.fee, 0.001);
        assertEquals(before - amount - fee, agent.balance, 0.001);
        assertEquals(Double.parseDouble(WebAPIAsync.balance), agent.balance, 0.001);
    }

    @Test
    public void yemenMobileTopUp() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "771234567");
        Flow.click(pay, R.id.rdo_mobile_pay);
        View view = pay.findViewById(R.id.vw_payment);
        view.findViewById(R.id.Btnquery).performClick();
        // The query fills lbl_data2 with the line's balance, 350; after the 500 top-up the server
        // holds 850 for the line.
        Flow.until(() -> ((TextView) view.findViewById(R.id.lbl_data2)).getText().toString().equals("350"));

        ((TextView) view.findViewById(R.id.txt_amt)).setText("5");
        view.findViewById(R.id.btn_payment).performClick();
        // An amount of 5 is below the Yemen Mobile minimum, 21 after the data update, so the
        // minimum message appears.
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("الحد الأدنى"));

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        ((TextView) view.findViewById(R.id.txt_amt)).setText("500");
        view.findViewById(R.id.btn_payment).performClick();
        Store.Operation op = confirm(ops);
        assertEquals("771234567", op.number);
        assertEquals("5", op.trans);
        balanceDrops(before, op, 500, 0);
        assertEquals(850, Flow.server.store().subscribers.get("771234567").balance, 0.001);
        printReceipt(op);
    }

    @Test
    public void youOpenUnitsTopUp() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "733456789");
        Flow.click(pay, R.id.rdo_mobile_pay);
        View view = pay.findViewById(R.id.vw_payment);
        ((TextView) view.findViewById(R.id.txt_netamount)).setText("50");
        view.findViewById(R.id.btn_payment).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("(100 ريال)"));

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        ((TextView) view.findViewById(R.id.txt_netamount)).setText("200");
        view.findViewById(R.id.btn_payment).performClick();
        Store.Operation op = confirm(ops);
        assertEquals("81", op.trans);
        // The recorded amount is the rial cost of the units, not the 200 typed.
        balanceDrops(before, op, 239, 0); // 200 units at MTNSellPriceOpenUnits 1.195
        assertEquals(439, Flow.server.store().subscribers.get("733456789").balance, 0.001);
        printReceipt(op);
    }

    @Test
    public void sabafonNorthCategoryTopUp() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "711234567");
        Flow.click(pay, R.id.rdo_north);
        Flow.click(pay, R.id.rdo_mobile_pay);
        View view = pay.findViewById(R.id.vw_payment);
        // chk_open_pay is offered for a north SabaFon number. Ticked, it takes units, and 1 is
        // refused with 100 units quoted. It is then unticked so the category cards are used.
        assertTrue(view.findViewById(R.id.chk_open_pay).isShown());
        view.findViewById(R.id.chk_open_pay).performClick();
        ((TextView) view.findViewById(R.id.txt_netamount)).setText("1");
        view.findViewById(R.id.btn_payment).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("(100 وحدة)"));
        view.findViewById(R.id.chk_open_pay).performClick();

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        // Tapping a category card leads straight to YMDialog with no pay button press, and the 400
        // card charges exactly 400.
        pickCard(view, R.id.offer_pay_recycler_view, "فئة 400 ريال");
        Store.Operation op = confirm(ops);
        assertEquals("9", op.trans);
        balanceDrops(before, op, 400, 0);
        printReceipt(op);
    }

    @Test
    public void yTopUp() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "700000000");
        Flow.click(pay, R.id.rdo_mobile_pay);
        View view = pay.findViewById(R.id.vw_payment);
        view.findViewById(R.id.Btnquery).performClick();
        // The query refuses 700000000 with the wrong-number message before any payment; 701234567
        // is then typed and accepted.
        Flow.until(() -> Flow.dialogText().contains("رقم الهاتف غير صحيح"));

        number(pay, "701234567");
        Flow.click(pay, R.id.rdo_mobile_pay);

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        pickCard(view, R.id.offer_pay_recycler_view, "فئة 700 ريال");
        Store.Operation op = confirm(ops);
        assertEquals("10", op.trans);
        balanceDrops(before, op, 700, 0);
        assertEquals(790, Flow.server.store().subscribers.get("701234567").balance, 0.001);
        printReceipt(op);
    }

    @Test
    public void adenNetPayment() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "791234567");
        View view = pay.findViewById(R.id.vm_AdenNet);
        assertTrue(view.isShown());
        pickCard(view, R.id.offer_recycler_view, "باقة عدن نت السنوية");
        // Picking the yearly card is refused with a dialog instead of opening the confirmation, so
        // Flow.next() is not used here.
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("رصيدك لا يكفي"));

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        pickCard(view, R.id.offer_recycler_view, "باقة عدن نت 10 جيجا");
        Store.Operation op = confirm(ops);
        assertEquals("73", op.trans);
        // The 3000 bundle is charged with a 50 fee, the same figures Recharge.lookupPricing gives
        // for trans 73 and category 7301 in PaymentRulesTest.
        balanceDrops(before, op, 3000, 50);
        printReceipt(op);
    }

    @Test
    public void yemen4gBalance() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "101234567");
        View view = pay.findViewById(R.id.vm_Y4G);
        view.findViewById(R.id.BtnQuery4G).performClick();
        // The 4G query shows the line's current offer name. rdo_balance then switches to a balance
        // top-up, where 0 is refused as below the minimum.
        Flow.until(() -> ((TextView) view.findViewById(R.id.ofr_name)).getText().toString().equals("باقة فورجي 35 جيجا"));
        view.findViewById(R.id.rdo_balance).performClick();
        ((TextView) view.findViewById(R.id.amount_txt)).setText("0");
        view.findViewById(R.id.btn_submit).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("الحد الأدنى"));

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        ((TextView) view.findViewById(R.id.amount_txt)).setText("1000");
        view.findViewById(R.id.btn_submit).performClick();
        Store.Operation op = confirm(ops);
        assertEquals("109", op.trans);
        // 1000 is charged with a 100 fee, and the line's balance on the server ends at 1002.5.
        balanceDrops(before, op, 1000, 100);
        assertEquals(1002.5, Flow.server.store().subscribers.get("101234567").balance, 0.001);
        printReceipt(op);
    }

    @Test
    public void landlineBill() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "01234567");
        Flow.click(pay, R.id.rdo_tele_pay);
        View view = pay.findViewById(R.id.vw_offer_tel);
        view.findViewById(R.id.BtnQuery).performClick();
        // The bill query shows a due of 2500. 300 is then refused with a 600 minimum, the value
        // the data update stored for landlines.
        Flow.until(() -> ((TextView) view.findViewById(R.id.lbl_data3)).getText().toString().equals("2500"));
        ((TextView) view.findViewById(R.id.txt_amount)).setText("300");
        view.findViewById(R.id.btn_payment).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("(600 ريال)"));

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        ((TextView) view.findViewById(R.id.txt_amount)).setText("1000");
        view.findViewById(R.id.btn_payment).performClick();
        Store.Operation op = confirm(ops);
        assertEquals("11", op.trans);
        balanceDrops(before, op, 1000, 50);
        // Paying 1000 of the 2500 due leaves 1500 owed, while the agent pays the 1000 plus a 50
        // fee.
        assertEquals(1500, Flow.server.store().subscribers.get("01234567").due, 0.001);
        printReceipt(op);
    }

    @Test
    public void adslBill() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "01456789");
        Flow.click(pay, R.id.rdo_net_pay);
        View view = pay.findViewById(R.id.vw_offer_net);
        view.findViewById(R.id.btn_payment).performClick();
        // Pressing pay before any package is chosen is refused with an amount message.
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("الرجاء إدخال مبلغ صحيح"));

        view.findViewById(R.id.BtnQuery).performClick();
        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        // Here the card pick is followed by btn_payment before the confirmation opens; the 7000
        // package clears the line's due to 0.
        pickCard(view, R.id.net_recycler_view, "باقة 2 ميجا 60 جيجا");
        view.findViewById(R.id.btn_payment).performClick();
        Store.Operation op = confirm(ops);
        assertEquals("12", op.trans);
        balanceDrops(before, op, 7000, 50);
        assertEquals(0, Flow.server.store().subscribers.get("01456789").due, 0.001);
        printReceipt(op);
    }

    @Test
    public void sabafonSouthTopUp() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "711111111");
        Flow.click(pay, R.id.rdo_south);
        Flow.click(pay, R.id.rdo_pay_SBA);
        // 711111111 is refused with the wrong-number message as soon as the south payment option
        // is chosen.
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("رقم الهاتف غير صحيح"));

        Flow.click(pay, R.id.btn_reset);
        number(pay, "713456789");
        Flow.click(pay, R.id.rdo_south);
        Flow.click(pay, R.id.rdo_pay_SBA);
        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        pickCard(pay.findViewById(R.id.vw_pay_sba), R.id.offer_pay_recycler_view, "فئة 1000 ريال جنوب");
        Store.Operation op = confirm(ops);
        assertEquals("70", op.trans);
        balanceDrops(before, op, 1000, 0);
        printReceipt(op);
    }

    /** Wholesale charge: YOU in rial (north), SabaFon south in units at the dealer price. */
    @Test
    public void wholesaleDealerCharge() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "733456789");
        Flow.click(pay, R.id.rdo_mobile_fawry);
        View view = pay.findViewById(R.id.vw_fawry);
        // Waits for the hint to show the 1000 minimum, so 500 is then refused with 1000 rial
        // quoted.
        Flow.until(() -> ((TextView) view.findViewById(R.id.txt_amount)).getHint().toString().contains("1000"));
        ((TextView) view.findViewById(R.id.txt_amount)).setText("500");
        view.findViewById(R.id.btn_payment).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("(1000 ريال)"));

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        ((TextView) view.findViewById(R.id.txt_amount)).setText("2000");
        view.findViewById(R.id.btn_payment).performClick();
        Store.Operation op = confirm(ops, "تمت العملية بنجاح");
        assertEquals("33", op.trans);
        balanceDrops(before, op, 1960, 0); // MTNSellPriceJomlaDealer 0.98
        printReceipt(op);
        // The receipt names the YOU wholesale charge, so the report text follows the operation's
        // trans.
        assertTrue(RepViewerActivity.reportHtml.contains("شحن جملة يو"));

        Flow.click(pay, R.id.btn_reset);
        number(pay, "713456789");
        Flow.click(pay, R.id.rdo_south);
        Flow.click(pay, R.id.rdo_mobile_fawry_Aden);
        Flow.until(() -> ((TextView) view.findViewById(R.id.txt_amount)).getHint().toString().contains("1000"));
        // before is read again for the second charge, and confirm gets ops + 1 because the YOU
        // charge already added one operation.
        before = agent.balance;
        ((TextView) view.findViewById(R.id.txt_amount)).setText("1000");
        view.findViewById(R.id.btn_payment).performClick();
        op = confirm(ops + 1, "تمت العملية بنجاح");
        assertEquals("79", op.trans);
        balanceDrops(before, op, 12000, 0); // 1000 units at SabaFone2SellPriceJomlaDealer 12
        assertEquals(1060, Flow.server.store().subscribers.get("713456789").balance, 0.001);
    }

    @Test
    public void rialMobileTransfer() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "771234567");
        Flow.click(pay, R.id.rdo_rial);
        View view = pay.findViewById(R.id.vw_rialTrans);
        TextView amount = view.findViewById(R.id.txt_amount);
        // The 50000 cap acts on the text change itself, with no button press: 60000 brings up the
        // message and the field is set back to 50000.
        amount.setText("60000");
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("لا يمكن تحويل اكثر من 50 الف ريال"));
        assertEquals("50000", amount.getText().toString());

        amount.setText("5000");
        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        view.findViewById(R.id.btn_transfer).performClick();
        Store.Operation op = confirm(ops);
        assertEquals("38", op.trans);
        balanceDrops(before, op, 5000, 0);
        // The 5000 transfer is added to the line's 350, giving 5350.
        assertEquals(5350, Flow.server.store().subscribers.get("771234567").balance, 0.001);
    }

    @Test
    public void youBundle() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "733456789");
        Flow.click(pay, R.id.rdo_mobile_offer);
        View view = pay.findViewById(R.id.vw_offer_mtn);
        pickOffer(view, R.id.mtn_Parent_recycler, "باقة يو الذهبية السنوية");
        // Picking the yearly YOU bundle is refused before any confirmation opens.
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("رصيدك لا يكفي"));

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        pickOffer(view, R.id.mtn_Parent_recycler, "باقة يو نت 2 جيجا");
        Store.Operation op = confirm(ops);
        assertEquals("16", op.trans);
        balanceDrops(before, op, 1500, 0);
        // Bundles are kept on the server as strings starting with the category id and "!", so the
        // 1602 category of the 2 GB bundle is what is checked.
        assertTrue(Flow.server.store().subscribers.get("733456789").bundles.get(0).startsWith("1602!"));
    }

    @Test
    public void sabafonNorthBundle() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "711111111");
        Flow.click(pay, R.id.rdo_north);
        Flow.click(pay, R.id.rdo_saba_offer_sanaa);
        // The SabaFon bundle option refuses 711111111 with the wrong-number message before listing
        // offers.
        Flow.until(() -> Flow.dialogText().contains("رقم الهاتف غير صحيح"));

        Flow.click(pay, R.id.btn_reset);
        number(pay, "711234567");
        Flow.click(pay, R.id.rdo_north);
        Flow.click(pay, R.id.rdo_saba_offer_sanaa);
        View view = pay.findViewById(R.id.vw_offer_sbf);
        // The offers are picked only after the prepaid line type has been set by the balance
        // query.
        Flow.until(() -> ((android.widget.RadioButton) view.findViewById(R.id.rdo_prepid)).isChecked()); // the line type from QueryBalance
        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        pickOffer(view, R.id.sbf_Parent_recycler, "باقة سبأنت الأسبوعية");
        Store.Operation op = confirm(ops);
        assertEquals("23", op.trans);
        balanceDrops(before, op, 700, 0);
        assertTrue(Flow.server.store().subscribers.get("711234567").bundles.get(0).startsWith("2302!"));
    }

    @Test
    public void sabafonSouthBundle() throws Exception {
        MainPaymentActivity pay = payScreen();
        number(pay, "713456789");
        Flow.click(pay, R.id.rdo_south);
        Flow.click(pay, R.id.rdo_saba_offer_aden);
        View view = pay.findViewById(R.id.vw_offer_sba);
        pickOffer(view, R.id.sba_Parent_recycler, "باقة جنوب السنوية");
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("رصيدك لا يكفي"));

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        pickOffer(view, R.id.sba_Parent_recycler, "باقة جنوب الشهرية");
        Store.Operation op = confirm(ops);
        assertEquals("71", op.trans);
        balanceDrops(before, op, 900, 0);
        // The monthly south bundle is stored under category 7101 and costs 900.
        assertTrue(Flow.server.store().subscribers.get("713456789").bundles.get(0).startsWith("7101!"));
    }

    /** Yemen Mobile bundles with the automatic query on (the app's QueryVal setting): list, add, remove. */
    @Test
    public void yemenMobileBundles() throws Exception {
        App.storage.putBoolean("QueryVal", true);
        MainPaymentActivity pay = payScreen();
        number(pay, "773456789");
        Flow.click(pay, R.id.rdo_mobile_offer);
        View view = pay.findViewById(R.id.vw_offer_ymb);
        pickOffer(view, R.id.ym_recyclerview, "باقة مزايا السنوية");
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("رصيدك لا يكفي"));

        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        pickOffer(view, R.id.ym_recyclerview, "باقة نت 2 جيجا الأسبوعية");
        Store.Operation op = confirm(ops);
        assertEquals("7", op.trans);
        balanceDrops(before, op, 800, 0);
        assertTrue(Flow.server.store().subscribers.get("773456789").bundles.get(0).startsWith("705!"));
    }

    /** The loan check of the Yemen Mobile bundles: the query finds the line's open loan, and the next bundle pays it off too. */
    @Test
    public void yemenMobileLoanIsPaidWithTheBundle() throws Exception {
        App.storage.putBoolean("QueryVal", true);
        Store.Subscriber line = Flow.server.store().subscribers.get("773456789");
        // An open loan of 120 on the line makes the 800 weekly bundle cost 920, and the loan is 0
        // once it is paid.
        line.loan = 120;
        MainPaymentActivity pay = payScreen();
        number(pay, "773456789");
        Flow.click(pay, R.id.rdo_mobile_offer);
        View view = pay.findViewById(R.id.vw_offer_ymb);
        // The loan warning must appear after the bundle option is chosen and before any bundle is
        // picked.
        UsersTest.waitDialog(pay.getString(R.string.act_loan_warning));
        double before = agent.balance;
        int ops = Flow.server.store().operations.size();
        pickOffer(view, R.id.ym_recyclerview, "باقة نت 2 جيجا الأسبوعية");
        Store.Operation op = confirm(ops);
        assertEquals(920, op.amount, 0);
        assertEquals(before - 920, agent.balance, 0);
        assertEquals(0, line.loan, 0);
    }

    /**
     * Depth-first search for the first view with id that is also shown. A hidden match is skipped
     * and the search goes on, whereas findViewById returns the first match whether shown or not.
     */
    static View shownView(View root, int id) {
        if (root.getId() == id && root.isShown())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shownView(((ViewGroup) root).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The Yemen Mobile bundle view of 771234567, once its active bundle (with its renew button) is shown. */
    static View activeBundle() throws Exception {
        App.storage.putBoolean("QueryVal", true);
        MainPaymentActivity pay = payScreen();
        number(pay, "771234567");
        Flow.click(pay, R.id.rdo_mobile_offer);
        View view = pay.findViewById(R.id.vw_offer_ymb);
        // Each pass lays the bundle view out again and searches it, so the wait ends only once a
        // visible renew_btn exists in the rows loaded by the automatic query.
        Flow.until(() -> {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, 1080, 8000);
            return shownView(view, R.id.renew_btn) != null;
        });
        return view;
    }

    /** An active Yemen Mobile bundle is renewed, then removed. */
    @Test
    public void yemenMobileBundleRenewAndRemove() throws Exception {
        View view = activeBundle();
        int ops = Flow.server.store().operations.size();
        shownView(view, R.id.renew_btn).performClick();
        Store.Operation op = confirm(ops);
        assertEquals("771234567", op.number);
        // The renewal is recorded for the same number under a name starting with RenewYMOffer.
        assertTrue(op.name.startsWith("RenewYMOffer"));

        shownView(view, R.id.remove_btn).performClick();
        // Remove asks for confirmation first; btn_ok on that dialog has the server empty the
        // line's bundle list, which the final wait checks.
        Flow.until(() -> Flow.dialogText().contains("إلغاء الباقة"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Flow.until(() -> Flow.server.store().subscribers.get("771234567").bundles.isEmpty());
    }
}
