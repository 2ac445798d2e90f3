/*
 * Collects a date range, a report type and a checkbox flag for an account statement, sends them as
 * two '#'-joined tokens to a web service, and hands a successful HTML reply to RepViewerActivity.
 * onCreate fills both date fields with today's date, registers the shared date-picker listener,
 * wires the search button through acc() and sets up the report-type spinner. Which field a picked
 * date lands in depends on endDatePicked, which is set just before PickerDateActivity is launched.
 * The account id and the toolbar title come from the static fields accountId and titleText, not
 * from the launching intent.
 */
package com.ralrofen.mobile.nc.app.Reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.mgr_TransferActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util.AppHelper;
import app.util.WebServiceClient;
import listeners.DatePickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AccountRepActivity extends BaseActivity {
    private Context context;
    /**
     * Static, so one value is shared by every instance of the screen; it becomes the first field
     * of the operation token.
     */
    public static String accountId;
    private WebAPIAsync round;
    private int RequestKey = 5;
    TextView startD;
    TextView endD;
    private int accNo = 0;
    private String tag="";
    /**
     * Stays null until the spinner listener runs; string concatenation would then put the text
     * "null" into the token's last field.
     */
    private String reportType;
    private String multiUsers="";
    private CheckBox expectedTransfers;

    private Spinner accountTypes;
    private String accType="";
    private String defaultAcc="";
    double amount = 0.0;

    /**
     * Must run after startD and endD are assigned, because the search handler reads their text
     * when clicked.
     */
    private void acc() {

        expectedTransfers = (CheckBox) this
                .findViewById(R.id.chk_pay_default);
        expectedTransfers.setOnClickListener(v -> onPayDefaultClick(v));

        Button b = (Button) this.findViewById(R.id.btn_search);
        b.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                String fromDate="";
                String toDate="";

                // Slashes from the displayed yyyy/MM/dd format become dashes, so the token carries
                // yyyy-MM-dd and no '/'.
                fromDate=startD.getText().toString().replace("/", "-");
                toDate=endD.getText().toString().replace("/", "-");


                Log.v("StartD", fromDate+"##"+toDate);

                // An empty multiUsers falls back to the device id; once set, it keeps that value
                // for later searches.
                multiUsers=multiUsers.equals("")?WebAPIAsync.deviceId:multiUsers;

                // Four '#'-separated fields: token key, timestamp, the fixed operation name
                // AccStat2, and device info.
                String userToken = WebAPIAsync.tokenKey + "#"
                        + WebAPIAsync.touchTimestamp() + "#AccStat2#"
                        + Crypto.getDeviceInfo(context);

                // Example: accountId "77", checkbox ticked and reportType "2" give
                // "77#<from>#<to>#1#2", with both dates in yyyy-MM-dd form.
                String operationToken = accountId + "#"
                        + fromDate + "#" + toDate + "#"
                        + (expectedTransfers.isChecked() ? "1" : "0") + "#"
                        + reportType;

                mgr_TransferActivity.title= context.getResources().getString(R.string.detailsofreports) ;
                sendAccountRequest(userToken,operationToken);

            }

        });



    }

    /**
     * True sends the next picked date to endD and false sends it to startD; each date field sets
     * it before opening the picker.
     */
    boolean endDatePicked = false;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_picker);

        context = this;
        // An intent with EXIT=true closes the screen right after the layout is set, before any
        // view is wired.
        if(getIntent().getBooleanExtra("EXIT", false)){
            finish();
            return;
        }

        TextView txt = (TextView) toolbar.findViewById(R.id.title_text);
        txt.setText(titleText);
        ImageButton btnback = (ImageButton)toolbar.findViewById(R.id.btn_back);
        btnback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        startD = (TextView) this.findViewById(R.id.start_d);
        endD = (TextView) this.findViewById(R.id.End_d);
        new PickerDateActivity();
        getCurrentDate();
        startD.setText(getCurrentDate());

        endD.setText(getCurrentDate());

        endD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                endDatePicked = true;
                openDatePicker(1);

            }
        });

        startD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                endDatePicked = false;
                openDatePicker(1);
            }
        });

        PickerDateActivity.setListener(new DatePickListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onDatePicked(boolean cancel, String selDate,int pickerMode) {
                // Only mode 1 is handled, which is the request id both date fields pass to
                // openDatePicker.
                if(pickerMode==1){
                    TextView d = !endDatePicked ? startD : endD;
                    d.setText(selDate);
                }
            }
        });

        acc();

        accountTypes = (Spinner) findViewById(R.id.spnr_accout_type);
        setupAccountTypeSpinner();


    }

    private void onPayDefaultClick(View v) {
        defaultAcc = expectedTransfers.isChecked() ? "1" : "0";
    }

    /**
     * The empty tag is set before the listener is attached, so the tag is already in place when
     * the first selection arrives.
     */
    private void setupAccountTypeSpinner () {

        accountTypes.setTag("");
        accountTypes.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {


                // Entries are matched by their display text, so the labels must stay exactly as
                // written here; text matching no case leaves reportType unchanged. The three
                // report labels map to the codes "1", "2" and "3".
                switch(((adapterView.getItemAtPosition(position).toString()))){

                    case "حدد نوع التقرير":
                        Toast.makeText(getApplicationContext(), "Forward Button is clicked", Toast.LENGTH_LONG)
                                .show();
                        // no break: the prompt entry also selects the first report type
                    case "تجميع بحسب العمليه":
                        reportType = "1";
                        Log.v("Tag",reportType);
                        break;
                    case "تفصيلي":
                        reportType = "2";
                        Log.v("Tag",reportType);
                        break;
                    case "تجميع بحسب اليوم":
                        reportType= "3";
                        Log.v("Tag",reportType);
                        break;

                }




            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    //end setting spinner
    private void openDatePicker(int requestId) {
        // The mode goes into a static field of PickerDateActivity rather than an intent extra.
        PickerDateActivity.pickerMode = requestId;
        Intent i = new Intent(this.context, PickerDateActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    /**
     * Formats today's date as yyyy/MM/dd with the device's default locale, then passes it through
     * AppHelper.normalize before it is returned.
     */
    public String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        String fd = df.format(c.getTime());
        fd = AppHelper.normalize(fd);
        return fd;
    }


    /**
     * Shows the progress dialog, then sends the session id followed by "Key;value" pairs for the
     * user id and both tokens. Each token is run through Crypto.encrypt with
     * WebAPIAsync.decryptKey.
     */
    public void sendAccountRequest(String userToken,String operationToken){

        try {
            WebServiceClient.showProgress(context);
            String[] params = { WebServiceClient.sessionId,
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

                        // A reply must begin with "OK#" in any letter case, and the rest is the
                        // report HTML. A reply shorter than three characters throws here and is
                        // dropped by the empty catch, after the dialog has already been dismissed.
                        String resultTag = response.substring(0, 3)
                                .toUpperCase();
                        if (resultTag.equals("OK#")) {
                            String html = response.substring(3);
                            // The report is passed through static fields of RepViewerActivity,
                            // with ready reset to false, and the screen is started after they are
                            // set.
                            RepViewerActivity.ready = false;
                            RepViewerActivity.reportHtml = html;
                            RepViewerActivity.reportTitle = "كشف الحساب";
                            Intent rp = new Intent(AccountRepActivity.this,
                                    RepViewerActivity.class);
                            startActivity(rp);
                            WebServiceClient.dismissProgress();

                        } else {
                            // Any reply that is not OK is shown unchanged as the dialog message.
                            WebAPIAsync.showMessageDialog(
                                    AccountRepActivity.this, response,
                                    getResources().getString(R.string.act_fail));
                        }
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onStart2(String result) {
                    Log.v("Whatshappen", result);
                }

                // Runs when the call is cancelled: it closes the progress dialog and shows the
                // send-failure message.
                @Override
                public void onCancel2() {

                    WebServiceClient.dismissProgress();
                    WebAPIAsync
                            .showMessageDialog(
                                    AccountRepActivity.this,
                                    getResources().getString(
                                            R.string.act_smssendfail),
                                    getResources().getString(
                                            R.string.act_fail));
                }
            });
            // The static action name is set to the session id (params[0]) before execute starts
            // the call.
            WebAPIAsync.actionName = params[0];

            round.execute(params);
        } catch (Exception e) {

            // Exceptions raised while building the parameters, such as from encryption, show their
            // message in a warning dialog.
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(AccountRepActivity.this,
                    e.getMessage(), getResources().getString(R.string.act_warning));


        }

    }




    /**
     * Read once in onCreate for the toolbar title, so it must be set before the screen is created.
     */
    public static String titleText="";
}
