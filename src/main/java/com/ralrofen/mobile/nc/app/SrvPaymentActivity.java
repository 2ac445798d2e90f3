/*
 * Lets a user pay a bill for one of two service kinds, chosen by the static serviceType before
 * launch. Payment goes online through WebAPIAsync, or by SMS when no network is connected.
 * onCreate binds the views, derives serviceCode, serviceId and regionsKey from serviceType, fills
 * the region spinner and shows either the online controls or the SMS control. Online, the user
 * first queries the account: startQueryBalance validates and calls queryBalanceRequest, and
 * onResult fills the account labels and unlocks the amount field. sendPayment then checks the
 * amount, the stored balance and a configured minimum, may ask the user to confirm a repeat
 * payment, and hands encrypted tokens to submitOperation.
 */
package com.ralrofen.mobile.nc.app;

import app.model.Recharge;

import app.util.ResultCallback2;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.ConfirmListener;
import app.util2.CurrencyFormatter;
import app.util2.DialogHelper;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import java.util.List;

public class SrvPaymentActivity extends BaseActivity implements WebListener {
    /**
     * The launching code must assign both static fields before the activity starts. onCreate calls
     * serviceType.equals directly, and only "5" and "6" set up a full service.
     */
    public static String serviceType;
    public static String serviceTitle;
    /**
     * onCreate sets this to the activity, and many methods read it for resources, dialogs and
     * progress, so those methods rely on onCreate having run first.
     */
    public static Context appContext;
    public static boolean isActive;
    EditText phoneInput;
    private TextView balanceLabel2;
    private TextView accountTypeLabel;
    private TextView titleLabel2;
    private EditText amountInput;
    private Button resetButton;
    private Button queryButton;
    private Button paymentButton;
    private Button paymentSmsButton;
    private TextView titleText;
    /**
     * onCreate sets serviceId, serviceCode and regionsKey together from serviceType. "5" gives 14,
     * "004" and WATERREGIONS, and "6" gives 13, "003" and ELECTRICREGIONS. Any other type leaves
     * serviceId at "0" and regionsKey empty.
     */
    String serviceId = "0";
    private String serviceCode = "";
    private String regionsKey="";
    /**
     * Its tag holds the id of the chosen region. The selection callback in loadRegions writes it,
     * resetForm sets it back to "0", and the request builders read it as the region field.
     */
    private EditSpinner ariaSpinner;
    private TextView amountLabel;
    LinearLayout onlineLayout;

