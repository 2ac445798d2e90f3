/*
 * Payment panel for one phone number: it queries the number's subscription and balance from a web
 * service, offers priced items from the local database or a typed amount, checks the charge
 * against the user's balance and a prefix-based minimum, then asks for confirmation through
 * YMDialog. The constructor only inflates the layout. init must run next, because it binds every
 * view and chooses inputs and listeners from the first two digits, isPostpaid and openMode. Offer
 * taps and the payment button go through sendPayment, the duplicate check and executePayment,
 * which then pays online via sendPaymentRequest or by SMS. Balance and pricing state live in
 * static fields of Recharge and WebAPIAsync.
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
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Product;
import app.model.Recharge;
import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field that holds a view, the offer list and the database helper stays null until init
 * runs, so only the constructor and the static setCallback may be used before it. Most decisions
 * key on phoneNumber.substring(0, 2), which throws for a number shorter than two characters.
 */
public class BasePayment extends LinearLayout {
    /**
     * Category passed to the pricing lookup and the CatID extra. executePayment sets it to the
     * chosen offer's id for offer-based payments and to an empty string for every amount-entry
     * flow.
     */
    String categoryId;
    private RecyclerView offersRecycler;
    /**
     * Adapter for offersRecycler. A fresh one is created each time the grid is rebuilt: by
     * loadOffers for the two subscription lists and by loadOfferList for database lists.
     */
    private ClickListenerRegistry offersAdapter;
    private ArrayList<Product> offers;
    /**
     * Watchers that keep the two amount fields in step. init and the open-units checkbox replace
     * them per prefix, and the fields' touch listeners attach one and detach the other, so only
     * the field being edited drives its partner.
     */
    TextWatcher amountWatcher, paymentWatcher;
    RadioGroup typeGroup;
    RadioButton prepaidRadio, postpaidRadio;
    public Button smsButton, paymentButton, queryButton;
    private CheckBox defaultCheckBox, openUnitsCheckBox;
    /**
     * amountField holds the charged amount and netAmountField the net value or unit count. Which
     * one feeds a payment depends on the prefix and mode, as chosen in sendPayment and
     * executePayment.
     */
    private EditText amountField, netAmountField;
    /**
     * Balance string from the last successful payment response; showSuccess hands it to the static
     * callback.
     */
    private String balanceValue = "0";
    /**
     * Offer fields are filled by the card click listener in init and cleared by showSuccess and
     * reset. offerPrice is the price with commas removed, and offerAmount is the item's actual
     * price, falling back to offerPrice. The online path pays offerPrice and the SMS path pays
     * offerAmount.
     */
    public String offerId,offerName,offerPrice,offerAmount,phoneNumber="";
    LinearLayout onlineLayout,amountLayout,threeBoxLayout,tableLayout;
    private TextView primaryValueView, secondaryValueView, titleView, monthlyValueView, monthlyTitleView;
    boolean loaded = false;
    /**
     * Set when startQuery begins a query. Cleared when offers load, by the query button and by
     * reset. While it is true, startQuery returns at once, so repeated triggers do not send
     * parallel queries.
     */
    public boolean queryInProgress;
    public String sessionKey = "";
    protected androidx.appcompat.app.AppCompatDelegate delegate;
    boolean flag = false;
    private NcDatabaseHelper dataStore;
    private WebAPIAsync asyncTask;
    private String serviceName;
    /**
     * subscriptionType is empty at first, "1" or "2" after a query reports it, and "0" after reset
     * or at the start of a non-77 query. Outgoing tokens send "0" when it is empty. receiptToken
     * is the third field of a successful payment reply, and fetchReceipt asks the server for it.
     */
    private String subscriptionType = "", paymentAmount = "0", receiptToken;
    public boolean initialized = false;
    /**
     * Static, so every instance shares it. It must be set through setCallback before a payment
     * succeeds, because showSuccess calls it without a check.
     */
    private static MessageCallback callback;
    /**
     * statusCode comes from the last query reply, and a value of "1" makes confirmDuplicatePayment
     * ask before paying. The transactionType field is written only by updateTransactionType;
     * executePayment and sendPaymentRequest use local variables of the same name.
     */
    private String statusCode = "0", transactionType = "0";
    /**
     * Fee reported by YMDialog.realCost after confirmation, defaulting to "0.0". It is the last
     * field of both the online operation token and the SMS message.
     */
    private String feeAmount = "0";
    /**
     * Set from outside. init reads both to choose the layout and watchers, so they must be set
     * before init; they also steer getOperationType, getMinimumAmount and the query handlers.
     */
    public boolean isPostpaid=false,openMode=false;
    /**
     * Static note from the last query reply, taken from field 5 or 7 depending on the prefix, and
     * cleared by reset.
     */
    public static String lastResponseNote = "";
    /**
     * Re-entrancy guard for the amount watchers. When one watcher writes into the other field,
     * that field's watcher may fire; while the flag is set it does nothing, which stops the two
     * fields from rewriting each other endlessly.
     */
    private boolean updatingAmounts = false;
    /**
     * Divisor and multiplier for the 77/97 amount watchers, read in init from the TaxFactor
     * service parameter with a default of "1.195".
     */
    private String taxFactor = "";
    /**
     * Price per unit, applied when the open-units box is checked. sendPayment, sendPaymentBySms,
     * executePayment and startQuery load it from system parameters, and reset sets it to "0".
     */
    private String unitPrice;
    public Context context;
    public View rootView;
    /**
     * Only inflates activity_base_pay and adds it as the single child; init does all binding and
     * wiring afterwards.
     */
    public BasePayment(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.activity_base_pay, null);
        this.addView(rootView);
    }
    /**
     * Checks and starts an online payment. It picks the value to charge from the field or offer
     * that matches the prefix and mode, and scales it by unitPrice when the open-units box is
     * checked. It rejects the value if it exceeds WebAPIAsync.balance or falls below
     * getMinimumAmount; otherwise it builds the request tokens and passes them to the duplicate
     * check. Each rejection re-enables paymentButton, which its click handler disabled.
     */
    private void sendPayment() {
        String paymentValue;
        String minimum = getMinimumAmount(1);
        // Numbers on the 77 or 97 prefixes, or on the prefix from loadYmNumber, pay the typed
        // amount when not in open mode.
        if ((phoneNumber.startsWith("77") || phoneNumber.startsWith("97") || phoneNumber.startsWith(WebServiceClient.loadYmNumber())) && openMode == false) {
            paymentValue = amountField.getText().toString();
        } else {
            // getOperationType("71") returns "72" only when the open-units box is checked,
            // whatever this number's prefix is. So any number outside the first group, with the
            // box checked, pays the unit count typed in netAmountField.
            if (getOperationType("71").equals("72")) {
                paymentValue = netAmountField.getText().toString();
                unitPrice = dataStore.getSysParamOr("SabaFoneSellPrice", "12");
                // Recharge.basePrice keeps the raw unit count for later pricing lookups.
                if (!paymentValue.isEmpty()) Recharge.basePrice = Double.parseDouble(paymentValue);
            } else if (phoneNumber.startsWith("73") && !openMode) {
                paymentValue = netAmountField.getText().toString();
                unitPrice = dataStore.getSysParamOr("MTNSellPriceOpenUnits", "1.195");
                if (!paymentValue.isEmpty()) Recharge.basePrice = Double.parseDouble(paymentValue);
            } else if (phoneNumber.startsWith("71") && isPostpaid) {
                paymentValue = amountField.getText().toString();
            } else {
                // All remaining cases pay the price of the offer chosen on the card grid.
                paymentValue = offerPrice;
            }
        }
        // An empty value stops here with the wrong-amount dialog and the payment button
        // re-enabled.
        if (paymentValue.isEmpty() || paymentValue.equals("")) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_amount), context.getResources().getString(R.string.act_warning));
            paymentButton.setEnabled(true);
            return;
        }
        // Example: 50 units with the box checked and unitPrice "12" gives 600. With the box
        // unchecked the multiplier is 1 and the typed value is used as is.
        double amount = Double.parseDouble(paymentValue) * (openUnitsCheckBox.isChecked() ? Double.parseDouble(unitPrice) : 1);
        // The balance string may carry thousands separators, so commas are stripped first:
        // "1,250.5" becomes 1250.5.
        double available = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
        if ((available - amount) < 0) {
            paymentButton.setEnabled(true);
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_fail));
            paymentButton.setEnabled(true);
            return;
        }
        // The alert text carries an XXXX placeholder that is replaced by the minimum; the wording
        // differs for open-unit transfers.
        if (amount < Double.parseDouble(minimum)) {
            paymentButton.setEnabled(true);
            if (!openUnitsCheckBox.isChecked()) {
                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_collect_alert).replace("XXXX", minimum), context.getResources().getString(R.string.act_warning));
            } else {
                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_transfer_unit_alert).replace("XXXX", minimum), context.getResources().getString(R.string.act_warning));
            }
            paymentButton.setEnabled(true);
        } else {
            try {
                String operationType = getOperationType(phoneNumber);
                String requestToken, checkToken, operationToken;
                String delimiter = context.getResources().getString(R.string.smstext_parser);
                // Tokens are joined with the smstext_parser delimiter, and the *SEQUNCE*
                // placeholder is left literal here. The operation token carries the operation
                // code, number, offer price, default flag, a blank field and the subscription
                // type, which is sent as "0" when empty.
                requestToken = WebAPIAsync.tokenKey + delimiter + "*SEQUNCE*" + delimiter + phoneNumber + delimiter + paymentValue + delimiter + Crypto.getDeviceInfo(context) + delimiter + subscriptionType + delimiter + primaryValueView.getText().toString();
                checkToken = WebAPIAsync.tokenKey + delimiter + WebAPIAsync.touchTimestamp() + delimiter + "CheckPaymentPrice" + delimiter + Crypto.getDeviceInfo(context);
                operationToken = operationType + delimiter + phoneNumber + delimiter + offerPrice + delimiter + (defaultCheckBox.isChecked() ? "1" : "0") + delimiter + " " + delimiter + (subscriptionType.equals("") ? "0" : subscriptionType);
                // The check and operation tokens travel through confirmDuplicatePayment and
                // submitPayment to executePayment. There they become the session and operation
                // keys for the pricing lookup and the YMDialog extras.
                confirmAndSend(requestToken, sessionKey, checkToken, operationToken);
            } catch (Exception e) {
                // Any parse or encryption failure ends here: a dialog is shown, the exception text
                // appears in a toast and the payment button is re-enabled.
                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                paymentButton.setEnabled(true);
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * SMS counterpart of sendPayment. It uses the same amount selection, scaling and balance and
     * minimum checks, then calls executePayment in mode 2, which sends the payment as an SMS once
     * YMDialog confirms. Inside the else branch, the open-units "72" check comes first, then 71
     * postpaid, then 73.
     */
    private void sendPaymentBySms() {
        String amount;
        String minimum = getMinimumAmount(1);
        if ((phoneNumber.startsWith("77") || phoneNumber.startsWith("97") || phoneNumber.startsWith(WebServiceClient.loadYmNumber())) && openMode == false) {
            amount = amountField.getText().toString();
        } else {
            if (getOperationType("71").equals("72")) {
                amount = netAmountField.getText().toString();
                unitPrice = dataStore.getSysParamOr("SabaFoneSellPrice", "12");
                if (!amount.isEmpty()) Recharge.basePrice =Double.parseDouble(amount);
            } else if (phoneNumber.startsWith("71") && isPostpaid) {
                amount = amountField.getText().toString();
            } else if (phoneNumber.startsWith("73") && !openMode) {
                amount = netAmountField.getText().toString();
                unitPrice = dataStore.getSysParamOr("MTNSellPriceOpenUnits", "1.195");
                if (!amount.isEmpty()) Recharge.basePrice =Double.parseDouble(amount);
            } else {
                amount = offerPrice;
            }
        }

        if (amount.isEmpty() || amount.equals("")) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_amount), context.getResources().getString(R.string.act_warning));
            paymentButton.setEnabled(true);
            return;
        }
        double paidAmount = Double.parseDouble(amount) * (openUnitsCheckBox.isChecked() ? Double.parseDouble(unitPrice) : 1);
        double totalRecharge = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
        if ((totalRecharge - paidAmount) < 0) {
            smsButton.setEnabled(true);
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_fail));
            smsButton.setEnabled(true);
            return;
        }
        if (paidAmount < Double.parseDouble(minimum)) {
            smsButton.setEnabled(true);
            if (!openUnitsCheckBox.isChecked()) {
                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_collect_alert).replace("XXXX", minimum), context.getResources().getString(R.string.act_warning));
            } else {
                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_transfer_unit_alert).replace("XXXX", minimum), context.getResources().getString(R.string.act_warning));
            }
            paymentButton.setEnabled(true);
            return;
        }
        // Disabled while the confirmation dialog is open. executePayment's listener turns it back
        // on after the SMS is sent, and a decline re-enables both buttons.
        smsButton.setEnabled(false);
        executePayment(2, "", "");
    }
    /**
     * Picks the icon for database offers from the first two characters; any prefix not listed
     * keeps the coinpager drawable. Several prefixes share one drawable, such as 77, 78 and 97.
     */
    private int getLogoResource(String phonePrefix) {
        int result = R.drawable.coinpager;
        switch (phonePrefix.substring(0, 2)) {
            case "77":
                result = R.drawable.yemen_logo;
                break;
            case "73":
                result = R.drawable.mtn_logo;
                break;
            case "71":
                result = R.drawable.sabafon_logo;
                break;
            case "70":
                result = R.drawable.y_logo;
                break;
            case "78":
                result = R.drawable.yemen_logo;
                break;
            case "97":
                result = R.drawable.yemen_logo;
                break;
            case "26":
                result = R.drawable.mtn_logo;
                break;
        }
        return result;
    }
    /**
     * Returns the smallest allowed charge as a string, read from system parameters with the
     * defaults shown. Checks run in this order: the 77/97 group, then 73 or 26 outside open mode,
     * then 70, then 71; anything else gets "10". Example: a 71 number with subscriptionType "" and
     * isPostpaid true uses MinmumSFBTCollectAmount, default "500". If the open-units box is
     * checked, that is replaced by MinmumSFOpenUnitsAmount, default "100".
     */
    private String getMinimumAmount(int transactionType) {
        String minimum = "100";
        if (phoneNumber.substring(0, 2).equals("77") || phoneNumber.startsWith("97") || phoneNumber.substring(0, 2).equals(WebServiceClient.loadYmNumber())) {
            minimum = dataStore.getSysParamOr("MinmumYMCollectAmount", "21");
        } else if ((phoneNumber.substring(0, 2).equals("73") || phoneNumber.substring(0, 2).equals("26")) && !openMode) {
            // The service minimum for "81" is used only when it is present, non-empty and not "0";
            // otherwise the starting value "100" stays.
            if (dataStore.getServiceMinimum("81") != null && !dataStore.getServiceMinimum("81").equals("") && !dataStore.getServiceMinimum("81").isEmpty() && !dataStore.getServiceMinimum("81").equals("0")) {
                minimum = dataStore.getServiceMinimum("81");
            }
        } else if (phoneNumber.substring(0, 2).equals("70")) {
            minimum = dataStore.getSysParamOr("MinmumYTelCollectAmount", "100");
        } else if (phoneNumber.substring(0, 2).equals("71")) {
            if (subscriptionType.equals("1") || (!subscriptionType.equals("2") && isPostpaid)) {
                minimum = dataStore.getSysParamOr("MinmumSFBTCollectAmount", "500");
            } else {
                minimum = dataStore.getSysParamOr("MinmumSFCollectAmount", "300");
            }
            if (openUnitsCheckBox.isChecked())
                minimum = dataStore.getSysParamOr("MinmumSFOpenUnitsAmount", "100");
        } else {
            minimum = "10";
        }
        return minimum;
    }
    /**
     * Asks before paying again when the last query set statusCode to "1" or a transaction for this
     * number is already recorded for the day. Yes proceeds to submitPayment and no re-enables the
     * buttons. When neither condition holds, it proceeds straight away.
     */
    private void confirmDuplicatePayment(String toUseCache, boolean toUseCredit, String checkToken, String confirmToken) {
        // getDailyAmount with type "1" reads what sendPaymentRequest stores through
        // saveDailyTransaction after a successful payment, so a second payment to the same number
        // triggers the warning.
        if (statusCode.equals("1") || !dataStore.getDailyAmount(phoneNumber, "1", true).equals("")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogPrivate), 0);
            alertDialog.setTitle(context.getResources().getString(R.string.act_important_warning));
            alertDialog.setMessage(context.getResources().getString(R.string.lyt_doublcate_alert) + context.getResources().getString(R.string.act_qMark));
            alertDialog.setPositiveButton(context.getResources().getString(R.string.act_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            submitPayment(WebAPIAsync.deviceId, checkToken, confirmToken);
                        }
                    });
            alertDialog.setNegativeButton(context.getResources().getString(R.string.act_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setButtonsEnabled(false, true);
                            paymentButton.setEnabled(true);
                        }
                    });
            alertDialog.create();
            // Not cancelable, so the user must pick one of the two buttons, and each path leaves
            // the buttons in a usable state.
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            submitPayment(WebAPIAsync.deviceId, checkToken, confirmToken);
        }
    }
    /**
     * Maps the first two characters of the argument, not of the field, to an operation code.
     * Callers pass a literal "71" or "73" to get the code that the open-units box, isPostpaid or
     * openMode select, regardless of the current number. Example: "71" with the box unchecked and
     * isPostpaid false gives "9", and an unlisted prefix gives "0".
     */
    private String getOperationType(String phoneNumber) {
        String operationType = "0";
        switch (phoneNumber.substring(0, 2)) {
            case "77":
                operationType = "5";
                break;
            case "73":
                operationType = !openMode ? "81" :"8";
                break;
            case "71":
                if (openUnitsCheckBox.isChecked()) {
                    operationType = "72";
                } else if (!openUnitsCheckBox.isChecked()) {
                    operationType =  isPostpaid?"36":"9";
                } else {
                    operationType = "";
                }
                break;
            case "70":
                operationType = "10";
                break;
            case "97":
                operationType = "5";
                break;
            case "78":
                operationType = "5";
                break;
            case "26":
                operationType = !openMode ? "81" :"8";
                break;
        }
        return operationType;
    }
    private void confirmAndSend(String requestToken, String sessionKey, String checkToken, String confirmToken) {
        confirmDuplicatePayment(sessionKey, true, checkToken, confirmToken);
    }
    /**
     * Accepts a nine-character number other than the four listed repeated-digit numbers, or a
     * ten-character number starting with "97". Anything else, including an empty or blank number,
     * shows the wrong-phone dialog and returns false. Example: "771234567" passes and "777777777"
     * fails.
     */
    private boolean isValidPhone() {
        if (!phoneNumber.isEmpty() && !phoneNumber.trim().equals("")) {
            if (phoneNumber.length() != 9) {
                if (phoneNumber.length() == 10 && phoneNumber.startsWith("97")) {
                    return true;
                }
            } else if (!phoneNumber.equals("777777777") && !phoneNumber.equals("733333333") && !phoneNumber.equals("711111111") && !phoneNumber.equals("700000000")) {
                return true;
            }
        }
        Context nct = context;
        WebAPIAsync.showMessageDialog(nct, nct.getResources().getString(R.string.act_wrong_phone), nct.getResources().getString(R.string.act_warning));
        return false;
    }
    /**
     * Requests the receipt for the last payment, using receiptToken as the operation token, and
     * shows the returned report in RepViewerActivity. The viewer reads its content from static
     * fields, so those fields are set before the activity starts.
     */
    private void fetchReceipt() {
        String delimiter = context.getResources().getString(R.string.smstext_parser);
        String requestToken = WebAPIAsync.tokenKey + delimiter + WebAPIAsync.touchTimestamp() + delimiter + "GetReciet" + delimiter + Crypto.getDeviceInfo(context);
        String operationToken = receiptToken;
        try {
            String[] params = new String[]{
                    WebServiceClient.sessionId, "UserID;" + WebAPIAsync.oid, "UserToken;" + Crypto.encrypt(requestToken, WebAPIAsync.decryptKey),
                    "OperationToken;" + Crypto.encrypt(operationToken, WebAPIAsync.decryptKey)
            };
            WebAPIAsync component = new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String actionName) {
                }
                @Override
                public void onCancel2() {
                }
                @Override
                public void onResult(String actionName, String result) {
                    WebServiceClient.dismissProgress();
                    String code, report;
                    // The reply starts with a three-character status. "OK#", in any case, means
                    // the rest is the report; anything else is shown whole as an error.
                    code = result.substring(0, 3);
                    report = result.substring(3, result.length());
                    if (code.toUpperCase().equals("OK#")) {
                        // When ImageUtils.isAllowed is false for the com.google.android.webview
                        // package, the raw report is stored and ready is false. Otherwise the
                        // report first goes through ImageUtils.resolveValue with "bond".
                        if (!ImageUtils.isAllowed(context, "com.google.android.webview")) {
                            RepViewerActivity.ready = false;
                            RepViewerActivity.reportHtml = report;
                        } else {
                            RepViewerActivity.ready = true;
                            RepViewerActivity.reportHtml = ImageUtils.resolveValue(context, report, "bond");
                        }
                        RepViewerActivity.reportTitle = context.getResources().getString(R.string.act_oper_print);
                        Intent intent = new Intent(context, RepViewerActivity.class);
                        context.startActivity(intent);
                    } else {
                        WebAPIAsync.showMessageDialog(context, result, context.getResources().getString(R.string.act_fail));
                    }
                }
            });
            // The static actionName is set to the first parameter before the task runs.
            WebAPIAsync.actionName = params[0];
            component.execute(params);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * Fills the offer grid for a list type. The two subscription list names read their items from
     * dataStore's category lists into a three-column grid. "72" or postpaid mode shows no list and
     * only clears queryInProgress; any other value shows the table and loads the database list for
     * that operation code. With loadIfEmpty false nothing happens, and exceptions are only logged.
     */
    private void loadOffers(boolean loadIfEmpty, String transactionType) {
        List<SpinnerItem> valueList = null;
        try {
            if (loadIfEmpty) {
                if (transactionType.equals("YEMENMOBILEPAYMENTSPOST") || transactionType.equals("YEMENMOBILEPAYMENTSPRE")) {
                    valueList = dataStore.getListItemsWithCategory(transactionType);
                } else if (transactionType.equals("72") || isPostpaid){
                    queryInProgress = false;
                }else{
                    queryInProgress = false;
                    tableLayout.setVisibility(VISIBLE);
                    loadOfferList(transactionType);
                }
                if (valueList != null) {
                    queryInProgress = false;
                    if (transactionType.equals("YEMENMOBILEPAYMENTSPOST") || transactionType.equals("YEMENMOBILEPAYMENTSPRE")) {
                        offersRecycler.removeAllViews();
                        offers.clear();
                        for (int i = 0; i < valueList.size(); i++) {
                            // Each list item's id serves as the code and, with commas removed, as
                            // the price, so an item with id "1,000" is charged 1000. The logo
                            // argument is 0.
                            offers.add(new Product(valueList.get(i).getId(),
                                    valueList.get(i).getText(),
                                    valueList.get(i).getId().replace(",",""), "", "", "", 0, true));
                        }
                        offersAdapter = new ClickListenerRegistry(0, offers);
                        // Three columns here, against two for database offers in loadOfferList.
                        offersRecycler.setLayoutManager(new GridLayoutManager(context, 3));
                        offersRecycler.setAdapter(offersAdapter);
                    }
                }
            }
        } catch (Exception e) {
            Log.v("expt12", e.getMessage());
        }
    }
    /**
     * Sets serviceName for the YMDialog extra. Several prefixes share a label, and an unlisted
     * prefix keeps the previous value.
     */
    private void getServiceName() {
        switch (phoneNumber.substring(0, 2)) {
            case "77":
                serviceName = context.getResources().getString(R.string.ac_oper_type1);
                break;
            case "73":
                serviceName = context.getResources().getString(R.string.ac_oper_type2);
                break;
            case "71":
                serviceName = context.getResources().getString(R.string.ac_oper_type3);
                break;
            case "70":
                serviceName = context.getResources().getString(R.string.ac_oper_type4);
                break;
            case "78":
                serviceName = context.getResources().getString(R.string.ac_oper_type1);
                break;
            case "97":
                serviceName = context.getResources().getString(R.string.ac_oper_type1);
                break;
            case "26":
                serviceName = context.getResources().getString(R.string.ac_oper_type2);
                break;
        }
    }
    public static void setCallback(MessageCallback callback) {
        BasePayment.callback = callback;
    }
    /**
     * Both buttons follow the second argument.
     */
    private void setButtonsEnabled(boolean enableXCash, boolean enableSabafon) {
        paymentButton.setEnabled(enableSabafon);
        smsButton.setEnabled(enableSabafon);
    }
    /**
     * Sets the transactionType field to "5" for the 77, 78 and 97 prefixes and to "0" otherwise.
     * The default checkbox calls it after clearing the amount fields.
     */
    private void updateTransactionType() {
        switch (phoneNumber.substring(0, 2)) {
            case "77":
                transactionType = "5";
                break;
            case "78":
                transactionType = "5";
                break;
            case "97":
                transactionType = "5";
                break;
            default:
                transactionType = "0";
                break;
        }
    }
    /**
     * Showing gives the open-units box the default checkbox's height. Hiding shrinks it to one
     * pixel and marks it GONE. The width is taken from the box's current layout parameters.
     */
    private void setOpenUnitsVisible(boolean visible) {
        int checkboxVisibility = visible ? defaultCheckBox.getLayoutParams().height : 1;
        ViewGroup.LayoutParams visiblityParam = new ViewGroup.LayoutParams(openUnitsCheckBox.getLayoutParams().width, checkboxVisibility);
        openUnitsCheckBox.setLayoutParams(new LinearLayout.LayoutParams(visiblityParam));
        openUnitsCheckBox.setVisibility(visible ? VISIBLE : GONE);
    }
    /**
     * Works out the charge for the current mode, asks Recharge.lookupPricing for the amount,
     * minimum and maximum, and opens YMDialog to confirm. paySize 1 is the online path with the
     * tokens from sendPayment, and paySize 2 is the SMS path with empty tokens. After
     * confirmation, the registered listener either calls sendPaymentRequest or sends the SMS,
     * according to YMDialog.smsOption and paySize.
     */
    public void executePayment(int paySize, String sessionKey, String operationKey) {
        String paymentValue = "";
        String[] offerInfo = {};
        // The code from getOperationType picks the branch below, and it is also the TransId extra
        // and the SMS type field; it shadows the transactionType field.
        String transactionType = getOperationType(phoneNumber);
        if (transactionType.equals("5") && !openMode) {
            paymentValue = "";
            categoryId = "";
            paymentAmount = amountField.getText().toString();
        } else if (transactionType.equals("5") && openMode) {
            categoryId = "";
            paymentAmount = offerPrice;
            paymentValue = "";
        }else if (transactionType.equals("72")) {
            paymentValue = "";
            categoryId = "";
            paymentValue = netAmountField.getText().toString();
            unitPrice = dataStore.getSysParamOr("SabaFoneSellPrice", "12");
            // The charge is units times the sell price: 50 units at the default "12" gives
            // "600.0".
            paymentAmount =  String.valueOf(Double.parseDouble(netAmountField.getText().toString()) *
                                            Double.parseDouble(unitPrice));
        } else if (transactionType.equals("81")) {
            paymentValue = "";
            categoryId = "";

            unitPrice = dataStore.getSysParamOr("MTNSellPriceOpenUnits", "1.195");
            // Same for the "81" code: 100 units at the default "1.195" gives about 119.5, while
            // paymentValue keeps the unit count for the dialog.
            paymentAmount = String.valueOf(Double.parseDouble(netAmountField.getText().toString()) * Double.parseDouble(unitPrice));
            paymentValue = netAmountField.getText().toString();
            Recharge.specialPricing = false;
            Recharge.basePrice = Double.parseDouble(netAmountField.getText().toString());
        } else if (transactionType.equals("36") && isPostpaid) {
            categoryId = "";
            paymentValue =amountField.getText().toString();
            paymentAmount = amountField.getText().toString();
        } else {
            paymentValue = "";
            categoryId = offerId;
            paymentAmount = offerPrice;
        }
        // The pricing flags in Recharge are static and the watchers change them, so they are reset
        // to a known state before the lookup.
        Recharge.hasRate = false;
        Recharge.pricingOption = "2";
        Recharge.specialPricing = false;
        if (paySize == 1)
            offerInfo = Recharge.lookupPricing(context, transactionType, defaultCheckBox.isChecked() ? "1" : "0", paymentAmount, sessionKey, operationKey, categoryId);
        else if (paySize == 2)
            offerInfo = Recharge.lookupPricing(context, transactionType, defaultCheckBox.isChecked() ? "1" : "0", paymentAmount,"","",categoryId);
        // lookupPricing must return at least three values: amount, minimum and maximum. paySize
        // must be 1 or 2, or offerInfo stays empty.
        String amount = offerInfo[0], minimum = offerInfo[1], maximum = offerInfo[2];
        String selectedPhone = phoneNumber;
        getServiceName();
        Context mctx = this.context;
        String currency = mctx.getResources().getString(R.string.act_rial);
        String[] messageText = {phoneNumber, amount, minimum, maximum};
        // Outside the 77/97 group, the unit-based codes "81" and "72" show the unit count instead
        // of the priced amount. Inside the group the maximum is dropped. Other cases keep all four
        // values.
        if (!phoneNumber.startsWith("77") && !phoneNumber.startsWith("97") && !phoneNumber.startsWith(WebServiceClient.loadYmNumber())) {
            if (transactionType.equals("81")) {
                messageText = new String[]{phoneNumber, paymentValue, minimum, ""};
            } else if (transactionType.equals("72")) {
                messageText = new String[]{phoneNumber, paymentValue, minimum, ""};
            }
        } else {
            messageText = new String[]{phoneNumber, amount, minimum, ""};
        }
        // Unit labels for the dialog: a fixed word and the currency string from resources.
        String[] valuePostFix = new String[]{"وحدة", currency};
        Intent intent = new Intent(context, YMDialog.class);
        // Required because context is only known to be a Context, and starting an activity from a
        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", messageText);
        intent.putExtra("Unites", valuePostFix);
        intent.putExtra("ServiceName", serviceName);
        intent.putExtra("checkAmount", true);
        intent.putExtra("TransId", transactionType);
        intent.putExtra("isDefault", defaultCheckBox.isChecked()?"1":"0");
        intent.putExtra("UserTok", sessionKey);
        intent.putExtra("operTok", operationKey);
        intent.putExtra("CatID", categoryId);
        intent.putExtra("bysms",true);
        if(paySize == 2){
            intent.putExtra("Usingsms",true);
        }
        // Amount-entry flows ask the dialog to check the value instead of the amount, so the
        // checkAmount set earlier is overwritten with false here.
        if (phoneNumber.startsWith("77") || phoneNumber.startsWith("97") || phoneNumber.startsWith(WebServiceClient.loadYmNumber())) {
            intent.putExtra("checkvalue", true);
            intent.putExtra("checkAmount", false);
        } else if (phoneNumber.startsWith("71") && transactionType.equals("72")) {
            intent.putExtra("checkvalue", true);
            intent.putExtra("checkAmount", false);
        } else if (phoneNumber.startsWith("73") && transactionType.equals("81") ) {
            intent.putExtra("checkvalue", true);
            intent.putExtra("checkAmount", false);
        }
        context.startActivity(intent);
        // The listener is kept by a static setter on YMDialog, so only the most recent
        // executePayment call receives the answer.
        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean response) {
                if (response) {
                    feeAmount = YMDialog.realCost;
                    if (feeAmount.equals("") || feeAmount == null)
                        feeAmount = "0.0";
                    // smsOption "2" on the online path sends a web request. smsOption "1", or any
                    // confirmation on the SMS path, sends an SMS. The amount comes back from the
                    // dialog for the 77/97 group and the unit-based codes, from the amount field
                    // for a 71 postpaid number, and from the offer fields for offers.
                    if (YMDialog.smsOption.equals("2")&& paySize==1) {
                        if (selectedPhone.startsWith("77") || phoneNumber.startsWith("97") || phoneNumber.startsWith(WebServiceClient.loadYmNumber()) || getOperationType("71").equals("72") || getOperationType("73").equals("81") ) {
                            paymentAmount = YMDialog.amount;
                        } else if (selectedPhone.startsWith("71") ) {
                            if (isPostpaid) {
                                paymentAmount = amountField.getText().toString();
                            } else {
                                paymentAmount = offerPrice;
                            }
                        } else {
                            paymentAmount = offerPrice;
                        }
                        // Both buttons stay disabled and a progress dialog stays up until
                        // sendPaymentRequest's handler dismisses it.
                        setButtonsEnabled(false, false);
                        WebServiceClient.showProgress(context);
                        sendPaymentRequest();
                    } else if (YMDialog.smsOption.equals("1") || paySize==2) {
                        if (selectedPhone.startsWith("77") || phoneNumber.startsWith("97") || phoneNumber.startsWith(WebServiceClient.loadYmNumber()) || getOperationType("71").equals("72") || getOperationType("73").equals("81")) {
                            paymentAmount = YMDialog.amount;
                        } else if (selectedPhone.startsWith("71") ) {
                            if (isPostpaid) {
                                paymentAmount = amountField.getText().toString();
                            } else {
                                paymentAmount = offerAmount;
                            }
                        } else {
                            paymentAmount = offerAmount;
                        }
                        // SMS body fields are joined with '#': token key, timestamp, default flag,
                        // operation code, number, amount, subscription type ("0" when empty) and
                        // fee. Example: a default-flagged 500 to a 77 number with subscription "2"
                        // and no fee ends in #1#5#771234567#500#2#0.0.
                        String message = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#"
                                + (defaultCheckBox.isChecked() ? "1" : "0") + "#"
                                + transactionType + "#" + phoneNumber + "#" + paymentAmount + "#" + (subscriptionType.equals("") ? "0" : subscriptionType) + "#" + feeAmount;
                        Recharge.sendRechargeSms(context, message);
                        smsButton.setEnabled(true);
                    }
                } else {
                    // A decline re-enables both buttons.
                    setButtonsEnabled(false, true);
                }
            }
        });
    }
    /**
     * Online entry into executePayment; the check and operation tokens become its session and
     * operation keys.
     */
    public void submitPayment(String actionName, String checkToken, String confirmToken) {
        executePayment(1, checkToken, confirmToken);
    }
    /**
     * Loads the offers for one operation code from the database. The list is cleared on the
     * calling thread, the query and cursor reading run on a new thread, and the finished list is
     * posted back to the recycler view with a new adapter. If the first cursor is null or closed,
     * the query is retried with the current number's own code. An empty result shows the
     * missing-data toast instead.
     */
    protected void loadOfferList(String transactionType) {
        NcDatabaseHelper dataStore = WebServiceClient.repository;
        // The statement template has a **** placeholder that is replaced by the code.
        String statement = context.getResources().getString(R.string.sql_get_list_code).replace("****", transactionType);
        // Cleared before the thread starts, so stale offers disappear at once instead of after the
        // query.
        offersRecycler.removeAllViews();
        offers.clear();
        if (offersAdapter != null) offersAdapter.notifyDataSetChanged();
        Thread t = new Thread() {
            @Override
            @SuppressLint("Range")
            public void run() {
                try {

                    Cursor c = dataStore.runQuery(statement);
                    if (c == null || c.isClosed()) {
                        String statement = context.getResources().getString(R.string.sql_get_list_code).replace("****", getOperationType(phoneNumber));
                        c = BasePayment.this.dataStore.runQuery(statement);
                    }
                    if (c != null) {
                        if (c.getCount() > 0) {
                            try {
                                final ArrayList<Product> items = new ArrayList<Product>();
                                while (c.moveToNext()) {
                                    // The columns CategoryOID, ItemLabel, CategoryPrice and
                                    // ActualCategoryPrice become the code, trimmed label,
                                    // comma-free price and actual price; the logo follows the
                                    // number's prefix.
                                    items.add(new Product(String.valueOf(c.getInt(c.getColumnIndex("CategoryOID"))),
                                               c.getString(c.getColumnIndex("ItemLabel")).trim(),
                                               c.getString(c.getColumnIndex("CategoryPrice")).replace(",",""), "", "", c.getString(c.getColumnIndex("ActualCategoryPrice")),
                                               getLogoResource(phoneNumber), true));
                                }
                                // Views and the offers list are changed only inside the posted
                                // runnable, on the recycler's thread, never on the worker.
                                offersRecycler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            offers.clear();
                                            offers.addAll(items);
                                            offersAdapter = new ClickListenerRegistry(0, offers);
                                            offersRecycler.setLayoutManager(new GridLayoutManager(context, 2));
                                            offersRecycler.setAdapter(offersAdapter);
                                        } catch (Exception e) {
                                            Log.v("RecycleExp", e.getMessage());
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.v("Exp", e.getMessage());
                            }

                        } else {
                            // The toast must be shown from the main looper, so it is posted there.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // The cursor is closed after both the filled and the empty case.
                        c.close();
                    }
                }catch(Exception e){
                    Log.v("Exphone",e.getMessage());
                }
            }
        };
        t.start();
    }
    /**
     * Binds the panel to a number and session and wires all listeners; call it once after
     * construction and again after reset. For a number of the expected length and a balance of at
     * least 10, it then either starts the balance query automatically, when the stored QueryVal
     * setting allows it and the network is up, or lays out offers without a query. Offline, only
     * the SMS button is offered. Finally it sets up the amount fields and watchers for the
     * number's prefix group.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void init(Context baseContext, String phoneNumber, String userToken) {
        context = baseContext;
        this.phoneNumber = phoneNumber;
        sessionKey = userToken;
        initialized = true;
        dataStore = WebServiceClient.repository;
        offersRecycler = (RecyclerView) this.findViewById(R.id.offer_pay_recycler_view);
        offers = new ArrayList<Product>();
        // The click listener is registered statically on ClickListenerRegistry, so the panel that
        // ran init last receives every card click.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {
            @Override
            public void onRemoveClick(int position, int parentPos) {
            }
            @Override
            public void onCardClick(int position, int parentPos) {
                try {
                    // getOperatorCode holds the price and getPriceText the actual price; the
                    // actual price falls back to the price when it is empty.
                    offerId = offers.get(position).getCode();
                    offerName = offers.get(position).getOperatorName().trim();
                    offerPrice = offers.get(position).getOperatorCode().replace(",","");
                    offerAmount = offers.get(position).getPriceText();
                    if (offerAmount.equals("")) {
                        offerAmount = offers.get(position).getOperatorCode().replace(",","");
                    }
                    // A card priced above the balance is refused here, before sendPayment
                    // re-checks the balance and the minimum.
                    if (Double.parseDouble(offerPrice.replace(",","")) > Double.parseDouble(WebAPIAsync.balance.replace(",",""))) {
                        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_fail));
                    } else {
                        sendPayment();
                    }
                } catch (Exception e) {
                    Log.v("CardExp", e.getMessage());
                }
            }
            @Override
            public void onRenewClick(int position, int parentPos) {
            }
        });
        typeGroup = (RadioGroup) findViewById(R.id.Type_Group);
        prepaidRadio = (RadioButton) findViewById(R.id.rdo_ymprepid);
        postpaidRadio = (RadioButton) findViewById(R.id.rdo_ympstpid);
        primaryValueView = (TextView) this.findViewById(R.id.lbl_data2);
        secondaryValueView = (TextView) this.findViewById(R.id.lbl_data3);
        titleView = (TextView) this.findViewById(R.id.lbl_title2);
        monthlyValueView = (TextView) this.findViewById(R.id.lbl_datam);
        monthlyTitleView = (TextView) this.findViewById(R.id.lbl_titlem);
        onlineLayout = (LinearLayout) this.findViewById(R.id.Online);
        amountLayout = (LinearLayout) this.findViewById(R.id.lnr_amount);
        tableLayout = (LinearLayout) this.findViewById(R.id.table_layout);
        threeBoxLayout = (LinearLayout) this.findViewById(R.id.three_box);
        onlineLayout.setVisibility(GONE);
        netAmountField = (EditText) this.findViewById(R.id.txt_netamount);
        amountField = (EditText) this.findViewById(R.id.txt_amt);
        queryButton = (Button) this.findViewById(R.id.Btnquery);
        openUnitsCheckBox = (CheckBox) findViewById(R.id.chk_open_pay);
        openUnitsCheckBox.setChecked(false);
        netAmountField.getText().clear();
        amountField.getText().clear();
        TextInputLayout layout = this.findViewById(R.id.h1);
        // The box was just cleared, so this hint depends only on isPostpaid: "36" for postpaid,
        // "9" otherwise.
        layout.setHint( getOperationType("71").equals("36")? "التكلفة" : "صافي الرصيد");
        amountField.setFocusable(true);
        defaultCheckBox = (CheckBox) this.findViewById(R.id.chk_pay_default);
        // Toggling the default flag clears both amounts, because lookups and watchers price with
        // the flag's value.
        defaultCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                amountField.getText().clear();
                netAmountField.getText().clear();
                updateTransactionType();
            }
        });
        queryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual query: queryInProgress is cleared so a stalled query can be retried, the
                // online block is shown, the radio group is hidden and a query starts. Without a
                // network, only a dialog is shown.
                if (WebServiceClient.isActiveNetworkConnected(context)) {
                    queryInProgress = false;
                    onlineLayout.setVisibility(VISIBLE);
                    typeGroup.setVisibility(GONE);
                    startQuery();
                    queryButton.setEnabled(true);
                } else {
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_network_disconn_alert), context.getResources().getString(R.string.act_fail));
                }
            }
        });
        postpaidRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radio buttons switch the grid between the postpaid and prepaid lists.
                loadOffers(true, "YEMENMOBILEPAYMENTSPOST");
            }
        });
        prepaidRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOffers(true, "YEMENMOBILEPAYMENTSPRE");
            }
        });
        // Checking the box switches to unit entry: the offer table is hidden, and two watchers
        // convert between a unit count and a price using the sell-price system parameter and
        // Recharge.lookupPricing. Unchecking returns to the offer table for the current 71 code.
        openUnitsCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openUnitsCheckBox.isChecked()) {
                    amountLayout.setVisibility(VISIBLE);
                    threeBoxLayout.setVisibility(VISIBLE);
                    tableLayout.setVisibility(GONE);
                    amountField.getText().clear();
                    netAmountField.getText().clear();
                    // Computed once per click; with the box now checked, a 71 number gets "72".
                    String transactionType = getOperationType(phoneNumber);
                    String taxFactor = dataStore.getSysParamOr("SabaFoneSellPrice", "12");
                    amountWatcher = new TextWatcher() {
                        public void beforeTextChanged(CharSequence text, int start,
                                                      int end, int newtext) {
                        }
                        public void onTextChanged(CharSequence text, int start,
                                                  int end, int newtext) {
                            try {
                                if (text != null && !text.equals("") && text.length() != 0) {
                                    if (!updatingAmounts) {
                                        updatingAmounts = true;
                                        Recharge.pricingOption = "2";
                                        // Units typed in netAmountField are multiplied by the sell
                                        // price and priced with option "2", and field 1 of the
                                        // result goes into amountField. Example: 10 units at "12"
                                        // looks up "120.0".
                                        String amountText = String.valueOf(Double.parseDouble(text.toString()) * Double.parseDouble(taxFactor));
                                        Recharge.basePrice = Double.parseDouble(text.toString());
                                        String[] messageText = Recharge.lookupPricing(context, transactionType, (defaultCheckBox.isChecked() ? "1" : "0"), amountText,"","","");
                                        amountField.setText(messageText[1]);
                                        updatingAmounts = false;
                                    }
                                } else {
                                    amountField.getText().clear();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        public void afterTextChanged(Editable text) {
                        }
                    };
                    paymentWatcher = new TextWatcher() {
                        public void beforeTextChanged(CharSequence text, int start,
                                                      int end, int newtext) {
                        }
                        public void onTextChanged(CharSequence text, int start,
                                                  int end, int newtext) {
                            if (text != null && !text.equals("") && text.length() != 0) {
                                if (!updatingAmounts) {
                                    updatingAmounts = true;
                                    // The reverse direction: a price typed in amountField is
                                    // priced with option "1" and special pricing, and field 1 of
                                    // the result, parsed as a number, goes into netAmountField.
                                    Recharge.pricingOption = "1";
                                    Recharge.basePrice = Double.parseDouble(text.toString());
                                    Recharge.specialPricing = true;
                                    String[] params = Recharge.lookupPricing(context, transactionType, (defaultCheckBox.isChecked() ? "1" : "0"), text.toString(),"","","");
                                    double value = Double.parseDouble(params[1]);
                                    netAmountField.setText(String.valueOf(value));
                                    updatingAmounts = false;
                                }
                            } else {
                                netAmountField.getText().clear();
                            }
                        }
                        public void afterTextChanged(Editable text) {
                        }
                    };
                    // Touching a field attaches the watcher that reads that field and detaches its
                    // partner's, so edits flow only from the field in use.
                    amountField.setOnTouchListener(new OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            amountField.addTextChangedListener(paymentWatcher);
                            netAmountField.removeTextChangedListener(amountWatcher);
                            return false;
                        }
                    });
                    netAmountField.setOnTouchListener(new OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            netAmountField.addTextChangedListener(amountWatcher);
                            amountField.removeTextChangedListener(paymentWatcher);
                            return false;
                        }
                    });
                } else {
                    amountLayout.setVisibility(GONE);
                    threeBoxLayout.setVisibility(GONE);
                    tableLayout.setVisibility(VISIBLE);
                    loadOffers(true, getOperationType("71"));
                }
            }
        });
        smsButton = (Button) this.findViewById(R.id.btn_payment_sms);
        smsButton.setEnabled(true);
        smsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPaymentBySms();
            }
        });
        paymentButton = (Button) this.findViewById(R.id.btn_payment);
        // Disabled on tap so it cannot be pressed twice. Each rejection in sendPayment and each
        // outcome of the payment reply turns it back on.
        paymentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentButton.setEnabled(false);
                sendPayment();
            }
        });
        // Automatic setup runs only for a number of the length from loadMobileLength, or a
        // ten-character "97" number, and only with a balance of at least 10.
        if (phoneNumber.length() == WebServiceClient.loadMobileLength() || (phoneNumber.startsWith("97") && phoneNumber.length() == 10)) {
            double balance =Double.parseDouble(WebAPIAsync.balance.replace(",",""));
            if (balance >= 10) {
                if (WebServiceClient.isActiveNetworkConnected(context)) {
                    // The stored QueryVal setting is also copied into WebAPIAsync.queryEnabled.
                    // When it is off, the layout is set up without a query and the payment button
                    // is shown.
                    boolean allowed = App.storage.getBoolean("QueryVal");
                    WebAPIAsync.queryEnabled = allowed;
                    if (allowed) {
                        onlineLayout.setVisibility(VISIBLE);
                        startQuery();

                    } else {
                        updateLayout();
                        paymentButton.setVisibility(VISIBLE);
                    }
                } else {
                    // Offline: updateVisibility leaves only the SMS button.
                    updateVisibility();
                    updateLayout();
                }
            } else {
                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_fail));
            }
        }
        // Amount-entry setup per prefix group. Open mode and unlisted prefixes show the offer
        // table instead.
        if (phoneNumber.substring(0, 2).equals("77") || phoneNumber.substring(0, 2).equals(WebServiceClient.loadYmNumber()) || phoneNumber.startsWith("97")) {
            if (openMode == false) {
                Recharge.specialPricing = false;
                amountLayout.setVisibility(VISIBLE);
                threeBoxLayout.setVisibility(VISIBLE);
                tableLayout.setVisibility(GONE);
                taxFactor = dataStore.getServiceMinimumParamValue("TaxFactor", "1.195");
                amountWatcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence text, int start,
                                                  int end, int newtext) {
                    }
                    public void onTextChanged(CharSequence text, int start,
                                              int end, int newtext) {
                        try {
                            if (text != null && !text.equals("") && text.length() != 0) {
                                // Amount to net: divide by taxFactor and drop the fraction, so 100
                                // at 1.195 gives 83. A postpaid subscription ("1") copies the
                                // amount unchanged.
                                int ammountSS = (int) (Double.parseDouble(amountField.getText().toString()) / Double.parseDouble(taxFactor));
                                if (!updatingAmounts) {
                                    updatingAmounts = true;
                                    if (subscriptionType.equals("1")) {
                                        netAmountField.setText(amountField.getText().toString());
                                    } else {
                                        netAmountField.setText(String.valueOf(ammountSS));
                                    }
                                    updatingAmounts = false;
                                }
                            } else {
                                netAmountField.getText().clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    public void afterTextChanged(Editable text) {
                    }
                };
                paymentWatcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence text, int start,
                                                  int end, int newtext) {
                    }
                    public void onTextChanged(CharSequence text, int start,
                                              int end, int newtext) {
                        String netText = "";
                        try {
                            if (text != null && !text.equals("") && text.length() != 0) {
                                if (netAmountField.getText().equals("")) {
                                    amountField.setText("");
                                } else {
                                    netText = netAmountField.getText().toString();
                                }
                                // Net to amount: multiply and round up, so 100 at 1.195, about
                                // 119.5, becomes 120. Postpaid again copies the value unchanged.
                                int ammountSS = (int) Math.ceil(Double.parseDouble(netText) * Double.parseDouble(taxFactor));
                                if (!updatingAmounts) {
                                    updatingAmounts = true;
                                    if (subscriptionType.equals("1")) {
                                        amountField.setText(netAmountField.getText().toString());
                                    } else {
                                        amountField.setText(String.valueOf(ammountSS));
                                    }
                                    updatingAmounts = false;
                                }
                            } else {
                                amountField.getText().clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    public void afterTextChanged(Editable text) {
                    }
                };
                // Here amountField drives netAmountField through amountWatcher, the reverse of the
                // open-units pairing.
                amountField.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        amountField.addTextChangedListener(amountWatcher);
                        netAmountField.removeTextChangedListener(paymentWatcher);
                        return false;
                    }
                });
                netAmountField.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        netAmountField.addTextChangedListener(paymentWatcher);
                        amountField.removeTextChangedListener(amountWatcher);
                        return false;
                    }
                });
            } else {
                amountLayout.setVisibility(GONE);
                threeBoxLayout.setVisibility(GONE);
                tableLayout.setVisibility(VISIBLE);
            }
        } else if (phoneNumber.substring(0, 2).equals("71")) {
            // A 71 postpaid number types amounts directly. The amount is priced with option "2"
            // into the net field, and the net is priced with option "1" back into the amount.
            if (isPostpaid) {
                tableLayout.setVisibility(GONE);
                amountLayout.setVisibility(VISIBLE);
                threeBoxLayout.setVisibility(VISIBLE);
                String transactionType = getOperationType(phoneNumber);
                amountWatcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence text, int start,
                                                  int end, int newtext) {
                    }
                    public void onTextChanged(CharSequence text, int start,
                                              int end, int newtext) {
                        try {
                            if (text != null && !text.equals("") && text.length() != 0) {
                                if (!updatingAmounts) {
                                    updatingAmounts = true;
                                    Recharge.pricingOption = "2";
                                    String[] messageText = Recharge.lookupPricing(context, transactionType, defaultCheckBox.isChecked() ? "1" : "0", text.toString(),"","","");
                                    netAmountField.setText(messageText[1]);
                                    updatingAmounts = false;
                                }
                            } else {
                                netAmountField.getText().clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    public void afterTextChanged(Editable text) {
                    }
                };
                paymentWatcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence text, int start,
                                                  int end, int newtext) {
                    }
                    public void onTextChanged(CharSequence text, int start,
                                              int end, int newtext) {
                        if (text != null && !text.equals("") && text.length() != 0) {
                            if (!updatingAmounts) {
                                updatingAmounts = true;
                                Recharge.pricingOption = "1";
                                String[] params = Recharge.lookupPricing(context, transactionType, (defaultCheckBox.isChecked() ? "1" : "0"), text.toString(),"","","");
                                double value = Double.parseDouble(params[1]);
                                amountField.setText(String.valueOf(value));
                                updatingAmounts = false;
                            }
                        } else {
                            amountField.getText().clear();
                        }
                    }
                    public void afterTextChanged(Editable text) {
                    }
                };
                amountField.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        amountField.addTextChangedListener(amountWatcher);
                        netAmountField.removeTextChangedListener(paymentWatcher);
                        return false;
                    }
                });
                netAmountField.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        netAmountField.addTextChangedListener(paymentWatcher);
                        amountField.removeTextChangedListener(amountWatcher);
                        return false;
                    }
                });
            } else {
                tableLayout.setVisibility(VISIBLE);
                amountLayout.setVisibility(GONE);
            }
        } else if (phoneNumber.substring(0, 2).equals("73") || phoneNumber.startsWith("26")) {
            // Outside open mode, 73 and 26 numbers use unit entry like the open-units box, but
            // with the sell-price parameter read here and the "81" code. Special pricing is off
            // when pricing units and on when pricing a typed price.
            if (openMode == false) {
                amountLayout.setVisibility(VISIBLE);
                threeBoxLayout.setVisibility(VISIBLE);
                tableLayout.setVisibility(GONE);
                String TransId = getOperationType(phoneNumber);
                String taxFactor = dataStore.getSysParamOr("MTNSellPriceOpenUnits", "1.195");
                amountWatcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence text, int start,
                                                  int end, int newtext) {
                    }
                    public void onTextChanged(CharSequence text, int start,
                                              int end, int newtext) {
                        try {
                            if (text != null && !text.equals("") && text.length() != 0) {
                                if (!updatingAmounts) {
                                    updatingAmounts = true;
                                    Recharge.pricingOption = "2";
                                    Recharge.specialPricing = false;
                                    // Example: 100 units at the default "1.195" looks up about
                                    // 119.5.
                                    String amountText = String.valueOf(Double.parseDouble(text.toString()) * Double.parseDouble(taxFactor));
                                    Recharge.basePrice = Double.parseDouble(text.toString());
                                    String[] messageText = Recharge.lookupPricing(context, TransId, defaultCheckBox.isChecked() ? "1" : "0", amountText,"","","");
                                    amountField.setText(messageText[1]);
                                    updatingAmounts = false;
                                }
                            } else {
                                amountField.getText().clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    public void afterTextChanged(Editable text) {
                    }
                };
                paymentWatcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence text, int start,
                                                  int end, int newtext) {
                    }
                    public void onTextChanged(CharSequence text, int start,
                                              int end, int newtext) {
                        if (text != null && !text.equals("") && text.length() != 0) {
                            if (!updatingAmounts) {
                                updatingAmounts = true;
                                Recharge.pricingOption = "1";
                                Recharge.basePrice = Double.parseDouble(text.toString());
                                Recharge.specialPricing = true;
                                String[] params = Recharge.lookupPricing(context, TransId, (defaultCheckBox.isChecked() ? "1" : "0"), text.toString(),"","","");
                                double value = Double.parseDouble(params[1]);
                                netAmountField.setText(String.valueOf(value));
                                updatingAmounts = false;
                            }
                        } else {
                            netAmountField.getText().clear();
                        }
                    }
                    public void afterTextChanged(Editable text) {
                    }
                };
                amountField.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        amountField.addTextChangedListener(paymentWatcher);
                        netAmountField.removeTextChangedListener(amountWatcher);
                        return false;
                    }
                });
                netAmountField.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        netAmountField.addTextChangedListener(amountWatcher);
                        amountField.removeTextChangedListener(paymentWatcher);
                        return false;
                    }
                });
            } else {
                amountLayout.setVisibility(GONE);
                threeBoxLayout.setVisibility(GONE);
                tableLayout.setVisibility(VISIBLE);
            }
        } else {
            amountLayout.setVisibility(GONE);
            threeBoxLayout.setVisibility(GONE);
            tableLayout.setVisibility(VISIBLE);
        }
    }
    /**
     * Offline layout: payment goes by SMS only. The 77 and 97 prefixes always get the amount
     * field, the loadYmNumber prefix gets it only outside open mode, and all others get the offer
     * table.
     */
    public void updateVisibility() {
        if (phoneNumber.startsWith("77") || phoneNumber.startsWith("97") || (phoneNumber.startsWith(WebServiceClient.loadYmNumber()) && !openMode)) {
            amountLayout.setVisibility(VISIBLE);
        } else {
           tableLayout.setVisibility(VISIBLE);
            amountLayout.setVisibility(GONE);
        }
        paymentButton.setVisibility(GONE);
        smsButton.setVisibility(VISIBLE);
        onlineLayout.setVisibility(GONE);
    }
    /**
     * Sends the confirmed payment to the web service; the action name depends on the default
     * checkbox. The reply is split on the delimiter, and a first field other than OK or HOLD is an
     * error, shown as "(code): text" when at least three fields exist. On OK or HOLD, the day's
     * transaction is recorded, field 1 becomes the balance, success or a pending notice is shown,
     * a fresh query refreshes the figures, and field 2, if present, is kept as receiptToken.
     */
    public void sendPaymentRequest() {
        String delimiter = context.getResources().getString(R.string.smstext_parser);
        String actionName = defaultCheckBox.isChecked() ? "DoAnyPaymentDefault" : "DoAnyPayment";
        String transactionType = getOperationType(phoneNumber);
        // Amount-entry payments send the amount in the category slot and offer payments send the
        // offer id; the choice depends on whether amountField has text.
        String categCode = (!amountField.getText().toString().equals("") ? paymentAmount : offerId);
        String requestToken = WebAPIAsync.tokenKey + delimiter + WebAPIAsync.touchTimestamp() + delimiter + actionName + delimiter + Crypto.getDeviceInfo(context);
        // Monthly and primary values still showing the dotted placeholder are sent as "0.00".
        String operationToken = transactionType + delimiter + phoneNumber + delimiter + paymentAmount + delimiter + "0" + delimiter + categCode + delimiter + (subscriptionType.equals("") ? "0" : subscriptionType) + delimiter + monthlyValueView.getText().toString().replace(".................", "0.00") + delimiter + primaryValueView.getText().toString().replace(".................", "0.00") + delimiter + feeAmount;
        try {
            String[] params = new String[]{
                    WebServiceClient.sessionId,
                    "UserID;" + WebAPIAsync.oid,
                    "UserToken;" + Crypto.encrypt(requestToken, WebAPIAsync.decryptKey),
                    "OperationToken;" + Crypto.encrypt(operationToken, WebAPIAsync.decryptKey)
            };
            WebAPIAsync compenent = new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String actionName) {
                }
                @Override
                public void onCancel2() {
                    // Cancellation dismisses the progress dialog and shows the send-failure
                    // dialog; the buttons keep their current state.
                    WebServiceClient.dismissProgress();
                    Context nct = context;
                    WebAPIAsync.showMessageDialog(nct, nct.getResources().getString(R.string.act_sendsmsfail), nct.getResources().getString(R.string.act_fail));
                }
                @Override
                public void onResult(String transactionName, String result) {
                    WebServiceClient.dismissProgress();
                    String[] array = result.split(context.getResources().getString(R.string.smstext_parser));
                    if (!array[0].toUpperCase().equals("OK") && !array[0].toUpperCase().equals("HOLD")) {
                        if (array.length >= 3) {
                            WebAPIAsync.showMessageDialog(context, "(" + array[1] + "): " + array[2], context.getResources().getString(R.string.act_fail));
                        } else {
                            Context nctx = context;
                            WebAPIAsync.showMessageDialog(nctx, result, nctx.getResources().getString(R.string.act_fail));
                        }
                        // This disables both buttons; paymentButton alone is turned back on at the
                        // end of the handler.
                        setButtonsEnabled(true, false);
                    } else {

                        // Records the typed amount under type "1", which confirmDuplicatePayment
                        // checks before the next payment to this number.
                        dataStore.saveDailyTransaction(phoneNumber, "1", amountField.getText().toString());
                        WebAPIAsync.balance = array[1];
                        balanceValue = array[1];
                        if (array[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.showMessageDialog(context, "العملية قيد التنفيذ", context.getResources().getString(R.string.act_warning));
                        } else {
                            showSuccess(true, true);
                        }
                        // The follow-up query uses the same field layout as startQuery's 77/97
                        // message: token key, sequence placeholder, number, a fixed code, "0",
                        // device info, subscription type and "0".
                        String[] messageText = new String[]{WebAPIAsync.tokenKey, "*SEQUNCE*", phoneNumber, "005", "0", Crypto.getDeviceInfo(context), subscriptionType, "0"};
                        String delimiter = context.getResources().getString(R.string.smstext_parser);
                        String checkToken = messageText[0] + delimiter + messageText[1] + delimiter + messageText[2] + delimiter + messageText[3] + delimiter + messageText[4] + delimiter + messageText[5] + delimiter + messageText[6] + delimiter + messageText[7];
                         sendQuery(WebAPIAsync.deviceId, checkToken);
                        if (array.length > 2) {
                            receiptToken = array[2];
                        } else {
                            receiptToken = "";
                        }
                    }
                    paymentButton.setEnabled(true);
                }
            });
            WebAPIAsync.actionName = params[0];
            compenent.execute(params);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * Shows the list or amount entry that suits the number when setup runs without a query. The
     * 77/97 group in open mode shows the radio group and loads the list of the checked button;
     * outside open mode it keeps amount entry with a numeric keyboard. 71 shows the open-units box
     * and amount entry for postpaid, or the offer list otherwise. 73 and 26 load offers only in
     * open mode, and 70 always loads its offers.
     */
    public void updateLayout() {
        String phoneNumber = this.phoneNumber;
        typeGroup.setVisibility(GONE);
        if (phoneNumber.substring(0, 2).equals("77") || phoneNumber.startsWith("97") || phoneNumber.substring(0, 2).equals(WebServiceClient.loadYmNumber())) {
            if(getOperationType(phoneNumber).equals("5") && openMode) {
                typeGroup.setVisibility(VISIBLE);
                if (prepaidRadio.isChecked()) {
                    loadOffers(true, "YEMENMOBILEPAYMENTSPRE");
                } else if (postpaidRadio.isChecked()) {
                    loadOffers(true, "YEMENMOBILEPAYMENTSPOST");
                }
            }else {
                typeGroup.setVisibility(GONE);
                amountField.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        } else if (phoneNumber.substring(0, 2).equals("71")) {
            setOpenUnitsVisible(true);
            if (isPostpaid) {
                amountLayout.setVisibility(VISIBLE);
                threeBoxLayout.setVisibility(VISIBLE);
                tableLayout.setVisibility(GONE);
            } else {
                loadOffers(true, getOperationType("71"));
            }
        } else if (phoneNumber.substring(0, 2).equals("73") || phoneNumber.startsWith("26")) {
            if (openMode) {
                loadOffers(true, getOperationType(phoneNumber));
            }
        } else if (phoneNumber.substring(0, 2).equals("70")) {
            loadOffers(true, getOperationType("70"));
        }
    }
    /**
     * Sends a balance and subscription query and fills the summary views from the reply, which is
     * split on the delimiter. For the 77/97 group and 70, the fields read are 1 value, 2
     * subscription type, 3 monthly, 4 status, 5 note and 7 balance. For 71, 73 and 26 they are 1
     * value, 2 monthly, 5 status, 7 note, 8 subscription type and 9 balance.
     */
    public void sendQuery(String operationId, String message) {
        String[] params = new String[]{
                "QueryBalance",
                "UserID;" + WebAPIAsync.oid,
                ""
        };
        // the sequence placeholder is filled in just before the request is encrypted
        message = message.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            params[2] = "UserToken;" + Crypto.encrypt(message, WebAPIAsync.decryptKey);
            asyncTask = new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String actionName) {
                }
                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    Context nct = context;
                    WebAPIAsync.showMessageDialog(nct, nct.getResources().getString(R.string.act_sendsmsfail), nct.getResources().getString(R.string.act_fail));
                }
                @Override
                public void onResult(String transactionName, String result) {
                    WebServiceClient.dismissProgress();
                    String postpaid = context.getResources().getString(R.string.act_serv_pstpid);
                    String prepaid = context.getResources().getString(R.string.act_serv_prepid);
                    String[] array = result.split(context.getResources().getString(R.string.smstext_parser));
                    // All three values are drawn in the red text colour whatever the outcome.
                    monthlyValueView.setTextColor(getResources().getColor(R.color.text_red));
                    primaryValueView.setTextColor(getResources().getColor(R.color.text_red));
                    secondaryValueView.setTextColor(getResources().getColor(R.color.text_red));
                    if (!array[0].toUpperCase().equals("OK") && !array[0].toUpperCase().equals("HOLD")) {
                        if (array.length >= 3) {
                            WebAPIAsync.showMessageDialog(context, "(" + array[1] + "): " + array[2], context.getResources().getString(R.string.act_fail));
                        } else {
                            WebAPIAsync.showMessageDialog(context, "(" + array[0] + "): ", context.getResources().getString(R.string.act_fail));
                        }
                        paymentButton.setEnabled(true);
                    } else {
                        String localPhoneNumber = phoneNumber;
                        // The optional status, note and balance fields are read only when present,
                        // so a short reply leaves the previous values in place.
                        if (localPhoneNumber.startsWith("77") || phoneNumber.startsWith("97") || phoneNumber.startsWith(WebServiceClient.loadYmNumber()) || localPhoneNumber.startsWith("70")) {
                            if (array.length > 7) {
                                WebAPIAsync.balance = array[7];
                                balanceValue = array[7];
                            }
                            primaryValueView.setText(array[1]);
                            titleView.setText(context.getResources().getString(R.string.lyt_query_title1));
                            monthlyValueView.setText("0");
                            subscriptionType = array[2];
                            if (subscriptionType.equals("1")) {
                                try {
                                    secondaryValueView.setText(postpaid);
                                    if (array.length >= 3) {
                                        monthlyValueView.setText(array[3]);
                                    }
                                } catch (Exception e) {
                                }
                                secondaryValueView.setText(postpaid);
                            } else if (subscriptionType.equals("2")) {
                                secondaryValueView.setText(prepaid);
                            } else {
                                secondaryValueView.setText(context.getResources().getString(R.string.act_unavailable_label));
                            }
                            setButtonsEnabled(false, true);
                            if (array.length > 4) {
                                statusCode = array[4];
                            }
                            if (array.length > 5) {
                                lastResponseNote = array[5];
                            }
                            // Subscription "1" loads the postpaid list and "2" the prepaid list;
                            // any other value loads neither. A 70 number shows offers unless it is
                            // postpaid, in which case it switches to amount entry.
                            if (localPhoneNumber.startsWith("77") || phoneNumber.startsWith("97") || phoneNumber.startsWith(WebServiceClient.loadYmNumber())) {
                                if (subscriptionType.equals("1")) {
                                    loadOffers(true, "YEMENMOBILEPAYMENTSPOST");
                                }
                                if(subscriptionType.equals("2")) {
                                    loadOffers(true, "YEMENMOBILEPAYMENTSPRE");
                                }
                            } else if (localPhoneNumber.startsWith("70")) {
                                if (!subscriptionType.equals("1")) {
                                    loadOffers(true, getOperationType("70"));
                                } else {
                                    amountLayout.setVisibility(VISIBLE);
                                    tableLayout.setVisibility(GONE);
                                }
                            }
                        } else if (localPhoneNumber.startsWith("71") || localPhoneNumber.startsWith("73")|| localPhoneNumber.startsWith("26")) {

                            // && binds tighter than ||, so a 71 number always loads its offers,
                            // and 73 or 26 numbers load them only in open mode. Other cases just
                            // clear queryInProgress.
                            if (localPhoneNumber.startsWith("71") || (localPhoneNumber.startsWith("73")|| localPhoneNumber.startsWith("26"))&& openMode) {
                                loadOffers(true, getOperationType(localPhoneNumber));
                            } else {
                                queryInProgress = false;
                            }
                            if (array.length > 9) {
                                WebAPIAsync.balance = array[9];
                                balanceValue = array[9];

                            }
                            primaryValueView.setText(array[1]);
                            titleView.setText(context.getResources().getString(R.string.lyt_query_title1));
                            monthlyValueView.setText("0");
                            subscriptionType = "2";
                            // A reply of eight fields or fewer has no subscription type. It is
                            // marked unavailable with prepaid assumed, and the handler returns
                            // before reading field 8.
                            if(array.length <=8){
                                secondaryValueView.setText(context.getResources().getString(R.string.act_unavailable_label));
                                setButtonsEnabled(false, true);
                                if (array.length > 5) {
                                    statusCode = array[5];
                                }
                                if (array.length > 7) {
                                    lastResponseNote = array[7];
                                }
                                return;
                            }
                            subscriptionType = array[8];
                            // Any value other than "1" or "2" is treated as prepaid "2".
                            subscriptionType = subscriptionType.equals("1") | subscriptionType.equals("2") ? subscriptionType : "2";
                            if (subscriptionType.equals("1")) {
                                try {
                                    secondaryValueView.setText(postpaid);
                                    if (array.length > 2) {
                                        monthlyValueView.setText(array[2]);
                                    }
                                } catch (Exception e) {
                                }
                            } else if (subscriptionType.equals("2")) {
                                secondaryValueView.setText(prepaid);
                            } else {
                                secondaryValueView.setText(context.getResources().getString(R.string.act_unavailable_label));
                            }
                            setButtonsEnabled(false, true);
                            if (array.length > 5) {
                                statusCode = array[5];
                            }
                            if (array.length > 7) {
                                lastResponseNote = array[7];
                            }
                        }
                    }
                }
            });
            WebAPIAsync.actionName = params[0];
            asyncTask.execute(params);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * Reports the new balance to the static callback, plays the success sound when the stored
     * SoundVal setting allows it, and shows a dialog. A positive answer clears the amounts and
     * offer fields, or runs reset when clearData is false. The other answer fetches the receipt.
     * canPrint decides whether the print button gets a label.
     */
    private void showSuccess(boolean canPrint, boolean clearData) {
        callback.onMessage(balanceValue);
        DialogHelper.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean response) {
                if (response) {
                    if (clearData == false) {
                        reset();
                        return;
                    }
                    amountField.getText().clear();
                    netAmountField.getText().clear();
                    paymentAmount = "0";
                    offerId ="";
                    offerAmount ="";
                    offerName="";
                    offerPrice="";
                } else {
                    fetchReceipt();
                }
                DialogHelper.dismissDialog();
            }
        });
        // A new MediaPlayer is created for each success. When sound is off, stop is called instead
        // of start, so nothing plays.
        final MediaPlayer mp = MediaPlayer.create(context, R.raw.succ_op);
        WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
        if (WebAPIAsync.soundEnabled) {
            mp.start();
        } else {
            mp.stop();
        }
        DialogHelper.showDialog(context, context.getResources().getString(R.string.success_proc) + "\n" + context.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.balance + " " + context.getResources().getString(R.string.act_rial), context.getResources().getString(R.string.act_succes),
                context.getResources().getString(R.string.act_ok), canPrint ? context.getResources().getString(R.string.act_oper_print) : "");
    }
    /**
     * Returns the panel to its empty state: buttons on, amounts and offer fields cleared,
     * open-units box unchecked and hidden, summary labels back to the default text, and the grid
     * emptied. phoneNumber becomes empty, so init must supply a new number before prefix-based
     * methods run again.
     */
    public void reset() {
        setButtonsEnabled(true, true);
        phoneNumber = "";
        loaded = false;
        queryInProgress = false;
        amountField.getText().clear();
        netAmountField.getText().clear();
        subscriptionType = "0";
        paymentAmount = "0";
        offerId ="";
        offerAmount ="";
        offerName="";
        offerPrice="";
        receiptToken = "";
        unitPrice = "0";
        openUnitsCheckBox.setChecked(false);
        setOpenUnitsVisible(false);
        primaryValueView.setText(context.getResources().getString(R.string.lyt_detail_dec));
        secondaryValueView.setText(context.getResources().getString(R.string.lyt_detail_dec));
        lastResponseNote = "";
        monthlyValueView.setText(context.getResources().getString(R.string.lyt_detail_dec));
        statusCode = "0";
        defaultCheckBox.setChecked(false);
        loadOffers(false, "");
        offersRecycler.removeAllViews();
        offersRecycler.startLayoutAnimation();
        offers.clear();
    }
    /**
     * Starts the balance query for the current number unless one is already in progress. A worker
     * thread waits 1 ms and posts the real work to the handler. There the number is validated,
     * queryInProgress is set, the open-units box is hidden and a prefix-specific query message is
     * built. Unlisted prefixes send nothing and only re-enable the buttons.
     */
    public void startQuery() {
        if (queryInProgress) {
            return;
        }
        // new Handler() binds to the calling thread's looper, so when startQuery is called from
        // the UI thread, the posted work runs there and may touch views.
        final Handler handler = new Handler();
        final Thread t = new Thread(new Runnable() {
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
                                queryInProgress = true;
                                openUnitsCheckBox.setVisibility(GONE);
                                String phoneNumber = BasePayment.this.phoneNumber;
                                String message = "";
                                String delimiter;
                                if (phoneNumber.startsWith("77") || phoneNumber.startsWith("97") || phoneNumber.startsWith(WebServiceClient.loadYmNumber())) {
                                    delimiter = context.getResources().getString(R.string.smstext_parser);
                                    // The 77/97 message carries the token key, the sequence
                                    // placeholder, the number, a fixed code, "0", device info, the
                                    // current subscription type and "0".
                                    message = WebAPIAsync.tokenKey + delimiter + "*SEQUNCE*" + delimiter + phoneNumber + delimiter + "005" + delimiter + "0" + delimiter + Crypto.getDeviceInfo(context) + delimiter + subscriptionType + delimiter + "0";
                                    WebServiceClient.showProgress(context);
                                    sendQuery(WebAPIAsync.deviceId, message);
                                } else {
                                    delimiter = context.getResources().getString(R.string.smstext_parser);
                                    String OpType = "0";
                                    // Other prefixes start from zeroed values and subscription
                                    // type "0" until the reply fills them.
                                    monthlyValueView.setText( "0");
                                    primaryValueView.setText("0");
                                    subscriptionType = "0";
                                    if (phoneNumber.startsWith("73") || phoneNumber.startsWith("26")) {
                                        OpType = "006";
                                    } else if (phoneNumber.startsWith("70")) {
                                        OpType = "00";
                                        // A 70 number loads its offer list at once while the query
                                        // runs.
                                        loadOffers(true, getOperationType(phoneNumber.substring(0,2)));
                                    } else if (phoneNumber.startsWith("71")) {
                                        OpType = "027";
                                        // A 71 number shows the open-units box, gets amount entry
                                        // when postpaid, and has unitPrice loaded from the
                                        // sell-price parameter.
                                        setOpenUnitsVisible(true);
                                        if (isPostpaid) {
                                            amountLayout.setVisibility(VISIBLE);
                                            threeBoxLayout.setVisibility(VISIBLE);
                                        }
                                        unitPrice = dataStore.getSysParamOr("SabaFoneSellPrice", "12");
                                    }
                                    if (OpType.equals("0")) {
                                        setButtonsEnabled(false, true);
                                        return;
                                    }
                                    // This shorter message, used for the other prefixes, has no
                                    // subscription fields.
                                    message = WebAPIAsync.tokenKey + delimiter + "*SEQUNCE*" + delimiter + phoneNumber + delimiter + OpType + delimiter + "0" + delimiter + Crypto.getDeviceInfo(context);
                                    WebServiceClient.showProgress(context);
                                    sendQuery(WebAPIAsync.deviceId, message);
                                }
                            } catch (Exception e) {
                                Context nct = context;
                                WebAPIAsync.showMessageDialog(nct, nct.getResources().getString(R.string.act_sendsmsfail), nct.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        t.start();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }
}
