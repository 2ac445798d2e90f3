// Stand-in for lib_zxing's CaptureActivity (com.uuzuche.lib_zxing, not served): the camera QR/bar-code scanner.
package com.uuzuche.lib_zxing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The scanner screen: with no camera here it reads no code and answers "failed" (result_type 2); the caller keeps typed entry. */
public class CaptureActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("No camera: no code was read");
        setContentView(text);
        Intent result = new Intent();
        result.putExtra("result_type", 2);
        result.putExtra("result_string", "");
        setResult(RESULT_OK, result);
        finish();
    }
}
