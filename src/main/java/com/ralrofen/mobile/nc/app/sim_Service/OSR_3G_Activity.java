/*
 * Drives a screen that requests a 3G or 1x service for a 9-digit mobile number and sends the
 * request to a remote web method. The user types a number or picks one from contacts. Once nine
 * characters are entered and the stored balance is at least 10, the number field locks and the
 * radio choices and submit unlock; the radios map to one of four operation codes, whose cost is
 * shown. Submitting encrypts two delimited tokens and posts them through WebSet, whose listener
 * parses the delimited reply, refreshes the shared balance on OK or HOLD, and shows a dialog.
 * Reset puts the form back into its editing state.
 */
package com.ralrofen.mobile.nc.app.sim_Service;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.NcDatabaseHelper;
import app.util.PermissionActivity;
import app.util.WebServiceClient;

public class OSR_3G_Activity extends BaseActivity {

    private EditText phoneInput;
    private Button submitButton;
    private Button resetButton;
    private ImageButton loadContactsButton;
    private RadioButton ruimRadio;
    private RadioButton progRadio;
    private RadioButton radio3g;
    private RadioButton radio1x;
    private TextView amountText;
    private ImageButton copyButton;

    /**
     * Holds this activity, assigned in onCreate; every resource lookup and dialog goes through it,
     * so nothing may use it before onCreate runs.
     */
    private Context activityContext3;
    /**
     * Current operation code. It is set to "60" in onCreate and resetForm and changed by
     * updateAmount; sendSalesRequest reads it when building the operation token.
     */
    private String operationCode;
    /**
     * Read once in onCreate to title the toolbar, so it must be assigned before the activity is
     * started.
     */
    public static String screenTitle = "";
    /**
     * Pricing lookup taken from WebServiceClient.repository in onCreate; it turns an operation
     * code into the cost text shown in amountText.
     */
    private NcDatabaseHelper pricing;
    private TextView subscriberNameView;
    private int requestCount = 0;
    private ContentValues contentValues = new ContentValues();

    /**
     * Returns to the editing state: the number field and contacts button are enabled, and submit,
     * copy and all radios are disabled. The defaults 3G plus RUIM give code "60", the same code
     * onCreate starts with.
     */
    private void resetForm() {
        setControlsEnabled(true, false);
        phoneInput.setText("");
        radio3g.setChecked(true);
        ruimRadio.setChecked(true);
        radio1x.setChecked(false);
        progRadio.setChecked(false);
        operationCode = "60";
        ((InputMethodManager) getSystemService("input_method")).showSoftInput(phoneInput, 0);
        phoneInput.requestFocus();
    }

    /**
     * The radios form two independent pairs, and each combination picks one code. For example, 3G
     * with RUIM gives "60", 3G with prog gives "61", 1x with RUIM gives "62" and 1x with prog
     * gives "63". The cost label is then refreshed for that code.
     */
    private void updateAmount() {
        // The operation code depends on the network type (3G/1x) and the number type
        if (radio3g.isChecked()) {
            operationCode = ruimRadio.isChecked() ? "60" : "61";
        } else if (ruimRadio.isChecked()) {
            operationCode = "62";
        } else {
            operationCode = "63";
        }
        amountText.setText(pricing.getCodeValueWithCost(operationCode, "SALESSERVICECOST", false));
    }

    /**
     * Checks only that the text is exactly nine characters long, not that it is all digits. On
     * failure it shows the wrong-number dialog and returns false.
     */
    private boolean isPhoneValid() {
        boolean valid;
        if (phoneInput.getText() != null && phoneInput.getText().toString().length() == 9) {
            valid = true;
        } else {
            String message = activityContext3.getResources().getString(R.string.act_sim_wrong_mobile_no);
            String title = activityContext3.getResources().getString(R.string.act_error);
            WebAPIAsync.showMessageDialog(this, message, title);
            valid = false;
        }
        return valid;
    }

