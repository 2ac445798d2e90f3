package com.ralrofen.mobile.nc.app;

import android.os.Bundle;

import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import app.util.WebServiceClient;

/**
 * Log in again as the agent registered on this device: the registration screen with the agent's id fixed,
 * sending LogIn2 alone.
 */
public class LogInActivity extends RegisterActivity {
    // set after a fresh login, cleared when the home screen opens from a saved login
    public static boolean skipSavedLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userIdField.setText(App.storage.get("user_name"));
        userIdField.setEnabled(false);
        pinCodeField.requestFocus();
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            String password = pinCodeField.getText().toString();
            if (password.isEmpty()) {
                WebAPIAsync.showMessageDialog(this, getString(R.string.act_saveerror), getString(R.string.act_error));
                return;
            }
            WebAPIAsync.appContext = this;
            WebServiceClient.showProgress(this);
            logIn(userIdField.getText().toString(), password);
        });
    }
}
