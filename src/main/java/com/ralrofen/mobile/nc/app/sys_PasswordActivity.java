/*
 * Lets the signed-in user change their password. The save button checks the old, new and confirm
 * fields, asks for confirmation and sends an encrypted ChangePassword request through WebAPIAsync.
 * The reply arrives in onResult, which on success stores the new password in App.storage, clears
 * the password kept for WebAPIAsync.prefContext, updates the local user record and restarts the
 * app. The newPassword field is shared between the click handler and onResult, so it must still
 * hold the sent value when the reply comes back.
 */
package com.ralrofen.mobile.nc.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

public class sys_PasswordActivity extends BaseActivity implements WebListener {

    Context activityContext5;
    String oldPassword;
    String newPassword;
    String confirmPassword;
    private EditText oldPinField;
    private EditText newPinField;
    private EditText confirmPinField;

    public static String pageTitle = "";
    /**
     * Compared with the old PIN when that field loses focus, and with the new password on save;
     * this class only reads it.
     */
    public static String savedPassword="";

    private WebAPIAsync webApi;

    /**
     * Updates the device's stored password and PIN, then restarts the app. If the restart finds no
     * activity, a toast reports it, and a failed update shows a save-failure toast. When called
     * from onResult, this.newPassword and the parameter hold the same value.
     */
    private void saveNewPassword(String newPassword) {
        Toast feedbackToast;
        if (WebServiceClient.repository.updateUserPwdAndPin(WebAPIAsync.deviceId, this.newPassword, newPassword)) {
            try {
                MainActivity.appTitle = newPassword;
                WebAPIAsync.restartApp(activityContext5,false,false,"","");
            } catch (ActivityNotFoundException e) {
                feedbackToast = Toast.makeText(this.activityContext5, activityContext5.getResources().getString(R.string.fail_proc) + "\n" + e.getMessage(), Toast.LENGTH_LONG);
                feedbackToast.show();
            }
        } else {
            feedbackToast = Toast.makeText(activityContext5, activityContext5.getResources().getString(R.string.act_savefail), Toast.LENGTH_LONG);
            feedbackToast.show();
        }
    }

    /**
     * Shows a yes/no dialog and, on yes, sends the change request. On no nothing else happens and
     * no progress indicator is shown.
     */
    private void confirmAndChange(String userToken) {
        {
            DialogHelper.setConfirmListener(new ConfirmListener() {
                @Override
                public void onConfirm(boolean confirmed) {

                    if (confirmed) {
                        WebAPIAsync.appContext = activityContext5;
                        sendChangeRequest(WebAPIAsync.deviceId, userToken);
                    }
                }
            });
            DialogHelper.showDialog(this.activityContext5,
                    this.activityContext5.getResources().getString(R.string.act_change_pass_alert),
                    this.activityContext5.getResources().getString(R.string.act_change_pass_title),
                    this.activityContext5.getResources().getString(R.string.act_yes),
                    this.activityContext5.getResources().getString(R.string.act_no));
        }
    }

    @Override
    public void onResult(String param, String result) {
        WebServiceClient.dismissProgress();
        String arr[] = result.split(activityContext5.getResources().getString(R.string.smstext_parser));
        String desAction = "ChangePasswordResponse".toUpperCase();
        // This if has no braces, so the whole if/else below is its body, and replies for any other
        // action are ignored.
        if (param.toUpperCase().equals(desAction))

            if (arr[0].toUpperCase().equals("OK") || arr[0].toUpperCase().equals("HOLD")) {

                // Store the new password in the app storage
                App.storage.put("password", "");
                // newPassword is the field set by the click handler: the value entered, or the old
                // password if the new field was blank.
                App.storage.put("password", newPassword);

                // Clear the password kept for the preferences context, if there is one
                if (WebAPIAsync.prefContext != null)
                    WebAPIAsync.savePassword(WebAPIAsync.prefContext,"");

                // Save the new password locally
                saveNewPassword(newPassword);

                // Restart the app
                WebAPIAsync.restartApp(activityContext5,false,false,"","");
            } else {
                // A failure reply with at least three parts is shown as "(code): message";
                // otherwise the raw reply is shown.
                if (arr.length >= 3)
                    WebAPIAsync.showMessageDialog(this,
                            "(" + arr[1] + "): " + arr[2], this.activityContext5.getResources().getString(R.string.act_fail));
                else
                    WebAPIAsync.showMessageDialog(this,
                            result, this.activityContext5.getResources().getString(R.string.act_fail));
            }
    }

    @Override
    public void onStart2(String param) {
    }