    /**
     * Splits the controls into two groups. formEnabled drives the number entry (field and contacts
     * button), and submitEnabled drives the confirm step (submit, copy and the four radios).
     * Callers pass opposite values, so only one group is usable at a time.
     */
    private void setControlsEnabled(boolean formEnabled, boolean submitEnabled) {
        phoneInput.setEnabled(formEnabled);
        loadContactsButton.setEnabled(formEnabled);
        submitButton.setEnabled(submitEnabled);
        copyButton.setEnabled(submitEnabled);
        ruimRadio.setEnabled(submitEnabled);
        progRadio.setEnabled(submitEnabled);
        radio3g.setEnabled(submitEnabled);
        radio1x.setEnabled(submitEnabled);
    }

    /**
     * Shows the success dialog built from string resources; the message argument does not affect
     * the text, and the method always returns true.
     */
    private boolean showSuccessMessage(String message) {
        String title = activityContext3.getResources().getString(R.string.act_do_app_success);
        String okText = activityContext3.getResources().getString(R.string.act_succes);
        WebAPIAsync.showMessageDialog(this, title, okText);
        return true;
    }

    /**
     * Shows the progress indicator first, so every path below must dismiss it. UserToken joins
     * tokenKey, a fresh timestamp, the literal "DoSales" and device info with the smstext_parser
     * delimiter. OperationToken joins the operation code and the phone number the same way. For
     * example, code "61" and number 771234567 give "61", delimiter, "771234567". Both tokens are
     * encrypted with WebAPIAsync.decryptKey.
     */
    public void sendSalesRequest() {
        WebServiceClient.showProgress(activityContext3);
        String delimiter = activityContext3.getResources().getString(R.string.smstext_parser);
        String userToken = WebAPIAsync.tokenKey + delimiter + WebAPIAsync.touchTimestamp()
                + delimiter + "DoSales" + delimiter + Crypto.getDeviceInfo(activityContext3);
        String operationToken = operationCode + delimiter + phoneInput.getText().toString();

        try {
            String methodName = "DoRequestOperation";
            WebSet webservice;

            JSONArray images = new JSONArray();
            JSONObject appRequest = new JSONObject();
            appRequest.put("UserID", WebAPIAsync.oid);
            appRequest.put("UserToken", Crypto.encrypt(userToken, WebAPIAsync.decryptKey));
            appRequest.put("OperationToken", Crypto.encrypt(operationToken, WebAPIAsync.decryptKey));
            appRequest.put("AppId", WebAPIAsync.defaultIndex);
            appRequest.put("Images", images);

            // The server expects the request object wrapped under the key "model".
            final JSONObject main = new JSONObject();
            main.put("model", appRequest);

            WebSetListener responseListener = new WebSetListener() {
                @Override
                public final void onResult(String methodName, String result) {
                    WebServiceClient.dismissProgress();
                    // The reply is a delimited string: the first field is the status, the second
                    // is passed to the database resolver, and the third is the new balance.
                    String[] parts = result.split(activityContext3.getResources().getString(R.string.smstext_parser));

                    // OK and HOLD are compared case-insensitively and both count as success.
                    // Thousands separators are stripped from the balance so the onTextChanged
                    // parse of WebAPIAsync.balance succeeds later.
                    if (parts[0].toUpperCase().equals("OK") || parts[0].toUpperCase().equals("HOLD")) {
                        WebAPIAsync.balance = parts[2].replace(",", "");
                        // The balance lives in a static field, so the main screen, the other
                        // screens and this screen's label are all refreshed from it.
                        MainActivity.refreshBalanceViews();
                        BaseActivity.refreshBalanceTexts();
                        balanceLabel.setText(activityContext3.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");

                        String dbResult = "";
                        try {
                            dbResult = WebServiceClient.database.resolve(parts[1]);
                            showSuccessMessage(dbResult);
                        } catch (Exception e) {
                            WebServiceClient.dismissProgress();
                            e.printStackTrace();
                        }
                    } else {
                        // Any other status re-enables submit so the user can retry. A reply with
                        // at least three fields shows its code and text; a shorter one shows the
                        // generic failure.
                        submitButton.setEnabled(true);
                        if (parts.length >= 3) {
                            String title = "(" + parts[1] + "): " + parts[2];
                            String okText = activityContext3.getResources().getString(R.string.act_warning);
                            WebAPIAsync.showMessageDialog(OSR_3G_Activity.this, title, okText);
                        } else {
                            String title = activityContext3.getResources().getString(R.string.fail_proc);
                            String okText = activityContext3.getResources().getString(R.string.act_fail);
                            WebAPIAsync.showMessageDialog(OSR_3G_Activity.this, title, okText);
                        }
                    }
                }

                @Override
                public final void onStart(String methodName) {
                }

                // Cancellation dismisses progress, re-enables submit and reports that sending
                // failed.
                @Override
                public final void onCancel() {
                    WebServiceClient.dismissProgress();
                    submitButton.setEnabled(true);
                    String title = activityContext3.getResources().getString(R.string.act_sendsmsfail);
                    String okText = activityContext3.getResources().getString(R.string.act_fail);
                    WebAPIAsync.showMessageDialog(OSR_3G_Activity.this, title, okText);
                }
            };

            // The inner catch handles failures in creating or starting WebSet. The outer one
            // handles JSON or encryption failures while building the request. Both dismiss
            // progress, re-enable submit and show the exception message.
            try {
                webservice = new WebSet(activityContext3, responseListener);
                String[] params = {methodName, main.toString()};
                webservice.execute(params);
            } catch (Exception e) {
                WebServiceClient.dismissProgress();
                submitButton.setEnabled(true);
                e.printStackTrace();
                String msg = e.getMessage();
                String okText = activityContext3.getResources().getString(R.string.act_warning);
                WebAPIAsync.showMessageDialog(OSR_3G_Activity.this, msg, okText);
            }
        } catch (Exception e) {
            WebServiceClient.dismissProgress();
            submitButton.setEnabled(true);
            e.printStackTrace();
            String msg = e.getMessage();
            String okText = activityContext3.getResources().getString(R.string.act_warning);
            WebAPIAsync.showMessageDialog(OSR_3G_Activity.this, msg, okText);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 2 matches the contact picker started from the contacts button, and -1 is
        // Activity.RESULT_OK, so cancelled picks are ignored.
        if (requestCode == 2 && resultCode == -1) {
            try {
                Uri contactUri = intent.getData();
                // data1 is the phone number column for phone rows and display_name is the contact
                // name; only the first row is read.
                Cursor cursor = getContentResolver().query(
                        contactUri,
                        new String[]{"data1", "display_name"},
                        null, null, null);

                if (cursor != null && cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(0);
                    // Formatting characters are stripped before the prefix checks. For example,
                    // "+967 77-123-4567" becomes "+967771234567"; it then matches the "+967"
                    // prefix and is cut to its last nine characters, "771234567".
                    phoneNumber = phoneNumber.replace(" ", "");
                    phoneNumber = phoneNumber.replace("-", "");
                    phoneNumber = phoneNumber.replace("(", "");
                    phoneNumber = phoneNumber.replace(")", "");

                    // Drop the country code, keeping the local 9-digit number
                    if (phoneNumber.startsWith("00967") || phoneNumber.startsWith("967") || phoneNumber.startsWith("+967")) {
                        phoneNumber = phoneNumber.substring(phoneNumber.length() - 9, phoneNumber.length());
                    }

                    // Only numbers starting with "77" are accepted; any other number clears both
                    // the field and the name. A number shorter than two characters throws here and
                    // is swallowed by the catch below.
                    if (phoneNumber.substring(0, 2).equals("77")) {
                        // Setting the text triggers the TextWatcher, so a picked 9-digit number
                        // moves the form to the confirm step just as typing would.
                        phoneInput.setText(phoneNumber);
                        subscriberNameView.setText(cursor.getString(1));
                    } else {
                        phoneInput.setText("");
                        subscriberNameView.setText("");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_3g);

        activityContext3 = this;
        pricing = WebServiceClient.repository;

        TextView titleView = (TextView) toolbar.findViewById(R.id.title_text);
        titleView.setText(screenTitle);

        phoneInput = (EditText) findViewById(R.id.txt_phoneno);
        submitButton = (Button) findViewById(R.id.btn_submit);
        resetButton = (Button) findViewById(R.id.btn_reset);
        subscriberNameView = (TextView) findViewById(R.id.txt_subscriber_name);

        loadContactsButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        loadContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the contacts permission, opens the phone picker whose result reaches
                // onActivityResult with code 2. Without it, opens PermLay with type 3, an
                // explanatory message and this activity as its context.
                if (PermissionActivity.isPermissionGranted(activityContext3, "android.permission.READ_CONTACTS")) {
                    Intent contactPickerIntent = new Intent("android.intent.action.PICK", Contacts.CONTENT_URI);
                    contactPickerIntent.setType("vnd.android.cursor.dir/phone_v2");
                    startActivityForResult(contactPickerIntent, 2);
                } else {
                    Intent permissionIntent = new Intent(activityContext3, PermLay.class);
                    permissionIntent.putExtra("PermType", 3);
                    permissionIntent.putExtra("PermDetail", "\u0644\u063a\u0631\u0636  \u0639\u0631\u0636 \u0627\u0633\u0645\u0627\u0621 \u0627\u0644\u0639\u0645\u0644\u0627\u0621 \u0627\u0644\u0631\u062c\u0627\u0621 \u0627\u0644\u0633\u0645\u0627\u062d \u0644\u0644\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0648\u0635\u0648\u0644 \u0627\u0644\u0649 \u062c\u0647\u0627\u062a \u0627\u0644\u0627\u062a\u0635\u0627\u0644");
                    PermLay.permContext = activityContext3;
                    activityContext3.startActivity(permissionIntent);
                }
            }
        });

        // The starting code must agree with the radio defaults set in resetForm.
        operationCode = "60";
        amountText = (TextView) findViewById(R.id.txt_oper_amount);
        amountText.setText(pricing.getCodeValueWithCost(operationCode, "SALESSERVICECOST", false));

        ruimRadio = (RadioButton) findViewById(R.id.sim_rdo_ruim_number);
        ruimRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAmount();
            }
        });

