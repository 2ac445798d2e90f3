/*
 * Shows SIM storage totals for one of four provider tabs and launches operation lists, transfers
 * and SIM service screens. onCreate binds the views and wires every card and tab, then requests
 * totals for the current selectedCompanyId. Each tab click recolors the header, stores its company
 * id (1 to 4), shows the progress HUD and calls queryUimTotals. The second and third parts of that
 * response go to showStorageNumbers and showCustomStorage, which pick the record whose first field
 * equals selectedCompanyId. The customer and user cards send other requests and pass the returned
 * data to Sim_Client_Info, while the operation cards go through openOperationList with an order
 * code and the selected company id.
 */
package com.ralrofen.mobile.nc.app.sim_store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.OperationAppActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.sim_NewService.New_Sim_Activity;
import com.ralrofen.mobile.nc.app.sim_NewService.SIM_AllMissedActivity;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_3G_Activity;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_3G_Convert;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_ActivateActivity;
import com.ralrofen.mobile.nc.app.sim_Service.SIM_ChangeActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import app.util.WebServiceClient;

/**
 * Click handlers and web callbacks all share the fields below, so each field holds whatever the
 * last handler or response wrote to it.
 */
public  class Sim_StoreActivity extends BaseActivity {
CardView newSimCard,missedSimCard
 ,customerCard,userCard,
         backedCard,readyCard,holdACard,holdBCard,successCard,failedCard,allCard,holdCCard,changeLineCard,activate3gCard;
/**
 * Tab layouts: clicking one selects the company whose totals are requested and shown.
 */
LinearLayout ymCardLayout,youCardLayout,sbfCardLayout,yCardLayout;
CardView cardBack;
/**
 * storageNumText and customStorageText show the two totals and fall back to "0" on an error
 * response or when no record matches the selected company.
 */
TextView ymLabel,youLabel,sbfLabel,yLabel,storageNumText,customStorageText;
/**
 * Tab underlines: the selected tab's line is white and the other three are transparent.
 */
View ymLine,youLine,yLine,sbfLine;
    /**
     * Order code most recently sent to OperationAppActivity; the all card uses "" and the other
     * cards use "0" to "6".
     */
    String selectedOperation;
Button transferButton;
    /**
     * Scratch copy of the first three fields of the record being checked in showStorageNumbers or
     * showCustomStorage.
     */
    private String[] currentRecord;
    /**
     * Rows from the most recent parse; both show methods overwrite it, so it reflects only the
     * last response part handled.
     */
    private String[][] records;
    /**
     * Set to the first field of each parsed record in turn, so it ends holding the last record's
     * first field.
     */
    private String currentRecordId = "";
/**
 * Company id of the selected tab. Because it is static it keeps its value across instances of this
 * activity, and it starts at 1.
 */
static int selectedCompanyId=1;
/**
 * requestType and requestToken are set by a click handler just before each query and passed as its
 * arguments.
 */
String requestType="";
String requestToken ="";
/**
 * Context used for intents, resources and toasts inside the anonymous listeners, where "this"
 * would refer to the listener.
 */
Context activityContext4;

KProgressHUD progressHud;
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sim_dialog);
    activityContext4 = this;
    // Created before any listener is wired because every query path calls show() on it, including
    // the initial load at the end of onCreate.
    progressHud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
           .setWindowColor(getResources().getColor(R.color.colorPrimary))
           .setAnimationSpeed(2);
    // The back button is in the inherited toolbar, not the content view, so it is looked up there;
    // tapping it only finishes this activity.
    ImageButton buttonBack = (ImageButton) toolbar.findViewById(R.id.btn_back);
    buttonBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    });

    ymCardLayout = (LinearLayout)findViewById(R.id.YMCard);
    youCardLayout  = (LinearLayout)findViewById(R.id.YouCard);
    sbfCardLayout = (LinearLayout)findViewById(R.id.SbfCard);
    yCardLayout = (LinearLayout)findViewById(R.id.YCard);
    cardBack = (CardView)findViewById(R.id.CardBack);
    ymLabel = (TextView)findViewById(R.id.txt_ym);
    youLabel = (TextView)findViewById(R.id.txt_you);
    sbfLabel = (TextView)findViewById(R.id.txt_sbf);
    yLabel = (TextView)findViewById(R.id.txt_y);

        storageNumText = (TextView)findViewById(R.id.storge_num);
        customStorageText = (TextView)findViewById(R.id.custom_st_num);
    holdACard = (CardView) findViewById(R.id.holdA_card);
    successCard = (CardView) findViewById(R.id.succes_card);
    failedCard = (CardView) findViewById(R.id.faild_card);
    holdBCard = (CardView) findViewById(R.id.holdB_card);
    backedCard = (CardView) findViewById(R.id.backed_card);
    readyCard = (CardView) findViewById(R.id.ready_card);
    holdCCard = (CardView) findViewById(R.id.holdC_card);
    allCard = (CardView) findViewById(R.id.all_card);
    ymLine = (View)findViewById(R.id.ymline);
    youLine = (View)findViewById(R.id.youline);
    yLine = (View)findViewById(R.id.yline);
    sbfLine = (View)findViewById(R.id.sbfline);
    // The first three status cards use anonymous listeners and the rest use lambdas; each one only
    // sets an order code and calls openOperationList.
    holdACard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                selectedOperation = "0";
                openOperationList(selectedOperation);
            }
        });
        successCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                selectedOperation = "1";
                openOperationList(selectedOperation);
            }
        });

        failedCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                selectedOperation = "2";
                openOperationList(selectedOperation);
            }
        });
        holdBCard.setOnClickListener(v -> openOperationThree(v));
        backedCard.setOnClickListener(v -> openOperationFour(v));
        readyCard.setOnClickListener(v -> openOperationFive(v));
        holdCCard.setOnClickListener(v->openOperationSix(v));
        allCard.setOnClickListener(v->openOperationAll(v));
    transferButton = (Button)findViewById(R.id.sim_transfer);
    // The transfer screen opens without extras or a custom transition.
    transferButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent1 = new Intent(activityContext4, Transfer_Sim.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityContext4.startActivity(intent1);
        }
    });
    // The HUD is shown here and dismissed in queryClientUims' result or cancel callbacks.
    userCard = (CardView) findViewById(R.id.user_card);
    userCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            progressHud.show();
            queryClientUims();
        }
    });
    customerCard = (CardView) findViewById(R.id.customer_card);
    // Customer totals use the GETCLIENTSUIMTOTALS request with the device id as the operation
    // token; the reply opens Sim_Client_Info.
    customerCard.setOnClickListener(new View.OnClickListener( ) {
        @Override
        public void onClick(View v)
        {
            requestType = "GETCLIENTSUIMTOTALS";
            requestToken = WebAPIAsync.deviceId;
            progressHud.show();
            queryCustomerTotals(requestToken, requestType);
        }
    });
    newSimCard = (CardView)findViewById(R.id.new_sim_card);
    missedSimCard = (CardView)findViewById(R.id.miss_sim_card);
    changeLineCard=(CardView)findViewById(R.id.btn_change_line_sim);
    activate3gCard=(CardView)findViewById(R.id.btn_3g_activate);
    changeLineCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The title is passed through a static field of the target activity rather than an
            // intent extra, so it is assigned before the start call.
            SIM_ChangeActivity.pageTitle= getString(R.string.lyt_sim_change_title);
            Intent intent=new Intent(activityContext4, SIM_ChangeActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            activityContext4.startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        }
    });
    activate3gCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OSR_3G_Activity.screenTitle = activityContext4.getResources().getString(R.string.act_other_3g_active_title);
            Intent intent=new Intent(activityContext4, OSR_3G_Activity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            activityContext4.startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        }
    });
    // This card is not kept in a field; it is looked up only to attach its listener.
    findViewById(R.id.btn_3g_convert).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OSR_3G_Convert.titleText = activityContext4.getResources().getString(R.string.act_3g_convert_title);
            Intent intent=new Intent(activityContext4, OSR_3G_Convert.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            activityContext4.startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        }
    });
    findViewById(R.id.btn_imsi_activate).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OSR_ActivateActivity.titleText = activityContext4.getResources().getString(R.string.act_imsi_activate_title);
            Intent intent=new Intent(activityContext4, OSR_ActivateActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            activityContext4.startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        }
    });
    // The new and missed SIM screens get no title or extras, only the same slide-in transition as
    // the service cards.
    newSimCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent=new Intent(activityContext4,New_Sim_Activity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityContext4.startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        }
    });

    missedSimCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent=new Intent(activityContext4, SIM_AllMissedActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityContext4.startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        }
    });
    // Selecting the ym tab colors the backing card, makes its label and underline white and the
    // others black or transparent, then sets company 1 and reloads totals. Only this tab shows the
    // 3G activation card, the lnr_ym_services block and the change-line card; the other three tabs
    // hide them.
    ymCardLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          cardBack.setCardBackgroundColor(getResources().getColor(R.color.yemen_mobile));
            ymLabel.setTextColor(getResources().getColor(R.color.white));
            youLabel.setTextColor(getResources().getColor(R.color.black));
            sbfLabel.setTextColor(getResources().getColor(R.color.black));
            yLabel.setTextColor(getResources().getColor(R.color.black));
            ymLine.setBackgroundColor(getResources().getColor(R.color.white));
            youLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            yLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            sbfLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            requestType = "GETUIMTOTALS";
            requestToken =WebAPIAsync.deviceId;
            // Must be set before queryUimTotals because the response is matched against it when
            // choosing which record's count to display.
            selectedCompanyId=1;
            progressHud.show();
            queryUimTotals(requestToken,requestType);
            activate3gCard.setVisibility(View.VISIBLE);
            findViewById(R.id.lnr_ym_services).setVisibility(View.VISIBLE);
            changeLineCard.setVisibility(View.VISIBLE);
        }
    });
    // Same pattern as the ym tab for company 2, but it hides the ym-only service cards.
    youCardLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cardBack.setCardBackgroundColor(getResources().getColor(R.color.mtn_mobile));
            ymLabel.setTextColor(getResources().getColor(R.color.black));
            youLabel.setTextColor(getResources().getColor(R.color.white));
            sbfLabel.setTextColor(getResources().getColor(R.color.black));
            yLabel.setTextColor(getResources().getColor(R.color.black));
            ymLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            youLine.setBackgroundColor(getResources().getColor(R.color.white));
            yLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            sbfLine.setBackgroundColor(getResources().getColor(R.color.transparent));
           activate3gCard.setVisibility(View.GONE);
           findViewById(R.id.lnr_ym_services).setVisibility(View.GONE);
           changeLineCard.setVisibility(View.GONE);
            requestType = "GETUIMTOTALS";
            requestToken = WebAPIAsync.deviceId;
            selectedCompanyId=2;
            progressHud.show();
            queryUimTotals(requestToken,requestType);
        }
    });
    // Same pattern for company 3; the ym-only services are hidden.
    sbfCardLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ymLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            youLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            yLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            sbfLine.setBackgroundColor(getResources().getColor(R.color.white));
            cardBack.setCardBackgroundColor(getResources().getColor(R.color.sabafon_mobile));
            ymLabel.setTextColor(getResources().getColor(R.color.black));
            youLabel.setTextColor(getResources().getColor(R.color.black));
            sbfLabel.setTextColor(getResources().getColor(R.color.white));
            yLabel.setTextColor(getResources().getColor(R.color.black));
            activate3gCard.setVisibility(View.GONE);
            findViewById(R.id.lnr_ym_services).setVisibility(View.GONE);
            changeLineCard.setVisibility(View.GONE);
            requestType = "GETUIMTOTALS";
            requestToken = WebAPIAsync.deviceId;
            selectedCompanyId=3;
            progressHud.show();
            queryUimTotals(requestToken,requestType);
        }
    });
    // Same pattern for company 4; the ym-only services are hidden.
    yCardLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ymLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            youLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            yLine.setBackgroundColor(getResources().getColor(R.color.white));
            sbfLine.setBackgroundColor(getResources().getColor(R.color.transparent));
            cardBack.setCardBackgroundColor(getResources().getColor(R.color.darkviolet));
            ymLabel.setTextColor(getResources().getColor(R.color.black));
            youLabel.setTextColor(getResources().getColor(R.color.black));
            sbfLabel.setTextColor(getResources().getColor(R.color.black));
            yLabel.setTextColor(getResources().getColor(R.color.white));
            activate3gCard.setVisibility(View.GONE);
            findViewById(R.id.lnr_ym_services).setVisibility(View.GONE);
            changeLineCard.setVisibility(View.GONE);
            requestType = "GETUIMTOTALS";
            requestToken = WebAPIAsync.deviceId;
            selectedCompanyId=4;
            progressHud.show();
            queryUimTotals(requestToken,requestType);
        }
    });
    // Initial load: unlike the tab handlers it does not set selectedCompanyId, so it uses the
    // static value (1 on first launch, otherwise the last tab picked by an earlier instance),
    // while the tab colors stay at the layout defaults.
    requestType = "GETUIMTOTALS";
    requestToken = WebAPIAsync.deviceId;
    progressHud.show();
    queryUimTotals(requestToken,requestType);
}
/**
 * Sends the customer-totals request and, on a non-empty payload, opens Sim_Client_Info with typee
 * 1; errors are shown as toasts.
 */
