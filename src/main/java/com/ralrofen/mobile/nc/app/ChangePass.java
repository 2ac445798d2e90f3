/*
 * Changes the agent's password with the code sent to them. save checks that the code and the new
 * PIN are filled in and that the PIN matches its confirmation. It then joins code, timestamp, new
 * PIN and device info with the separator string, encrypts that token and starts ChangePassword
 * through WebAPIAsync, with the user id taken from the launching intent. onResult splits the reply
 * on the same separator. On OK or HOLD it stores the new PIN both in App.storage and as
 * WebAPIAsync.tokenKey; otherwise it shows the server's message. newPin is a field because it must
 * survive from save until onResult.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util.WebServiceClient;

/**
 * Sets a new password with the code the agent received after a code request (RequstCode).
 */
public class ChangePass extends Activity implements WebListener {
    private EditText codeField, newPinField, confirmPinField;
    private String userId, newPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_tab);
        // The id comes from the launching screen's extra and is sent unchanged; without that extra
        // the request carries the text null.
        userId = getIntent().getStringExtra("userId");
        ((TextView) findViewById(R.id.title_text)).setText(R.string.lyt_reset_pass_title);
        codeField = findViewById(R.id.txt_oldpin);
        // The old-PIN field of the shared password layout holds the reset code here.
        codeField.setHint(R.string.lyt_reset_code_hint);
        newPinField = findViewById(R.id.txt_newpin);
        confirmPinField = findViewById(R.id.txt_confpin);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    private void save() {
        String code = codeField.getText().toString().trim();
        newPin = newPinField.getText().toString();
        // Only the code is trimmed, so spaces typed in the PIN become part of it.
        if (code.isEmpty() || newPin.isEmpty()) {
            WebAPIAsync.showMessageDialog(this, getString(R.string.act_updateerror), getString(R.string.act_error));
        } else if (!newPin.equals(confirmPinField.getText().toString())) {
            WebAPIAsync.showMessageDialog(this, getString(R.string.act_passworderror), getString(R.string.act_error));
        } else {
            String separator = getString(R.string.smstext_parser);
            try {
                // With separator s the token reads code s timestamp s newPin s deviceInfo, and the
                // server splits it in that order.
                String token = code + separator + WebAPIAsync.touchTimestamp() + separator + newPin
                        + separator + Crypto.getDeviceInfo(this);
                WebAPIAsync.appContext = this;
                WebServiceClient.showProgress(this);
                new WebAPIAsync(this).execute("ChangePassword", "UserID;" + userId, "UserToken;" + Crypto.encrypt(token, ""));
            } catch (Exception e) {
                WebServiceClient.dismissProgress();
                WebAPIAsync.showMessageDialog(this, e.getMessage(), getString(R.string.act_warning));
            }
        }
    }

    @Override
    public void onResult(String key, String response) {
        WebServiceClient.dismissProgress();
        String[] parts = response.split(getString(R.string.smstext_parser));
        // Only the first part is the status; OK and HOLD are matched in any letter case and both
        // count as success.
        if (parts[0].equalsIgnoreCase("OK") || parts[0].equalsIgnoreCase("HOLD")) {
            App.storage.put("password", newPin);
            WebAPIAsync.tokenKey = newPin;
            WebAPIAsync.showMessageDialog(this, getString(R.string.act_savesuccess), getString(R.string.lyt_reset_pass_title));
        } else {
            // With at least three parts the message reads "(second): third", for example a reply
            // whose parts are ERR, 12 and bad code shows "(12): bad code"; shorter replies are
            // shown whole.
            WebAPIAsync.showMessageDialog(this, parts.length >= 3 ? "(" + parts[1] + "): " + parts[2] : response,
                    getString(R.string.act_fail));
        }
    }

    @Override
    public void onStart2(String action) {
    }

    @Override
    public void onCancel2() {
    }
}
