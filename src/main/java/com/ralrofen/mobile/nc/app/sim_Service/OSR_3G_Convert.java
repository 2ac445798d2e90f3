/*
 * Lets the user enter a nine-digit mobile number, pick one of two card types and send an encrypted
 * conversion request, with the current balance on screen. The phone field drives the form. When
 * its text reaches nine characters and the cached balance is at least 10, setFormEnabled locks the
 * number and unlocks submit and copy, and reset reverses that. Submit runs validateInput and then
 * sendConvertRequest, which builds a JSON "DoRequestOperation" body for a WebSet task whose
 * listener either updates the shared balance or shows the server's error. A number can also be
 * filled from the contact picker through onActivityResult.
 */
package com.ralrofen.mobile.nc.app.sim_Service;

import android.Manifest;
import android.app.Activity;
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
import com.ralrofen.mobile.nc.app.EditSpinner;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.PermissionActivity;
import app.util.ResultCallback2;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

public class OSR_3G_Convert extends BaseActivity {
    private EditText phoneField;
    private EditSpinner ruimTypeSpinner;
    private Button submitButton;
    private Button resetButton;
    private ImageButton loadContactsButton;
    private ImageButton copyButton;
    private TextView subscriberNameView;
    private Context context;
    private support.ActivityHelper helper;
    /**
     * Static, so every instance shares it; onCreate copies it into the toolbar title, so it has to
     * hold the wanted text before the activity is created.
     */
    public static String titleText = "";

    /**
     * The form has two states: phone entry, with the field and contacts button on and submit and
     * copy off, and locked number, which is the reverse. phoneEnabled drives the first pair and
     * buttonsEnabled the second.
     */
    private void setFormEnabled(boolean phoneEnabled, boolean buttonsEnabled) {
        this.phoneField.setEnabled(phoneEnabled);
        this.loadContactsButton.setEnabled(phoneEnabled);
        this.submitButton.setEnabled(buttonsEnabled);
        this.copyButton.setEnabled(buttonsEnabled);
    }

    /**
     * Returns to phone entry and clears both the spinner's text and its tag, so validateInput
     * reports no card type until a new selection is made.
     */
    private void resetForm() {
        setFormEnabled(true, false);
        this.phoneField.setText("");
        this.ruimTypeSpinner.setText("");
        this.ruimTypeSpinner.setTag("");
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(this.phoneField, 0);
        this.phoneField.requestFocus();
    }

    /**
     * Checks the number first and the card type second, showing only the first failure in an error
     * dialog. A nine-character number with an empty tag returns false with the card-type message,
     * and a number of any other length gets the wrong-number message whatever the spinner holds.
     */
    private boolean validateInput() {
        int errorMessageId = R.string.act_sim_wrong_mobile_no;

        // Only the character count is checked here, not whether the characters are digits.
        if (this.phoneField.getText() != null && this.phoneField.getText().toString().length() == 9) {

            // The tag, not the visible text, holds the selected item's id, as set by the spinner's
            // selection callback.
            if (this.ruimTypeSpinner.getTag() == null || this.ruimTypeSpinner.getTag().toString().equals("")) {
                errorMessageId = R.string.act_incorrect_ruim_type;
            } else {
                return true;
            }
        }
        WebAPIAsync.showMessageDialog(this, this.context.getResources().getString(errorMessageId), this.context.getResources().getString(R.string.act_error));
        return false;
    }

