/*
 * Shows mobile offer packages for a phone number inside a custom LinearLayout, and buys a chosen
 * package by web request or by SMS. After the host calls initialize, a balance query is posted
 * through a Handler. Its reply sets the payment type, checks the matching radio button and starts
 * a background database query that groups offer rows into categories for the RecyclerView. Tapping
 * a card checks the price against WebAPIAsync.balance and opens the YMDialog confirmation; the
 * user's answer then sends an encrypted add-offer request or an SMS. Static fields are shared by
 * every instance, and reset clears the per-number state so a new query can start.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.model.CategoryListBuilder;
import app.model.OfferCategory;
import app.model.Product;
import app.model.Recharge;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

import app.util2.ConfirmListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be inflated from layout XML and then given initialize before anything else, because the
 * child views and the categories list are bound there; until then those fields are null.
 */
public class BaseOfferSBF extends LinearLayout{
    /**
     * Static, so the last initialize call on any instance sets it.
     */
    public static String serviceName ;

    public String statusCode;
    /**
     * Filled from the tapped product in the card listener and set to empty by reset; isValidOffer
     * rejects null, blank or "0" before any pricing request.
     */
    public String offerId;
    public String offerTitle;
    /**
     * Amount with commas stripped, e.g. "1,500" becomes "1500", so Double.parseDouble and the
     * request strings see plain digits.
     */
    public String offerAmount;
    /**
     * Fixed code substituted for **** in the offer SQL, handed to CategoryListBuilder and sent
     * with the pricing lookup, confirmation extras and SMS text.
     */
    String transactionId = "23";
    LinearLayout offersLayout;
    /**
     * The index order of this list is the table index the card listener receives, so it must match
     * what the adapter was given; fetchOffers replaces it and appends the unclassified group last.
     */
    private List<OfferCategory> categories;
    private OfferAdapter offersAdapter;
    private RecyclerView offersRecycler;
    private TextView dataLabel;
    private RadioButton prepaidRadio;
    private RadioButton postpaidRadio;
    private RadioButton sabanetRadio;
    private CheckBox defaultPayCheckBox;
    /**
     * Holds "0" when no type is known, as set by reset and by an unrecognised balance reply.
     */
    private String paymentType; //1=post, 2= pre, 3= sabanet
    private boolean inProgress = false;
    /**
     * Static, so every instance reports to the last callback registered; it must be set through
     * setBalanceCallback before a balance or add-offer reply arrives.
     */
    private static ConfirmCallback balanceCallback;
    private String phoneNumber="";
    /**
     * Copy of the balance string from the latest successful reply, which is the value passed to
     * balanceCallback.
     */
    private String operationId= "0";
    private String balanceText = "";
    /**
     * Guards queryBalance so one balance request is sent per number; only reset sets it back to
     * false.
     */
    public boolean queryStarted =false;
    private WebAPIAsync webRequest;
    public boolean attached =false;
    private boolean ready = false;
    public static String[] extraData;
    /**
     * Static and overwritten by each constructor and initialize call; the adapter setup casts it
     * to Activity, so it must be an Activity context when offers are shown.
     */
    public static Context appContext;

