/*
 * Shows recharge offers from the local database for one phone number and charges the chosen offer
 * after a confirmation dialog, either through an encrypted web request or through an SMS. The flow
 * starts in initialize, which binds the views and, for a valid number, loads offers into a
 * two-column grid. A card click stores the chosen offer and calls sendPayment, which passes
 * through startPayment, confirmDuplicatePayment and sendSmsPayment to openPaymentDialog. The
 * YMDialog result then runs doPayment or sends the recharge SMS. A successful doPayment records
 * the transaction and updates the shared balance, and its success dialog can call fetchReceipt to
 * open the receipt. State is shared through static fields here and on WebAPIAsync,
 * WebServiceClient, YMDialog and RepViewerActivity.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;
import app.model.Product;
import app.model.Recharge;
import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

import java.util.ArrayList;

/**
 * The constructor only inflates the layout. The child views, the offer list and the database are
 * bound in initialize, so initialize must run before reset, the click paths or any payment method.
 */
public class BasePaySBA extends LinearLayout  {

    /* Declaration Of Important Parameters */
    public static Context currentContext;
    /**
     * Bound in initialize; loadOffers gives it a fresh adapter and a two-column grid each time it
     * runs.
     */
    private RecyclerView offersRecycler;
    /**
     * Backing list for the adapter. loadOffers appends to it on a worker thread, the card-click
     * listener indexes it by position, and reset clears it.
     */
    private ArrayList<Product> items;
    /**
     * Rebuilt on the UI thread at the end of every loadOffers run.
     */
    private ClickListenerRegistry adapter;
    protected androidx.appcompat.app.AppCompatDelegate delegate;
    public View rootView;
    /**
     * Filled from the clicked Product: the id from getCode, the amount from getOperatorCode with
     * commas removed, and categoryName from getCurrency. openPaymentDialog later copies
     * selectedAmount into paymentType.
     */
    public String selectedOfferId, selectedAmount, categoryName;
    public String selectedOfferName;
    /**
     * Every token sends "0" in place of an empty promo code, so reset setting it to "0" sends the
     * same value.
     */
    private String promoCode = "";
    /**
     * Leads every operation token and SMS text. Its value also decides, in initialize, whether the
     * query button and the online layout are hidden.
     */
    String transactionType = "70";
    /**
     * Set from YMDialog.realCost after confirmation, using "0.0" when that is empty. It is the
     * last field of both the doPayment token and the recharge SMS.
     */
    private String balanceAfter = "0";
    /**
     * openPaymentDialog overwrites it with selectedAmount, and the SMS branch overwrites it again
     * with categoryName.
     */
    private String paymentType = "0";
    /**
     * validatePhoneNumber expects exactly nine characters. updateOperatorCode needs at least two,
     * because it takes a substring without checking the length.
     */
    public String phoneNumber = "";
    /**
     * Set by initialize and forwarded by sendPayment as startPayment's second argument.
     */
    public String pendingSmsText = "";
    /**
     * Static, so all instances share it; reset clears it.
     */
    public static String pendingCode = "";
    Button queryButton;
    /**
     * Static and set through setCallback. showSuccess calls it without a null check, so it must be
     * set before any payment succeeds.
     */
    private static ValueCallback callback;

    /* Declaration Of Local Parameters */
    private String operationId, operatorCode = "0";
    /**
     * If duplicateCheckFlag is "1", the duplicate prompt is always shown. operationToken holds the
     * third field of the last OK or HOLD reply from doPayment, and fetchReceipt sends it.
     */
    private String receiptCode, duplicateCheckFlag = "0", operationToken;
    private boolean paymentStarted = false;
    /* Using Real Database To Hold It On Device */
    private NcDatabaseHelper database;
    private Cursor cursor = null;

    LinearLayout onlineLayout, tableLayout;
    /**
     * Its checked state chooses the DoAnyPaymentDefault action over DoAnyPayment. It also supplies
     * the "1"/"0" flag for the pricing lookup, the tokens and the SMS text.
     */
    private CheckBox defaultCheckBox;