    @Override
    public void onCancel2() {
        // Called when the request is cancelled, and it only shows a long toast.
        Toast.makeText(this.activityContext5, this.activityContext5.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }

    /**
     * Binds the three PIN fields, hides four description labels, and wires the save button, the
     * focus checks and the back button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_tab);
        activityContext5 = this;

        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(pageTitle);

        oldPinField = (EditText) findViewById(R.id.txt_oldpin);
        newPinField = (EditText) findViewById(R.id.txt_newpin);
        confirmPinField = (EditText) findViewById(R.id.txt_confpin);
        // These reads run before the user types anything; the click handler reads the fields
        // again.
        oldPassword = oldPinField.getText().toString();

        newPassword = newPinField.getText().toString();

        ((TextView) findViewById(R.id.txt_desc1)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txt_desc2)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txt_desc3)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txt_desc4)).setVisibility(View.INVISIBLE);

        Button saveBtn = (Button) findViewById(R.id.btn_save);
        saveBtn.setEnabled(true);
        // Checks run in order: the old password is not empty, the new password differs from
        // savedPassword, and the new password matches the confirmation. Only then is the token
        // built.
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                onBeforeSubmit();

                oldPassword = oldPinField.getText().toString();
                newPassword = newPinField.getText().toString();

                confirmPassword = confirmPinField.getText().toString();

                if (oldPassword.equals("")) {
                    WebAPIAsync.showMessageDialog(
                            sys_PasswordActivity.this, activityContext5.getResources().getString(R.string.act_updateerror),
                            activityContext5.getResources().getString(R.string.act_error));
                } else if (savedPassword.equals(newPassword)) {
                    WebAPIAsync.showMessageDialog(
                            sys_PasswordActivity.this, activityContext5.getResources().getString(R.string.act_no_changed_pw),
                            activityContext5.getResources().getString(R.string.act_error));
                } else if (!newPassword.equals(confirmPassword )) {
                    Toast.makeText(activityContext5, activityContext5.getResources().getString(R.string.act_passworderror), Toast.LENGTH_LONG).show();
                } else {
                    // Token parts, joined by the parser delimiter, are the old password, the
                    // sequence placeholder, the new password and the device info.
                    // sendChangeRequest fills in the placeholder.
                    String userToken = oldPassword
                            + activityContext5.getResources().getString(R.string.smstext_parser)
                            + "*SEQUNCE*"
                            + activityContext5.getResources().getString(R.string.smstext_parser)
                            + newPassword
                            + activityContext5.getResources().getString(R.string.smstext_parser)
                            + Crypto.getDeviceInfo(activityContext5);
                    try {
                        // A blank new password is replaced in the field by the old one, so
                        // onResult stores the old password, while the token already built keeps
                        // the blank value.
                        newPassword = newPassword.equals("") ? oldPassword : newPassword;
                        confirmAndChange(userToken);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        });

        oldPinField.requestFocus();

        // Leaving the old PIN field enables save only if its text equals savedPassword.
        oldPinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveBtn.setEnabled(oldPinField.getText().toString().equals(savedPassword));
                }
            }
        });


        // Leaving the new PIN field enables save only if it has at least 8 characters, so 7
        // disables it. This overrides the old-PIN result: whichever field lost focus last decides.
        newPinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveBtn.setEnabled(newPinField.length() >= 8);
                }
            }
        });

        confirmPinField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable aes) {

            }

            public void beforeTextChanged(CharSequence cs, int start, int before, int after) {

            }

            public void onTextChanged(CharSequence cs, int start, int before,
                                      int after) {

            }
        });

        ImageButton backBtn = (ImageButton) toolbar.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void onBeforeSubmit() {

    }

    /**
     * Shows progress, builds three parameters (action ChangePassword, the user id and the
     * encrypted token) and starts a WebAPIAsync whose reply returns to onResult. onResult acts
     * only on the action ChangePasswordResponse.
     */
    public void sendChangeRequest(String deviceId, String userToken) {
        WebServiceClient.showProgress(this.activityContext5);
        String[] params = null;
        params = new String[]{"ChangePassword", "UserID" + ";"
                + WebAPIAsync.oid, null};
        // The placeholder gets a fresh timestamp at send time, just before encryption.
        userToken = userToken.replace("*SEQUNCE*",String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            params[2] = "UserToken" + ";" + Crypto.encrypt(userToken, WebAPIAsync.decryptKey);
            this.webApi = new WebAPIAsync(this);
            WebAPIAsync.actionName = params[0];
            this.webApi.execute(params);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(this, e.getMessage(),
                    this.activityContext5.getResources().getString(R.string.act_warning));
        }
    }
}
