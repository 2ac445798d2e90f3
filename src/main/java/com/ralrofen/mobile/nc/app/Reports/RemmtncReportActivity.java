/*
 * Lets the user pick a date range and a transfer direction, then requests a transfer report from
 * the server and shows the returned HTML in RepViewerActivity. Both date fields start at today's
 * date. Tapping either field opens PickerDateActivity, and the shared date listener writes the
 * picked value into whichever field was tapped, as recorded in endDateSelected. The radio group
 * swaps the title and the transferType code. submitReport builds two separator-joined payloads,
 * encrypts them with WebAPIAsync.decryptKey, and runs a WebAPIAsync task whose listener either
 * hands the HTML to the viewer or shows the server text in a toast.
 */
package com.ralrofen.mobile.nc.app.Reports;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.util.AppHelper;
import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import listeners.DatePickListener;

public class RemmtncReportActivity extends BaseActivity {

    private WebAPIAsync webTask;
    TextView startDateView;
    TextView endDateView;
    TextView accountUserView;
    TextView titleView;
    Button setDateButton;
    Button cancelButton;
    RadioGroup transferGroup;
    RadioButton inRadio;
    RadioButton outRadio;
    CardView allUsersCard;
    CardView selectUserCard;

    /**
     * Request code passed to the date picker for both date fields; onDatePicked ignores any other
     * code, so the start and end fields are told apart only by endDateSelected.
     */
    int defaultRequestCode = 1;
    /**
     * Set by the click handlers just before the picker opens: true routes the picked date into
     * endDateView, false into startDateView.
     */
    boolean endDateSelected = false;
    private String unusedText = "";
    /**
     * Transfer-direction code sent in the operation payload; it starts at the value the incoming
     * radio button sets, and the radio listener switches it between "76" and "75".
     */
    String transferType = "76";
    /**
     * Last field of the operation payload; no code here changes it.
     */
    String operationCode = "1";

