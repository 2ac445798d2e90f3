/*
 * Collects a new user's details in a form, validates them, asks for confirmation and sends an
 * AddUser request through WebAPIAsync, then reports the server's reply. A click on the post button
 * runs validateInput. If that passes, confirmAddUser shows a yes/no dialog whose listener builds a
 * user token and an operation token and hands them to sendRequest, which encrypts both and starts
 * the async call. The reply arrives in onResult, which updates the shared WebAPIAsync.balance on
 * success or re-enables the form on failure. The form is disabled while a request is in flight,
 * and the chosen user type travels in the spinner's tag rather than its text.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import app.util.ResultCallback2;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import java.util.ArrayList;
import java.util.List;

public class mgr_UserActivity extends BaseActivity implements WebListener {
    private Context activityContext2;

    Toast feedbackToast;
    /**
     * Static, so whatever it holds when the activity is created becomes the toolbar title, and the
     * same value is passed as the action label in the confirmation dialog.
     */
    public static String pageTitle = "";
    private int counter = 0;

    /**
     * The four name parts joined with single spaces; it is rebuilt on each confirmation and sent
     * as one field of the operation token.
     */
    public String fullName;
    private EditText userIdField;
    private EditText firstNameField;
    private EditText secondNameField;
    private EditText thirdNameField;
    private EditText fourthNameField;
    private EditText userPasswordField;
    private EditText confirmPasswordField;
    private EditText userMobileField;
    private EditText openBalanceField;
    private EditText postFeesField;
    private EditText commNameField;
    private EditText userAddressField;

    private WebAPIAsync webApi;
    private Button resetButton;
    private Button postButton;
    /**
     * Its tag holds the selected user type id. "0" means no type has been chosen, and
     * validateInput rejects that value.
     */
    private EditSpinner userTypeSpinner;

    /**
     * Resets the form to its defaults: empty text, an opening balance of 1000, a fee of 0 and no
     * user type (tag "0").
     */
    private void clearFields() {

        userIdField.setText("");
        userPasswordField.setText("");
        firstNameField.setText("");
        secondNameField.setText("");
        thirdNameField.setText("");
        fourthNameField.setText("");
        confirmPasswordField.setText("");
        userMobileField.setText("");
        openBalanceField.setText("1000");
        postFeesField.setText("0");
        commNameField.setText("");
        userAddressField.setText("");
        // Validation checks the tag, not the visible text, and the tag is what gets sent, so both
        // must be reset.
        userTypeSpinner.setTag("0");
        userTypeSpinner.setText("");
        userMobileField.findFocus();
    }

    /**
     * Loads the three fixed user types into the spinner and records the chosen item's id in the
     * spinner tag.
     */
    private void setupUserTypeSpinner() {
        // The ids are not in list order: the second item has id "3" and the third has id "2". The
        // id, not the position, is what goes into the request.
        SpinnerItem item1 = new SpinnerItem("1", "وكيل");
        SpinnerItem item2 = new SpinnerItem("3", "موزع");
        SpinnerItem item3 = new SpinnerItem("2", "نقطة");
        List<SpinnerItem> items = new ArrayList<>();

        items.add(item1);
        items.add(item2);
        items.add(item3);
        WebServiceClient.database.fillSpinner(userTypeSpinner, items, activityContext2);

        // Starts with no type chosen, and setEditable(false) keeps the value to the listed items.
        userTypeSpinner.setTag("0");
        userTypeSpinner.setEditable(false);

        userTypeSpinner.setSelectionCallback(new ResultCallback2() {
            @Override
            public void accept(Object item) {

                // A null selection leaves an empty tag instead of an id.
                if (item != null) {
                    String id = ((SpinnerItem) item).getId();
                    userTypeSpinner.setTag(id);
                } else {
                    userTypeSpinner.setTag("");
                }
            }
        });

    }

    /**
     * Checks the form in a fixed order and stops at the first failure, showing an error dialog and
     * usually focusing the offending field. Returns true only when every check passes. Before
     * checking, it normalises the numeric fields in place.
     */
    private boolean validateInput() {

        String userId = userIdField.getText().toString();
        String openBalanceInput = openBalanceField.getText().toString();
        // An empty opening balance is written back as "0" to both the field and the local value,
        // so the later parseDouble calls get a number; for example "" becomes "0".
        openBalanceField.setText(openBalanceInput.equals("") ? "0" : openBalanceInput);
        openBalanceInput = openBalanceInput.trim().equals("") ? "0" : openBalanceInput;
        String userMobile = userMobileField.getText().toString();
        String postFees = postFeesField.getText().toString();
        String commName = commNameField.getText().toString();
        String userAddress = userAddressField.getText().toString();

        // The fee field gets the same defaulting, so an empty fee is both shown and sent as "0".
        postFeesField.setText(postFees.equals("") ? "0" : postFees);
        postFees = postFees.equals("") ? "0" : postFees;
        openBalanceInput = openBalanceInput.equals("") ? "0" : openBalanceInput;

        // Caps the fee shown in the field at 100. Because confirmAddUser reads the fee from the
        // field, the capped value is the one sent; for example "150" becomes "100".
        postFeesField.setText(Double.parseDouble(postFees) > 100 ? "100" : postFees);

        String userPassword = userPasswordField.getText().toString();
        String confirmedPassword = confirmPasswordField.getText().toString();
        // The minimum opening balance comes from a system parameter and falls back to "500" when
        // it is not set.
        String minBalance = WebServiceClient.repository.getSysParamOr("MinimumNewUserStartingBalance", "500");

        {
            if (userId.length() == 0 || userId.contains(" ")) {
                WebAPIAsync.showMessageDialog(
                        this, this.activityContext2.getResources().getString(R.string.act_incorrect_userid),
                        this.activityContext2.getResources().getString(R.string.act_error));
                userIdField.requestFocus();
            }else if (userTypeSpinner.getTag().toString().equals("0")) {
                WebAPIAsync.showMessageDialog(this, "يرجى تحديد نوع المستخدم", this.activityContext2.getResources().getString(R.string.act_error));
                userPasswordField.requestFocus();
            } else if (!userPassword.equals(confirmedPassword)) {
                WebAPIAsync.showMessageDialog(
                        this, this.activityContext2.getResources().getString(R.string.act_passworderror),
                        this.activityContext2.getResources().getString(R.string.act_error));
                userPasswordField.requestFocus();
            } else if (userMobile.length() < WebServiceClient.loadMobileLength()) {
                WebAPIAsync.showMessageDialog(this,
                        this.activityContext2.getResources().getString(R.string.act_wrong_phone),
                        this.activityContext2.getResources().getString(R.string.act_error));
                userMobileField.requestFocus();
            } else if (commName.equals("") || commName.length() < 2) {
                WebAPIAsync.showMessageDialog(this,
                        this.activityContext2.getResources().getString(R.string.act_incorrect_comm_name),
                        this.activityContext2.getResources().getString(R.string.act_error));
                commNameField.requestFocus();
            } else if (userAddress.equals("") || userAddress.length() < 2) {
                WebAPIAsync.showMessageDialog(this,
                        this.activityContext2.getResources().getString(R.string.act_user_adrs_wrong),
                        this.activityContext2.getResources().getString(R.string.act_error));
                userAddressField.requestFocus();
            } else if (Double.parseDouble(openBalanceInput) < Double.parseDouble(minBalance)) {
                WebAPIAsync.showMessageDialog(this,
                        this.activityContext2.getResources()
                                .getString(R.string.act_incorrect_opnBal)
                                .replace("XXXX", minBalance),
                        this.activityContext2.getResources().getString(R.string.act_error));
            } else if (Double.parseDouble(openBalanceInput) > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                // Reached when the opening balance exceeds the current balance in
                // WebAPIAsync.balance. Commas are stripped first, so "12,500" is compared as
                // 12500.
                WebAPIAsync.showMessageDialog(this,
                        this.activityContext2.getResources().getString(R.string.act_wrong_balance),
                        this.activityContext2.getResources().getString(R.string.act_fail));
            } else if (firstNameField.getText().toString().length() < 2 && firstNameField.getText().toString().equals("")) {
                // Reached when the first name is empty; the same test then runs for the second,
                // third and fourth name parts.
                WebAPIAsync.showMessageDialog(this,
                        this.activityContext2.getResources().getString(R.string.act_incorrect_name),
                        this.activityContext2.getResources().getString(R.string.act_error));
                firstNameField.requestFocus();
            } else if (secondNameField.getText().toString().length() < 2 && secondNameField.getText().toString().equals("")) {
                WebAPIAsync.showMessageDialog(this,
                        this.activityContext2.getResources().getString(R.string.act_incorrect_name),
                        this.activityContext2.getResources().getString(R.string.act_error));
                secondNameField.requestFocus();
            } else if (thirdNameField.getText().toString().length() < 2 && thirdNameField.getText().toString().equals("")) {
                WebAPIAsync.showMessageDialog(this,
                        this.activityContext2.getResources().getString(R.string.act_incorrect_name),
                        this.activityContext2.getResources().getString(R.string.act_error));
                thirdNameField.requestFocus();
            } else if (fourthNameField.getText().toString().length() < 2 && fourthNameField.getText().toString().equals("")) {
                WebAPIAsync.showMessageDialog(this,
                        this.activityContext2.getResources().getString(R.string.act_incorrect_name),
                        this.activityContext2.getResources().getString(R.string.act_error));
                fourthNameField.requestFocus();
            } else {
                return true;
            }
        }
        // Every failed branch falls through to here.
        return false;
    }

    /**
     * Toggles the fields and the post button together. The four name fields and the reset button
     * are not included.
     */
    private void setFormEnabled(boolean enabled) {
        userIdField.setEnabled(enabled);
        userPasswordField.setEnabled(enabled);
        confirmPasswordField.setEnabled(enabled);
        userMobileField.setEnabled(enabled);
        openBalanceField.setEnabled(enabled);
        postFeesField.setEnabled(enabled);
        commNameField.setEnabled(enabled);
        userTypeSpinner.setEnabled(enabled);
        userAddressField.setEnabled(enabled);
        postButton.setEnabled(enabled);
    }

    /**
     * Shows a yes/no dialog whose message includes actionLabel. On yes it assembles and sends the
     * AddUser request; on no it re-enables the form. The confirm listener is set before showDialog
     * is called.
     */
    private void confirmAddUser(String actionLabel) {                                                          //يأخذ عنوان العملية
        {
            DialogHelper.setConfirmListener(new ConfirmListener() {
                @Override
                public void onConfirm(boolean confirmed) {
                    if (confirmed) {
                        // Sets the shared context and locks the form before the request starts, so
                        // the fields cannot be edited while it is in flight.
                        WebAPIAsync.appContext = activityContext2;
                        setFormEnabled(false);
                        WebServiceClient.showProgress(activityContext2);
                        // The delimiter is a string resource, and onResult splits the reply on the
                        // same resource.
                        String delimiter = activityContext2.getResources().getString(R.string.smstext_parser);
                        fullName =
                                firstNameField.getText().toString() + " "                                        //اسم المستخدم
                                        + secondNameField.getText().toString() + " "
                                        + thirdNameField.getText().toString() + " "
                                        + fourthNameField.getText().toString();
                        // "*SEQUNCE*" is a placeholder that sendRequest replaces with
                        // WebAPIAsync.touchTimestamp() just before encryption.
                        String userToken = WebAPIAsync.tokenKey + delimiter + "*SEQUNCE*" + delimiter + "AddUser" + delimiter + Crypto.getDeviceInfo(activityContext2);
                        // The fee value fills two consecutive slots, and the user type slot
                        // carries the spinner tag (the type id), not the visible label.
                        String operationToken = userIdField.getText().toString() + delimiter                          //رقم المستخدم الجديد
                                + fullName + delimiter                                      //الاسم الرباعي
                                + userPasswordField.getText().toString() + delimiter        //الرقم السري
                                + userMobileField.getText().toString() + delimiter          //رقم الجوال
                                + postFeesField.getText().toString() + delimiter            //رسوم الارسال للجوال
                                + postFeesField.getText().toString() + delimiter            //رسوم الإرسال
                                + openBalanceField.getText().toString() + delimiter         //الرصيد الإفتتاحي
                                + userTypeSpinner.getTag().toString() + delimiter                 //نوع المستخدم
                                + commNameField.getText().toString() + delimiter            //اسم التجاري
                                + userAddressField.getText().toString();                    //العنوان
                        sendRequest(WebAPIAsync.deviceId, userToken, operationToken);
                    } else {
                        setFormEnabled(true);
                    }
                }
            });
            DialogHelper.showDialog(this.activityContext2,
                    this.activityContext2.getResources().getString(R.string.act_smsAlertMessage) + " " + actionLabel + this.activityContext2.getResources().getString(R.string.act_qMark),
                    this.activityContext2.getResources().getString(R.string.act_warning),
                    this.activityContext2.getResources().getString(R.string.act_yes),
                    this.activityContext2.getResources().getString(R.string.act_no));
        }
    }

    public void onBeforeSubmit() {

    }

    /**
     * Builds four request parameters: the session id as the action name, the user id, and the two
     * tokens, each encrypted with WebAPIAsync.decryptKey. It then starts a new WebAPIAsync whose
     * reply comes back through onResult.
     */
    public void sendRequest(String auth, String uToken, String oToken) {
        String[] params = null;
        params = new String[4];
        params[0] = WebServiceClient.sessionId;
        params[1] = "UserID" + ";" + WebAPIAsync.oid;
        // The placeholder gets a fresh timestamp at send time, not when the token was built.
        uToken = uToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            params[2] = "UserToken" + ";" + Crypto.encrypt(uToken, WebAPIAsync.decryptKey);
            params[3] = "OperationToken" + ";" + Crypto.encrypt(oToken, WebAPIAsync.decryptKey);
            this.webApi = new WebAPIAsync(this);
            // actionName is shared static state, so it is set to this request's action before
            // execute.
            WebAPIAsync.actionName = params[0];
            this.webApi.execute(params);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(this, e.getMessage(),
                    activityContext2.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Splits the reply on the token delimiter and acts only when the action name equals the
     * session id plus "Response", ignoring case. On OK or HOLD for AddUser, the third part becomes
     * the new shared balance, the label is refreshed, a success dialog appears and the post button
     * is disabled. On any other status the error is shown and the form re-enabled.
     */
    @Override
    public void onResult(String param, String result) {
        WebServiceClient.dismissProgress();
        String arr[] = result.split(activityContext2.getResources().getString(R.string.smstext_parser));

        String desAction = (WebServiceClient.sessionId + "Response").toUpperCase();
        if (param.toUpperCase().equals(desAction)) {

            if (arr[0].toUpperCase().equals("OK") || arr[0].toUpperCase().equals("HOLD")) {
                if (arr[1].toUpperCase().equals("AddUser".toUpperCase())) {
                    WebAPIAsync.balance = arr[2];
                    balanceLabel.setText(activityContext2.getResources().getString(R.string.lyt_balance_title)
                            + ": (" + WebAPIAsync.balance + ")");
                    WebAPIAsync.showMessageDialog(this,
                            activityContext2.getResources().getString(R.string.success_proc),
                            activityContext2.getResources().getString(R.string.act_succes));
                    postButton.setEnabled(false);
                }
            } else {
                // A failure reply with at least three parts is shown as "(code): message"; for
                // example, parts FAIL, 12, Bad id give "(12): Bad id". A shorter reply is shown
                // whole.
                if (arr.length >= 3)
                    WebAPIAsync.showMessageDialog(this,
                            "(" + arr[1] + "): " + arr[2], activityContext2.getResources().getString(R.string.act_fail));
                else
                    WebAPIAsync.showMessageDialog(this,
                            result, activityContext2.getResources().getString(R.string.act_fail));
                setFormEnabled(true);
            }
        }
    }

    @Override
    public void onStart2(String param) {
    }

    @Override
    public void onCancel2() {
        // Called when the request is cancelled, and it only shows a long toast.
        Toast.makeText(activityContext2, activityContext2.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }

    /**
     * Binds the form's views, wires the post, reset and back buttons, shows the current balance,
     * enables the form, fills the user type spinner and links the mobile field to the user id
     * field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_tab);
        activityContext2 = this;
        TextView title = (TextView) toolbar.findViewById(R.id.title_text);
        title.setText(pageTitle);
        userIdField = (EditText) findViewById(R.id.txt_userId);

        firstNameField = (EditText) findViewById(R.id.fst_name);
        secondNameField = (EditText) findViewById(R.id.scnd_name);
        thirdNameField = (EditText) findViewById(R.id.thrd_name);
        fourthNameField = (EditText) findViewById(R.id.frth_name);
        userPasswordField = (EditText) findViewById(R.id.txt_userPassword);
        confirmPasswordField = (EditText) findViewById(R.id.txt_confirmPWD);
        userMobileField = (EditText) findViewById(R.id.txt_userMobile);
        openBalanceField = (EditText) findViewById(R.id.txt_openBalance);
        postFeesField = (EditText) findViewById(R.id.txt_userpostFees);

        userTypeSpinner = (EditSpinner) findViewById(R.id.spnr_user_type);
        commNameField = (EditText) findViewById(R.id.txt_comm_name);
        userAddressField = (EditText) findViewById(R.id.txt_user_adrs);

        // This long hint toast appears at the top of the screen each time the activity is created.
        feedbackToast = Toast.makeText(activityContext2, "رمز المستخدم هو رقم المحمول", Toast.LENGTH_LONG);
        feedbackToast.setGravity(Gravity.TOP, 0, 0);
        feedbackToast.show();

        resetButton = (Button) findViewById(R.id.btn_reset);
        postButton = (Button) findViewById(R.id.btn_post);


        postButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // onBeforeSubmit is an empty hook called before validation.
                onBeforeSubmit();

                if (validateInput()) {
                    confirmAddUser(pageTitle);
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                clearFields();
            }
        });

        ImageButton backBtn = (ImageButton) toolbar.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Display outstanding balance
        balanceLabel.setText(activityContext2.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");

// Prepare form fields
        setFormEnabled(true);

        userIdField.findFocus();

        setupUserTypeSpinner();

        // The user id follows the mobile number
        userMobileField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each change to the mobile number overwrites the user id field with the full mobile
            // text. Any separate edit to the user id is therefore lost as soon as the mobile field
            // changes.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userIdField.setText(s.toString());
            }
        });
    }
}
