package com.ralrofen.mobile.nc.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.KeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ImageUtils;
import app.util.WebServiceClient;
import app.util2.DisplayMode;
import listeners.UserSelectListener;

import com.ralrofen.mobile.nc.app.sim_store.UsersList;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Also acts as the listener for the action sheet it opens in showOptions, so sheet callbacks
 * arrive in onActionSelected and onDismissed.
 */
public class OperationAppActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {
    /**
     * Parsed page from the last reply: one string array per operation, split on "!!" with one
     * extra trailing "0" field. It is null when the reply data was empty.
     */
    private String[][] rows;
    /**
     * Row of the card last tapped, or during rendering the copy of the row being built.
     * onActionSelected and onOptionsItemSelected read it, so a card must have been tapped first.
     */
    private String[] selectedRow;
    /**
     * Guards the scroll listener so one bottom-of-list event starts one page load; it is cleared
     * when a query reply arrives.
     */
    private boolean isLoading = false;
    /**
     * Set while the action sheet is open, and cleared when an action is picked or the sheet is
     * dismissed.
     */
    private boolean isDialogShowing = false;
    /**
     * Operation number (column 0) of the tapped row.
     */
    public String selectedOperationId;
    /**
     * Set to this activity in onCreate and used for resources, fonts, toasts and launching
     * activities. Being static, it points at the most recently created instance.
     */
    public static Context appContext;
    private ActionSheet optionsDialog;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Becomes true when a query reply carries a non-success status. loadNextPage does nothing
     * while it is set, and only the toolbar refresh clears it.
     */
    private boolean endReached = false;
    /**
     * Static title read in onCreate, so a caller must set it before starting this activity.
     */
    public static String pageTitle;
    private TextView titleView;
    private TextView userNameView;
    private TableLayout rowTable;
    private ImageButton refreshButton;
    private Toolbar toolbar;
    private FloatingActionButton refreshFab;
    /**
     * Paging cursor: the column 0 value of the last row parsed, sent inside the operation token.
     * Empty means start from the first page, and loadNextPage will not load while it is empty.
     */
    private String lastOperationNo = "";
    /**
     * orderId and companyId come from the launching intent's extras and are sent with every list
     * query.
     */
    private String orderId;
    private String companyId;
    /**
     * User whose operations are listed. It starts empty, is replaced with WebAPIAsync.deviceId
     * when blank, and is changed by the user picker callback.
     */
    private String userId = "";
    private WebAPIAsync currentTask;
    public static DisplayMode viewMode = DisplayMode.none;

