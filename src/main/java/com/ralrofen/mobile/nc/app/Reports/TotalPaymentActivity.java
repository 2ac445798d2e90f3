/*
 * Lets the user choose a date range, a service type and, for the "TRTotals" report only, a deposit
 * or deduction filter, then requests the report from a web API and opens the returned HTML in
 * RepViewerActivity. The static reportType and reportTitle must be set before the activity starts,
 * because onCreate reads both of them. Dates come from PickerDateActivity through a static
 * listener, and pickingEndDate decides which view gets each date. The selected service key is kept
 * in the spinner's tag and the filter in depositFilter until submitReport packs them into two
 * encrypted tokens.
 */
package com.ralrofen.mobile.nc.app.Reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.EditSpinner;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import listeners.DatePickListener;
import app.util.AppHelper;
import app.util.NcDatabaseHelper;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

public class TotalPaymentActivity extends BaseActivity {

    Context context;
    Button setDateButton;
    Button cancelButton;
    TextView startDateView;
    TextView endDateView;

    SegmentedGroup segmentedGroup;

    EditSpinner serviceTypeSpinner;
    /**
     * Must be non-null before onCreate runs; "TRTotals" changes filter visibility, the service
     * list source and the operation token layout.
     */
    static String reportType;

    static String reportTitle;
    private WebAPIAsync webTask;

    /**
     * Static, so once it is filled with the device id the value is kept for later instances of
     * this activity.
     */
    static String operationPrefix ="";
    // flag to know if we are picking end date or start date
    boolean pickingEndDate = false;
    /**
     * "1" for deposits, "2" for deductions, empty for all; only the TRTotals operation token
     * carries it.
     */
    private String depositFilter="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.total_payment_activity);

        context = TotalPaymentActivity.this;

        // Bind views
        startDateView = findViewById(R.id.start_date);
        endDateView = findViewById(R.id.End_date);

        // Both dates start at today in the yyyy/MM/dd form that getCurrentDate returns.
        startDateView.setText(this.getCurrentDate());
        endDateView.setText(this.getCurrentDate());

