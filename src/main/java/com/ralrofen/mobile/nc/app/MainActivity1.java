/*
 * Wires the service cards on the home screen inherited from MainActivity to the screens they open.
 * onCreate calls super.onCreate first, then looks up each card by id and attaches a click handler.
 * Most handlers write a static field on the target activity, such as a title or an operation
 * number, and then start that activity through a shared static context. The exchange card works
 * differently: it opens a bottom dialog whose two cards lead to sending or receiving a remittance.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.ralrofen.mobile.nc.app.InterntPurches.Main_Purches;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_MoneyActivity;
import com.ralrofen.mobile.nc.app.sim_store.Sim_StoreActivity;
import com.ralrofen.mobile.nc.app.wifi_service.WiFiActivity;
import com.ralrofen.mobile.nc.app.wifi_service.Wifi_PaymentActivity;
import com.ralrofen.mobile.nc.app.wifi_service.YemenWiFiActivity;

import dialog.BottomDialog;
import app.util.WebServiceClient;

public class MainActivity1 extends MainActivity {

    /**
     * Card views assigned from the layout in onCreate and used only to attach click handlers.
     */
    CardView wifiPayCard,
            yemenWifiCard,
            manageWifiCard,
            operationCard,
            osrMoneyCard,
            gamesCard,
            exchangeCard,
            simCard;
    /**
     * A new dialog is built on every call to showRemittanceDialog, so this field holds only the
     * most recent one.
     */
    private BottomDialog bottomDialog;
    /**
     * Static, so every instance of this class shares it. onCreate copies it from
     * WebServiceClient.appContext, and every startActivity call in this class goes through it.
     * Because that context may not be an Activity, each Intent adds FLAG_ACTIVITY_NEW_TASK, which
     * Android requires when an activity is started from a non-Activity context.
     */
    private static Context appContext2;

    /**
     * Inflates remmittance_bottom_dialog into a fresh BottomDialog, binds its send and receive
     * cards, and then shows it. Both ids must exist in that layout. If one is missing,
     * findViewById returns null and the setOnClickListener call that follows throws.
     */
    private void showRemittanceDialog() {
        CardView remmittanceSend, remmittanceReceive;

        bottomDialog = new BottomDialog(this, 0, 0, R.layout.remmittance_bottom_dialog, R.style.Theme_dialog, Gravity.BOTTOM, R.style.pop_anim_style);

        remmittanceSend = bottomDialog.findViewById(R.id.remmittanceSendID);
        remmittanceReceive = bottomDialog.findViewById(R.id.remmittanceRecieveID);

        remmittanceSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title and the operation number reach the target screen through static fields
                // set before the launch. They keep their values until a later click overwrites
                // them.
                RemmittanceSendActivity.toolbarTitle = getString(R.string.act_remmittance_send_title);
                RemmittanceSendActivity.operationId = 75;

                // Uses the shared static context rather than this activity, so the NEW_TASK flag
                // on the next line is needed.
                Intent intent = new Intent(appContext2, RemmittanceSendActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext2.startActivity(intent);

            }
        });

        remmittanceReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receive path sets the same kind of data as the send path, with operation
                // number 76 instead of 75.
                RemmittanceRecieverActivity.title = getString(R.string.act_remmittance_recieve_title);
                RemmittanceRecieverActivity.operationToken = 76;

                Intent intent = new Intent(appContext2, RemmittanceRecieverActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext2.startActivity(intent);

            }
        });

        bottomDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("enter", "enterToClass");



        // Must run before any card can be clicked, because every handler below dereferences
        // appContext2. If WebServiceClient.appContext is null at this point, each click throws a
        // NullPointerException.
        appContext2 = WebServiceClient.appContext;

        // Each card found here gets a listener below. The layout that super.onCreate sets up must
        // therefore contain every one of these ids, or the listener call throws on null.
        yemenWifiCard = findViewById(R.id.btn_Yemenwifi);
        gamesCard = findViewById(R.id.games_card);
        exchangeCard = findViewById(R.id.exchange_cards);
        simCard = findViewById(R.id.sim_cards);


        yemenWifiCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title comes from the shared context's resources, not from this activity's.
                YemenWiFiActivity.serviceName = appContext2.getResources().getString(R.string.yemenwifi_title);

                Intent intent = new Intent(appContext2, YemenWiFiActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext2.startActivity(intent);
            }
        });

        gamesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext2,
                        Main_Purches.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext2.startActivity(intent);

            }
        });

        // Opens the remittance dialog instead of starting an activity directly.
        exchangeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemittanceDialog();
            }
        });


        simCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(appContext2,
                        Sim_StoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext2.startActivity(intent);
            }
        });


        // These lookups come after the first group of listeners. The order is harmless, because
        // each listener touches only its own card.
        operationCard = findViewById(R.id.btn_oper);
        manageWifiCard = findViewById(R.id.btn_mngwifi);
        wifiPayCard = findViewById(R.id.btn_wifi_pay);

        wifiPayCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Wifi_PaymentActivity.pageTitle = appContext2.getResources().getString(R.string.txt_wifi_payment);

                Intent intent = new Intent(appContext2,
                        Wifi_PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext2.startActivity(intent);
            }
        });


        manageWifiCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WiFiActivity.TITLE = appContext2.getResources().getString(R.string.txt_wifi);

                Intent intent = new Intent(appContext2, WiFiActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext2.startActivity(intent);
            }
        });

        operationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperationActivity.pageTitle = appContext2.getResources().getString(R.string.menu_operation);

                Intent intent = new Intent(appContext2, OperationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext2.startActivity(intent);

            }
        });
        // osrMoneyCard is never looked up in this layout
        if (osrMoneyCard != null) {
            // Unlike the other titles here, this one is a fixed literal and not a string resource.
            osrMoneyCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OSR_MoneyActivity.title = "ارسال إشعار الحوالة";
                    Intent intent = new Intent(appContext2, OSR_MoneyActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext2.startActivity(intent);

                }
            });
        }


    }
}