    /**
     * Runs on the main thread after parseRows fills rows. It appends one inflated card per row to
     * rowTable without clearing the table first, so pages accumulate until a refresh empties it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler rowHandler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void handleMessage(Message msg) {
            // i serves first as the index when copying a row and later holds the drawable id of
            // the status icon.
            int i = 0;

            if (rows != null) {
                try {
                    if (rows.length > 0) {
                        // j counts rows rendered in this message so cards alternate between two
                        // backgrounds, with even positions getting buttonstyle_card.
                        int j = 0;
                        for (String[] row : rows) {
                            // Each card gets its own copy of the row as its tag, so later taps
                            // read the right data. After the loop, selectedRow is left pointing at
                            // the last row's copy.
                            selectedRow = new String[row.length];
                            i = 0;
                            for (String value : row) {
                                selectedRow[i] = value;
                                i++;
                            }

                            // The status text in column 4 is matched against fixed markers in
                            // order, and the first hit wins: one marker gives 1, the next 0, the
                            // next 3, and no match gives 2. Example: text holding only the second
                            // marker yields 0, which selects the red failure icon below.
                            int status;
                            if (row[4].contains("نجاح")) {
                                status = 1;
                            } else if (row[4].contains("فشل")) {
                                status = 0;
                            } else if (row[4].contains("استعادتها")) {
                                status = 3;
                            } else {
                                status = 2;
                            }

                            // This marker is checked after the chain, so it forces status 3 even
                            // when an earlier marker also matched.
                            if (row[4].contains("مسترجعة")) {
                                status = 3;
                            }

                            View linearLayout;

                            // Inflated without a parent; the card is attached to rowTable at the
                            // end of the loop body.
                            linearLayout = View.inflate(appContext, R.layout.item_opr_hanging, null);

                            TextView txtStatus = (TextView) linearLayout.findViewById(R.id.txt_opr_status);

                            linearLayout.setBackground(j % 2 == 0 ?
                                appContext.getResources().getDrawable(R.drawable.buttonstyle_card) :
                                appContext.getResources().getDrawable(R.drawable.border_row_operation));

                            j++;

                            switch (status) {
                                case 0:

                                    // Icons are looked up by resource name at run time, and each
                                    // status sets both the icon and the colour of the status text.
                                    i = appContext.getResources().getIdentifier("ic_faild_icon", "drawable", appContext.getPackageName());
                                    txtStatus.setTextColor(appContext.getResources().getColor(R.color.Red));
                                    break;
                                case 1:
                                    i = appContext.getResources().getIdentifier("ic_success_icon", "drawable", appContext.getPackageName());
                                    txtStatus.setTextColor(appContext.getResources().getColor(R.color.DarkGreen));
                                    break;
                                case 2:
                                    i = appContext.getResources().getIdentifier("ic_hang_icon", "drawable", appContext.getPackageName());
                                    txtStatus.setTextColor(appContext.getResources().getColor(R.color.colorOrang1));
                                    break;
                                case 3:
                                    i = appContext.getResources().getIdentifier("ic_menu_notify", "drawable", appContext.getPackageName());
                                    txtStatus.setTextColor(appContext.getResources().getColor(R.color.MidtYCB));
                                    break;
                                default:
                                    i = 0;
                                    break;
                            }

                            ImageButton imgBtnSuccess = (ImageButton) linearLayout.findViewById(R.id.iv_result);
                            imgBtnSuccess.setImageResource(i);

                            ImageButton imgBtnState = (ImageButton) linearLayout.findViewById(R.id.img_ordr_state);

                            // Column 2 picks the direction arrow. The first marker gives the down
                            // arrow unless the status holds the failure marker, and the second
                            // gives the up arrow. A failed row of any other kind hides the arrow,
                            // and other rows keep the layout's default image.
                            if (row[2].equals("خصم") && !row[4].contains("فشل")) {
                                imgBtnState.setImageResource(R.drawable.ic_down);
                            } else if (row[2].equals("إيداع")) {
                                imgBtnState.setImageResource(R.drawable.ic_up);
                            } else if (row[4].contains("فشل")) {
                                imgBtnState.setVisibility(View.GONE);
                            }

                            TextView txtOrderCode = (TextView) linearLayout.findViewById(R.id.txt_opr_no);
                            // Columns are used by fixed position: 0 number, 1 type, 3 receiver, 4
                            // status, 5 amount, 6 date, 11 note, and 13 is also read. A row split
                            // into fewer than 14 fields throws ArrayIndexOutOfBoundsException,
                            // which ends the loop through the catch.
                            txtOrderCode.setText(appContext.getResources().getString(R.string.lyt_opr_no) + " " + row[0]);

                            TextView txtType = (TextView) linearLayout.findViewById(R.id.txt_opr_type);
                            txtType.setText(row[1]);

                            TextView txtRequestDate = (TextView) linearLayout.findViewById(R.id.txt_opr_date);
                            txtRequestDate.setText(appContext.getResources().getString(R.string.lyt_opr_date)
                                    + " " + formatDate(row[6]));

                            TextView txtAmount = (TextView) linearLayout.findViewById(R.id.txt_opr_amount);
                            txtAmount.setText(appContext.getResources().getString(R.string.act_is_amount)
                                    + " " + row[5] + " " + appContext.getResources().getString(R.string.act_rial));

                            String receiver = row[3].toString();

                            TextView txtReceiver = (TextView) linearLayout.findViewById(R.id.txt_opr_subscriber_no);
                            // A blank receiver is shown as the lyt_nothing text. Only the exact
                            // empty string counts as blank here, while the tap handler also trims.
                            txtReceiver.setText(appContext.getResources().getString(R.string.lyt_opr_no_title) + " " + (!receiver.equals("") ? receiver : appContext.getResources().getString(R.string.lyt_nothing)));

                            txtStatus.setText(appContext.getResources().getString(R.string.act_status) + " " + row[4]);

                            TextView txtNote = (TextView) linearLayout.findViewById(R.id.txt_opr_note);
                            txtNote.setText(appContext.getResources().getString(R.string.lyt_note_label) + ": " + row[11]);

                            String status2 = row[13];

                            linearLayout.setTag(selectedRow);

                            WebAPIAsync.applyTextFont(appContext, txtOrderCode, "a1.ttf", 16);
                            WebAPIAsync.applyTextFont(appContext, txtType, "a1.ttf", 16);
                            WebAPIAsync.applyTextFont(appContext, txtRequestDate, "a1.ttf", 15);
                            WebAPIAsync.applyTextFont(appContext, txtAmount, "a1.ttf", 16);
                            WebAPIAsync.applyTextFont(appContext, txtReceiver, "a1.ttf", 16);
                            WebAPIAsync.applyTextFont(appContext, txtStatus, "a1.ttf", 16);
                            WebAPIAsync.applyTextFont(appContext, txtNote, "a1.ttf", 16);

                            linearLayout.setVerticalScrollBarEnabled(true);
                            linearLayout.setClickable(true);
                            // Tapping a card runs rowClickListener, which reads back the tag set
                            // above.
                            linearLayout.setOnClickListener(rowClickListener);

                            rowTable.addView(linearLayout);
                            rowTable.refreshDrawableState();
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while building a card stops the remaining rows and shows the
                    // exception message as a toast. Cards already added stay in the table.
                    Toast.makeText(appContext, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                rowTable.refreshDrawableState();
            }

            // The cast to Activity holds because onCreate stores this activity in appContext.
            WebAPIAsync.hideKeyboard((Activity) appContext);
        }
    };

    /**
     * Turns the tapped card's row into the display array for the details screen, records the
     * operation type and opens the action sheet. operationType must be set before
     * buildActionLabels runs, because that method reads it.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedRow = (String[]) v.getTag();
            selectedOperationId = selectedRow[0];

            // Sized like the row, but only slots 0 to 8 are filled; the rest stay null.
            selectedDetails = new String[selectedRow.length];

            // Slots hold, in order: number, type, receiver (or the nothing text when blank after
            // trimming), status and amount with the currency label.
            selectedDetails[0] = selectedRow[0];
            selectedDetails[1] = selectedRow[1];
            selectedDetails[2] = selectedRow[3].trim().equals("") ? appContext.getResources().getString(R.string.lyt_nothing) : selectedRow[3];
            selectedDetails[3] = selectedRow[4];
            selectedDetails[4] = selectedRow[5] + " " + appContext.getResources().getString(R.string.act_rial);

            // Slot 5 shows the direction text from column 2, or the nothing text when the status
            // holds the failure marker or the amount is zero. Commas are stripped before parsing,
            // so "1,500" parses to 1500.0 and keeps the direction, while "0" gives the nothing
            // text. A non-numeric amount throws NumberFormatException.
            selectedDetails[5] = (selectedRow[4].contains("فشل") || Double.parseDouble(selectedRow[5].replace(",", "")) == 0 ? appContext.getResources().getString(R.string.lyt_nothing) : selectedRow[2]);

            selectedDetails[6] = formatDate(selectedRow[6]);
            selectedDetails[7] = formatDate(selectedRow[7]);

            selectedDetails[8] = selectedRow[8] + " " + appContext.getResources().getString(R.string.act_rial);

            // Column 12 holds the operation type code; codes "0" and "5" are the ones that can
            // offer the extra action.
            operationType = selectedRow[12];

            // Success here means column 4 holds the marker that rowHandler maps to status 1.
            String[] chooses = buildActionLabels(selectedRow[4].contains("نجاح"));

            showOptions(chooses);
        }
    };

    /**
     * Label order must match the indices handled in onActionSelected. Index 0 is always details.
     * Index 1 is print for a successful row, or the fall-back label for a non-successful row of
     * type "0" or "5". Other rows get details only.
     */
    private String[] buildActionLabels(boolean success) {
        if (success) {
            return new String[] {
                    appContext.getResources().getString(R.string.act_oper_details),
                    appContext.getResources().getString(R.string.act_oper_print)
            };
        }

        if (operationType.equals("0") || operationType.equals("5")) {
            return new String[] {
                    appContext.getResources().getString(R.string.act_oper_details),
                    appContext.getResources().getString(R.string.new_fall_back)
            };
        }

        return new String[] {
                appContext.getResources().getString(R.string.act_oper_details)
        };
    }

