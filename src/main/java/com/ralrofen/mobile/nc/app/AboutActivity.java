/*
 * Shows the stored "About" customer-info text as HTML in a web view, with an OK button that closes
 * the screen. The text is read from WebServiceClient.repository and its backslashes are stripped
 * before loading; a toast appears when the text is empty. The static visible flag is true between
 * onStart and onStop, and an EXIT extra on the launching intent makes the screen finish on resume.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import app.util.WebServiceClient;

public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		((Button) findViewById(R.id.btnOk)).setOnClickListener(view -> { closeActivity(view); });

		// Any exception from the repository lookup or the web view setup is swallowed, so the
		// screen is left with only the OK button.
		try {
			String aboutText = WebServiceClient.repository.getCustomerInfoField("About");
			aboutText = aboutText.replace("\\", "");
			if (aboutText != null && !aboutText.isEmpty())
			{
				// webview
				WebView webView = (WebView) findViewById(R.id.iweb_view1);
				// disable
				webView.setEnabled(false);
				// enable
				webView.setEnabled(true);

				// create a state bundle
				Bundle state = new Bundle(100);
				webView.restoreState(state);

				// load a data
				webView.loadData(aboutText, "text/html", "UTF-8");
			} else
				Toast.makeText(this, "تعذر الوصول الى قاعدة البيانات", Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}
	}

	Context context;
	private void closeActivity(View target) {
		AboutActivity.this.finish();
	}

	public static boolean visible = false;
	@Override
	public void onStart() {
		super.onStart();
		visible = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		visible = false;
	}
}
