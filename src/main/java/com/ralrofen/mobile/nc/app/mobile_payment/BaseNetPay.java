/*
 * Shows a payment screen for one account number: the user queries the account, sees its details
 * and offers, enters an amount, and pays either online through an encrypted web call or by SMS.
 * init finds the views and wires the listeners, so it must run before any other method. The query
 * path runs from the query button or init through checkBalanceThenQuery and scheduleQuery to
 * queryBalance, whose callback fills the labels, the minimum amount and the offer list. The pay
 * path runs from payWithConfirm or payBySms to startPayment, then through YMDialog's result to
 * doPayment or an SMS. State is shared through static fields here and through WebAPIAsync statics
 * such as balance and tokenKey.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util2.ConfirmListener;
import app.util2.CurrencyFormatter;
import app.util2.DialogHelper;
import app.model.Product;
import app.model.Recharge;
import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

import java.util.ArrayList;

public class BaseNetPay extends LinearLayout {

    private EditText amountInput;
    private CheckBox defaultPaymentCheck;
    private TextView dataLabel1;
    private TextView dataLabel2;
    private TextView dataLabel3;
    private TextView titleLabel1;
    private TextView titleLabel2;
    private TextView titleLabel3;
    private TextView formattedAmountLabel;
    private Button payButton;
    private Button smsPayButton;
    private Button queryButton;
    private WebAPIAsync balanceTask;
    /**
     * Starts empty and is set to "025" only in init; every branch between transaction code 12 and
     * 11, and between daily keys "11" and "1", is chosen by it.
     */
    private String serviceCode = "";
    /**
     * Third separator-delimited part of a successful doPayment response; requestReceipt sends it
     * back as the operation token.
     */
    private String receiptToken;
    LinearLayout onlineLayout;
    /**
     * Minimum payment taken from the last query; 0 means the payment checks fall back to a system
     * parameter instead.
     */
    private double minAmount = 0;
    private String phoneNumber = "";
    private String currentBalance = "0";
    private String queryExtra = "";
    public boolean processing = false;
    /**
     * Set after scheduleQuery sends a query, and makes later scheduleQuery calls do nothing; the
     * query button, showSmsMode, reset and one init branch clear it.
     */
    public boolean queried = false;
    public String sourceValue;
    public boolean initialized = false;
    /**
     * Cost returned by YMDialog, sent as the last field of the payment tokens; an empty or null
     * value becomes "0.0".
     */
    private String feeAmount = "0";
    public View contentView;
    /**
     * Static, so the last constructed or initialized instance sets the context that every instance
     * uses for resources, dialogs and activity starts.
     */
    public static Context currentContext;
    private RecyclerView offersRecycler;
    private ClickListenerRegistry offerAdapter;
    private ArrayList<Product> offers;
    public String extraData;
    private String amountText = "0";
    public static String selectedService;
    /**
     * Static codes shared between startPayment, the checkbox listener and doPayment; 12 goes with
     * service code 025 and 11 with any other code.
     */
    static String transId = "0";
    static String paymentCode = "0";
    /**
     * Static listener that receives the new balance text; it is called without a null check, so
     * setBalanceListener must run before any payment or query finishes.
     */
    private static TextCallback balanceListener;

    /**
     * Inflates the screen layout without a parent and then adds it as the only child; the view
     * fields stay null until init runs.
     */
    public BaseNetPay(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater in = LayoutInflater.from(getContext());
        contentView = in.inflate(R.layout.activity_base_telepay, null);
        currentContext = context;
        addView(contentView);
    }

    /**
     * Checks the phone, the amount, the balance and the minimum in that order, and on any failure
     * re-enables the input through setButtonsEnabled before returning.
     */
    private void payWithConfirm() {
        if (!isValidPhone()) {
            setButtonsEnabled(true, true);
            return;
        }

        amountText = amountInput.getText().toString();
        if (amountText.isEmpty() || amountText.trim().equals("")) {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_amount), currentContext.getResources().getString(R.string.act_warning));
            setButtonsEnabled(true, true);
            return;
        }

        // A minimum of 0 means no query has set one, so the system parameter for the service is
        // used, with "10" as its default.
        String itemMin = minAmount == 0 ? WebServiceClient.repository.getSysParamOr(serviceCode.equals("025") ? "MinmumADSLCollectAmount" : "MinmumLLCollectAmount", "10") : String.valueOf(minAmount);

        double enteredAmount = Double.parseDouble(amountText);
        // The shared balance may contain thousands separators, so commas are removed before
        // parsing; for example "1,250.5" becomes 1250.5, and an amount of 2000 then fails the
        // balance check.
        double balance = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
        if ((balance - enteredAmount) < 0) {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_balance), currentContext.getResources().getString(R.string.act_fail));
            setButtonsEnabled(true, true);
            return;
        }

        // With a minimum of "10", an entered 5 shows the collect alert with XXXX replaced by 10.
        if (enteredAmount < Double.parseDouble(itemMin)) {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_collect_alert).replace("XXXX", itemMin), currentContext.getResources().getString(R.string.act_warning));
            setButtonsEnabled(true, true);
            return;
        }

        try {
            transId = serviceCode.equals("025") ? "12" : "11";

            // Both tokens are passed on to startPayment and YMDialog; doPayment builds its own
            // tokens later.
            String userToken = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#CheckPaymentPrice#" + Crypto.getDeviceInfo(currentContext);
            String operToken = transId + "#" + phoneNumber + "#" + amountText + "#" + (defaultPaymentCheck.isChecked() ? "1" : "0") + "#" + " ";

            // A non-empty entry for this phone under the same daily key that doPayment writes
            // means a payment was already recorded. The user must then confirm before the payment
            // goes ahead.
            String lastPayment = serviceCode.equals("025")
                    ? WebServiceClient.repository.getDailyAmount(phoneNumber, "11", true)
                    : WebServiceClient.repository.getDailyAmount(phoneNumber, "1", true);

            if (!lastPayment.equals("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(currentContext, R.style.AlertDialogPrivate), 0);
                alertDialogBuilder.setTitle(currentContext.getResources().getString(R.string.act_important_warning));
                alertDialogBuilder.setMessage(currentContext.getResources().getString(R.string.lyt_doublcate_alert) + currentContext.getResources().getString(R.string.act_qMark));
                alertDialogBuilder.setPositiveButton(currentContext.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        payDirect(WebAPIAsync.deviceId, userToken, operToken);
                    }
                });
                alertDialogBuilder.setNegativeButton(currentContext.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the duplicate warning re-enables the buttons and the amount
                        // field without paying.
                        setButtonsEnabled(false, true);
                    }
                });
                alertDialogBuilder.create();
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            } else {
                payDirect(WebAPIAsync.deviceId, userToken, operToken);
            }
        } catch (Exception ex) {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_sendsmsfail), currentContext.getResources().getString(R.string.act_fail));
            ex.printStackTrace();
        }
    }


    /**
     * Runs the same phone, amount, balance and minimum checks as the online path, but nested. Only
     * the last branch hands off to startPayment in SMS mode and returns; every failure falls
     * through to the re-enable at the end.
     */
    private void payBySms() {
        amountText = amountInput.getText().toString();
        if (!isValidPhone()) {
            setButtonsEnabled(true, true);
            return;
        }

        amountText = amountInput.getText().toString();
        if (amountText.isEmpty() || amountText.trim().equals("")) {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_amount), currentContext.getResources().getString(R.string.act_warning));
        } else if (Double.parseDouble(WebAPIAsync.balance.replace(",", "")) - (Double.parseDouble(amountText)) < 0) {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_balance), currentContext.getResources().getString(R.string.act_fail));
        } else {
            String itemMin = minAmount == 0 ? WebServiceClient.repository.getSysParamOr(serviceCode.equals("025") ? "MinmumADSLCollectAmount" : "MinmumLLCollectAmount", "10") : String.valueOf(minAmount);
            if (Double.parseDouble(amountText) < Double.parseDouble(itemMin)) {
                WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_collect_alert).replace("XXXX", itemMin), currentContext.getResources().getString(R.string.act_warning));
            } else {
                startPayment(2, "", "");
                return;
            }
        }
        setButtonsEnabled(true, true);
    }

    /**
     * Hides the keyboard first, which requires currentContext to be an Activity. A number is valid
     * when it is 7 digits starting with 9, or 8 digits starting with 0 but not 00; for example
     * "9123456" and "01234567" pass, while "00123456" and "12345678" are rejected with a warning
     * dialog.
     */
    private boolean isValidPhone() {
        WebAPIAsync.hideKeyboard((Activity) currentContext);

        String phone = phoneNumber;
        if (!(phone.isEmpty() || phone.trim().equals("")) && ((phone.substring(0, 1).equals("9") && phone.length() == 7) || (phone.substring(0, 1).equals("0") && !phone.substring(0, 2).equals("00") && phone.length() == 8 && !phone.equals("00000000")))) {
            return true;
        } else {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_phone), currentContext.getResources().getString(R.string.act_warning));
            return false;
        }
    }

