/*
 * Sells offers for two transaction types: "100", which takes a mobile number, and "101", which
 * takes a subscriber number. Offers for the chosen type load from the local database on a
 * background thread into the RecyclerView. Tapping a card stores the offer in itemId,
 * itemDescription and amount and checks it against the shared balance. checkPrice then builds the
 * request strings, and showPaymentDialog looks up the price and opens YMDialog. YMDialog's result
 * either submits a web payment through submitPayment or sends an SMS token through Recharge. The
 * static transactionType is shared by every step, and most methods re-derive it from the checked
 * radio button before using it.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import app.model.Product;
import app.model.Recharge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import app.util.AppHelper;
import app.util.NcDatabaseHelper;
import app.util.PermissionActivity;
import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.mobile_payment.ClickListenerRegistry;
import com.ralrofen.mobile.nc.app.mobile_payment.YMDialog;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import java.util.ArrayList;

public class YemenWiFiActivity extends AppCompatActivity {

    /**
     * Static, so a value assigned before the activity starts is what onCreate puts in the title
     * and what showPaymentDialog passes to YMDialog as ServiceName.
     */
    public static String serviceName = "";
    /**
     * Only "100" (card, mobile number) and "101" (payment, subscriber number) are assigned in this
     * class; validateInput accepts any other value without checking a field.
     */
    private static String transactionType = "100";
    private EditText phoneEdit, subscribeEdit;
    private Context context;
    private ImageButton contactsButton;
    private RadioButton cardRadio, paymentRadio;
    Button resetButton, resetSubButton;
    private RecyclerView recyclerView;
    private ClickListenerRegistry offersAdapter;
    private ArrayList<Product>  offerList;
    LinearLayout layoutSub, layoutSubscribe;
    TextView titleText, queryText;
    private Toolbar toolbar;
    private AppHelper appHelper;
    /**
     * Filled from the tapped Product in onCardClick and reset to "" by every branch of
     * resetFields; amount holds the price with commas already removed.
     */
    public String itemId,itemDescription,amount;
    private String responseData;
    /**
     * Starts at "0" and becomes YMDialog.realCost after a confirmation, so checkPrice embeds
     * whatever fee the last confirmation left here as the final field of paymentData.
     */
    private String confirmedFee = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yemen_wifi);

        context = this;
        appHelper = WebServiceClient.database;

        titleText = findViewById(R.id.title_text);
        titleText.setText(serviceName);
        recyclerView = findViewById(R.id.yemewifi_recycler_view);
        offerList = new ArrayList<>();
        cardRadio = findViewById(R.id.rdo_card);paymentRadio = findViewById(R.id.rdo_payment);
        phoneEdit = findViewById(R.id.phonenumber_txt);
        subscribeEdit = findViewById(R.id.subscribnumber_txt);
        phoneEdit.setFocusable(true);
        layoutSub = findViewById(R.id.layout_sub); layoutSubscribe = findViewById(R.id.layout_subscribe);
        toolbar = findViewById(R.id.toolbar);
        resetButton = findViewById(R.id.btn_reset);
        resetSubButton = findViewById(R.id.btn_reset_sub);
        queryText = findViewById(R.id.query_txt);
        contactsButton = findViewById(R.id.btn_load_contacts);

        // Request 0 falls to the default branch, which clears both inputs and loads the "100"
        // offers, so the screen opens on card offers.
        resetFields(0);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFields(1);

            }
        });


        // Clears only the subscriber input and the selected offer; the offer list stays as loaded.
        resetSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribeEdit.setText("");
                resetFields(2);
            }
        });

        // The list is cleared before reloading because loadOffers appends rows to the same
        // offerList; without the clear, offers of both types would be mixed.
        cardRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                transactionType = "100";

                layoutSub.setVisibility(View.VISIBLE);
                layoutSubscribe.setVisibility(View.GONE);
                offerList.clear();
                recyclerView.removeAllViews();
                recyclerView.startLayoutAnimation();
                loadOffers(transactionType);
            }
        });


        paymentRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                transactionType = "101";
                layoutSub.setVisibility(View.GONE);
                layoutSubscribe.setVisibility(View.VISIBLE);
                offerList.clear();
                recyclerView.removeAllViews();
                recyclerView.startLayoutAnimation();
                loadOffers(transactionType);
            }
        });

        // Request code 1 is the one onActivityResult checks. Without the contacts permission,
        // PermLay is opened with PermType 3, and its static permContext is set to this activity
        // just before it starts.
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View v) {

                if (PermissionActivity.isPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
                    Intent i = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                    i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

                    startActivityForResult(i, 1);
                } else {

                    Intent pl_intent = new Intent(context, PermLay.class);
                    pl_intent.putExtra("PermType", 3);
                    pl_intent.putExtra("PermDetail", "لغرض  عرض اسماء العملاء الرجاء السماح للتطبيق الوصول الى جهات الاتصال");

                    PermLay.permContext = context;
                    context.startActivity(pl_intent);
                }
            }
        });

        ImageButton mHomeImgBtn = toolbar.findViewById(R.id.action_bar_home);
        mHomeImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });


        // Runs on every edit. clearInvalidPrefix may empty the field, which fires this watcher
        // again with empty text and re-enables the field. A number that passes isValidMobile hides
        // the keyboard and, if the balance is at least 100, locks the field until a reset.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s !=null && !s.equals("") && s.length() !=0){

                    clearInvalidPrefix(s.toString());

                    if(!isValidMobile(s.toString())){
                        return;
                    }
                    WebAPIAsync.hideKeyboard((Activity) context);

                    // WebAPIAsync.balance is a formatted string, so commas are stripped first:
                    // "1,250" parses to 1250.0, which passes the check of at least 100.
                    double balance = Double.parseDouble(WebAPIAsync.balance.replace(",",""));
                    if(balance >= 100){
                        phoneEdit.setEnabled(false);
                    }else{
                        WebAPIAsync.showMessageDialog (context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_fail));
                    }

                }else{
                    phoneEdit.setEnabled(true);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Applies the same balance rule as the phone watcher to any non-empty subscriber text,
        // with no format check, and toggles phoneEdit's enabled state.
        subscribeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(s !=null && !s.equals("") && s.length() !=0){

                    double balance = Double.parseDouble(WebAPIAsync.balance.replace(",",""));
                    if(balance >= 100){
                        phoneEdit.setEnabled(false);
                    }else{
                        WebAPIAsync.showMessageDialog (context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_fail));
                    }

                }else{
                    phoneEdit.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // position indexes offerList, so it relies on the adapter being built from that same list
        // in loadOffers. The price comes from the product's operator code: "1,500" becomes 1500,
        // and checkPrice runs only when that is not above the balance. A bad index or a
        // non-numeric price is logged, and the click does nothing.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {
            @Override
            public void onCardClick(int position, int requestType) {

                try {
                        itemId = offerList.get(position).getCode();
                        itemDescription = offerList.get(position).getDescription().trim();
                        amount = offerList.get(position).getOperatorCode().replace(",", "");
                        double entredAmount = Double.parseDouble(amount.replace(",", ""));
                        double balance = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
                        if (entredAmount > balance) {
                            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_fail));
                        } else {
                            checkPrice();
                        }
                }catch (Exception ex){
                    Log.v("CardExp",ex.getMessage());
                }
            }

            @Override
            public void onRenewClick(int position, int requestType) {

            }

            @Override
            public void onRemoveClick(int position, int requestType) {

            }
        });

    }

    /**
     * Request 1 resets the phone input and request 2 the subscriber input, each taking focus. Any
     * other value clears both inputs and responseData and reloads the "100" offers. Every branch
     * clears the selected offer.
     */
    private void resetFields(int request) {
        switch (request){
            case 1:
                phoneEdit.setText("");
                phoneEdit.requestFocus();
                itemId = "";
                amount = "";
                itemDescription = "";
                break;
            case 2:
                subscribeEdit.setText("");
                subscribeEdit.requestFocus();
                itemId = "";
                amount = "";
                itemDescription = "";
                break;

            default:
                phoneEdit.setText("");
                subscribeEdit.setText("");
                itemId = "";
                amount = "";
                itemDescription = "";
                responseData = "";
                offerList.clear();
                recyclerView.removeAllViews();
                recyclerView.startLayoutAnimation();
                loadOffers("100");
                break;
        }
    }

    /**
     * If neither radio is checked, parameter stays "" and transactionType keeps its last value.
     * userData leaves its fourth field empty, while paymentData puts "0" there and confirmedFee
     * last. For example, type 100 with a price of 1500 and fee 0 gives 100 sep number sep 1500 sep
     * 0 sep itemId sep 0. Exceptions are only logged, so a failure shows nothing to the user.
     */
    private void checkPrice() {

        try {

            String parameter="";
            if (cardRadio.isChecked()) {

                transactionType = "100";
                parameter = phoneEdit.getText().toString();
            } else if (paymentRadio.isChecked()) {
                transactionType = "101";
                parameter = subscribeEdit.getText().toString();
            }

            boolean isValid = validateInput();
            if(isValid) {
                String sep = context.getResources().getString(R.string.smstext_parser);
                String userToken = WebAPIAsync.tokenKey + sep + WebAPIAsync.touchTimestamp() + sep + "CheckPaymentPrice" + sep + Crypto.getDeviceInfo(context);
                String userData = transactionType + sep + parameter + sep  + amount + sep + sep + itemId;
                String paymentData = transactionType + sep + parameter + sep  +amount+ sep + "0" + sep + itemId + sep + confirmedFee;

                requestConfirmation(userToken, userData, paymentData);
            }
        } catch (Exception ex) {
            Log.v("Exxption", ex.getMessage());
        }
    }

    /**
     * Both rules must hold: the length equals WebServiceClient.loadMobileLength(), and the number
     * starts with one of the listed two-digit prefixes or with WebServiceClient.loadYmNumber().
     */
    private boolean isValidMobile(String phone) {

        return phone.length() == WebServiceClient.loadMobileLength() && (phone.startsWith("70") || phone.startsWith("71") || phone.startsWith("73") || phone.startsWith("77") || phone.startsWith("79") || phone.startsWith("10") || phone.startsWith(WebServiceClient.loadYmNumber()));
    }

    /**
     * Works on the text before the edit is cleared. A first character other than '7' wipes the
     * field. From two characters on, the first two must be 77, 73, 71, 70 or loadYmNumber(). So
     * "7" stays, while "75" is wiped as soon as its second digit is typed.
     */
    private void clearInvalidPrefix(String s) {

        if(s.length() >= 1 && !s.substring(0,1).equals("7")){
            phoneEdit.setText("");
        }

        if(s.length() >= 2 && (!s.substring(0,2).equals("77") && !s.substring(0,2).equals("73")
                && !s.substring(0,2).equals("71") && !s.substring(0,2).equals("70") && !s.substring(0,2).equals(WebServiceClient.loadYmNumber()))) {
            phoneEdit.setText("");
        }
    }


    /**
     * Only the contact pick started with request code 1 is handled. Spaces, dashes and parentheses
     * are removed from the first number found, and a number with a 967 country prefix in any of
     * the three forms keeps only its last loadMobileLength() characters. Setting the text fires
     * the phone watcher, so a picked number goes through the same prefix and balance checks as
     * typed input.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                Uri contactData = data.getData();
                Cursor cursor = getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    String num = cursor.getString(0);
                    num = num.replace(" ", "");
                    num = num.replace("-", "");
                    num = num.replace("(", "");
                    num = num.replace(")", "");
                    if(num.startsWith("00967") || num.startsWith("967") || num.startsWith("+967")){
                        num = num.substring(num.length() - WebServiceClient.loadMobileLength());
                    }
                    phoneEdit.setText(num);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The SQL comes from a resource template whose "****" placeholder is replaced by the service
     * code, for example "101". The query and the row reading run on a new thread, while the toast
     * and the adapter setup are posted to the main thread. Each row becomes a Product built from
     * CategoryOID as text, ItemLabel, CategoryPrice and Description, plus two empty strings, 0 and
     * true.
     */
    protected void loadOffers(String service) {

        NcDatabaseHelper db = WebServiceClient.database;
        String finalSql = context.getResources().getString(R.string.sql_offer_YemenWifi).replace("****",service);
        Thread thread = new Thread() {
            @SuppressLint("Range")
            @Override
            public void run() {

                Cursor cc = db.runQuery(finalSql);

                try {
                    // A null or empty cursor shows the missing-database toast and leaves the list
                    // empty; the cursor is closed only in the non-empty branch.
                    if (cc == null || cc.getCount() <= 0 ) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {

                        if (cc.getCount() > 0) {
                            while (cc.moveToNext()) {
                                offerList.add(new Product(String.valueOf(cc.getInt(cc.getColumnIndex("CategoryOID"))), cc.getString(cc.getColumnIndex("ItemLabel")), cc.getString(cc.getColumnIndex("CategoryPrice")), cc.getString(cc.getColumnIndex("Description")), "", "",0, true));
                            }

                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // A new adapter is built over the same offerList on each
                                        // load, so the cards shown match the positions onCardClick
                                        // reads.
                                        offersAdapter = new ClickListenerRegistry(0, offerList);
                                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                                        recyclerView.setAdapter(offersAdapter);
                                    } catch (Exception e) {
                                        Log.v("RecycleExp", e.getMessage());
                                    }
                                }
                            });
                        }
                        cc.close();
                    }
                }catch (Exception e){
                    Log.v("cccccc",e.getMessage());
                }
            }
        };
        thread.start();
    }

    /**
     * Sends a four-element request: the session id, "UserID;" with the user oid, and "UserToken;"
     * and "OperationToken;" each followed by its text encrypted with WebAPIAsync.decryptKey. The
     * user token names the operation "DoAnyPayment". The reply is split on the same separator used
     * to build the tokens.
     */
    public void submitPayment(String operationToken) {

        WebServiceClient.showProgress(context);
        final Context ctx = context;
        String sep = context.getResources().getString(R.string.smstext_parser);
        String userData = WebAPIAsync.tokenKey + sep + WebAPIAsync.touchTimestamp() + sep + "DoAnyPayment" + sep + Crypto.getDeviceInfo(context);

        String ll[] = new String[4];
        ll[0] = WebServiceClient.sessionId;

        //Second parameter
        ll[1] = "UserID;" + WebAPIAsync.oid;

        try {
            //Third parameter
            ll[2] = "UserToken;" + Crypto.encrypt(userData, WebAPIAsync.decryptKey);
            //Fourth parameter
            ll[3] = "OperationToken;" + Crypto.encrypt(operationToken, WebAPIAsync.decryptKey);

            try {
                WebAPIAsync webAPI = new WebAPIAsync(new WebListener() {
                    @Override
                    public void onStart2(String req) {

                    }

                    @Override
                    public void onResult(String req, String res) {

                        WebServiceClient.dismissProgress();
                        String[] rrs = res.split(ctx.getResources().getString(R.string.smstext_parser));
                        // "OK" or "HOLD", in any letter case, counts as success. Field 1 becomes
                        // the shared balance and both balance displays refresh; an optional field
                        // 2 is kept in responseData. Otherwise, a reply of three or more fields is
                        // shown as "(code): message".
                        if (rrs[0].toUpperCase().equals("OK") || rrs[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.balance = rrs[1];
                            MainActivity.refreshBalanceViews();
                            BaseActivity.refreshBalanceTexts();
                            if (rrs.length > 2) {
                                responseData = rrs[2];
                            }
                            showSuccessDialog(true, true);
                        } else if (rrs.length >= 3) {
                            WebAPIAsync.showMessageDialog(ctx, "(" + rrs[1] + "): " + rrs[2], ctx.getResources().getString(R.string.act_warning));

                        } else {
                            WebAPIAsync.showMessageDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));

                        }
                    }

                    @Override
                    public void onCancel2() {
                        WebServiceClient.dismissProgress();
                        WebAPIAsync.showMessageDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                    }

                });
                webAPI.execute(ll);
            } catch (Exception iil) {
                iil.printStackTrace();
                WebAPIAsync.showMessageDialog(context, iil.getMessage(), context.getResources().getString(R.string.act_warning));
            }
        }
        catch(Exception ei)
        {
            ei.printStackTrace();
            WebAPIAsync.showMessageDialog (context, ei.getMessage(),context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * The listener is registered before the dialog is shown, so the first button press already
     * reaches it. A positive result closes the dialog only when isCloseButton is set; a negative
     * one only dismisses the progress indicator.
     */
    private void showSuccessDialog(boolean hasPrintButton, boolean isCloseButton) {

        final boolean finalisCloseButton = isCloseButton;
        ConfirmListener strListener = new ConfirmListener() {
            @Override
            public void onConfirm(boolean result) {
                if (result) {

                    if (finalisCloseButton) {
                        DialogHelper.dismissDialog();
                    }
                } else {
                    WebServiceClient.dismissProgress();
                }
            }
        };

        DialogHelper.setConfirmListener(strListener);
        MediaPlayer player = MediaPlayer.create(context, R.raw.succ_op);

        // The sound setting is reread from storage on every success, so changes made elsewhere
        // apply at once.
        WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
        if (WebAPIAsync.soundEnabled) {
            player.start();
        } else {
            player.stop();

        }
        // The message ends with the updated balance. An empty print label is passed when
        // hasPrintButton is false.
        DialogHelper.showDialog(context, context.getResources().getString(R.string.success_proc) + "\n" + context.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.balance + " " + context.getResources().getString(R.string.act_rial), context.getResources().getString(R.string.act_succes), context.getResources().getString(R.string.act_ok), hasPrintButton?context.getResources().getString(R.string.act_oper_print):"");
    }

    /**
     * Always uses send mode 1, which sends the user token and data together with the price lookup.
     */
    public void requestConfirmation(String userToken, String userData, String paymentData) {

        showPaymentDialog(1, userToken, userData, paymentData);

    }

    /**
     * sendMode must be 1 or 2; otherwise cost stays the empty array and reading cost[0] throws.
     * Elements 0 to 2 of the lookup result are used as total cost, ymServiceCost and service cost.
     */
    public void showPaymentDialog(int sendMode, String userToken, String userData, String paymentData) {

        String cost [] = {};
        String point = amount;
        String itemCode = itemId;

        // 1 sends the request data along with the pricing lookup, 2 looks the price up without it
        if(sendMode == 1) {

            cost = Recharge.lookupPricing(context, transactionType, "0", point, userToken, userData, itemCode);
        } else if(sendMode == 2){
            cost = Recharge.lookupPricing(context, transactionType, "0", point, "", "", itemCode);
        }

        String totalCost = cost[0];
        String ymServiceCost = cost[1];
        String serviceCost = cost[2];

        String mobile = "";
        // The number shown in the dialog comes from whichever input matches the checked radio, and
        // transactionType is synced with it before being passed as TransId.
        if (cardRadio.isChecked()) {

            transactionType = "100";
            mobile = phoneEdit.getText().toString();
        }else if(paymentRadio.isChecked()) { //Pay Bill
            transactionType = "101";
            mobile = subscribeEdit.getText().toString();
        }

        String messageItems2[] = {"وحدة", context.getResources().getString(R.string.act_rial)};
        String messageItems[] = {mobile, totalCost, ymServiceCost, serviceCost};

        // The result listener is set right after startActivity. Because startActivity returns
        // before YMDialog is created, the listener is in place before the dialog can report.
        Intent dialog = new Intent(context, YMDialog.class);
        dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialog.putExtra("message", messageItems);
        dialog.putExtra("TransId", transactionType);
        dialog.putExtra("checkAmount", true);

        dialog.putExtra("Unites", messageItems2);
        dialog.putExtra("ServiceName", serviceName);
        dialog.putExtra("bysms", true);
        context.startActivity(dialog);


        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean kk) {
                if (kk) {
                    // A blank realCost becomes "0.0", so a fee is always appended.
                    confirmedFee = YMDialog.realCost;
                    if(confirmedFee.equals("") || confirmedFee == null){
                        confirmedFee = "0.0";
                    }
                    // Option "2" pays over the web. Everything after the last separator in
                    // paymentData is replaced with confirmedFee: a paymentData ending in sep 0
                    // with realCost "50" is sent ending in sep 50.
                    if (YMDialog.smsOption.equals("2")) {
                        WebAPIAsync.appContext = context;
                        try {
                            String sep = context.getResources().getString(R.string.smstext_parser);
                            submitPayment(paymentData.substring(0, paymentData.lastIndexOf(sep) + sep.length()) + confirmedFee);
                        } catch (Exception e) {
                            WebAPIAsync.showMessageDialog (context, e.getMessage(),context.getResources().getString(R.string.act_error));
                        }
                    } else if(YMDialog.smsOption.equals("1")){
                        String userData = "";
                        if (cardRadio.isChecked()) {
                            transactionType = "100";
                            userData = phoneEdit.getText().toString();
                        } else if (paymentRadio.isChecked()) {
                            transactionType = "101";
                            userData = subscribeEdit.getText().toString();
                        }

                        boolean isValid = validateInput();
                        if(isValid) {
                            String sep = "#";
                            String userToken = WebAPIAsync.tokenKey + sep + WebAPIAsync.touchTimestamp() + sep + "0" + sep + transactionType + sep + userData + sep + amount + sep + "0" + sep + itemId + sep + confirmedFee;
                            Recharge.sendRechargeSms(context, userToken);
                        }
                    }
                }
            }
        });
    }

    /**
     * Syncs transactionType from the checked radio first. Type "100" requires exactly
     * loadMobileLength() characters; "101" requires at least four, so "123" fails. Any other type
     * passes. A failure shows the fixed message and returns false.
     */
    public boolean validateInput() {
        String phone;
        String msg = "";
        String title = "";

         if (cardRadio.isChecked()) {
            transactionType = "100";
        } else if (paymentRadio.isChecked()) {
            transactionType = "101";
        }


        if(transactionType.equals("100"))
        {
                phone = phoneEdit.getText().toString();
                if (phone.length() != WebServiceClient.loadMobileLength()) {
                    msg = "رقم الهاتف غير صحيح الرجاء التأكد من صحة الرقم!";
                    title = context.getResources().getString(R.string.act_fail);
                }
                else
                {
                    return true;
                }
           }
        else if(transactionType.equals("101"))
        {
            phone = subscribeEdit.getText().toString();
            if (phone.length() < 4) {
                msg = "رقم المشترك غير صحيح الرجاء التأكد من صحة الرقم!";
                title = context.getResources().getString(R.string.act_fail);
            }
            else
            {
                return true;
            }
        }
        else  {
            return true;
        }
        WebAPIAsync.showMessageDialog(context, msg, title);
        return false;
    }

}
