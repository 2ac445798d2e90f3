/*
 * Lets the user look up a recipient by user ID and then move an amount of their balance to that
 * recipient, either through an encrypted web request or by composing an SMS. The query button runs
 * validateInput(1) and then requestUserQuery, which builds a QueryUser token for sendQuery. The
 * transfer button runs validateInput(2) and confirmTransfer, whose confirmation sends a TransBal
 * token through sendTransfer. Both requests go through WebAPIAsync with this activity as listener,
 * and onResult parses the reply and updates the labels and the shared WebAPIAsync.balance.
 * setControlsEnabled moves the form between the lookup stage and the submit stage.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.ConfirmListener;
import app.util2.CurrencyFormatter;
import app.util2.DialogHelper;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util.WebServiceClient;

import sms.SmsHelper;

public class mgr_TransferActivity extends BaseActivity implements
		WebListener {
	private Context context;
	private EditText userIdField;
	private TextView usernameLabel;
	private TextView balanceLabel3;
	private EditText notesField;
	/**
	 * Holds the amount as text; validateInput and the text watcher parse it with
	 * Double.parseDouble.
	 */
	EditSpinner amountSpinner;
	private Button transferButton;
	private Button resetButton;
	private ImageButton queryButton;
	private WebAPIAsync asyncTask;
	private TextView amountTextLabel;
	/**
	 * Static, so whatever value is stored here before the activity is created is what onCreate
	 * puts in the toolbar.
	 */
	public static String title = "";
	private Button smsTransferButton;
	private TextView commNameLabel;

	/**
	 * Puts the form back into the lookup stage: the ID field is editable, while the amount, the
	 * notes and both transfer buttons are disabled. It then clears every field and gives the ID
	 * field focus with the soft keyboard.
	 */
	private void resetForm() {
		setControlsEnabled(true, false);
		userIdField.setText("");
		amountSpinner.setText("");
		usernameLabel.setText("");
		notesField.setText("");
		balanceLabel3.setText("");
		commNameLabel.setText("");
		InputMethodManager nImein = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		nImein.showSoftInput(userIdField, 0);
		userIdField.requestFocus();
	}

	/**
	 * Type 1 accepts a non-empty user ID with no spaces. Any other type checks the amount against
	 * the minimum system parameter (1000 if absent) and against the shared balance with commas
	 * removed. For example, with a minimum of 1000 and a balance of "12,500", 2000 passes and
	 * 15000 fails. An empty amount counts as 0. Text that is not a number makes parseDouble throw
	 * NumberFormatException, which is not caught here.
	 */
	private boolean validateInput(int validationType) {
		String message;
		String title;
		String uid = userIdField.getText().toString();
		String amount = amountSpinner.getText().toString();
		if (amount.trim().equals(""))
			amount = "0";
		if (validationType == 1) {
			if (uid.length() == 0 || uid.contains(" ")) {
				message = context.getResources().getString(
						R.string.act_incorrect_userid);
				title = context.getResources().getString(
						R.string.act_error);
			} else {
				return true;
			}
		} else {
			// Transfer validation
			String minimumBalance = WebServiceClient.repository
					.getSysParamOr("MinimumBalanceTransferAmount",
							"1000");
			Double minTransAmountValue = Double.parseDouble(minimumBalance);
			if (Double.parseDouble(amount) < minTransAmountValue) {
				// The transfer click handler disables this button before validating, so a rejected
				// amount must turn it back on.
				transferButton.setEnabled(true);
				message = context.getResources().getString(
						R.string.act_transfer_alert)
						.replace("XXXX", minimumBalance);
				title = context.getResources().getString(
						R.string.act_error);
			}		
			else if (Double.parseDouble(amount) > Double
					.parseDouble(WebAPIAsync.balance
							.replace(",", ""))) {
				transferButton.setEnabled(true);
				message = context.getResources().getString(
						R.string.act_wrong_balance);
				title = context.getResources().getString(
						R.string.act_fail);
			} else {
				return true;
			}
		}
		// Reached only when a check fails, using the message and title chosen above.
		WebAPIAsync.showMessageDialog(this, message, title);
		return false;
	}

	/**
	 * enableQuery governs only the ID field. enableSubmit governs both transfer buttons, the
	 * amount and the notes. The query and reset buttons are never touched.
	 */
	private void setControlsEnabled(boolean enableQuery, boolean enableSubmit) {
		userIdField.setEnabled(enableQuery);
		transferButton.setEnabled(enableSubmit);
		smsTransferButton.setEnabled(enableSubmit);
		amountSpinner.setEnabled(enableSubmit);
		notesField.setEnabled(enableSubmit);
	}

	/**
	 * The Handler is bound to the thread that calls this method. The worker sleeps 1 ms and then
	 * posts the request-building back to that thread, so the request is built after the current
	 * event has returned.
	 */
	private void requestUserQuery() {
		final Handler handler = new Handler();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						String parserStr = context.getResources().getString(
								R.string.smstext_parser);
						// The token is tokenKey, a placeholder, the operation name and the device
						// info, joined by the parser string. sendQuery swaps the placeholder for a
						// timestamp.
						String action = WebAPIAsync.tokenKey
								+ parserStr
								+ "*SEQUNCE*"
								+ parserStr
								+ "QueryUser" + parserStr + Crypto.getDeviceInfo(context);
						// For a query, the operation payload is only the typed user ID.
						String operatin = userIdField.getText().toString();
						sendQuery(WebAPIAsync.deviceId, action, operatin);
					}
				});
			}
		});
		t.start();
	}

	private void confirmTransfer(String title) {
		// The listener is registered before the dialog is shown, so the yes/no answer arrives
		// through onConfirm. Yes locks every control, shows progress and sends the transfer. No
		// unlocks the submit stage again but keeps the ID fixed.
		DialogHelper.setConfirmListener(new ConfirmListener() {
					@Override
					public void onConfirm(boolean confirm) {
						if (confirm) {
							WebAPIAsync.appContext = context;
							setControlsEnabled(false, false);
							WebServiceClient.showProgress(context);
							String parserStr = context.getResources()
									.getString(R.string.smstext_parser);
							String action = WebAPIAsync.tokenKey
									+ parserStr
									+ "*SEQUNCE*"
									+ parserStr
									+ "TransBal"
									+ parserStr  + Crypto.getDeviceInfo(context);
							// The payload is user ID, amount and notes, joined by the parser
							// string.
							String operatin = userIdField.getText().toString()
									+ parserStr
									+ amountSpinner.getText().toString()
									+ parserStr
									+ notesField.getText().toString();
							sendTransfer(WebAPIAsync.deviceId, action, operatin);
						} else {
							setControlsEnabled(false, true);
						}

					}
				});
		// Asks for confirmation, naming the typed amount and the recipient name that the last
		// lookup filled in.
		String message = "سوف يتم تحويل مبلغ "
				+ amountSpinner.getText().toString() + " ريال\n"
				+ "لـ" + " " + usernameLabel.getText().toString()
				+ "\n" + "هل تريد المتابعة؟";
		DialogHelper.showDialog(context,
				message + context.getResources().getString(R.string.act_qMark),
				context.getResources().getString(R.string.act_warning), context
						.getResources().getString(R.string.act_yes), context
						.getResources().getString(R.string.act_no));
	}

	/**
	 * Builds four request fields: the session id, the UserID entry, the encrypted token and the
	 * encrypted operation payload. The timestamp replaces the placeholder just before encryption.
	 * actionName is set to the session id, and onResult compares the reply's action name with that
	 * id plus "Response".
	 */
	public void sendQuery(String userId, String token, String info) {
		WebServiceClient.showProgress(context);
		String[] actions = new String[4];
		actions[0] = WebServiceClient.sessionId;
		actions[1] = "UserID;" + WebAPIAsync.oid;
		token = token.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
		try {
			actions[2] = "UserToken;" + Crypto.encrypt(token, WebAPIAsync.decryptKey);
			actions[3] = "OperationToken;" + Crypto.encrypt(info, WebAPIAsync.decryptKey);
			asyncTask = new WebAPIAsync(this);
			WebAPIAsync.actionName = actions[0];
			asyncTask.execute(actions);
		} catch (Exception e) {
			// If encryption or dispatch throws, the exception message is shown as a warning.
			e.printStackTrace();
			WebAPIAsync.showMessageDialog(this, e.getMessage(), context
					.getResources().getString(R.string.act_warning));
		}
	}
	@Override
	public void onStart2(String message) {
		
	}
	/**
	 * Same request layout as sendQuery, but it shows no progress itself; confirmTransfer has
	 * already done that.
	 */
	public void sendTransfer(String userId, String token, String info) {
		String[] actions = new String[4];
		actions[0] = WebServiceClient.sessionId;
		actions[1] = "UserID;" + WebAPIAsync.oid;
		token = token.replace("*SEQUNCE*",String.valueOf(WebAPIAsync.touchTimestamp()));
		try {
			actions[2] = "UserToken;" + Crypto.encrypt(token, WebAPIAsync.decryptKey);
			actions[3] = "OperationToken;" + Crypto.encrypt(info, WebAPIAsync.decryptKey);
			asyncTask = new WebAPIAsync(this);
			WebAPIAsync.actionName = actions[0];
			asyncTask.execute(actions);
		} catch (Exception e) {			
			e.printStackTrace();
			WebAPIAsync.showMessageDialog(this, e.getMessage(), context
					.getResources().getString(R.string.act_warning));
		}
	}

	@Override
	public void onResult(String actionName, String message) {
		WebServiceClient.dismissProgress();
		String parserStr = context.getResources().getString(
				R.string.smstext_parser);
		String[] messageParts = message.split(parserStr);
		String resultActionName = (WebServiceClient.sessionId + "Response").toUpperCase();
		String queryAction = "QueryUser".toUpperCase();
		String transferAction = "TransBal".toUpperCase();
		if (actionName.toUpperCase().equals(resultActionName)) {
			if (messageParts[0].toUpperCase().equals("OK") || messageParts[0].toUpperCase().equals("HOLD")) {
				if (messageParts[1].toUpperCase().equals(queryAction)) {
					// The caller's own balance is present only when the reply has more than four
					// parts.
					if (messageParts.length > 4){
						WebAPIAsync.balance = messageParts[4];
						balanceLabel.setText(context.getResources()
								.getString(R.string.lyt_balance_title)
								+ ": ("
								+ WebAPIAsync.balance + ")");
					}					
					amountSpinner.setText("");
					notesField.setText("");
					// For a query, part 2 is the recipient's name and part 3 their balance; part 6
					// is optional.
					usernameLabel.setText(messageParts[2]);
					balanceLabel3.setText(messageParts[3]);//Balance
					if(messageParts.length > 6)
						commNameLabel.setText(messageParts[6]);
				} else if (messageParts[1].toUpperCase().equals(transferAction)) {
					// For a transfer, part 2 is the caller's new balance, which is pushed into
					// every balance view.
					WebAPIAsync.balance = messageParts[2];
					balanceLabel.setText(context.getResources()
							.getString(R.string.lyt_balance_title)
							+ ": ("
							+ WebAPIAsync.balance + ")");
					MainActivity.refreshBalanceViews();
				    BaseActivity.refreshBalanceTexts();
					WebAPIAsync.showMessageDialog(this, context.getResources()
							.getString(R.string.success_proc), context
							.getResources().getString(R.string.act_succes));
					// Re-queries the same recipient so their balance shows the transfer. That
					// query's reply then reaches the end of this method and re-enables the submit
					// stage.
					requestUserQuery();
					setControlsEnabled(true, false);
					return;
				} else {
					// A successful reply for any other operation leaves the controls as they are.
					return;
				}
			} else {
				// With at least three parts the error reads "(part 1): part 2"; otherwise the raw
				// reply is shown.
				message = (messageParts.length >= 3) ?"(" + messageParts[1] + "): "+ messageParts[2]: message;
				WebAPIAsync.showMessageDialog(this, message, context
						.getResources().getString(R.string.act_fail));

			}
			// Reached after a successful query or any failure: the ID stays locked, and the
			// amount, notes and buttons open so the user can submit or retry.
			setControlsEnabled(false, true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_tab);
		context = this;
		TextView title_text = ((TextView) toolbar.findViewById(R.id.title_text));
		title_text.setText(mgr_TransferActivity.title);
		userIdField = ((EditText) findViewById(R.id.txt_user_id));
		usernameLabel = ((TextView) findViewById(R.id.lbl_username));
		balanceLabel3 = ((TextView) findViewById(R.id.lbl_userbal));
		notesField = ((EditText) findViewById(R.id.txt_notes));
		amountSpinner = ((EditSpinner) findViewById(R.id.txt_amount));
		amountTextLabel = ((TextView) findViewById(R.id.lbl_amounttext));		
		commNameLabel = ((TextView) findViewById(R.id.lbl_comm_name));
		transferButton = (Button) findViewById(R.id.btn_transfer);
		smsTransferButton = (Button) findViewById(R.id.btn_sms_transfer);
		resetButton = ((Button) findViewById(R.id.btn_reset));
		queryButton = ((ImageButton) findViewById(R.id.btn_query));
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetForm();
			}
		});
		queryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WebAPIAsync.hideKeyboard((Activity) context);
				if (validateInput(1)) {
					requestUserQuery();
				}
			}
		});
		transferButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				transferButton.setEnabled(false);
				WebAPIAsync.hideKeyboard((Activity) context);
				
				if (validateInput(2)) {
					confirmTransfer(mgr_TransferActivity.title);
				}
			}
		});
		
		smsTransferButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(validateInput(2)){
					smsTransferButton.setEnabled(false);
					// The SMS is '#'-separated: tokenKey, timestamp, the fixed fields 0 and 3,
					// user ID, amount and notes. It is sent unencrypted and needs no prior lookup.
					String smsText = WebAPIAsync.tokenKey + "#" + 
							WebAPIAsync.touchTimestamp() + "#0#3#" + 
							userIdField.getText().toString() + "#" +
							amountSpinner.getText().toString() + "#" +
							notesField.getText().toString();	
					SmsHelper.sendSms(context, smsText);
					// Re-enabled as soon as sendSms returns.
					smsTransferButton.setEnabled(true);
				}
			}
		});
		
		// When offline, the web transfer button is hidden and every input is enabled, so the SMS
		// path works without a lookup. When online, the form starts in the lookup stage.
		if (!(WebServiceClient.isActiveNetworkConnected(context))) {
			amountSpinner.setEnabled(true);
			amountSpinner.setFocusable(true);
			notesField.setEnabled(true);
			transferButton.setVisibility(View.GONE);
			smsTransferButton.setEnabled(true);
			setControlsEnabled(true, true);
		}
		else{
			transferButton.setVisibility(View.VISIBLE);
			smsTransferButton.setEnabled(true);
			setControlsEnabled(true, false);
		}
		
		ImageButton back_button = (ImageButton) toolbar.findViewById(R.id.btn_back);
		back_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish comes first and the slide animation is set right after, so it applies to
				// this exit.
				finish();
				overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);				
			}
		});
		
		amountSpinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {            	
            	// Shows the typed amount in Arabic words; clearing the field clears the label.
            	// Non-numeric text makes parseDouble throw.
            	if (s != null && !s.equals("") && s.length() != 0) {
            		Double amount = Double.parseDouble(s.toString());
            		amountTextLabel.setText(CurrencyFormatter.toArabicWords(amount));
				}
            	else{
            		amountTextLabel.setText("");
            	}
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
				
		// Shows the shared balance as it stands when the screen opens.
		balanceLabel.setText(context.getResources().getString(
				R.string.lyt_balance_title)
				+ ": (" + WebAPIAsync.balance + ")");
		
		// Falls back to 300 when the parameter is absent. In the hint, XXXX becomes this minimum
		// and YYYY becomes the currency name.
		String minimumBalance = WebServiceClient.repository
				.getSysParamOr("MinimumBalanceTransferAmount",
						"300");
		
		amountSpinner.setHint(context.getResources()
				.getString(R.string.lyt_transfer_amount_title).replace("XXXX", minimumBalance).replace("YYYY", context.getResources().getString(R.string.act_rial)));
		userIdField.requestFocus();
	}

	@Override
	public void onCancel2() {
		// Called when sending is cancelled, and reports that the SMS was not sent.
		Toast.makeText(context, context.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
	}
}