private void queryCustomerTotals (String operationToken,String requestType)
{
    // Plain session token is tokenKey#timestamp#requestType#deviceInfo, for example
    // tokenKey#<time>#GETCLIENTSUIMTOTALS#<info>, which is encrypted before sending.
    String sessionToken = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#" + requestType + "#" + Crypto.getDeviceInfo(activityContext4);
    // Parameter order is fixed: session id, then "UserID;", "UserToken;" and "OperationToken;"
    // key-value strings.
    String[] params = new String[4];
    params[0] = WebServiceClient.sessionId;
    params[1] = "UserID;" + WebAPIAsync.oid;
    // The try covers encryption and task creation; an exception shows a warning dialog with its
    // message, and the request is not sent.
    try
    {
        params[2] = "UserToken;" + Crypto.encrypt(sessionToken, WebAPIAsync.decryptKey);
        params[3] = "OperationToken;" + Crypto.encrypt( operationToken, WebAPIAsync.decryptKey);
        new WebAPIAsync(new WebListener() {
            @Override
            public void onStart2(String operation_id) {

            }

            @Override
            public void onResult(String oid, String result) {
                // The separator comes from a string resource, and split treats it as a regular
                // expression. res[0] is the status, and res[1] is the payload or error code.
                String[] res = result.split(activityContext4.getResources().getString(R.string.smstext_parser));
               
                // Only the response status is upper-cased, so the success resource must already be
                // upper case to match; HOLD is handled the same as success.
                if (res[0].toUpperCase().equals(activityContext4.getResources().getString(R.string.act_status_success)) ||res[0].toUpperCase().equals("HOLD")) {

                        progressHud.dismiss();
                        // An empty or "0" payload opens nothing and shows no message; the HUD is
                        // simply dismissed.
                        if (res.length > 1&&!res[1].equals("")&&!res[1].equals("0")) {
                            progressHud.dismiss();
                            Intent intent1 = new Intent(activityContext4, Sim_Client_Info.class);
                            // pickMode is set statically before starting; typee 1 marks
                            // customer-totals data, while queryClientUims sends 2.
                            Sim_Client_Info.pickMode = true;
                            intent1.putExtra("ClintInfo", res[1]);
                            intent1.putExtra("typee", 1);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activityContext4.startActivity(intent1);

                        }
                } else{

                    // A response with status, code and text in at least three parts shows as
                    // "(code): text"; anything shorter shows the raw response.
                    if (res.length >= 3) {   //error
                        progressHud.dismiss();
                        Toast.makeText(activityContext4,  "("+res[1]+"): "+res[2], Toast.LENGTH_LONG).show();
                    } else {
                        progressHud.dismiss();
                        Toast.makeText(activityContext4, result, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onCancel2() {
// Cancelling the task only hides the HUD; the views are left unchanged.
progressHud.dismiss();
            }
        }).execute(params);
    }
    catch (Exception e)
    {
        e.printStackTrace();
        WebAPIAsync.showMessageDialog(activityContext4,e.getMessage(), activityContext4.getResources().getString(R.string.act_warning));
    }
}
/**
 * Requests the storage totals, then fills storageNumText from res[1] and customStorageText from
 * res[2] via the record parsers.
 */
private void queryUimTotals (String operationToken,String requestType) {
    String sessionToken = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#" + requestType + "#" + Crypto.getDeviceInfo(activityContext4);
    String[] params = new String[4];
    params[0] = WebServiceClient.sessionId;
    params[1] = "UserID;" + WebAPIAsync.oid;
    try
    {
        params[2] = "UserToken;" + Crypto.encrypt(sessionToken, WebAPIAsync.decryptKey);
        params[3] = "OperationToken;" + Crypto.encrypt( operationToken, WebAPIAsync.decryptKey);
        new WebAPIAsync(new WebListener() {
            @Override
            public void onStart2(String operation_id) {

            }

            @Override
            public void onResult(String oid, String result) {
                // res[0] is the status, res[1] the storage records and res[2] the custom storage
                // records.
                String[] res = result.split(activityContext4.getResources().getString(R.string.smstext_parser));
                if (res[0].toUpperCase().equals(activityContext4.getResources().getString(R.string.act_status_success)) ||res[0].toUpperCase().equals("HOLD")) {

                   
                    // Progress is set to full before dismissing, so the HUD does not close partway
                    // through.
                    progressHud.setProgress(100);
                        progressHud.dismiss();
                        // A missing, empty or "0" storage part sets the count to "0" directly
                        // without parsing.
                        if (res.length > 1&&!res[1].equals("")&&!res[1].equals("0")) {
                            showStorageNumbers(res[1]);
                        }else storageNumText.setText("0");
                        // The else binds to the inner test, so when the response has only two
                        // parts customStorageText keeps its previous value.
                        if(res.length>2)
                        if (!res[2].equals("")&&!res[2].equals("0")) {
                            showCustomStorage(res[2]);
                        }else customStorageText.setText("0");

                } else {
                    // On failure both counts are reset to "0" before the error toast, so figures
                    // from a previous tab are not left on screen.
                    progressHud.dismiss();
                    storageNumText.setText("0");
                    customStorageText.setText("0");
                    Toast toast;
                    if (res.length >= 3) {   //error
                         toast = Toast.makeText(activityContext4, "(" + res[1] + "): " + res[2], Toast.LENGTH_LONG);
                    } else {
                         toast = Toast.makeText(activityContext4, result, Toast.LENGTH_LONG);
                    }
                    toast.show();

                }
            }

            @Override
            public void onCancel2() {
                progressHud.dismiss();
            }
        }).execute(params);
    }
    catch (Exception e)
    {
        e.printStackTrace();
        WebAPIAsync.showMessageDialog(activityContext4,e.getMessage(), activityContext4.getResources().getString(R.string.act_warning));
    }
}
/**
 * Starts OperationAppActivity with the order code and the static company id, both passed as
 * strings; for example, the success card on tab 3 sends ORDERID "1" and COMPANYID "3".
 */
private void openOperationList(String selectedOperation)
{
    Intent intent1 = new Intent(activityContext4, OperationAppActivity.class);
    intent1.putExtra("ORDERID", selectedOperation);
    intent1.putExtra("COMPANYID", String.valueOf(selectedCompanyId));
    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activityContext4.startActivity(intent1);
}
    /**
     * The hold B card sends order code "3".
     */
    private void openOperationThree(View view)
    {
        selectedOperation = "3";
        openOperationList(selectedOperation);
    }
    /**
     * The backed card sends order code "4".
     */
    private void openOperationFour(View view)
    {
        selectedOperation = "4";
        openOperationList(selectedOperation);
    }
    /**
     * The ready card sends order code "5".
     */
    private void openOperationFive(View view)
    {
        selectedOperation = "5";
        openOperationList(selectedOperation);
    }
    /**
     * The hold C card sends order code "6".
     */
    private void openOperationSix(View view)
    {
        selectedOperation = "6";
        openOperationList(selectedOperation);
    }
    /**
     * The all card sends an empty order code.
     */
    private  void openOperationAll(View view)
    {
        selectedOperation = "";
        openOperationList(selectedOperation);
    }
    /**
     * Requests the client UIM list and opens Sim_Client_Info with typee 2, or shows a fixed
     * message toast when the payload is empty or "0".
     */
    private void queryClientUims  ()
    {
        // The request type GETCLIENTUIMS is fixed inside the session token instead of coming from
        // requestType.
        String sessionToken = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#GETCLIENTUIMS#" + Crypto.getDeviceInfo(activityContext4);
        // Operation token is the device id followed by three '#' characters.
        String operationToken =WebAPIAsync.deviceId+"###";
        String[] params = new String[4];
        params[0] = WebServiceClient.sessionId;
        params[1] = "UserID;" + WebAPIAsync.oid;
        try
        {
            params[2] = "UserToken;" + Crypto.encrypt(sessionToken, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(operationToken, WebAPIAsync.decryptKey);
            new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String operation_id) {

                }

                @Override
                public void onResult(String oid, String result) {
                    String[] res = result.split(activityContext4.getResources().getString(R.string.smstext_parser));
                    Toast toast;
                    if (res[0].toUpperCase().equals(activityContext4.getResources().getString(R.string.act_status_success)) || res[0].toUpperCase().equals("HOLD")) {

                        progressHud.dismiss();
                        if (res.length > 1&&!res[1].equals("")&&!res[1].equals("0"))
                        {   progressHud.dismiss();
                            Intent intent1 = new Intent(activityContext4, Sim_Client_Info.class);
                            Sim_Client_Info.pickMode = true;
                            intent1.putExtra("ClintInfo", res[1]);
                            intent1.putExtra("typee", 2);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activityContext4.startActivity(intent1);
                        } else {
                             toast = Toast.makeText(activityContext4, "لا يوجد بيانات لعرضها", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        progressHud.dismiss();
                         // Unlike the other queries, a failure here shows the raw response without
                         // splitting out a code.
                         toast = Toast.makeText(activityContext4, result, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

                @Override
                public void onCancel2() {
                    // Cancelling only hides the HUD.
                    progressHud.dismiss();                }
            }).execute(params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(activityContext4,e.getMessage(), activityContext4.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Parses "::"-separated records of "!!"-separated fields and shows the third field of the
     * first record whose first field equals selectedCompanyId.
     */
    private void showCustomStorage(String result)
    {
        // Cleared first so that empty input leaves records null and the matching loop is skipped.
        records = null;
        if (!result.equals("")) {
            String[] array = result.split("::");

            if (array.length > 0) {
                // Each row allocated here is replaced by a split result, so row length is the
                // record's field count plus one, not 8.
                records = new String[array.length][8];
                int i = 0;
                for (String rec : array) {

                    // The appended "!!0" stops split from dropping trailing empty fields: "1!!a!!"
                    // alone gives ["1","a"], but "1!!a!!!!0" gives ["1","a","","0"].
                    records[i] = (rec + "!!0").split("!!");
                    currentRecordId = records[i][0];
                    i++;
                }
            } else Toast.makeText(activityContext4, "لا توجد بيانات لعرضها", Toast.LENGTH_SHORT).show();
        } else Toast.makeText(activityContext4, "لا توجد بيانات لعرضها", Toast.LENGTH_SHORT).show();
        currentRecord = new String[3];
        try {
            if (records != null)
              if (records.length > 0) {
                    for (String[] itemrecord : records) {
                        // A record with fewer than three fields throws here, and the catch below
                        // turns that into a toast with the exception message.
                        for (int j = 0; j < 3; j++) {
                            currentRecord[j] = itemrecord[j];
                        }
                        // Each non-matching record writes "0", so with no match the text ends as
                        // "0"; the break keeps a match from being overwritten.
                        if(currentRecord[0].equals(String.valueOf(selectedCompanyId)))
                        {
                            customStorageText.setText(currentRecord[2]);
                            break;
                        }else {

                            customStorageText.setText("0");
                        }
                    }
                }
        }catch (Exception e)
        {
            Toast.makeText(activityContext4,e.getMessage(),Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Same parsing as showCustomStorage, applied to storageNumText. Example with company 2:
     * "1!!a!!25::2!!b!!7" gives rows ["1","a","25","0"] and ["2","b","7","0"]. The first row sets
     * "0" and the second sets "7", then the loop stops.
     */
    private void showStorageNumbers(String result)
    {
        records = null;
        if (!result.equals("")) {
            String[] array = result.split("::");

            if (array.length > 0) {
                records = new String[array.length][8];
                int i = 0;
                for (String rec : array) {

                    // The "!!0" suffix keeps trailing empty fields, so an empty count shows as ""
                    // instead of causing an index error.
                    records[i] = (rec + "!!0").split("!!");
                    currentRecordId = records[i][0];
                    i++;
                }
            } else Toast.makeText(activityContext4, "لا توجد بيانات لعرضها", Toast.LENGTH_SHORT).show();
        } else Toast.makeText(activityContext4, "لا توجد بيانات لعرضها", Toast.LENGTH_SHORT).show();
        currentRecord = new String[3];
        try {
            if (records != null)
                if (records.length > 0) {
                    for (String[] itemrecord : records) {
                        for (int j = 0; j < 3; j++) {
                            currentRecord[j] = itemrecord[j];
                        }
                        // Ids are compared as strings, so a record id such as "01" does not match
                        // company 1.
                        if(currentRecord[0].equals(String.valueOf(selectedCompanyId)))
                        {
                            storageNumText.setText(currentRecord[2]);
                            break;
                        }else {

                            storageNumText.setText("0");
                        }
                          }

                }
        }catch (Exception e)
        {
            // Any parse error becomes a long toast with the exception message, and storageNumText
            // keeps whatever was last written.
            Toast.makeText(activityContext4,e.getMessage(),Toast.LENGTH_LONG).show();
        }

    }

}
