/*
 * Home screen that shows the agent's balances and opens the service, settings, notification,
 * profile and code-request screens. Its balance views are static, so the static
 * refreshBalanceViews can update whichever MainActivity created them last. It is called on create,
 * on resume and from the App balance listener. The static entry points start screens from
 * WebServiceClient.appContext, so they need that context set first. Each target screen gets its
 * title and mode through static fields set just before it starts, not through the intent.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrofen.mobile.nc.app.mobile_payment.MainPaymentActivity;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import app.util.ActivityNavigator;
import app.util.WebServiceClient;

/**
 * The home dashboard: the agent's balances and the entries to every service.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Overwritten by each new MainActivity and read by the static refreshBalanceViews; null until
     * the first onCreate.
     */
    public static TextView userBalanceView, availBalanceView, navLentBalanceView;
    // the password last set on this device
    public static String appTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebAPIAsync.appContext = this;
        userBalanceView = findViewById(R.id.txt_user_bal);
        availBalanceView = findViewById(R.id.txt_avail_bal);
        navLentBalanceView = findViewById(R.id.txt_lent_bal);
        ((TextView) findViewById(R.id.txt_user_name)).setText(WebAPIAsync.infoCache);
        // The listener may report from any thread, so runOnUiThread keeps the view writes on the
        // main thread.
        App.setBalanceListener(balance -> runOnUiThread(MainActivity::refreshBalanceViews));
        refreshBalanceViews();
        // mobile, landline and ADSL payments
        findViewById(R.id.card_mobile_payment).setOnClickListener(v -> {
            // The title reaches the payment screen through its static field, set before the start.
            MainPaymentActivity.screenTitle = getString(R.string.lyt_mobopayment_label);
            startActivity(new Intent(this, MainPaymentActivity.class));
        });
        // the cards only one brand's home screen serves
        boolean defaultBrand = "1".equals(ActivityNavigator.secondActivityKey);
        // With key "1", only the wifi-management entry shows. With any other key, the
        // other-services and management entries show instead.
        findViewById(R.id.btn_mngwifi).setVisibility(defaultBrand ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_other_ser).setVisibility(defaultBrand ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_mangment).setVisibility(defaultBrand ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing again on resume picks up a balance that changed while another screen was in
        // front.
        refreshBalanceViews();
    }

    public static void refreshBalanceViews() {
        // All three views are assigned together in onCreate, so checking one is enough.
        if (userBalanceView == null)
            return;
        String balance = userBalanceView.getContext().getString(R.string.act_your_bal) + " " + WebAPIAsync.balance
                + " " + userBalanceView.getContext().getString(R.string.act_rial);
        userBalanceView.setText(balance);
        availBalanceView.setText(balance);
        // This label is built from WebAPIAsync.userName followed by the rial text, not from the
        // balance.
        navLentBalanceView.setText("الرصيد الاَجل: " + WebAPIAsync.userName + " "
                + userBalanceView.getContext().getString(R.string.act_rial));
    }

    /**
     * Instance form of the static refresh.
     */
    public void updateBalanceViews() {
        refreshBalanceViews();
    }

    // ---- menu and account entries ----

    // A home menu entry was tapped (android:onClick in activity_main.xml).
    public void openMenuEntry(View entry) {
        // Ids other than the four handled ones do nothing.
        int id = entry.getId();
        if (id == R.id.menu_settings) {
            SettingActivity.titleText = getString(R.string.lyt_settings_title);
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.menu_notifications) {
            String stored = WebServiceClient.repository.getNotifications();
            // An empty stored text gives the screen a null list instead of an empty table.
            NotificationActivity.notifications = stored.isEmpty() ? null : WebAPIAsync.ParseTable(stored);
            // the rows ticked "hide" are removed from the list
            NotificationActivity.setSelectionCallback(ids -> {
                // The last character of ids is dropped before it goes into IN (...), so "3,7,"
                // gives IN (3,7). An empty text deletes nothing.
                if (!ids.isEmpty())
                    WebServiceClient.repository.executeSql("DELETE FROM iNotification WHERE NotifyId IN ("
                            + ids.substring(0, ids.length() - 1) + ")");
            });
            startActivity(new Intent(this, NotificationActivity.class));
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.menu_subscribe) {
            SubscribeActivity.title = getString(R.string.lyt_subscribe_title);
            startActivity(new Intent(this, SubscribeActivity.class));
        }
    }

    /**
     * Reads WebServiceClient.appContext, which must already be set.
     */
    public static void openProfile() {
        sys_ProfileActivity.title = WebServiceClient.appContext.getString(R.string.lyt_profile_title);
        openScreen(sys_ProfileActivity.class);
    }

    // A registration code for this device or another one of the account.
    public static void openAddPhone() {
        openRequestCode(R.string.lyt_add_phone_title, R.string.lyt_add_phone_detail, true);
    }

    // A code sent by SMS to the account's registered number.
    public static void openChangeSmsNumber() {
        openRequestCode(R.string.lyt_sms_number_title, R.string.lyt_sms_number_detail, false);
    }

    public static void openSharePhoneInfo() {
        openScreen(SharePhoneInfo.class);
    }

    /**
     * Both entries send GETREGCODE. Only the title, the detail and useCurrentUser differ: true for
     * adding a phone, false for the SMS number.
     */
    private static void openRequestCode(int title, int detail, boolean device) {
        RequstCode.titleText = WebServiceClient.appContext.getString(title);
        RequstCode.detailText = WebServiceClient.appContext.getString(detail);
        RequstCode.requestType = "GETREGCODE";
        RequstCode.useCurrentUser = device;
        openScreen(RequstCode.class);
    }

    private static void openScreen(Class<?> screen) {
        // NEW_TASK is needed because the application context, not an activity, starts the screen.
        WebServiceClient.appContext.startActivity(new Intent(WebServiceClient.appContext, screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
