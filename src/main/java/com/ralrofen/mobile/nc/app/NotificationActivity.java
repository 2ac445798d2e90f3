/*
 * Shows a list of notifications that other code puts in the static notifications array, and
 * reports which ones the user ticked. onCreate and loadNotifications post an empty message from a
 * worker thread, and messageHandler rebuilds the table on the UI thread, one inflated row per
 * entry. Each checkbox adds or removes its row id in selectedIds. The back key and the close
 * button both call closeScreen, which passes that list to the static selectionCallback and
 * finishes the activity. The static visible flag is true between onStart and onStop.
 */
package com.ralrofen.mobile.nc.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.SessionManager;

public class NotificationActivity extends Activity {

    /**
     * Must be set before the activity loads. Each inner array is one row, read as 0 id, 1 sender,
     * 2 title, 3 text and 4 date. If it is null the handler shows the missing-data toast instead
     * of building rows.
     */
    public static String[][] notifications;
    Context context;
    private TableLayout tableLayout;
    /**
     * Comma-terminated id list. For example, ticking 12 then 7 gives "12,7,". It stays empty when
     * nothing is ticked and is passed unchanged to the callback.
     */
    private String selectedIds = "";
    private String selectedId = "";
    private String[] selectedRow;
    /**
     * Static, so it is shared by every instance and can be read without a reference to the
     * activity.
     */
    public static boolean visible = false;
    /**
     * closeScreen calls this without a null check, so setSelectionCallback has to run before the
     * user can close the screen.
     */
    private static NotificationCallback selectionCallback;

    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (notifications != null) {
                try {
                    com.ralrofen.mobile.nc.app.web.WebAPIAsync.hideKeyboard((Activity) context);
                    if (notifications.length > 0) {
                        // Clears old rows first, so a reload replaces the table instead of
                        // appending. An empty array skips this and keeps the previous rows.
                        tableLayout.removeAllViews();
                        for (int i = 0; i < notifications.length; i++) {
                            // Copies each entry, so every row view's tag holds its own array for
                            // rowClickListener to read back.
                            selectedRow = new String[notifications[i].length];

                            for (int j = 0; j < notifications[i].length; j++)
                                selectedRow[j] = notifications[i][j];

                            View subview = View.inflate(context, R.layout.item_notify,
                                    null);

                            TextView txtMsgTitle = (TextView) subview
                                    .findViewById(R.id.txtMsgTitle);

                            TextView txtMsgDate = (TextView) subview
                                    .findViewById(R.id.txtMsgDate);

                            TextView txtMsgSender = (TextView) subview
                                    .findViewById(R.id.txtMsgSender);

                            final TextView messageText = (TextView) subview
                                    .findViewById(R.id.txtMsgText);

                            final CheckBox ChkHide = (CheckBox) subview.findViewById(R.id.chk_hide);

                            subview.setTag(selectedRow);

                            txtMsgSender.setText(getResources().getString(R.string.lyt_msg_sender_title) + " " + notifications[i][1]);
                            txtMsgTitle.setText(notifications[i][2]);
                            messageText.setText(notifications[i][3]);
                            txtMsgDate.setText(getResources().getString(R.string.lyt_msg_date_title) + " " + notifications[i][4]);
                            // The checkbox carries the row id as its tag, so its listener needs no
                            // loop index.
                            ChkHide.setTag(notifications[i][0]);

                            // Keeps the ids of checked rows as a comma-separated list
                            ChkHide.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    boolean checked = ((CheckBox) v).isChecked();
                                    // Unticking removes the id. Ticking removes it first and then
                                    // appends it, so an id is never listed twice. For example,
                                    // "3,5," with 3 ticked again becomes "5,3,".
                                    if (!checked) {
                                        selectedIds = removeId(selectedIds, ChkHide.getTag().toString());
                                    } else {
                                        selectedIds = removeId(selectedIds, ChkHide.getTag().toString());
                                        selectedIds += ChkHide.getTag().toString() + ",";

                                    }
                                }
                            });

                            subview.setVerticalScrollBarEnabled(true);
                            subview.setClickable(true);
                            subview.setOnClickListener(rowClickListener);

                            tableLayout.addView(subview);
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }

                tableLayout.refreshDrawableState();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.db_misseddb),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Records the tapped row's array and id from the tag set while building.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedRow = (String[]) v.getTag();
            selectedId = selectedRow[0]; // selected entry ID
        }
    };

    /**
     * Adding a leading comma lets the first id match the ",id," pattern too, and substring(1) then
     * drops that comma. For example, "3,5," minus "3" becomes ",3,5," then ",5," and finally "5,".
     * An empty list stays "".
     */
    private String removeId(String ids, String id) {
        return ("," + ids).replace("," + id + ",", ",").substring(1);
    }

    private void closeScreen() {
        // The callback gets the list before finish, so the caller has the selection even if the
        // activity is torn down right after.
        selectionCallback.onSelected(selectedIds);
        finish();
    }

    public static void setSelectionCallback(NotificationCallback _selectionCallback) {
        selectionCallback = _selectionCallback;
    }

    protected void loadNotifications() {

        // The worker thread only sends the message. All view work happens in messageHandler on the
        // UI thread.
        new Thread() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        this.context = this;

        // An EXIT extra finishes the activity before any views are wired or loading starts.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        tableLayout = (TableLayout) findViewById(R.id.tableMessage);

        ImageButton backButton = findViewById(R.id.btn_close);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeScreen();
            }
        });

        loadNotifications();
    }

    // When the activity will start its visibility
    @Override
    protected void onResume() {

        super.onResume();
        // A null balance is taken as no session. The method logs out but does not return, so the
        // EXIT check below still runs.
        String strSessionPage = com.ralrofen.mobile.nc.app.web.WebAPIAsync.balance;

        // Check if session expired
        if (strSessionPage == null) {
            SessionManager.logout(context);
        }
        // Check if activity will close
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
    }

    // When the activity will start its visibility
    @Override
    public void onStart() {
        super.onStart();
        NotificationActivity.visible = true;
    }

    // When the activity will disappear
    @Override
    public void onStop() {
        super.onStop();
        NotificationActivity.visible = false;
    }
}
