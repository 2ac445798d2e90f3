/*
 * Runs the registration screen, where a user enters an ID and a PIN. savePin stores them in
 * encrypted form and sends a SignUp2 request through WebAPIAsync, with this activity as the
 * listener. onResult handles the SignUp2 reply: on OK or HOLD it checks the returned key against
 * the stored user, caches the returned fields in WebAPIAsync statics and App.storage, then calls
 * logIn. logIn sends a second request whose anonymous listener either opens PasswordActivity or
 * starts a data update and moves on to the login screen. State passes through public static fields
 * of this class, WebAPIAsync, WebServiceClient and other activities, so these calls must run in
 * this order.
 */
package com.ralrofen.mobile.nc.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;
import app.util.PermissionActivity;
import app.util.ActivityNavigator;

/**
 * Implements WebListener so that the SignUp2 request sent by sendSignUpSms reports back to
 * onResult, onStart2 and onCancel2 here.
 */
public class RegisterActivity extends PermissionActivity implements WebListener
{
	EditText pinCodeField;
	EditText userIdField;
	public LinearLayout footerLayout;
	static public boolean isPendingRegistration = false;
	/**
	 * Set to true by the forget-password button before RequstCode is opened.
	 */
	static public boolean forgetPasswordRequested = false;
	/**
	 * Filled from the sixth field of a successful SignUp2 reply and also written to App.storage
	 * under PHONENUM.
	 */
	static public String phoneNumber = " ";
	/**
	 * Filled from the fifth field of a successful SignUp2 reply and also written to App.storage
	 * under OID.
	 */
	static public String userOid= " ";
	/**
	 * Holds the raw PIN text read at the start of savePin.
	 */
	static public String pinText = null;
	/**
	 * Tracks whether this screen is started: onStart sets it and onStop clears it.
	 */
	static public boolean isVisible = false;
	/**
	 * Passed to saveUser as a decimal string, so the default value is stored as "0".
	 */
	int pinType = 0;

	private boolean busy = false;


	/**
	 * Set to this activity in onCreate; every other method reads resources and shows dialogs
	 * through it, so they can only run after onCreate.
	 */
	Context appContext = null;
	