// Helper method to enable/disable buttons
    private void setButtonsEnabled(boolean buttons, boolean amountField) {
        // Both buttons and the amount field take the amountField value; passing true re-enables
        // the whole entry area.
        payButton.setEnabled(amountField);
        smsPayButton.setEnabled(amountField);
        amountInput.setEnabled(amountField);
    }
// Helper method to check balance before querying
    private void checkBalanceThenQuery() {
        // A query needs a shared balance of at least 10 after commas are removed; for example
        // "1,000" allows it and "9.5" shows the balance warning instead.
        double balance = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
        if (balance < 10) {
            WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_wrong_balance), currentContext.getResources().getString(R.string.act_fail));
        } else {
            scheduleQuery();
        }
    }

        /**
         * Sends the stored receiptToken to the server's receipt action and opens the returned
         * report in RepViewerActivity.
         */
        private void requestReceipt() {

        // The token separator comes from a string resource, so the same separator must be used
        // when the server splits the parts.
        String pt = currentContext.getResources().getString(R.string.smstext_parser);
        String userToken = WebAPIAsync.tokenKey + pt + WebAPIAsync.touchTimestamp() + pt + "GetReciet" + pt + Crypto.getDeviceInfo(currentContext);
        String operToken = receiptToken;

        // The request is an array of session id, user id, encrypted user token and encrypted
        // operation token; WebAPIAsync receives it as its execute arguments.
        String[] url = new String[]{WebServiceClient.sessionId, "UserID;" + WebAPIAsync.oid, "", ""};

        try {
            url[2] = "UserToken;" + Crypto.encrypt(userToken, WebAPIAsync.decryptKey);
            url[3] = "OperationToken;" + Crypto.encrypt(operToken, WebAPIAsync.decryptKey);

            WebAPIAsync rt = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String actName, String jsonResponse) {
                    WebServiceClient.dismissProgress();
                    String message = jsonResponse.substring(0, 3); //OK from web service
                    String report = jsonResponse.substring(3, jsonResponse.length());
                    // A successful reply starts with "OK#" in any letter case, and everything
                    // after those three characters is the report body.
                    if (message.toUpperCase().equals("OK#")) {

                        // If the webview package is allowed, the report is passed through
                        // ImageUtils.resolveValue with "bond" and the viewer is marked ready;
                        // otherwise the raw report is shown with ready set to false.
                        if (ImageUtils.isAllowed(currentContext, "com.google.android.webview")) {
                            RepViewerActivity.ready = true;
                            report = ImageUtils.resolveValue(currentContext, report, "bond");
                        } else {
                            RepViewerActivity.ready = false;
                        }

                        RepViewerActivity.reportHtml = report;
                        RepViewerActivity.reportTitle = currentContext.getResources().getString(R.string.act_oper_print);
                        Intent intent = new Intent(currentContext, RepViewerActivity.class);
                        currentContext.startActivity(intent);
                    } else {
                        String applicationError = currentContext.getResources().getString(R.string.act_fail);
                        WebAPIAsync.showMessageDialog(currentContext, jsonResponse, applicationError);
                    }
                }

                @Override
                public void onCancel2() { }

                @Override
                public void onStart2(String url) {
                }
            });
            WebAPIAsync.actionName = url[0];
            rt.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(currentContext,e.getMessage(),currentContext.getResources().getString(R.string.act_warning));
        }

    }
    /**
     * Static setter; the listener stays in place for all instances until it is replaced.
     */
    public static void setBalanceListener(TextCallback listener) {
        balanceListener = listener;
    }


    /**
     * Registers the dialog's confirm listener before showing the dialog, so the choice is handled
     * whichever button is pressed. Confirming clears the amount and reports the balance; the other
     * choice asks for a receipt. Both then call scheduleQuery, which does nothing while queried is
     * still true.
     */
    private void showSuccess(boolean isSuccess) {

        DialogHelper.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean result) {
                if (result) {
                    formattedAmountLabel.setText("");
                    amountInput.getText().clear();
                    balanceListener.onText(currentBalance);
                } else {
                    requestReceipt();
                }
                scheduleQuery();
            }
        });

        // Sound
        MediaPlayer mediaplayer = MediaPlayer.create(currentContext,R.raw.succ_op);
        // The sound setting is read from storage each time, so a change takes effect on the next
        // success without restarting.
        WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
        if(WebAPIAsync.soundEnabled) {
            mediaplayer.start();
        } else {
            mediaplayer.stop();
        }

        // Message
        String applicationSuccess = currentContext.getResources().getString(R.string.act_succes);
        String successMessage = currentContext.getResources().getString(R.string.success_proc) + "\n" + currentContext.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.balance + " " + currentContext.getResources().getString(R.string.act_rial);
        String okButton = currentContext.getResources().getString(R.string.act_ok);
        // An empty second label is passed when isSuccess is false, for DialogHelper to handle.
        String optionalBtn = isSuccess ? currentContext.getResources().getString(R.string.act_oper_print) : "";

        DialogHelper.showDialog(currentContext, successMessage, applicationSuccess, okButton, optionalBtn);

    }




    /**
     * operid 1 is the online path and 2 is the SMS path. The pricing lookup fills purposeArray, so
     * operid must be one of these two for elements 0 and 1 to exist.
     */
    public void startPayment(int operid, String userToken, String operToken) {
        String[] purposeArray = new String[]{};
        String[] costsArray;

        transId = serviceCode.equals("025") ? "12" : "11";

        // Cleared before each pricing lookup so that a rate flag from an earlier payment is not
        // reused.
        Recharge.hasRate = false;

        if (operid == 1) {
            purposeArray = Recharge.lookupPricing(currentContext, transId, defaultPaymentCheck.isChecked() ? "1" : "0", amountText, userToken, operToken, "");
        } else if (operid == 2) {
            purposeArray = Recharge.lookupPricing(currentContext, transId, defaultPaymentCheck.isChecked() ? "1" : "0", amountText, "", "", "");
        }
        costsArray = new String[]{
                phoneNumber,
                purposeArray[0],
                purposeArray[1],
                ""
        };

        String[] pUnites = new String[]{currentContext.getResources().getString(R.string.act_rial), currentContext.getResources().getString(R.string.act_rial)};

        Intent actMain = new Intent(currentContext, YMDialog.class);
        // NEW_TASK lets the dialog activity start even when currentContext is not an Activity.
        actMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actMain.putExtra("message", costsArray);
        actMain.putExtra("checkvalue", true);
        actMain.putExtra("Unites", pUnites);
        actMain.putExtra("ServiceName", "تسديد الأنترنت");
        actMain.putExtra("TransId", transId);
        actMain.putExtra("isDefault", !defaultPaymentCheck.isChecked() ? "0" : "1");
        actMain.putExtra("UserTok", userToken);
        actMain.putExtra("operTok", operToken);
        actMain.putExtra("CatID", "");

        currentContext.startActivity(actMain);

        // The result listener is registered just after startActivity, which returns before the
        // dialog activity appears, so it is in place before the user can answer.
        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean result) {
                if (result) {
                    // The amount confirmed in the dialog replaces the typed amount, and this
                    // replacement is what doPayment and the SMS token send.
                    amountText = YMDialog.amount;
                    feeAmount = YMDialog.realCost;
                    if (feeAmount == null || feeAmount.equals("")) feeAmount = "0.0";
                    String operTok;
                    if (operid == 1) {

                        WebAPIAsync.appContext = currentContext;
                        // The buttons and the amount field stay disabled until doPayment's reply
                        // re-enables them.
                        setButtonsEnabled(false, false);
                        WebServiceClient.showProgress(currentContext);

                        doPayment();

                    } else if (operid == 2) {
                        amountText = YMDialog.amount;
                        transId = serviceCode.equals("025") ? "12" : "11";
                        // The SMS token fields are separated by '#' and hold token key, timestamp,
                        // default flag, transaction code, phone, amount, five zeros and fee; for
                        // example a 50 payment on service 025 ends with
                        // "#12#<phone>#50#0#0#0#0#0#0.0" when the fee is empty.
                        operTok = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#"+(defaultPaymentCheck.isChecked() ? "1" : "0")+"#"+ transId + "#" + phoneNumber + "#" + amountText + "#0#0#0#0#0#"+feeAmount;
                        Recharge.sendRechargeSms(currentContext, operTok);
                        smsPayButton.setEnabled(true);
                    }
                } else {
                    // Rejecting the dialog re-enables the buttons and the amount field without any
                    // payment.
                    setButtonsEnabled(false, true);
                }
            }
        });
    }

    /**
     * Clears the list and the recycler on the calling thread, then runs the offer SQL on a worker
     * thread. The SQL comes from a resource with XXXX replaced by the amount stripped of commas,
     * for example "1,500" becomes 1500. The adapter is attached on the UI thread.
     */
    protected void loadOffers(String Amount) {
        NcDatabaseHelper repository = WebServiceClient.repository;
        offers.clear();
        offersRecycler.removeAllViews();
        final String query = currentContext.getResources().getString(R.string.sql_offer_adsl).replace("XXXX",Amount.replace(",",""));
        Thread worker = new Thread() {
            @Override
            @SuppressLint("Range") public void run() {
                try {
                    Cursor cp = repository.runQuery(query);
                    if (null != cp) {
                        if (cp.getCount() > 0) {
                            while (cp.moveToNext()) {
                                String cType = cp.getString(cp.getColumnIndex("OfferName"));
                                String cAmount = cp.getString(cp.getColumnIndex("OfferCost"));
                                String cInfo = currentContext.getResources().getString(R.string.act_offer_speed)+"  "+cp.getString(cp.getColumnIndex("OfferSpeed"))+"      "+currentContext.getResources().getString(R.string.act_offer_size)+"   "+cp.getString(cp.getColumnIndex("OfferSize"));
                                // The English word Monthly in the period column is replaced with a
                                // fixed local-language word before display.
                                String cPeriod = currentContext.getResources().getString(R.string.act_offer_period)+" "+cp.getString(cp.getColumnIndex("OfferPeriod")).replace("Monthly","شهرياً");
                                offers.add(new Product("",cType,cAmount,cInfo,cPeriod,"", R.drawable.ic_net,true));
                            }
                            // RecyclerView may only be changed on the UI thread, so the adapter
                            // setup is posted to the view instead of run on the worker.
                            offersRecycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // runs on UI thread
                                    try {
                                        offerAdapter =  new ClickListenerRegistry(0, offers);
                                        offersRecycler.setLayoutManager(new LinearLayoutManager(currentContext));
                                        offersRecycler.setAdapter(offerAdapter);
                                    } catch (Exception ex) {
                                        Log.v("RecycleExp", ex.getMessage());
                                    }
                                }
                            });
                        }
                        // The cursor is closed whether or not it returned rows; a null cursor
                        // means the database is missing, and a toast reports this on the main
                        // looper.
                        cp.close();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(currentContext, currentContext.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                } catch (Exception ex) {
                    Log.v("NetExp", ex.getMessage());
                }
            }
        };
        worker.start();
    }

    /**
     * Switches to SMS-only mode by hiding the online pay button and the query details, and clears
     * queried so a later query can run.
     */
    public void showSmsMode() {
        queried = false;
        payButton.setVisibility(GONE);
        smsPayButton.setVisibility(VISIBLE);
        onlineLayout.setVisibility(GONE);
    }

    /**
     * Sends the online payment. The user token names DoAnyPaymentDefault or DoAnyPayment depending
     * on the checkbox, and the operation token holds the payment code, phone, amount, five zeros
     * and the fee, joined by the resource separator.
     */
    public void doPayment() {
        String pt = currentContext.getResources().getString(R.string.smstext_parser);
        String action = defaultPaymentCheck.isChecked() ? "DoAnyPaymentDefault" : "DoAnyPayment";

        paymentCode = "11";
        if (serviceCode.equals("025")) paymentCode = "12";

        String uToken = WebAPIAsync.tokenKey + pt + WebAPIAsync.touchTimestamp() + pt + action+ pt+ Crypto.getDeviceInfo(currentContext);

        String opToken = paymentCode + pt + phoneNumber + pt + amountText + pt + "0" + pt + "0" + pt + "0" + pt + "0" + pt + "0" + pt + feeAmount;
        String[] url = new String[]{WebServiceClient.sessionId, "UserID;" + WebAPIAsync.oid, "", ""};

        try {
            url[2] = "UserToken;" + Crypto.encrypt(uToken, WebAPIAsync.decryptKey);
            url[3] = "OperationToken;" + Crypto.encrypt(opToken, WebAPIAsync.decryptKey);
            WebAPIAsync rt = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String actName, String jsonResponse) {
                    WebServiceClient.dismissProgress();
                    String[] subRes = jsonResponse.split(currentContext.getResources().getString(R.string.smstext_parser));
                    // The reply is split on the separator: part 0 is the status, OK or HOLD, part
                    // 1 is the new balance and part 2, if present, is the receipt token.
                    if (subRes[0].toUpperCase().equals("OK") || subRes[0].toUpperCase().equals("HOLD")) {

                        // Stores the payment under the same daily key that payWithConfirm reads,
                        // so a second payment to this phone shows the duplicate warning.
                        if(serviceCode.equals("025")) {
                               WebServiceClient.repository.saveDailyTransaction(phoneNumber, "11", amountInput.getText().toString());
                        } else {
                               WebServiceClient.repository.saveDailyTransaction(phoneNumber, "1", amountInput.getText().toString());
                        }

                        WebAPIAsync.balance = subRes[1];
                        currentBalance = subRes[1];
                        balanceListener.onText(currentBalance);

                        // HOLD still updates the balance and records the payment, but shows a
                        // pending message instead of the success dialog.
                        if (subRes[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.showMessageDialog(currentContext, "العملية قيد التنفيذ", currentContext.getResources().getString(R.string.act_warning));
                        } else {
                            showSuccess(true);
                        }

                        String pt = currentContext.getResources().getString(R.string.smstext_parser);
                        String userToken = WebAPIAsync.tokenKey + pt + "*SEQUNCE*" + pt + phoneNumber + pt + serviceCode + pt + "0" + pt + Crypto.getDeviceInfo(currentContext);

                        // Re-queries the account directly through queryBalance, which bypasses the
                        // queried guard in scheduleQuery; the *SEQUNCE* placeholder is filled with
                        // a timestamp at send time.
                        queryBalance(WebAPIAsync.deviceId, userToken);

                        if (subRes.length > 2) receiptToken = subRes[2];

                        payButton.setEnabled(true);

                    } else {
                        // On failure the buttons and amount field stay disabled. A reply split
                        // into parts such as ERR, 105 and Low balance is shown as "(105): Low
                        // balance".
                        setButtonsEnabled(true, false);
                        if (subRes.length >= 3) {
                            // (code): message, or the original error message
                            jsonResponse = "(" + subRes[1] + "): " + subRes[2];
                        }
                        String applicationError = currentContext.getResources().getString(R.string.act_fail);
                        WebAPIAsync.showMessageDialog(currentContext, jsonResponse, applicationError);
                    }
                }

                @Override
                public void onCancel2() { }

                @Override
                public void onStart2(String url) {
                }
            });
            WebAPIAsync.actionName = url[0];
            rt.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(currentContext,e.getMessage(),currentContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Replaces the *SEQUNCE* placeholder with a fresh timestamp, so a token built earlier is
     * stamped when it is sent. The first request element is the fixed action name QueryBalance
     * rather than a session id.
     */
    public void queryBalance(String deviceId, String operToken) {

        final String[] url = new String[]{ "QueryBalance", "UserID;" + WebAPIAsync.oid, "" };

        operToken = operToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));

        try {
            url[2] = "UserToken;" + Crypto.encrypt(operToken, WebAPIAsync.decryptKey);
            balanceTask = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String actName, String jsonResponse) {
                    WebServiceClient.dismissProgress();
                    String PtStr = currentContext.getResources().getString(R.string.smstext_parser);
                    String PostPd = currentContext.getResources().getString(R.string.act_serv_pstpid);
                    String PrePd = currentContext.getResources().getString(R.string.act_serv_prepid);
                    // All three detail labels turn red on every reply, whether it succeeds or
                    // fails.
                    dataLabel1.setTextColor(getResources().getColor(R.color.text_red));
                    dataLabel2.setTextColor(getResources().getColor(R.color.text_red));
                    dataLabel3.setTextColor(getResources().getColor(R.color.text_red));
                    // The reply is uppercased and the long unit words are shortened before
                    // splitting, so "2 GIGABYTES" shows as "2 GB".
                    jsonResponse = jsonResponse.toUpperCase();
                    jsonResponse = jsonResponse.replace("GIGABYTES","GB");
                    jsonResponse = jsonResponse.replace("MEGABYTES","MB");
                    String[] subRes = jsonResponse.split(PtStr);
                    if (subRes[0].toUpperCase().equals("OK") || subRes[0].toUpperCase().equals("HOLD")) {

                        // The balance is updated only when the reply has at least ten parts, from
                        // part 9.
                        if (subRes.length > 9) {
                            WebAPIAsync.balance = subRes[9];
                            currentBalance = subRes[9];
                            balanceListener.onText(currentBalance);
                        }

                        if (serviceCode.equals("025")) {
                            String Mpa = WebServiceClient.repository.getSysParamOr("MinmumADSLCollectAmount","600");
                            dataLabel1.setText(subRes[1]);
                            // Replies with more than four parts show part 3, part 1 and part 4
                            // with an expiry title. Shorter replies hide the second row and show
                            // the line type from part 2, where "1" gives the postpaid text and "2"
                            // the prepaid text.
                            if (subRes.length>4) {
                                if (subRes.length>3) dataLabel1.setText(subRes[3]);
                                if (subRes.length>1) {
                                    dataLabel2.setText(subRes[1]);
                                    dataLabel2.setVisibility(View.VISIBLE);
                                    titleLabel2.setVisibility(View.VISIBLE);
                                }
                                if (subRes.length > 4) {
                                    dataLabel3.setText(subRes[4]);
                                    titleLabel3.setText(currentContext.getResources().getString(R.string.act_expire_date));
                                }
                            } else {
                                dataLabel2.setVisibility(View.INVISIBLE);
                                titleLabel2.setVisibility(View.INVISIBLE);
                                titleLabel1.setText(currentContext.getResources().getString(R.string.lyt_query_title2));
                                titleLabel3.setText(currentContext.getResources().getString(R.string.act_mobile_type));
                                if (subRes[2].equals("1")) {
                                    dataLabel3.setText(PostPd);
                                } else if (subRes[2].equals("2")) {
                                    dataLabel3.setText(PrePd);
                                }
                            }
                            // The minimum comes from part 6 with commas removed; for example
                            // "1,500" gives 1500.0 and the hint shows "1,500". A missing or blank
                            // part gives 0, and the hint then uses the system parameter with
                            // default 600.
                            minAmount = (subRes.length <= 6 || subRes[6].trim().equals("")) ? 0.0 : Double.parseDouble(subRes[6].replace(",", ""));
                            if (minAmount > 0) {
                                amountInput.setHint(currentContext.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", subRes[6]));
                            } else {
                                amountInput.setHint(currentContext.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", Mpa));
                            }
                            if (subRes.length > 7) {
                                queryExtra = subRes[7];
                            }
                            // Offers are looked up by part 1 of the reply.
                            loadOffers(subRes[1]);
                        } else {
                            offers.clear();
                            offersRecycler.removeAllViews();

                            String Mpa = WebServiceClient.repository.getSysParamOr("MinmumLLCollectAmount","600");
                            dataLabel1.setText(subRes[2]);
                            dataLabel2.setVisibility(View.INVISIBLE);
                            titleLabel2.setVisibility(View.INVISIBLE);
                            titleLabel3.setText(currentContext.getResources().getString(R.string.act_query_title3));
                            if (subRes.length>1) {
                                dataLabel3.setText(subRes[1]);
                            }
                            minAmount = subRes[6].trim().equals("") ? 0.0 : Double.parseDouble(subRes[6].replace(",", ""));
                            if (minAmount > 0) {
                                amountInput.setHint(currentContext.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", subRes[6]));
                            } else {
                                amountInput.setHint(currentContext.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", Mpa));
                            }
                            if (subRes.length > 7) {
                                queryExtra = subRes[7];
                            }
                        }
                        // A successful query enables the buttons and the amount field and moves
                        // focus to the amount; a failed one disables them.
                        setButtonsEnabled(false, true);
                        amountInput.requestFocus();
                    } else {
                        setButtonsEnabled(true, false);
                        String applicationError;
                        if (subRes.length >= 3) {
                            // (code): message, or the original error message
                            jsonResponse = "(" + subRes[1] + "): " + subRes[2];
                        }
                        applicationError = currentContext.getResources().getString(R.string.act_fail);
                        WebAPIAsync.showMessageDialog(currentContext, jsonResponse, applicationError);
                    }
                }

                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    String applicationError = currentContext.getResources().getString(R.string.act_fail);
                    String mue = currentContext.getResources().getString(R.string.act_sendsmsfail);
                    WebAPIAsync.showMessageDialog(currentContext, mue, applicationError);
                }

                @Override
                public void onStart2(String url) {
                }
            });
            WebAPIAsync.actionName = url[0];
            balanceTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(currentContext,e.getMessage(),currentContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Forwards to startPayment in online mode; the deviceId argument is not passed on.
     */
    public void payDirect(String deviceId, String userToken, String operToken) {
        startPayment(1, userToken, operToken);
    }


    /**
     * Stores the context, phone and service name, then finds every view and attaches every
     * listener. The other methods read these view fields, so init must come first. It can also
     * start a query at once, depending on the phone format, the network and the stored QueryVal
     * setting.
     */
    public void init(Context context, String MobileNumber, String serviceName) {

        currentContext = context;
        phoneNumber = MobileNumber;
        selectedService = serviceName;
        initialized = true;

        // UI
        offersRecycler = (RecyclerView) findViewById(R.id.net_recycler_view);
        offers = new ArrayList<Product>();
        dataLabel1 = (TextView) findViewById(R.id.lbl_data1); // Detail
        dataLabel2 = (TextView) findViewById(R.id.lbl_data2); // Detail
        dataLabel3 = (TextView) findViewById(R.id.lbl_data3); // Detail
        onlineLayout = (LinearLayout) findViewById(R.id.Online);  // Online Layout
        queryButton = (Button) findViewById(R.id.BtnQuery);  // Query Button
        defaultPaymentCheck = (CheckBox) findViewById(R.id.chk_pay_default); // Save Payment
        defaultPaymentCheck.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicking the checkbox only recomputes the shared transaction code from
                // serviceCode.
                transId = serviceCode.equals("025") ? "12" : "11";
            }
        });
        titleLabel1 = (TextView) findViewById(R.id.lbl_title1); // Title
        titleLabel2 = (TextView) findViewById(R.id.lbl_title2); // Title
        titleLabel3 = (TextView) findViewById(R.id.lbl_title3); // Title
        formattedAmountLabel = (TextView) findViewById(R.id.lbl_amounttext); // AmountText
        amountInput = (EditText) findViewById(R.id.txt_amount); // Amount
        queryButton.setOnClickListener(new OnClickListener() // Query

        {
            @Override
            public void onClick(View v) {

                if (WebServiceClient.isActiveNetworkConnected(currentContext)) {
                    queried = false;
                    onlineLayout.setVisibility(VISIBLE);
                    // The query button shows the details area, clears queried so scheduleQuery can
                    // run, and still goes through the minimum-balance check.
                    checkBalanceThenQuery();

                } else {
                    WebAPIAsync.showMessageDialog(currentContext, currentContext.getResources().getString(R.string.act_network_disconn_alert), currentContext.getResources().getString(R.string.act_fail));
                }
            }

        });


        // The registry listener is static, so the last initialized instance receives offer clicks.
        // A card click puts the offer's code without commas into the amount field, which also
        // updates the amount-in-words label through the text watcher.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {
            @Override
            public void onCardClick(int position, int id) {
                try {
                    String opCode = offers.get(position).getOperatorCode().replace(",","");
                    amountInput.setText(opCode);
                } catch (Exception ex) {
                    Log.v("CardExp", ex.getMessage());
                }
            }

            @Override
            public void onRenewClick(int position, int id) {
            }

            @Override
            public void onRemoveClick(int position, int id) {
            }
        });

        payButton = (Button) findViewById(R.id.btn_payment); // Pay
        payButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button disables itself before validation; each failure path in
                // payWithConfirm turns it back on.
                payButton.setEnabled(false);
                payWithConfirm();
            }

        });// end of set on Click



        smsPayButton = (Button) findViewById(R.id.btn_payment_sms); // Pay Forced by Sms
        smsPayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                smsPayButton.setEnabled(false);
                payBySms();
            }

        });// end of set on Click


        // An 8-character number or a 7-digit number starting with 9 enters this block. Other
        // numbers leave the button and layout visibility as the layout file sets them.
        boolean isLibyanMobile = (phoneNumber.toString().subSequence(0, 1).equals("9") && phoneNumber.toString().length() == 7);

        if (phoneNumber.toString().length() == 8 || isLibyanMobile) {
            if (WebServiceClient.isActiveNetworkConnected(currentContext)) {
                // The stored QueryVal flag is copied into WebAPIAsync.busy; when it is true the
                // account is queried automatically, otherwise both pay buttons are shown without
                // the details area.
                WebAPIAsync.busy = App.storage.getBoolean("QueryVal");
                if (WebAPIAsync.busy) {
                    payButton.setVisibility(VISIBLE);
                    onlineLayout.setVisibility(VISIBLE);   // Online Layout
                    checkBalanceThenQuery();
                } else {
                    queried = false;
                    payButton.setVisibility(VISIBLE);
                    smsPayButton.setVisibility(VISIBLE);
                    onlineLayout.setVisibility(GONE);
                }


            } else {
                showSmsMode();
            }
        }


        // reducing null pointer exception
        extraData = extraData == null ? "" : extraData;


        // Set after the query above is started, but scheduleQuery reads it inside a runnable
        // posted to this thread, which runs after init returns, so the query already sees "025".
        serviceCode = "025";

        //AMOUNT CHANGE
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !s.equals("") && s.length() != 0) {
                    try {
                        // Any numeric text is shown through CurrencyFormatter.toArabicWords; text
                        // that does not parse, such as "12a", clears the label instead.
                        formattedAmountLabel.setText(CurrencyFormatter.toArabicWords(Double.parseDouble(s.toString())));
                    } catch (NumberFormatException e) {
                        formattedAmountLabel.setText("");
                    }
                } else {
                    formattedAmountLabel.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // Clearing the field also fires the watcher, which empties the words label.
        amountInput.setText("");
        setButtonsEnabled(true, true);

        if (serviceCode.equals("025")) {
            titleLabel3.setText(currentContext.getResources().getString(R.string.act_expire_date));
            dataLabel2.setVisibility(View.VISIBLE);
            titleLabel2.setVisibility(View.VISIBLE);
        } else {
            titleLabel3.setText(currentContext.getResources().getString(R.string.act_query_title3));
            dataLabel2.setVisibility(View.INVISIBLE);
            titleLabel2.setVisibility(View.INVISIBLE);
        }
        amountInput.requestFocus();
    }


    /**
     * Returns the screen to its empty state. phoneNumber is cleared, so isValidPhone fails and no
     * query or payment can run until init supplies a new number.
     */
    public void reset() {
        setButtonsEnabled(true, true);
        // deletes all characters from the text field
        phoneNumber = "";
        amountInput.getText().clear();
        receiptToken = "";
        queried = false;
        defaultPaymentCheck.setChecked(false);
        offers.clear();
        offersRecycler.removeAllViews();
        dataLabel1.setText(currentContext.getResources().getString(R.string.lyt_detail_dec));
        dataLabel2.setText(currentContext.getResources().getString(R.string.lyt_detail_dec));
        dataLabel3.setText(currentContext.getResources().getString(R.string.lyt_detail_dec));
        amountInput.setHint(currentContext.getResources().getString(R.string.lyt_amount_title));
        queryExtra = "";
        // Resets the static transaction code shared by all instances, not just this one.
        transId = "0";

    }


    /**
     * Returns at once if a query was already sent. Otherwise a short-lived thread posts back
     * through a Handler bound to the calling thread, so it must be called from a thread with a
     * Looper, such as the UI thread. The phone is validated and queryBalance runs there.
     */
    public void scheduleQuery() {
        if (queried) return;
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isValidPhone()) {
                            try {
                                String PtStr = currentContext.getResources().getString(R.string.smstext_parser);
                                // The *SEQUNCE* placeholder is left for queryBalance to replace
                                // with the current timestamp.
                                String userToken = WebAPIAsync.tokenKey + PtStr + "*SEQUNCE*" + PtStr + phoneNumber + PtStr + serviceCode + PtStr + "0" + PtStr + Crypto.getDeviceInfo(currentContext);
                                WebServiceClient.showProgress(currentContext);
                                queryBalance(WebAPIAsync.deviceId, userToken);
                                // Marked true only after queryBalance was called without throwing,
                                // so a failed attempt can be retried.
                                queried = true;
                            } catch (Exception ex) {
                                String applicationError = currentContext.getResources().getString(R.string.act_fail);
                                String mue = currentContext.getResources().getString(R.string.act_sendsmsfail);
                                WebAPIAsync.showMessageDialog(currentContext, mue, applicationError);
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        }).start();
    }
}