    private RadioGroup radioGroup;
    /**
     * Real cost taken from YMDialog on confirmation, "0.0" if none, appended to the add-offer and
     * SMS payloads.
     */
    private String balanceAmount = "0";
    public View contentView;
    /**
     * Inflates the layout with a null root and adds it as the single child; findViewById in
     * initialize searches this child.
     */
    public BaseOfferSBF (Context context, AttributeSet attrs) {
        super(context, attrs);

        appContext = context;
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.activity_base_offer_sbf, null);
        addView(contentView);


    }

    /**
     * Builds two separator-joined strings: a token string (key, timestamp, the action name
     * CheckPaymentPrice, device info) and an offer string (transaction code, phone, amount,
     * default-pay flag, offer id). It passes them on through showPriceDialog, where they become
     * the requester arguments of the type 1 pricing lookup.
     */
    private void sendPriceCheck() {
        if (!isValidOffer(offerId)) {
            return;
        }

        try {

            // The same resource string separates fields in every outgoing payload and splits every
            // reply.
            String seperator = appContext.getResources().getString(R.string.smstext_parser);

            // Serialised as 1 or 0 in the offer string, depending on the default-payment box.
            int payDefault = 0;
            if (defaultPayCheckBox.isChecked()) {
                payDefault = 1;
            } else {
                payDefault = 0;
            }

            String mapstring = WebAPIAsync.tokenKey + seperator
                    + WebAPIAsync.touchTimestamp() + seperator + "CheckPaymentPrice"
                    + seperator + Crypto.getDeviceInfo(appContext);

            String encmapString = transactionId + seperator + phoneNumber + seperator
                    + offerAmount + seperator + payDefault + seperator + offerId;

            showPriceDialog(WebAPIAsync.deviceId, mapstring, encmapString);

        } catch (Exception e1) {

            // Any failure while building the strings or opening the dialog ends in the generic
            // send-failure dialog.
            WebAPIAsync.showMessageDialog(appContext, appContext.getResources()
                            .getString(R.string.act_sendsmsfail),
                    appContext.getResources().getString(R.string.act_fail));

            e1.printStackTrace();
        }

    }

    /**
     * Rejects null, empty, whitespace-only and "0" ids with a warning dialog; the null test comes
     * first so the later calls never run on null.
     */
    private boolean isValidOffer(String selCode) {
        if ((selCode == null) || (selCode.isEmpty()) || (selCode.trim().equals(""))||(selCode.equals("0"))) {
            WebAPIAsync.showMessageDialog(appContext, appContext.getResources().getString(
                    R.string.act_wrong_offer), appContext.getResources()
                    .getString(R.string.act_warning));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts only nine-character numbers that start with 71 and are not 711111111. For example,
     * 712345678 passes, while 771234567 and 71234567 fail. The length-below-9 test sits before
     * substring(0, 2), so short input is rejected by short-circuit before substring could throw.
     */
    private boolean isValidPhone() {
        if ((phoneNumber.isEmpty()) || (phoneNumber.trim().equals(""))
                || (phoneNumber.length() < 9)
                || (!phoneNumber.substring(0, 2).equals("71"))
                || (phoneNumber.length() != 9) || (phoneNumber.equals("711111111"))) {
            WebAPIAsync.showMessageDialog(appContext, appContext.getResources().getString(
                    R.string.act_wrong_phone), appContext.getResources()
                    .getString(R.string.act_warning));
            return false;
        } else {
            return true;
        }
    }

    /**
     * With clearSelect true, re-enables the prepaid and postpaid radios and shows the radio group
     * so the user can pick a type again; the sabanet radio is left as it is.
     */
    private void setControlsEnabled(boolean enable, boolean clearSelect) {

        if (clearSelect) {
            postpaidRadio.setEnabled(true);
            prepaidRadio.setEnabled(true);
            radioGroup.setVisibility(VISIBLE);
        }

        if (extraData != null) {
            extraData[0].equals("0");
        }

    }

    /**
     * Static setter: the callback applies to every instance and should be set before initialize
     * triggers a balance query.
     */
    public static void setBalanceCallback(ConfirmCallback callback){
        balanceCallback = callback;
    }

    /**
     * Clears the shown offers, then queries only when the phone has exactly nine characters. In
     * that case it records the requested type and builds the offer SQL from the
     * R.string.sql_offer_sbf template before fetching.
     */
    private void loadOffers( String paymentType) {
        offersRecycler.removeAllViews();
        categories.clear();

        if (phoneNumber.length() != 9)return;

        if( !this.paymentType.equals(paymentType)){
            this.paymentType = paymentType;
        }
        // XXX becomes the type, YYYY the quoted '0' and **** the transactionId; for type 2 the
        // template receives 2, '0' and 23.
        String sql =  appContext.getResources().getString(R.string.sql_offer_sbf).replace("XXX",this.paymentType).replace("YYYY","'0'").replace("****",transactionId);
        fetchOffers(sql);
    }

    /**
     * Enables or disables all three type radios together; used to lock the choice once the balance
     * reply fixes the type.
     */
    private void setRadio(boolean status){
        postpaidRadio.setEnabled(status);
        prepaidRadio.setEnabled(status);
        sabanetRadio.setEnabled(status);
    }

    /**
     * Prices the selected offer, opens the YMDialog confirmation activity and, on the user's
     * answer, buys the offer by web request or SMS depending on YMDialog.smsOption. Type 1
     * forwards the requester arguments to Recharge.lookupPricing and type 2 sends empty ones. Only
     * these two types fill offerInfo, whose first three entries are read as price, service value
     * and total.
     */
    public void showPaymentDialog(int type, String requesterMobile, String requesterType)
    {

        String[] offerInfo = new String[0];
        // Cleared before each lookup so no earlier value carries into this one.
        Recharge.hasRate = false;
        switch(type){
            case 1:
                offerInfo = Recharge.lookupPricing(
                        appContext,
                        transactionId,
                        defaultPayCheckBox.isChecked() ? "1" :"0",
                        offerAmount,
                        requesterMobile,
                        requesterType,
                        offerId
                );
                break;
            case 2:
                offerInfo = Recharge.lookupPricing(
                        appContext,
                        transactionId,
                        defaultPayCheckBox.isChecked() ? "1" :"0",
                        offerAmount,
                        "",
                        "",
                        offerId
                );

                break;
        }


        String price =offerInfo[0];
        String serviceValue = offerInfo[1];
        String totalAmount = offerInfo[2];

        // The order phone, price, service value, total is the message array YMDialog receives;
        // units holds a blank and the rial label.
        String[] texts = {phoneNumber,price,serviceValue,totalAmount};
        String[] units = {" ",appContext.getResources().getString(R.string.act_rial)};

        // Confirmation Dialog
        Intent conf1 = new Intent(appContext, YMDialog.class);
        // Needed because appContext may be a non-Activity context, and starting an activity from
        // one requires FLAG_ACTIVITY_NEW_TASK.
        conf1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        conf1.putExtra("message", texts);
        conf1.putExtra("checkAmount", true);
        conf1.putExtra("TransId", transactionId);
        conf1.putExtra("Unites", units);
        conf1.putExtra("ServiceName", "باقات سباء شمال");
        conf1.putExtra("bysms",true);
        appContext.startActivity(conf1);

        // Set after startActivity: the activity starts asynchronously, so this static listener is
        // in place before the user can answer. Being static, it replaces any listener set by
        // another instance.
        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean response) {
                if (response) {
                    // realCost is read from YMDialog's static field; null or empty becomes "0.0"
                    // so the payload always carries a number.
                    balanceAmount = YMDialog.realCost;

                    if ((balanceAmount == null) || (balanceAmount.equals(""))) {
                        balanceAmount = "0.0";
                    }

                    // Option 2 sends through the web service with a progress indicator and option
                    // 1 sends an SMS; any other option does nothing.
                    if (YMDialog.smsOption.equals("2")){
                        setControlsEnabled(false, false);
                        WebServiceClient.showProgress(appContext);
                        sendAddOffer();
                    }
                    else if (YMDialog.smsOption.equals("1")){

                        String seperator = appContext.getResources().getString(
                                R.string.smstext_parser);
                        // SMS fields in order: key, timestamp, default flag, transaction code,
                        // phone, payment type, amount, offer id, real cost.
                        String smsstring = WebAPIAsync.tokenKey + seperator
                                + WebAPIAsync.touchTimestamp() + seperator + (defaultPayCheckBox.isChecked() ? "1" : "0") + seperator +
                                transactionId + seperator + phoneNumber + seperator +
                                paymentType + seperator + offerAmount + seperator + offerId + seperator + balanceAmount;

                        // Get Recharge SMS
                        String textMessage = smsstring;

                        Recharge.sendRechargeSms(appContext, textMessage);

                    }

                }

                else {

                    // A declined dialog re-enables the type radios so another choice can be made.
                    setControlsEnabled(false, true);
                }
            }

        });
    }

    /**
     * Replaces categories with a fresh list from CategoryListBuilder, then on a background thread
     * runs the query. Each row goes to the category whose code equals its CategoryType column, and
     * a new adapter is then posted to the RecyclerView. Rows with a blank or unmatched category go
     * to one unclassified group (code 100), appended after the built categories.
     */
    protected void fetchOffers(String sql)  {
        // Open DB to fetch data.
        NcDatabaseHelper db;
        // Shared repository from WebServiceClient; the query itself runs off the main thread.
        db =  WebServiceClient.repository;

        // Setup Offers Recycler View Adapter
        categories = new CategoryListBuilder()
                .buildCategories("باقات سبأفون شمال", transactionId);

        Thread th = new Thread() {

            @Override
            @SuppressLint("Range")
            public void run() {

                // Execute fetch query
                Cursor cursor = db.runQuery(sql);

                // A null cursor triggers one retry with the template built from the current
                // paymentType; a second null shows the missing-database toast.
                if(cursor == null){
                    String defaultOffer = appContext.getResources().getString(R.string.sql_offer_sbf).replace("XXX",paymentType).replace("YYYY","'0'").replace("****",transactionId);
                    cursor = db.runQuery(defaultOffer);
                }

                // Created lazily on the first unmatched row, so the group appears only when such
                // rows exist.
                OfferCategory other = null;

                try {

                    if (cursor != null) {

                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {

                                String lang = null;
                                // Blank descriptions become an empty string; others are kept as
                                // read.
                                if(cursor.getString(cursor.getColumnIndex("Description")).trim().equals("")){
                                    lang ="";
                                }
                                else {
                                    lang = cursor.getString(cursor.getColumnIndex("Description"));
                                }

                                OfferCategory selected=null;

                                // There is no break, so if several categories share the code the
                                // last one wins; each match is recoloured.
                                for(int i=0 ; i<categories.size(); i++){
                                    if((!cursor.getString(cursor.getColumnIndex("CategoryType")).equals(""))&&
                                            (!cursor.getString(cursor.getColumnIndex("CategoryType")).isEmpty())&&
                                            (categories.get(i).getCode().equals(cursor.getString(cursor.getColumnIndex("CategoryType"))))){

                                        selected = categories.get(i);
                                        selected.setColor(appContext.getResources().getColor(R.color.act_sbf));
                                    }
                                }
                                if(selected == null){
                                    if(other == null){
                                        other =new  OfferCategory();
                                        other.setCode("100");
                                        other.setName("غير مصنفه");
                                        other.products = new ArrayList<Product>();
                                        other.setColor(appContext.getResources().getColor(R.color.act_sbf));
                                    }
                                    selected = other;
                                }


                                // The card listener later reads this product back through getCode,
                                // getOperatorName and getOperatorCode.
                                Product card = new Product(
                                        cursor.getString(cursor.getColumnIndex("CategoryOID")),
                                        cursor.getString(cursor.getColumnIndex("OfferName")),
                                        cursor.getString(cursor.getColumnIndex("CategoryPrice")),
                                        lang,
                                        "",
                                        "",
                                        R.drawable.sabafon_logo,
                                        true);

                                selected.products.add(card);
                            }

                            // Added last, so its table index is categories.size() minus one when
                            // the card listener sees it.
                            if (other != null) {
                                categories.add(other);
                            }
                        }

                        // Adapter work must run on the UI thread, so it is posted to the
                        // RecyclerView; a failed cast of appContext to Activity is only logged
                        // under RecycleExp.
                        offersRecycler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    offersAdapter = new OfferAdapter((Activity) appContext, categories);
                                    offersRecycler.setLayoutManager(new LinearLayoutManager(appContext));
                                    offersRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0); // Prevent views recycle
                                    offersRecycler.setAdapter(offersAdapter);
                                }
                                catch (Exception ex){
                                    Log.v("RecycleExp",ex.getMessage());
                                }
                            }
                        });



                        // Closed after posting; the posted runnable uses only categories, not the
                        // cursor.
                        cursor.close();
                    }

                    else {
                        // Apparently The database is missed. Stop

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // A Toast needs the main thread, hence the post to the main looper
                                // from this worker thread.
                                Toast.makeText(appContext, appContext.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }
                catch (Exception e){
                    // A row-reading error, such as a null Description making trim throw, is logged
                    // and skips the adapter post, so the screen keeps its previous list.
                    Log.v("sbfExp",e.getMessage());
                }
            }

        };

        th.start();
    }

    /**
     * Sends the purchase as an encrypted web request. The params carry the session id, the user
     * id, a user token (key, timestamp, action, device info) and an operation token (phone, type,
     * offer id, amount, real cost), both encrypted with WebAPIAsync.decryptKey. The action is
     * AddSFOfferDefault when the default-payment box is ticked, otherwise AddSFOffer.
     */
    public void sendAddOffer() {
        String seperator = appContext.getResources().getString(R.string.smstext_parser);

        String actionKey = defaultPayCheckBox.isChecked() ? "AddSFOfferDefault": "AddSFOffer";
        String[] params = new String[4];
        params[0] = WebServiceClient.sessionId;
        params[1] = "UserID;" + WebAPIAsync.oid;
        String smsstring = WebAPIAsync.tokenKey + seperator + WebAPIAsync.touchTimestamp() + seperator + actionKey + seperator + Crypto.getDeviceInfo(appContext);
        String encmapString = phoneNumber + seperator + paymentType + seperator + offerId + seperator + offerAmount +seperator+ balanceAmount;
        try {
            params[2] = "UserToken;" + Crypto.encrypt(smsstring, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(encmapString, WebAPIAsync.decryptKey);


                webRequest = new WebAPIAsync(new WebListener() {


                    @Override
                    public void onCancel2() {

                        WebServiceClient.dismissProgress();
                        // Show error message
                        WebAPIAsync.showMessageDialog(appContext, appContext.getResources().getString(R.string.act_sendsmsfail), appContext.getResources().getString(R.string.act_fail));

                    }

                    @Override
                    public void onResult(String requestId, String result) {
                        WebServiceClient.dismissProgress();


                        // Reply fields are split with the shared separator; field 0 is the status.
                        String[] res = result.split(appContext.getResources().getString(R.string.smstext_parser));

                        // The check is case-insensitive through toUpperCase, so "ok" or "Hold"
                        // count too; a reply whose fields are OK and 950 sets WebAPIAsync.balance
                        // to 950 and reports it to balanceCallback.
                        if ((res[0].toUpperCase().equals("OK")||(res[0].toUpperCase().equals("HOLD")))) {

                            WebAPIAsync.balance = (res[1]);
                            operationId = WebAPIAsync.balance ;
                            balanceCallback.onConfirm(true,operationId );

                            // HOLD means the operation is still being processed: it shows a
                            // warning and plays no sound.
                            if(res[0].toUpperCase().equals("HOLD")){
                                WebAPIAsync.showMessageDialog(appContext, "العملية قيد التنفيذ", appContext.getResources().getString(R.string.act_warning));
                            }
                            else {

                                // A new player is created on each success; the SoundVal flag in
                                // App.storage decides whether it plays.
                                MediaPlayer mp = MediaPlayer.create(appContext, R.raw.succ_op);
                                WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
                                if (WebAPIAsync.soundEnabled)
                                    mp.start();
                                else
                                    mp.stop();

                                WebAPIAsync.showMessageDialog(appContext, appContext.getResources().getString(R.string.success_proc), appContext.getResources().getString(R.string.act_succes));
                            }
                        }
                        else {

                            // SMS owner checks have failed. Show server response
                            if (res.length >= 3) {
                                // With at least three fields the dialog shows "(code): message";
                                // otherwise the raw reply is shown.
                                WebAPIAsync.showMessageDialog(appContext, "(" + res[1] + "): " + res[2], appContext.getResources().getString(R.string.act_fail));
                            } else {
                                WebAPIAsync.showMessageDialog(appContext, result, appContext.getResources().getString(R.string.act_fail));
                            }

                            setControlsEnabled(true, false);
                        }

                    }

                    @Override
                    public void onStart2(final String data) {

                    }


                });


            // Here actionName is the session id, while sendBalanceQuery uses QueryBalance.
            webRequest.actionName = params[0];
            webRequest.execute(params);

        }
        catch (Exception e1) {
            // Encryption failures dismiss the progress shown by the caller and show the exception
            // message.
            WebServiceClient.dismissProgress();
            e1.printStackTrace();
            WebAPIAsync.showMessageDialog(appContext, e1.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }

    }

    /**
     * Replaces the *SEQUNCE* placeholder with a fresh timestamp just before encrypting, so the
     * token carries the send time rather than the build time, then runs a QueryBalance request. An
     * OK or HOLD reply supplies the balance at index 9 and the payment type at index 8; other
     * replies only dismiss the progress indicator.
     */
    public void sendBalanceQuery(String lineId, String dataToSend){
        String[] params = new String[3];
        params[0] = "QueryBalance";
        params[1] = "UserID;" + WebAPIAsync.oid;
        dataToSend = dataToSend.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            params[2] = "UserToken;" + Crypto.encrypt(dataToSend, WebAPIAsync.decryptKey);

                webRequest = new WebAPIAsync(new WebListener() {

                    @Override
                    public void onCancel2() {
                        WebServiceClient.dismissProgress();
                    }

                    @Override
                    public void onStart2(String data) {

                    }

                    @Override
                    public void onResult(String strType, String value) {
                        WebServiceClient.dismissProgress();

                        String[] res = value.split(appContext.getResources().getString(R.string.smstext_parser));

                        if ((res[0].toUpperCase().equals("OK")||(res[0].toUpperCase().equals("HOLD")))) {

                            // The balance is taken only from replies with at least ten fields.
                            if (res.length > 9) {
                                WebAPIAsync.balance = res[9];
                                operationId = WebAPIAsync.balance ;
                                balanceCallback.onConfirm(true,operationId );
                            }

                            // Re-enables prepaid and postpaid and shows the radio group before the
                            // type in the reply may lock them again.
                            setControlsEnabled(false, true);

                            // Starts at "0" so a reply with nine or fewer fields leaves the type
                            // unset and the radios open.
                            paymentType = "0";
                            if (res.length > 8) {
                                paymentType = res[8];
                                // Example: "2" at index 8 checks prepaid only, disables all radios
                                // and fetches type 2 offers, while an unknown value such as "5"
                                // falls to default and becomes "0".
                                switch(paymentType){
                                    case "1":
                                        postpaidRadio.setChecked(true);
                                        sabanetRadio.setChecked(false);
                                        prepaidRadio.setChecked(false);
                                        break;
                                    case "2":
                                        postpaidRadio.setChecked(false);
                                        sabanetRadio.setChecked(false);
                                        prepaidRadio.setChecked(true);
                                        break;
                                    case "3":
                                        postpaidRadio.setChecked(false);
                                        sabanetRadio.setChecked(true);
                                        prepaidRadio.setChecked(false);
                                        break;
                                    default:
                                        paymentType = "0";
                                        break;
                                }


                                if (!paymentType.equals("0")) {
                                    setRadio(false);
                                    String sql = appContext.getResources().getString(R.string.sql_offer_sbf).replace("XXX",paymentType).replace("YYYY","'0'").replace("****",transactionId) ;
                                    // Calls fetchOffers directly, so the nine-character check in
                                    // loadOffers is not applied here.
                                    fetchOffers(sql);
                                }
                                else{
                                    setRadio(true);
                                }
                            }
                            else{
                                setRadio(true);
                            }


                        }
                    }
                });


            webRequest.actionName = params[0];
            webRequest.execute(params);
        }
        catch (Exception e1) {
            e1.printStackTrace();
            // Encryption failures show the exception message in a warning dialog.
            WebAPIAsync.showMessageDialog(appContext, e1.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }
    }


    /**
     * Routes to pricing type 1, so the requester arguments reach Recharge.lookupPricing.
     */
    public void showPriceDialog(String title, String requesterMobile, String requesterType){
        showPaymentDialog(1, requesterMobile, requesterType);
    }

    /**
     * Must run after inflation and before any user action. It stores the context and number, binds
     * the child views and creates the categories list. It starts a balance query when the number
     * length matches WebServiceClient.loadMobileLength and the cached balance is at least 10, then
     * wires the radio and card listeners.
     */
    public void initialize(Context context, String phone, String service) {
        appContext = context;
        phoneNumber = phone;
        serviceName = service;
        attached = true;
        ready = false;

        offersLayout = (LinearLayout )findViewById(R.id.lyt_offers);
        dataLabel = (TextView) findViewById(R.id.lbl_data2);
        defaultPayCheckBox = (CheckBox) findViewById(R.id.chk_pay_default);

        categories = new ArrayList<OfferCategory>();
        offersRecycler = (RecyclerView) findViewById(R.id.sbf_Parent_recycler);

        if ( phoneNumber.length() == WebServiceClient.loadMobileLength()) {

            // Commas are stripped before parsing: "1,250" gives 1250 and triggers the query, while
            // "9.5" leads to the insufficient-balance branch.
            double balance = Double.parseDouble(WebAPIAsync.balance.replace(",",""));
            if (balance >= 10) {
                queryBalance();
            }
            else{
                // The insufficient-balance warning appears only while a network is connected.
                if(WebServiceClient.isActiveNetworkConnected(appContext))
                WebAPIAsync.showMessageDialog(appContext, appContext.getResources().getString(
                                R.string.act_wrong_balance), appContext.getResources().getString(R.string.act_fail));
            }
        }

        radioGroup = (RadioGroup) findViewById(R.id.radio_Group);
        prepaidRadio = (RadioButton) findViewById(R.id.rdo_prepid);
        // Each radio sets paymentType to its code (2 prepaid, 1 postpaid, 3 sabanet), reloads
        // offers for that type and shows the offers area.
        prepaidRadio.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                paymentType = "2";
                loadOffers("2");

                prepaidRadio.setChecked(true);

                offersLayout.setVisibility(VISIBLE);

            }

        });

        postpaidRadio = (RadioButton) findViewById(R.id.rdo_pstpid);
        postpaidRadio.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                paymentType = "1";
                loadOffers("1");
                postpaidRadio.setChecked(true);

                offersLayout.setVisibility(VISIBLE);

            }

        });

        sabanetRadio = (RadioButton) findViewById(R.id.rdo_sabanet);
        sabanetRadio.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                paymentType = "3";
                loadOffers("3");
                sabanetRadio.setChecked(true);

                offersLayout.setVisibility(VISIBLE);

            }

        });

        setControlsEnabled(true, false);

        // Registered on the static ClickListenerRegistry, so the latest initialize call receives
        // card clicks from any adapter.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {

            @Override
            public void onRemoveClick(int pos, int table) {

            }

            @Override
            public void onCardClick(int pos, int table) {

                try {
                    // table indexes categories and pos indexes the product within it, matching the
                    // order fetchOffers built.
                    offerId = categories.get(table).getProducts().get(pos).getCode();
                    offerTitle = categories.get(table).getProducts().get(pos).getOperatorName().trim();
                    offerAmount = categories.get(table).getProducts().get(pos).getOperatorCode().replace(",","");
                    // Example: an offer of 1500 against a balance of "1,200" shows the
                    // insufficient-balance dialog, while 1200 or less proceeds to the price check;
                    // parse or index errors are logged under CardExp.
                    if (Double.parseDouble(offerAmount.replace(",","")) > Double.parseDouble(WebAPIAsync.balance.replace(",",""))){
                        WebAPIAsync.showMessageDialog(appContext, appContext.getResources().getString(R.string.act_wrong_balance), appContext.getResources().getString(R.string.act_fail));
                    }
                    else {
                        sendPriceCheck();
                    }
                }
                catch (Exception ex){
                    Log.v("CardExp",ex.getMessage());
                }
            }

            @Override
            public void onRenewClick(int pos, int table) {
            }
        });

    }

    /**
     * Returns the view to its empty state for a new number. It clears the offer and phone fields,
     * sets paymentType and statusCode to "0" and clears queryStarted so queryBalance can run
     * again. It also unchecks prepaid and postpaid, enables all three radios and empties the list;
     * the sabanet radio keeps its checked state.
     */
    public void reset() {
        setControlsEnabled(true, false);
        dataLabel.setText("");
        balanceText = "";
        extraData = null;
        queryStarted =false;
        phoneNumber="";
        offerId="";
        offerTitle="";
        offerAmount="";
        paymentType="0";
        statusCode="0";
        offersLayout.setVisibility(VISIBLE);
        prepaidRadio.setChecked(false);
        postpaidRadio.setChecked(false);
        postpaidRadio.setEnabled(true);
        prepaidRadio.setEnabled(true);
        sabanetRadio.setEnabled(true);

        offersRecycler.removeAllViews();
        categories.clear();
        offersRecycler.startLayoutAnimation();

    }

    /**
     * Creates a Handler on the calling thread, so it must be called from a thread with a Looper,
     * such as the UI thread. The worker thread only posts back, which defers the request to a
     * later pass of that thread's message loop.
     */
    public void queryBalance(){


        // Skips when a query has already started for this number.
        if(queryStarted)return;

        // request data
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An invalid phone returns before queryStarted is set, so a later call can
                        // try again.
                        if (!isValidPhone()) {
                            return;
                        }

                        try {
                            queryStarted =true;

                            String seperator = appContext.getResources().getString(R.string.smstext_parser);
                            // Token fields: key, the *SEQUNCE* placeholder filled in by
                            // sendBalanceQuery, phone, the fixed codes 027 and 0, and device info.
                            String smsstring = WebAPIAsync.tokenKey + seperator + "*SEQUNCE*" + seperator + phoneNumber + seperator + "027" + seperator + "0" + seperator + Crypto.getDeviceInfo(appContext);

                            WebServiceClient.showProgress(appContext);
                            sendBalanceQuery(WebAPIAsync.deviceId, smsstring);


                        } catch (Exception e1) {

                            WebAPIAsync.showMessageDialog(appContext, appContext.getResources()
                                            .getString(R.string.act_sendsmsfail),
                                    appContext.getResources().getString(R.string.act_fail));

                            e1.printStackTrace();
                        }


                    }
                });
            }
        });

        t.start();

    }




}
