/*
 * Collects search filters for a report: a date range, a transaction type, a status, a
 * deposit/deduction/all kind and a service number. It hands them to a static SearchListener that
 * the caller must register first. The two date fields start at today's date and are edited through
 * PickerDateActivity in mode 1. Before launching it, this screen registers its own
 * DatePickListener, and editingEndDate tells that callback which field to fill. Each spinner keeps
 * its selected item id in its view tag, and submitSearch reads those tags when the set button is
 * pressed.
 */
package com.ralrofen.mobile.nc.app.Reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.EditSpinner;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import app.util.AppHelper;
import app.util.ResultCallback2;
import app.util.SessionManager;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

import listeners.DatePickListener;
import listeners.SearchListener;

public class PickerActivity extends BaseActivity {
    /**
     * Static, so it outlives this instance; submitSearch and the cancel button call it with no
     * null check, so setListener must run before either is used.
     */
    private static SearchListener listener;
    private Context context;
    private RadioButton depositButton;
    private RadioButton deductionButton;
    private RadioButton allButton;
    private EditSpinner transactionSpinner;
    private EditSpinner statusSpinner;
    private EditText servNoField;
    /**
     * Hold text in "yyyy/MM/dd" form from currentDate or from the date picker's mode-1 output.
     */
    TextView startDate, endDate;
    /**
     * Empty means all kinds, "1" deposit, "2" deduction; the radio buttons set it and submitSearch
     * forwards it unchanged.
     */
    private String transactionKind = "";
    /**
     * Static, so it must be assigned before the activity is created; onCreate copies it into the
     * toolbar title.
     */
    static String title;
    private int pageSize = 5;
    /**
     * A positive value replaces whatever transaction the spinner holds when the search is
     * submitted.
     */
    private int overrideTransaction = 0;
    public static boolean visible;

    public static void setListener(SearchListener listener) {
        PickerActivity.listener = listener;
    }

    /**
     * The date strings arrive as "yyyy/MM/dd". They are parsed with slashes removed ("yyyyMMdd")
     * only to check the order. They are then forwarded with dashes ("yyyy-MM-dd"). A range whose
     * start is after its end only shows a warning and keeps the screen open. Otherwise the
     * listener gets the strings and the screen closes.
     */
    private void submitSearch(boolean b, String s1, String s2) {
        AppHelper helper = WebServiceClient.database;
        long startDate = helper.parseDate(s1.replace("/", ""), "yyyyMMdd");
        long endDate = helper.parseDate(s2.replace("/", ""), "yyyyMMdd");
        s1 = s1.replace("/", "-");
        s2 = s2.replace("/", "-");
        if (startDate > endDate) {
            WebAPIAsync.showMessageDialog(this, context.getResources().getString(R.string.incorrect_period_1), context.getResources().getString(R.string.act_warning));
        } else {
            // An empty tag means no choice was made, so no status or transaction filter applies.
            String statusCode = statusSpinner.getTag().toString();
            String transactionCode = transactionSpinner.getTag().toString();
            if (overrideTransaction > 0) {
                transactionCode = String.valueOf(overrideTransaction);
            }
            listener.onSearch(b, s1, servNoField.getText().toString(), transactionCode, statusCode, s2, transactionKind);
            finish();
        }
    }

    /**
     * Each spinner's tag mirrors its current selection: the SpinnerItem id, or an empty string
     * when the callback gets null. Any exception here is swallowed, leaving the spinners as far as
     * setup got.
     */
    private void initSpinners() {
        try {
            AppHelper helper = WebServiceClient.database;
            List<SpinnerItem> statusList = WebServiceClient.repository.getListItemsWithCategory("TRANSACTIONSTATUS");
            helper.fillSpinner(statusSpinner, statusList, context);
            statusSpinner.setTag("");
            statusSpinner.setEditable(false);

            statusSpinner.setSelectionCallback(new ResultCallback2() {
                @Override
                public void accept(Object result) {
                    if (result != null) {
                        SpinnerItem item = (SpinnerItem) result;
                        String value = item.getId();
                        statusSpinner.setTag(value);
                    } else {
                        statusSpinner.setTag("");
                    }
                }
            });

            transactionSpinner.setEditable(false);
            transactionSpinner.setTag("");
            List<SpinnerItem> transactionList = WebServiceClient.repository.getTransactionList();
            helper.fillSpinner(transactionSpinner, transactionList, context);

            transactionSpinner.setSelectionCallback(new ResultCallback2() {
                @Override
                public void accept(Object result) {
                    if (result != null) {
                        SpinnerItem item = (SpinnerItem) result;
                        String value = item.getId();
                        transactionSpinner.setTag(value);
                    } else {
                        transactionSpinner.setTag("");
                    }
                }
            });
            // Clears the tag again after the callback is attached, so the search starts with no
            // transaction filter.
            transactionSpinner.setTag("");

        } catch (Exception ex) {
            // spinner setup failures are ignored
        }
    }

    /**
     * The mode goes through a static field on PickerDateActivity because the intent carries no
     * extras.
     */
    private void openDatePicker(int m) {
        PickerDateActivity.pickerMode = m;
        Intent intent = new Intent(context, PickerDateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Set by the date field click handlers just before the picker opens, and read in onDatePicked
     * to decide which field receives the result.
     */
    boolean editingEndDate = false;

    @Override
    public void onBackPressed() {
        // Back does not cancel; it reports a search with the flag false and "0" for both dates.
        submitSearch(false, "0", "0");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        context = this;
        // An EXIT extra closes the screen before any views are wired.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        TextView titleBar = toolbar.findViewById(R.id.title_text);
        titleBar.setText(title);
        ImageButton back_button = toolbar.findViewById(R.id.btn_back);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        servNoField = findViewById(R.id.txt_servno);
        startDate = findViewById(R.id.start_date);
        endDate = findViewById(R.id.End_date);
        depositButton = findViewById(R.id.rdo_deposit);
        deductionButton = findViewById(R.id.rdo_deduction);
        allButton = findViewById(R.id.rdo_all);
        startDate.setText(currentDate());
        endDate.setText(currentDate());
        depositButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionKind = "1";
            }
        });
        deductionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionKind = "2";
            }
        });
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionKind = "";
            }
        });
        Button btnChange = findViewById(R.id.btn_setdate);
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch(true, startDate.getText().toString(), endDate.getText().toString());
            }
        });

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                finish();
            }
        });

        transactionSpinner = findViewById(R.id.spnr_transaction);
        statusSpinner = findViewById(R.id.spnr_trans_status);
        initSpinners();
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingEndDate = true;
                openDatePicker(1);
            }
        });
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingEndDate = false;
                openDatePicker(1);
            }
        });
        PickerDateActivity.setListener(new DatePickListener() {
            @Override
            public void onDatePicked(boolean b, String s, int m) {
                // Only mode-1 results are applied; this screen opens the picker only in that mode.
                if (m == 1) {
                    if (!editingEndDate)
                        startDate.setText(s);
                    else
                        endDate.setText(s);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing balance is treated as a lost session, so the user is logged out.
        if (WebAPIAsync.balance == null) {
            SessionManager.logout(context);
        }
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Static flag that other code can read to tell whether this screen is showing.
        visible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
    }

    public String currentDate() {
        Calendar cal = Calendar.getInstance(); // creates calendar
        // Uses slashes to match the format that submitSearch strips and replaces.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd"); // creates a formatter that formats the date how we want
        return app.util.AppHelper.normalize(sdf.format(cal.getTime()));
    }
}
