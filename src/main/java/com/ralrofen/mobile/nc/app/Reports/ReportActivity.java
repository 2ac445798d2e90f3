/*
 * Hub screen for the report features. Each card either starts another report screen after setting
 * that screen's static fields, or, for the detail report, opens PickerActivity, whose search
 * callback sends an encrypted report query and shows the returned HTML in RepViewerActivity. The
 * account being reported on lives in accountId: the UsersList selection listener fills it, the
 * reset button clears it, and when it is empty the device's own id (WebAPIAsync.deviceId) is used
 * instead. onCreate stores the activity in the static context field, and the helpers and listeners
 * start activities through it, so they rely on onCreate having run first.
 */
package com.ralrofen.mobile.nc.app.Reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.util.ActivityNavigator;
import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.sim_store.UsersList;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util2.DisplayMode;

import listeners.UserSelectListener;

import listeners.SearchListener;

public class ReportActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate; every intent built in this class uses it as the source.
     */
    public static Context context;
    private WebAPIAsync webTask;
    public static boolean visible = false;
    /**
     * Static toolbar title, read once in onCreate, so it must be assigned before the activity is
     * created.
     */
    public static String reportTitle;
    private String selectedUser;
    private TextView userNameView;
    private TextView accountView;
    private TextView typeView;
    private TextView titleView;
    /**
     * Account chosen through UsersList; empty means the device's own account. sendReportQuery and
     * the reports card write WebAPIAsync.deviceId back into this field when it is empty, so after
     * either runs, the total-report cards also receive that id until reset clears it.
     */
    private String accountId = "";
    /**
     * Title handed to RepViewerActivity when a query succeeds; the detail card and the reports
     * card set it.
     */
    private String viewerTitle;
    private String unusedText = "";
    private String titleText;


    /**
     * PickerActivity takes its title through a static field, which is set here before the activity
     * starts.
     */
    private void openDetailPicker() {
        Intent intent = new Intent(context, PickerActivity.class);
        PickerActivity.title = "التقرير التفصيلي";
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens the user list; the chosen account comes back through the UsersList listener registered
     * in onCreate.
     */
    private void openUsers(String usage) {
        Intent intent = new Intent(context, UsersList.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Passes the filter and extra parameters through PaymentOperActivity's static fields, which
     * must be set before the activity is started.
     */
    public void openPaymentOperations(DisplayMode filter, String extraParams) {
        PaymentOperActivity.extraParams = extraParams;
        PaymentOperActivity.paymentFilter = filter;
        Intent intent = new Intent(context, PaymentOperActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Send report query to server
     */
    public void sendReportQuery(String reportType, String transferType, String operationCode, String startDate, String endDate, String userAccountId) {
        // Runs from the PickerActivity search callback; the result and cancel callbacks close the
        // progress indicator shown here.
        WebServiceClient.showProgress(context);
        String splitStr = context.getResources().getString(R.string.smstext_parser);
        accountId = accountId.equals("") ? WebAPIAsync.deviceId : accountId;
        String userInfo = WebAPIAsync.tokenKey + splitStr + "*SEQUNCE*" + splitStr + "TRSearch" + splitStr + Crypto.getDeviceInfo(context);
        // Fields in order: account, report type, end date, start date, selected user account,
        // transfer type and operation code. End comes before start in this payload, and the server
        // reads fields by position, so the order must stay fixed.
        String operInfo = accountId + splitStr + reportType + splitStr + endDate + splitStr + startDate + splitStr + userAccountId + splitStr + transferType + splitStr + operationCode;
        String[] requestString;
        requestString = new String[4];
        requestString[0] = WebServiceClient.sessionId;
        requestString[1] = "UserID;" + WebAPIAsync.oid;

        // Fills the sequence placeholder with the value from WebAPIAsync.touchTimestamp() before
        // encryption.
        userInfo = userInfo.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));

        try {
            requestString[2] = "UserToken;" + Crypto.encrypt(userInfo, WebAPIAsync.decryptKey);
            requestString[3] = "OperationToken;" + Crypto.encrypt(operInfo, WebAPIAsync.decryptKey);
            webTask = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String actionName, String actionResult) {
                    WebServiceClient.dismissProgress();
                    // Success needs an OK# prefix in any letter case and more than four
                    // characters; the text after the prefix is the report HTML. Anything else is
                    // shown in a failure dialog.
                    if (actionResult.length() > 4 && actionResult.substring(0, 3).toUpperCase().equals("OK#")) {
                        String html = actionResult.substring(3);
                        RepViewerActivity.ready = false;
                        RepViewerActivity.reportHtml = html;
                        // viewerTitle comes from the card that opened the picker, so the viewer
                        // shows that card's report name.
                        RepViewerActivity.reportTitle = viewerTitle;
                        Intent intent = new Intent(context, RepViewerActivity.class);
                        context.startActivity(intent);

                    } else {
                        WebAPIAsync.showMessageDialog(ReportActivity.this, actionResult, context.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void onStart2(String actionName) {

                }

                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(ReportActivity.this, context.getResources().getString(R.string.act_smssendfail), context.getResources().getString(R.string.act_fail));
                }
            });
            // Slot 0, the session id, is also stored in the static WebAPIAsync.actionName before
            // the task runs.
            WebAPIAsync.actionName = requestString[0];
            webTask.execute(requestString);
        } catch (Exception e) {
            e.printStackTrace();
            // Encryption or task-start failures show the exception message in a warning dialog.
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ActivityNavigator.secondActivityKey picks the layout: "1" selects activity_report and
        // any other value selects activity_report_mutrb. Both layouts must define every view id
        // looked up below.
        setContentView(ActivityNavigator.secondActivityKey.equals("1") ? R.layout.activity_report : R.layout.activity_report_mutrb);

        // Must be assigned before any listener below runs, because they all start activities
        // through it.
        context = this;

        // An intent carrying EXIT=true closes the screen.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        //region ToolbarTitle
        titleView = toolbar.findViewById(R.id.title_text);
        titleView.setText(reportTitle);
        ImageButton toolbarBackBtn = toolbar.findViewById(R.id.btn_back);
        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        //endregion

        Button resetBtn = findViewById(R.id.reset);
        // Clears the shown user and sets accountId back to empty, so later reports fall back to
        // the device's own account.
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userNameView.setText("");
                typeView.setText("");
                accountView.setText("");
                accountId = "";
            }
        });

        CardView totalRepBtn = findViewById(R.id.btn_total_rep);
        totalRepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TotalPaymentActivity.class);
                // The total, commission, received-difference and collections cards all open
                // TotalPaymentActivity. They differ only in the static title, account prefix and
                // report type string they assign before starting it.
                TotalPaymentActivity.reportTitle = getString(R.string.lyt_report_total_title);
                TotalPaymentActivity.operationPrefix = accountId;
                TotalPaymentActivity.reportType = "TRTotals";
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        CardView commissionRepBtn = findViewById(R.id.btn_commission_rep);
        commissionRepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TotalPaymentActivity.class);
                TotalPaymentActivity.reportTitle = "تقرير العمولة";
                TotalPaymentActivity.operationPrefix = accountId;
                TotalPaymentActivity.reportType = "CommissionTotals";
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        CardView recievedDiffBtn = findViewById(R.id.btn_received_amount_rep);
        recievedDiffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TotalPaymentActivity.class);
                TotalPaymentActivity.reportTitle = "تقرير الحصالة";
                TotalPaymentActivity.operationPrefix = accountId;
                TotalPaymentActivity.reportType = "RecivedDiffTotals";
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        CardView detailRepBtn = findViewById(R.id.btn_detail_rep);
        detailRepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleText = getString(R.string.lyt_report_details_title);
                viewerTitle = getString(R.string.lyt_report_details_title);
                // Opening the picker is posted to the message queue of balanceLabel, so it runs
                // after this click handler returns.
                balanceLabel.post(new Runnable() {
                    @Override
                    public void run() {
                        openDetailPicker();
                    }
                });
            }
        });

        CardView rep = findViewById(R.id.btn_reports);
        rep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleText = getString(R.string.detailsofreports);
                viewerTitle = getString(R.string.detailsofreports);
                balanceLabel.post(new Runnable() {
                    @Override
                    public void run() {

                        // Falls back to the device's own id and writes it into accountId before
                        // passing it to AccountRepActivity through its static fields.
                        accountId = accountId.equals("") ? WebAPIAsync.deviceId : accountId;
                        AccountRepActivity.accountId = accountId;
                        AccountRepActivity.titleText = getString(R.string.detailsofreports);
                        Intent intent = new Intent(context, AccountRepActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);


                    }
                });
            }
        });


        CardView inandOutTransBtn = findViewById(R.id.btn_in_out_trans);
        inandOutTransBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, InandOutTransferActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        CardView remmtncRepBtn = findViewById(R.id.btn_remm_rep);
        remmtncRepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RemmtncReportActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        CardView AllPayBtn = findViewById(R.id.all_pay_card);
        AllPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TotalPaymentActivity.class);
                TotalPaymentActivity.reportTitle = "اجمالي التحصيلات";
                TotalPaymentActivity.operationPrefix = accountId;
                TotalPaymentActivity.reportType = "CollectTotals";
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });


        CardView payRepBtn = findViewById(R.id.pay_rep_card);
        payRepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens payment operations with no display filter and the extra parameter "1".
                openPaymentOperations(DisplayMode.none, "1");
            }
        });

        // Replaces any listener PickerActivity held, and only a valid search runs a query.
        // Arguments map by position: locationString becomes the report type, txt01 the transfer
        // type, txt02 the operation code, txt03 the start date, txt04 the end date and txt05 the
        // selected user account.
        PickerActivity.setListener(new SearchListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSearch(boolean locationValid, String locationString, String txt01, String txt02, String txt03, String txt04, String txt05) {
                if (locationValid) {
                    selectedUser = locationString;
                    sendReportQuery(locationString, txt01, txt02, txt03, txt04, txt05);
                }

            }

        });
        accountView = findViewById(R.id.txt_user_account);
        typeView = findViewById(R.id.txt_user_type);
        userNameView = findViewById(R.id.txt_user_name);
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUsers(titleView.getText().toString());
            }
        });
        Button usersBtn = findViewById(R.id.btn_users);
        usersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUsers(titleView.getText().toString());
            }
        });
        // The selected account replaces accountId and is shown in the account and name views;
        // typeView is left as it is.
        UsersList.setListener(new UserSelectListener() {
            @Override
            public void onUserSelected(String accountId, String accountName) {
                ReportActivity.this.accountId = accountId;
                accountView.setText(accountId);
                userNameView.setText(accountName);
            }
        });

        // The name view is enabled only in the branch where WebAPIAsync.menuTable has been loaded.
        if (WebAPIAsync.menuTable == null)
        {
            usersBtn.setEnabled(false);
        } else {
            usersBtn.setEnabled(true);
            userNameView.setEnabled(true);
        }
        usersBtn.setEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the static visible flag when the screen stops.
        visible = false;
    }
}
