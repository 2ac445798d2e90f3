/*
 * Shows a DatePicker and returns the chosen date as text to a static DatePickListener, tagged with
 * the static pickerMode set by the opener. The mode picks the output form: modes 1 and 4 give
 * "yyyy/MM/dd", and other modes give "MM/dd". Mode 1 also rejects a year after the current one.
 * Both pickerMode and the listener must be set before the activity starts.
 */
package com.ralrofen.mobile.nc.app.Reports;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import listeners.DatePickListener;

public class PickerDateActivity extends Activity {
    private DatePicker datePicker;
    private Context context;
    public static int pickerMode;
    private static DatePickListener listener;
    public static boolean visible;
    /**
     * Assigned in onCreate as today's date in "yyyyMMdd" form.
     */
    public static String todayKey;

    public static void setListener(DatePickListener listener) {
        PickerDateActivity.listener = listener;
    }

    /**
     * Reports to the listener and closes in one step, so a result is never delivered without
     * closing the screen.
     */
    private void deliverResult(boolean b, String result) {
        listener.onDatePicked(b, result, pickerMode);
        finish();
    }

    @Override
    public void onBackPressed() {
        deliverResult(false, "");
    }

    /**
     * The picker month is zero-based, so it is printed as getMonth() + 1, for example 0 becomes
     * "01". Mode 1 computes current year minus picked year, and a negative difference means a
     * future year. In that case a warning is shown and "" is returned, which the set button treats
     * as no result.
     */
    public String selectedDate() {
        StringBuilder selectedDate = new StringBuilder();
        String getTodayKey = app.util.AppHelper.normalize(String.format("%04d", this.datePicker.getYear())
                + String.format("%02d", this.datePicker.getMonth() + 1)
                + String.format("%02d", this.datePicker.getDayOfMonth()));
        switch (pickerMode) {
            case 1:
                selectedDate.append(this.datePicker.getYear() + "/");
                int diffYear = Integer.parseInt(currentYear()) - this.datePicker.getYear();
                if (diffYear < 0) {
                    WebAPIAsync.showMessageDialog(PickerDateActivity.this, context.getResources().getString(R.string.act_date_wrong), context.getResources().getString(R.string.Warning));
                    return "";
                }
                break;
            case 4:
                selectedDate.append(this.datePicker.getYear() + "/");
                break;
        }

        selectedDate.append(String.format("%02d", this.datePicker.getMonth() + 1) + "/");
        selectedDate.append(String.format("%02d", this.datePicker.getDayOfMonth()) + "");
        return app.util.AppHelper.normalize(selectedDate.toString());
    }

    public String currentYear() {
        Calendar cal = Calendar.getInstance(); // creates calendar
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy"); // creates a formatter that formats the date how we want
        return app.util.AppHelper.normalize(sdf.format(cal.getTime()));
    }

    public String currentDateKey() {
        Calendar cal = Calendar.getInstance(); // creates calendar
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); // creates a formatter that formats the date how we want
        return app.util.AppHelper.normalize(sdf.format(cal.getTime()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);
        context = this;
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        this.datePicker = findViewById(R.id.picker_date);
        Button btnChange = findViewById(R.id.btn_setdate);
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = selectedDate();
                // An empty result means validation failed, so the picker stays open.
                if (!result.equals("")) {
                    deliverResult(true, result);
                }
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

        todayKey = currentDateKey();

        WebAPIAsync.applyButtonFont(context, btnChange, "jzr.ttf", 14.5F);
        WebAPIAsync.applyButtonFont(context, btnCancel, "jzr.ttf", 14.5F);

        // In modes 1 and 2 the picker starts at the current year but keeps the month and day it
        // already shows.
        switch (pickerMode) {
            case 1:
            case 2:
                this.datePicker.init(Integer.parseInt(currentYear()) - 0, this.datePicker.getMonth(), this.datePicker.getDayOfMonth(), null);
                break;
        }

        final TextView dateLabel = findViewById(R.id.lbl_date);

        // The change listener is attached only on API 26 and above; on older devices the label
        // shows only the initial date.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    dateLabel.setText(selectedDate());
                }
            });
        }

        // Fills the label once, whatever the API level.
        dateLabel.setText(selectedDate());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
    }
}