        serviceTypeSpinner = findViewById(R.id.ser_type);
        setDateButton = findViewById(R.id.setdate);
        cancelButton = findViewById(R.id.cancel);
        segmentedGroup = findViewById(R.id.segmented2);
        RadioButton repayment = findViewById(R.id.rdo_deposit);
        RadioButton deduction = findViewById(R.id.rdo_deduction);
        RadioButton rdoAll = findViewById(R.id.rdo_all);
        // ====== Filter: RadioButtons listeners ======
        repayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                depositFilter = "1";
            }
        });
        deduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                depositFilter = "2";
            }
        });
        rdoAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                depositFilter = "";
            }
        });
        // Title text
        TextView txtTitle = toolbar.findViewById(R.id.title_text);
        txtTitle.setText(reportTitle);
        // The filter group is shown only for TRTotals, because the filter goes into the request
        // only for that report.
        if (reportType.equals("TRTotals"))
        segmentedGroup.setVisibility(View.VISIBLE);
        else segmentedGroup.setVisibility(View.GONE);

        ImageButton btnBack = toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadServiceTypes();

        // Button clicks
        setDateButton.setOnClickListener(this::onSetDateClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

        // ====== Start/End date picker clicks ======
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickingEndDate = true;
                // Both views open the picker in mode 1; the flag set just before is what routes
                // the result to the right view.
                openDatePicker(1);
            }
        });

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickingEndDate = false;
                openDatePicker(1);
            }
        });

        // set listener
        PickerDateActivity.setListener(new DatePickListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onDatePicked(boolean bIsHijri, String strDate, int mode) {
                // Results from other picker modes are ignored here.
                if(mode==1) { //Date Pick mode
                    if (!pickingEndDate)
                        startDateView.setText(strDate);
                    else
                        endDateView.setText(strDate);
                }
            }
        });

    }
    private void loadServiceTypes() {
        try {
            final AppHelper dataHelper = WebServiceClient.database;
            final NcDatabaseHelper helper = WebServiceClient.repository;

            serviceTypeSpinner.setEditable(false);
            // An empty tag means no service is chosen; submitReport sends the tag as the service
            // key.
            serviceTypeSpinner.setTag("");

            // TRTotals lists every transaction type, and any other report lists only the types of
            // its own kind.
            List<SpinnerItem> items = (!(reportType.equals("TRTotals"))) ?
                    helper.getTransactionListByKind(reportType) :
                    helper.getTransactionList();

            dataHelper.fillSpinner(serviceTypeSpinner, items, context);

            serviceTypeSpinner.setSelectionCallback(this::onServiceSelected);
            // The tag is cleared again after filling, so the key stays empty until the selection
            // callback sets it.
            serviceTypeSpinner.setTag("");
        } catch (Exception ex) {
            // On any load failure a short fixed toast is shown and the spinner keeps no items.
            Toast.makeText(context, "يتم تحديث البيانات", Toast.LENGTH_SHORT).show();
        }
    }
    private void openDatePicker(int pickerMode) {
        // pickerMode is static and must be set before the picker starts so the picker can read it.
        PickerDateActivity.pickerMode = pickerMode;
        Intent intent = new Intent(this.context, PickerDateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }
    private void onServiceSelected(Object selectedItem) {
        if (selectedItem != null) {
            // Stores the chosen item's id as the service key; a null selection clears it back to
            // empty.
            String key = ((SpinnerItem) selectedItem).getId();
            serviceTypeSpinner.setTag(key);
        } else {
            serviceTypeSpinner.setTag("");
        }
    }

    private void onSetDateClicked(View view) {
        submitReport();
    }

    private void onCancelClicked(View view) {
        finish();
    }
    public String getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        String currentDate = dateFormat.format(calendar.getTime());
        // The formatted date goes through AppHelper.normalize before it is shown in the date
        // views.
        return AppHelper.normalize(currentDate);
    }

    public void submitReport() {
        // The progress shown here is dismissed on every exit: on the result, on cancel, or in the
        // catch block.
        WebServiceClient.showProgress(context);

        // Input Parameters
        String serviceKey = serviceTypeSpinner.getTag().toString();   // Transaction Sub Type Key
        // Turns yyyy/MM/dd into yyyy-MM-dd for the request.
        String startDate = startDateView.getText().toString().replace("/", "-");
        String endDate   = endDateView.getText().toString().replace("/", "-");
        // The delimiter from resources joins the fields inside both tokens.
        String delimiter = context.getResources().getString(R.string.smstext_parser);

        // Prepare params
        String[] params = new String[4];
        params[0] = WebServiceClient.sessionId;
        params[1] = "UserID;" + WebAPIAsync.oid;

        // Falls back to the device id only while the prefix is still empty.
        operationPrefix = (operationPrefix.equals(""))?  WebAPIAsync.deviceId :operationPrefix;
        // UserToken
        String encodedData;
        // Token key, timestamp, report type and device info are joined by the delimiter, then
        // encrypted with decryptKey below.
        String template = WebAPIAsync.tokenKey
                + delimiter + WebAPIAsync.touchTimestamp()
                + delimiter + reportType
                + delimiter + Crypto.getDeviceInfo(context);

        try {
            encodedData = "UserToken;" + Crypto.encrypt(template, WebAPIAsync.decryptKey);
            params[2] = encodedData;

            // OperationToken text
            String operationText;
            // TRTotals sends seven fields, e.g. prefix, start, end, "1", "2" for deductions, an
            // empty field and the key; other reports send eight fields with three empty ones and a
            // trailing "0".
            if (reportType.equals("TRTotals")) {
                operationText = operationPrefix + delimiter
                        + startDate + delimiter
                        + endDate + delimiter
                        + "1" + delimiter
                        + depositFilter + delimiter
                        + "" + delimiter
                        + serviceKey;
            } else {
                operationText = operationPrefix + delimiter
                        + startDate + delimiter
                        + endDate  + delimiter
                        + "" + delimiter
                        + ""  + delimiter
                        + ""  + delimiter
                        + serviceKey + delimiter
                        + "0";
            }

            encodedData = Crypto.encrypt(operationText, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + encodedData;

            // Call Web API
            webTask = new WebAPIAsync(new WebListener() {

                @Override
                public void onStart2(String result) {
                }

                @Override
                public void onResult(String apiName, String result) {
                    boolean flowCheck;
                    // The first three characters are compared, case-insensitively, with "OK#" to
                    // tell success from an error text.
                    String sCode = result.substring(0, 3);
                    flowCheck = sCode.toUpperCase().equals("OK#");

                    WebServiceClient.dismissProgress();

                    if (flowCheck) {
                        // Everything after "OK#" is handed over as HTML through static fields,
                        // with ready reset to false before the viewer opens.
                        String html = result.substring(3);
                        RepViewerActivity.ready = false;
                        RepViewerActivity.reportHtml = html;

                        Intent intent = new Intent(context, RepViewerActivity.class);
                        context.startActivity(intent);

                    } else {
                        // On failure the whole response text is shown as the message.
                        Toast.makeText(TotalPaymentActivity.this, result, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                }
            });

            // actionName is set to the session id before the task runs.
            WebAPIAsync.actionName = params[0];
            webTask.execute(params);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebServiceClient.dismissProgress();
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
