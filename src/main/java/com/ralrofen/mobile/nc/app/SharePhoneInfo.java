/*
 * Shows this device's serial in a read-only field, or a card number passed by the caller, and
 * shares the text as plain text through the system chooser. The static pendingShare flag tells
 * onCreate to read the CardNum extra. The flag is cleared right away, so it affects only the next
 * launch.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.web.Crypto;

public class SharePhoneInfo extends Activity {

    TextView titleView;

    EditText shareInfoInput;
    Context context;
    /**
     * Set by the caller just before starting this screen to say that a CardNum extra is present.
     */
    public static boolean pendingShare;
    private String cardNumber;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_info);

        context = SharePhoneInfo.this;

        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        titleView = (TextView) findViewById(R.id.txt_title);

        shareInfoInput = (EditText) findViewById(R.id.txt_share_info);
        shareInfoInput.setEnabled(false);
        shareInfoInput.setText(Crypto.deviceSerial);


        if (pendingShare) {
            pendingShare = false;
            // When the flag is set, the launching intent is expected to carry extras.
            cardNumber = getIntent().getExtras().getString("CardNum");

            // A null or empty card number keeps the device serial and the layout's default title.
            if (cardNumber != null && !cardNumber.isEmpty()) {
                titleView.setText("مشاركة رقم الكرت");
                shareInfoInput.setText(cardNumber);
            }
        }

        final Button btn_finish = (Button) findViewById(R.id.btn_dotransfer);
        btn_finish.setOnClickListener(new View.OnClickListener()
        {@Override public void onClick(View v) {
                btn_finish.setEnabled(false);
                finish();
            }
        });


        final Button btn_Share = (Button) findViewById(R.id.btn_Share);
        btn_Share.setOnClickListener(new View.OnClickListener()
        {@Override public void onClick(View v) {
                // The share button stays disabled after the first tap for as long as this activity
                // exists. The chooser has no title.
                btn_Share.setEnabled(false);
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareInfoInput.getText().toString());

                Intent intent = Intent.createChooser(sharingIntent, null);
                startActivity(intent);
            }
        });

    }
    /**
     * Closes this screen when the launching intent carries EXIT set to true, checked on every
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent.getBooleanExtra("EXIT", false))
            finish();
    }
}
