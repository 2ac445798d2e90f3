/*
 * Asks the server to send a code for a device number and, when the server accepts, moves on to
 * ChangePass. A caller sets the static titleText, detailText, requestType and useCurrentUser
 * before launch. These pick the labels, whether the device field is locked, and which request the
 * submit button sends. Submit joins a payload with the smstext_parser delimiter and passes it to
 * sendCodeRequest for GETCODE or sendRegistrationCode for GETREGCODE. Each of these shows progress
 * and starts a WebAPIAsync task with this activity as listener. onResult splits the reply with the
 * same delimiter to decide between ChangePass and a warning dialog.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

public class RequstCode extends Activity implements WebListener {

    TextView moreInfoView;
    TextView titleView;
    TextView detailView;

    EditText deviceNumberInput;
    /**
     * Holds the last GETREGCODE payload built by the submit button.
     */
    String pendingRequest;
    /**
     * Filled from stored account data in onCreate when useCurrentUser is false, then overwritten
     * with the field text on every submit.
     */
    public String userId;
    Context context;

    LinearLayout usersLayout;
    Button submitButton;
    private RadioButton sameUserRadio;
    private RadioButton otherUserRadio;

    public static String titleText;
    public static String detailText;
    public static String requestType;
    /**
     * When true, the user-choice radios stay visible and the field is pre-filled with the device
     * serial. When false, the radios are hidden and the field is locked to the stored account id.
     */
    public static boolean useCurrentUser;


    /**
     * Required by WebListener; this screen does nothing when the task starts or is cancelled.
     */
    @Override
    public void onStart2(String result) {

    }

    @Override
    public void onCancel2() {

    }

    /**
     * The reply is a status followed by fields, all joined by the smstext_parser delimiter. The
     * status check ignores case, so "ok" and "Hold" both lead to ChangePass. For an error reply
     * such as ERROR<d>A<d>B, the split gives three parts and the dialog shows "AB".
     */
    @Override
    public void onResult(String fmode, String jsonRecords) {
        WebServiceClient.dismissProgress();
        String[] sepReturn = jsonRecords.split(context.getResources().getString(R.string.smstext_parser));

        String stat = sepReturn[0];
        if (stat.toUpperCase().equals("OK") || stat.toUpperCase().equals("HOLD")) {
            Intent intent = new Intent(context, ChangePass.class);
            intent.putExtra("userId", userId);
            intent.putExtra("reqName", requestType);
            // The device number is read from the field when the reply arrives, not when the
            // request was sent.
            intent.putExtra("DeviceNum", deviceNumberInput.getText().toString());

            // CLEAR_TOP plus finish leaves this screen out of the back stack once the code step
            // succeeds.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
            finish();

        } else {
            if (stat.toUpperCase().equals("ERROR")) {
                // Parts 1 and 2 are both read, so at least three parts are required. A shorter
                // error reply shows no dialog, and progress was already dismissed above.
                if (sepReturn.length > 2) {
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(RequstCode.this,
                            sepReturn[1] + sepReturn[2],
                            context.getResources().getString(R.string.act_warning));
                }
            }
        }
    }

    /**
     * The requestType argument carries the whole payload built by the caller. The server-side user
     * id comes from WebAPIAsync.oid rather than from the userId argument. Both the payload and the
     * userId argument are encrypted with WebAPIAsync.decryptKey and sent as token fields.
     */
    public void sendRegistrationCode(String userId, String requestType) {
        WebServiceClient.showProgress(context);

        AsyncTask<String, Integer, String> task;
        String[] params = {WebServiceClient.sessionId,
                "UserID;" + WebAPIAsync.oid,
                null, null};

        try {

            params[2] = "UserToken;" + Crypto.encrypt(requestType, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(userId, WebAPIAsync.decryptKey);

            task = new WebAPIAsync(RequstCode.this);

            // actionName is static on WebAPIAsync, so it is set from the first parameter just
            // before execute to tag this task's request.
            WebAPIAsync.actionName = params[0];
            task.execute(params);
        } catch (Exception e) {
            WebServiceClient.dismissProgress();
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(RequstCode.this,
                    e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Sends a plain user id and the company index from WebAPIAsync.defaultIndex under the action
     * name "Request". Only the payload is encrypted.
     */
    public void sendCodeRequest(String userId, String requestType) {
        WebServiceClient.showProgress(context);
        AsyncTask<String, Integer, String> task;
        String[] params = {"Request",
                "UserID;" + userId,
                "CompID;" + WebAPIAsync.defaultIndex,
                null};

        try {
            params[3] = "UserToken;" + Crypto.encrypt(requestType, "");

            task = new WebAPIAsync(RequstCode.this);

            WebAPIAsync.actionName = params[0];
            task.execute(params);
        } catch (Exception e) {
            WebServiceClient.dismissProgress();
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(RequstCode.this,
                    e.getMessage(), context.getResources().getString(R.string.act_warning));
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.requst_code_pass_lyout);
        context = RequstCode.this;

        moreInfoView = (TextView) findViewById(R.id.more_info);
        deviceNumberInput = (EditText) findViewById(R.id.txt_requst_Iduser);
        submitButton = (Button) findViewById(R.id.btn_submit);
        sameUserRadio = (RadioButton) findViewById(R.id.same_usr);
        otherUserRadio = (RadioButton) findViewById(R.id.othr_usr);
        usersLayout = (LinearLayout) findViewById(R.id.liner_users);

        // May return null. Index 0 is used as the account id and index 1 as a fallback token key
        // for GETREGCODE.
        String[] accountData = WebServiceClient.repository.getUserData("");

        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        titleView = findViewById(R.id.req_title);
        detailView = findViewById(R.id.req_detail);
        titleView.setText(titleText);
        detailView.setText(detailText);

        // With no stored account, the field keeps its layout state and userId stays unset until
        // submit reads the field.
        if (!useCurrentUser) {
            if (accountData != null) {
                deviceNumberInput.setEnabled(false);
                deviceNumberInput.setText(accountData[0]);
                userId = accountData[0];
            }

            usersLayout.setVisibility(View.GONE);
        } else {
            deviceNumberInput.setEnabled(false);
            deviceNumberInput.setText(Crypto.deviceSerial);
        }

        // Going back to "same user" hides the extra info and locks the field to this device's
        // serial again.
        sameUserRadio.setOnClickListener(new View.OnClickListener()
        {@Override public void onClick(View v) {
                moreInfoView.setVisibility(View.GONE);
                deviceNumberInput.setEnabled(false);
                deviceNumberInput.setText(Crypto.deviceSerial);
            }
        });

        // Clears and unlocks the field so another device number can be typed, and sets a fixed
        // hint text.
        otherUserRadio.setOnClickListener(new View.OnClickListener()
        {@Override public void onClick(View v) {
                moreInfoView.setVisibility(View.VISIBLE);
                deviceNumberInput.setText("");
                deviceNumberInput.setEnabled(true);
                deviceNumberInput.setFocusable(true);
                deviceNumberInput.setHint("ادخل رقم الجهاز");
            }
        });

        // Goes straight to ChangePass without contacting the server, and without the DeviceNum
        // extra that onResult adds.
        Button btn = (Button) findViewById(R.id.btn_chang_pass);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
                Intent intent = new Intent(context, ChangePass.class);
                intent.putExtra("userId", userId);
                intent.putExtra("reqName", requestType);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intent);
                finish();
            }
        });

        final Button btn_finish = (Button) findViewById(R.id.btn_finish);
        btn_finish.setOnClickListener(new View.OnClickListener()
        {@Override public void onClick(View v) {
                btn_finish.setEnabled(false);
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v) {
                // An empty field never reaches the server; it shows the incorrect-user-id error
                // instead.
                userId = deviceNumberInput.getText().toString();

                if (!userId.equals("")) {
                    try {

                        // WebAPIAsync keeps this static context for its later work, so it is set
                        // before either request is built.
                        WebAPIAsync.appContext = context;
                        String paramDelimiter = context.getResources().getString(R.string.smstext_parser);

                        // For example, the payload is GETCODE<d>version<d>device-info<d>player-id,
                        // where <d> is the smstext_parser string.
                        if (requestType.trim().equals("GETCODE")) {
                            String param = requestType + paramDelimiter
                                    + WebAPIAsync.getVersion() + paramDelimiter
                                    + Crypto.getDeviceInfo(context) + paramDelimiter
                                    + Crypto.playerId;

                            sendCodeRequest(userId, param);

                        } else if (requestType.trim().equals("GETREGCODE")) {
                            // WebAPIAsync.tokenKey is preferred, and the stored account token is
                            // used only when it is null.
                            String userTokenKey = WebAPIAsync.tokenKey;
                            if (userTokenKey == null)
                                userTokenKey = accountData[1];
                            // Joins token, a fresh timestamp, the request type and device info.
                            // The result is kept in pendingRequest as well as being sent.
                            pendingRequest = userTokenKey + paramDelimiter
                                    + WebAPIAsync.touchTimestamp() + paramDelimiter
                                    + requestType + paramDelimiter + Crypto.getDeviceInfo(context);

                            sendRegistrationCode(userId, pendingRequest);
                        }

                    } catch (Exception e) {
                        Log.v("EEError", e.getMessage());
                    }
                } else {
                    WebAPIAsync.showMessageDialog(RequstCode.this,
                            context.getResources().getString(R.string.act_incorrect_userid),
                            context.getResources().getString(R.string.act_error));
                }
            }
        });
    }

    /**
     * Closes this screen when the launching intent carries EXIT set to true, checked again every
     * time the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent.getBooleanExtra("EXIT", false))
            finish();
    }
}