	private void openNewUserRequest()
	{

		// SubscribeActivity reads its title from this static, so the title must be set before the
		// activity is started.
		SubscribeActivity.title = "طلب خدمة "+this.appContext.getResources().getString(R.string.app_name);
		Intent startActivityIntent = new Intent(appContext, SubscribeActivity.class);
		appContext.startActivity(startActivityIntent);
	}
	
	
	private void showAccessDenied()
	{
		WebAPIAsync.showMessageDialog(appContext, 
				appContext.getResources().getString(R.string.act_accessdenied_alert), 
				appContext.getResources().getString(R.string.act_warning));

		// Restarts the app right after queuing the dialog, so the access-denied message and the
		// restart happen together on every denial path.
		WebAPIAsync.restartApp(appContext, false, false, "", "");
	}
	
	
	/**
	 * Validates the PIN, stores it with the user ID, and starts sign-up. The PIN is encrypted with
	 * a null key; an exception or an empty result shows an error dialog and stops before anything
	 * is saved. On a successful save, the method builds a sign-up token and hands it to
	 * sendSignUpSms.
	 */
	private void savePin()
	{

		hideKeyboard();

		pinText = pinCodeField.getText().toString();

		busy = true;
		showRationale = false;

		busy = false;

		String txtPincode = pinCodeField.getText().toString();
		String aid = userIdField.getText().toString();

			String encryptedText = "";
			try
			{
				// The same null-key encryption is applied to the returned key in onResult, which
				// lets that key be checked against the record saved here.
				encryptedText = Crypto.encrypt(txtPincode, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				String errMsg = e.getMessage();

				WebAPIAsync.showMessageDialog(RegisterActivity.this, 
						errMsg, 
						appContext.getResources().getString(R.string.act_error));
				
				return ;
			}

			if(encryptedText.equals(""))
			{
				WebAPIAsync.showMessageDialog(RegisterActivity.this, 
                        appContext.getResources().getString(R.string.act_incorrectpin), 
                        appContext.getResources().getString(R.string.act_error));
						
				return ;

			}


			String b64Key = encryptedText;

			if(txtPincode.equals(""))
			{

				WebAPIAsync.showMessageDialog(RegisterActivity.this, 
						appContext.getResources().getString(R.string.act_saveerror), 
						appContext.getResources().getString(R.string.act_error));

				return ;
			}
			
			

			if(txtPincode.length() <= 0)
			{
				WebAPIAsync.showMessageDialog(RegisterActivity.this, 
                        appContext.getResources().getString(R.string.act_passworderror), 
                        appContext.getResources().getString(R.string.act_error));
				return ;
			}
			NcDatabaseHelper helper = WebServiceClient.repository;

			// Existing user data is deleted first, so the new ID and PIN take the place of any
			// earlier record.
			helper.deleteUserData();

			// Stores the trimmed user ID. The encrypted PIN is passed in both key positions, and
			// the untrimmed ID is passed as the last text field before the PIN type.
			boolean success = helper.saveUser(userIdField.getText().toString().trim(), encryptedText, b64Key, "", "2021", "false", aid, String.valueOf(pinType));
			if(success)
			{
				Toast.makeText(appContext, appContext.getResources().getString(R.string.act_savesuccess), Toast.LENGTH_LONG).show();
				
				try
				{
					// set application context
					WebAPIAsync.appContext = appContext;

					String smsParser = appContext.getResources().getString(R.string.smstext_parser);
					// Joins the fields with the smstext_parser separator. With a separator of "|",
					// the result looks like "1234|<timestamp>|<version>|<device info>|<playerId>".
					String smsText = txtPincode + smsParser + 
							WebAPIAsync.touchTimestamp() + smsParser + 
							WebAPIAsync.getVersion() + smsParser + 
							Crypto.getDeviceInfo(appContext) + smsParser +
							Crypto.playerId;

					// The joined token goes in as the pinCode argument; sendSignUpSms encrypts it
					// again before sending.
					sendSignUpSms(userIdField.getText().toString(), smsText);
					
					
				}
				catch (Exception e) 
				{
					// A failure while building the token only prints a trace; the saved user
					// record is kept and no request is sent.
					e.printStackTrace();
				}
			}
			else
			{
				WebAPIAsync.showMessageDialog(RegisterActivity.this, 
                        appContext.getResources().getString(R.string.act_savefail), 
                        appContext.getResources().getString(R.string.act_error));
			}
	}
	
	
	/**
	 * Sends the follow-up request after a successful SignUp2. It must run after onResult, which
	 * has set WebAPIAsync.oid and decryptKey from the reply. The userToken argument is placed
	 * inside the encrypted UserToken field.
	 */
	void logIn(String aid, String userToken)
	{
		try
		{
			if(!WebAPIAsync.isNetworkAvailable(appContext))
			{
				WebAPIAsync.showMessageDialog(appContext, 
	                    appContext.getResources().getString(R.string.act_network_disconn_alert), 
	                    appContext.getResources().getString(R.string.act_error));

				// Closes the progress dialog that sendSignUpSms opened, since no request will
				// follow.
				WebServiceClient.dismissProgress();
				return ;
			}
			
			String smsText = "";
			
			String smsParser = appContext.getResources().getString(R.string.smstext_parser);
	
			// The five request fields are the session ID, the user ID taken from the SignUp2 OID,
			// the encrypted user token, the encrypted operation token, and the operation code.
			String[] params = new String[5];

			/*** get sessionID ***/
			params[0] =  WebServiceClient.sessionId;
			params[1] =  "UserID;"+ WebAPIAsync.oid;

			// Joins the user token, a timestamp, the literal "LogIn2" and the device info with the
			// reply separator.
			smsText = userToken + smsParser + 
					  WebAPIAsync.touchTimestamp() + smsParser + 
					  "LogIn2" + smsParser + 
					  Crypto.getDeviceInfo(appContext);
			
			String operTypCode = "1";
			
			// The operation token carries operation code "1", the app version and the player ID.
			String operationSMS = operTypCode + smsParser + 
					  WebAPIAsync.getVersion() + smsParser + 
					  Crypto.playerId;

			// Both tokens are encrypted with decryptKey, the key returned by SignUp2. Calling
			// logIn before that reply would encrypt with whatever key is currently held.
			try
			{
				/*** put UserToken in the SMS text ***/
				params[2] = "UserToken;" +
						    Crypto.encrypt(smsText, WebAPIAsync.decryptKey);

				/*** put OperationToken in the SMS text ***/
				params[3] = "OperationToken;" + Crypto.encrypt(operationSMS, WebAPIAsync.decryptKey);

				params[4] = operTypCode;
				// Uses an anonymous listener because this activity's own onResult only acts on
				// SignUp2Response keys.
				new WebAPIAsync(new WebListener() 
				{

					
					@Override
					public void onCancel2()
					{
						showAccessDenied();
					}


					@Override
					public void onStart2(String action)
					{ 
						
					}


					@Override
					public void onResult(String responseKey, String responseString)
					{
						WebServiceClient.dismissProgress();

						// The reply is split on the same separator used to build the request
						// tokens.
						String[] parts = responseString.split(appContext.getResources().getString(R.string.smstext_parser));

						// The expected key is the session ID plus "Response", compared
						// case-insensitively. For example, session "ab12" accepts the key
						// "AB12RESPONSE".
						String keyRes = WebServiceClient.sessionId + "Response";

						if(	(parts[0].toUpperCase().equals("OK") ||
							 parts[0].toUpperCase().equals("HOLD")) && 
							responseKey.toUpperCase().equals(keyRes.toUpperCase()) )
						{
							WebAPIAsync.balance = parts[2];
		                    storeField(4, parts[2]);
							// The optional fields at indexes 4, 5 and 8 are read only when the
							// reply is long enough; a missing cache field falls back to an empty
							// string.
							WebAPIAsync.passwordCache = parts.length > 4 ? parts[4] : "";
							WebAPIAsync.infoCache = parts.length > 5 ? parts[5] : "";
							if(parts.length > 5){
								storeField(5, parts[5]);
							}
							if(parts.length > 8){
								WebAPIAsync.userName = parts[8];
								App.storage.put("LentBal", parts[8]);
							}
							
							
							// When the fourth field is "1", the credentials are handed to
							// PasswordActivity through its statics before it starts. Any other
							// value marks the user logged in, opens the login screen and finishes
							// this activity.
							if(parts.length>3){
								if(parts[3].equals("1")){
									PasswordActivity.storedPassword = WebAPIAsync.tokenKey;
									PasswordActivity.pendingSecret = WebAPIAsync.decryptKey;
									PasswordActivity.userId = WebAPIAsync.deviceId;
									Intent startActivityIntent = new Intent(appContext, PasswordActivity.class);
									startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									appContext.startActivity(startActivityIntent); return;
								} else {
									markLoggedIn();
									goToLogin();
									finish(); return;}
								}
						}
						// Reached when the status or key does not match, or when the reply has
						// fewer than four fields.
						showAccessDenied();
					}
					
				}).execute(params);
			}
			catch (Exception e) 
			{
				// A failure while encrypting the tokens is treated as a denial.
				showAccessDenied();
			}
		}
		catch (Exception ex) 
		{
			
		}
	}
	
	
	private void goToLogin()
	{
		// The flag is set before navigation so the login screen can read it when it opens.
		LogInActivity.skipSavedLogin = true;
		ActivityNavigator.openActivityForKey(appContext, ActivityNavigator.secondActivityKey); 
	}
	
	
	private void markLoggedIn()
	{
		WebServiceClient.startDataUpdate(Boolean.TRUE, appContext);
	}
	/**
	 * Maps a numeric key to an App.storage name: 1 is ENCKEY, 2 is user_name, 3 is password, 4 is
	 * USERBALANC and 5 is USERNAME. Any other key is ignored, and storage exceptions are only
	 * printed.
	 */
	private void storeField(int key, String value) {
        try {
            switch (key) {
                case 1:
                    App.storage.put("ENCKEY", value);
                    break;
                case 2:
                    App.storage.put("user_name", value);
                    break;
                case 3:
                    App.storage.put("password", value);
                    break;
                case 4:
                    App.storage.put("USERBALANC", value);
                    break;
                case 5:
                    App.storage.put("USERNAME", value);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	
	/**
	 * On API 21 and above, lets the window draw behind transparent status and navigation bars and
	 * sets header_footer_screen as the window background. On older versions it does nothing.
	 */
	@TargetApi(21)
	public static void applyTransparentBars(Activity activity)
	    {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	        {
	            Window w = activity.getWindow();
	            Drawable d = activity.getResources().getDrawable(R.drawable.header_footer_screen); 

	            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	            w.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
	            w.setNavigationBarColor(activity.getResources().getColor(android.R.color.transparent));
	            w.setBackgroundDrawable(d);
	        }
	    }


	/**
	 * Handles only replies whose key is SignUp2Response, in any case; replies with other keys are
	 * ignored.
	 */
	@Override
	public void onResult(String key, String result)
	{
		String[] parts = result.split(appContext.getResources().getString(R.string.smstext_parser));

		String keyRes = "SignUp2Response".toUpperCase();

		if(key.toUpperCase().equals(keyRes))
		{
			if(parts[0].toUpperCase().equals("OK") || parts[0].toUpperCase().equals("HOLD"))
			{
				// store key and pass
				storeField(2, userIdField.getText().toString());
				storeField(3,pinCodeField.getText().toString());
				WebAPIAsync.tokenKey = pinCodeField.getText().toString();
				WebAPIAsync.deviceId = userIdField.getText().toString().trim();
				try
				{
					NcDatabaseHelper helper = WebServiceClient.repository;
					
					// Encrypts the returned key with the same null key savePin used, so it can be
					// compared with the stored user record.
					if(helper.verifyUser(userIdField.getText().toString().trim(), 
										 Crypto.encrypt(parts[1], null)))
					{

						WebAPIAsync.decryptKey = parts[1];

						// store key
						storeField(1, parts[1]);
						// The agent fields are optional, but the fifth field (the OID) is read
						// without a length check.
						WebAPIAsync.agentId = parts.length > 2 ? parts[2] : "";
						WebAPIAsync.agentToken = parts.length > 3 ? parts[3] : "";
						userOid = parts[4];
						WebAPIAsync.oid = (parts[4]);
						WebAPIAsync.deviceId = (userIdField.getText().toString().trim());
						App.storage.put("OID", userOid);

						// The sixth field, when present, becomes both the session token and the
						// stored phone number.
						if (parts.length > 5) {
							WebAPIAsync.sessionToken = parts[5];
							phoneNumber = parts[5];
							App.storage.put("PHONENUM", phoneNumber);
						}
				
						String strAID = parts[2];
						String strAuth = parts[3];

						// Exceptions from saveAgent are swallowed, so a failure there does not
						// stop the login step.
						if((strAID != null) || (strAuth != null) || !WebAPIAsync.agentId.equals("") || !WebAPIAsync.agentToken.equals(""))
						{
							try
							{
								WebAPIAsync.saveAgent(WebServiceClient.appContext);
							}
							catch(Exception e2)
							{

							}
						}
						
					if(WebServiceClient.appContext != null)
					{
						// save password cache
						WebAPIAsync.savePassword(WebServiceClient.appContext, "");
					}

                        // The info cache stores the user ID and PIN joined by "#", for example
                        // "u1#1234".
                        if (WebServiceClient.appContext != null) {
                            // save info cache
                            WebAPIAsync.saveInfo(WebServiceClient.appContext,
                            userIdField.getText().toString() + "#" +
                            pinCodeField.getText().toString());
						}

						// Continues to the second request; progress is dismissed inside logIn or
						// its listener.
						logIn(userIdField.getText().toString(), pinCodeField.getText().toString());
						
					}
					else
					{
						// A failed key check only warns the user; unlike showAccessDenied, it does
						// not restart the app.
						WebServiceClient.dismissProgress();
						
						WebAPIAsync.showMessageDialog(RegisterActivity.this, 
								appContext.getResources().getString(R.string.act_accessdenied_alert), 
								appContext.getResources().getString(R.string.act_warning));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					
					WebServiceClient.dismissProgress();
					
					String errMsg = e.getMessage();

					WebAPIAsync.showMessageDialog(RegisterActivity.this, 
							errMsg, 
							appContext.getResources().getString(R.string.act_error));
				}
			}
			else
			{
				// validate data
				if(parts.length<3)
				{
					WebServiceClient.dismissProgress();
					WebAPIAsync.showMessageDialog(RegisterActivity.this, 
							result, 
							appContext.getResources().getString(R.string.act_fail));
					return;
				}
				
				WebServiceClient.dismissProgress();
				
				// For ERROR replies, the third field is the message. Any message containing
				// "DENIED" is replaced with the localized access-denied alert, so "ERROR|x|Access
				// Denied" shows that alert.
				if(parts[0].toUpperCase().equals("ERROR") && parts.length>2)
				{
					String errMsg = parts[2];

					if(errMsg.toUpperCase().contains("DENIED"))
					{
						errMsg = appContext.getResources().getString(R.string.act_accessdenied_alert);
					}

					WebAPIAsync.showMessageDialog(RegisterActivity.this, 
							errMsg, 
							appContext.getResources().getString(R.string.act_warning));
				}
				else
				{
					WebAPIAsync.showMessageDialog(RegisterActivity.this, 
							result, 
							appContext.getResources().getString(R.string.act_fail));
				}
			}
		}
	}
	

	@Override
	public void onStart2(String action)
	{
		
	}


	@Override
	public void onCancel2()
	{
		// Called when the sign-up request is cancelled; the user sees only a toast.
		Toast.makeText(appContext, appContext.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
	}


	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onCreate(Bundle savedInstanceState)
	{
		// Setup order matters here: the layout must be set before any findViewById call, and
		// appContext must be assigned before any resource lookup.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_splash);

		this.appContext = this;
		
		busy = false;
		// Sets the flag inherited from PermissionActivity; savePin later turns it off.
		showRationale = true;
		
		WebAPIAsync webApi = new WebAPIAsync(RegisterActivity.this);
		
		NcDatabaseHelper dbHelper = WebServiceClient.repository;

		// Clears stored network data each time the screen is created.
		dbHelper.clearNetworks();
		
		applyTransparentBars(this);

		pinCodeField = (EditText) findViewById(R.id.txt_pincode);
		userIdField = (EditText) findViewById(R.id.txt_userid);
		
		// Both fields start empty on every creation.
		userIdField.setText("");
		pinCodeField.setText("");

		footerLayout = (LinearLayout) findViewById(R.id.lnyr_foter);
		// ActivityNavigator flags decide whether the footer and the web link are shown.
		if(ActivityNavigator.showFooter){footerLayout.setVisibility(View.VISIBLE);}else{footerLayout.setVisibility(View.GONE);}
// set the application context
		WebAPIAsync.appContext = appContext;
		TextView txtOpenUrl = (TextView) findViewById(R.id.txt_openurl);
		if(ActivityNavigator.showWebUrl) {txtOpenUrl.setVisibility(View.VISIBLE);} else {txtOpenUrl.setVisibility(View.GONE);}
		txtOpenUrl.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
		       Intent intentA = new Intent(Intent.ACTION_VIEW, Uri.parse(appContext.getResources().getString(R.string.web_url)));
		       startActivity(intentA);
			}

		});

		
		TextView forgetPasswordBtn = (TextView) findViewById(R.id.btn_forget_pass);
		
		forgetPasswordBtn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// RequstCode reads its title and request type from statics, so they are set before
				// the activity starts.
				forgetPasswordRequested = true;
				RequstCode.titleText = ((TextView) v).getText().toString();
				RequstCode.requestType = "GETCODE";
				Intent startActivityIntent = new Intent(appContext,RequstCode.class);
				startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(startActivityIntent);
			}

		});
		
		TextView activateButton = (TextView) findViewById(R.id.btn_subscriber);
		
		activateButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			}

		});
		
		TextView saveButton = (TextView) findViewById(R.id.btn_save);
		
		saveButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				savePin();
			}

		});
		
		TextView versionText = (TextView) findViewById(R.id.txt_version);

		versionText.setText(appContext.getResources().getString(R.string.act_version_lable) + " " + 
							WebAPIAsync.getVersion());

		TextView signUpButton = (TextView) findViewById(R.id.btn_sign_up);
		
		signUpButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				openNewUserRequest();
			}

		});

		TextView policyReadButton3 = (TextView) findViewById(R.id.txtpolicyread3);

		policyReadButton3.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intentA = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/Privacy.html?name=Sample&aname=Sample&link=https://portal.example/"));
				startActivity(intentA);
			}

		});

		TextView txtSiteTitle = (TextView) findViewById(R.id.txt_site);

		try
		{
			String contactInfo = dbHelper.getCustomerInfoField("CustomerServiceNumbers");

			// Falls back to the bundled contact text when the stored value is null, empty, or the
			// literal string "null".
			if(contactInfo==null || contactInfo.isEmpty() || contactInfo.equals("null"))
			{
				contactInfo = this.appContext.getResources().getString(R.string.lyt_contact_info);
			}
			txtSiteTitle.setText(contactInfo);
		}
		catch (Exception e)
		{
			Log.v("exp", e.getMessage());
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		float titleFontSize = 12;
		// Picks the title font size from the screen width in pixels: a 720-pixel display gets 17,
		// and a 480-pixel display gets 14.
		if(width>540){titleFontSize=17;} else { titleFontSize=14; }
		WebAPIAsync.applyTitleFont(appContext, txtSiteTitle, "amine_mod.ttf", titleFontSize);

		webApi = null;
		
		// Puts the cursor in the user ID field first.
		userIdField.requestFocus();
	}
	
	
	@Override
	public void onStart() 
	{
		super.onStart();
		isVisible = true;
	}
	
	
	@Override
	public void onStop() 
	{
		super.onStop();
		isVisible = false;
	}
	
	
	
	/**
	 * Hides the soft keyboard only when some view has focus; otherwise there is no window token to
	 * pass.
	 */
	public void hideKeyboard() 
	{   
	    // Check if a view has focus:
	    if (this.getCurrentFocus() != null)
		{
		    View view = this.getCurrentFocus();
		    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);       
		}     
	}
	
	
	/**
	 * Sends the SignUp2 request with this activity as the listener, so the reply arrives in
	 * onResult. The fields are the action name, the user ID, the default company index, and the
	 * token encrypted with an empty key.
	 */
	public void sendSignUpSms(String userID, String pinCode)
	{
		if(!WebAPIAsync.isNetworkAvailable(appContext))
		{
			WebAPIAsync.showMessageDialog(appContext, 
                    appContext.getResources().getString(R.string.act_network_disconn_alert), 
                    appContext.getResources().getString(R.string.act_error));
			return ;
		}

		// The progress dialog stays up until a reply path or a failure dismisses it.
		WebServiceClient.showProgress(appContext);
		
		String[] params = new String[4];

		params[0] = "SignUp2";
		params[1] = "UserID;" + userID;
		/*** get companyID ***/
		params[2] =  "CompID;" + WebAPIAsync.defaultIndex;
		
		// handle exceptions
		try
		{
			/*** put UserToken in the SMS text ***/
			// clear the decrypt key
			WebAPIAsync.decryptKey = null;

			params[3] = "UserToken;" + Crypto.encrypt(pinCode, "");

			AsyncTask<String, Integer, String> retObj = new WebAPIAsync(this);

			// WebAPIAsync records the action name before the task runs.
			WebAPIAsync.actionName = params[0];
			
			retObj.execute(params); 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			WebServiceClient.dismissProgress();
			
			// An encryption or start-up failure closes the progress dialog and shows the exception
			// message.
			WebAPIAsync.showMessageDialog(RegisterActivity.this, 
					ex.getMessage(), 
					appContext.getResources().getString(R.string.act_warning));
		}
	}
}
