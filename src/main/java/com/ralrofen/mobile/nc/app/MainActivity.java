package com.ralrofen.mobile.nc.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrofen.mobile.nc.app.mobile_payment.MainPaymentActivity;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

/**
 * The home dashboard: the agent's balances and the entries to every service.
 */
public class MainActivity extends AppCompatActivity {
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
        App.setBalanceListener(balance -> runOnUiThread(MainActivity::refreshBalanceViews));
        refreshBalanceViews();
        // issue 5: mobile, landline and ADSL payments
        findViewById(R.id.card_mobile_payment).setOnClickListener(v -> {
            MainPaymentActivity.screenTitle = getString(R.string.lyt_mobopayment_label);
            startActivity(new Intent(this, MainPaymentActivity.class));
        });
    }

    public static void refreshBalanceViews() {
        if (userBalanceView == null)
            return;
        String balance = userBalanceView.getContext().getString(R.string.act_your_bal) + " " + WebAPIAsync.pendingAction
                + " " + userBalanceView.getContext().getString(R.string.act_rial);
        userBalanceView.setText(balance);
        availBalanceView.setText(balance);
        navLentBalanceView.setText("الرصيد الاَجل: " + WebAPIAsync.userName + " "
                + userBalanceView.getContext().getString(R.string.act_rial));
    }

    public void updateBalanceViews() {
        refreshBalanceViews();
    }
}