    /**
     * Shows an error and returns false only when userId is null. An empty, blank or "0" id is
     * replaced with the device id and the method returns true; for example, userId "0" becomes
     * WebAPIAsync.deviceId.
     */
    private boolean ensureUserId() {
        if (userId == null) {
            WebAPIAsync.showMessageDialog(OperationAppActivity.this, appContext.getResources().getString(R.string.act_incorrect_userid),
                    appContext.getResources().getString(R.string.act_error));
            return false;
        }

        if (userId.isEmpty() || userId.trim().equals("") || userId.equals("0")) {
            userId = WebAPIAsync.deviceId;
        }

        return true;
    }

    /**
     * Display values for the tapped row, built by rowClickListener and passed to the details
     * screen. Slot 0 is also used as the operation token for print and reject.
     */
    private String[] selectedDetails = null;

    /**
     * Hands the array over through a static field before starting the details activity. The
     * new-task flag is added because the start goes through the stored context.
     */
    private void openDetails(String[] Details) {
        OperDetailsActivity.details = Details;

        Intent aboutIntent = new Intent(appContext, OperDetailsActivity.class);
        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(aboutIntent);
    }

    /**
     * The worker thread only sleeps one millisecond and posts back. The Handler was created on the
     * calling thread, so token building and queryOperations run there, which is the main thread
     * for the UI callers.
     */
    private void loadOperations() {
        final Handler handler = new Handler();

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(1);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The separator from resources joins the token fields. The
                                // "*SEQUNCE*" placeholder is swapped for a timestamp in
                                // queryOperations just before encryption.
                                final String tokenSequence = appContext.getResources().getString(R.string.smstext_parser);
                                final String userToken = WebAPIAsync.tokenKey + tokenSequence + "*SEQUNCE*" + tokenSequence + "ApplQuery" + tokenSequence + Crypto.getDeviceInfo(appContext);

                                // A blank user id falls back to the device id, the same rule
                                // ensureUserId applies.
                                userId = userId.trim().equals("") ? WebAPIAsync.deviceId : userId;

                                // Operation token fields, joined by separator S, are: user id,
                                // paging cursor, two empty fields, order id and company id.
                                // Example with user "u1", cursor "57", order "o9" and company
                                // "c3": u1 S 57 S S S o9 S c3. An empty cursor asks for the first
                                // page.
                                final String operationToken = userId + tokenSequence + lastOperationNo + tokenSequence + tokenSequence + tokenSequence + orderId + tokenSequence + companyId;

                                queryOperations(userToken, operationToken);
                            }
                        });
                    }
                }
        ).start();
    }

    /**
     * Parses with the lenient Date.parse and formats as hour:minute followed by day-month-year. It
     * returns an empty string when parsing or formatting throws.
     */
    private String formatDate(String dateString) {
        String dateFormat = "HH:mm dd-MM-yyyy";

        String strTime = "";

        try
        {
            long when = Date.parse(dateString);
            // SimpleDateFormat follows the default locale, which can emit Arabic-Indic digits. The
            // replacements below turn each one into its ASCII digit, so dates always show Western
            // digits.
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

            strTime = formatter.format(when);
            strTime = strTime.replace("٠", "0");
            strTime = strTime.replace("١", "1");
            strTime = strTime.replace("٢", "2");
            strTime = strTime.replace("٣", "3");
            strTime = strTime.replace("٤", "4");
            strTime = strTime.replace("٥", "5");
            strTime = strTime.replace("٦", "6");
            strTime = strTime.replace("٧", "7");
            strTime = strTime.replace("٨", "8");
            strTime = strTime.replace("٩", "9");
        }
        catch (Exception ex)
        {

        }

        return strTime;
    }

    private String lastRequestName = "";

    /**
     * Asks for the next page after a short hop through a worker thread. The handler runs on the
     * thread that called this method, and skips the load when no page has been received yet or
     * endReached is set.
     */
    private void loadNextPage() {
        final android.os.Handler handler = new Handler() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void handleMessage(Message msg) {
                if (!lastOperationNo.equals("") && !endReached) {
                    userId = userId.trim().equals("") ? WebAPIAsync.deviceId : userId;

                    loadOperations();
                }
            }
        };

        new Thread() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Requests the receipt for one operation and, on an "OK#" reply, shows the rest of the reply
     * as HTML in RepViewerActivity.
     */
    private void printReceipt(String operationToken) {
        String tokenSequence = appContext.getResources().getString(R.string.smstext_parser);
        // Unlike the list query, the timestamp goes straight into the token instead of through a
        // placeholder.
        String UserToken = WebAPIAsync.tokenKey + tokenSequence + WebAPIAsync.touchTimestamp() + tokenSequence + "GetReciet" + tokenSequence + Crypto.getDeviceInfo(appContext);

        // The request is four strings: the session id, followed by name;value pairs for the user
        // id and the two encrypted tokens.
        String[] task = new String[] {
                WebServiceClient.sessionId,
                "UserID;" + WebAPIAsync.oid,
                null,
                null
        };

        try {
            task[2] = "UserToken;" + Crypto.encrypt(UserToken, WebAPIAsync.decryptKey);
            task[3] = "OperationToken;" + Crypto.encrypt(operationToken, WebAPIAsync.decryptKey);

            WebAPIAsync webTask = new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String result) {
                }

                @Override
                public void onResult(String response, String result) {
                    WebServiceClient.dismissProgress();

                    // The first three characters carry the status and the remainder is the receipt
                    // body. The comparison ignores case, so "ok#" also counts as success.
                    String statusCode = result.substring(0, 3);
                    String data   = result.substring(3);

                    if (statusCode.toUpperCase().equals("OK#")) {
                        String htmlBody = data;

                        htmlBody = ImageUtils.normalize(htmlBody);

                        // When ImageUtils.isAllowed accepts the WebView package, the body is
                        // passed through ImageUtils.resolveValue and the viewer is flagged ready.
                        // Otherwise the normalised HTML is handed over unchanged with ready set to
                        // false.
                        if (ImageUtils.isAllowed(appContext, "com.google.android.webview")) {
                            RepViewerActivity.ready = true;
                            RepViewerActivity.reportHtml = ImageUtils.resolveValue(appContext, htmlBody, "bond");
                        } else {
                            RepViewerActivity.ready = false;
                            RepViewerActivity.reportHtml = htmlBody;
                        }

                        // The viewer's inputs are static fields, so they are all set before the
                        // activity is started.
                        RepViewerActivity.reportTitle = appContext.getResources().getString(R.string.act_oper_print);

                        Intent infoIntent = new Intent(appContext, RepViewerActivity.class);
                        appContext.startActivity(infoIntent);
                    } else {
                        WebAPIAsync.showMessageDialog(OperationAppActivity.this, result,
                                appContext.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void onCancel2() {
                }
            });

            WebAPIAsync.actionName = task[0];

            webTask.execute(task);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(OperationAppActivity.this, ex.getMessage(),
                    appContext.getResources().getString(R.string.act_warning));
        }
    }

    private void prepareState() {
    }
    private String operationType = "";

    /**
     * Splits reply data into rows on "::" and fields on "!!" inside a handler reached from a
     * worker thread, then messages rowHandler to render. Empty data leaves rows null, sends no
     * render message and keeps the cursor unchanged. Example: "A!!B::C!!D" becomes rows {A, B, 0}
     * and {C, D, 0}, and lastOperationNo becomes "C".
     */
    @SuppressLint("HandlerLeak")
    private void parseRows(String pictureData) {
        final String data = pictureData;

        final android.os.Handler handler = new Handler() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void handleMessage(Message msg) {
                rows = null;

                if (!data.equals("")) {
                    String[] subRows = data.split("::");
                    int rowIndx = 0;

                    if (subRows.length > 0) {
                        // Each row slot is replaced by the split array below, so the inner length
                        // of 8 is not kept; a row holds as many fields as the split gives.
                        rows = new String[subRows.length][8];

                        for (String row : subRows) {
                            // A trailing field is appended so the last column survives the split
                            row = row + "!!" + "0";

                            // String.split drops trailing empty strings, so without the appended
                            // field a row ending in empty columns would come back shorter.
                            String[] arrayRow = row.split("!!");

                            rows[rowIndx] = arrayRow;
                            // Overwritten for each row, so after the loop it holds the last row's
                            // number, which the next page request uses as its cursor.
                            lastOperationNo = arrayRow[0];

                            rowIndx++;
                        }

                        rowHandler.sendEmptyMessage(0);
                    }
                }
            }
        };

        new Thread() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Opens the user picker; the chosen user comes back through the UsersList listener registered
     * in onCreate.
     */
    public void openUsersList() {
        Intent scanIntent = new Intent(appContext, UsersList.class);
        scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        appContext.startActivity(scanIntent);
    }

    /**
     * Encrypts both tokens and sends the list query. The reply callback stops the swipe spinner
     * and clears isLoading. It then ignores replies whose response name is not the session id plus
     * "Response", compared without regard to case.
     */
    public void queryOperations(String userToken, String operationToken) {
        final String[] task = new String[] {
                null,
                "UserID;" + WebAPIAsync.oid,
                null,
                null
        };

        lastRequestName = "APPLQUERY";
        task[0] = WebServiceClient.sessionId;

        // The sequence placeholder is filled in right before the token is encrypted
        userToken = userToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));

        try {
            task[2] = "UserToken;" + Crypto.encrypt(userToken, WebAPIAsync.decryptKey);
            task[3] = "OperationToken;" + Crypto.encrypt(operationToken, WebAPIAsync.decryptKey);

            currentTask = new WebAPIAsync(new WebListener() {
                    @Override
                    public void onStart2(String result) {
                    }

                    @Override
                    public void onResult(String response, String result) {
                        String serverAction = "APPLQUERY";

                        // split treats the resource separator as a regular expression.
                        String [] parts = result.split(appContext.getResources().getString(R.string.smstext_parser));

                        swipeLayout.setRefreshing(false);

                        String sessionId = WebServiceClient.sessionId + "Response";
                        isLoading = false;

                        if (response.toUpperCase().equals(sessionId.toUpperCase())) {
                            // A status other than act_status_success or "HOLD" ends paging. The
                            // message shows "(code): text" from parts 1 and 2 when they are
                            // present, or the raw reply otherwise.
                            if (!parts[0].toUpperCase().equals(appContext.getResources().getString(R.string.act_status_success)) &&
                                !parts[0].toUpperCase().equals("HOLD"))
                            {
                                endReached = true;

                                if (parts.length >= 3) {
                                    WebAPIAsync.showMessageDialog(OperationAppActivity.this, "(" + parts[1] + "): " + parts[2],
                                            appContext.getResources().getString(R.string.act_fail));
                                } else {
                                    WebAPIAsync.showMessageDialog(OperationAppActivity.this, result,
                                            appContext.getResources().getString(R.string.act_fail));
                                }
                            } else {
                                // Rows are parsed only when the reply names the APPLQUERY or
                                // TRQUERY action and carries a data part. Other success replies
                                // change nothing except the spinner and isLoading.
                                if (parts.length >= 3 && (parts[1].toUpperCase().equals(serverAction.toUpperCase()) || parts[1].toUpperCase().equals("TRQuery".toUpperCase()))) {
                                    String data = parts[2];

                                    parseRows(data);

                                    refreshButton.setEnabled(true);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel2() {
                    }
                });

            WebAPIAsync.actionName = task[0];

            currentTask.execute(task);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(OperationAppActivity.this, ex.getMessage(),
                    appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Stores the activity in appContext before anything reads it and takes the order and company
     * ids from the intent extras. It then wires the toolbar, filter, user picker, paging triggers
     * and pull-to-refresh, and starts the first page load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);

        appContext = this;

        prepareState();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // finish() does not return from onCreate, so the setup below still runs for an EXIT
        // intent.
        if (this.getIntent().getBooleanExtra("EXIT", false)) {
            this.finish();
        }

        Bundle b = this.getIntent().getExtras();

        // getExtras() is dereferenced directly, so the activity must be started with extras
        // holding ORDERID and COMPANYID.
        orderId = b.getString("ORDERID");
        companyId = b.getString("COMPANYID");

        rowTable = (TableLayout) findViewById(R.id.tableView);

        titleView = (TextView) toolbar.findViewById(R.id.title_text);

        userNameView = (TextView) findViewById(R.id.lbl_user_name);
        // The original key listener is parked in the tag and removed, so the field takes no typing
        // until it is tapped and the listener is put back.
        userNameView.setTag(userNameView.getKeyListener());
        userNameView.setKeyListener(null);
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userNameView.setKeyListener((KeyListener) userNameView.getTag());
            }
        });

        titleView.setText(pageTitle);

        ImageButton button = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperationAppActivity.this.finish();
            }
        });

        refreshButton = (ImageButton) toolbar.findViewById(R.id.action_bar_refresh);
        // Full reload: checks the user id, empties the table, resets the cursor and endReached,
        // then loads the first page.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ensureUserId()) {
                    rowTable.removeAllViews();

                    lastOperationNo = "";
                    endReached = false;

                    loadOperations();
                }
            }
        });

        refreshButton.setEnabled(true);

        Button filterButton = (Button) findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUsersList();
            }
        });

        // Registered on a static in UsersList. The picker's choice updates the label and the user
        // for the next query, without reloading.
        UsersList.setListener(new UserSelectListener() {
            @Override
            public void onUserSelected(String userId, String userName) {
                userNameView.setText(userId);
                OperationAppActivity.this.userId = userId;
            }
        });

        // Manual next-page trigger, visible only below API 23, where the scroll listener below is
        // not available.
        refreshFab = (FloatingActionButton) findViewById(R.id.fab_action_refresh);
        refreshFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextPage();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            refreshFab.setVisibility(View.INVISIBLE);

            final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int i, int i1, int i2, int i3) {
                    // With the ScrollView at top 0, getBottom() equals its height, so diff is
                    // scrollY plus the viewport height. That equals rowTable's height exactly at
                    // the bottom; for example, a viewport of 800 and a table of 2000 fire at
                    // scrollY 1200.
                    long diff = (scrollView.getScrollY() + (scrollView.getHeight() * 2) - v.getBottom());

                    // Load the next page once the list has been scrolled to its end
                    if ((diff - rowTable.getHeight()) == 0) {
                        if (!isLoading) {
                            isLoading = true;
                            loadNextPage();
                        }
                    }
                }
            });
        } else {
            refreshFab.setVisibility(View.VISIBLE);
        }

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        // Pull-to-refresh clears the table and cursor and reloads the first page. Unlike the
        // toolbar refresh, it leaves endReached and the user id check alone.
        swipeLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    lastOperationNo = "";
                    rowTable.removeAllViews();
                    loadOperations();
                }
            }
        );

        DisplayMode none = DisplayMode.none;

        loadOperations();

        // The label starts with WebAPIAsync.infoCache. userId stays empty until a user is picked,
        // so the first load uses the device id.
        userNameView.setText(WebAPIAsync.infoCache);
    }

    /**
     * selectedRow must already be set when this runs; the method returns whatever the base class
     * returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        String type = selectedRow[2];

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same EXIT extra closes the activity on resume as well as on creation.
        if (this.getIntent().getBooleanExtra("EXIT", false)) {
            this.finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        isActive = false;
    }

    /**
     * Static flag cleared on stop and shared by every instance of this activity.
     */
    public static boolean isActive = false;

    /**
     * Builds the sheet with the given labels plus a cancel button, with this activity as listener.
     * The label order decides which index onActionSelected receives.
     */
    public void showOptions(String[] chooses) {
        isDialogShowing = true;

        new ActionSheet();
        optionsDialog = ActionSheet.createBuilder((Activity) appContext, getSupportFragmentManager())
            .setCancelButtonTitle(appContext.getResources().getString(R.string.lyt_cancel))
            .setOtherButtonTitles(chooses)
            .setCancelable(true).setCancelable(true)
            .setListener(this)
            .show();
    }

    /**
     * Index 0 opens details once a row has been tapped. Index 1 repeats the buildActionLabels
     * test: it withdraws a non-successful type "0" or "5" operation and prints a receipt
     * otherwise. Both use the operation number in selectedDetails[0].
     */
    @Override
    public void onActionSelected(final ActionSheet sheet, final int which) {
        isDialogShowing = false;

        switch (which) {
            case 0:
                if (selectedDetails != null){
                    openDetails(selectedDetails);
                }
                break;
            case 1:
                if (!selectedRow[4].contains("نجاح") && (operationType.equals("0") || operationType.equals("5"))) {
                    rejectSale(selectedDetails[0]);
                } else {
                    printReceipt(selectedDetails[0]);
                }
                break;
        }
    }

    @Override
    public void onDismissed(final ActionSheet sheet, final boolean b) {
        // Dismissal drops the sheet reference so a later tap builds a fresh one.
        optionsDialog = null;
        isDialogShowing = false;
    }

    /**
     * Withdraws one operation through WebSet, using the action "DoRequestOperation" and a JSON
     * body. An "OK" or "HOLD" reply, in any letter case, carries the new balance in part 2. That
     * balance is stored and pushed to the balance views before a success dialog is shown.
     */
    public void rejectSale(String operationToken) {
        WebServiceClient.dismissProgress();

        String tokenSequence = appContext.getResources().getString(R.string.smstext_parser);
        String userToken = WebAPIAsync.tokenKey + tokenSequence + WebAPIAsync.touchTimestamp() + tokenSequence + "RejectSales" + tokenSequence + Crypto.getDeviceInfo(appContext);

        String appID = WebAPIAsync.defaultIndex;
        String actionName = "DoRequestOperation";
        String params = "";

        try {
            // The body has the shape {"model": {"UserID", "UserToken", "OperationToken",
            // "AppId"}}, with both tokens encrypted under WebAPIAsync.decryptKey.
            JSONObject statusObject = new JSONObject();
            statusObject.put("UserID", WebAPIAsync.oid);

            statusObject.put("UserToken", Crypto.encrypt(userToken, WebAPIAsync.decryptKey));
            statusObject.put("OperationToken", Crypto.encrypt(operationToken, WebAPIAsync.decryptKey));

            statusObject.put("AppId", appID);

            JSONObject containerObj = new JSONObject();

            containerObj.put("model", statusObject);

            params = containerObj.toString();

            try {
                WebSet webSet = new WebSet(
                    appContext,
                    new WebSetListener() {
                        @Override
                        public void onStart(String result) {
                        }

                        @Override
                        public void onResult(String response, String result) {
                            WebServiceClient.dismissProgress();

                            String resultParsers = appContext.getResources().getString(R.string.smstext_parser);
                            String[] parts = result.split(resultParsers);

                            if (parts[0].toUpperCase().equals("OK") || parts[0].toUpperCase().equals("HOLD")) {
                                    // Commas are stripped, so "1,250" is stored as "1250".
                                    WebAPIAsync.balance = parts[2].replace(",", "");

                                    MainActivity.refreshBalanceViews();

                                    BaseActivity.refreshBalanceTexts();

                                try {
                                    WebAPIAsync.showMessageDialog(OperationAppActivity.this, "تم سحب الطلب", appContext.getResources().getString(R.string.act_succes));
                                } catch (Exception ex) {
                                    WebServiceClient.dismissProgress();
                                    ex.printStackTrace();
                                }
                            } else {
                                // A failure shows "(code): text" from parts 1 and 2 when they are
                                // present, or the generic fail_proc message otherwise.
                                if (parts.length >= 3) {
                                    WebAPIAsync.showMessageDialog(OperationAppActivity.this, "(" + parts[1] + "): " + parts[2],
                                            appContext.getResources().getString(R.string.act_warning));
                                } else {
                                    String msg = appContext.getResources().getString(R.string.fail_proc);
                                    WebAPIAsync.showMessageDialog(OperationAppActivity.this, msg,
                                            appContext.getResources().getString(R.string.act_fail));
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            // A cancelled request closes the progress display and reports a send
                            // failure.
                            WebServiceClient.dismissProgress();

                            WebAPIAsync.showMessageDialog(OperationAppActivity.this, appContext.getResources().getString(R.string.act_sendsmsfail),
                                    appContext.getResources().getString(R.string.act_fail));
                        }
                    }
                );

                webSet.execute(new String[] {
                        actionName,
                        params
                    });
            } catch (Exception ex) {
                // Both catches report the exception message in a warning dialog. The outer one
                // covers JSON building and encryption; this one covers creating and starting the
                // task.
                ex.printStackTrace();

                WebAPIAsync.showMessageDialog(OperationAppActivity.this, ex.getMessage(),
                    appContext.getResources().getString(R.string.act_warning));
            }
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(OperationAppActivity.this, e.getMessage(),
                    appContext.getResources().getString(R.string.act_warning));
        }
    }
}