    public void sendConvertRequest() {
        // The progress indicator is dismissed by the listener's result and cancel callbacks, not
        // by the catch blocks below.
        WebServiceClient.showProgress(context);
        String parser = this.context.getResources().getString(R.string.smstext_parser);
        String new3g = "66";

        // The user token joins the stored token key, a fresh timestamp, the fixed word "DoSales"
        // and the device info with the parser string, and is then encrypted with the shared key.
        String access_token = WebAPIAsync.tokenKey + parser + WebAPIAsync.touchTimestamp() + parser + "DoSales" + parser + Crypto.getDeviceInfo(context);
        // The plain operation token is "66", the trimmed number and the card-type id joined by the
        // parser; number 771234567 with type "2" gives those three values in that order.
        String op = new3g + parser + this.phoneField.getText().toString().trim() + parser + this.ruimTypeSpinner.getTag().toString();

        try {
            String[] jsonTXT = new String[2];
            JSONArray ImageUri = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("UserID", WebAPIAsync.oid);
            jsonObj.put("UserToken", Crypto.encrypt(access_token, WebAPIAsync.decryptKey));
            jsonObj.put("OperationToken", Crypto.encrypt(op, WebAPIAsync.decryptKey));
            jsonObj.put("AppId", WebAPIAsync.defaultIndex);
            // Images always goes out as an empty array for this operation.
            jsonObj.put("Images", ImageUri);

            JSONObject jsonModel = new JSONObject();
            jsonModel.put("model", jsonObj);
            // Slot 0 names the web method and slot 1 carries the body wrapped under "model";
            // execute receives both together.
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

                        // split treats the parser string as a regular expression. Reply fields are
                        // positional: status first, then two further fields.
                        String[] resp = result.split(OSR_3G_Convert.this.context.getResources().getString(R.string.smstext_parser));

                        // The status test ignores case, so "ok" or "Hold" also count as success.
                        // On success the third field is the new balance with commas stripped, so
                        // "1,250" is stored as "1250", which the text watcher's parseDouble can
                        // read. Submit stays disabled, so another request needs a reset and a
                        // fresh nine-digit entry.
                        if (resp[0].toUpperCase().equals("OK") || resp[0].toUpperCase().equals("HOLD")) {

                            WebAPIAsync.balance = resp[2].replace(",", "");
                            MainActivity.refreshBalanceViews();
                            BaseActivity.refreshBalanceTexts();
                            balanceLabel.setText(OSR_3G_Convert.this.context.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
                        } else {
                            submitButton.setEnabled(true);
                            // Replies with at least three fields show the server's code and text
                            // as "(code): text"; shorter replies fall back to a generic failure
                            // message.
                            if (resp.length >= 3) {
                                WebAPIAsync.showMessageDialog(OSR_3G_Convert.this, "(" + resp[1] + "): " + resp[2], OSR_3G_Convert.this.context.getResources().getString(R.string.act_warning));

                            } else {
                                WebAPIAsync.showMessageDialog(OSR_3G_Convert.this, OSR_3G_Convert.this.context.getResources().getString(R.string.fail_proc), OSR_3G_Convert.this.context.getResources().getString(R.string.act_fail));
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled task also re-enables submit so the same input can be sent
                        // again.
                        WebServiceClient.dismissProgress();
                        submitButton.setEnabled(true);

                        WebAPIAsync.showMessageDialog(OSR_3G_Convert.this, OSR_3G_Convert.this.context.getResources().getString(R.string.act_sendsmsfail), OSR_3G_Convert.this.context.getResources().getString(R.string.act_fail));
                    }
                });
                webServiceTask1.execute(jsonTXT);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showMessageDialog(OSR_3G_Convert.this, e.getMessage(), this.context.getResources().getString(R.string.act_warning));
            }

        } catch (Exception e) {
            // Errors from building the JSON or encrypting the tokens end here, and the dialog
            // shows the exception's own message.
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(OSR_3G_Convert.this, e.getMessage(), this.context.getResources().getString(R.string.act_warning));

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the contact-picker launch in onCreate; cancelled picks are
        // ignored.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            try {
                Uri contactData = data.getData();
                String[] projection = {CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.DISPLAY_NAME};
                Cursor c = getContentResolver().query(contactData, projection, null, null, null);

                if (c != null && c.moveToNext()) {
                    // Spaces, dashes and parentheses are removed, so "+967 77-123-4567" becomes
                    // "+967771234567".
                    String number = c.getString(0).replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                    // numbers with the country code keep only their last nine digits
                    if ((number.startsWith("00967") || (number.startsWith("967")) || (number.startsWith("+967")))) {
                        // Continuing the example, the last nine characters give "771234567".
                        number = number.substring(number.length() - 9, number.length());
                    }
                    // Only numbers beginning with "77" are kept, together with the contact's
                    // display name; any other number clears both views. A number shorter than two
                    // characters throws here, and the catch below drops the pick.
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
        setContentView(R.layout.activity_convert_3g);
        this.context = this;
        this.helper = new support.ActivityHelper(this);
        ((TextView) this.toolbar.findViewById(R.id.title_text)).setText(titleText);
        this.phoneField = (EditText) findViewById(R.id.txt_phoneno);
        this.submitButton = (Button) findViewById(R.id.btn_submit);
        this.resetButton = (Button) findViewById(R.id.btn_reset);
        this.ruimTypeSpinner = findViewById(R.id.spn_ruim_type);
        // The ids "1" and "2" end up in the spinner's tag and then as the last field of the
        // operation token.
        List<SpinnerItem> dataList = new ArrayList<>();
        dataList.add(new SpinnerItem("1", context.getResources().getString(R.string.act_other_3g_sim_type_1)));
        dataList.add(new SpinnerItem("2", context.getResources().getString(R.string.act_other_3g_sim_type_2)));

        WebServiceClient.database.fillSpinner(ruimTypeSpinner, dataList, context);
        // A selection stores the item's id in the tag and its text for display; a null result
        // clears both, which makes validateInput reject the card type.
        ruimTypeSpinner.setSelectionCallback(new ResultCallback2() {
            @Override
            public void accept(Object result) {
                if (result != null) {
                    ruimTypeSpinner.setTag(((SpinnerItem) result).getId());
                    ruimTypeSpinner.setText(((SpinnerItem) result).getText());
                } else {
                    ruimTypeSpinner.setTag("");
                    ruimTypeSpinner.setText("");
                }
            }
        });
        this.subscriberNameView = (TextView) findViewById(R.id.txt_subscriber_name);
        this.loadContactsButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        this.loadContactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without READ_CONTACTS, PermLay opens instead of the picker, with PermType 3 and
                // a PermDetail text, and with permContext set to this activity before the start.
                if (PermissionActivity.isPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
                    Intent contactPickerIntent = new Intent("android.intent.action.PICK", Contacts.CONTENT_URI);
                    contactPickerIntent.setType("vnd.android.cursor.dir/phone_v2");
                    // Request code 2 routes the picked contact to onActivityResult.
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
        this.copyButton = (ImageButton) findViewById(R.id.btn_copy);
        this.copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copying works only once the number is locked; the button turns off when
                // copyToClipboard returns true.
                if (!phoneField.isEnabled())
                    copyButton.setEnabled(!WebAPIAsync.copyToClipboard(context, phoneField));
            }
        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling first means further taps are ignored while validation and the request
                // run. Submit comes back on here only if validation fails, and otherwise only
                // through the listener's failure paths.
                submitButton.setEnabled(false);
                WebAPIAsync.hideKeyboard((Activity) context);
                if (validateInput())
                    sendConvertRequest();
                else
                    submitButton.setEnabled(true);
            }
        });
        ((ImageButton) this.toolbar.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });
        // Shows the cached shared balance at start; a successful reply rewrites this label.
        balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");

        // Starts in phone entry, with submit and copy off until nine characters are typed.
        setFormEnabled(true, false);
        this.phoneField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an exact length of nine triggers this check. A balance of "1,250" parses to
                // 1250, which is at least 10, so the number locks and submit turns on. A balance
                // of "5" shows the low-balance dialog and leaves the form in phone entry. A
                // balance that is not a number is ignored silently.
                if (s != null && !s.equals("") && s.length() != 0 && s.length() == 9) {
                    try {
                        if (Double.parseDouble(WebAPIAsync.balance.replace(",", "")) >= 10) {
                            setFormEnabled(false, true);
                        } else {
                            WebAPIAsync.showMessageDialog(OSR_3G_Convert.this, OSR_3G_Convert.this.context.getResources().getString(R.string.act_wrong_balance), OSR_3G_Convert.this.context.getResources().getString(R.string.act_fail));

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

        this.phoneField.requestFocus();

    }
}
