package com.ralrofen.mobile.nc.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

/**
 * Shows the static details array, one row per non-null value, each prefixed by its label.
 */
public class OperDetailsActivity extends AppCompatActivity {

    public static Context context;

    /**
     * Created on the UI thread, so loadDetails' worker only signals and the rows are built here.
     */
    private final Handler detailsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (details != null) {
                try {
                    if (details.length > 0) {
                        // Cleared only for a non-empty array; an empty one leaves the previous
                        // rows.
                        tableLayout.removeAllViews();
                        // labels are matched only to the non-null details
                        int Index = 0;
                        for (String detail : details) {
                            if (detail != null) {
                                View subview = View.inflate(context, R.layout.item_detail,
                                        null);

                                TextView txtItem = (TextView) subview
                                        .findViewById(R.id.txtItem);

                                // Index counts only shown rows, so details {"5", null, "A"} pair
                                // labels[0] with "5" and labels[1] with "A". More non-null details
                                // than the twelve labels throw and leave the rows added so far.
                                txtItem.setText(labels[Index] + " " + detail);

                                subview.setVerticalScrollBarEnabled(true);
                                subview.setClickable(true);

                                WebAPIAsync.applyTextFont(context, txtItem,
                                        "a1.ttf", 18f);

                                tableLayout.addView(subview);
                                Index++;
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }

                tableLayout.refreshDrawableState();
            } else {
                Toast.makeText(getApplicationContext(),
                        context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG)
                        .show();
            }
        }
    };
    public static String[] labels;
    /**
     * Read by the handler on every load; null shows the missing-data toast.
     */
    public static String[] details;
    public static TableLayout tableLayout;
    private Toolbar toolbar;
    private TextView titleView;
    private boolean isArabic = true;

    protected void loadDetails() {

        new Thread() {
            @Override
            public void run() {
                detailsHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        context = this;

        // Checked after the toolbar is set. Returning early skips the labels, the table and the
        // first load.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        // Rebuilt on each create in this order; the n-th non-null detail takes the n-th label.
        labels = new String[]{context.getResources().getString(R.string.lyt_opr_no), context.getResources().getString(R.string.lyt_opr_type_title),
                context.getResources().getString(R.string.lyt_opr_no_title), context.getResources().getString(R.string.lyt_opr_status_title),
                context.getResources().getString(R.string.lyt_opr_amount_title), context.getResources().getString(R.string.lyt_opr_calc),
                context.getResources().getString(R.string.lyt_opr_start_date),
                context.getResources().getString(R.string.lyt_opr_end_date),
                context.getResources().getString(R.string.lyt_opr_bal),
                "الفئة : ",
                "رد المزود : ",
                "ملاحظة :"};
        // True only when the isArabic resource is exactly "TRUE".
        isArabic = context.getResources().getString(R.string.isArabic).equals("TRUE");

        tableLayout = (TableLayout) findViewById(R.id.tableView);

        titleView = toolbar.findViewById(R.id.title_text);
        titleView.setText(context.getResources().getString(R.string.app_name));
        ((TextView) toolbar.findViewById(R.id.title_text)).setText(context.getResources().getString(R.string.act_oper_details));

        ImageButton home = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
        home.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton img_refresh_button = (ImageButton) toolbar.findViewById(R.id.action_bar_refresh);
        // Hidden, though its listener would reload the same static details.
        img_refresh_button.setVisibility(View.INVISIBLE);
        img_refresh_button.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                loadDetails();
            }
        });
        loadDetails();
    }

    // Called when the activity will start interacting with the user
    @Override
    protected void onResume() {

        super.onResume();
        String strSessionPage = com.ralrofen.mobile.nc.app.web.WebAPIAsync.balance;

        // Check if activity will close
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

    }

    // Called when the activity finish interacting with the user
    @Override
    public void onStop() {
        super.onStop();
    }
}
