/*
 * Robolectric tests that register agent 777000001 through StartTest.register, open the home
 * activity named by the returned intent, and check the screen each card starts. Some cards first
 * show a dialog, and there the check is on the screen each dialog button starts. Flow.server()
 * runs before each test. brandBack runs after it and puts ActivityNavigator.secondActivityKey back
 * to "2", because defaultHomeOpensItsServices sets it to "1" to land on MainActivity1 instead of
 * MainActivity2. Both helpers compare only the class name of the next started intent, so extras go
 * unchecked; serviceType is read separately where it matters.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.ralrofen.mobile.nc.app.InterntPurches.Main_Purches;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_Muttareb_MoneyActivity;
import com.ralrofen.mobile.nc.app.sim_store.Sim_StoreActivity;
import com.ralrofen.mobile.nc.app.wifi_service.WiFiActivity;
import com.ralrofen.mobile.nc.app.wifi_service.Wifi_PaymentActivity;
import com.ralrofen.mobile.nc.app.wifi_service.YemenWiFiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util.ActivityNavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The brand home screens: each card and dialog button opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() {
        Flow.server();
    }

    @After
    public void brandBack() {
        // The key is a static field, so without this reset the "1" left by
        // defaultHomeOpensItsServices would send a later registration to MainActivity1 and break
        // the MainActivity2 assertion.
        ActivityNavigator.secondActivityKey = "2";
    }

    /**
     * The home activity stays open after the click, so calls can be chained on the same instance,
     * each checking the intent Flow.next() returns after its own click.
     */
    private static void opens(Activity home, int card, Class<? extends Activity> screen) {
        Flow.click(home, card);
        assertEquals(screen.getName(), Flow.next().getComponent().getClassName());
    }

    /**
     * ShadowDialog.getLatestDialog() returns the newest dialog, so the card is clicked again on
     * every call and each button is pressed on the dialog that click just showed.
     */
    private static void dialogOpens(Activity home, int card, int button, Class<? extends Activity> screen) {
        Flow.click(home, card);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        assertEquals(screen.getName(), Flow.next().getComponent().getClassName());
    }

    @Test
    public void muttarebHomeOpensEveryService() {
        Intent next = StartTest.register("777000001", "12345678");
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        Activity home = Flow.open(next);
        // The balance of the registered agent, 50000, appears as text somewhere in the home view
        // tree.
        assertTrue(Flow.texts(home.getWindow().getDecorView()).contains("50000"));
        opens(home, R.id.btn_Yemenwifi, YemenWiFiActivity.class);
        opens(home, R.id.games_card, Main_Purches.class);
        opens(home, R.id.sim_cards, Sim_StoreActivity.class);
        opens(home, R.id.btn_wifi_pay, Wifi_PaymentActivity.class);
        opens(home, R.id.btn_oper, OperationActivity.class);
        dialogOpens(home, R.id.exchange_cards, R.id.remmittanceSendID, RemmittanceSendActivity.class);
        dialogOpens(home, R.id.exchange_cards, R.id.remmittanceRecieveID, RemmittanceRecieverActivity.class);
        dialogOpens(home, R.id.exchange_cards, R.id.btn_finance, OSR_Muttareb_MoneyActivity.class);
        dialogOpens(home, R.id.btn_mangment, R.id.btn_transfer, mgr_TransferActivity.class);
        dialogOpens(home, R.id.btn_mangment, R.id.btn_wifi_manage, WiFiActivity.class);
        dialogOpens(home, R.id.btn_mangment, R.id.btn_users, mgr_UsersActivity.class);
        dialogOpens(home, R.id.btn_mangment, R.id.btn_user, mgr_UserActivity.class);
        dialogOpens(home, R.id.btn_other_ser, R.id.btn_water, SrvPaymentActivity.class);
        // Water and power open the same SrvPaymentActivity and differ only in the static
        // serviceType they leave behind, so it is read right after each click, before the next
        // click overwrites it.
        assertEquals("5", SrvPaymentActivity.serviceType);
        dialogOpens(home, R.id.btn_other_ser, R.id.btn_power, SrvPaymentActivity.class);
        assertEquals("6", SrvPaymentActivity.serviceType);
    }

    @Test
    public void defaultHomeOpensItsServices() {
        // Set before registering, since the activity reached after registration follows this key:
        // "1" leads to MainActivity1, as the next assertion checks.
        ActivityNavigator.secondActivityKey = "1";
        Intent next = StartTest.register("777000001", "12345678");
        assertEquals(MainActivity1.class.getName(), next.getComponent().getClassName());
        Activity home = Flow.open(next);
        opens(home, R.id.btn_Yemenwifi, YemenWiFiActivity.class);
        opens(home, R.id.games_card, Main_Purches.class);
        opens(home, R.id.sim_cards, Sim_StoreActivity.class);
        opens(home, R.id.btn_wifi_pay, Wifi_PaymentActivity.class);
        opens(home, R.id.btn_mngwifi, WiFiActivity.class);
        opens(home, R.id.btn_oper, OperationActivity.class);
        dialogOpens(home, R.id.exchange_cards, R.id.remmittanceSendID, RemmittanceSendActivity.class);
        dialogOpens(home, R.id.exchange_cards, R.id.remmittanceRecieveID, RemmittanceRecieverActivity.class);
    }
}
