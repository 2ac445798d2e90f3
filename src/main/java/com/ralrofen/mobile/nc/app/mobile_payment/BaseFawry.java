/*
 * A payment form built on LinearLayout that takes a phone number and an amount and pays for it
 * either online through a web call or by SMS. init finds the views and wires them, then, for a
 * number of the configured length, configureService picks a price, a minimum and a service code
 * from the number's two-digit prefix. Both submit paths check the input and then reach
 * performPayment, which prices the request through Recharge.lookupPricing and opens YMDialog. When
 * the dialog is confirmed, mode 1 sends DoPaymentYTC through WebAPIAsync and onResult handles the
 * reply, while mode 2 sends an SMS. A successful reply updates the shared balance, passes it to
 * the static callback and offers a receipt through requestReceipt.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.app.Activity;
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

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.model.Recharge;
import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;
import app.util2.ConfirmListener;
import app.util2.CurrencyFormatter;
import app.util2.DialogHelper;

/**
 * Acts as the WebListener for its own DoPaymentYTC request. The receipt request uses a separate
 * anonymous listener. Several fields are static, so every instance shares them.
 */
public class BaseFawry extends LinearLayout implements WebListener {
    /**
     * Overwritten by both the constructor and init, so the most recent instance's context serves
     * every instance. isValidPhone casts it to Activity, so it must be an Activity.
     */
    public static Context appContext = null;
    public static String extraValue;
    public static String lastExtra;
    private TextView amountLabel;
    private Button paymentButton;
    private Button clearButton;
    private Button smsButton;

    private WebAPIAsync webTask;

    private EditText amountField;

    /**
     * Set through setCallback. onResult calls it with the new balance on every successful or held
     * payment, so it must be set before a payment can succeed.
     */
    private static StringCallback callback;
    /**
     * Price per entered unit, kept as a string. It stays "0" until configureService matches a
     * prefix, and reset restores that value. The amount watcher multiplies the input by it, and
     * performPayment copies it into Recharge.rateFactor.
     */
    private static String unitPrice = "0";
    private NcDatabaseHelper dataStore;
    /**
     * Smallest accepted amount. It is parsed with Double.parseDouble at submit time, set by
     * configureService and put back to "100" by reset.
     */
    private String minimumAmount = "100";
    /**
     * Entered amount times unitPrice, written by the text watcher on each change. For a 71 number
     * it is the money value checked against the balance and the minimum. For example, 500 units at
     * price "12" gives "6000.0".
     */
    String convertedAmount = "0";
    private String currency = "";
    private String savedFee = "0";
    private String savedDiscount = "0";
    private CheckBox defaultCheckBox;
    public static String pendingInput = "";
    public boolean ready = false;
    /**
     * Operator service code sent to pricing, to YMDialog and in the SMS content. It stays "0"
     * until configureService matches a prefix.
     */
    String serviceCode = "0";
    private String lastBalance = "0";
    private String serviceName;
    public String phoneNumber = "";
    /**
     * Matters only for numbers starting with 71. Mode 1 and mode 2 read different parameter keys
     * and set codes 34 and 79. Any other value leaves price, minimum and code unchanged for such a
     * number.
     */
    public int serviceMode = 0;
    /**
     * Cost confirmed in YMDialog. It is added as the last field of both the SMS content and the
     * web UserToken.
     */
    private String paidAmount = "0";

    public View rootView;

