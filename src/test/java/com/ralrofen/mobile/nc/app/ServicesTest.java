/*
 * Robolectric tests of two payment paths in the app, driven through the real screens against the
 * test server: a bill screen opened with a service type and area, and the games list leading to a
 * purchase screen and its confirmation dialog. Each test drives the views with the Flow helpers,
 * then reads the server's store to check what was recorded: the new operation's trans code, amount
 * and number, and that the agent's balance fell by amount plus fee. Refusal tests check the error
 * text and, where it matters, that no operation was added.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.InterntPurches.Main_Purches;
import com.ralrofen.mobile.nc.app.mobile_payment.APP_Activity;
import com.ralrofen.mobile.nc.app.mobile_payment.YMDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.Agent;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The water / electricity bill and the game purchase, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Agent agent;

    @Before
    public void setUp() {
        Flow.server();
        // Robolectric plays no media, so the success sound is given a 100 ms length here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The paying account; tests read its balance before and after a payment to check the
        // debit.
        agent = Flow.server.agent("777000001");
    }

    /**
     * Opens the bill screen for a logged-in user with its service set and the first area chosen in
     * the area spinner.
     */
    SrvPaymentActivity water() throws Exception {
        PaymentsTest.loggedIn();
        // These statics are read when the screen opens, so they must be set before Flow.open.
        SrvPaymentActivity.serviceType = "5";
        SrvPaymentActivity.serviceTitle = "سداد فاتورة المياه";
        SrvPaymentActivity srv = Flow.open(SrvPaymentActivity.class);
        // Choosing area index 0 matters: queryWithoutAnAreaIsRefused leaves it unset and gets
        // refused.
        UsersTest.pick(srv.findViewById(R.id.spnr_aria), 0);
        return srv;
    }

    @Test
    public void waterBillIsShownInTheBillAndPaid() throws Exception {
        SrvPaymentActivity srv = water();
        Flow.type(srv, R.id.txt_phoneno, "40012345");
        Flow.click(srv, R.id.btn_query);
        // Payment is only tried once the query's answer has filled the data label.
        Flow.until(() -> ((TextView) srv.findViewById(R.id.lbl_data2)).getText().toString().contains("3"));
        double before = agent.balance;
        // The count before paying is the index the new operation will take in store.operations.
        int ops = Flow.server.store().operations.size();
        Flow.type(srv, R.id.txt_amount, "1500");
        Flow.click(srv, R.id.btn_payment);
        // The confirmation dialog shows the account number and the typed amount before anything is
        // sent.
        Flow.until(() -> Flow.dialogText().contains("40012345"));
        Dialog bill = ShadowDialog.getLatestDialog();
        assertTrue(Flow.dialogText().contains("1500 "));
        bill.findViewById(R.id.bill_continue).performClick();
        // Waiting on both the store growing and the success text, so the operation and balance are
        // final when read.
        Flow.until(() -> Flow.server.store().operations.size() > ops && Flow.dialogText().contains("تمت العملية بنجاح"));
        Store.Operation op = Flow.server.store().operations.get(ops);
        assertEquals("14", op.trans);
        assertEquals(1500, op.amount, 0.001);
        // The debit is amount plus fee, e.g. 1500 plus whatever fee the server recorded on the
        // operation.
        assertEquals(before - op.amount - op.fee, agent.balance, 0.001);
        // After paying 1500 the subscriber's stored due is 2000.
        assertEquals(2000, Flow.server.store().subscribers.get("40012345").due, 0.001);
    }

    @Test
    public void anAccountOfAnotherRegionGetsTheServersError() throws Exception {
        SrvPaymentActivity srv = water();
        // This account is registered in another area than the one chosen, so the server's error
        // text reaches the dialog.
        Flow.type(srv, R.id.txt_phoneno, "40023456");
        Flow.click(srv, R.id.btn_query);
        Flow.until(() -> Flow.dialogText().contains("غير مسجل في هذه المنطقة"));
    }

    @Test
    public void queryWithoutAnAreaIsRefused() throws Exception {
        PaymentsTest.loggedIn();
        SrvPaymentActivity.serviceType = "6";
        // No area is picked here, unlike water().
        SrvPaymentActivity srv = Flow.open(SrvPaymentActivity.class);
        Flow.type(srv, R.id.txt_phoneno, "30012345");
        Flow.click(srv, R.id.btn_query);
        Flow.until(() -> Flow.dialogText().contains(srv.getString(R.string.act_wrong_aria)));
        ShadowDialog.getLatestDialog().dismiss();
        // The SMS payment path checks the area as well, so it shows the same refusal.
        Flow.click(srv, R.id.btn_payment_sms);
        Flow.until(() -> Flow.dialogText().contains(srv.getString(R.string.act_wrong_aria)));
    }

    /**
     * Depth-first search of a view tree for the first TextView whose text equals text exactly;
     * null when none matches.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The games list from the synced operators; taps the game named `name` and opens its purchase screen. */
    APP_Activity game(String name) throws Exception {
        PaymentsTest.loggedIn();
        Main_Purches list = Flow.open(Main_Purches.class);
        RecyclerView groups = list.findViewById(R.id.games_Parent_recycler);
        // The list fills from the synced operators; exactly one group is expected.
        Flow.until(() -> groups.getAdapter() != null && groups.getAdapter().getItemCount() > 0);
        assertEquals(1, groups.getAdapter().getItemCount());
        View root = list.getWindow().getDecorView();
        // Measuring and laying out the window at a phone size makes the RecyclerView create its
        // rows, so withText can find them.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Flow.until(() -> withText(groups, name) != null);
        assertTrue(Flow.texts(groups).contains("الألعاب الإلكترونية"));
        assertTrue(Flow.texts(groups).contains("جواهر فري فاير"));
        ((View) withText(groups, name).getParent()).performClick();
        return Flow.open(Flow.nextOf(APP_Activity.class));
    }

    @Test
    public void gameCategoryIsBoughtAndPrinted() throws Exception {
        APP_Activity app = game("شدات ببجي موبايل");
        Flow.type(app, R.id.txt_playerId, "5123456789");
        Flow.type(app, R.id.txt_playerName, "Saleh");
        int ops = Flow.server.store().operations.size();
        double before = agent.balance;
        // Picking a card opens the confirm dialog; with no player id the same pick only toasts, as
        // anEmptyPlayerIdIsRefused shows.
        PaymentsTest.pickCard(app.getWindow().getDecorView(), R.id.games_recycler_view, "60 شدة");
        YMDialog dialog = Flow.open(Flow.nextOf(YMDialog.class));
        TextView price = dialog.findViewById(R.id.amount_val);
        assertTrue(price.isShown());
        // The dialog shows the card's price, 600, which becomes the operation's amount.
        assertEquals("600", price.getText().toString());
        Flow.click(dialog, R.id.btn_cont);
        Flow.until(() -> Flow.server.store().operations.size() > ops && Flow.dialogText().contains("تمت العملية بنجاح"));
        Store.Operation op = Flow.server.store().operations.get(ops);
        assertEquals("201", op.trans);
        // The player id is stored as the operation's number.
        assertEquals("5123456789", op.number);
        assertEquals(600, op.amount, 0.001);
        assertEquals(before - op.amount - op.fee, agent.balance, 0.001);
        // Cancelling the success dialog opens the receipt, whose HTML must name the new
        // operation's id.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        Flow.nextOf(RepViewerActivity.class);
        assertTrue(RepViewerActivity.reportHtml.contains(op.id));
    }

    @Test
    public void gameWithAFreeAmountIsBought() throws Exception {
        APP_Activity app = game("جواهر فري فاير");
        Flow.type(app, R.id.txt_playerId, "5123456789");
        // With a free amount no card is picked; the typed 1100 is the amount recorded under trans
        // 202.
        Flow.type(app, R.id.txt_amt, "1100");
        int ops = Flow.server.store().operations.size();
        Flow.click(app, R.id.btn_payment);
        Flow.click(Flow.open(Flow.nextOf(YMDialog.class)), R.id.btn_cont);
        Flow.until(() -> Flow.server.store().operations.size() > ops && Flow.dialogText().contains("تمت العملية بنجاح"));
        Store.Operation op = Flow.server.store().operations.get(ops);
        assertEquals("202", op.trans);
        assertEquals(1100, op.amount, 0.001);
    }

    @Test
    public void anEmptyPlayerIdIsRefused() throws Exception {
        APP_Activity app = game("شدات ببجي موبايل");
        int ops = Flow.server.store().operations.size();
        PaymentsTest.pickCard(app.getWindow().getDecorView(), R.id.games_recycler_view, "60 شدة");
        assertEquals("رقم اللاعب غير صحيح", ShadowToast.getTextOfLatestToast());
        // An unchanged operation count proves nothing reached the server.
        assertEquals(ops, Flow.server.store().operations.size());
    }
}
