/*
 * Runs a screen for changing the user's PIN. It checks the entered values against storedPassword,
 * asks for a yes/no confirmation and then sends an encrypted change request through WebAPIAsync.
 * The save handler stores oldPin and newPin in fields and builds a message joined by a separator.
 * confirmPasswordChange passes that message to sendChangePassword, and the server reply returns to
 * onResult. An OK or HOLD status saves the new PIN to App.storage and the repository and restarts
 * the app; any other status shows an error dialog.
 */
package com.ralrofen.mobile.nc.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util.WebServiceClient;

public class PasswordActivity extends BaseActivity implements WebListener
{

	private WebAPIAsync webApi;
	/**
	 * Compared with both the old and new PIN fields, and sent as the first field of the request
	 * message.
	 */
	public static String storedPassword = "";
	public static String userId = "";
	private EditText oldPinField;
	private EditText newPinField;
	private EditText confirmPinField;
	
	/**
	 * Set on each save click and read again in onResult and savePassword, so they must keep their
	 * values until the server replies.
	 */
	String oldPin;
	String newPin;
	Context appContext;
	/**
	 * The message still contains the sequence placeholder; it is filled in only when the request
	 * is sent.
	 */
	private void confirmPasswordChange(final String message) {

		ConfirmListener confirm = new ConfirmListener() {
			@Override
			public void onConfirm(boolean isYes) {
				// A "no" answer does nothing, so the entered values stay in the fields and the
				// user can retry.
				if (isYes) {
					// if yes
					WebAPIAsync.appContext = appContext;
					sendChangePassword(userId, message);
				}
			}
		};
		// The listener is registered before the dialog is shown, because the dialog's answer is
		// delivered through it.
		DialogHelper.setConfirmListener(confirm);
		DialogHelper.showDialog(appContext, appContext.getResources().getString(R.string.act_change_pass_alert), appContext.getResources().getString(R.string.act_change_pass_title), appContext.getResources().getString(R.string.act_yes), appContext.getResources().getString(R.string.act_no));
	}

	
	/**
	 * When called from onResult, password and newPin hold the same value. A true result from the
	 * repository triggers a restart, and a restart that cannot find its activity shows the
	 * exception message. A false result shows only a save-failure toast.
	 */
	private void savePassword(String password)
	{
        boolean retvalue = false;
        retvalue = WebServiceClient.repository.updateUserPwdAndPin(userId, password, newPin);
        
        if (retvalue)
		{
        	try
    		{
				MainActivity.appTitle = password;
	        	WebAPIAsync.restartApp(appContext, false, false, "", "");
    		}
    		catch (ActivityNotFoundException e)
    		{
    			Toast.makeText(appContext, appContext.getResources().getString(R.string.fail_proc)+"\n"+e.getMessage(), Toast.LENGTH_LONG).show();
    		}
        	
         }
         else
         {
				Toast.makeText(appContext, appContext.getResources().getString(R.string.act_savefail), Toast.LENGTH_LONG).show();
         }
	}
	
	
	@SuppressLint("DefaultLocale")
	@Override
	 public void onResult(String queryId, String response) {
	  WebServiceClient.dismissProgress();
	  // Example with separator S: "ERR S 12 S Bad" splits into the status ERR, code 12 and text
	  // Bad, which onResult shows as "(12): Bad".
	  String[] result = response.split(appContext.getResources().getString(R.string.smstext_parser));
	   String cmp1 = "ChangePasswordResponse".toUpperCase();
	   // The comparison is case-insensitive, so "changepasswordresponse" also matches; other query
	   // ids are ignored after the progress is dismissed.
	   if (queryId.toUpperCase().equals(cmp1))
	   {
		   if (result[0].toUpperCase().equals("OK") || result[0].toUpperCase().equals("HOLD"))
			{
				// The key is cleared and then set to the new PIN.
				App.storage.put("password","");
				App.storage.put("password",this.newPin);
				savePassword(newPin);
				WebAPIAsync.restartApp(appContext,false,false,"","");
			}
			else
			if (result.length>=3) {
				 // Shows the code and text from the second and third parts of the reply.
				 WebAPIAsync.showMessageDialog(this, "("+result[1]+"): "+result[2], appContext.getResources().getString(R.string.act_fail));
			} else {
				 // A reply with fewer than three parts is shown raw.
				 WebAPIAsync.showMessageDialog(this, response, appContext.getResources().getString(R.string.act_fail));
			}
	   }
	  
	 }