    /**
     * Must run once after construction and before reset, the submit paths or performPayment,
     * because every view field is found here. It stores the number, category and mode in fields
     * and attaches the listeners. Controls are left disabled until configureService enables them.
     */
    public void init(Context context, String phoneNumber, String category, int mode) {
        appContext = context;
        this.phoneNumber = phoneNumber;
        extraValue = category;
        this.serviceMode = mode;
        ready = true;
        dataStore = WebServiceClient.repository;
        lastExtra = "";

        amountLabel = (TextView) findViewById(R.id.lbl_amounttext);
        clearButton = (Button) findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing re-enables the field and both buttons whatever state an earlier attempt
                // left them in.
                amountField.setText("");
                amountField.setEnabled(true);
                paymentButton.setEnabled(true);
                smsButton.setEnabled(true);
            }
        });
        paymentButton = (Button) findViewById(R.id.btn_payment);
        paymentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so a second tap cannot submit twice while
                // validation or dialogs are open. Validation failures and onResult re-enable it.
                paymentButton.setEnabled(false);
                submitPayment();
            }
        });
        smsButton = (Button) findViewById(R.id.btn_payment_sms);
        smsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled in the same way. submitSmsPayment re-enables it only on
                // validation messages.
                smsButton.setEnabled(false);
                submitSmsPayment();
            }
        });
        // The online payment button is hidden when there is no active network, which leaves only
        // the SMS path.
        updatePaymentVisibility();

        smsButton.setEnabled(true);
        // configureService posts its work back to this thread, so it runs after init returns. Its
        // enabling therefore comes after the setButtonsEnabled(true, false) at the end of init.
        // Numbers of another length stay disabled.
        if (this.phoneNumber.length() == WebServiceClient.loadMobileLength())
            configureService();
        // Fixed currency tag, sent in the SMS content and in the web token.
        currency = "JD";
        defaultCheckBox = (CheckBox) findViewById(R.id.chk_pay_default);
        defaultCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        amountField = (EditText) findViewById(R.id.txt_amount);
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit. It recomputes convertedAmount and shows the typed amount,
                // not the converted one, in words. For example, typing 250 with unitPrice "12"
                // sets convertedAmount to "3000.0".
                if (s != null && !s.equals("") && s.length() != 0) {
                    amountLabel.setTextColor(getResources().getColor(R.color.text_red));
                    double up = Double.parseDouble(s.toString()) * Double.parseDouble(unitPrice);
                    convertedAmount = String.valueOf(up);
                    // Prefixes 77, 78, 97, 73 and 26 get one pair of unit words swapped into the
                    // wording, and any other prefix gets the reverse swap.
                    if (phoneNumber.startsWith("77") || phoneNumber.startsWith("78") || phoneNumber.startsWith("97")
                            || phoneNumber.startsWith("73") || phoneNumber.startsWith("26")) {
                        amountLabel.setText(CurrencyFormatter.toArabicWords(Double.parseDouble(s.toString())).replace("وحدات", "ريالات").replace("وحدة", "ريال"));
                    } else {
                        amountLabel.setText(CurrencyFormatter.toArabicWords(Double.parseDouble(s.toString())).replace("ريالات", "وحدات").replace("ريال", "وحدة"));
                    }
                } else {
                    amountLabel.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Resetting the text also fires the watcher with empty input, which clears the label.
        amountField.setText("");
        amountField.setTag("0");
        // The first argument is not read. This disables both buttons and the amount field until a
        // valid number is configured.
        setButtonsEnabled(true, false);
    }

    /**
     * Restores price, minimum, fee and hint, but keeps serviceCode, serviceName and
     * convertedAmount. The cleared number makes isValidPhone fail until a new one is set. The
     * amount field stays disabled while both buttons are enabled again.
     */
    public void reset() {
        setButtonsEnabled(true, false);
        phoneNumber = "";
        amountField.setText("");
        pendingInput = "";
        amountLabel.setText("");
        savedFee = "0";
        unitPrice = "0";
        minimumAmount = "100";
        amountField.setHint(appContext.getResources().getString(R.string.lyt_amount_transfer));
        paymentButton.setEnabled(true);
        smsButton.setEnabled(true);
    }

    // Loads the price and minimum amount for the operator of the phone number on the UI thread.
    public void configureService() {
        // The Handler binds to the calling thread's Looper, so this must be called on the UI
        // thread. The worker only posts back, so all field and view changes happen on the UI
        // thread.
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
                        // isValidPhone shows its own warning dialog when the number fails, and
                        // nothing is configured in that case.
                        boolean validNumber = isValidPhone();
                        if (validNumber) {
                            try {
                                if (phoneNumber.startsWith("77") || phoneNumber.startsWith("97") || phoneNumber.startsWith("78")) {
                                    // getSysParamOr supplies the stored parameter or the given
                                    // default, "12" for the price and "1000" for the minimum.
                                    unitPrice = dataStore.getSysParamOr("YMSellPriceJomlaDealer", "12");
                                    minimumAmount = dataStore.getSysParamOr("MinmumYMJomlaDealerAmount", "1000");
                                    // The hint template has XXXX replaced by the minimum and YYYY
                                    // by the currency word. The 71 branches below use the unit
                                    // word instead.
                                    amountField.setHint(appContext.getResources().getString(R.string.lyt_transfer_amount_title).replace("XXXX", minimumAmount).replace("YYYY", appContext.getResources().getString(R.string.act_rial)));
                                    serviceCode = "32";
                                    serviceName = appContext.getResources().getString(R.string.act_ymb_fwry_charge);
                                } else if (phoneNumber.startsWith("73") || phoneNumber.startsWith("26")) {
                                    unitPrice = dataStore.getSysParamOr("MTNSellPriceJomlaDealer", "12");
                                    minimumAmount = dataStore.getSysParamOr("MinmumMTNJomlaDealerAmount", "1000");
                                    amountField.setHint(appContext.getResources().getString(R.string.lyt_transfer_amount_title).replace("XXXX", minimumAmount).replace("YYYY", appContext.getResources().getString(R.string.act_rial)));
                                    serviceCode = "33";
                                    serviceName = appContext.getResources().getString(R.string.act_mtn_fwry_charge);
                                } else if (phoneNumber.startsWith("71")) {
                                    // Mode 1 and mode 2 differ only in parameter keys, service
                                    // code and service name.
                                    if (serviceMode == 1) {
                                        amountField.setHint(appContext.getResources().getString(R.string.act_units_count_title));
                                        unitPrice = dataStore.getSysParamOr("SabaFoneSellPriceJomlaDealer", "12");
                                        minimumAmount = dataStore.getSysParamOr("MinmumSFJomlaDealerAmount", "1000");
                                        amountField.setHint(appContext.getResources().getString(R.string.lyt_transfer_amount_title).replace("XXXX", minimumAmount).replace("YYYY", appContext.getResources().getString(R.string.act_unit)));
                                        serviceCode = "34";
                                        serviceName = appContext.getResources().getString(R.string.act_sbf_fwry_charge);
                                    } else if (serviceMode == 2) {
                                        amountField.setHint(appContext.getResources().getString(R.string.act_units_count_title));
                                        unitPrice = dataStore.getSysParamOr("SabaFone2SellPriceJomlaDealer", "12");
                                        minimumAmount = dataStore.getSysParamOr("MinmumSF2JomlaDealerAmount", "1000");
                                        amountField.setHint(appContext.getResources().getString(R.string.lyt_transfer_amount_title).replace("XXXX", minimumAmount).replace("YYYY", appContext.getResources().getString(R.string.act_unit)));
                                        serviceCode = "79";
                                        serviceName = appContext.getResources().getString(R.string.act_sbf_fwryAden_charge);
                                    }
                                }
                                // Reached for every valid prefix, including a 71 number with a
                                // mode other than 1 or 2. It enables the controls and focuses the
                                // amount field.
                                setButtonsEnabled(false, true);
                            } catch (Exception e) {
                                // On any failure while reading parameters or resources, a failure
                                // dialog is shown and the controls stay disabled.
                                WebAPIAsync.showMessageDialog(appContext, appContext.getResources().getString(R.string.act_sendsmsfail), appContext.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Static, so one callback serves every instance.
     */
    public static void setCallback(StringCallback callback) {
        BaseFawry.callback = callback;
    }

    /**
     * Constructor used when the view is inflated from XML. It inflates the form layout as a child,
     * and init must still be called before use.
     */
    public BaseFawry(Context c, AttributeSet attrs) {
        super(c, attrs);
        appContext = c;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.activity_base_fawry, null);
        addView(rootView);
    }

    /**
     * Online path: checks the number, the amount, the balance and the minimum, then warns about a
     * repeat payment before handing over to confirmPayment.
     */
    private void submitPayment() {
        boolean validNumber = isValidPhone();
        if (validNumber) {
            // For a 71 number the typed value counts units. The converted money is checked locally
            // and the unit count remotely. Other prefixes charge the typed amount, and
            // remoteAmount "0" makes the unit check skip them.
            boolean mobileUnit = phoneNumber.startsWith("71");
            String amountText = amountField.getText().toString();
            String localAmount = mobileUnit ? convertedAmount : amountField.getText().toString();
            String remoteAmount = mobileUnit ? amountField.getText().toString() : "0";
            String validationMessage = null;
            String validationTitle = null;
            if (!amountText.isEmpty() && !amountText.trim().equals("")) {
                double minimum = Double.parseDouble(minimumAmount);
                double localAmountValue = mobileUnit ? Double.parseDouble(localAmount) : Double.parseDouble(amountText);
                double remoteAmountValue = Double.parseDouble(remoteAmount);
                // Thousands separators are removed before parsing, so a balance of "12,500"
                // becomes 12500.
                double appBalance = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
                // The balance is checked first. With a balance of 5000 and 500 units at price 12
                // on a 71 number, the local value is 6000, which leaves a negative remainder and
                // gives the wrong-balance message.
                if (appBalance - localAmountValue < 0) {
                    validationMessage = appContext.getResources().getString(R.string.act_wrong_balance);
                    validationTitle = appContext.getResources().getString(R.string.act_fail);
                } else if (localAmountValue < minimum || (remoteAmountValue < minimum && mobileUnit)) {
                    paymentButton.setEnabled(true);
                    if (mobileUnit) {
                        validationMessage = appContext.getResources().getString(R.string.act_transfer_unit_alert).replace("XXXX", minimumAmount);
                        validationTitle = appContext.getResources().getString(R.string.act_warning);
                    } else {
                        validationMessage = appContext.getResources().getString(R.string.act_transfer_alert).replace("XXXX", minimumAmount);
                        validationTitle = appContext.getResources().getString(R.string.act_warning);
                    }
                } else {
                    try {
                        String delimiter = appContext.getResources().getString(R.string.smstext_parser);
                        // processId and serviceId are built with the smstext_parser delimiter.
                        // They travel as b and c to performPayment, which forwards them to
                        // lookupPricing and to YMDialog as UserTok and operTok.
                        String processId = WebAPIAsync.tokenKey + delimiter + WebAPIAsync.touchTimestamp() + delimiter + "CheckPaymentPrice" + delimiter + Crypto.getDeviceInfo(appContext);
                        final String serviceId = serviceCode + delimiter + phoneNumber + delimiter + amountText + delimiter + (defaultCheckBox.isChecked() ? "1" : "0") + delimiter + "";
                        // Ask before repeating a recent payment to the same number
                        if (!dataStore.getDailyAmount(phoneNumber, "1", true).equals("")) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(appContext,
                                    R.style.AlertDialogPrivate), 0);
                            builder.setTitle(appContext.getResources().getString(R.string.act_important_warning));
                            builder.setMessage(appContext.getResources().getString(R.string.lyt_doublcate_alert)
                                    + appContext.getResources().getString(R.string.act_qMark));
                            builder.setPositiveButton(appContext.getResources().getString(R.string.act_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            confirmPayment(WebAPIAsync.endpoint, processId, serviceId);
                                        }
                                    });

                            builder.setNegativeButton(appContext.getResources().getString(R.string.act_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Answering No re-enables the field and both buttons,
                                            // so the user can change the amount.
                                            setButtonsEnabled(false, true);
                                        }
                                    });
                            builder.create();
                            // The dialog cannot be cancelled, so the payment button, already
                            // disabled, is restored only through one of the two answers.
                            builder.setCancelable(false);
                            builder.show();
                        } else
                            confirmPayment(WebAPIAsync.endpoint, processId, serviceId);

                    } catch (Exception e) {
                        paymentButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(appContext, appContext.getResources().getString(R.string.act_sendsmsfail), appContext.getResources().getString(R.string.act_fail));
                        e.printStackTrace();
                    }
                    // Returning here skips the shared warning below. On this path the payment
                    // button stays disabled until the dialog or onResult re-enables controls.
                    return;
                }
            } else {
                validationMessage = appContext.getResources().getString(R.string.act_wrong_amount);
                validationTitle = appContext.getResources().getString(R.string.act_warning);
            }
            // Shared exit for the balance, minimum and empty-amount cases. It shows the chosen
            // message and re-enables the payment button.
            WebAPIAsync.showMessageDialog(appContext, validationMessage, validationTitle);
            paymentButton.setEnabled(true);
        }
    }

    /**
     * SMS path: the same number, amount and minimum checks as the online path, but with no balance
     * check and no repeat warning. It goes straight to performPayment mode 2 with empty tokens. An
     * exception, such as a non-numeric amount, is caught and leaves the SMS button disabled.
     */
    private void submitSmsPayment() {
        try {
            String amountText = amountField.getText().toString();
            boolean validNumber = isValidPhone();
            if (validNumber) {
                boolean mobileUnit = phoneNumber.startsWith("71");
                String localAmount = mobileUnit ? convertedAmount : amountField.getText().toString();
                String remoteAmount = mobileUnit ? amountField.getText().toString() : "0";
                String validationMessage = null;
                String validationTitle = null;
                if (!amountText.isEmpty() && !amountText.trim().equals("")) {
                    double minimum = Double.parseDouble(minimumAmount);
                    double localAmountValue = mobileUnit ? Double.parseDouble(localAmount) : Double.parseDouble(amountText);
                    double remoteAmountValue = Double.parseDouble(remoteAmount);
                    if (localAmountValue < minimum || (remoteAmountValue < minimum && mobileUnit)) {
                        if (mobileUnit) {
                            validationMessage = appContext.getResources().getString(R.string.act_transfer_unit_alert).replace("XXXX", minimumAmount);
                            validationTitle = appContext.getResources().getString(R.string.act_warning);
                        } else {
                            validationMessage = appContext.getResources().getString(R.string.act_transfer_alert).replace("XXXX", minimumAmount);
                            validationTitle = appContext.getResources().getString(R.string.act_warning);
                        }
                        smsButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(appContext, validationMessage, validationTitle);
                        smsButton.setEnabled(true);
                    } else {
                        performPayment(2, "", "");
                    }
                } else {
                    validationMessage = appContext.getResources().getString(R.string.act_wrong_amount);
                    validationTitle = appContext.getResources().getString(R.string.act_warning);
                    WebAPIAsync.showMessageDialog(appContext, validationMessage, validationTitle);
                    smsButton.setEnabled(true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides the keyboard through the Activity cast, then accepts a number whose two-digit prefix
     * is in the allowed set, whose length equals loadMobileLength and which is not one of three
     * repeated-digit numbers. Any 10-digit number starting with 97 is also accepted. For example,
     * "712345678" with a configured length of 9 passes, while "777777777" is rejected.
     */
    private boolean isValidPhone() {
        WebAPIAsync.hideKeyboard((Activity) appContext);
        String enteredNumber = phoneNumber;
        boolean valid = !enteredNumber.isEmpty() && !enteredNumber.trim().equals("")
                && ((enteredNumber.substring(0, 2).equals("77") || enteredNumber.substring(0, 2).equals("97") ||
                enteredNumber.substring(0, 2).equals("78") || enteredNumber.substring(0, 2).equals("73") ||
                enteredNumber.substring(0, 2).equals("26") || enteredNumber.substring(0, 2).equals("71"))
                && enteredNumber.length() == WebServiceClient.loadMobileLength() &&
                !(enteredNumber.equals("777777777") || enteredNumber.equals("733333333") || enteredNumber.equals("711111111"))
                ) || (phoneNumber.startsWith("97") && phoneNumber.length() == 10);
        if (valid)
            return true;
        else {
            WebAPIAsync.showMessageDialog(appContext, appContext.getResources().getString(R.string.act_wrong_phone), appContext.getResources().getString(R.string.act_warning));
            return false;
        }
    }

    /**
     * The first argument is never read. The second argument switches both buttons and the amount
     * field together, and focuses the field when they are enabled.
     */
    private void setButtonsEnabled(boolean clearing, boolean enabled) {
        paymentButton.setEnabled(enabled);
        smsButton.setEnabled(enabled);
        amountField.setEnabled(enabled);
        if (enabled)
            amountField.requestFocus();
    }

    /**
     * Continues the online payment as mode 1, passing the two tokens on as b and c.
     */
    public void confirmPayment(String route, String b, String c) {
        performPayment(1, b, c);
    }

    /**
     * Visibility is set only when this is called, so it does not follow later changes in
     * connectivity.
     */
    public void updatePaymentVisibility() {
        paymentButton.setVisibility(WebServiceClient.isActiveNetworkConnected(appContext) ? View.VISIBLE : View.GONE);
    }

    // Mode 1 pays through the web service, mode 2 sends the payment by SMS.
    public void performPayment(int mode, String b, String c) {
        // Shared final step of both paths. It prices the request, launches YMDialog with the
        // details, and registers the listener that acts on the user's answer in the given mode.
        String merchant = null;
        String[] product = new String[0];
        final String extra = amountField.getText().toString();
        // Recharge's static rate fields are set before lookupPricing is called, so pricing sees
        // this form's current unit price.
        Recharge.rateFactor = unitPrice;
        Recharge.hasRate = true;
        String service = serviceCode;
        String isDefault = defaultCheckBox.isChecked() ? "1" : "0";
        if (mode == 1) {
            // Mode 1 passes the two tokens. Mode 2 passes empty strings in their place.
            product = Recharge.lookupPricing(appContext, service, isDefault, extra, b, c, "");
        } else if (mode == 2) {
            product = Recharge.lookupPricing(appContext, service, isDefault, extra, "", "", "");
        }
        // Reads the first three entries of the pricing result: cost, amount to remove, and unit.
        String cost = product[0];
        String removeAmmount = product[1];
        String unit = product[2];
        merchant = phoneNumber;
        String[] units = {"وحدة", appContext.getResources().getString(R.string.act_rial)};

        // The dialog receives the number, the cost and the amount to be removed, in that order.
        String[] message1 = new String[]{merchant, cost, removeAmmount};
        Intent intent = new Intent(appContext, YMDialog.class);
        // The new-task flag lets the launch work from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", message1);
        intent.putExtra("checkAmount", false);
        intent.putExtra("checkvalue", true);
        intent.putExtra("TransId", service);
        intent.putExtra("isDefault", defaultCheckBox.isChecked() ? "1" : "0");
        intent.putExtra("UserTok", b);
        intent.putExtra("operTok", c);
        intent.putExtra("CatID", "");
        intent.putExtra("Unites", units);
        intent.putExtra("ServiceName", serviceName);

        appContext.startActivity(intent);
        // The listener is stored in YMDialog through a static setter, so only the most recently
        // registered form receives the answer.
        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean confirmed) {
                if (confirmed) {
                    // Once the dialog is confirmed, its static realCost becomes the paid amount
                    // and an empty value becomes "0.0". The amount is also taken from the dialog
                    // rather than from the field.
                    paidAmount = YMDialog.realCost;
                    if (paidAmount.equals("") || paidAmount == null)
                        paidAmount = "0.0";
                    final String extra = YMDialog.amount;
                    if (mode == 1) {
                        WebAPIAsync.appContext = appContext;
                        // Controls stay disabled and a progress indicator is shown until onResult
                        // dismisses it.
                        setButtonsEnabled(false, false);
                        WebServiceClient.showProgress(appContext);
                        sendYtcPayment(extra);
                    } else if (mode == 2) {
                        String delimiter = appContext.getResources().getString(R.string.smstext_parser);
                        // The SMS content carries, in order, token, timestamp, default flag,
                        // service code, number, amount, currency and paid cost, joined by the
                        // smstext_parser delimiter.
                        String content = WebAPIAsync.tokenKey + delimiter + WebAPIAsync.touchTimestamp() + delimiter
                                + (defaultCheckBox.isChecked() ? "1" : "0") + delimiter + serviceCode + delimiter + phoneNumber
                                + delimiter + extra + delimiter + currency + delimiter + paidAmount;
                        Recharge.sendRechargeSms(appContext, content);
                    }
                } else {
                    // A declined dialog re-enables the field and both buttons.
                    setButtonsEnabled(false, true);
                }
            }
        });
    }

    /**
     * Sends the DoPaymentYTC request. The parameters are the action name, the user id, and an
     * encrypted UserToken. The action name is also stored in WebAPIAsync.actionName before
     * execute, and onResult matches the reply against it.
     */
    public void sendYtcPayment(String extra) {
        String[] sendParameters = new String[3];
        sendParameters[0] = "DoPaymentYTC";
        // This token uses '#' between its fields, unlike the other tokens here. The fields are
        // token key, timestamp, number, amount, currency, device info and paid cost.
        String userToken = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#" + phoneNumber + "#" + extra
                + "#" + currency + "#" + Crypto.getDeviceInfo(appContext) + "#" + paidAmount;
        sendParameters[1] = "UserID;" + WebAPIAsync.oid;
        try {
            sendParameters[2] = "UserToken;" + Crypto.encrypt(userToken, WebAPIAsync.decryptKey);
            webTask = new WebAPIAsync(this);
            WebAPIAsync.actionName = sendParameters[0];
            webTask.execute(sendParameters);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(appContext, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }
    }

    @Override
    public void onStart2(String actionName) {
    }

    /**
     * The reply is split on the smstext_parser delimiter. The first field is the status, and on
     * success or HOLD the second is the new balance and the third the operation token.
     */
    @Override
    public void onResult(String actionName, String resultText) {
        WebServiceClient.dismissProgress();
        String delimiter = appContext.getResources().getString(R.string.smstext_parser);
        paymentButton.setEnabled(true);
        // String.split treats the delimiter as a regular expression.
        final String[] resultParts = resultText.split(delimiter);
        String act = "DoPaymentYTCResponse".toUpperCase();
        if (resultParts[0].toUpperCase().equals(appContext.getResources().getString(R.string.act_status_success)) ||
                resultParts[0].toUpperCase().equals("HOLD")) {
            // A success reply for any other action only dismisses progress and re-enables the
            // payment button.
            if (!actionName.toUpperCase().equals(act))
                return;
            // This record feeds the repeat-payment warning in submitPayment.
            dataStore.saveDailyTransaction(phoneNumber, "1", amountField.getText().toString());

            lastBalance = resultParts[1];
            WebAPIAsync.balance = lastBalance;
            // The balance is shared through WebAPIAsync.balance, which submitPayment reads, and
            // through the callback, which therefore must be set.
            callback.onValue(lastBalance);
            // HOLD shows a pending message and offers no receipt. A plain success shows the
            // success dialog with the operation token.
            if (resultParts[0].toUpperCase().equals("HOLD")) {
                String message = "العملية قيد التنفيذ";
                WebAPIAsync.showMessageDialog(appContext, message, appContext.getResources().getString(R.string.act_warning));
            } else
                showSuccess(resultParts[2]);
        } else {
            String message, title;
            // A failure with at least three fields shows "(code): text", so parts [status, 12,
            // msg] become "(12): msg". Shorter replies are shown raw.
            if (resultParts.length >= 3) {
                message = "(" + resultParts[1] + "): " + resultParts[2];
                title = appContext.getResources().getString(R.string.act_fail);
            } else {
                message = resultText;
                title = appContext.getResources().getString(R.string.act_fail);
            }
            WebAPIAsync.showMessageDialog(appContext, message, title);
            // Disables the field and the SMS button. The final statement then re-enables only the
            // payment button.
            setButtonsEnabled(true, false);
        }
        paymentButton.setEnabled(true);
    }

    @Override
    public void onCancel2() {
        // Reports a failed send and changes no control state.
        WebAPIAsync.showMessageDialog(appContext, appContext.getResources().getString(R.string.act_sendsmsfail), appContext.getResources().getString(R.string.act_fail));
    }

    /**
     * Registers a DialogHelper listener before showing the dialog. A false answer asks for the
     * receipt of this operation.
     */
    private void showSuccess(String operToken) {
        final String operationToken = operToken;
        DialogHelper.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean confirmed) {
                if (!confirmed)
                    requestReceipt(operationToken);
            }
        });
        String access = appContext.getResources().getString(R.string.success_proc) + "\n" + appContext.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.balance + " " + appContext.getResources().getString(R.string.act_rial);
        // The success sound plays only when the stored SoundVal flag is true.
        MediaPlayer mp = MediaPlayer.create(appContext, R.raw.succ_op);

        WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
        if (WebAPIAsync.soundEnabled)
            mp.start();
        else
            mp.stop();
        DialogHelper.showDialog(appContext, access, appContext.getResources().getString(R.string.act_succes),
                appContext.getResources().getString(R.string.act_ok),
                appContext.getResources().getString(R.string.act_oper_print));
    }

    /**
     * Requests the receipt. The parameters are the session id as the action, the user id, an
     * encrypted UserToken tagged GetReciet, and the encrypted operation token.
     */
    private void requestReceipt(String operToken) {
        String delimiter = appContext.getResources().getString(R.string.smstext_parser);
        String randomKey = WebAPIAsync.tokenKey + delimiter + WebAPIAsync.touchTimestamp() + delimiter + "GetReciet" + delimiter + Crypto
                .getDeviceInfo(appContext);
        final String[] senParameters = new String[4];
        senParameters[0] = WebServiceClient.sessionId;
        senParameters[1] = "UserID;" + WebAPIAsync.oid;
        try {
            senParameters[2] = "UserToken;" + Crypto.encrypt(randomKey, WebAPIAsync.decryptKey);
            senParameters[3] = "OperationToken;" + Crypto.encrypt(operToken, WebAPIAsync.decryptKey);
            WebAPIAsync async = new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String actionName) {
                }

                @Override
                public void onResult(String actionName, String resultText) {
                    WebServiceClient.dismissProgress();
                    // The reply begins with a three-character status, and only "OK#" counts as
                    // success. The rest is the receipt body.
                    String result = resultText.substring(0, 3);
                    String receipt = resultText.substring(3);

                    if (result.toUpperCase().equals("OK#")) {
                        String receiptText = ImageUtils.normalize(receipt);
                        // The viewer reads static fields. If the webview package check fails, the
                        // normalized text is passed with ready false. Otherwise it is first
                        // resolved with "bond" and ready is set to true.
                        if (!ImageUtils.isAllowed(appContext, "com.google.android.webview")) {
                            RepViewerActivity.ready = false;
                            RepViewerActivity.reportHtml = receiptText;
                        } else {
                            RepViewerActivity.ready = true;
                            RepViewerActivity.reportHtml = ImageUtils.resolveValue(appContext, receiptText, "bond");
                        }
                        RepViewerActivity.reportTitle = appContext.getResources().getString(R.string.act_oper_print);
                        Intent intent = new Intent(appContext, RepViewerActivity.class);
                        appContext.startActivity(intent);
                    } else {
                        WebAPIAsync.showMessageDialog(appContext, resultText, appContext.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void onCancel2() {
                }
            });
            // Sets the shared action name before execute, as sendYtcPayment does.
            WebAPIAsync.actionName = senParameters[0];
            async.execute(senParameters);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(appContext, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }
    }


}
