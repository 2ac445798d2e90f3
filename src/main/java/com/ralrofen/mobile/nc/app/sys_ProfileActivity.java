/*
 * Lets the user view and edit a profile held by a web service, keyed by WebAPIAsync.deviceId.
 * About one second after onCreate, loadProfile sends an encrypted GetUserProfile request and fills
 * name, mobile, telephone and email from the reply, storing their concatenation in savedValues.
 * Text watchers on the four fields compare the current concatenation with savedValues through
 * hasChanges. They enable the save button only while the two differ and no load is running. Save,
 * back and home all go through saveProfile or confirmSave; saveProfile sends SetUserProfile with
 * the field values and resets savedValues on success.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;


public class sys_ProfileActivity extends AppCompatActivity 
{
	/**
	 * Public and static, so it can be set before the activity starts. It is read once in onCreate
	 * for the header text.
	 */
	public static String title = "";
	
	/**
	 * Never reassigned in this class, so the save click always passes "0" to updateUserMail.
	 */
	private int userType = 0;

	private Context context;
	private Toolbar toolbar;
	private EditText nameField;
	private EditText telephoneField;
	private EditText emailField;
	private EditText loginNameField;
	private EditText mobileField;
    private Button saveButton;
    /**
     * Concatenation of name, mobile, telephone and email, joined with no delimiter, as last loaded
     * or saved. hasChanges compares the current fields against it.
     */
    private String savedValues = "";
	/**
	 * True from the start of loadProfile until an OK or HOLD reply has filled the fields. While it
	 * is true, hasChanges returns false.
	 */
	private boolean loading = false;
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_tab);
        
        this.context = this;
        
        ((TextView)findViewById(R.id.title_text)).setText(title);
		
        nameField = (EditText) findViewById(R.id.txt_name);
        mobileField = (EditText) findViewById(R.id.txt_mobile);
        telephoneField = (EditText) findViewById(R.id.txt_telephone_no);
        loginNameField = (EditText) findViewById(R.id.txt_login_name);
        emailField = (EditText) findViewById(R.id.txt_email);
     	loginNameField.setText(WebAPIAsync.deviceId);
     	loginNameField.setEnabled(false);
        saveButton = (Button) findViewById(R.id.btn_save);
        // Starts disabled. After that, only the text watchers and the result of saveProfile turn
        // it on or off.
        saveButton.setEnabled(false);

    	saveButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			WebAPIAsync.hideKeyboard((Activity) context);
    			if (nameField.getText().toString().trim().equals("")) {
    				Toast.makeText(context, context.getResources().getString(R.string.act_incorrect_name), Toast.LENGTH_LONG).show();
    			}
    			else {
    				// The name must be non-blank after trimming. saveProfile runs only when
    				// updateUserMail returns true; a false return shows nothing.
    				if (WebServiceClient.repository.updateUserMail(WebAPIAsync.deviceId, String.valueOf(userType))) {
    					Toast.makeText(context, context.getResources().getString(R.string.act_savesuccess), Toast.LENGTH_LONG).show();
    					saveProfile(WebAPIAsync.deviceId);
    				}
    			}
    		}
    	});
    	
    	toolbar = (Toolbar) findViewById(R.id.toolbar_tab);
    	ImageButton btn_home = (ImageButton) toolbar.findViewById(R.id.br_btnhome);
    	btn_home.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			// check for changes
    	    	if (saveButton.isEnabled()) {
    	    		confirmSave();
    	    	}
    	    	else {
    	    		finish();
    	    	}
    		}
    	});
        
        // The watchers below are added after this call, but the load itself runs a second later on
        // the UI thread, when they already exist. For that reason, loading has to hold them off
        // while the fields are filled.
        loadProfileAfterDelay();
        
        mobileField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, 
              int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, 
                      int before, int count) 
            {
            	// s stands in for the mobile text in the mobile, telephone, email order that
            	// hasChanges expects after the name. The telephone and email watchers below use
            	// the same pattern for their own fields.
            	if (s != null) {
            		saveButton.setEnabled(hasChanges(s + telephoneField.getText().toString() +
    	        			emailField.getText().toString()));
            	}
            	else {
            		saveButton.setEnabled(false);
            	}
            }
        });
        
        telephoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, 
              int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, 
                      int before, int count) 
            {
            	if (s != null) {
            		saveButton.setEnabled(hasChanges(mobileField.getText().toString() + s +
    	        			emailField.getText().toString()));
            	}
            	else {
            		saveButton.setEnabled(false);
            	}
            }
        });
        
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, 
              int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, 
                      int before, int count) 
            {
            	if (s != null) {
            		saveButton.setEnabled(hasChanges(mobileField.getText().toString() + 
    	        			telephoneField.getText().toString() + s));
            	}
            	else {
            		saveButton.setEnabled(false);
            	}
            }
        });
        
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, 
              int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, 
                      int before, int count) 
            {
            	// The name watcher passes only the other three fields, because hasChanges adds the
            	// name itself.
            	saveButton.setEnabled(hasChanges(mobileField.getText().toString() + 
            			telephoneField.getText().toString() + emailField.getText().toString()));
            }
        });
    }
    
	@Override
	public void onBackPressed() {
		if (saveButton.isEnabled()) {
    		confirmSave();
    	}
    	else {
    		super.onBackPressed();
    	}
	}
    
    private void confirmSave() {
    	// The listener is registered before the dialog is shown. Yes saves and keeps the activity
    	// open; no drops the edits by finishing.
    	DialogHelper.setConfirmListener(new ConfirmListener() {
			@Override
			public void onConfirm(boolean ok) {
				if (ok) {
					saveProfile(WebAPIAsync.deviceId);
				}
				else {
					finish();
				}
			}
		});
		
		DialogHelper.showDialog(context, context.getResources().getString(R.string.act_save_profile_alert) + 
				context.getResources().getString(R.string.act_qMark), context.getResources().getString(R.string.act_warning),
				context.getResources().getString(R.string.act_yes), context.getResources().getString(R.string.act_no));
    }
    
    // changes count only once the profile has finished loading
    private boolean hasChanges(String newValues) {
    	// The non-short-circuit & evaluates both sides, and the result is true only when the
    	// fields differ and loading is false. For example, a loaded name "abc" and mobile "123"
    	// give savedValues "abc123". Typing "4" into mobile gives "abc1234", which turns the
    	// button on, and deleting it again turns the button off.
    	return !this.savedValues.equals(nameField.getText().toString() + newValues) & !loading;
    }
    
    private void loadProfileAfterDelay() {
    	// Created on the UI thread in onCreate, so work posted to it from the worker runs there.
    	// The worker only sleeps one second before posting.
    	final Handler handler = new Handler();
    	new Thread(new Runnable() {
    	    @Override
    	    public void run() {
    	        try {
    	            Thread.sleep(1000);
    	        } catch (InterruptedException e) {
    	            e.printStackTrace();
    	        }

    	        handler.post(new Runnable() {
    	            @Override
    	            public void run() {
    	            	// Show progress dialog
    	            	WebServiceClient.showProgress(context);
    	            	
	            		loadProfile(WebAPIAsync.deviceId);
    	            }
    	        });
    	    }
    	}).start();
    }
    
    public void loadProfile(String deviceId) {
    	// Reset before the request. It is rebuilt only from an OK or HOLD reply.
    	savedValues = "";
    	
    	WebAPIAsync.appContext = context;
    	final String delimiter = context.getResources().getString(R.string.smstext_parser);
    	
    	// The user token holds the token key, "0", the operation name and the device info, joined
    	// by the smstext_parser delimiter. The operation token holds "1" and the device id.
    	String SMSToken1 = WebAPIAsync.tokenKey + delimiter + "0" + delimiter +
				"GetUserProfile" + delimiter + Crypto.getDeviceInfo(context);
    	String SMSToken2 = "1" + delimiter + deviceId;
    	
    	// Parameters
    	String[] parameters = new String[4];
    	// Four parameters go in a fixed order: session id, "UserID;" plus oid, then the two
    	// encrypted tokens, each prefixed by its name and a semicolon.
    	parameters[0] = WebServiceClient.sessionId;
    	parameters[1] = "UserID;" + WebAPIAsync.oid;
    	
    	// Execute
    	loading = true;
    	try {
    		// encrypt the param
    		parameters[2] =	"UserToken;" + Crypto.encrypt(SMSToken1, WebAPIAsync.decryptKey);
    		parameters[3] =	"OperationToken;" + Crypto.encrypt(SMSToken2, WebAPIAsync.decryptKey);
			new WebAPIAsync(new WebListener()
			{
				@Override
				public void onResult(String result2,String result) 
				{
					// Close progress
					WebServiceClient.dismissProgress();
					
					// split treats the delimiter as a regular expression and drops trailing empty
					// strings, so a reply that ends in empty fields comes back shorter and the
					// length checks skip those fields. The status in element 0 is compared after
					// toUpperCase. For example, "ok", "N", "M" joined by the delimiter has length
					// 3: it fills only name and mobile and sets savedValues to "NM".
					String[] op_result_handle = result.split(delimiter);
					if(op_result_handle[0].toUpperCase().equals("OK") || op_result_handle[0].toUpperCase().equals("HOLD"))
				 	{
						nameField.setText(op_result_handle[1]);
						mobileField.setText(op_result_handle[2]);
						savedValues = op_result_handle[1] + op_result_handle[2];
						if (op_result_handle.length > 3) {
							telephoneField.setText(op_result_handle[3]);
							savedValues += op_result_handle[3];
							if (op_result_handle.length > 4) {
								emailField.setText(op_result_handle[4]);
								savedValues += op_result_handle[4];
							}
						}
						
						// Cleared only after every setText call. Any other status leaves loading
						// true, so edits cannot enable save until a later load succeeds.
						loading = false;
				 	}
					
				}

				@Override
				public void onStart2(String key) {
				}

				@Override
				public void onCancel2() {
					// Close progress
					WebServiceClient.dismissProgress();
				}
	    }).execute(parameters);
    	}
		catch (Exception e1) {
			e1.printStackTrace();
		}
    }
    
    public void saveProfile(String deviceId) {
    	WebAPIAsync.appContext = context;
    	final String delimiter = context.getResources().getString(R.string.smstext_parser);
    	
    	String SMSToken1 = WebAPIAsync.tokenKey + delimiter + "0" + delimiter +
				"SetUserProfile" + delimiter + Crypto.getDeviceInfo(context);
    	// The operation token carries the four field values, joined by the delimiter, in name,
    	// mobile, telephone, email order.
    	String SMSToken2 = nameField.getText().toString() + delimiter + mobileField.getText().toString() + 
    			delimiter + telephoneField.getText().toString() + delimiter + 
    			emailField.getText().toString();
    	
    	// Parameters
    	String[] parameters = new String[4];
    	parameters[0] = WebServiceClient.sessionId;
    	parameters[1] = "UserID;" + WebAPIAsync.oid;
    	
    	// Execute
    	try {
    		// encrypt the param
    		parameters[2] =	"UserToken;" + Crypto.encrypt(SMSToken1, WebAPIAsync.decryptKey);
    		parameters[3] =	"OperationToken;" + Crypto.encrypt(SMSToken2, WebAPIAsync.decryptKey);
			new WebAPIAsync(new WebListener()
			{
				@Override
				public void onResult(String result2,String result) 
				{
					// Close progress
					WebServiceClient.dismissProgress();
					
					String[] op_result_handle = result.split(delimiter);
					if(op_result_handle[0].toUpperCase().equals("OK") || op_result_handle[0].toUpperCase().equals("HOLD"))
				 	{
						WebAPIAsync.showMessageDialog(sys_ProfileActivity.this,
                                context.getResources().getString(R.string.success_proc),
                                context.getResources().getString(R.string.act_succes));
						// savedValues becomes the values just sent, so hasChanges sees no
						// difference until the next edit.
						savedValues = nameField.getText().toString() + mobileField.getText().toString() + telephoneField.getText().toString() + 
				    			emailField.getText().toString();
			    		saveButton.setEnabled(false);
				 	}
					else {
						WebAPIAsync.showMessageDialog(sys_ProfileActivity.this,
								context.getResources().getString(R.string.fail_proc),
								context.getResources().getString(R.string.act_fail));
			    		// On any other status the button stays on, so leaving the screen still
			    		// prompts to save.
			    		saveButton.setEnabled(true);
					}
				}

				@Override
				public void onStart2(String key) {
				}

				@Override
				public void onCancel2() {
					// Close progress
					WebServiceClient.dismissProgress();
				}
	    }).execute(parameters);
    	}
		catch (Exception e1) {
			// Progress is dismissed here as well, covering an exception thrown before any listener
			// callback runs.
			WebServiceClient.dismissProgress();
			e1.printStackTrace();
		}
    }
}
