/*
 * Screen that collects a transfer amount and notes, shows the amount in Arabic words as it is
 * typed, and hands the user's choice to a static TransferCallback just after closing. The callback
 * and userName are static, so setCallback and userName must be set before the screen is used.
 * Launching with the EXIT extra set to true closes the screen at once. The foreground flag follows
 * the start and stop lifecycle.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util2.CurrencyFormatter;

public class TransferActivity extends Activity {
    /**
     * Shared by every instance, so only the most recently set callback gets results.
     */
    private static TransferCallback callback;
    /**
     * True from onStart until onStop.
     */
    public static boolean foreground;
    /**
     * Read only in onCreate, so later changes do not update an open screen.
     */
    static String userName = "";
    private EditText amountField;
    private EditText notesField;
    TextView amountTextView;
    Context activityContext;

    public static void setCallback(TransferCallback customCallback) {
        callback = customCallback;
    }

    /**
     * Finishes first, then delivers after 10 ms on a Handler tied to the calling thread's looper.
     * Results: transfer (true, typed amount, notes), cancel (false, "0", ""), back (false, "",
     * "").
     */
    private void finishWithResult(final boolean doTransfer, final String amount, final String notes) {
        try {
            finish();

            // Deliver the result shortly after the activity has been closed
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    callback.onTransfer(doTransfer, amount, notes);
                }
            }, 10);
        } catch (Exception ex) {
        }
    }


    @Override
    public void onBackPressed() {
        // Back reports no transfer with an empty amount, unlike cancel, which sends "0".
        finishWithResult(false, "", "");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer);
        activityContext = this;

        Intent actIntent = getIntent();
        // Closing here happens before any view is wired or the callback can fire.
        if (actIntent.getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        TextView userNameLabel = (TextView) findViewById(R.id.user_name);
        userNameLabel.setText(userName);

        notesField = (EditText) findViewById(R.id.txt_notes);
        amountField = (EditText) findViewById(R.id.txt_amount);
        amountTextView = (TextView) findViewById(R.id.lbl_amounttext);
        final Button btnTransfer = (Button) findViewById(R.id.btn_dotransfer);
        btnTransfer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button stops a second tap from sending another result before the
                // screen closes.
                btnTransfer.setEnabled(false);

                finishWithResult(true, amountField.getText().toString(), notesField.getText().toString());
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btn_docancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult(false, "0", "");
            }
        });

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text is parsed as a double, so "12.5" becomes 12.5 and its word form
                // fills the label. Cleared text empties the label.
                if(s!=null && !s.equals("") && s.length() != 0) {
                    amountTextView.setText(CurrencyFormatter.toArabicWords(Double.parseDouble(s.toString())));
                } else {
                    amountTextView.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent actIntent = getIntent();
        // Repeats the EXIT check each time the screen comes back to the front.
        if (actIntent.getBooleanExtra("EXIT", false)) {
            finish();
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        foreground = true;
    }
    @Override
    public void onStop() {
        super.onStop();

        foreground = false;
    }
}
