/*
 * Builds a report request for incoming or outgoing transfers over a date range and shows the
 * returned HTML. The radio group sets transferType ("1" incoming, "2" outgoing) and shows or hides
 * the user-selection cards. A user picked in UsersList fills selectedUserId, and dates come back
 * from PickerDateActivity, with endDateSelected choosing the target field. The set-date button
 * joins the values with the separator text from R.string.smstext_parser into two tokens, and
 * sendTransferRequest posts them. All context work goes through the static
 * BaseActivity.activityContext rather than this.
 */
package com.ralrofen.mobile.nc.app.Reports;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.sim_store.UsersList;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import listeners.UserSelectListener;
import listeners.DatePickListener;

import app.util.AppHelper;
import app.util.WebServiceClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class InandOutTransferActivity extends BaseActivity {

    Button setDateButton;
    Button cancelButton;
    CheckBox allUsersCheckBox;
    TextView startDateView;
    TextView endDateView;
    TextView accountUserView;
    TextView titleView;
    RadioGroup transferGroup;
    CardView allUsersCard;
    CardView selectUserCard;

    RadioButton inRadio;
    RadioButton outRadio;

    private WebAPIAsync round;

    /**
     * True routes the next picked date to endDateView and false routes it to startDateView.
     */
    boolean endDateSelected = false;

    /**
     * Stays empty until a user is picked; an empty value still adds an empty last field to the
     * operation token.
     */
    private String selectedUserId = "";

    /**
     * Starts as "1" (incoming) to match the first case of the radio listener; operationCode is
     * never reassigned.
     */
    String transferType= "1";
    String operationCode= "1";

    /**
     * Launches the picker from the shared static context, with the request id stored in a static
     * field instead of an intent extra.
     */
    private void openDatePicker(int requestId) {
        PickerDateActivity.pickerMode = requestId;
        Intent i = new Intent(BaseActivity.activityContext,
                PickerDateActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseActivity.activityContext.startActivity(i);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_rep_activity);

        titleView = (TextView) findViewById(R.id.txt_oper_title);
        inRadio = (RadioButton) findViewById(R.id.rdo_in);
        outRadio = (RadioButton) findViewById(R.id.rdo_out);
        setDateButton = (Button) findViewById(R.id.setdate);
        cancelButton = (Button) findViewById(R.id.cancel);
        allUsersCheckBox = (CheckBox) findViewById(R.id.chk_allUser);
        accountUserView = (TextView) findViewById(R.id.AccUserId);
        startDateView = (TextView) findViewById(R.id.start_d);
        endDateView = (TextView) findViewById(R.id.End_d);
        // Both dates start as today, so a report can be requested without opening the picker.
        startDateView.setText(getCurrentDate());
        endDateView.setText(getCurrentDate());

        transferGroup = (RadioGroup) findViewById(R.id.trans_group);

        allUsersCard = (CardView) findViewById(R.id.all_users_card);
        selectUserCard = (CardView)findViewById(R.id.slect_userCard);

        transferGroup.setOnCheckedChangeListener(new RadioGroup.
                OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch(checkedId){
                    // Choosing incoming hides both user cards and clears the checkbox and the
                    // shown mobile number.
                    case R.id.rdo_in:
                        titleView.setText("التحويلات الواردة");
                        allUsersCard.setVisibility(View.GONE);
                        selectUserCard.setVisibility(View.GONE);
                        allUsersCheckBox.setChecked(false);
                        accountUserView.setText("");
                        transferType = "1";
                        break;
                    // Outgoing only shows the select-user card; the all-users card keeps whatever
                    // visibility it had.
                    case R.id.rdo_out:
                        titleView.setText("التحويلات الصادرة");
                        selectUserCard.setVisibility(View.VISIBLE);
                        transferType = "2";
                        break;

                }
            }
        });

        ImageButton btnback = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btnback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) toolbar.findViewById(R.id.title_text);
        // The toolbar title is copied once at creation, so later radio changes update only
        // titleView.
        title.setText(titleView.getText().toString());

        cancelButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tapping the user field opens UsersList; the choice comes back through the static
        // listener registered below.
        accountUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseActivity.activityContext,
                        UsersList.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseActivity.activityContext.startActivity(intent);

            }
        });

        // The mobile number is only displayed, while the user id is what goes into the request.
        UsersList.setListener(new UserSelectListener() {
            @Override
            public void onUserSelected(String userId, String mobileNo) {
                accountUserView.setText(mobileNo);
                selectedUserId = userId;
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDateSelected = true;
                openDatePicker(1);
            }
        });
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDateSelected = false;
                openDatePicker(1);
            }
        });

        PickerDateActivity.setListener(new DatePickListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onDatePicked(boolean cancelled, String value, int pickerMode) {
                if (pickerMode == 1) {
                    TextView d = !endDateSelected ? startDateView : endDateView;
                    d.setText(value);
                }
            }
        });

        setDateButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field separator comes from a string resource, so changing that resource
                // changes the wire format of both tokens.
                String divider =BaseActivity.activityContext.getResources().getString(R.string.smstext_parser);
                String startD = startDateView.getText().toString().replace("/", "-");
                String endD = endDateView.getText().toString().replace("/", "-");
                // Four fields: token key, timestamp, the fixed operation name FeedTotals, and
                // device info.
                String userToken = WebAPIAsync.tokenKey
                        + divider + WebAPIAsync.touchTimestamp()
                        + divider + "FeedTotals" + divider + Crypto.getDeviceInfo(BaseActivity.activityContext);

                // Ten fields: device id, start and end dates, a constant "1", transferType, two
                // empty fields, "0", operationCode and selectedUserId. Example with separator "#",
                // outgoing, no user picked: "<dev>#<from>#<to>#1#2###0#1#".
                String operationToken = WebAPIAsync.deviceId
                        + divider  + startD+ divider  + endD + divider + "1" + divider
                        + transferType + divider + "" + divider + "" + divider + "0" + divider + operationCode
                        +divider +selectedUserId;

                sendTransferRequest(userToken,operationToken);
            }
        });

    }

    /**
     * Parameters are laid out as in the account report: the session id, then "Key;value" pairs for
     * the user id and both tokens, each run through Crypto.encrypt with decryptKey.
     */
    public void sendTransferRequest(String userToken,String operationToken){

        try {
            WebServiceClient.showProgress(BaseActivity.activityContext);

            final String[] params = { WebServiceClient.sessionId,
                    "UserID;" + WebAPIAsync.oid,
                    "UserToken;"
                            + Crypto.encrypt(userToken, WebAPIAsync.decryptKey),
                    "OperationToken;"
                            + Crypto.encrypt(operationToken,
                            WebAPIAsync.decryptKey)
            };

            round = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String tag, String response) {

                    try {
                        WebServiceClient.dismissProgress();
                        response.split("#");

                        // Only a reply whose first three characters are "OK#" in any case counts
                        // as success; a shorter reply throws and is dropped by the empty catch.
                        String resultTag = response.substring(0, 3)
                                .toUpperCase();
                        if (resultTag.equals("OK#")) {
                            String html = response.substring(3);
                            // reportTitle is not assigned here, so the viewer keeps whatever
                            // static title was set last.
                            RepViewerActivity.ready = false;
                            RepViewerActivity.reportHtml = html;
                            Intent rp = new Intent(BaseActivity.activityContext,
                                    RepViewerActivity.class);
                            BaseActivity.activityContext.startActivity(rp);

                        } else {
                            // A failed reply is shown unchanged as a long toast.
                            Toast.makeText(BaseActivity.activityContext, response, Toast.LENGTH_LONG)
                                    .show();

                        }
                    } catch (Exception ex) {

                    }

                }

                @Override
                public void onStart2(String result) {

                }

                // Runs when the call is cancelled: it closes the progress dialog and toasts the
                // send-failure message.
                @Override
                public void onCancel2() {

                    WebServiceClient.dismissProgress();
                    Toast.makeText(BaseActivity.activityContext, BaseActivity.activityContext.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG)
                            .show();

                }
            });
            // The static action name is set to the session id before execute starts the call.
            WebAPIAsync.actionName = params[0];

            round.execute(params);
        } catch (Exception e) {
            // The dialog opened at the start is closed here because no callback will run once
            // parameter building has failed.
            WebServiceClient.dismissProgress();
            e.printStackTrace();

            Toast.makeText(BaseActivity.activityContext, e.getMessage(), Toast.LENGTH_LONG)
                    .show();

        }

    }

    /**
     * Formats today's date as yyyy/MM/dd with the default locale, then passes it through
     * AppHelper.normalize before it is returned.
     */
    public String getCurrentDate()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        String fd= df.format(c.getTime());
        fd= AppHelper.normalize(fd);
        return fd;
    }
}
