/*
 * Builds the users-list filter and returns it through the static PaymentCallback. The set-date
 * button sends three things: the trimmed date text with slashes turned into dashes, the trimmed
 * balance limit and a status list taken from the radio group. Cancel and back send false with
 * three empty strings. Delivery happens on a Handler 10 ms after finish, so setCallback must be
 * called before the screen starts.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * The users-list filter: users added since a date, with a balance under a limit, in a status; hands it to the caller.
 */
public class FilterActivity extends Activity {
    private static PaymentCallback callback;

    public static void setCallback(PaymentCallback cb) {
        callback = cb;
    }

    private void finishWithResult(final boolean status, final String date, final String limit, final String states) {
        finish();
        new Handler().postDelayed(() -> callback.onPaymentResult(status, date, limit, states), 10);
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false, "", "", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        final EditText dateField = findViewById(R.id.txt_since_date);
        final EditText limitField = findViewById(R.id.txt_balance_limit);
        final RadioGroup statusGroup = findViewById(R.id.grp_user_status);
        findViewById(R.id.btn_setdate).setOnClickListener(v -> {
            int checked = statusGroup.getCheckedRadioButtonId();
            // Active gives "1", stopped gives "2,3", and no checked button, or any other button,
            // gives an empty string.
            String states = checked == R.id.rdo_active ? "1" : checked == R.id.rdo_stopped ? "2,3" : "";
            // Every slash becomes a dash, so a/b/c is sent as a-b-c; the text is otherwise not
            // checked, and the limit is passed on as typed.
            finishWithResult(true, dateField.getText().toString().trim().replace("/", "-"),
                    limitField.getText().toString().trim(), states);
        });
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finishWithResult(false, "", "", ""));
    }
}
