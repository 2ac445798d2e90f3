/*
 * Provides a phone bill payment panel: it inflates its own layout, queries the account behind a
 * phone number through the web service, checks the typed amount against WebAPIAsync.balance and a
 * minimum, and pays either online or by SMS. setup must run first, because it binds every view and
 * listener that the other methods use. Queries go from checkBalanceAndQuery or queryDelayed into
 * queryMobile, whose reply fills the detail rows, the minimum amount and the balance. Payments go
 * from pay or paySms into showConfirmDialog, which opens YMDialog; once confirmed, it calls
 * sendPayment or sends an SMS, and showSuccess then offers a receipt through requestReceipt and
 * queries again. State is shared through static fields here and in WebAPIAsync, WebServiceClient,
 * Recharge and YMDialog.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.ConfirmListener;
import app.util2.CurrencyFormatter;
import app.util2.DialogHelper;

import app.model.Recharge;
import app.util.ImageUtils;
import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

/**
 * A compound view that holds one inflated layout. Callers build it from XML, then call setup with
 * a context, phone number and session string before any other method, since the button, text and
 * checkbox fields stay null until then.
 */
public class BaseTelPay extends LinearLayout {

    /**
     * Static, so every instance shares one context, and the last constructor or setup call
     * replaces it. isPhoneValid casts it to Activity, so it must be an Activity whenever a query
     * or payment runs.
     */
    public static Context appContext;
    /**
     * Static receiver for balance updates, shared by all instances. sendPayment, queryMobile and
     * showSuccess pass it the new balance through onError with no null check, so setCallback has
     * to be called before any server reply comes back.
     */
    private static ErrorCallback callback;
    public View rootView;