	 @Override
	 public void onStart2(String queryId) {
		 
	 }

	 @Override
	 public void onCancel2() {
		 Toast.makeText(appContext, appContext.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
	 }
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_tab);
		// Every listener and callback reads appContext, so it is set before any of them is
		// attached.
		appContext = this;
		final TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("\u062a\u063a\u064a\u064a\u0631 \u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631");
		
		oldPinField = (EditText) findViewById(R.id.txt_oldpin);
		newPinField = (EditText) findViewById(R.id.txt_newpin);
		confirmPinField = (EditText) findViewById(R.id.txt_confpin);

		final Button saveButton = (Button) findViewById(R.id.btn_save);
		// The focus listener below can disable this button. The text watcher turns it back on when
		// a single edit inserts eight or more characters into the confirm field.
		saveButton.setEnabled(true);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				oldPin = oldPinField.getText().toString();
				newPin = newPinField.getText().toString();
				String confPin = confirmPinField.getText().toString();
				
				// The checks run in order. Example: with a stored "1234", old "1234" and new
				// "1234", the first two checks pass and the no-change error is shown.
				if (oldPin.equals("")) {
					WebAPIAsync.showMessageDialog(PasswordActivity.this,appContext.getResources().getString(R.string.act_updateerror),appContext.getResources().getString(R.string.act_error));
				} else if (!storedPassword.equals(oldPin)) {
					WebAPIAsync.showMessageDialog(PasswordActivity.this,appContext.getResources().getString(R.string.act_incorrectpin),appContext.getResources().getString(R.string.act_error));
				} else if (storedPassword.equals(newPin)) {
					WebAPIAsync.showMessageDialog(PasswordActivity.this,appContext.getResources().getString(R.string.act_no_changed_pw),appContext.getResources().getString(R.string.act_error));
				} else {
					if (newPin.equals(confPin)) {
						// Message layout: stored password, sequence placeholder, new PIN and
						// device info, joined by the separator.
						final String separator = appContext.getResources().getString(R.string.smstext_parser);
						// "*SEQUNCE*" is replaced with the request sequence before the message is encrypted
						String message = storedPassword + separator + "*SEQUNCE*" + separator + newPin + separator + Crypto.getDeviceInfo(appContext);
						try {
							// This runs after the message is built, so an empty new PIN is sent as
							// empty while onResult uses the old PIN instead.
							newPin = newPin.equals("") ? oldPin : newPin;
							confirmPasswordChange(message);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else
						Toast.makeText(appContext,appContext.getResources().getString(R.string.act_passworderror),Toast.LENGTH_LONG).show();
				}
			}
		});
		oldPinField.requestFocus();
		oldPinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
		        if(!hasFocus) {
		        	
		        	// Runs only when the field loses focus, not on each keystroke.
		        	if (oldPinField.getText().toString().equals(storedPassword))
		        		saveButton.setEnabled(true);
		        	else
		        		saveButton.setEnabled(false);
		        }
			}
		});

		confirmPinField.addTextChangedListener(new TextWatcher(){
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count >= 8)
				{ 
					saveButton.setEnabled(true);
					
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
			
		final ImageButton back_button = (ImageButton) findViewById(R.id.btn_back);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the screen without sending anything.
				PasswordActivity.this.finish();
			}
		});

		
	}


	 public static String pendingSecret = "";
	 /**
	  * The activity passes itself as the listener, so the reply is delivered to onResult.
	  */
	 public void sendChangePassword(String mobileno, String message)
	 {
	  WebServiceClient.showProgress(appContext);
	   // The third slot stays null until encryption succeeds.
	   final String[] params = {"ChangePassword", "UserID;"+WebAPIAsync.oid, null};
	   // The current timestamp value replaces the placeholder, so each request carries a fresh
	   // sequence before it is encrypted.
	   message = message.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
	   try
	   {
		   params[2] = "UserToken;" + Crypto.encrypt(message, WebAPIAsync.decryptKey);
		   webApi = new WebAPIAsync(this);
		   // actionName is set before execute so the task knows which action it is running.
		   WebAPIAsync.actionName = params[0];
		   webApi.execute(params);
	   }
	   catch (Exception e) {
		   e.printStackTrace();
		   WebAPIAsync.showMessageDialog(this, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
	   }
	 }
	
	
	
}
