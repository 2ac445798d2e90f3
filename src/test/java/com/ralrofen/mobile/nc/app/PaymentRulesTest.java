/*
 * Robolectric tests for the rules behind the payment screen. They cover which operator options a
 * typed number shows and how Recharge.lookupPricing turns an amount into a price. They also cover
 * the minimum amounts read from SysParams, the question asked when a number was already paid
 * today, the bundle SQL kept in string resources, and refusing a renewal above the balance.
 * Screens and login come from the PaymentsTest helpers (payScreen, number, shown, loggedIn,
 * activeBundle), which wait for the data update, so the repository tables queried here hold the
 * server's data.
 */
package com.ralrofen.mobile.nc.app;

import android.view.View;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.mobile_payment.MainPaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.model.Recharge;
import app.util.WebServiceClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the payment jobs rest on: prefix routing, pricing, minimums and the same-day duplicate check. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
    @Before
    public void setUp() {
        Flow.server();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Each number is checked from the reset state and typed digit by digit. Every id in shown must
     * be visible and every id in hidden must not be, and the resource entry name in each message
     * tells which view failed for which number.
     */
    private static void check(MainPaymentActivity pay, String number, int[] shown, int[] hidden) {
        Flow.click(pay, R.id.btn_reset);
        PaymentsTest.number(pay, number);
        for (int id : shown)
            assertTrue(number + " shows " + pay.getResources().getResourceEntryName(id), PaymentsTest.shown(pay.findViewById(android.R.id.content), id));
        for (int id : hidden)
            assertFalse(number + " hides " + pay.getResources().getResourceEntryName(id), PaymentsTest.shown(pay.findViewById(android.R.id.content), id));
    }

    @Test
    public void prefixPicksTheViews() throws Exception {
        MainPaymentActivity pay = PaymentsTest.payScreen();
        check(pay, "771234567", new int[]{R.id.rdo_mobile_pay, R.id.rdo_mobile_offer, R.id.rdo_rial, R.id.rdo_ym_fawry},
                new int[]{R.id.rdo_mobile_fawry, R.id.rdo_tele_pay, R.id.rdo_north});
        check(pay, "9771234567", new int[]{R.id.rdo_mobile_pay, R.id.rdo_rial}, new int[]{R.id.rdo_tele_pay});
        check(pay, "733456789", new int[]{R.id.rdo_mobile_pay, R.id.rdo_mobile_fawry, R.id.rdo_mobile_offer},
                new int[]{R.id.rdo_rial, R.id.rdo_north});
        check(pay, "711234567", new int[]{R.id.rdo_north, R.id.rdo_south}, new int[]{R.id.rdo_mobile_pay, R.id.rdo_rial});
        check(pay, "701234567", new int[]{R.id.rdo_mobile_pay}, new int[]{R.id.rdo_mobile_offer, R.id.rdo_rial});
        check(pay, "01234567", new int[]{R.id.rdo_tele_pay, R.id.rdo_net_pay}, new int[]{R.id.rdo_mobile_pay});
        check(pay, "791234567", new int[]{R.id.vm_AdenNet}, new int[]{R.id.rdo_mobile_pay, R.id.vm_Y4G});
        check(pay, "101234567", new int[]{R.id.vm_Y4G}, new int[]{R.id.rdo_mobile_pay, R.id.vm_AdenNet});

        // a SabaFon number: north offers the mobile payment, south the SabaFon south payment
        Flow.click(pay, R.id.rdo_south);
        assertTrue(PaymentsTest.shown(pay.findViewById(android.R.id.content), R.id.rdo_pay_SBA));
        assertFalse(PaymentsTest.shown(pay.findViewById(android.R.id.content), R.id.rdo_mobile_pay));
        Flow.click(pay, R.id.rdo_north);
        assertTrue(PaymentsTest.shown(pay.findViewById(android.R.id.content), R.id.rdo_mobile_pay));
        assertFalse(PaymentsTest.shown(pay.findViewById(android.R.id.content), R.id.rdo_pay_SBA));
    }

    /**
     * Recharge keeps its rate, special-pricing and loan flags in static fields, so they are
     * cleared before every lookup to keep one case from changing the next. The result has three
     * values: the first is the amount given, the second the price, and the third repeats the
     * amount or, with a category, holds that category's name.
     */
    private static String[] price(String trans, String isDefault, String amount, String category) {
        Recharge.hasRate = false;
        Recharge.specialPricing = false;
        Recharge.hasLoan = false;
        return Recharge.lookupPricing(Flow.app(), trans, isDefault, amount, "", "", category);
    }

    @Test
    public void priceLookupAndRates() {
        PaymentsTest.loggedIn();
        Recharge.pricingOption = "2"; // from the amount to the price
        assertArrayEquals(new String[]{"1000", "1050.0", "1000"}, price("11", "0", "1000", "")); // fixed fee 50
        assertArrayEquals(new String[]{"1000", "1050.0", "1000"}, price("11", "1", "1000", "")); // second plan, from default
        assertEquals("500.0", price("5", "0", "500", "")[1]); // factor 1
        // Trans 73 with category 7301 uses that category's plan: 3000 plus a 50 fee gives 3050.0,
        // and the third value becomes the bundle's name.
        String[] category = price("73", "0", "3000", "7301");
        assertEquals("3050.0", category[1]);
        assertEquals("باقة عدن نت 10 جيجا", category[2]);
        assertArrayEquals(new String[]{"1200", "1200", "1200"}, price("16", "0", "1200", "")); // no price plan
        Recharge.pricingOption = "1"; // from the price back to the amount
        // Option 1 runs the lookup the other way: a price of 1050 for trans 11 gives back 1000.0,
        // taking off the 50 fee.
        assertEquals("1000.0", price("11", "0", "1050", "")[1]);
        Recharge.pricingOption = "2";
        Recharge.hasRate = true;
        Recharge.rateFactor = "2";
        // Called directly because price() would clear hasRate. With the rate on, factor 2 turns
        // 500 for trans 5 into 1000.0, where it gave 500.0 without the rate.
        assertEquals("1000.0", Recharge.lookupPricing(Flow.app(), "5", "0", "500", "", "", "")[1]);
        Recharge.hasRate = false;
        // a plan row of another category comes before the operator's ALL row
        WebServiceClient.repository.savePricePlanDetails(new String[][]{{"73", "7302", "3", "100", "3", "100"}, {"73", "ALL", "3", "50", "3", "50"}});
        // With the 7302 row listed first, category 7301 still gets the ALL row's 50 fee, so 3000
        // becomes 3050.0 rather than taking the 100 of another category.
        assertEquals("3050.0", price("73", "0", "3000", "7301")[1]);
    }

    @Test
    public void minimumsComeFromTheDataUpdate() throws Exception {
        MainPaymentActivity pay = PaymentsTest.payScreen();
        // The data update stored 21 as the Yemen Mobile minimum, so an amount of 20 is refused
        // with 21 quoted in the message.
        assertEquals("21", WebServiceClient.repository.getSysParamOr("MinmumYMCollectAmount", "0"));
        PaymentsTest.number(pay, "772345678");
        Flow.click(pay, R.id.rdo_mobile_pay);
        View view = pay.findViewById(R.id.vw_payment);
        ((TextView) view.findViewById(R.id.txt_amt)).setText("20");
        view.findViewById(R.id.btn_payment).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("(21 ريال)"));

        // Changing MinmumLLCollectAmount straight in SysParams to 900 shows the landline check
        // reads the table when paying: 800 is then refused with 900 quoted.
        WebServiceClient.repository.executeSql("UPDATE SysParams SET ParameterValue='900' WHERE OID='MinmumLLCollectAmount'");
        Flow.click(pay, R.id.btn_reset);
        PaymentsTest.number(pay, "01234567");
        Flow.click(pay, R.id.rdo_tele_pay);
        View tel = pay.findViewById(R.id.vw_offer_tel);
        ((TextView) tel.findViewById(R.id.txt_amount)).setText("800");
        tel.findViewById(R.id.btn_payment).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("(900 ريال)"));
    }

    @Test
    public void sameNumberPaidTodayAsksFirst() throws Exception {
        MainPaymentActivity pay = PaymentsTest.payScreen();
        // Records a payment for this number today, so the next payment for it is asked about
        // before the price confirmation.
        WebServiceClient.repository.saveDailyTransaction("771234567", "1", "500");
        PaymentsTest.number(pay, "771234567");
        Flow.click(pay, R.id.rdo_mobile_pay);
        View view = pay.findViewById(R.id.vw_payment);
        ((TextView) view.findViewById(R.id.txt_amt)).setText("300");
        view.findViewById(R.id.btn_payment).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("تم السداد لهذا الرقم اليوم"));
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Declining stops the payment, so the server records no operation.
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Flow.until(() -> true);
        assertEquals(0, Flow.server.store().operations.size());

        view.findViewById(R.id.btn_payment).performClick();
        ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Accepting continues to YMDialog, the same price confirmation a number not paid today
        // reaches directly.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(com.ralrofen.mobile.nc.app.mobile_payment.YMDialog.class.getName(), Flow.next().getComponent().getClassName());

        // a number not paid today goes straight to the price confirmation
        Flow.click(pay, R.id.btn_reset);
        PaymentsTest.number(pay, "772345678");
        Flow.click(pay, R.id.rdo_mobile_pay);
        ((TextView) view.findViewById(R.id.txt_amt)).setText("300");
        pay.findViewById(R.id.vw_payment).findViewById(R.id.btn_payment).performClick();
        assertEquals(com.ralrofen.mobile.nc.app.mobile_payment.YMDialog.class.getName(), Flow.next().getComponent().getClassName());
    }

    /**
     * Runs sql on the repository and gathers the named column from each row in result order; the
     * cursor is closed before returning.
     */
    private static java.util.List<String> column(String sql, String name) {
        java.util.List<String> values = new java.util.ArrayList<>();
        android.database.Cursor c = WebServiceClient.repository.runQuery(sql);
        while (c.moveToNext())
            values.add(c.getString(c.getColumnIndex(name)));
        c.close();
        return values;
    }

    @Test
    public void bundleListQueries() {
        PaymentsTest.loggedIn();
        android.content.res.Resources r = Flow.app().getResources();
        // The resource queries carry placeholders (****, XXX, YYYY, XXXX) that are replaced as
        // text before running. Here **** becomes 16 and XXX the line type, which for YOU gives
        // three categories with type 2 and none with type 1.
        String mtn = r.getString(R.string.sql_offer_mtn).replace("****", "16");
        assertEquals(java.util.Arrays.asList("1601", "1602", "1603"), column(mtn.replace("XXX", "2"), "CategoryOID"));
        assertTrue(column(mtn.replace("XXX", "1"), "CategoryOID").isEmpty()); // no postpaid YOU bundles
        String sbf = r.getString(R.string.sql_offer_sbf);
        // For the SabaFon query, YYYY must be given already quoted, since the replacement is plain
        // text.
        assertEquals(java.util.Arrays.asList("2301", "2302"), column(sbf.replace("XXX", "2").replace("YYYY", "'0'").replace("****", "23"), "CategoryOID"));
        assertEquals(java.util.Arrays.asList("باقة جنوب الشهرية", "باقة جنوب السنوية"),
                column(sbf.replace("XXX", "0").replace("YYYY", "'1'").replace("****", "71"), "OfferName")); // line type not known
        // The same placeholders mean different things per query: here **** is 4500 and XXX is 98,
        // and only category 9802 comes back.
        assertEquals(java.util.Arrays.asList("9802"), column(r.getString(R.string.sql_offer_Yemen4G).replace("****", "4500").replace("XXX", "98"), "CategoryOID"));
        // With XXXX set to 7000 the ADSL query returns the offers costing 7000 and 12500, in that
        // order.
        assertEquals(java.util.Arrays.asList("7000", "12500"), column(r.getString(R.string.sql_offer_adsl).replace("XXXX", "7000"), "OfferCost"));
        assertEquals(java.util.Arrays.asList("7301", "7302", "7303"), column(r.getString(R.string.sql_get_list_code).replace("****", "73"), "CategoryOID"));
    }

    @Test
    public void wholesaleMinimums() throws Exception {
        MainPaymentActivity pay = PaymentsTest.payScreen();
        PaymentsTest.number(pay, "711234567");
        Flow.click(pay, R.id.rdo_north);
        Flow.click(pay, R.id.rdo_mobile_fawry);
        View view = pay.findViewById(R.id.vw_fawry);
        TextView amount = view.findViewById(R.id.txt_amount);
        // The hint shows the 1000 minimum once the limits have loaded; waiting for it makes sure
        // 999 is checked against the loaded limit.
        Flow.until(() -> amount.getHint().toString().contains("1000"));
        amount.setText("999"); // units: SabaFon wholesale is sold in units, at least MinmumSFJomlaDealerAmount
        view.findViewById(R.id.btn_payment).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("(1000 وحدة)"));

        Flow.click(pay, R.id.btn_reset);
        PaymentsTest.number(pay, "733456789");
        Flow.click(pay, R.id.rdo_mobile_fawry);
        // amount is still the txt_amount of vw_fawry found before the reset, and the YOU wholesale
        // option uses that same view.
        Flow.until(() -> amount.getHint().toString().contains("1000"));
        amount.setText("999"); // rial for YOU
        view.findViewById(R.id.btn_payment).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains("(1000 ريال)"));
    }

    /** Renewing a bundle that costs more than the agent's balance is stopped on the screen; nothing reaches the server. */
    @Test
    public void renewAboveBalanceIsRefused() throws Exception {
        // The server balance is cut to 500 so the renewal of the active bundle costs more than the
        // agent has.
        Flow.server.agent("777000001").balance = 500;
        View view = PaymentsTest.activeBundle();
        PaymentsTest.shownView(view, R.id.renew_btn).performClick();
        assertTrue(Flow.dialogText(), Flow.dialogText().contains(Flow.app().getString(R.string.act_wrong_balance)));
        assertTrue(Flow.server.store().operations.isEmpty());
    }
}
