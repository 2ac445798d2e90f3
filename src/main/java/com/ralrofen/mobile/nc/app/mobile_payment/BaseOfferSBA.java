/*
 * Builds an offer-purchase panel that inflates its own layout, lets the user pick an offer type
 * with three radio buttons, loads matching offers from the local database into a RecyclerView
 * grouped by category, and submits the chosen offer either by a web request or by SMS. Control
 * flows from init, which binds the views and, when the phone number has the expected length and
 * the balance is at least 10, validates the number and triggers the first offer load through
 * sendSmsWithDelay and restoreSelection. A card tap checks the price against the balance, then
 * goes through checkPaymentPrice, startPaymentBySms and startOfferPayment, which opens YMDialog;
 * its confirm callback either calls submitOffer or sends an SMS. The selection fields, offerType,
 * phoneNumber and paidAmount are shared state written by these steps, while resultListener,
 * statusCodes and customerId are static and so shared by every instance. init must run before any
 * other method, because every view field stays null until it does.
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

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util2.ConfirmListener;
import app.model.CategoryListBuilder;
import app.model.OfferCategory;
import app.model.Product;
import app.model.Recharge;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

public class BaseOfferSBA extends LinearLayout {

    public View rootView;
    /**
     * Service code substituted for the "****" placeholder in the offer SQL and sent in every
     * pricing, SMS and web payload, as well as being passed as the dialog's TransId.
     */
    public String serviceCode = "71";
    /**
     * Static, so one listener serves all instances; submitOffer calls it on every OK or HOLD
     * response without a null check, so it must be set before a submission can succeed.
     */
    private static StatusCallback resultListener;
    private RadioButton prepaidRadio;
    private RadioButton postpaidRadio;
    private RadioButton sabanetRadio;
    private CheckBox defaultPayCheckBox;
    private TextView dataLabel;
    private RadioGroup radioGroup;
    private RecyclerView offersRecycler;
    LinearLayout offersLayout;
    private ArrayList<Product> offerItems;
    private OfferAdapter offersAdapter;
    private List<OfferCategory> categories;
    private WebAPIAsync webRequest;
    /**
     * Offer id, display name and comma-free price of the tapped card, written by the card listener
     * in init and read by every later payment step.
     */
    public String selectedOfferId;
    public String selectedOfferName;
    /**
     * "1", "2" or "3" after a radio tap, "0" after restoreSelection or resetView; it replaces
     * "XXX" in the offer SQL and is also sent in the submit and SMS payloads.
     */
    private String offerType;
    public String selectedAmount;
    private String phoneNumber;
    private String pendingText;
    /**
     * Holds the second field of an OK or HOLD reply from submitOffer and is handed to
     * resultListener.
     */
    private String operationId = "0";
    public Context context;
    /**
     * Static; only read by setControlsEnabled and set to null by resetView.
     */
    public static String[] statusCodes;
    public boolean started = false;
    private boolean pending = false;
    public boolean loaded = false;
    /**
     * Price confirmed in YMDialog, with "0.0" substituted when the dialog returns null or empty;
     * sent as the last field of both submission paths.
     */
    private String paidAmount = "0";
    public String selectedOption;
    public static String customerId;

    /**
     * Inflates the layout with no parent and then adds it as the only child; views are not looked
     * up here, so findViewById only becomes useful once init runs.
     */
    public BaseOfferSBA(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs );

        this.context = context;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.activity_base_offer_sba,null);
        addView(rootView);
        phoneNumber = "";
        pendingText = "";
    }

    /**
     * Returns true only for a non-blank number whose length equals loadMobileLength, that starts
     * with "71" and is not exactly "711111111"; every rejection shows the same wrong-phone
     * warning. With a required length of 9, "712345678" passes, "701234567" fails the prefix test
     * and "71234" fails the length test.
     */
    private boolean isValidPhone() {
        String str = this.phoneNumber;
        if (str.isEmpty()) {
            Context context1 = this.context;
            WebAPIAsync.showMessageDialog(context1, context1.getResources().getString(R.string.act_wrong_phone), this.context.getResources().getString(R.string.act_warning));
            return false;
        }
        // The short-circuit order means substring(0, 2) is reached only when the number is at
        // least loadMobileLength characters long.
        if (str.trim().equals("") || str.length() < WebServiceClient.loadMobileLength() || !str.substring(0, 2).equals("71")) {
            Context context = this.context;
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_phone), this.context.getResources().getString(R.string.act_warning));
            return false;
        }
        if (str.length() != WebServiceClient.loadMobileLength()) {
            Context context2 = this.context;
            WebAPIAsync.showMessageDialog(context2, context2.getResources().getString(R.string.act_wrong_phone), this.context.getResources().getString(R.string.act_warning));
            return false;
        }
        if (!str.equals("711111111")) {
            return true;
        }
        Context context3 = this.context;
        WebAPIAsync.showMessageDialog(context3, context3.getResources().getString(R.string.act_wrong_phone), this.context.getResources().getString(R.string.act_warning));
        return false;
    }

    /**
     * Only the second flag has a visible effect: when true it enables the postpaid and prepaid
     * radios and makes the radio group INVISIBLE (4), which hides it but keeps its layout space.
     */
    private void setControlsEnabled(boolean z, boolean z2) {
        if (z2) {
            this.postpaidRadio.setEnabled(z2);
            this.prepaidRadio.setEnabled(z2);
            this.radioGroup.setVisibility(4);
        }
        String[] strArr = statusCodes;
        if (strArr == null) {
            return;
        }
        strArr[0].equals("0");
    }

    /**
     * Validates the phone number and starts the first offer load; the background thread does
     * nothing but hand the work back through the handler, so validation, dialogs and view updates
     * all run on the thread that created the handler.
     */
    private void sendSmsWithDelay() {
        // The no-argument Handler binds to the calling thread's looper, so the caller must run on
        // a looper thread; init, the only caller, is expected to run on the UI thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(0L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Because the runnable is posted rather than run inline, it executes after init
                // has returned and assigned the radio fields that restoreSelection then uses.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseOfferSBA.this.isValidPhone()) {
                            try {
                                String str = BaseOfferSBA.this.phoneNumber;
                                String string = BaseOfferSBA.this.context.getResources().getString(R.string.smstext_parser);
                                // Fields are joined with the smstext_parser resource as separator:
                                // token, the literal "*SEQUNCE*", the phone number, "027", "0" and
                                // the device info; restoreSelection receives this string together
                                // with the device id.
                                String str2 = WebAPIAsync.tokenKey + string + "*SEQUNCE*" + string + str + string + "027" + string + "0" + string + Crypto.getDeviceInfo(BaseOfferSBA.this.context);
                                BaseOfferSBA.this.restoreSelection(WebAPIAsync.deviceId, str2);
                            } catch (Exception e2) {
                                Context context = BaseOfferSBA.this.context;
                                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), BaseOfferSBA.this.context.getResources().getString(R.string.act_fail));
                                e2.printStackTrace();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Replaces the listener for every instance, because the field is static; the last caller wins.
     */
    public static void setResultListener(StatusCallback listener) {
        resultListener = listener;
    }

    /**
     * Clears the categories and recycler views before checking anything, so a number of the wrong
     * length leaves an empty list and skips the reload.
     */
    private void loadOffersByType(String newType) {
        categories.clear();
        offersRecycler.removeAllViews();
        if (this.phoneNumber.length() != WebServiceClient.loadMobileLength()) {
            return;
        }
        if (!this.offerType.equals(newType)) {
            this.offerType = newType;
        }
        // Fills the SQL template: "XXX" becomes the offer type, "YYYY" the quoted literal '1' and
        // "****" the service code; for example type "2" with service "71" replaces every XXX with
        // 2 and every **** with 71.
        String replace = context.getResources().getString(R.string.sql_offer_sbf).replace("XXX",this.offerType).replace("YYYY", "'1'").replace("****", this.serviceCode);
        loadOffersFromQuery(replace);
    }

    /**
     * Sets all three radios to the same enabled state; restoreSelection passes false to lock them.
     */
    private void setRadio(boolean pendingPayment) {
        postpaidRadio.setEnabled(pendingPayment);
        prepaidRadio.setEnabled(pendingPayment);
        sabanetRadio.setEnabled(pendingPayment);
    }

    /**
     * Builds a header of token, timestamp, the action name "CheckPaymentPrice" and the device
     * info, plus a body of service code, phone, amount, default-pay flag and offer id, all joined
     * by the smstext_parser separator S. With service 71, amount 500 and the box ticked, the body
     * reads 71 S phone S 500 S 1 S offerId.
     */
    private void checkPaymentPrice() {
        try {
            String string = this.context.getResources().getString(R.string.smstext_parser);

            String str = "0";
            this.defaultPayCheckBox.isChecked();
            String deviceId = WebAPIAsync.deviceId;
            String str2 = WebAPIAsync.tokenKey + string + WebAPIAsync.touchTimestamp() + string + "CheckPaymentPrice" + string + Crypto.getDeviceInfo(this.context);
            String str3 = this.serviceCode + string + this.phoneNumber + string + this.selectedAmount + string;

            if (defaultPayCheckBox.isChecked()) str = "1";

            // startPaymentBySms forwards only the header and the body, which become the last two
            // arguments to lookupPricing.
            startPaymentBySms(deviceId, str2, str3 + str + string + selectedOfferId);
        } catch (Exception e) {
            Context context = this.context;
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), this.context.getResources().getString(R.string.act_fail));
            e.printStackTrace();
        }
    }

    /**
     * Method 1 passes the prebuilt header and body to the price lookup and method 2 passes empty
     * strings; any other number leaves split empty, so reading split[0] throws. lookupPricing must
     * return at least three values, which are shown after the phone number in the confirmation
     * dialog.
     */
    public void startOfferPayment(int methodNumber, String str, String str2) {

        String[] split = new String[0];
        // Recharge.hasRate is cleared before each lookup, so no flag from an earlier lookup
        // carries over.
        Recharge.hasRate = false;
        if (methodNumber == 1) {
            String serviceCode = this.serviceCode;
            String str3 = defaultPayCheckBox.isChecked() ? "1" : "0";
            split = Recharge.lookupPricing(this.context, serviceCode, str3, this.selectedAmount, str, str2, this.selectedOfferId);
        } else if (methodNumber == 2) {
            split = Recharge.lookupPricing(this.context, this.serviceCode, defaultPayCheckBox.isChecked() ? "1" : "0", this.selectedAmount, "", "", this.selectedOfferId);
        }
        String str5 = split[0];
        String str6 = split[1];
        String str7 = split[2];
        String[] strArr = {this.phoneNumber, str5, str6, str7};
        String[] strArr2 = {" ", this.context.getResources().getString(R.string.act_rial)};
        Intent intent = new Intent(this.context, YMDialog.class);
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, which allows the activity to start from a context
        // that is not an Activity.
        intent.addFlags(268435456);
        intent.putExtra("message", strArr);
        intent.putExtra("TransId", this.serviceCode);
        intent.putExtra("checkAmount", true);
        intent.putExtra("Unites", strArr2);
        intent.putExtra("ServiceName", "باقات سبأ جنوب");
        intent.putExtra("bysms", true);
        this.context.startActivity(intent);
        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean z) {
                if (z) {
                    // realCost from the dialog becomes the paid amount sent in both submission
                    // paths.
                    BaseOfferSBA.this.paidAmount = YMDialog.realCost;
                    if (BaseOfferSBA.this.paidAmount == null || BaseOfferSBA.this.paidAmount.equals("")) {
                        BaseOfferSBA.this.paidAmount = "0.0";
                    }
                    // Option "2" submits online behind a progress indicator, option "1" sends the
                    // order as an SMS, and any other option does nothing.
                    if (YMDialog.smsOption.equals("2")) {

                        setControlsEnabled(false, false);
                        WebServiceClient.showProgress(BaseOfferSBA.this.context);
                        BaseOfferSBA.this.submitOffer();
                    } else if (YMDialog.smsOption.equals("1")) {
                        String string = BaseOfferSBA.this.context.getResources().getString(R.string.smstext_parser);
                        String str8 = WebAPIAsync.tokenKey + string + WebAPIAsync.touchTimestamp();
                        String str9 = (defaultPayCheckBox.isChecked() ? "1" : "0");
                        // SMS field order: token, timestamp, default flag, service code, phone,
                        // offer type, amount, offer id and paid amount, each separated by the
                        // parser string.
                        String str10 = str8 + string + str9 + string + BaseOfferSBA.this.serviceCode + string + BaseOfferSBA.this.phoneNumber + string + BaseOfferSBA.this.offerType + string + BaseOfferSBA.this.selectedAmount + string + BaseOfferSBA.this.selectedOfferId + string + BaseOfferSBA.this.paidAmount;
                        Recharge.sendRechargeSms(BaseOfferSBA.this.context, str10);
                    }
                } else {
                    // Declining re-enables the postpaid and prepaid radios and hides the radio
                    // group.
                    BaseOfferSBA.this.setControlsEnabled(false, true);
                }
            }
        });
    }

    /**
     * Replaces categories with a fresh builder list on the calling thread before the worker
     * starts, then queries on the worker and appends offers into that list, so card positions
     * always refer to the most recent load.
     */
    protected void loadOffersFromQuery(final String str) {
        final NcDatabaseHelper ncDatabaseHelper = WebServiceClient.repository;
        categories = new CategoryListBuilder().buildCategories("باقات سبأفون جنوب", serviceCode);
        new Thread() {
            @Override
            @SuppressLint({"Range"})
            public void run() {
                OfferCategory sbfCat;
                OfferCategory offerCategory = null;

                // A null cursor gets one retry with the template rebuilt from the current
                // offerType; if that is also null, a missing-database toast is posted to the main
                // looper.
                Cursor cursor = ncDatabaseHelper.runQuery(str);
                if (cursor == null) {
                    cursor = ncDatabaseHelper.runQuery(context.getResources().getString(R.string.sql_offer_sbf).replace("XXX",BaseOfferSBA.this.offerType).replace("YYYY", "'1'").replace("****", BaseOfferSBA.this.serviceCode));
                }

                try {
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                // A blank description is stored as ""; a null column makes trim()
                                // throw, and the outer catch then logs the error and abandons the
                                // whole load before the adapter is set.
                                String string = cursor.getString(cursor.getColumnIndex("Description")).trim().equals("") ? "" : cursor.getString(cursor.getColumnIndex("Description"));

                                sbfCat = null;
                                // Every category is compared, so when several share the row's
                                // CategoryType code the last match wins; rows with an empty
                                // CategoryType never match and drop to the fallback.
                                for (int i = 0; i < categories.size(); i++) {
                                    if (!cursor.getString(cursor.getColumnIndex("CategoryType")).equals("") && !cursor.getString(cursor.getColumnIndex("CategoryType")).isEmpty()) {
                                        if (categories.get(i).getCode().equals(cursor.getString(cursor.getColumnIndex("CategoryType")))) {
                                            sbfCat = categories.get(i);
                                            sbfCat.setColor(BaseOfferSBA.this.context.getResources().getColor(R.color.act_sbf));
                                        }
                                    }
                                }
                                // Offers without a matching category are collected under a shared fallback category
                                if (sbfCat == null) {
                                    if (offerCategory == null) {
                                        offerCategory = new OfferCategory();
                                        offerCategory.setCode("100");
                                        offerCategory.setName("غير مصنفه");
                                        offerCategory.products = new ArrayList<Product>();
                                        offerCategory.setColor(BaseOfferSBA.this.context.getResources().getColor(R.color.act_sbf));
                                    }
                                    sbfCat = offerCategory;
                                }

                                // The card listener later reads getCode, getOperatorName and
                                // getOperatorCode from these products as the offer id, name and
                                // price.
                                Product product = new Product(cursor.getString(cursor.getColumnIndex("CategoryOID")), cursor.getString(cursor.getColumnIndex("OfferName")), cursor.getString(cursor.getColumnIndex("CategoryPrice")), string, "", "", R.drawable.sabafon_logo, true);
                                sbfCat.products.add(product);
                            }

                            // The fallback category, with code "100", is appended only once and
                            // after all rows, so it always sits at the end of the list.
                            if (offerCategory != null) {
                                categories.add(offerCategory);
                            }
                        }
                        // Adapter setup must run on the UI thread, so it is posted to the
                        // recycler; the cast needs the context to be an Activity, otherwise the
                        // exception is only logged.
                        offersRecycler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    offersAdapter = new OfferAdapter((Activity) context, categories);
                                    offersRecycler.setLayoutManager(new LinearLayoutManager(context));
                                    // A maximum of zero recycled views for view type 0 means those
                                    // rows are never reused and are always rebuilt.
                                    offersRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
                                    offersRecycler.setAdapter(offersAdapter);
                                } catch (Exception e) {
                                    Log.v("RecycleExp", e.getMessage());
                                }
                            }
                        });
                        // Closing here is possible because the adapter reads categories, not the
                        // cursor.
                        cursor.close();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e2) {
                    Log.v("sbfExp", e2.getMessage());
                }
            }
        }.start();
    }

    /**
     * Sends the purchase as four strings: the session id, "UserID;" with the user oid, and
     * "UserToken;" and "OperationToken;" carrying the header and the body encrypted with
     * decryptKey. The action is AddSFADOfferDefault when the default-pay box is ticked and
     * AddSFADOffer otherwise.
     */
    public void submitOffer() {
        String string = this.context.getResources().getString(R.string.smstext_parser);
        String str = defaultPayCheckBox.isChecked() ? "AddSFADOfferDefault" : "AddSFADOffer";
        String[] strArr = new String[4];
        String str2 = WebAPIAsync.tokenKey + string + WebAPIAsync.touchTimestamp() + string + str + string + Crypto.getDeviceInfo(this.context);
        String str3 = this.phoneNumber + string + this.offerType + string + this.selectedOfferId + string + this.selectedAmount + string + this.paidAmount;
        strArr[0] = WebServiceClient.sessionId;
        strArr[1] = "UserID" + ";" + WebAPIAsync.oid;
        try {
            strArr[2] = "UserToken" + ";" + Crypto.encrypt(str2, WebAPIAsync.decryptKey);
            strArr[3] = "OperationToken" + ";" + Crypto.encrypt(str3, WebAPIAsync.decryptKey);
            this.webRequest = new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String str4) {
                }

                @Override
                public void onResult(String str4, String str5) {
                    WebServiceClient.dismissProgress();
                    // A reply whose first field is OK or HOLD, in any letter case, counts as
                    // success; otherwise "(field 1): field 2" is shown when at least three fields
                    // exist, or else the raw reply.
                    String[] split2 = str5.split(BaseOfferSBA.this.context.getResources().getString(R.string.smstext_parser));
                    if (!split2[0].toUpperCase().equals("OK") && !split2[0].toUpperCase().equals("HOLD")) {
                        if (split2.length >= 3) {
                            WebAPIAsync.showMessageDialog(BaseOfferSBA.this.context, "(" + split2[1] + "): " + split2[2], BaseOfferSBA.this.context.getResources().getString(R.string.act_fail));
                        } else {
                            Context context = BaseOfferSBA.this.context;
                            WebAPIAsync.showMessageDialog(context, str5, context.getResources().getString(R.string.act_fail));
                        }
                        BaseOfferSBA.this.setControlsEnabled(true, false);
                        return;
                    }
                    // On success the second field becomes both the global balance and operationId;
                    // a reply of S-separated "OK" and "1500" sets both to "1500", while a bare
                    // "OK" throws at this index.
                    WebAPIAsync.balance = split2[1];
                    BaseOfferSBA.this.operationId = WebAPIAsync.balance;
                    if (split2[0].toUpperCase().equals("HOLD")) {
                        BaseOfferSBA baseOfferSBA = BaseOfferSBA.this;
                        WebAPIAsync.showMessageDialog(baseOfferSBA.context, "العملية قيد التنفيذ", baseOfferSBA.context.getResources().getString(R.string.act_warning));
                    } else {
                        MediaPlayer create = MediaPlayer.create(BaseOfferSBA.this.context, R.raw.succ_op);
                        // The assignment inside the condition also stores the SoundVal setting in
                        // WebAPIAsync.soundEnabled; the success sound plays only when that setting
                        // is true.
                        if (WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal")) {
                            create.start();
                        } else {
                            create.stop();
                        }
                        Context context2 = BaseOfferSBA.this.context;
                        WebAPIAsync.showMessageDialog(context2, context2.getResources().getString(R.string.success_proc), BaseOfferSBA.this.context.getResources().getString(R.string.act_succes));
                    }
                    BaseOfferSBA.resultListener.onStatus(true, BaseOfferSBA.this.operationId);
                }

                // A cancelled request hides the progress indicator and shows the send-failure
                // dialog, without calling resultListener.
                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    Context context = BaseOfferSBA.this.context;
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), BaseOfferSBA.this.context.getResources().getString(R.string.act_fail));
                }
            });
            WebAPIAsync.actionName = strArr[0];
            this.webRequest.execute(strArr);
        } catch (Exception e) {
            // Encryption or request-setup failures hide the progress indicator and show the
            // exception message as a warning.
            WebServiceClient.dismissProgress();
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(this.context, e.getMessage(), this.context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Resets the offer type to "0", locks all three radios and reloads the offers; neither
     * argument is read.
     */
    public void restoreSelection(String str, String str2) {
        offerType = "0";
        // The offer type is always reset to "0", so none of the radio cases below apply
        String str5 = "0";
        // 65535 is the largest char value and matches none of the branches below, so the radio
        // states stay as they are unless a case assigns c.
        char c = 65535;
        switch (str5.hashCode()) {
            case 49:
                if (str5.equals("1")) {
                    c = 0;
                    break;
                }
                break;
            case 50:
                if (str5.equals("2")) {
                    c = 1;
                    break;
                }
                break;
            case 51:
                if (str5.equals("3")) {
                    c = 2;
                    break;
                }
                break;
        }
        if (c == 0) {
            postpaidRadio.setChecked(true);
            sabanetRadio.setChecked(false);
            prepaidRadio.setChecked(false);
        } else if (c == 1) {
            postpaidRadio.setChecked(false);
            sabanetRadio.setChecked(false);
            prepaidRadio.setChecked(true);
        } else if (c == 2) {
            postpaidRadio.setChecked(false);
            sabanetRadio.setChecked(true);
            prepaidRadio.setChecked(false);
        }
        // All radios are disabled before the reload, so the user cannot change the type while
        // these offers load.
        setRadio(false);
        String replace = this.context.getResources().getString(R.string.sql_offer_sbf).replace("XXX", this.offerType).replace("YYYY", "'1'").replace("****", this.serviceCode);
        loadOffersFromQuery(replace);
    }

    /**
     * Always takes the method 1 path, forwarding the header and body; the first argument is not
     * used.
     */
    public void startPaymentBySms(String str, String str2, String str3) {
        startOfferPayment(1, str2, str3);
    }

    /**
     * Must be called once after construction and before any other method: it stores the phone and
     * customer id, creates empty lists and binds every view the other methods use.
     */
    public void init(Context context,String phone,String custId){
        this.context = context;
        phoneNumber = phone;
        customerId = custId;
        started = true;
        pending = false;

        this.categories = new ArrayList<OfferCategory >();
        this.offerItems = new ArrayList<>();
        offersRecycler = findViewById(R.id.sba_Parent_recycler);
        offersLayout = findViewById(R.id.lyt_offers);
        dataLabel = findViewById(R.id.lbl_data2);
        defaultPayCheckBox = findViewById(R.id.chk_pay_default);
        if (phoneNumber.length() == WebServiceClient.loadMobileLength()) {
            // Commas are stripped before parsing, so a balance of "1,250.5" becomes 1250.5, which
            // is at least 10 and starts validation and loading; below 10 the wrong-balance dialog
            // appears only while a network is connected.
            if (Double.parseDouble(WebAPIAsync.balance.replace(",", "")) >= 10.0d) {
                sendSmsWithDelay();
            } else if (WebServiceClient.isActiveNetworkConnected(context)) {
                Context ctx = this.context;
                WebAPIAsync.showMessageDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), this.context.getResources().getString(R.string.act_fail));
            }
        }

        radioGroup = findViewById(R.id.radio_Group);
        prepaidRadio = findViewById(R.id.rdo_prepid);
        // Each radio sets offerType before calling loadOffersByType, so the SQL uses the new type:
        // prepaid "2", postpaid "1" and the third radio "3". The offers layout is then made
        // visible.
        prepaidRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                offerType = "2";
                loadOffersByType(offerType);
                prepaidRadio.setChecked(true);

                offersLayout.setVisibility(View.VISIBLE);
            }
        });

        postpaidRadio = findViewById(R.id.rdo_pstpid);
        postpaidRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                offerType = "1";
                loadOffersByType(offerType);
                postpaidRadio.setChecked(true);

                offersLayout.setVisibility(View.VISIBLE);
            }
        });

        sabanetRadio = findViewById(R.id.rdo_sabanet);
        sabanetRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                offerType = "3";
                loadOffersByType(offerType);
                sabanetRadio.setChecked(true);

                offersLayout.setVisibility(View.VISIBLE);
            }
        });

        setControlsEnabled(true, false);

        // The card callback gives catPosition as the index into categories and position as the
        // index into that category's products.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {
            @Override
            public void onCardClick(int position,int catPosition) {
                try {
                    selectedOfferId = categories.get(catPosition).getProducts().get(position).getCode();
                    selectedOfferName = categories.get(catPosition).getProducts().get(position).getOperatorName().trim();
                    selectedAmount = categories.get(catPosition).getProducts().get(position).getOperatorCode().replace(",", "");
                    // Both values are compared without commas; an amount of "1,000" becomes 1000,
                    // which exceeds a balance of "500", so the wrong-balance dialog appears
                    // instead of the price check.
                    if (Double.parseDouble(selectedAmount.replace(",", "")) > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {

                        Context context = BaseOfferSBA.this.context;
                        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_balance), BaseOfferSBA.this.context.getResources().getString(R.string.act_fail));
                    } else {
                        BaseOfferSBA.this.checkPaymentPrice();
                    }
                } catch (Exception e) {
                    Log.v("CardExp", e.getMessage());
                }
            }

            @Override
            public void onRenewClick(int position,int catPosition) { }

            @Override
            public void onRemoveClick(int position,int catPosition) {}
        });
    }

    /**
     * Clears the selection and phone number; with an empty number, later radio taps clear the list
     * but skip loading until init supplies a new number. The postpaid, prepaid and third radios
     * are all disabled.
     */
    public void resetView() {
        setControlsEnabled(true, false);
        this.dataLabel.setText("");
        pendingText = "";
        phoneNumber = "";
        statusCodes = null;
        selectedOfferId = "";
        selectedOfferName = "";
        selectedAmount = "";
        offerType = "0";
        selectedOption = "0";
        this.offersLayout.setVisibility(View.VISIBLE);
        this.prepaidRadio.setChecked(false);
        this.postpaidRadio.setChecked(false);
        this.postpaidRadio.setEnabled(false);
        this.prepaidRadio.setEnabled(false);
        this.sabanetRadio.setEnabled(false);
        categories.clear();
        this.offersRecycler.removeAllViews();
        this.offersRecycler.startLayoutAnimation();
        categories.clear();
    }
}
