/*
 * Wires a larger set of home-screen cards than MainActivity1. Some cards launch a screen directly,
 * and others open one of three bottom dialogs: remittance, management, or water and power
 * services. Each launch follows the same order: set static fields on the target activity, build an
 * Intent on the shared static context appContext3, add FLAG_ACTIVITY_NEW_TASK, and start it. All
 * three dialog builders assign the single bottomDialog field, so it always refers to the dialog
 * opened last.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.ralrofen.mobile.nc.app.InterntPurches.Main_Purches;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_Muttareb_MoneyActivity;
import com.ralrofen.mobile.nc.app.sim_store.Sim_StoreActivity;
import com.ralrofen.mobile.nc.app.wifi_service.WiFiActivity;
import com.ralrofen.mobile.nc.app.wifi_service.Wifi_PaymentActivity;
import com.ralrofen.mobile.nc.app.wifi_service.YemenWiFiActivity;

import dialog.BottomDialog;
import app.util.WebServiceClient;

public class MainActivity2 extends MainActivity {

    /**
     * Filled by findViewById in onCreate. Each card is dereferenced right away, so a missing id in
     * the layout throws on null.
     */
    CardView yemenWifiCard, wifiPayCard,
            otherServicesCard, gamesCard, exchangeCard, simCard, managementCard, operationCard;
    /**
     * Static context shared by all instances. onCreate copies it from WebServiceClient.appContext,
     * and it is used for every launch, which is why each Intent carries FLAG_ACTIVITY_NEW_TASK.
     */
    private static Context appContext3;
    /**
     * Shared by showRemittanceDialog, showManagementDialog and showServicesDialog, each of which
     * replaces it with a newly built dialog.
     */
    private BottomDialog bottomDialog;

    /**
     * Inflates remmittance_bottom_mutrb_dialog. Besides the send and receive cards, it has a third
     * card, btn_finance, that opens OSR_Muttareb_MoneyActivity. All three ids must be in that
     * layout, or the matching setOnClickListener throws on null.
     */
    private void showRemittanceDialog() {
        CardView remmittanceSend, remmittanceReceive, remmittanceAPI;

        bottomDialog = new BottomDialog(this, 0, 0, R.layout.remmittance_bottom_mutrb_dialog, R.style.Theme_dialog, Gravity.BOTTOM, R.style.pop_anim_style);

        remmittanceSend = bottomDialog.findViewById(R.id.remmittanceSendID);
        remmittanceReceive = bottomDialog.findViewById(R.id.remmittanceRecieveID);
        remmittanceAPI = bottomDialog.findViewById(R.id.btn_finance);

        remmittanceSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the title and operation number 75 through static fields, which must
                // be set before startActivity.
                RemmittanceSendActivity.toolbarTitle = getString(R.string.act_remmittance_send_title);
                RemmittanceSendActivity.operationId = 75;


                Intent intent = new Intent(appContext3, RemmittanceSendActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);

            }
        });

        // The order in which listeners are attached does not matter, because each card has its own
        // handler.
        remmittanceAPI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is a fixed literal here, not a string resource.
                OSR_Muttareb_MoneyActivity.pageTitle="ارسال إشعار الحوالة";
                Intent intent= new Intent(appContext3, OSR_Muttareb_MoneyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);
            }
        });


        remmittanceReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemmittanceRecieverActivity.title = getString(R.string.act_remmittance_recieve_title);
                // The receive screen gets operation number 76, which differs from the send
                // screen's 75.
                RemmittanceRecieverActivity.operationToken = 76;

                Intent intent = new Intent(appContext3, RemmittanceRecieverActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);

            }
        });

        bottomDialog.show();
    }

    /**
     * Inflates the management dialog layout and binds the transfer, Wi-Fi management, user list
     * and add-user cards. Each of these sets a title from a string resource and then launches its
     * screen.
     */
    private void showManagementDialog() {
        CardView manage, wifiMng, usersMgmt, addUser,Sim_finance;

        bottomDialog = new BottomDialog(this, 0, 0, R.layout.manage_sys_mutrb_bootom_dialog, R.style.Theme_dialog, Gravity.BOTTOM, R.style.pop_anim_style);

        manage = bottomDialog.findViewById(R.id.btn_transfer);
        wifiMng = bottomDialog.findViewById(R.id.btn_wifi_manage);
        usersMgmt = bottomDialog.findViewById(R.id.btn_users);
        addUser = bottomDialog.findViewById(R.id.btn_user);
        Sim_finance = bottomDialog.findViewById(R.id.btn_finance);

        // The same Wi-Fi management screen that MainActivity1 opens from a home card is reached
        // here from inside the dialog.
        wifiMng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WiFiActivity.TITLE = appContext3.getResources().getString(R.string.txt_wifi);

                Intent intent = new Intent(appContext3, WiFiActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);

            }
        });

        manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Static title handoff to the transfer screen, set before the launch.
                mgr_TransferActivity.title = appContext3.getResources().getString(R.string.act_trasfer_money);

                Intent intent = new Intent(appContext3, mgr_TransferActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);

            }
        });

        usersMgmt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mgr_UsersActivity.pageTitle = appContext3.getResources().getString(R.string.act_users_list);

                Intent intent = new Intent(appContext3, mgr_UsersActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);

            }
        });

        addUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The add-user screen gets its own title resource, separate from the user list's.
                mgr_UserActivity.pageTitle = appContext3.getResources().getString(R.string.act_add_user_tab);

                Intent intent = new Intent(appContext3, mgr_UserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);
            }

        });

        bottomDialog.show();
    }

    /**
     * Both cards in this dialog open SrvPaymentActivity. They differ only in the title and the
     * serviceType string, so the target tells the two services apart by those static fields.
     */
    private void showServicesDialog() {
        CardView Water, Power;

        bottomDialog = new BottomDialog(this, 0, 0, R.layout.water_enrgy_bootom_dialog_mutrb, R.style.Theme_dialog, Gravity.BOTTOM, R.style.pop_anim_style);

        Water = bottomDialog.findViewById(R.id.btn_water);
        Power = bottomDialog.findViewById(R.id.btn_power);

        Water.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SrvPaymentActivity.serviceTitle = getString(R.string.lyt_water_label);
                // Water is passed as serviceType "5" and power as "6" (set in the power handler
                // below). Both are strings, not integers.
                SrvPaymentActivity.serviceType = "5";

                Intent intent = new Intent(appContext3, SrvPaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);
            }
        });

        Power.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SrvPaymentActivity.serviceTitle = getString(R.string.lyt_power_label);
                SrvPaymentActivity.serviceType = "6";

                Intent intent = new Intent(appContext3, SrvPaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);
            }
        });

        bottomDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any click, because every handler and dialog dereferences appContext3.
        appContext3 = WebServiceClient.appContext;

        yemenWifiCard = findViewById(R.id.btn_Yemenwifi);
        otherServicesCard = findViewById(R.id.btn_other_ser);
        wifiPayCard = findViewById(R.id.btn_wifi_pay);
        gamesCard = findViewById(R.id.games_card);
        exchangeCard = findViewById(R.id.exchange_cards);
        managementCard = findViewById(R.id.btn_mangment);
        operationCard = findViewById(R.id.btn_oper);
        simCard = findViewById(R.id.sim_cards);


        wifiPayCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Wifi_PaymentActivity.pageTitle = appContext3.getResources().getString(R.string.txt_wifi_payment);

                Intent intent = new Intent(appContext3, Wifi_PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);
            }
        });

        // Opens the management dialog instead of launching a screen.
        managementCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showManagementDialog();
            }
        });

        operationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperationActivity.pageTitle = appContext3.getResources().getString(R.string.menu_operation);

                Intent intent = new Intent(appContext3, OperationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);

            }
        });
        // A View holds only one click listener, so this assignment replaces the one set earlier on
        // managementCard. Both open the management dialog, so the behaviour stays the same.
        managementCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManagementDialog();
            }
        });

        // Opens the water and power services dialog.
        otherServicesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServicesDialog();
            }
        });


        yemenWifiCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YemenWiFiActivity.serviceName = appContext3.getResources().getString(R.string.yemenwifi_title);

                Intent intent = new Intent(appContext3, YemenWiFiActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);
            }
        });

        gamesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext3,
                        Main_Purches.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);
            }
        });

        exchangeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemittanceDialog();
            }
        });
        // Launches the store screen with no static setup beforehand.
        simCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(appContext3, Sim_StoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext3.startActivity(intent);
            }
        });
    }
}
