/*
 * Drives a two-stage form that activates a SIM by sending a phone number and an IMSI to a web
 * service. The user first types a nine-digit number or picks one from contacts; once it is
 * complete and the stored balance is at least 10, the phone input locks and the IMSI input, submit
 * and copy buttons unlock. Submit validates both fields, builds two encrypted tokens, posts them
 * as JSON through WebSet, then parses the separator-delimited reply to update the shared balance
 * or show an error. Reset clears the form back to the first stage.
 */
package com.ralrofen.mobile.nc.app.sim_Service;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class OSR_ActivateActivity extends BaseActivity {
    private EditText phoneField;
    private EditText imsiField;
    private Button submitButton;
    private Button resetButton;
    private ImageButton loadContactsButton;
    private ImageButton copyPhoneButton;
    private ImageButton copyImsiButton;
    private TextView subscriberNameView;
    private TextView operationAmountView;
    /**
     * Holds this activity itself, assigned at the start of onCreate; listeners and callbacks use
     * it to reach resources and dialogs, so it must be set before any of them runs.
     */
    private Context context;
    /**
     * Source of the operation cost text, taken from WebServiceClient.repository in onCreate and
     * queried with code "65" and key "SALESSERVICECOST" in both onCreate and resetForm.
     */
    private NcDatabaseHelper costHelper;
    /**
     * Static, so its value is shared across instances; onCreate copies it into the toolbar title,
     * so it must be assigned before the activity starts.
     */
    public static String titleText = "";

    private int state = 0;
    private ContentValues values = new ContentValues();

    /**
     * Returns to the phone stage: phone field and contact picker enabled, IMSI, submit and copy
     * buttons disabled, both fields cleared, the keyboard requested for the phone field and the
     * cost line refreshed. Clearing the phone also fires the watcher, but empty text never reaches
     * length nine, so the stage does not change.
     */
    private void resetForm() {
        setFormEnabled(true, false);
        this.imsiField.setText("");
        this.phoneField.setText("");
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.phoneField, 0);
        this.operationAmountView.setText(this.costHelper.getCodeValueWithCost("65", "SALESSERVICECOST", false));
        this.phoneField.requestFocus();
    }

    /**
     * The error id starts at the phone message and is replaced only when the phone passes, so one
     * dialog names the first failing field. Example: phone "771234567" (9 chars) with IMSI
     * "1234567890" (10 chars) returns true; an 8-char phone shows the mobile-number error; a good
     * phone with a 9-char IMSI shows the IMSI error. Lengths are checked without trimming, while
     * the request trims the values.
     */
    private boolean validateInput() {
        int errorMessageId = R.string.act_sim_wrong_mobile_no;

        if (this.phoneField.getText() != null && this.phoneField.getText().toString().length() == 9) {

            if (this.imsiField.getText() != null && this.imsiField.getText().toString().length() >= 10) {
                return true;
            }
            errorMessageId = R.string.act_incorrect_imsi_no;
        }
        WebAPIAsync.showMessageDialog(this, this.context.getResources().getString(errorMessageId), this.context.getResources().getString(R.string.act_error));
        return false;
    }

    /**
     * phoneEnabled drives the phone field and contact picker, and otherEnabled drives the IMSI
     * field, submit and both copy buttons, so callers put the form in the phone stage (true,
     * false) or the IMSI stage (false, true).
     */
    private void setFormEnabled(boolean phoneEnabled, boolean otherEnabled) {
        this.phoneField.setEnabled(phoneEnabled);
        this.loadContactsButton.setEnabled(phoneEnabled);
        this.imsiField.setEnabled(otherEnabled);
        this.submitButton.setEnabled(otherEnabled);
        this.copyPhoneButton.setEnabled(otherEnabled);
        this.copyImsiButton.setEnabled(otherEnabled);
    }

    /**
     * Shows a fixed success dialog from resources; the passed text does not appear in it. Always
     * returns true.
     */
    private boolean showSuccess(String successString) {
        WebAPIAsync.showMessageDialog(this, this.context.getResources().getString(R.string.act_do_app_success), this.context.getResources().getString(R.string.act_succes));

        return true;
    }

    /**
     * The progress dialog shown first is dismissed on every path that ends the request: a result,
     * a cancel, or an exception in either try block.
     */
    public void sendActivateRequest() {
        try {
        WebServiceClient.showProgress(context);
        // Both tokens are joined with this resource string and the reply is split on it, so the
        // server must use the same separator.
        String parser = this.context.getResources().getString(R.string.smstext_parser);
        String subop = "65";

        // User token fields in order: token key, a fresh timestamp, the "DoSales" label and device
        // info; it is encrypted with WebAPIAsync.decryptKey before being sent.
        String access_token = WebAPIAsync.tokenKey + parser + WebAPIAsync.touchTimestamp() + parser + "DoSales" + parser + Crypto.getDeviceInfo(context);
        // Operation token: code "65", the trimmed phone and the trimmed IMSI, joined by the
        // separator and encrypted with the same key.
        String op = subop + parser + this.phoneField.getText().toString().trim() + parser + this.imsiField.getText().toString().trim();




            String[] jsonTXT = new String[2];
            JSONArray ImageUri = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("UserID", WebAPIAsync.oid);
            jsonObj.put("UserToken", Crypto.encrypt(access_token, WebAPIAsync.decryptKey));
            jsonObj.put("OperationToken", Crypto.encrypt(op, WebAPIAsync.decryptKey));
            jsonObj.put("AppId", WebAPIAsync.defaultIndex);
            // The activation sends no images, so an empty array is posted under "Images".
            jsonObj.put("Images", ImageUri);


            JSONObject jsonModel = new JSONObject();
            jsonModel.put("model", jsonObj);
            // jsonTXT is the argument passed to WebSet: the web method name first, then the body
            // with every field nested under "model".
            jsonTXT[0] = "DoRequestOperation";

            jsonTXT[1] = jsonModel.toString();

            WebSet webServiceTask1 = null;
            try {

                webServiceTask1 = new WebSet(context, new WebSetListener() {
                    @Override
                    public void onStart(String webMethod) {
                    }

                    @Override
                    public void onResult(String webMethod, String result) {
                        WebServiceClient.dismissProgress();
                        // The reply is split on the separator with the status first; on OK or HOLD
                        // in any letter case, the second part is resolved through the database and
                        // the third is the new balance, e.g. "1,250.00" is stored as "1250.00".
                        String[] resp = result.split(OSR_ActivateActivity.this.context.getResources().getString(R.string.smstext_parser));

                        if (resp[0].toUpperCase().equals("OK") || resp[0].toUpperCase().equals("HOLD")) {

                            WebAPIAsync.balance = resp[2].replace(",", "");
                            // The new balance is pushed to the main screen, the shared base views
                            // and this screen's label so all of them show the same value.
                            MainActivity.refreshBalanceViews();
                            BaseActivity.refreshBalanceTexts();
                            balanceLabel.setText(OSR_ActivateActivity.this.context.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
                            try {
                                String errDesc;
                                String xml = resp[1];
                                errDesc = WebServiceClient.database.resolve(xml);
                                // On success the submit button stays disabled; only reset returns
                                // the form to the phone stage, where submit stays off until a new
                                // number is typed.
                                OSR_ActivateActivity.this.showSuccess(errDesc);
                            } catch (Exception e) {
                                WebServiceClient.dismissProgress();
                                e.printStackTrace();
                            }
                        } else {
                            // Failure re-enables submit so the same data can be resent; a reply of
                            // three or more parts shows "(second): third" as a warning, and
                            // anything shorter shows the generic failure text.
                            submitButton.setEnabled(true);
                            if (resp.length >= 3) {
                                WebAPIAsync.showMessageDialog(OSR_ActivateActivity.this, "(" + resp[1] + "): " + resp[2], OSR_ActivateActivity.this.context.getResources().getString(R.string.act_warning));

                            } else {
                                WebAPIAsync.showMessageDialog(OSR_ActivateActivity.this, OSR_ActivateActivity.this.context.getResources().getString(R.string.fail_proc), OSR_ActivateActivity.this.context.getResources().getString(R.string.act_fail));
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled task is reported as a send failure and submit is re-enabled.
                        WebServiceClient.dismissProgress();
                        submitButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(OSR_ActivateActivity.this, OSR_ActivateActivity.this.context.getResources().getString(R.string.act_sendsmsfail), OSR_ActivateActivity.this.context.getResources().getString(R.string.act_fail));
                    }
                });
                webServiceTask1.execute(jsonTXT);
            } catch (Exception e) {
                // Covers errors while creating or starting the task; the exception message becomes
                // the dialog text.
                WebServiceClient.dismissProgress();
                 submitButton.setEnabled(true);
                e.printStackTrace();
                WebAPIAsync.showMessageDialog(OSR_ActivateActivity.this, e.getMessage(), this.context.getResources().getString(R.string.act_warning));
            }


        } catch (Exception e) {
            // Covers errors while building the tokens or JSON, with the same recovery as the inner
            // catch.
            WebServiceClient.dismissProgress();
            submitButton.setEnabled(true);
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(OSR_ActivateActivity.this, e.getMessage(), this.context.getResources().getString(R.string.act_warning));

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one the contact picker button starts with; other results pass only
        // to the superclass.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            try {
                Uri contactData = data.getData();
                Cursor c = getContentResolver().query(contactData, new String[]{CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);

                if (c != null && c.moveToNext()) {
                    // Spaces, dashes and parentheses are stripped before the prefix checks.
                    // Example: "+967 77-123-4567" becomes "+967771234567", and its last nine
                    // characters give "771234567".
                    String number = c.getString(0).replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                    // numbers with the country code keep only their last nine digits
                    if ((number.startsWith("00967") || (number.startsWith("967")) || (number.startsWith("+967")))) {
                        number = number.substring(number.length() - 9, number.length());
                    }
                    // Only numbers beginning with "77" are accepted, together with the contact's
                    // display name; any other number clears both the phone field and the name. A
                    // number shorter than two characters throws here and is caught below, leaving
                    // the fields unchanged.
                    if (number.substring(0, 2).equals("77")) {
                        this.phoneField.setText(number);
                        this.subscriberNameView.setText(c.getString(1));
                    } else {
                        this.phoneField.setText("");
                        this.subscriberNameView.setText("");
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
        setContentView(R.layout.activity_activate);
        this.context = this;
        this.costHelper = WebServiceClient.repository;
        ((TextView) this.toolbar.findViewById(R.id.title_text)).setText(titleText);
        this.phoneField = (EditText) findViewById(R.id.txt_phoneno);
        this.imsiField = (EditText) findViewById(R.id.txt_imsi_no);
        this.submitButton = (Button) findViewById(R.id.btn_submit);
        this.resetButton = (Button) findViewById(R.id.btn_reset);
        this.subscriberNameView = (TextView) findViewById(R.id.txt_subscriber_name);
        this.loadContactsButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        this.loadContactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without READ_CONTACTS the picker is not opened; PermLay is started with type 3
                // and an explanation text, and PermLay.permContext is pointed at this activity.
                if (PermissionActivity.isPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
                    Intent contactPickerIntent = new Intent("android.intent.action.PICK", Contacts.CONTENT_URI);
                    contactPickerIntent.setType("vnd.android.cursor.dir/phone_v2");
                    // The picker is limited to phone entries, so the returned row carries the
                    // number and display name columns that onActivityResult queries.
                    startActivityForResult(contactPickerIntent, 2);
                } else {
                    Intent mIntent = new Intent(context, PermLay.class);
                    mIntent.putExtra("PermType",3);
                    mIntent.putExtra("PermDetail", "لغرض  عرض اسماء العملاء الرجاء السماح للتطبيق الوصول الى جهات الاتصال");
                    PermLay.permContext = context;
                    context.startActivity(mIntent);

                }


            }
        });
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetForm();
            }
        });
        this.copyPhoneButton = (ImageButton) findViewById(R.id.btn_copy);
        this.copyPhoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copy acts only once the field is locked; when copyToClipboard returns true the
                // button is disabled, so the value is copied at most once until setFormEnabled
                // enables the button again.
                if (!phoneField.isEnabled())
                    copyPhoneButton.setEnabled(!WebAPIAsync.copyToClipboard(context, phoneField));
            }
        });

        this.copyImsiButton = (ImageButton) findViewById(R.id.btn_copy2);
        this.copyImsiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!imsiField.isEnabled())
                    copyImsiButton.setEnabled(!WebAPIAsync.copyToClipboard(context, imsiField));
            }
        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling submit before validation stops repeated taps from sending duplicate
                // requests; the failing paths below enable it again.
                submitButton.setEnabled(false);
                WebAPIAsync.hideKeyboard((Activity) context);
                if (validateInput()) {
                    try {
                        sendActivateRequest();
                    } catch (Exception e) {
                        submitButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(OSR_ActivateActivity.this, OSR_ActivateActivity.this.context.getResources().getString(R.string.fail_proc), OSR_ActivateActivity.this.context.getResources().getString(R.string.act_fail));
                    }
                } else {
                    submitButton.setEnabled(true);
                }
            }
        });
        ((ImageButton) this.toolbar.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the screen and plays the slide animation in place of the default
                // transition.
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });
        // Shows WebAPIAsync.balance as it stood when the screen opened; onResult rewrites this
        // label after a successful request.
        balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");

        // The screen starts in the phone stage; the watcher below moves it to the IMSI stage.
        setFormEnabled(true, false);
        this.phoneField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Acts only when the text becomes exactly nine characters. The balance, with
                // commas removed, must be at least 10: "1,250" parses to 1250 and unlocks the IMSI
                // stage, while "9.5" shows the low-balance dialog and keeps the phone stage. A
                // balance that fails to parse is caught with no message, leaving the phone stage.
                if (s != null && !s.equals("") && s.length() != 0 && s.length() == 9) {
                    try {
                        if (Double.parseDouble(WebAPIAsync.balance.replace(",", "")) >= 10) {
                            setFormEnabled(false, true);
                            imsiField.requestFocus();
                        } else {
                            WebAPIAsync.showMessageDialog(OSR_ActivateActivity.this, OSR_ActivateActivity.this.context.getResources().getString(R.string.act_wrong_balance), OSR_ActivateActivity.this.context.getResources().getString(R.string.act_fail));

                        }
                    } catch (Exception e) {

                    }

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.operationAmountView = (TextView) findViewById(R.id.txt_oper_amount);
        // Cost text for code "65", the same code sent in the operation token.
        operationAmountView.setText(this.costHelper.getCodeValueWithCost("65", "SALESSERVICECOST", false));
        // Focus starts on the phone field, the only editable input in the first stage.
        this.phoneField.requestFocus();
    }
}