    /**
     * The intent carries no extras, so the request code reaches PickerDateActivity through its
     * static pickerMode field, which must be set before the activity starts.
     */
    private void openDatePicker(int requestCode) {
        PickerDateActivity.pickerMode = requestCode;
        Intent intent = new Intent(activityContext, PickerDateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_rep_activity);

        titleView = findViewById(R.id.txt_oper_title);
        titleView.setText("الحوالات المستلمة");

        inRadio = findViewById(R.id.rdo_in);
        inRadio.setText("المستلمة");
        outRadio = findViewById(R.id.rdo_out);
        outRadio.setText("المرسلة");
        setDateButton = findViewById(R.id.setdate);
        cancelButton = findViewById(R.id.cancel);
        startDateView = findViewById(R.id.start_d);
        endDateView = findViewById(R.id.End_d);
        // Both ends of the range default to today, so submitting without picking dates queries a
        // single day.
        startDateView.setText(currentDate());
        endDateView.setText(currentDate());
        accountUserView = findViewById(R.id.AccUserId);
        transferGroup = findViewById(R.id.trans_group);

        allUsersCard = findViewById(R.id.all_users_card);
        selectUserCard = findViewById(R.id.slect_userCard);

        // Both user-selection cards in the shared layout are hidden, and submitReport always sends
        // WebAPIAsync.deviceId as the account.
        allUsersCard.setVisibility(View.GONE);
        selectUserCard.setVisibility(View.GONE);

        //region ToolbarTitle
        ImageButton backBtn = toolbar.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleBar = toolbar.findViewById(R.id.title_text);
        // Copies the initial title into the toolbar once; later radio changes update titleView
        // only, not the toolbar.
        titleBar.setText(titleView.getText().toString());
        //endregion

        transferGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rdo_in:
                        titleView.setText("الحوالات المستلمة");
                        transferType = "76";
                        break;
                    case R.id.rdo_out:
                        titleView.setText("الحوالات المرسلة");
                        transferType = "75";
                        break;
                }

            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDateSelected = true;
                openDatePicker(defaultRequestCode);
            }
        });

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDateSelected = false;
                openDatePicker(defaultRequestCode);
            }
        });

        // Registers the listener in PickerDateActivity's static slot, replacing any listener set
        // earlier; onCancel leaves both fields unchanged.
        PickerDateActivity.setListener(new DatePickListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onDatePicked(boolean locationValid, String locationString, int requestCode) {
                if (requestCode == defaultRequestCode) {
                    TextView view = !endDateSelected ? startDateView : endDateView;
                    view.setText(locationString);
                }
            }

        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        setDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReport();
            }
        });
    }

    /**
     * Formats today as yyyy/MM/dd in the default locale and passes it through AppHelper.normalize;
     * submitReport later replaces each "/" with "-".
     */
    public String currentDate() {
        String result = null;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        result = sdf.format(cal.getTime());
        result = AppHelper.normalize(result);
        return result;
    }

    /**
     * Send report query to server
     */
    public void submitReport() {
        // The progress indicator opened here is closed on every exit path: the result callback,
        // the cancel callback and the catch block all call dismissProgress.
        WebServiceClient.showProgress(activityContext);
        String splitStr = activityContext.getResources().getString(R.string.smstext_parser);
        String startDate = startDateView.getText().toString().replace("/", "-");
        String endDate = endDateView.getText().toString().replace("/", "-");

        String userInfo = WebAPIAsync.tokenKey + splitStr + "*SEQUNCE*" + splitStr + "TRSearch" + splitStr + Crypto.getDeviceInfo(activityContext);
        // Fields in order: device id, start date, end date, the constant "1", two empty fields,
        // transferType and operationCode. The adjacent separators produce the empty fields, and
        // because the server reads fields by position, each slot must keep its place.
        String operInfo = WebAPIAsync.deviceId + splitStr + startDate + splitStr + endDate + splitStr + "1" + splitStr +
                splitStr + splitStr + transferType + splitStr + operationCode;

        String[] requestString;
        requestString = new String[4];
        // Slot 0, the session id, is also stored in the static WebAPIAsync.actionName just before
        // the task runs; slots 2 and 3 carry the encrypted tokens.
        requestString[0] = WebServiceClient.sessionId;
        requestString[1] = "UserID;" + WebAPIAsync.oid;

        // Fills the *SEQUNCE* placeholder with the value from WebAPIAsync.touchTimestamp() before
        // the payload is encrypted.
        userInfo = userInfo.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));

        try {
            requestString[2] = "UserToken;" + Crypto.encrypt(userInfo, WebAPIAsync.decryptKey);
            requestString[3] = "OperationToken;" + Crypto.encrypt(operInfo, WebAPIAsync.decryptKey);
            webTask = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String actionName, String actionResult) {
                    WebServiceClient.dismissProgress();
                    // A success reply starts with OK# in any letter case and has more than four
                    // characters; for example "ok#<table>" yields the HTML "<table>". Any other
                    // reply is shown to the user as it is.
                    if (actionResult.length() > 4 && actionResult.substring(0, 3).toUpperCase().equals("OK#")) {
                        String html = actionResult.substring(3);
                        // The viewer reads its content from static fields, so these must be set
                        // before startActivity; ready is reset to false along with the new HTML.
                        RepViewerActivity.ready = false;
                        RepViewerActivity.reportHtml = html;
                        Intent intent = new Intent(activityContext, RepViewerActivity.class);
                        activityContext.startActivity(intent);

                    } else {
                        Toast.makeText(activityContext, actionResult, Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onStart2(String actionName) {

                }
                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    Toast.makeText(activityContext, activityContext.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
                }
            });
            WebAPIAsync.actionName = requestString[0];
            webTask.execute(requestString);
        } catch (Exception e) {
            WebServiceClient.dismissProgress();
            e.printStackTrace();
            // Encryption or task-start failures land here and show the exception message in a
            // toast.
            Toast.makeText(activityContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


}
