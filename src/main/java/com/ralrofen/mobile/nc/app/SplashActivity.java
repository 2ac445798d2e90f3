/*
 * Shows a full-screen splash and, after half a second, routes the user to registration, login or
 * the home screen. The route depends on whether a verified user exists, network state, stored user
 * name and password, and a saved pass key or login flag. Before routing, if the cached About and
 * Conditions texts are both blank, it requests settings from the web service. It then stores the
 * customer info, states and governories parsed from delimited strings.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;

import org.json.JSONObject;

import app.util.ActivityNavigator;
import app.util.WebServiceClient;

public class SplashActivity extends Activity {
	private Context context;
	String password = "";
	String userName = "";
	public static boolean splashShown = false;

	/**
	 * Order of checks: with no verified user it goes to registration. Offline, it opens home if
	 * there is a pass key or the LoginVal flag, otherwise login. Online, an empty user name or
	 * password goes to registration before the pass key is checked.
	 */
	private void navigateNext() {
		WebAPIAsync.loaded = App.storage.getBoolean("LoginVal");
		loadCredentials();
		if (!WebServiceClient.repository.hasNoVerifiedUser()) {
			// When offline, stored credentials are not checked, so a saved pass key alone is
			// enough to reach home.
			if (!WebServiceClient.isActiveNetworkConnected(context))
				if (hasPassKey() || WebAPIAsync.loaded) {
					openHome();
					return;
				} else {
					openLogIn();
					return;
				}
			else if (userName.length() == 0 || password.length() == 0) {
				Intent _main = new Intent(SplashActivity.this,
						RegisterActivity.class);
				_main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(_main);
				overridePendingTransition(R.anim.slide_from_right,
						R.anim.slide_to_left);
				finish();
			} else if (hasPassKey() || WebAPIAsync.loaded) {
				try {
					// The shared context is set only in this online branch, before home opens.
					WebAPIAsync.appContext = context;
					openHome();
					return;
				} catch (Exception e2) {
					Log.v("exxx2", e2.getMessage());
				}
			} else {
				openLogIn();
				return;
			}
		} else {
			Intent _main = new Intent(SplashActivity.this,
					RegisterActivity.class);
			_main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(_main);
			overridePendingTransition(R.anim.slide_from_right,
					R.anim.slide_to_left);
			finish();
		}
	}

	/**
	 * The caller is finished first; ActivityNavigator.useClearTop picks CLEAR_TOP or NEW_TASK.
	 */
	private void openLogIn() {
		finish();
		Intent _main = new Intent(SplashActivity.this, LogInActivity.class);
		if (ActivityNavigator.useClearTop)
			_main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		else
			_main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(_main);
		overridePendingTransition(R.anim.slide_from_right,
				R.anim.slide_to_left);
	}

	private void openHome() {
		ActivityNavigator.openActivityForKey(context,
				ActivityNavigator.secondActivityKey);

		// Every route to home resets this flag to false.
		LogInActivity.skipSavedLogin = false;
		finish();

	}

	private void syncSettings() {
		try {

			String methodHeader = "SynchSettings";
			JSONObject hhh = new JSONObject();
			// Four encrypted tokens form the request model: package id, app version, a properties
			// selector and the upper-cased device serial.
			hhh.put("token1", Crypto.encrypt("com.ralrofen.nc.app", ""));
			hhh.put("token2", Crypto.encrypt(WebAPIAsync.getVersion(), ""));
			hhh.put("token3", Crypto.encrypt("APPPROPERTIES", ""));
			hhh.put("token4", Crypto.encrypt(Build.SERIAL.toUpperCase(), ""));

			JSONObject params = new JSONObject();
			params.put("model", hhh);

			new WebSet(context, new WebSetListener() {

				@Override
				public void onCancel() {

				}

				@Override
				public void onStart(String input_Msg) {

				}

				@Override
				public void onResult(String code, String data) {
					try {

						// All four keys must be present: getString throws on a missing one, and
						// the catch then skips every save.
						String[] strs = new String[] {

						"About", "Conditions", "ContactInfo",
								"CustomerServiceNumbers" };

						String[] values = new String[strs.length];

						JSONObject JO = new JSONObject(data);

						for (int i = 0; i < values.length; i++)
							values[i] = JO.getString(strs[i]);

						// With &&, states are saved only if customer info saved, and governories
						// only if states saved. The toast appears only when all three succeed.
						boolean conClause = WebServiceClient.repository.saveCustomerInfo(values)
								&& WebServiceClient.repository.saveStates(parseRows((JO
										.getString("States"))))
								&& WebServiceClient.repository.saveGovernories(parseRows((JO
										.getString("Governories"))));

						if (conClause) {
							Toast.makeText(context, "InsertAboutSuccessfully",
									Toast.LENGTH_LONG).show();

						}
					} catch (Exception e) {
						Log.v("expp22", e.getMessage());
					}
				}
			}).execute(methodHeader, params.toString());

		} catch (Exception e) {
		}
	}

	private void checkSettings() {
		String description = WebServiceClient.repository.getCustomerInfoField("About");
		String intro = WebServiceClient.repository.getCustomerInfoField("Conditions");
		// A literal "null" string counts as blank for About but not for Conditions.
		if ((description == null || description.isEmpty() || description
				.equals("null"))
				&& (intro == null || intro.isEmpty()))
			syncSettings();

	}

	private boolean hasPassKey() {
		String PassKey = WebAPIAsync.readEncryptedPref(WebServiceClient.appContext, "Pass_Key");
		// Any non-empty stored value counts as a pass key.
		return !PassKey.equals("");
	}

	// Splits rows on "::" and the columns of each row on "!!"
	protected String[][] parseRows(String input) {
		String[] temp;
		String[][] values = null;
		try {
			if (input.equals(""))
				return values;
			temp = input.split("::");

			// split drops trailing empty strings, so input made only of separators, such as "::",
			// gives zero rows and returns null.
			if (temp.length <= 0)
				return values;

			// The width comes from the first row, but each row is replaced by its own split, so
			// rows may differ. For example, "a!!b::c" gives [["a","b"],["c"]].
			int temp2 = temp[0].split("!!").length;
			values = new String[temp.length][temp2];
			int count = 0;
			for (String word : temp) {
				values[count] = word.split("!!");
				count += 1;
			}
		} catch (Exception e) {
		}
		return values;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		context = this;
		// WebAPIAsync's shared context and agent are set up before the settings check and the
		// navigation run.
		WebAPIAsync.prefContext = SplashActivity.this;
		WebAPIAsync.loadAgent(this);
		checkSettings();
		// The delay runs on a separate thread, and finally makes navigateNext run even if the
		// sleep is interrupted.
		new Thread() {

			@Override
			public void run() {
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.v("exxxx6", e.getMessage());
				} finally {
					navigateNext();
				}
			}
		}.start();
	}

	/**
	 * If reading fails, the fields keep their old values, which start empty. When online, empty
	 * values lead to registration.
	 */
	void loadCredentials() {
		try {
			userName = App.storage.get("user_name");
			password = App.storage.get("password");
		} catch (Exception e) {
			Log.v("exxx3", e.getMessage());
		}
	}
}