    /**
     * Becomes true once initialize has run.
     */
    public boolean initialized = false;
    boolean balanceChecked = false;


    /**
     * The layout is inflated with no parent and added as the only child, so later findViewById
     * calls search inside it. operationId starts at "0" until a payment reply replaces it.
     */
    public BasePaySBA(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The field is static, so each new instance replaces the context that every other instance
        // uses.
        currentContext = context;

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.activity_base_pay, null);
        addView(rootView);
        operationId = "0";

    }

    /**
     * Called from the card click after its own balance check. It checks the amount and the balance
     * again, then builds the strings for the payment chain.
     */
    private void sendPayment() {
        // An empty or blank amount skips all parsing and shows the wrong-amount warning.
        if (!selectedAmount.isEmpty() && !selectedAmount.trim().equals("")) {
            // The parsing here and below sits outside the try. A non-numeric amount or balance
            // therefore throws up to the card-click listener, which logs it.
            double price = Double.parseDouble(selectedAmount) * 1;
            double balanceNumber = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));

            // The balance has its thousands commas removed first. For example, "1,250.5" becomes
            // 1250.5; with a price of 1000 that leaves 250.5, which is at least 0, so the payment
            // goes ahead.
            if ((balanceNumber - price) >= 0) {
                try {

                    String separator = currentContext.getResources().getString(R.string.smstext_parser);
                    // Send the user info first

                    String fullUserToken = WebAPIAsync.tokenKey + separator + "*SEQUNCE*" + separator + phoneNumber + separator + selectedAmount + separator + Crypto.getDeviceInfo(currentContext) + separator + promoCode;
                    // This local shadows the operationToken field, so the field keeps the value
                    // from the last doPayment reply.
                    String operationToken = WebAPIAsync.tokenKey + separator + WebAPIAsync.touchTimestamp() + separator + "CheckPaymentPrice" + separator + Crypto.getDeviceInfo(currentContext);
                    // Fields in order: transaction type, phone number, payment type, default flag,
                    // a single space, and the promo code or "0".
                    String operationData = transactionType + separator + phoneNumber + separator + paymentType + separator + (defaultCheckBox.isChecked() ? "1" : "0") + separator + " " + separator + (promoCode.equals("") ? "0" : promoCode);
                    // The first argument stops at startPayment. The last two strings reach
                    // openPaymentDialog as its category and item codes for the pricing lookup.
                    startPayment(fullUserToken, pendingSmsText, operationToken, operationData);
                } catch (Exception e) {
                    // A failure while building or sending shows the send-failed dialog and also
                    // toasts the raw exception message.
                    WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_sendsmsfail), currentContext.getResources().getString(R.string.act_fail));
                    Toast.makeText(currentContext, e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    return;
                }
            } else {
                WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_balance), currentContext.getResources().getString(R.string.act_fail));
            }

        } else {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_amount), currentContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Checks run in order and stop at the first failure. For "715551234": the length is 9, it does
     * not start "7786", it starts with "7", it is not one of the four repeated numbers, and it
     * starts "71", so offers for "70" are loaded and the method returns true. "731234567" also
     * returns true, but no offers are loaded.
     */
    private boolean validatePhoneNumber() {
        // Each rejection shows a warning dialog and returns false. The four-character substring
        // below is only reached once the length is known to be 9.
        if (phoneNumber.isEmpty() || phoneNumber.trim().equals("") || phoneNumber.length() != 9) {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_phone),
                    currentContext.getResources().getString(R.string.act_warning));
            return false;
        } else if (phoneNumber.substring(0, 4).equals("7786")) {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_charging_number_alert),
                    currentContext.getResources().getString(R.string.act_warning));
            return false;
        } else if (!phoneNumber.substring(0, 1).equals("7") || phoneNumber.equals("777777777") || phoneNumber.equals("733333333") || phoneNumber.equals("711111111") || phoneNumber.equals("700000000")) {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_phone), currentContext.getResources().getString(R.string.act_warning));
            return false;
        } else if (phoneNumber.substring(0, 2).equals("71")) {
            showOffers(true, "70");
            return true;
        } else return true;
    }

    /**
     * Runs on each checkbox click. A number starting "71" gives operator code "70"; any other
     * number gives "0".
     */
    private void updateOperatorCode() {
        switch (phoneNumber.substring(0, 2)) {
            case "71":
                operatorCode = "70";
                return;
            default:
                operatorCode = "0";
                return;
        }
    }

    /**
     * Asks for confirmation when the flag is "1" or when getDailyAmount returns a non-empty string
     * for this number and type "1", the same type doPayment records with saveDailyTransaction. Yes
     * continues exactly as the no-prompt branch does; No drops the payment.
     */
    private void confirmDuplicatePayment(final String smsCode, boolean showDialog, final String firstSmsText, final String secondSmsText) {

        if (duplicateCheckFlag.equals("1") || !database.getDailyAmount(phoneNumber, "1", true).equals("")) {

            // The ContextThemeWrapper applies the private alert style to the dialog.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(currentContext, R.style.AlertDialogPrivate), 0);
            alertDialog.setTitle(currentContext.getResources().getString(R.string.act_important_warning));
            alertDialog.setMessage(currentContext.getResources().getString(R.string.lyt_doublcate_alert) + currentContext.getResources().getString(R.string.act_qMark));
            alertDialog.setPositiveButton(currentContext.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    sendSmsPayment(WebAPIAsync.deviceId, firstSmsText, secondSmsText);
                }
            });
            alertDialog.setNegativeButton(currentContext.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.create();
            // The dialog cannot be cancelled, so the user has to press Yes or No.
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {

            sendSmsPayment(WebAPIAsync.deviceId, firstSmsText, secondSmsText);
        }
    }


    /**
     * Reorders sendPayment's arguments for confirmDuplicatePayment and always passes showDialog as
     * true.
     */
    private void startPayment(String firstSmsText, String pendingSmsText, String firstToken, String secondToken) {
        confirmDuplicatePayment(pendingSmsText, true, firstToken, secondToken);
    }


    /**
     * Runs from the success dialog's print button. It sends a "GetReciet" request with the user
     * token and the stored operationToken, each encrypted with decryptKey and given its key
     * prefix, and opens the returned receipt.
     */
    private void fetchReceipt() {
        String separator = currentContext.getResources().getString(R.string.smstext_parser);
        // Send the user info first
        String fullUserToken = WebAPIAsync.tokenKey + separator + WebAPIAsync.touchTimestamp() + separator + "GetReciet" + separator + Crypto.getDeviceInfo(currentContext);
        String fullOperationToken = operationToken;

        String[] parameters = new String[4];
        parameters[0] = WebServiceClient.sessionId;
        parameters[1] = "UserID;" + WebAPIAsync.oid;

        try {
            parameters[2] = "UserToken;" + Crypto.encrypt(fullUserToken, WebAPIAsync.decryptKey);
            parameters[3] = "OperationToken;" + Crypto.encrypt(fullOperationToken, WebAPIAsync.decryptKey);


            AsyncTask<String, Integer, String> asyncTask = (AsyncTask<String, Integer, String>)
                    new WebAPIAsync(new WebListener() {

                        @Override
                        public void onResult(String name, String result) {

                            WebServiceClient.dismissProgress();

                            // A reply is split after its first three characters. For "OK#<html>",
                            // the action is "OK#" and the report is "<html>". A reply shorter than
                            // three characters is kept whole and shown as a failure.
                            String actionId = result.length() >= 3 ? result.substring(0, 3) : result;
                            String operationReport = result.length() >= 3 ? result.substring(3, result.length()) : "";
                            if (actionId.toUpperCase().equals("OK#")) {

                                // When the web-view package is allowed, the report is passed
                                // through resolveValue and ready is set to true. Otherwise the raw
                                // report is stored and ready is false.
                                if (ImageUtils.isAllowed(currentContext, "com.google.android.webview")) {
                                    RepViewerActivity.ready = true;
                                    RepViewerActivity.reportHtml = ImageUtils.resolveValue(currentContext, operationReport, "bond");
                                } else {
                                    RepViewerActivity.ready = false;
                                    RepViewerActivity.reportHtml = operationReport;
                                }
                                // RepViewerActivity reads these static fields, so they are set
                                // before startActivity.
                                RepViewerActivity.reportTitle = currentContext.getResources().getString(R.string.act_oper_print);

                                Intent i = new Intent(currentContext, RepViewerActivity.class);
                                currentContext.startActivity(i);

                            } else {
                                WebAPIAsync.showMessageDialog(currentContext, result, currentContext.getResources().getString(R.string.act_fail));
                            }
                        }

                        @Override
                        public void onStart2(String message) {

                        }

                        @Override
                        public void onCancel2() {

                        }
                    });

            // actionName is set before execute and receives the session id.
            WebAPIAsync.actionName = parameters[0];

            asyncTask.execute(parameters);

        } catch (Exception e) {
            e.printStackTrace();

            WebAPIAsync.showMessageDialog(currentContext, e.getMessage(), currentContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Only a true argument acts: it shows the table and loads offers. With false the view is left
     * as it is.
     */
    private void showOffers(boolean showOffers, String transactionType) {
        int visibility = (showOffers ? View.VISIBLE : View.GONE);

        if (showOffers) {
            tableLayout.setVisibility(visibility);
            loadOffers(transactionType);
        }
    }

    public static void setCallback(ValueCallback cb) {
        callback = cb;
    }

    /**
     * Reports operationId to the callback first. The dialog's confirm button dismisses it and
     * fetches the receipt. Cancel dismisses it only when withSms is true. The print label is empty
     * when showPrintButton is false.
     */
    private void showSuccess(boolean showPrintButton, final boolean withSms) {
        callback.onPrice(operationId);

        DialogHelper.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean cancel) {
                if (cancel) {
                    if (withSms) {
                        DialogHelper.dismissDialog();
                    }
                } else {
                    DialogHelper.dismissDialog();
                    fetchReceipt();
                }
            }
        });
        final MediaPlayer soundPlay = MediaPlayer.create(currentContext, R.raw.succ_op);
        // The sound setting is read again from storage on every success and copied to the shared
        // flag.
        WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
        if (WebAPIAsync.soundEnabled) {
            soundPlay.start();
        } else {
            soundPlay.stop();
        }
        // The message shows WebAPIAsync.balance, which doPayment has just replaced with the
        // reply's second field.
        DialogHelper.showDialog(currentContext, currentContext.getResources().getString(R.string.success_proc) + "\n" +
                currentContext.getResources().getString(R.string.act_balace) + " " +
                WebAPIAsync.balance + " " + currentContext.getResources().getString(R.string.act_rial), currentContext.getResources().getString(R.string.act_succes),
                currentContext.getResources().getString(R.string.act_ok), (showPrintButton ? currentContext.getResources().getString(R.string.act_oper_print) : ""));
    }


    /**
     * type must be 1 or 2. Any other value leaves pricingData empty, and reading index 0 below
     * throws.
     */
    public void openPaymentDialog(int type, String categoryCode, String itemCode) {
        String[] pricingData = new String[0];
        String categoryOid = selectedOfferId;
        paymentType = selectedAmount;
        // Cleared before every lookup.
        Recharge.hasRate = false;

        if (type == 1)
            pricingData = Recharge.lookupPricing(currentContext, transactionType, (defaultCheckBox.isChecked() ? "1" : "0"), paymentType, categoryCode, itemCode, categoryOid);
        else if (type == 2)
            pricingData = Recharge.lookupPricing(currentContext, transactionType, (defaultCheckBox.isChecked() ? "1" : "0"), paymentType, "", "", categoryOid);
        // The lookup must return at least three entries: category cost, actual cost and affiliate
        // cost, in that order.
        String categoryCost = pricingData[0];
        String actualCost = pricingData[1];
        String affiliateCost = pricingData[2];

        String[] SMSBody = new String[]{phoneNumber, categoryCost, actualCost, affiliateCost};
        String[] unites = new String[]{"وحدة", currentContext.getResources().getString(R.string.act_rial)};

        Intent i = new Intent(currentContext, YMDialog.class);
        // NEW_TASK lets the activity start from a context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("message", SMSBody);
        i.putExtra("checkAmount", true);

        i.putExtra("TransId", transactionType);
        i.putExtra("Unites", unites);
        i.putExtra("ServiceName", "رصيد جنوب");
        i.putExtra("bysms", true);
        currentContext.startActivity(i);


        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean sentOrCanceled) {
                // Only a true result acts. smsOption "2" pays online behind a progress dialog, "1"
                // sends the recharge SMS, and any other value does nothing.
                if (sentOrCanceled) {
                    balanceAfter = YMDialog.realCost;
                    // An empty realCost becomes "0.0" so the last token field is never blank.
                    if (balanceAfter.equals("") || balanceAfter == null) {
                        balanceAfter = "0.0";
                    }

                    if (YMDialog.smsOption.equals("2")) {
                        // Via Data
                        WebServiceClient.showProgress(currentContext);
                        doPayment();
                    } else if (YMDialog.smsOption.equals("1")) {
                        // Via SMS
                        paymentType = categoryName;
                        // This text uses "#" as its separator instead of the resource separator.
                        // Fields in order: token key, timestamp, default flag, transaction type,
                        // phone, category name, promo or "0", and balance after.
                        String responseText = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#" + (defaultCheckBox.isChecked() ? "1" : "0") + "#" + transactionType + "#" + phoneNumber + "#" +
                                paymentType + "#" + (promoCode.equals("") ? "0" : promoCode) + "#" + balanceAfter;
                        Recharge.sendRechargeSms(currentContext, responseText);
                    }
                }
            }
        });
    }


    /**
     * Replaces "****" in the SQL resource with the given id, for example "70", and runs the query
     * on a new thread. Each row becomes a Product with a trimmed label, a price with commas
     * removed and the logo. Rows are appended without clearing items, so a second call without
     * reset duplicates the offers.
     */
    protected void loadOffers(String mentionedOID) {
        final NcDatabaseHelper db = WebServiceClient.repository;
        final String query = currentContext.getResources().getString(R.string.sql_get_list_code).replace("****", mentionedOID);

        Thread t = new Thread() {
            @Override
            @SuppressLint("Range")
            public void run() {
                try {
                    Cursor c = db.runQuery(query);

                    if (c != null && c.getCount() > 0) {
                        try {

                            if (c.getCount() > 0) {

                                while (c.moveToNext()) {

                                    final Product itemC = new Product(String.valueOf(c.getInt(c.getColumnIndex("CategoryOID"))),
                                            c.getString(c.getColumnIndex("ItemLabel")).trim(), c.getString(c.getColumnIndex("CategoryPrice")).replace(",", ""), "", "",
                                            c.getString(c.getColumnIndex("ActualCategoryPrice")), R.drawable.sabafon_logo, true);
                                    items.add(itemC);
                                }

                                // Views can only be touched on the UI thread, so the adapter and
                                // grid are set through post after all rows are read.
                                offersRecycler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            adapter = new ClickListenerRegistry(0, items);

                                            offersRecycler.setLayoutManager(new GridLayoutManager(currentContext, 2));
                                            offersRecycler.setAdapter(adapter);
                                        } catch (Exception e) {
                                            Log.v("RecycleExp", e.getMessage());
                                        }
                                    }
                                });

                            }
                        } catch (Exception ex) {
                            Log.v("ExpSbA", ex.getMessage());

                        }
                        // The cursor is closed here, and only on the path where it held rows.
                        c.close();
                    } else {

                        // A null or empty result toasts the missing-database message through the
                        // main looper, because this code runs on a worker thread.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(currentContext, currentContext.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();

                            }
                        });
                    }


                } catch (Exception d) {

                }
            }
        };
        t.start();
    }

    /**
     * Sends the payment request. The operation token holds the transaction type, phone,
     * paymentType, "0", the offer id, the promo or "0", and balanceAfter. The action depends on
     * the checkbox.
     */
    public void doPayment() {
        String separator = currentContext.getResources().getString(R.string.smstext_parser);
        String action = defaultCheckBox.isChecked() ? "DoAnyPaymentDefault" : "DoAnyPayment";
        String categoryOid = selectedOfferId;
        // Send the user info first
        String fullUserToken = WebAPIAsync.tokenKey + separator + WebAPIAsync.touchTimestamp() + separator + action + separator + Crypto.getDeviceInfo(currentContext);
        String fullOperationToken = transactionType + separator + phoneNumber + separator + paymentType + separator + "0" + separator +
                categoryOid + separator + (promoCode.equals("") ? "0" : promoCode) + separator + balanceAfter;
        String[] parameters = new String[4];
        parameters[0] = WebServiceClient.sessionId;

        parameters[1] = "UserID;" + WebAPIAsync.oid;

        try {
            parameters[2] = "UserToken;" + Crypto.encrypt(fullUserToken, WebAPIAsync.decryptKey);
            parameters[3] = "OperationToken;" + Crypto.encrypt(fullOperationToken, WebAPIAsync.decryptKey);


            AsyncTask<String, Integer, String> asyncTask = (AsyncTask<String, Integer, String>)
                    new WebAPIAsync(new WebListener() {

                        @Override
                        public void onResult(String name, String result) {
                            WebServiceClient.dismissProgress();

                            // The reply is split on the resource separator. Its first field is the
                            // status.
                            String[] data = result.split(currentContext.getResources().getString(R.string.smstext_parser));

                            if (!data[0].toUpperCase().equals("OK") && !data[0].toUpperCase().equals("HOLD")) {
                                // A failure with at least three fields is shown as "(code):
                                // message". For example, ["ERR","12","Low balance"] shows "(12):
                                // Low balance". Shorter failures show the whole reply.
                                if (data.length >= 3) {
                                    WebAPIAsync.showMessageDialog(currentContext, "(" + data[1] + "): " + data[2], currentContext.getResources().getString(R.string.act_fail));
                                } else {
                                    WebAPIAsync.showMessageDialog(currentContext, result, currentContext.getResources().getString(R.string.act_fail));
                                }
                            } else {
                                database.saveDailyTransaction(phoneNumber, "1", selectedAmount);
                                // An OK or HOLD reply must have at least two fields. The second
                                // becomes both the operation id and the shared balance.
                                operationId = WebAPIAsync.balance = data[1];
                                if (data[0].toUpperCase().equals("HOLD"))
                                    WebAPIAsync.showMessageDialog(currentContext, "العملية قيد التنفيذ", currentContext.getResources().getString(R.string.act_warning));
                                else {
                                    showSuccess(true, true);
                                }
                                // Although this runs after showSuccess, fetchReceipt only runs on
                                // a later button press, so it sees the updated token.
                                if (data.length > 2)
                                    operationToken = data[2];
                                else
                                    operationToken = "";

                            }
                        }

                        @Override
                        public void onStart2(String message) {

                        }

                        @Override
                        public void onCancel2() {
                            // A cancelled request closes the progress dialog and shows the
                            // send-failed message.
                            WebServiceClient.dismissProgress();
                            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_sendsmsfail), currentContext.getResources().getString(R.string.act_fail));

                        }
                    });

            WebAPIAsync.actionName = parameters[0];

            asyncTask.execute(parameters);

        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(currentContext, e.getMessage(), currentContext.getResources().getString(R.string.act_warning));
        }
    }


    /**
     * Always uses pricing type 1, with smsToSend and pendingName as the category and item codes.
     */
    public void sendSmsPayment(String mobileNumber, String smsToSend, String pendingName) {

        openPaymentDialog(1, smsToSend, pendingName);

    }


    /**
     * Stores the number and text, then binds the views and listeners. If the number has nine
     * characters and the balance is at least 10, it validates right away, which may load offers. A
     * balance of "9.5" shows the wrong-balance dialog instead.
     */
    public void initialize(Context context, String mobileNumber, String pendingName) {
        currentContext = context;
        phoneNumber = mobileNumber;
        pendingSmsText = pendingName;
        initialized = true;
        /* Specifying Database On Device */
        database = WebServiceClient.repository;

        offersRecycler = (RecyclerView) findViewById(R.id.offer_pay_recycler_view);
        items = new ArrayList<Product>();
        /* Connecting Controls from Layout Page */
        onlineLayout = (LinearLayout) findViewById(R.id.Online);
        tableLayout = (LinearLayout) findViewById(R.id.table_layout);
        tableLayout.setVisibility(View.VISIBLE);
        queryButton = (Button) findViewById(R.id.Btnquery);
        if (transactionType.equals("70")) {
            queryButton.setVisibility(View.GONE);// Sabafon
            onlineLayout.setVisibility(View.GONE);
        }

        // The listener is registered through a static setter on ClickListenerRegistry, not on this
        // instance's adapter.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {

            @Override
            public void onCardClick(int position, int viewType) {
                try {
                    selectedOfferId = items.get(position).getCode();
                    selectedOfferName = items.get(position).getOperatorName().trim();
                    selectedAmount = items.get(position).getOperatorCode().replace(",", "");
                    categoryName = items.get(position).getCurrency();
                    // A quick check before sendPayment. For example, an amount of 1000 against a
                    // balance of "800" shows the wrong-balance dialog. Parse errors and bad
                    // positions are caught and logged under "CardExp".
                    if (Double.parseDouble(selectedAmount.replace(",", "")) > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {

                        WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_balance), currentContext.getResources().getString(R.string.act_fail));
                    } else
                        sendPayment();
                } catch (Exception ex) {
                    Log.v("CardExp", ex.getMessage());
                }


            }

            @Override
            public void onRenewClick(int position, int viewType) {

            }

            @Override
            public void onRemoveClick(int position, int viewType) {

            }
        });

        // The checkbox is bound here, before any card can be clicked. sendPayment,
        // openPaymentDialog and doPayment all read it.
        defaultCheckBox = (CheckBox) findViewById(R.id.chk_pay_default);
        defaultCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOperatorCode();
            }
        });

        if (phoneNumber.length() == 9) {
            if (Double.parseDouble(WebAPIAsync.balance.replace(",", "")) >= 10) {
                validatePhoneNumber();
            } else {
                WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_balance),
                        currentContext.getResources().getString(R.string.act_fail));
            }
        }
    }


    /**
     * Clears the number, the tokens and the offer list for the next use. showOffers(false, "")
     * leaves visibility unchanged, so the table stays as it was.
     */
    public void reset() {
        phoneNumber = "";
        promoCode = "0";
        paymentType = "0";
        operationToken = "";
        receiptCode = "0";
        pendingCode = "";
        duplicateCheckFlag = "0";
        defaultCheckBox.setChecked(false);
        categoryName = "";
        showOffers(false, "");
        offersRecycler.removeAllViews();
        items.clear();
        // Restart the layout animation
        offersRecycler.startLayoutAnimation();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }

}
