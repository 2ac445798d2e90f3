/*
 * Collects a sub-user's new password and hands it back to the opener. Save accepts it only when it
 * is at least eight characters long and equals the confirmation; otherwise an error dialog appears
 * and the screen stays open. Save, the back button and the back key all leave through
 * finishWithResult. That method finishes the screen and then, 10 ms later on a Handler, calls the
 * static callback, which must be set with setCallback before this screen opens.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;

import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

/**
 * Asks for a sub-user's new password (twice) and hands it to the caller.
 */
public class ClientPassActivity extends Activity {
    private static ClientPassCallback callback;
    private EditText passField;
    private EditText confirmField;

    public static void setCallback(ClientPassCallback cb) {
        callback = cb;
    }

    private void finishWithResult(final boolean status, final String pass) {
        finish();
        // The Handler is bound to the UI thread's looper, so the callback runs on that thread
        // after finish has been requested.
        new Handler().postDelayed(() -> callback.onPassResult(status, pass), 10);
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_pass);
        passField = findViewById(R.id.txt_newpin);
        confirmField = findViewById(R.id.txt_confpin);
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            String pass = passField.getText().toString();
            // "abc12345" with a matching confirmation passes at eight characters, while "abc1234"
            // fails even when both fields match.
            if (pass.length() < 8 || !pass.equals(confirmField.getText().toString()))
                WebAPIAsync.showMessageDialog(this, getString(R.string.act_passworderror), getString(R.string.act_error));
            else
                finishWithResult(true, pass);
        });
        findViewById(R.id.btn_back).setOnClickListener(v -> finishWithResult(false, ""));
    }
}