    /**
     * Only inflates and attaches the layout; the child views are looked up later in setup.
     */
    public BaseTelPay(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
        // The layout is inflated with a null parent and then added with addView, so the layout
        // params of its root come from this LinearLayout's defaults rather than from the XML root.
        rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.activity_base_telepay, null);
        addView(rootView);
    }

    /**
     * setup turns a null value into an empty string, so after setup this is never null.
     */
    public String lastValue;

    /**
     * Holds the amount as text: pay and paySms copy it from the amount field, and
     * showConfirmDialog replaces it with YMDialog.amount once the user confirms.
     */
    private String amount = "0";
    /**
     * Static copy of the session string passed to setup, shared by all instances.
     */
    public static String sessionData;
    /**
     * Operation code sent to the server: "12" when operatorCode is "025", otherwise "11".
     * clearForm resets it to "0", and setup, pay, showConfirmDialog and the default checkbox
     * recompute it.
     */
    String transId = "0";
    /**
     * operatorCode is set to "001" by setup and nowhere else in this class, so after setup every
     * check against "025" takes its second branch. balance mirrors WebAPIAsync.balance after each
     * server reply, and extraValue keeps field 7 of the last query reply.
     */
    private String
            operatorCode = "",
            phoneNumber = "",
            balance = "0",
            extraValue = "";

    /**
     * Minimum payment taken from field 6 of the last query reply; 0 means pay and paySms fall back
     * to a system parameter instead.
     */
    private double minimumAmount = 0;

    private EditText amountEditText;
    private Button queryButton, paymentButton, paymentSmsButton;
    private CheckBox defaultCheck;

    private TextView title1View, data1View;
    private TextView title2View, data2View;
    private TextView title3View, data3View;
    private TextView amountTextView;


    public boolean flagY = false;

    /**
     * Keeps the most recent query task built by queryMobile; each new query replaces it.
     */
    private WebAPIAsync queryTask;

    LinearLayout onlineLayout;

    /**
     * Token returned as the third field of a successful payment reply; requestReceipt encrypts and
     * sends it to fetch that payment's receipt.
     */
    private String operationToken;

    /**
     * queryInProgress makes queryDelayed a no-op once a query has been issued; only the query
     * button, showSmsMode, clearForm and the no-query path of setup clear it again. loaded is set
     * by setup.
     */
    public boolean queryInProgress = false, loaded = false;

    /**
     * Final cost confirmed in YMDialog, with "0.0" used when it comes back empty; it is the last
     * field of the online payment token and of the SMS body.
     */
    private String paymentAmount = "0";

    /**
     * Online payment entry point, reached with the payment button already disabled. Each failed
     * check shows a dialog and calls setControlsEnabled(true, true) to re-enable the controls.
     * Passing checks hand off to startPaymentConfirm, either directly or after a duplicate-payment
     * warning.
     */
    private void pay() {
        if (isPhoneValid()) {
            // Reads the amount only after the phone check, which also hides the keyboard and shows
            // its own error dialog when the number fails.
            amount = amountEditText.getText().toString();

            if (amount.isEmpty() || amount.trim().equals("")) {
                WebAPIAsync.showMessageDialog(appContext,
                        appContext.getResources()
                                .getString(R.string.act_wrong_amount),
                        appContext.getResources()
                                .getString(R.string.act_warning));
                setControlsEnabled(true, true);
                return;
            }
            // check the min max and balance
            String min = String.valueOf(minimumAmount);
            // Uses the minimum from the last query when there is one, otherwise a system parameter
            // that defaults to "10". For example, minimumAmount 500 gives min "500.0";
            // minimumAmount 0 with operatorCode "001" gives the MinmumLLCollectAmount value or
            // "10".
            if (minimumAmount == 0)
                min = (operatorCode.equals("025") ? WebServiceClient.repository
                        .getSysParamOr(
                                "MinmumADSLCollectAmount",
                                "10")
                        : WebServiceClient.repository
                        .getSysParamOr(
                                "MinmumLLCollectAmount",
                                "10"));
            // Commas are stripped because the balance is stored in display form. For example,
            // balance "1,500" and amount "200" leave 1300, which is at least 0, so the check
            // passes; amount "2000" leaves -500 and shows the wrong-balance dialog.
            if ((Double.parseDouble(WebAPIAsync.balance
                    .replace(",", ""))
                    - Double.parseDouble(amount) >= 0)) {
                // Rejects only amounts strictly below the minimum, so an amount equal to min is
                // accepted. With min "500.0", "499" fails and "500" passes.
                if (!(Double.parseDouble(amount) < Double
                        .parseDouble(min))) {
                    try {

                        transId = (operatorCode
                                .equals("025") ? "12"
                                : "11");

                        // CheckPaymentPrice
                        final String phoneToken = (WebAPIAsync.tokenKey
                                + "#"
                                + WebAPIAsync.touchTimestamp()
                                + "#" +
                                "CheckPaymentPrice#" +
                                Crypto.getDeviceInfo(appContext));
                        // phoneToken, above, carries the key, a fresh timestamp, the action name
                        // CheckPaymentPrice and device info; phoneOp carries transId, phone
                        // number, amount, the default-checkbox flag and a blank last field, all
                        // joined by "#". Both are passed to the pricing lookup and on to YMDialog.
                        final String phoneOp = (transId
                                + "#"
                                + phoneNumber
                                + "#"
                                + amount
                                + "#"
                                + (defaultCheck.isChecked() ? "1"
                                : "0")
                                + "#" + " ");

                        // Looks up what is already recorded for this number today under code "1"
                        // ("11" for operator "025"), the same codes sendPayment records under
                        // after a successful payment.
                        String threeNumbers = operatorCode
                                .equals("025") ? WebServiceClient.repository
                                .getDailyAmount(
                                        phoneNumber,
                                        "11", true)
                                : WebServiceClient.repository
                                .getDailyAmount(
                                        phoneNumber,
                                        "1", true);
                        // A non-empty result means an earlier payment to this number is already on
                        // record, so the user has to confirm again before the price dialog opens.
                        if (!threeNumbers.equals("")) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(
                                            appContext,
                                            R.style.AlertDialogPrivate),
                                    0);

                            dialogBuilder
                                    .setTitle(appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_important_warning));
                            dialogBuilder.setMessage(appContext
                                    .getResources()
                                    .getString(
                                            R.string.lyt_doublcate_alert)
                                    + appContext
                                    .getResources()
                                    .getString(
                                            R.string.act_qMark));
                            // Yes goes on to the same price confirmation that runs when nothing is
                            // on record.
                            dialogBuilder.setPositiveButton(
                                    appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_yes),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            startPaymentConfirm(
                                                    WebAPIAsync.decryptKey,
                                                    phoneToken,
                                                    phoneOp);
                                        }
                                    });
                            dialogBuilder.setNegativeButton(
                                    appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_no),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // setControlsEnabled(false, true) re-enables the
                                            // controls because only the second argument is
                                            // applied, so choosing No lets the user edit and
                                            // retry.
                                            setControlsEnabled(false, true);

                                        }
                                    });
                            dialogBuilder.create();
                            // Not cancelable, so the dialog can only close through Yes or No, and
                            // one of the two handlers always runs.
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.show();
                        } else
                            startPaymentConfirm(
                                    WebAPIAsync.decryptKey, phoneToken,
                                    phoneOp);
                    } catch (Exception ex) {
                        // Any exception while building the tokens or the dialog shows a
                        // send-failure message and re-enables the controls.
                        WebAPIAsync
                                .showMessageDialog(
                                        appContext,
                                        appContext
                                                .getResources()
                                                .getString(
                                                        R.string.act_sendsmsfail),
                                        appContext
                                                .getResources()
                                                .getString(
                                                        R.string.act_fail));
                        ex.printStackTrace();
                        setControlsEnabled(true, true);
                    }
                } else {
                    // The warning text has "XXXX" replaced by the minimum it was checked against,
                    // for example "500.0".
                    WebAPIAsync
                            .showMessageDialog(
                                    appContext,
                                    appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_collect_alert)
                                            .replace(
                                                    "XXXX",
                                                    min),
                                    appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_warning));
                    setControlsEnabled(true, true);

                }
            } else {
                // Shown when the amount is larger than the current balance.
                WebAPIAsync
                        .showMessageDialog(
                                appContext,
                                appContext
                                        .getResources()
                                        .getString(
                                                R.string.act_wrong_balance),
                                appContext
                                        .getResources()
                                        .getString(
                                                R.string.act_fail));
                setControlsEnabled(true, true);

            }
        } else
            setControlsEnabled(true, true);
    }

    /**
     * SMS payment entry point, reached with the SMS button disabled. It applies the same phone,
     * empty, balance and minimum checks as pay, then opens the price dialog in SMS mode with no
     * tokens.
     */
    private void paySms() {
        amount = amountEditText.getText().toString();
        if (isPhoneValid()) {

            amount = amountEditText.getText().toString();

            if (amount.isEmpty() || amount.trim().equals("")) {
                WebAPIAsync.showMessageDialog(appContext,
                        appContext.getResources()
                                .getString(R.string.act_wrong_amount),
                        appContext.getResources()
                                .getString(R.string.act_warning));
                setControlsEnabled(true, true);
                return;
            }
            // check the min max and balance
            String min = String.valueOf(minimumAmount);
            // Same minimum rule as pay: the last queried minimum, otherwise a system parameter
            // defaulting to "10".
            if (minimumAmount == 0)
                min = (operatorCode.equals("025") ? WebServiceClient.repository
                        .getSysParamOr(
                                "MinmumADSLCollectAmount",
                                "10")
                        : WebServiceClient.repository
                        .getSysParamOr(
                                "MinmumLLCollectAmount",
                                "10"));
            if ((Double.parseDouble(WebAPIAsync.balance
                    .replace(",", ""))
                    - Double.parseDouble(amount) >= 0)) {
                if (!(Double.parseDouble(amount) < Double
                        .parseDouble(min))) {
                    // Returns at once, so the buttons stay disabled until the confirm dialog's
                    // listener decides what to re-enable.
                    showConfirmDialog(2, "", "");
                    return;
                } else {
                    WebAPIAsync
                            .showMessageDialog(
                                    appContext,
                                    appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_collect_alert)
                                            .replace(
                                                    "XXXX",
                                                    min),
                                    appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_warning));
                }
            } else {
                WebAPIAsync
                        .showMessageDialog(
                                appContext,
                                appContext
                                        .getResources()
                                        .getString(
                                                R.string.act_wrong_balance),
                                appContext
                                        .getResources()
                                        .getString(
                                                R.string.act_fail));
            }
            // Reached only after one of the warnings above, since the success path has returned.
            // An invalid phone skips this, and the SMS button stays disabled.
            setControlsEnabled(true, true);
        }
    }

    /**
     * Collapses the second title and value cells: zero weight and zero width take away their
     * horizontal space, and INVISIBLE hides their content.
     */
    private void hideExtraRows() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) title2View
                .getLayoutParams();
        // The same LayoutParams object is changed and then set back, so setLayoutParams triggers a
        // new layout pass.
        layoutParams.weight = 0.0f;
        layoutParams.width = 0;
        title2View.setLayoutParams(layoutParams);
        title2View.setVisibility(View.INVISIBLE);

        layoutParams = (LinearLayout.LayoutParams) data2View
                .getLayoutParams();
        layoutParams.weight = 0.0f;
        layoutParams.width = 0;
        data2View.setLayoutParams(layoutParams);
        data2View.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns true for a seven-character number whose first character equals
     * WebServiceClient.loadMobileLength() as text, or for an eight-character number that starts
     * with a single "0". Any other value shows the wrong-phone dialog and returns false.
     */
    private boolean isPhoneValid() {
        // Hides the keyboard on every call, so appContext has to be an Activity or the cast fails.
        WebAPIAsync.hideKeyboard((Activity) appContext);
        boolean isValid = false;

        if (!phoneNumber.isEmpty()
                && !phoneNumber.trim().equals("")) {
            // First accepted form: seven characters whose first character matches the value from
            // loadMobileLength.
            if (phoneNumber
                    .substring(0, 1)
                    .equals(String.valueOf(WebServiceClient
                            .loadMobileLength()))
                    && phoneNumber.length() == 7) {
                // Second accepted form, tested below: eight characters that start with "0" but not
                // "00". For example "01234567" passes and "00123456" fails.
                isValid = true;
            } else if (phoneNumber.substring(0, 1).equals(
                    "0")
                    && !phoneNumber.substring(0, 2).equals(
                    "00")
                    && phoneNumber.length() == 8 && !phoneNumber.equals("00000000")) {
                isValid = true;

            }

        }
        // Callers rely on this dialog and do no other feedback for a bad number.
        if (!isValid) {
            WebAPIAsync.showMessageDialog(appContext,
                    appContext.getResources()
                            .getString(
                                    R.string.act_wrong_phone),
                    appContext.getResources()
                            .getString(
                                    R.string.act_warning));
            return false;
        } else
            return true;
    }

    /**
     * Enables or disables the payment controls
     *
     * @param enabled: not used
     * @param fixedPer: set to false to disable, true to enable
     */
    private void setControlsEnabled(boolean enabled, boolean fixedPer) {
        // Only the online button, the SMS button and the amount field follow the flag; the query
        // button and the default checkbox keep their state.
        paymentButton.setEnabled(fixedPer);
        paymentSmsButton.setEnabled(fixedPer);
        amountEditText.setEnabled(fixedPer);
    }

    /**
     * Starts a query only when the balance is at least 10; otherwise it shows the wrong-balance
     * dialog and no request is sent.
     */
    private void checkBalanceAndQuery() {
        // Commas are removed first, so "1,250" reads as 1250 and passes, while "9.5" fails.
        if (Double.parseDouble(WebAPIAsync.balance
                .replace(",", "")) >= 10) {

            queryDelayed();
        } else {

            WebAPIAsync
                    .showMessageDialog(
                            appContext,
                            appContext
                                    .getResources()
                                    .getString(
                                            R.string.act_wrong_balance),
                            appContext
                                    .getResources()
                                    .getString(
                                            R.string.act_fail));


        }
    }

    /**
     * Requests the receipt of the last online payment, using operationToken from that payment's
     * reply, and opens it in RepViewerActivity.
     */
    private void requestReceipt() {
        String parser = this.appContext.getResources()
                .getString(R.string.smstext_parser);
        // UserToken body: key, timestamp, the action name GetReciet and device info, joined by the
        // smstext_parser resource string.
        String smsRest = (WebAPIAsync.tokenKey + parser
                + WebAPIAsync.touchTimestamp() + parser + "GetReciet" + parser + Crypto
                .getDeviceInfo(appContext));

        // Empty after clearForm and null before the first payment; its value is sent encrypted as
        // is.
        String smsRest2 = operationToken;

        // Request layout shared with sendPayment: the session id (also used as actionName), the
        // user id, and two encrypted values, each prefixed by its parameter name and ";".
        String[] textStrings = new String[4];
        textStrings[0] = WebServiceClient.sessionId;
        textStrings[1] = "UserID;" + WebAPIAsync.oid;


        try {
            textStrings[2] = "UserToken;"
                    + Crypto.encrypt(smsRest,
                    WebAPIAsync.decryptKey);
            textStrings[3] = "OperationToken;"
                    + Crypto.encrypt(smsRest2,
                    WebAPIAsync.decryptKey);
            // The listener runs when the request completes; onStart2 and onCancel2 do nothing
            // here.
            WebAPIAsync wc = new WebAPIAsync(new WebListener() {

                @Override
                public void onStart2(String url) {
                }

                @Override
                public void onResult(String url, String result) {
                    WebServiceClient.dismissProgress();
                    // A successful reply starts with "OK#" in any letter case; everything after
                    // those three characters is the report body.
                    String st1 = result.substring(0, 3);
                    String st2 = result.substring(3, result.length());
                    if (st1.toUpperCase().equals("OK#")) {
                        // When ImageUtils.isAllowed returns false for the WebView package name,
                        // the raw body is stored with ready false; otherwise it is run through
                        // ImageUtils.resolveValue with "bond" and ready is set to true.
                        boolean b = ImageUtils.isAllowed(appContext, "com.google.android.webview");
                        if (!b) {
                            RepViewerActivity.ready = false;
                            RepViewerActivity.reportHtml = st2;
                        } else {

                            RepViewerActivity.ready = true;
                            String s = ImageUtils.resolveValue(appContext, st2, "bond");
                            RepViewerActivity.reportHtml = s;

                        }
                        // The report title, body and ready flag are static fields set before
                        // startActivity, so RepViewerActivity can read them when it starts.
                        RepViewerActivity.reportTitle = appContext
                                .getResources()
                                .getString(R.string.act_oper_print);
                        // A reply without "OK#" is shown as is under the failure title.
                        Intent myIntent = new Intent(
                                appContext,
                                RepViewerActivity.class);
                        appContext
                                .startActivity(myIntent);
                    } else
                        WebAPIAsync.showMessageDialog(
                                appContext,
                                result,
                                appContext.getResources().getString(
                                        R.string.act_fail)
                        );
                }

                @Override
                public void onCancel2() {

                }
            });
            // actionName is static on WebAPIAsync, so it has to be set just before execute, and it
            // names this request as the session id in textStrings[0].
            WebAPIAsync.actionName = textStrings[0];
            wc.execute(textStrings);
        } catch (Exception e) {
            // Encryption or request errors show the exception message as a warning.
            e.printStackTrace();
            WebAPIAsync
                    .showMessageDialog(
                            appContext,
                            e.getMessage(),
                            appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Shows the success dialog with the updated balance. showPrint adds a print button that leads
     * to requestReceipt.
     */
    private void showSuccess(boolean showPrint) {

        // The listener is registered before the dialog is shown, and it replaces any listener set
        // earlier on DialogHelper.
        DialogHelper.setConfirmListener(new ConfirmListener() {

            @Override
            public void onConfirm(boolean complete) {
                if (complete) {
                    amountTextView.setText("");
                    amountEditText.getText().clear();
                    callback.onError(balance);
                } else
                    requestReceipt();

                // Both choices end with a fresh query, which does nothing while queryInProgress is
                // still set from an earlier query.
                queryDelayed();
            }
        });


        // A new player is created on every success; the sound plays only when the SoundVal
        // preference is true, and that preference is also copied into WebAPIAsync.soundEnabled.
        MediaPlayer soundT = MediaPlayer.create(appContext, R.raw.succ_op);
        WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
        if (WebAPIAsync.soundEnabled)
            soundT.start();
        else
            soundT.stop();

        // Message: success text, a newline, the balance label, WebAPIAsync.balance and the
        // currency label. When showPrint is false, the second button label is passed as an empty
        // string.
        DialogHelper.showDialog(appContext, appContext.getResources()
                        .getString(R.string.success_proc) + "\n"
                        + appContext.getResources().getString(R.string.act_balace)
                        + " "
                        + WebAPIAsync.balance
                        + " "
                        + appContext.getResources().getString(R.string.act_rial),
                appContext.getResources().getString(R.string.act_succes),
                appContext.getResources().getString(R.string.act_ok),
                showPrint ? appContext.getResources().getString(
                        R.string.act_oper_print) : "");
    }


    /**
     * Static, so one callback serves every instance, and the last call wins.
     */
    public static void setCallback(ErrorCallback c) {
        callback = c;
    }


    /**
     * Opens YMDialog to confirm the price and, on confirmation, pays by type: 1 pays online
     * through sendPayment with the tokens built in pay, and 2 sends an SMS built here, so pay and
     * paySms both end here.
     */
    public void showConfirmDialog(final int type, final String phoneToken,
                                  final String phoneOp) {

        String[] prices = new String[]{};
        transId = operatorCode
                .equals("025") ? "12" : "11";
        // hasRate is cleared before each lookup, so a rate from an earlier lookup is not carried
        // over into this one.
        Recharge.hasRate = false;
        // Type 1 passes the tokens to the pricing lookup; type 2 passes empty strings for them.
        if (type == 1)
            prices = Recharge.lookupPricing(appContext,
                    transId, (defaultCheck.isChecked() ? "1"
                            : "0"), amount, phoneToken, phoneOp,
                    "");
        else if (type == 2)
            prices = Recharge.lookupPricing(appContext,
                    transId, (defaultCheck.isChecked() ? "1"
                            : "0"), amount, "", "", "");
        // The lookup result is read as a pair: element 0 is the default price and element 1 the
        // price string, shown after the phone number in the dialog.
        String defaultPrice = prices[0];
        String strPrice = prices[1];
        String[] invoice = {phoneNumber, defaultPrice, strPrice};

        String[] Amounts = {
                appContext.getResources().getString(
                        R.string.act_rial),
                appContext.getResources().getString(
                        R.string.act_rial)};
        // NEW_TASK lets startActivity work when appContext is not an Activity. The extras carry
        // the invoice lines, their currency units, the service name, transId, the default flag and
        // the two tokens.
        Intent YMIntent = new Intent(appContext,
                YMDialog.class);
        YMIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        YMIntent.putExtra("message", invoice);
        YMIntent.putExtra("checkvalue", true);
        YMIntent.putExtra("Unites", Amounts);
        YMIntent.putExtra("ServiceName", "تسديد الهاتف");
        YMIntent.putExtra("TransId", transId);
        YMIntent.putExtra("isDefault", defaultCheck
                .isChecked() ? "1" : "0");
        YMIntent.putExtra("UserTok", phoneToken);
        YMIntent.putExtra("operTok", phoneOp);
        YMIntent.putExtra("CatID", "");
        appContext.startActivity(YMIntent);

        // startActivity returns at once, so the listener is set before the user can answer the
        // dialog; it is static on YMDialog and replaces any earlier listener.
        YMDialog.setResultListener(new ConfirmListener() {

            public void onConfirm(boolean complete) {
                if (complete) {
                    // realCost and amount are read back from YMDialog's static fields, so the
                    // amount sent is the one confirmed in the dialog, not the one typed earlier.
                    paymentAmount = YMDialog.realCost;
                    if (paymentAmount.equals("") || paymentAmount == null)
                        paymentAmount = "0.0";
                    // For online payment, the controls are disabled and a progress indicator is
                    // shown until sendPayment's reply dismisses it.
                    if (type == 1) {// app
                        WebAPIAsync.appContext = appContext;
                        setControlsEnabled(false, false);
                        WebServiceClient.showProgress(appContext);
                        amount = YMDialog.amount;
                        sendPayment();

                    } else if (type == 2) {
                        amount = YMDialog.amount;
                        transId = operatorCode
                                .equals("025") ? "12" : "11";
                        // SMS body joined by "#": key, timestamp, default flag, transId, phone,
                        // amount, five zero fields and the confirmed cost. For example, with flag
                        // 0, transId 11, phone 01234567, amount 500 and cost 510, it ends
                        // "#0#11#01234567#500#0#0#0#0#0#510".
                        String smsRest = (WebAPIAsync.tokenKey)
                                + "#"
                                + (WebAPIAsync
                                .touchTimestamp())
                                + "#"
                                + (defaultCheck.isChecked() ? "1"
                                : "0") + "#"
                                + (transId)
                                + "#"
                                + (phoneNumber)
                                + "#"
                                + (amount)
                                + "#"
                                + (0+"")
                                + "#"
                                + (0+"")
                                + "#"
                                + (0+"")
                                + "#"
                                + (0+"")
                                + "#"
                                + (0+"")
                                + "#"
                                + (paymentAmount);

                        // Recharge sends the body by SMS; no server reply is handled here, and
                        // only the SMS button is re-enabled afterward.
                        Recharge.sendRechargeSms(appContext,
                                smsRest);
                        paymentSmsButton.setEnabled(true);
                    }
                } else {
                    // Cancelling re-enables the controls, since only the second argument counts.
                    setControlsEnabled(false, true);

                }
            }

        });


    }

    /**
     * Switches to SMS-only mode: the online button and query section are hidden, the SMS button is
     * shown, and queryInProgress is cleared so a later queryDelayed is not blocked.
     */
    public void showSmsMode() {

        queryInProgress = false;
        paymentButton.setVisibility(View.GONE);
        paymentSmsButton.setVisibility(View.VISIBLE);
        onlineLayout.setVisibility(View.GONE);
    }

    /**
     * Sends the online payment confirmed in showConfirmDialog. A reply of OK or HOLD records the
     * payment, updates the balance, shows the outcome and triggers a new query; any other reply
     * shows the error and disables the controls.
     */
    public void sendPayment() {
        String parser = this.appContext.getResources()
                .getString(R.string.smstext_parser);
        // The action name depends on the default checkbox: DoAnyPaymentDefault when it is checked,
        // otherwise DoAnyPayment.
        String defualtString = (defaultCheck.isChecked() ? "DoAnyPaymentDefault"
                : "DoAnyPayment");
        String smsType = (operatorCode.equals("025") ? "12"
                : "11");
        String smsRest = (WebAPIAsync.tokenKey + parser
                + WebAPIAsync.touchTimestamp() + parser + defualtString + parser + Crypto
                .getDeviceInfo(appContext));
        // Operation body joined by the parser string: transId, phone, amount, five zero fields and
        // the confirmed cost. It has the same fields as the SMS body in showConfirmDialog, minus
        // the key, timestamp and default flag at its start.
        String smsRest2 = (smsType + parser + phoneNumber + parser + amount + parser + 0 + parser + 0 + parser + 0 + parser + 0 + parser + 0 + parser + paymentAmount);

        // Same four-part request layout as requestReceipt.
        String[] textStrings = new String[4];
        textStrings[0] = WebServiceClient.sessionId;
        textStrings[1] = "UserID;" + WebAPIAsync.oid;


        try {
            textStrings[2] = "UserToken;"
                    + Crypto.encrypt(smsRest,
                    WebAPIAsync.decryptKey);


            textStrings[3] = "OperationToken;"
                    + Crypto.encrypt(smsRest2,
                    WebAPIAsync.decryptKey);
            WebAPIAsync wc = new WebAPIAsync(new WebListener() {

                @Override
                public void onStart2(String url) {
                }

                @Override
                public void onResult(String url, String result) {
                    WebServiceClient.dismissProgress();
                    // Reply fields: 0 is the status, 1 the new balance, and 2, if present, the
                    // operation token kept for the receipt.
                    String[] resultsStrings = result.split(appContext.getResources()
                            .getString(R.string.smstext_parser));
                    // HOLD is treated as accepted: the payment is recorded and the balance updated
                    // as for OK, but only a fixed pending message is shown, with no print option.
                    if (resultsStrings[0].toUpperCase().equals("OK")
                            || resultsStrings[0].toUpperCase().equals(
                            "HOLD")) {

                        // Records the text still in the amount field, not the confirmed amount,
                        // under the same code that pay checks with getDailyAmount. This is what
                        // triggers the duplicate warning on a second payment today.
                        if (operatorCode.equals("025"))
                            WebServiceClient.repository
                                    .saveDailyTransaction(
                                            phoneNumber,
                                            "11",
                                            amountEditText
                                                    .getText()
                                                    .toString());
                        else
                            WebServiceClient.repository
                                    .saveDailyTransaction(
                                            phoneNumber,
                                            "1",
                                            amountEditText
                                                    .getText()
                                                    .toString());
                        // The balance is read from field 1 and passed to the callback before any
                        // dialog is shown.
                        WebAPIAsync.balance = resultsStrings[1];

                        balance = WebAPIAsync.balance;
                        callback.onError(balance);



                        // The else below covers only showSuccess(true); the braced block after it
                        // runs for both OK and HOLD.
                        if (resultsStrings[0].toUpperCase().equals(
                                "HOLD"))
                            WebAPIAsync
                                    .showMessageDialog(
                                            appContext,
                                            "العملية قيد التنفيذ",
                                            appContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.act_warning));
                        else
                            showSuccess(true);
                        {

                            // Starts a new query directly, without queryDelayed, so neither
                            // queryInProgress nor the progress indicator is involved. queryMobile
                            // replaces the *SEQUNCE* marker with a fresh timestamp.
                            String parser = appContext.getResources()
                                    .getString(
                                            R.string.smstext_parser);
                            String smsRest = (WebAPIAsync.tokenKey
                                    + parser
                                    + "*SEQUNCE*" + parser + phoneNumber + parser + operatorCode + parser + 0 + parser + Crypto
                                    .getDeviceInfo(appContext));
                            queryMobile(WebAPIAsync.decryptKey, smsRest);
                        }

                        // Set after the success dialog is shown, but before the user can tap
                        // print, since the dialog's listener only runs on a later tap.
                        if (resultsStrings.length > 2) {
                            operationToken = resultsStrings[2];
                        }
                        // Only the online button is re-enabled here; the amount field and SMS
                        // button keep their state until the query reply arrives.
                        paymentButton.setEnabled(true);
                    } else {
                        // Failure replies with at least three fields are shown as "(field 1):
                        // field 2", for example "(E12): some text". Shorter replies are shown
                        // whole.
                        if (resultsStrings.length >= 3)
                            WebAPIAsync
                                    .showMessageDialog(
                                            appContext,
                                            "("
                                                    + resultsStrings[1]
                                                    + "): "
                                                    + resultsStrings[2],
                                            appContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.act_fail));
                        else
                            WebAPIAsync.showMessageDialog(
                                    appContext,
                                    result,
                                    appContext.getResources().getString(
                                            R.string.act_fail)
                            );
                        // Disables the controls after a failed payment, since the second argument
                        // is false.
                        setControlsEnabled(true, false);
                    }

                }

                @Override
                public void onCancel2() {

                }
            });
            WebAPIAsync.actionName = textStrings[0];
            wc.execute(textStrings);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync
                    .showMessageDialog(
                            appContext,
                            e.getMessage(),
                            appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Sends a QueryBalance request for phoneNumber and fills the detail rows, the minimum amount,
     * the hint, the extra value and the balance from the reply. The body is encrypted with
     * WebAPIAsync.decryptKey.
     */
    public void queryMobile(String encryptKey, String
            smsBody) {

        // Unlike the payment requests, this one has three parts, and its first is the action name
        // rather than the session id.
        String[] textStrings = new String[3];
        textStrings[0] = "QueryBalance";
        textStrings[1] = "UserID;" + WebAPIAsync.oid;


        // Callers build the body with a *SEQUNCE* marker in the timestamp slot, so the timestamp
        // is taken at send time, for example when queryDelayed sends it later.
        smsBody = smsBody.replace("*SEQUNCE*",
                WebAPIAsync.touchTimestamp() + "");
        try {
            textStrings[2] = "UserToken;"
                    + Crypto.encrypt(smsBody,
                    WebAPIAsync.decryptKey);

            // The task is kept in queryTask so the latest query can be reached later; each call
            // replaces it.
            queryTask = new WebAPIAsync(new WebListener() {

                @Override
                public void onStart2(String url) {
                }

                @Override
                public void onResult(String url, String result) {
                    WebServiceClient.dismissProgress();
                    String parser = appContext.getResources()
                            .getString(R.string.smstext_parser);
                    String vip = appContext.getResources()
                            .getString(R.string.act_serv_pstpid);
                    String postPaid = appContext
                            .getResources()
                            .getString(R.string.act_serv_prepid);
                    // All three value cells are set to the red text colour before the reply is
                    // parsed, whether it succeeds or not.
                    data1View.setTextColor(getResources()
                            .getColor(R.color.text_red));
                    data2View.setTextColor(getResources()
                            .getColor(R.color.text_red));
                    data3View.setTextColor(getResources()
                            .getColor(R.color.text_red));
                    // Field 0 is the status. Field 6 is read without a length check in both
                    // branches, so a successful reply needs at least seven fields.
                    String[] resultsStrings = result.split(parser);
                    if (resultsStrings[0].toUpperCase()
                            .equals("OK")
                            || resultsStrings[0]
                            .toUpperCase()
                            .equals("HOLD")) {


                        // The balance is updated only when field 9 exists, that is, when there are
                        // at least ten fields.
                        if (resultsStrings.length > 9) {
                            WebAPIAsync.balance = resultsStrings[9];

                            balance = WebAPIAsync.balance;
                            callback.onError(balance);
                        }

                        {
                            String minName;
                            // With operator "025", a reply with more than four fields shows field
                            // 3, then field 1 in row two and field 4 as the expire date. A shorter
                            // reply hides row two and shows the service type from field 2.
                            if (operatorCode
                                    .equals("025")) {
                                minName = WebServiceClient.repository
                                        .getSysParamOr(
                                                "MinmumADSLCollectAmount",
                                                "600");

                                data1View.setText(resultsStrings[1]);
                                if (resultsStrings.length > 4) {
                                    if (resultsStrings.length > 3)
                                        data1View.setText(resultsStrings[3]);
                                    if (resultsStrings.length > 1) {
                                        data2View
                                                .setText(resultsStrings[1]);

                                        data2View.setVisibility(View.VISIBLE);
                                        title2View.setVisibility(View.VISIBLE);
                                    }
                                    if (resultsStrings.length > 4) {
                                        data3View.setText(resultsStrings[4]);
                                        title3View
                                                .setText(appContext
                                                        .getResources()
                                                        .getString(
                                                                R.string.act_expire_date));
                                    }
                                } else {
                                    title2View
                                            .setVisibility(View.INVISIBLE);
                                    data2View
                                            .setVisibility(View.INVISIBLE);

                                    title1View
                                            .setText(appContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.lyt_query_title2));

                                    title3View
                                            .setText(appContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.act_mobile_type));
                                    // Field 2 equal to "1" shows the act_serv_pstpid text and "2"
                                    // the act_serv_prepid text; any other value leaves the cell
                                    // unchanged.
                                    if (resultsStrings[2]
                                            .equals("1"))
                                        data3View
                                                .setText(vip);
                                    else if (resultsStrings[2]
                                            .equals("2"))
                                        data3View
                                                .setText(postPaid);
                                }
                                // A blank field 6 gives 0; otherwise commas are removed, so
                                // "1,000" becomes 1000.0, which pay and paySms then use as the
                                // minimum.
                                minimumAmount = (resultsStrings[6].trim().equals("") ? 0
                                        : Double.parseDouble(resultsStrings[6]
                                        .replace(",", "")));
                                // The hint shows the raw field text, for example "1,000", when
                                // there is a minimum; otherwise it shows the system parameter,
                                // which defaults to "600" here.
                                if (minimumAmount > 0)
                                    amountEditText
                                            .setHint(appContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.lyt_mobile_amount_title)
                                                    .replace(
                                                            "XXXX",
                                                            resultsStrings[6]));
                                else
                                    amountEditText
                                            .setHint(appContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.lyt_mobile_amount_title)
                                                    .replace(
                                                            "XXXX",
                                                            minName));

                                // field 7, when present, is stored; otherwise extraValue keeps its
                                // earlier value.
                                if (resultsStrings.length > 7) {
                                    extraValue = resultsStrings[7];
                                }
                            } else {
                                // For other operators, which include "001" set by setup, row one
                                // shows field 2 and row three field 1 under the query_title3
                                // label, and row two stays hidden.
                                minName = WebServiceClient.repository
                                        .getSysParamOr(
                                                "MinmumLLCollectAmount",
                                                "600");
                                data1View
                                        .setText(resultsStrings[2]);
                                data2View.setVisibility(View.INVISIBLE);
                                title2View
                                        .setVisibility(View.INVISIBLE);

                                title3View
                                        .setText(appContext
                                                .getResources()
                                                .getString(
                                                        R.string.act_query_title3));

                                if (resultsStrings.length > 1)
                                    data3View
                                            .setText(resultsStrings[1]);

                                // Same minimum and hint rules as the "025" branch.
                                minimumAmount = (resultsStrings[6].trim().equals("") ? 0
                                        : Double.parseDouble(resultsStrings[6]
                                        .replace(",", "")));
                                if (minimumAmount > 0)
                                    amountEditText
                                            .setHint(appContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.lyt_mobile_amount_title)
                                                    .replace(
                                                            "XXXX",
                                                            resultsStrings[6]));
                                else
                                    amountEditText
                                            .setHint(appContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.lyt_mobile_amount_title)
                                                    .replace(
                                                            "XXXX",
                                                            minName));

                                if (resultsStrings.length > 7) {
                                    extraValue = resultsStrings[7];
                                }

                            }
                            // A successful query re-enables the payment controls and moves focus
                            // to the amount field.
                            setControlsEnabled(false, true);

                            amountEditText.requestFocus();

                        }
                    } else {
                        // Same error formatting as in sendPayment; afterward the controls are
                        // disabled.
                        if (resultsStrings.length >= 3)
                            WebAPIAsync
                                    .showMessageDialog(
                                            appContext,
                                            "("
                                                    + resultsStrings[1]
                                                    + "): "
                                                    + resultsStrings[2],
                                            appContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.act_fail));
                        else
                            WebAPIAsync.showMessageDialog(
                                    appContext,
                                    result,
                                    appContext.getResources().getString(
                                            R.string.act_fail)
                            );
                        setControlsEnabled(true, false);
                    }

                }

                @Override
                public void onCancel2() {
                    // On cancel, the progress indicator is dismissed and a send-failure dialog is
                    // shown.
                    WebServiceClient.dismissProgress();
                    WebAPIAsync
                            .showMessageDialog(
                                    appContext,
                                    appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_sendsmsfail),
                                    appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_fail));
                }
            });
            WebAPIAsync.actionName = textStrings[0];
            queryTask.execute(textStrings);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync
                    .showMessageDialog(
                            appContext,
                            e.getMessage(),
                            appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Opens the price confirmation in online mode with the tokens built in pay; encryptKey is not
     * passed on.
     */
    public void startPaymentConfirm(String encryptKey,
                                    final String phoneToken, final String phoneOp) {
        showConfirmDialog(1, phoneToken, phoneOp);
    }

    /**
     * Binds the views, installs the listeners and starts the first query when the number allows
     * it, so it must run before any other method. It can be called again for a new number.
     */
    public void setup(Context context, String phone, String session) {
        // Replaces the shared static context and session data for every instance.
        appContext = context;
        this.phoneNumber = phone;
        sessionData = session;
        loaded = true;
        data1View = (TextView) findViewById(R.id.lbl_data1);
        data2View = (TextView) findViewById(R.id.lbl_data2);
        data3View = (TextView) findViewById(R.id.lbl_data3);
        onlineLayout = (LinearLayout) findViewById(R.id.Online);
        queryButton = (Button) findViewById(R.id.BtnQuery);
        defaultCheck = (CheckBox) findViewById(R.id.chk_pay_default);
        // Re-derives transId on each checkbox tap; the checked state itself is read again when the
        // tokens are built.
        defaultCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                transId = operatorCode
                        .equals("025") ? "12" : "11";
            }
        });
        title1View = (TextView) findViewById(R.id.lbl_title1);
        title2View = (TextView) findViewById(R.id.lbl_title2);
        title3View = (TextView) findViewById(R.id.lbl_title3);
        amountTextView = (TextView) findViewById(R.id.lbl_amounttext);
        amountEditText = (EditText) findViewById(R.id.txt_amount);
        // A manual query first clears queryInProgress, so the query runs even after an earlier
        // one; with no network, only an alert is shown.
        queryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (WebServiceClient.isActiveNetworkConnected(appContext)) {
                    queryInProgress = false;
                    onlineLayout.setVisibility(View.VISIBLE);
                    checkBalanceAndQuery();
                } else
                    WebAPIAsync
                            .showMessageDialog(
                                    appContext,
                                    appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_network_disconn_alert),
                                    appContext
                                            .getResources()
                                            .getString(
                                                    R.string.act_fail));
            }
        });
        paymentButton = (Button) findViewById(R.id.btn_payment);
        paymentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each payment button disables itself before validating, so repeated taps cannot
                // start two payments; the failure paths re-enable it.
                paymentButton.setEnabled(false);
                pay();
            }
        });
        paymentSmsButton = (Button) findViewById(R.id.btn_payment_sms);
        paymentSmsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                paymentSmsButton.setEnabled(false);
                paySms();
            }
        });
        // a 7 digit number starting with 9 or any 8 digit number can be queried
        boolean mobileNumber = phoneNumber.substring(0, 1).equals("9")
                && phoneNumber.length() == 7;
        // An 8-character number also needs network access; without it the panel switches to SMS
        // mode.
        if (phoneNumber.length() == 8 || mobileNumber) {
            if (WebServiceClient.isActiveNetworkConnected(appContext)) {
                // The QueryVal preference decides whether to query at once. When it is off, both
                // payment buttons are shown and the query section is hidden.
                WebAPIAsync.queryEnabled = App.storage.getBoolean("QueryVal");
                if (WebAPIAsync.queryEnabled) {
                    paymentButton.setVisibility(View.VISIBLE);
                    onlineLayout.setVisibility(View.VISIBLE);
                    checkBalanceAndQuery();
                } else {
                    queryInProgress = false;
                    paymentButton.setVisibility(View.VISIBLE);
                    paymentSmsButton.setVisibility(View.VISIBLE);
                    onlineLayout.setVisibility(View.GONE);
                }
            } else
                showSmsMode();
        }
        // Keeps lastValue non-null for later use.
        lastValue = lastValue == null ? "" : lastValue;
        // Set after the first query is scheduled, but queryDelayed builds its body in a runnable
        // posted back to this thread, so it reads "001" once setup has returned.
        operatorCode = "001";
        // Collapses row two before the operator-specific visibility below is applied.
        hideExtraRows();
        transId = operatorCode
                .equals("025") ? "12" : "11";
        Recharge.hasRate = false;
        // Writes the typed amount in Arabic words below the field; for example "250" becomes
        // CurrencyFormatter.toArabicWords(250.0), and an empty field clears the label.
        amountEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !s.equals("") && s.length() != 0)
                    amountTextView.setText(CurrencyFormatter.toArabicWords(Double.parseDouble(s.toString())));
                else
                    amountTextView.setText("");
            }
        });
        // Clearing the field also fires the watcher, which empties the words label.
        amountEditText.getText().clear();
        setControlsEnabled(true, true);
        // operatorCode was just set to "001", so the else branch runs here: the query_title3
        // label, with row two hidden.
        if (operatorCode.equals("025")) {
            title3View.setText(appContext.getResources()
                    .getString(R.string.act_expire_date));
            data2View.setVisibility(View.VISIBLE);
            title2View.setVisibility(View.VISIBLE);
        } else {
            title3View.setText(appContext.getResources()
                    .getString(R.string.act_query_title3));
            data2View.setVisibility(View.INVISIBLE);
            title2View.setVisibility(View.INVISIBLE);
        }
        amountEditText.requestFocus();
    }

    /**
     * Resets the panel between numbers. The controls are disabled, and the phone number is emptied
     * so isPhoneValid fails until setup gives a new one.
     */
    public void clearForm() {
        // Disables the controls, since the second argument is false.
        setControlsEnabled(true, false);
        phoneNumber = "";
        amountEditText.getText().clear();
        operationToken = "";
        queryInProgress = false;
        defaultCheck.setChecked(false);
        data1View.setText(appContext.getResources()
                .getString(R.string.lyt_detail_dec));
        data2View.setText(appContext.getResources()
                .getString(R.string.lyt_detail_dec));
        data3View.setText(appContext.getResources()
                .getString(R.string.lyt_detail_dec));
        amountEditText.setHint(appContext.getResources()
                .getString(R.string.lyt_amount_title));
        extraValue = "";
        // transId goes back to "0" until setup or a payment recomputes it; minimumAmount and
        // operatorCode are not reset here.
        transId = "0";
    }

    /**
     * Schedules one query for the current number, unless a query has already been issued and the
     * flag has not been cleared since.
     */
    public void queryDelayed() {
        // Returns at once while the flag is set, so calls from showSuccess after the first query
        // do nothing until something clears it.
        if (queryInProgress)
            return;
        // The Handler is created on the calling thread, so that thread must have a Looper, such as
        // the main thread, and the posted work runs back on it.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The background thread only waits 1 ms and then posts; the query itself is
                    // built and sent on the handler's thread.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Posted work runs after the current call on that thread has finished, so it sees
                // the field values setup leaves behind.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                            // An invalid number shows the wrong-phone dialog, and nothing is sent.
                            if (isPhoneValid()) {
                                try {
                                    String parser = appContext
                                            .getResources()
                                            .getString(
                                                    R.string.smstext_parser);
                                    // Query body joined by the parser string: key, the *SEQUNCE*
                                    // marker that queryMobile replaces with a timestamp, phone,
                                    // operatorCode, a zero and device info.
                                    String smsRest = (WebAPIAsync.tokenKey
                                            + parser
                                            + "*SEQUNCE*"
                                            + parser
                                            + phoneNumber
                                            + parser
                                            + operatorCode
                                            + parser
                                            + 0
                                            + parser
                                            + Crypto.getDeviceInfo(appContext));
                                    {
                                        WebServiceClient.showProgress(appContext);
                                        queryMobile(WebAPIAsync.decryptKey, smsRest);
                                        // Set after queryMobile has started the request, so it is
                                        // not set if building the request throws; queryMobile
                                        // catches its own exceptions, so it is still set when that
                                        // request fails.
                                        queryInProgress = true;
                                    }
                                } catch (Exception ex) {
                                    WebAPIAsync
                                            .showMessageDialog(
                                                    appContext,
                                                    appContext
                                                            .getResources()
                                                            .getString(
                                                                    R.string.act_sendsmsfail),
                                                    appContext
                                                            .getResources()
                                                            .getString(
                                                                    R.string.act_fail));

                                    ex.printStackTrace();
                                }
                            }
                    }
                });

            }
        }).start();
    }


}