    /**
     * Online payment path. The checks run in order: field validation, non-empty amount, stored
     * balance, then the per-service minimum. Each failure shows a dialog and returns before any
     * request text is built.
     */
    private void sendPayment() {
        if (!validateInput())
            return;
        String amount = this.amountInput.getText().toString();
        if ((amount.isEmpty()) || (amount.trim().equals(""))) {
            WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_wrong_amount), appContext.getResources().getString(R.string.act_warning));
            return;
        }
        // Code "003" reads MinmumElectricCollectAmount and any other code reads the water key,
        // with "10" used when the parameter is absent. For example, an amount of 5 against a
        // minimum of "10" is rejected below, with XXXX replaced by 10.
        String minimum;
        if (serviceCode.equals("003")) {
            minimum = WebServiceClient.repository.getSysParamOr("MinmumElectricCollectAmount", "10");

        } else {
            minimum = WebServiceClient.repository.getSysParamOr("MinmumWaterCollectAmount", "10");

        }
        double payAmount = Double.parseDouble(amount);
        // The stored balance may contain thousands separators, so the commas are removed first.
        // For example, "1,250" becomes 1250, and an amount of 1300 then fails the balance check.
        double balance = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
        if (balance - payAmount < 0) {
            WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_wrong_balance), appContext.getResources().getString(R.string.act_fail));
            return;
        }
        if (payAmount < Double.parseDouble(minimum)) {
            WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_collect_alert).replace("XXXX", minimum), appContext.getResources().getString(R.string.act_warning));
            return;
        }
        try {
            String aria = this.ariaSpinner.getTag().toString();
            String parser = appContext.getResources().getString(R.string.smstext_parser);
            // smsText keeps its *SEQUNCE* placeholder and is only passed on to the response
            // listener. Its fields are token, placeholder, service number, amount, region,
            // serviceCode and device info, joined by the parser resource.
            String smsText = WebAPIAsync.tokenKey + parser + "*SEQUNCE*" + parser + this.phoneInput.getText().toString() + parser + amount + parser + aria + parser + serviceCode + parser + Crypto.getDeviceInfo(appContext);
            // In submitOperation, requestText becomes the UserToken and operationText the
            // OperationToken. The last two fields of operationText are fixed at "0".
            String requestText = WebAPIAsync.tokenKey + parser + WebAPIAsync.touchTimestamp() + parser + "CheckPaymentPrice" + parser + Crypto.getDeviceInfo(appContext);
            String operationText = serviceId +parser+this.phoneInput.getText().toString() + parser + amount + parser +"0"+parser+"0";
            // getDailyAmount looks up what saveDailyTransaction in onResult recorded for this
            // number. An empty string means there is no earlier entry.
            String currentDate = WebServiceClient.repository.getDailyAmount(this.phoneInput.getText().toString(),"1",true);
            // an earlier payment to the same service number asks for confirmation first
            if (!currentDate.equals("")) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(appContext, R.style.AlertDialogPrivate), 0);
                dialogBuilder.setTitle(appContext.getResources().getString(R.string.act_important_warning));
                dialogBuilder.setMessage(appContext.getResources().getString(R.string.lyt_doublcate_alert) + appContext.getResources().getString(R.string.act_qMark));
                dialogBuilder.setPositiveButton(appContext.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebServiceClient.showProgress(appContext);
                        String targetId = WebAPIAsync.deviceId;
                        String userText = requestText;
                        String operation = operationText;
                        String message = smsText;
                        submitOperation(targetId, userText, operation, message);
                    }
                });
                dialogBuilder.setNegativeButton(appContext.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining keeps the service number locked and the payment controls
                        // enabled, so the user can change the amount and try again.
                        setInputsEnabled(false, true);
                    }
                }
                );
                dialogBuilder.create();
                dialogBuilder.setCancelable(false);
                dialogBuilder.show();
            } else {
                WebServiceClient.showProgress(appContext);
                String targetId = WebAPIAsync.deviceId;
                String userText = requestText;
                String operation = operationText;
                String message = smsText;
                submitOperation(targetId, userText, operation, message);
            }
        } catch (Exception ex) {
            // Any exception thrown while building the texts or starting the request ends here with
            // a send-failure dialog.
            WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_sendsmsfail), appContext.getResources().getString(R.string.act_fail));
            Exception e = ex;
            e.printStackTrace();
        }
    }


    /**
     * Offline path, reachable only when updateButtonVisibility has left the SMS button visible.
     * The message is '#'-separated: token, timestamp, a fixed "0", serviceId, service number,
     * amount, region tag and serviceCode. It is built before validation, but nothing is sent
     * unless every check below passes.
     */
    private void sendPaymentSms() {
        // String.valueOf turns a null tag into the text "null" instead of throwing. validateInput
        // then rejects a null tag.
        String aria = String.valueOf(this.ariaSpinner.getTag());
        String amount = this.amountInput.getText().toString();
        String smsText = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#" + "0" + "#" + serviceId + "#" + this.phoneInput.getText().toString() + "#" + amount + "#" + aria + "#" + serviceCode;
        if (!validateInput())
            return;
        if ((amount.isEmpty()) || (amount.trim().equals(""))) {
            WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_wrong_amount), appContext.getResources().getString(R.string.act_warning));
            return;
        }

        String minimum;
        if (serviceCode.equals("003")) {
            minimum = WebServiceClient.repository.getSysParamOr("MinmumElectricCollectAmount", "10");

        } else {
            minimum = WebServiceClient.repository.getSysParamOr("MinmumWaterCollectAmount", "10");

        }
        double payAmount = Double.parseDouble(amount);
        double balance = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
        // The same per-service minimum rule as sendPayment applies here.
        if (payAmount < Double.parseDouble(minimum)) {
            WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_collect_alert).replace("XXXX", minimum), appContext.getResources().getString(R.string.act_warning));
            return;
        }
        // The whole '#'-joined text is handed to Recharge.sendRechargeSms with the activity
        // context.
        Recharge.sendRechargeSms(appContext, smsText);
    }

    /**
     * Returns the form to its first step. All controls are re-enabled, the inputs and region are
     * cleared, the account labels go back to their placeholder text, and focus and the keyboard
     * move to the service number.
     */
    private void resetForm() {
        setInputsEnabled(true, true);
        this.phoneInput.setText("");
        this.amountInput.setText("");
        this.ariaSpinner.setTag("0");
        this.ariaSpinner.setText("");
        this.balanceLabel2.setText(appContext.getResources().getString(R.string.lyt_detail_dec));
        this.accountTypeLabel.setText(appContext.getResources().getString(R.string.lyt_detail_dec));
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(phoneInput, InputMethodManager.SHOW_IMPLICIT);
        this.phoneInput.requestFocus();
    }

    /**
     * Hides the keyboard, then checks the region and the service number, showing a warning dialog
     * for the first problem found. A service number needs at least three characters, so "12" fails
     * and "123" passes. Any exception is swallowed and reported as invalid without a dialog.
     */
    private boolean validateInput() {
        try {
            WebAPIAsync.hideKeyboard(this);
            String serviceNo = this.phoneInput.getText().toString();
            String aria;
            // This check comes before the toString below, which would throw on a null tag.
            if (ariaSpinner.getTag() == null) {
                WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_wrong_aria), appContext.getResources().getString(R.string.act_warning));
                return false;
            }
            aria = ariaSpinner.getTag().toString();
            if ((serviceNo.isEmpty()) || (serviceNo.trim().equals("")) || (serviceNo.length() < 3)) {
                WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_wrong_service_no), appContext.getResources().getString(R.string.act_warning));
                return false;
            }
            if ((aria.isEmpty()) || (aria.trim().equals(""))) {
                WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_wrong_aria), appContext.getResources().getString(R.string.act_warning));
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * flag drives the number field and the query button, while payFlag drives the payment button
     * and the amount field. This class calls it with (true,true) on start and reset, (false,true)
     * after a successful query or a declined repeat prompt, and (true,false) after an error reply.
     */
    final void setInputsEnabled(boolean flag, boolean payFlag) {
        this.phoneInput.setEnabled(flag);
        this.queryButton.setEnabled(flag);
        this.paymentButton.setEnabled(payFlag);
        this.amountInput.setEnabled(payFlag);
    }

    /**
     * The Handler is created on the calling thread, which is the UI thread when the query button
     * starts this. The posted runnable, including validation and the request, therefore runs back
     * on that thread after the worker's 1 ms sleep.
     */
    private void startQueryBalance() {
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!SrvPaymentActivity.this.validateInput())
                            return;
                        try {
                            String aria = SrvPaymentActivity.this.ariaSpinner.getTag().toString();
                            String parser = SrvPaymentActivity.appContext.getResources().getString(R.string.smstext_parser);
                            // The query text uses a different field order from the payment text:
                            // token, placeholder, service number, serviceCode, region and device
                            // info.
                            String smsText = WebAPIAsync.tokenKey + parser + "*SEQUNCE*" + parser + SrvPaymentActivity.this.phoneInput.getText().toString() + parser + SrvPaymentActivity.this.serviceCode + parser + aria + parser + Crypto.getDeviceInfo(SrvPaymentActivity.appContext);
                            WebServiceClient.showProgress(SrvPaymentActivity.appContext);
                            SrvPaymentActivity.this.queryBalanceRequest(WebAPIAsync.deviceId, smsText);
                        } catch (Exception ex) {
                            WebAPIAsync.showMessageDialog(SrvPaymentActivity.this, appContext.getResources().getString(R.string.act_sendsmsfail), appContext.getResources().getString(R.string.act_fail));
                            Exception e = ex;
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Fills the spinner with the list items stored under regionsKey, so onCreate must set
     * regionsKey before calling this; for an unknown serviceType the key is empty. Any failure
     * while reading or filling shows a short toast instead of propagating.
     */
    private void loadRegions() {
        try {
            List<SpinnerItem> list = WebServiceClient.repository.getListItemsWithCategory(this.regionsKey);
            WebServiceClient.database.fillSpinner(this.ariaSpinner, list, appContext);
            this.ariaSpinner.setSelectionCallback(new ResultCallback2() {
                @Override
                public void accept(Object item) {
                    // A null selection stores "0", so the tag stays non-null after any selection.
                    if (item != null)
                        SrvPaymentActivity.this.ariaSpinner.setTag(((SpinnerItem)item).getId());
                    else {
                        SrvPaymentActivity.this.ariaSpinner.setTag("0");
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(appContext, "تعذر الوصول الى قاعدة البيانات", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * The confirm listener is registered before the dialog is shown, so pressing OK clears the
     * amount and its words label. The message shows the balance that onResult has just updated.
     */
    private void showPaymentSuccess() {
        DialogHelper.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean ok)
            {
                if (ok)
                {
                   amountLabel.setText("");
                    amountInput.setText("");
                }
            }
        });
        DialogHelper.showDialog(appContext,
                appContext.getResources().getString(R.string.success_proc) + "\n" + appContext.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.balance + " " + appContext.getResources().getString(R.string.act_rial),
                appContext.getResources().getString(R.string.act_succes),appContext.getResources().getString(R.string.act_ok),"");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_srvpayment);
        // Assigned straight after setContentView because the listeners, loadRegions and the
        // balance label below all read the static appContext.
        appContext = this;
        this.titleText = ((TextView)this.toolbar.findViewById(R.id.title_text));
        this.ariaSpinner = ((EditSpinner)findViewById(R.id.spnr_aria));
        this.balanceLabel2 = ((TextView)findViewById(R.id.lbl_data2));
        this.accountTypeLabel = ((TextView)findViewById(R.id.lbl_data3));
        this.titleLabel2 = ((TextView)findViewById(R.id.lbl_title2));
        this.amountLabel = ((TextView)findViewById(R.id.lbl_amounttext));
        this.onlineLayout = ((LinearLayout)findViewById(R.id.Online));

        this.resetButton = ((Button)findViewById(R.id.btn_reset));
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SrvPaymentActivity.this.resetForm();
            }
        });
        this.queryButton = ((Button)findViewById(R.id.btn_query));
        this.queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SrvPaymentActivity.this.startQueryBalance();
            }
        });
        this.paymentButton = ((Button)findViewById(R.id.btn_payment));
        this.paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SrvPaymentActivity.this.sendPayment();
            }
        });
        this.paymentSmsButton = ((Button)findViewById(R.id.btn_payment_sms));
        this.paymentSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SrvPaymentActivity.this.sendPaymentSms();
            }
        });

        this.phoneInput = ((EditText)findViewById(R.id.txt_phoneno));
        this.amountInput = ((EditText)findViewById(R.id.txt_amount));
        this.titleText.setText(serviceTitle);
        // These values must be set here, before loadRegions runs further down.
        if (serviceType.equals("5"))
        {
            this.serviceCode = "004";
            this.serviceId="14";
            this.regionsKey="WATERREGIONS";
        } else if(serviceType.equals("6")) {
            this.serviceCode = "003";
            this.serviceId="13";
            this.regionsKey="ELECTRICREGIONS";
        } else {
            this.serviceCode = "";
        }
        this.amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Each change shows the typed amount in words through
                // CurrencyFormatter.toArabicWords, and an empty field clears the label.
                if ((charSequence != null) && (!charSequence.equals("")) &&
                        (charSequence.length() != 0)) {
                    SrvPaymentActivity.this.amountLabel.setText(CurrencyFormatter.toArabicWords(Double.parseDouble(charSequence.toString())));
                } else {
                    SrvPaymentActivity.this.amountLabel.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        ((ImageButton)this.toolbar.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SrvPaymentActivity.this.finish();
            }
        });
        loadRegions();
        // balanceLabel comes from the base class and shows the stored balance in brackets after
        // the title, for example "title: (1,250)".
        this.balanceLabel.setText(appContext.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
        this.setInputsEnabled(true, true);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.phoneInput, InputMethodManager.SHOW_IMPLICIT);
        this.phoneInput.requestFocus();
        this.phoneInput.requestFocus();
        // Runs last so it can hide controls that setInputsEnabled has just enabled.
        this.updateButtonVisibility();
    }

    /**
     * Exactly one payment route stays visible. With a connected network the SMS button is hidden;
     * otherwise the online payment button, the online layout and the query button are hidden.
     */
    public void updateButtonVisibility() {
        if (WebServiceClient.isActiveNetworkConnected(appContext)) {
            this.paymentSmsButton.setVisibility(View.GONE);
        } else {
            this.paymentButton.setVisibility(View.GONE);
            this.onlineLayout.setVisibility(View.GONE);
            this.queryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the three parameters for DoPaymentEW: the action name, "UserID;" plus oid, and
     * "UserToken;" plus the text encrypted with decryptKey after *SEQUNCE* is replaced by a fresh
     * timestamp. This activity is the listener, and onResult treats a DoPaymentEWResponse action
     * as the payment reply.
     */
    public void sendPaymentRequest(String deviceId, String smsText) {
        String[] requestParams = new String[3];
        requestParams[0] = "DoPaymentEW";
        requestParams[1] = "UserID;" + WebAPIAsync.oid;
        String sequenceText = smsText.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            String userToken = Crypto.encrypt(sequenceText, WebAPIAsync.decryptKey);
            requestParams[2] = "UserToken;" + userToken;
            WebAPIAsync async = this.webTask = new WebAPIAsync(this);
            // actionName is static on WebAPIAsync and is set just before execute, so each new
            // request overwrites it.
            WebAPIAsync.actionName = requestParams[0];
            async.execute(requestParams);

        } catch (Exception e) {
            e.printStackTrace();
            // Encryption or start-up failures show the exception's own message in a warning
            // dialog.
            WebAPIAsync.showMessageDialog(this, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Same request shape as sendPaymentRequest but with the QueryBalance action; onResult handles
     * the QueryBalanceResponse reply.
     */
    public void queryBalanceRequest(String deviceId, String smsText) {
        String[] requestParams = new String[3];
        requestParams[0] = "QueryBalance";
        requestParams[1] = "UserID;" + WebAPIAsync.oid;
        String sequenceText = smsText.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            String userToken = Crypto.encrypt(sequenceText, WebAPIAsync.decryptKey);
            requestParams[2] = "UserToken;" + userToken;
            WebAPIAsync async = this.webTask = new WebAPIAsync(this);
            WebAPIAsync.actionName = requestParams[0];
            async.execute(requestParams);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(this, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Dismisses the progress, then splits the reply with the parser resource; String.split treats
     * the parser as a regular expression. A first field other than OK or HOLD, compared
     * case-insensitively, counts as an error. Otherwise the action name selects the query or the
     * payment branch, and any other action does nothing more.
     */
    @Override
    public void onResult(String action, String response) {
        WebServiceClient.dismissProgress();
        String parser = appContext.getResources().getString(R.string.smstext_parser);
        String act_serv_pstpid = appContext.getResources().getString(R.string.act_serv_pstpid);
        String act_serv_prepid = appContext.getResources().getString(R.string.act_serv_prepid);
        String[] resultParts = response.split(parser);
        String queryAction = "QueryBalanceResponse".toUpperCase();
        String paymentAction = "DoPaymentEWResponse".toUpperCase();
        if ((!resultParts[0].toUpperCase().equals("OK")) && (!resultParts[0].toUpperCase().equals("HOLD"))) {
            // When the reply has at least three fields, the error reads "(code): text" using
            // fields 1 and 2. Shorter replies are shown whole.
            if (resultParts.length >= 3) WebAPIAsync.showMessageDialog(this, "(" + resultParts[1] + "): " + resultParts[2], appContext.getResources().getString(R.string.act_fail));
            else WebAPIAsync.showMessageDialog(this, response, appContext.getResources().getString(R.string.act_fail));
            // Unlocks the service number for a new query and disables payment.
            this.setInputsEnabled(true, false);
        } else if (action.toUpperCase().equals(queryAction)) {
            this.balanceLabel2.setText(resultParts[1]);
            // Field 2 is the account kind: "1" shows act_serv_pstpid, "2" shows act_serv_prepid,
            // and anything else shows a label chosen by serviceCode, lyt_serv_value1 for "004".
            // For example, fields OK, 1500, 2 put 1500 in balanceLabel2 and the act_serv_prepid
            // text in accountTypeLabel.
            if (resultParts[2].equals("1")) {
                this.accountTypeLabel.setText(act_serv_pstpid);
                this.titleLabel2.setText(appContext.getResources().getString(R.string.lyt_query_title2));
            } else if (!resultParts[2].equals("2")) {
                this.titleLabel2.setText(appContext.getResources().getString(R.string.lyt_query_title2));
                if (this.serviceCode.equals("004"))
                    this.accountTypeLabel.setText(appContext.getResources().getString(R.string.lyt_serv_value1));
                else {
                    this.accountTypeLabel.setText(appContext.getResources().getString(R.string.lyt_serv_value2));
                }
            } else {
                this.accountTypeLabel.setText(act_serv_prepid);
                this.titleLabel2.setText(appContext.getResources().getString(R.string.lyt_query_title2));
            }
            // The number stays locked so the amount is paid against the account just queried.
            this.setInputsEnabled(false, true);
            this.amountInput.setFocusable(true);
            this.balanceLabel.setText(appContext.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
        } else if (action.toUpperCase().equals(paymentAction)) {
            // Recording the payment here is what later makes getDailyAmount in sendPayment return
            // a non-empty value and raise the repeat-payment prompt.
            WebServiceClient.repository.saveDailyTransaction(this.phoneInput.getText().toString(), "1", this.amountInput.getText().toString());
            // Field 1 of a payment reply is taken as the new stored balance, which
            // showPaymentSuccess then displays.
            WebAPIAsync.balance = resultParts[1];
            this.balanceLabel.setText(appContext.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
            this.showPaymentSuccess();
        }
    }

    @Override
    public void onStart2(String startText) {
    }

    @Override
    public void onCancel2() {
        // Called when the request is cancelled: it clears the progress and reports a send failure.
        WebServiceClient.dismissProgress();
        WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_sendsmsfail), appContext.getResources().getString(R.string.act_fail));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Defers entirely to the base class.
        boolean result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onStop() {
        super.onStop();
        // isActive is static, so this clears it for the whole class, not just this instance.
        this.isActive = false;
    }

    /**
     * Holds the most recent request task started from this activity.
     */
    private WebAPIAsync webTask;
    /**
     * Sends four parameters: the session id, which also becomes actionName, then UserID, then
     * UserToken and OperationToken, made from requestText and requestText2 each encrypted with
     * decryptKey. The reply goes to a SrvPaymentActivity$PaymentResponseListener built from this
     * activity, "#" and smsText. An exception is printed to the stack trace and no dialog is
     * shown.
     */
    public void submitOperation(String deviceId,String requestText,String requestText2, String smsText) {
        String[] requestParams = new String[4];
        requestParams[0] = WebServiceClient.sessionId;
        requestParams[1] = "UserID;" + WebAPIAsync.oid;
        try {
            String userToken = Crypto.encrypt(requestText, WebAPIAsync.decryptKey);
            requestParams[2] = "UserToken;" + userToken;
            String opToken = Crypto.encrypt(requestText2, WebAPIAsync.decryptKey);
            requestParams[3] = "OperationToken;" + opToken;
            WebAPIAsync async = this.webTask = new WebAPIAsync(new SrvPaymentActivity$PaymentResponseListener(this, "#", smsText));
            WebAPIAsync.actionName = requestParams[0];
            async.execute(requestParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