        progRadio = (RadioButton) findViewById(R.id.sim_rdo_prog_number);
        progRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAmount();
            }
        });

        radio3g = (RadioButton) findViewById(R.id.rdo3g);
        radio3g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAmount();
            }
        });

        radio1x = (RadioButton) findViewById(R.id.rdo1x);
        radio1x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAmount();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });

        copyButton = (ImageButton) findViewById(R.id.btn_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying works only in the confirm step, when the number field is locked. The
                // button disables itself if the copy call returns true.
                if (!phoneInput.isEnabled()) {
                    copyButton.setEnabled(!WebAPIAsync.copyToClipboard(activityContext3, phoneInput));
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit is disabled before validation and the request, so repeated taps cannot
                // send duplicate requests; the failure paths re-enable it.
                submitButton.setEnabled(false);
                WebAPIAsync.hideKeyboard((Activity) activityContext3);
                if (isPhoneValid()) {
                    try {
                        sendSalesRequest();
                    } catch (Exception e) {
                        submitButton.setEnabled(true);
                        String failProc = activityContext3.getResources().getString(R.string.fail_proc);
                        String actFail = activityContext3.getResources().getString(R.string.act_fail);
                        WebAPIAsync.showMessageDialog(OSR_3G_Activity.this, failProc, actFail);
                    }
                }
            }
        });

        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OSR_3G_Activity.this.finish();
                OSR_3G_Activity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        // balanceLabel is inherited from BaseActivity and shows the static balance as it stands
        // when the screen opens.
        String balanceLabelText = activityContext3.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")";
        balanceLabel.setText(balanceLabelText);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reacts only when the text reaches exactly nine characters. The balance string
                // has its commas removed and is parsed; for example, "1,250.50" becomes 1250.5,
                // which is at least 10, so the form switches to the confirm step. A balance under
                // 10 shows the insufficient-balance dialog instead. A null or non-numeric balance
                // throws and is ignored, which leaves the controls unchanged.
                if (s != null && !s.equals("") && s.length() != 0 && s.length() == 9) {
                    try {
                        double balance = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
                        if (balance >= 10.0d) {
                            setControlsEnabled(false, true);
                        } else {
                            String title = activityContext3.getResources().getString(R.string.act_wrong_balance);
                            String okText = activityContext3.getResources().getString(R.string.act_fail);
                            WebAPIAsync.showMessageDialog(OSR_3G_Activity.this, title, okText);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // The screen starts in the editing state with submit disabled until a valid number and
        // balance are present.
        setControlsEnabled(true, false);
        phoneInput.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The number field regains focus each time the screen returns to the foreground, such as
        // after the contact picker or permission screen closes.
        phoneInput.requestFocus();
    }
}
