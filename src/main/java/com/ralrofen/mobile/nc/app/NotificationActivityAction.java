/*
 * Shows notifications from the web service, newest at the top, and offers copy, share and a detail
 * dialog for each one. If there are no pending rows, onResume calls fetchNotifications; after a
 * 500 ms pause that fills the static notifications list, and loadNotifications then makes
 * messageHandler prepend one row per entry and set the list back to null. pollRunnable checks that
 * static list every 5 seconds on pollHandler, so rows that other code adds later are drawn too.
 * closeScreen runs the close callback, stops polling, clears the table and finishes. onStop also
 * calls it, so leaving the screen closes it.
 */
package com.ralrofen.mobile.nc.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import app.util.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivityAction extends Activity {

    /**
     * Rows waiting to be drawn, each read as 0 id, 1 sender, 2 title, 3 text and 4 date.
     * messageHandler sets it to null once drawn, so null means nothing is pending, and onResume
     * then fetches.
     */
    public static List<String[]> notifications;
    Context context;
    public static boolean visible = false;
    /**
     * Recreated in each onResume and set to null by closeScreen.
     */
    public static Handler pollHandler;

    private TableLayout tableLayout;

    private String selectedIds = "";
    private String selectedId = "";
    private String[] selectedRow;

    private static CloseCallback closeCallback;

    // Shows pending notifications and reschedules itself every 5 seconds
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (notifications != null && notifications.size() > 0)
                    loadNotifications();

                // The catch sits outside the reschedule. Any exception, including a null
                // pollHandler after closeScreen, therefore ends the loop silently.
                pollHandler.postDelayed(this, 5000);
            } catch (Exception ignored) {
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void handleMessage(Message msg) {
            if (notifications != null) {
                try {
                    com.ralrofen.mobile.nc.app.web.WebAPIAsync.hideKeyboard((Activity) context);

                    // The table is never cleared here, so each batch adds to the rows already
                    // shown.
                    if (notifications.size() > 0) {
                        for (int i = 0; i < notifications.size(); i++) {

                            String[] notify = notifications.get(i);

                            selectedRow = notify;

                            View subview = View.inflate(context, R.layout.item_notify_action,
                                    null);

                            // Alternates two backgrounds by index inside this batch: i = 0, 2 and
                            // so on get the card style. The pattern restarts at 0 for every batch.
                            if (i % 2 == 0)
                                subview.setBackground(getResources().getDrawable(R.drawable.buttonstyle_card));
                            else
                                subview.setBackground(getResources().getDrawable(R.drawable.border_row_operation));

                            TextView txtMsgTitle = (TextView) subview
                                    .findViewById(R.id.txtMsgTitle);

                            TextView txtMsgDate = (TextView) subview
                                    .findViewById(R.id.txtMsgDate);

                            TextView txtMsgSender = (TextView) subview
                                    .findViewById(R.id.txtMsgSender);

                            final TextView messageText = (TextView) subview
                                    .findViewById(R.id.txtMsgText);
                            // Tags the row with the entry's own array, not a copy.
                            // rowClickListener reads it back for the dialog.
                            subview.setTag(selectedRow);

                            txtMsgSender.setText(getResources().getString(R.string.lyt_msg_sender_title) + " " + notify[1]);
                            txtMsgTitle.setText(notify[2]);
                            messageText.setText(notify[3]);
                            txtMsgDate.setText(getResources().getString(R.string.lyt_msg_date_title) + " " + notify[4]);

                            ImageView NotCopy = (ImageView) subview
                                    .findViewById(R.id.Notify_copy);
                            ImageView NotShare = (ImageView) subview
                                    .findViewById(R.id.Notify_share);

                            NotCopy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    // Copies the text currently shown in this row's message view,
                                    // which was set from notify[3].
                                    ClipData clip = ClipData.newPlainText("key", messageText.getText().toString());
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(getApplicationContext(), "Copied", Toast.LENGTH_SHORT).show();
                                }
                            });

                            NotShare.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, messageText.getText().toString());
                                    Intent shareIntent = Intent.createChooser(sendIntent, null);
                                    startActivity(shareIntent);
                                }
                            });

                            subview.setVerticalScrollBarEnabled(true);
                            subview.setClickable(true);
                            subview.setOnClickListener(rowClickListener);
                            // Inserting at index 0 puts later entries above earlier ones. For
                            // example, a batch A, B, C shows as C, B, A.
                            tableLayout.addView(subview, 0);
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
                // Marks the batch as drawn even after a failure, so polling does not draw it
                // twice. The next onResume will fetch again.
                notifications = null;

                tableLayout.refreshDrawableState();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.act_no_notification_alert),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedRow = (String[]) v.getTag();
            selectedId = selectedRow[0]; // selected entry ID

            // The confirm listener's body is empty, so the result of the dialog is ignored.
            DialogHelper
                    .setConfirmListener(new ConfirmListener() {
                        @Override
                        public void onConfirm(boolean confirm) {

                        }
                    });
            DialogHelper
                    .showDialog(
                            context,
                            Html.fromHtml(selectedRow[3] + "<br>") + getResources().getString(R.string.lyt_msg_sender_title) + selectedRow[1],
                            selectedRow[2],
                            context.getResources().getString(R.string.act_ok),
                            "");

        }
    };


    public static void setCloseCallback(CloseCallback _closeCallback) {
        closeCallback = _closeCallback;
    }

    /**
     * Back press followed by onStop can run this twice. The second run skips the already-null
     * pollHandler, but the close callback fires again.
     */
    private void closeScreen() {

        if (closeCallback != null)
            closeCallback.onClose();

        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler = null;
        }

        tableLayout.removeAllViews();

        finish();

    }

    private void schedulePolling() {
        // A delay of 0 makes the first check run as soon as the main looper reaches it, and later
        // checks come every 5 seconds.
        pollHandler.postDelayed(pollRunnable, 0);
    }

    private void fetchNotifications() {

        // Created on the calling UI thread, so the repository call and parsing run on the UI
        // thread after the worker's 500 ms sleep.
        final Handler loadHandler = new Handler() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void handleMessage(Message msg) {
                // The list is replaced before the fetch. An empty response therefore leaves a
                // non-null empty list, so polling draws nothing and onResume does not fetch again.
                notifications = new ArrayList<>();

                String tmpStr = WebServiceClient.repository.getNotifications();

                // A null or empty response shows the fixed toast text, and loadNotifications is
                // not called.
                if (tmpStr != null && !tmpStr.equals("")) {
                    String[][] operType = com.ralrofen.mobile.nc.app.web.WebAPIAsync
                            .ParseTable(tmpStr);

                    for (int i = 0; i < operType.length; i++) {
                        notifications.add(operType[i]);
                    }

                    loadNotifications();
                } else {
                    Toast.makeText(context,
                            "لا توجد اي اشعارات جديدة", Toast.LENGTH_LONG).show();
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                } catch (Exception ignored) {
                }
                loadHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void finish() {

        super.finish();

        // Clearing the flag here as well marks the screen hidden as soon as it finishes, before
        // onStop.
        NotificationActivityAction.visible = false;
    }

    protected void loadNotifications() {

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

    }

    // When the activity will start its visibility
    @Override
    protected void onResume() {
        super.onResume();

        // Check if activity will close
        if (getIntent().getBooleanExtra("EXIT", false)) {
            // Calls closeScreen rather than plain finish, so the callback runs and polling stops
            // too.
            closeScreen();
            return;
        }

        if (notifications == null)
            fetchNotifications();

        // A fresh Handler on each resume. schedulePolling depends on it being non-null.
        pollHandler = new Handler();
        schedulePolling();
    }

    // When the activity will start its visibility
    @Override
    public void onStart() {
        super.onStart();
        NotificationActivityAction.visible = true;
    }

    // When the activity will disappear
    @Override
    public void onStop() {
        super.onStop();
        NotificationActivityAction.visible = false;

        // Leaving the screen always closes it. Returning to it starts a new instance rather than
        // resuming this one.
        closeScreen();
    }
}
