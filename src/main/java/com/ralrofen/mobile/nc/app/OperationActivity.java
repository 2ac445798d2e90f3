/*
 * Shows a paged, filterable list of account operations fetched from a web service, and lets the
 * user open details, print a receipt or share card info for a tapped row. sendRowsRequest builds a
 * delimited token and body, sendQuery encrypts them and runs a WebAPIAsync call, parseRows splits
 * the reply into rows, and rowsHandler inflates one card view per row into tableView. Paging state
 * lives in lastOperationId, reachedEnd and isLoading: each parsed batch moves the cursor to its
 * last id, loadMore sends it back, and the refresh paths clear it together with the table. A row
 * tap fills detailsRow and opens an ActionSheet, and the chosen index is handled in
 * onActionSelected.
 */
package com.ralrofen.mobile.nc.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ImageUtils;
import app.util.WebServiceClient;

import app.util2.CurrencyFormatter;
import app.util2.DisplayMode;

import com.ralrofen.mobile.nc.app.Reports.PickerOperActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import listeners.OperSearchListener;

public class OperationActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {
    private Toolbar toolbar;
    private TextView titleText;
    private SwipeRefreshLayout swipeLayout;
    private FloatingActionButton refreshFab;
    /**
     * Read once in onCreate for the toolbar title, so it has to be set before the activity is
     * launched.
     */
    public static String pageTitle;
    public static boolean isVisible = false;
    public String operationNo;
    /**
     * Assigned this in onCreate and cast to Activity in several callbacks, so those calls depend
     * on onCreate having run first.
     */
    public static Context appContext;
    private TextView userNameLabel;
    private WebAPIAsync apiTask;
    private String userId = "";
    private String requestName = "";
    private TableLayout tableView;
    /**
     * Paging cursor: the id of the last row of the latest batch, sent as the second body field.
     * Empty asks for the first page, and loadMore sends nothing while it is empty.
     */
    private String lastOperationId = "";
    public static DisplayMode filterMode = DisplayMode.none;
    /**
     * The four filters are sent in this order after userId and the cursor; onCreate and
     * refreshList set them to empty strings, and onSearch sets them to the picker's values.
     */
    public String typeFilter;
    public String subscriberFilter;
    public String dateFilter;
    public String amountFilter;
    /**
     * Reshaped copy of the tapped row for the action sheet: 0 operation number, 1 type, 2
     * subscriber, 3 status, 4 amount with currency, 5 direction, 6 and 7 raw fields, 8 second
     * amount with currency, 9 fee or amount in words, 10 result text, 11 note, 12 card info.
     */
    private String[] detailsRow = null;

    private ImageButton refreshButton;

    private ActionSheet optionsDialog;
    /**
     * Set by the scroll listener before it calls loadMore and cleared when a query reply arrives,
     * so a single scroll to the bottom sends one request.
     */
    private boolean isLoading = false;
    private boolean dialogShown = false;
    /**
     * Set when a reply's status is neither success nor HOLD; loadMore then stops sending until a
     * refresh or a search clears it.
     */
    private boolean reachedEnd = false;
    /**
     * Gets a fresh copy of each row while views are built, then is replaced by the tapped view's
     * tag on click.
     */
    private String[] selectedRow;
    private String[][] rows;

    /**
     * The option order matches onActionSelected: index 0 details, 1 print receipt, 2 share card
     * number. Print is added only for successful rows, and share only when type is 1, which the
     * click listener sets when the row carries card info. Every other case gets details alone.
     */
    private String[] buildOptions(boolean success, int type) {
        if (success && type == 0) {
            return new String[]{appContext.getResources().getString(R.string.act_oper_details), appContext.getResources().getString(R.string.act_oper_print)};
        } else if (success && type == 1) {
            return new String[]{appContext.getResources().getString(R.string.act_oper_details), appContext.getResources().getString(R.string.act_oper_print),  "مشاركة رقم الكرت"};
        }
        return new String[]{appContext.getResources().getString(R.string.act_oper_details)};
    }

    /**
     * Returns false and shows an error dialog only when userId is null. An empty, blank or "0" id
     * is replaced by WebAPIAsync.deviceId and the check passes. The keyboard is hidden in every
     * case.
     */
    private boolean checkUserId() {
        WebAPIAsync.hideKeyboard(this);
        boolean value = true;
        if (userId != null) {
            if (userId.isEmpty() || userId.trim().equals("") || userId.equals("0")) {
                userId = WebAPIAsync.deviceId;
            }
        }
        else {
            value = false;
            WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_incorrect_userid), appContext.getResources().getString(R.string.act_error));
        }
        return value;
    }

    /**
     * The row is handed over through the static OperDetailsActivity.details field, so it must be
     * assigned before startActivity. NEW_TASK is added because the launch goes through appContext.
     */
    private void openDetails(String[] row) {
        OperDetailsActivity.details = row;
        Intent newScr = new Intent(appContext, OperDetailsActivity.class);
        newScr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(newScr);        
    }

    @SuppressLint("HandlerLeak")
    private final Handler rowsHandler = new Handler() {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void handleMessage(Message msg) {
            if (rows != null) {
                try {
                    // rowIndex restarts at 0 for every batch, so the alternating backgrounds
                    // restart with each loaded page.
                    int rowIndex = 0;
                    if (rows.length > 0)
                        for (String[] row: rows) {
                            // A separate copy is made for each row and stored as that view's tag,
                            // so every card's click sees its own row and not the last one built.
                            selectedRow = new String[row.length];
                            int i = 0;
                            for (String item: row) {
                                selectedRow[i] = item;
                                i++;
                            }
                            // 0 = failed, 1 = succeeded, 2 = pending, 3 = refunded
                            int status = 0;
                            // The status text in row[4] is matched by substring in this order:
                            // success word, failure word, restored word, otherwise pending. The
                            // refunded word is checked afterwards and overrides any earlier match
                            // with 3.
                            if (row[4].contains("نجاح"))
                                status = 1;
                            else if (row[4].contains("فشل"))
                                status = 0;
                            else if (row[4].contains("استعادتها"))
                                status = 3;
                            else status = 2;
                            if (row[4].contains("مسترجعة"))
                                status = 3;
                            View view = View.inflate(appContext, R.layout.item_opr_success, null);
                            TextView lblStatus = (TextView)view.findViewById(R.id.txt_opr_status);
                            // Even rows of a batch get the card background and odd rows the
                            // bordered one; for example, rows 0, 2 and 4 use buttonstyle_card.
                            if (rowIndex % 2 == 0) {
                                view.setBackground(appContext.getResources().getDrawable(R.drawable.buttonstyle_card));
                            } else
                                view.setBackground(appContext.getResources().getDrawable(R.drawable.border_row_operation));
                            rowIndex++;
                            String resourceName = "";
                            int resourceId = 0;
                            switch (status) {
                                case 0: {
                                    resourceName = "ic_faild_icon";
                                    // Icons are looked up by name at runtime with getIdentifier,
                                    // which returns 0 when no drawable has that name.
                                    resourceId = appContext.getResources().getIdentifier(resourceName, "drawable", appContext.getPackageName());
                                    int textColor = appContext.getResources().getColor(R.color.Red);
                                    lblStatus.setTextColor(textColor);
                                    break;
                                }
                                case 1: {
                                    resourceName = "ic_success_icon";
                                    resourceId = appContext.getResources().getIdentifier(resourceName, "drawable", appContext.getPackageName());
                                    int textColor = appContext.getResources().getColor(R.color.DarkGreen);
                                    lblStatus.setTextColor(textColor);
                                    break;
                                }
                                case 2: {
                                    resourceName = "ic_hang_icon";
                                    resourceId = appContext.getResources().getIdentifier(resourceName, "drawable", appContext.getPackageName());
                                    int textColor = appContext.getResources().getColor(R.color.colorOrang1);
                                    lblStatus.setTextColor(textColor);
                                    break;
                                }
                                case 3: {
                                    resourceName = "ic_menu_notify";
                                    resourceId = appContext.getResources().getIdentifier(resourceName, "drawable", appContext.getPackageName());
                                    int textColor = appContext.getResources().getColor(R.color.MidtYCB);
                                    lblStatus.setTextColor(textColor);
                                    break;
                                }
                            }
                            ImageButton imgResult = (ImageButton) view.findViewById(R.id.iv_result);
                            imgResult.setImageResource(resourceId);

                            ImageButton imgState = (ImageButton) view.findViewById(R.id.img_state);
                            // row[2] holds the direction word. The debit word shows a down arrow
                            // unless the row failed, the deposit word shows an up arrow, and any
                            // other failed row hides the arrow. Remaining cases keep the layout's
                            // default image.
                            if (row[2].equals("خصم") && !row[4].contains("فشل"))
                                imgState.setImageResource(R.drawable.ic_down);
                            else if (row[2].equals("إيداع"))
                                imgState.setImageResource(R.drawable.ic_up);
                            else  if (row[4].contains("فشل"))
                                imgState.setVisibility(View.GONE);
                            TextView lblOprNo = (TextView)view.findViewById(R.id.txt_opr_no);
                            LinearLayout notes = (LinearLayout)view.findViewById(R.id.notes);
                            TextView note = (TextView)view.findViewById(R.id.note_text);
                            lblOprNo.setText(appContext.getResources().getString(R.string.lyt_opr_no) + " " + row[0]);
                            TextView lblOprType = (TextView)view.findViewById(R.id.txt_opr_type);
                            lblOprType.setText(row[1]);
                            TextView lblOprDate = (TextView)view.findViewById(R.id.txt_opr_date);
                            lblOprDate.setText(appContext.getResources().getString(R.string.lyt_opr_date) + " " + row[6]);
                            TextView lblOprAmount = (TextView)view.findViewById(R.id.txt_opr_amount);
                            lblOprAmount.setText(appContext.getResources().getString(R.string.act_is_amount) + " " + row[5] + " " + appContext.getResources().getString(R.string.act_rial));
                            TextView lblOprSubscriberNo = (TextView)view.findViewById(R.id.txt_opr_subscriber_no);
                            String statusMessage = "";
                            // The second line falls back in order: subscriber number row[3], then
                            // the user in row[9] with the user label, then the "nothing" string.
                            if (!row[3].equals("")) {
                                statusMessage = appContext.getResources().getString(R.string.lyt_opr_no_title) + " " + row[3];
                            } else {
                                if (!row[9].equals("")) {
                                    statusMessage = appContext.getResources().getString(R.string.act_user_label) + ": " + row[9];
                                } else {
                                    statusMessage = appContext.getResources().getString(R.string.lyt_opr_no_title) + " " + appContext.getResources().getString(R.string.lyt_nothing);
                                }
                            }
                            lblOprSubscriberNo.setText(statusMessage);
                            lblStatus.setText(appContext.getResources().getString(R.string.act_status) + " " + row[4]);
                            TextView lblFee = (TextView)view.findViewById(R.id.txt_offer_name);
                            TextView lblOffer = (TextView)view.findViewById(R.id.offer);
                            lblFee.setText(row[13]);
                            // When row[13] is empty, the caption switches to the amount label and
                            // row[5] is shown in Arabic words. Commas are stripped first, so
                            // "1,500" parses as 1500.0. A non-numeric amount throws
                            // NumberFormatException, which is caught below.
                            if (row[13] == null || row[13].equals(""))
                            {
                                lblOffer.setText("المبلغ");
                                lblFee.setText(CurrencyFormatter.toArabicWords(Double.parseDouble(row[5].replace(",", ""))).toString());
                            }
                            else
                                lblFee.setText(row[13]);

                            // The notes block is shown only when row[14] has text.
                            if (row[14] == null || row[14].equals("")) {
                                notes.setVisibility(View.GONE);
                            } else {
                                notes.setVisibility(View.VISIBLE);
                                note.setText(row[14]);
                            }
                            view.setTag(selectedRow);
                            WebAPIAsync.applyTextFont(appContext, lblOprNo, "a1.ttf", 16);
                            WebAPIAsync.applyTextFont(appContext, lblOprType, "a1.ttf", 16);
                            WebAPIAsync.applyTextFont(appContext, lblOprDate, "a1.ttf", 15);
                            WebAPIAsync.applyTextFont(appContext, lblOprAmount, "a1.ttf", 16);
                            WebAPIAsync.applyTextFont(appContext, lblOprSubscriberNo, "a1.ttf", 16);
                            WebAPIAsync.applyTextFont(appContext, lblStatus, "a1.ttf", 16);
                            WebAPIAsync.applyTextFont(appContext, lblFee, "a1.ttf", 15);
                            WebAPIAsync.applyTextFont(appContext, note, "a1.ttf", 15);
                            view.setVerticalScrollBarEnabled(true);
                            view.setClickable(true);
                            view.setOnClickListener(rowClickListener);
                            tableView.addView(view);
                            tableView.refreshDrawableState();
                        }
                }
                catch (Exception ex) {
                    // An exception while building a row stops the rest of the batch. Views already
                    // added stay in the table, and the message is shown in a toast.
                    Toast.makeText(appContext, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                tableView.refreshDrawableState();
            }
            WebAPIAsync.hideKeyboard((Activity) appContext);
        }
    };

    /**
     * Turns the tapped card's tagged row into detailsRow, then shows the options for that row.
     * operationNo keeps the row's first field.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectedRow = (String[]) view.getTag();
            operationNo = selectedRow[0];
            detailsRow = new String[selectedRow.length];
            detailsRow[0] = selectedRow[0];
            detailsRow[1] = selectedRow[1];
            // A blank subscriber number is shown as the "nothing" string.
            detailsRow[2] = selectedRow[3].trim().equals("") ? appContext.getResources().getString(R.string.lyt_nothing) : selectedRow[3];
            detailsRow[3] = selectedRow[4];
            detailsRow[4] = selectedRow[5] + " " + appContext.getResources().getString(R.string.act_rial);
            // The direction is shown only for rows that did not fail and whose amount is non-zero.
            // For example, a successful row with amount "0" gets the "nothing" string.
            detailsRow[5] = !selectedRow[4].contains("فشل") && Double.parseDouble(selectedRow[5].replace(",", "")) != 0 ? selectedRow[2] : appContext.getResources().getString(R.string.lyt_nothing);
            detailsRow[6] = selectedRow[6];
            detailsRow[7] = selectedRow[7];
            detailsRow[8] = selectedRow[8] + " " + appContext.getResources().getString(R.string.act_rial);
            if (selectedRow[13] == null || selectedRow[13].equals(""))
                detailsRow[9] = CurrencyFormatter.toArabicWords(Double.parseDouble(selectedRow[5].replace(",", ""))).toString();
            else
                detailsRow[9] = selectedRow[13];

            // The result text is the failure reason from row[11] for failed rows, or a fixed
            // success sentence for successful rows. Pending and refunded rows leave index 10
            // unset.
            if (selectedRow[4].contains("فشل"))
                detailsRow[10] = selectedRow[11];
            else if (selectedRow[4].contains("نجاح"))
                detailsRow[10] = "تمت العملية بنجاح ";
            if (selectedRow[14] != null || !selectedRow[14].isEmpty())
                detailsRow[11] = selectedRow[14];
            int option = 0;
            // A row[15] that is non-empty and not "0" counts as card info. Two literal
            // question-mark segments are replaced by labels, and the second label starts on a new
            // line. The result is stored in detailsRow[12], and option 1 adds the share entry.
            if (!selectedRow[15].isEmpty() && (!selectedRow[15].equals("") && !selectedRow[15].equals("0"))) {
                String info = selectedRow[15].replace("????????", "رقم المستخدم ").replace("???? ??????", "\nكلمة المرور ");
                option = 1;
                detailsRow[12] = info;
            }

            // The options depend on whether the status text contains the success word.
            showOptions(buildOptions(selectedRow[4].contains("نجاح"), option));
        }
    };

    /**
     * Sets SharePhoneInfo's static pending flag before the launch and passes the card text in the
     * "CardNum" extra.
     */
    private void shareCard(String info) {
        SharePhoneInfo.pendingShare = true;
        Intent share = new Intent(appContext, SharePhoneInfo.class);
        share.putExtra("CardNum", info);
        appContext.startActivity(share);
    }

    @SuppressLint("HandlerLeak")
    private void parseRows(String body) {
        Handler handler = new Handler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void handleMessage(Message msg) {
                rows = null;
                if (!body.equals("")) {
                    String[] _rows = body.split("::");
                    if (_rows.length > 0) {
                        // Each slot is replaced below by the array split from the reply, so row
                        // length depends on the reply.
                        rows = new String[_rows.length][8];
                        int i = 0;
                        for (String itemRow: _rows) {
                            // "!!0" is appended before splitting because String.split drops
                            // trailing empty fields. For example, "5!!a!!" becomes "5!!a!!!!0" and
                            // splits into "5", "a", "", "0", where it would otherwise give only
                            // "5", "a".
                            String row = itemRow += "!!0";
                            String[] details = row.split("!!");
                            rows[i] = details;
                            // The cursor moves through each row's id and ends on the last row's
                            // id, which the next loadMore sends.
                            lastOperationId = rows[i][0];
                            i++;
                        }
                        rowsHandler.sendEmptyMessage(0);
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
     * The *SEQUNCE* placeholder in the token is replaced by WebAPIAsync.touchTimestamp(). The
     * params are, in order: session id, the "UserID;" entry, the encrypted token and the encrypted
     * body, each key prefixed with its name and a semicolon.
     */
    public void sendQuery(String token, String body) {
        String[] params = new String[4];
        requestName = "TRQUERY";
        params[0] = WebServiceClient.sessionId;
        params[1] = "UserID;" + WebAPIAsync.oid;
        token = token.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            params[2] = "UserToken;" + Crypto.encrypt(token, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(body, WebAPIAsync.decryptKey);
            apiTask = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String action, String content) {
                    WebAPIAsync.hideKeyboard((Activity) appContext);
                    String trQUERY = "TRQuery".toUpperCase();
                    // The reply is split on the same delimiter resource used to build the request:
                    // field 0 is the status, field 1 the action name and field 2 the rows body.
                    String[] resultItems = content.split(appContext.getResources().getString(R.string.smstext_parser));
                    swipeLayout.setRefreshing(false);
                    String actionName = (WebServiceClient.sessionId + "Response").toUpperCase();
                    isLoading = false;
                    // Only replies whose action equals the session id plus "Response" in upper
                    // case are handled. Status success or HOLD with action TRQUERY passes the rows
                    // on, and any other status ends paging. isLoading and the swipe spinner are
                    // reset before this check, for every reply.
                    if (action.toUpperCase().equals(actionName)) {
                        if (resultItems[0].toUpperCase().equals(appContext.getResources().getString(R.string.act_status_success)) || resultItems[0].toUpperCase().equals("HOLD")) {
                            if (resultItems[1].toUpperCase().equals(trQUERY)) {
                                parseRows(resultItems[2]);
                                refreshButton.setEnabled(true);
                            }
                        }
                        else {
                            reachedEnd = true;
                        }
                    }
                }

                @Override
                public void onStart2(String dialogMsg) {
                }

                @Override
                public void onCancel2() {
                }
            });
            apiTask.actionName = params[0];
            apiTask.execute(params);
        }
        catch (Exception e) {
            e.printStackTrace();
            // If encryption or task setup throws, a warning dialog shows the exception message.
            WebAPIAsync.showMessageDialog(this, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * This activity is the sheet's listener, so a chosen button goes to onActionSelected and a
     * close goes to onDismissed.
     */
    public void showOptions(String[] options) {
        dialogShown = true;
        ActionSheet options_dial = new ActionSheet();
        optionsDialog = options_dial.createBuilder(((Activity) appContext), getSupportFragmentManager()).setCancelButtonTitle(appContext.getResources().getString(R.string.lyt_cancel)).setOtherButtonTitles(options).setCancelable(true).setListener(this).show();
    }

    private void openPicker() {
        Intent si = new Intent(appContext, PickerOperActivity.class);
        si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(si);
    }

    /**
     * Hops through a background thread and back to a Handler created here, on the caller's looper,
     * before the request is built. The token joins tokenKey, the sequence placeholder, "TRQuery"
     * and the device info with the delimiter. The body joins userId (blank becomes deviceId), the
     * cursor and the four filters.
     */
    private void sendRowsRequest(String typeFilter, String subscriberFilter, String dateFilter, String amountFilter) {
        Handler handler = new Handler();
        new Thread(new Runnable() {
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
                        final String delimiter = appContext.getResources().getString(R.string.smstext_parser);
                        String token = WebAPIAsync.tokenKey + delimiter + "*SEQUNCE*" + delimiter + "TRQuery" + delimiter +
                                Crypto.getDeviceInfo(appContext);
                        userId = userId.trim().equals("") ? WebAPIAsync.deviceId : userId;
                        String body = userId + delimiter + lastOperationId + delimiter + typeFilter + delimiter +
                                subscriberFilter + delimiter + dateFilter + delimiter + amountFilter;
                        sendQuery(token, body);
                    }
                });
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    private void loadMore() {
        final Handler handler = new Handler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void handleMessage(Message msg) {
                if (!lastOperationId.equals("") && !reachedEnd) {
                    userId = userId.trim().equals("") ? WebAPIAsync.deviceId : userId;
                    sendRowsRequest(typeFilter, subscriberFilter, dateFilter, amountFilter);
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

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);
        appContext = this;
        WebAPIAsync.appContext = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // finish() does not return from this method, so the setup below still runs.
        boolean exit = getIntent().getBooleanExtra("EXIT", false);
        if (exit) {
            finish();
        }
        typeFilter = "";
        subscriberFilter = "";
        dateFilter = "";
        amountFilter = "";
        userId = "";
        tableView = (TableLayout) findViewById(R.id.tableView);
        titleText = (TextView)toolbar.findViewById(R.id.title_text);
        userNameLabel = (TextView) findViewById(R.id.lbl_user_name);
        userNameLabel.setText(WebAPIAsync.infoCache);
        titleText.setText(pageTitle);
        ImageButton backBtn = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        refreshButton = (ImageButton) toolbar.findViewById(R.id.action_bar_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh button drops both the filters and the searched user through
                // refreshList.
                userId = "";
                refreshList();
            }
        });
        refreshButton.setEnabled(true);
        // The listener is registered statically on PickerOperActivity. Cancelling the picker
        // resets the screen to the unfiltered list.
        PickerOperActivity.setListener(new OperSearchListener() {
            @Override
            public void onCancel() {
                userId  = "";
                refreshList();
            }

            @Override
            public void onSearch(boolean per, String reqDate, String oprAmount, String oprYpe, String oprNo, String userIdentity, String info) {
                // A search applies only when per is true. checkUserId runs before userId is
                // replaced by userIdentity. The table and cursor are cleared, the filters and the
                // shown info are stored, and the first page is requested.
                if (per) {
                    if (checkUserId()) {
                        tableView.removeAllViews();
                        lastOperationId = "";
                        amountFilter = oprAmount;
                        typeFilter = oprYpe;
                        subscriberFilter = oprNo;
                        dateFilter = reqDate;
                        userId = userIdentity;                        
                        reachedEnd = false;
                        userNameLabel.setText(info);
                        sendRowsRequest(typeFilter, subscriberFilter, dateFilter, amountFilter);
                    }
                }
            }            
        });
        Button mButtonFilter = (Button) findViewById(R.id.btn_filter);
        mButtonFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPicker();
            }
        });        

        // The floating button is the manual way to load the next page.
        refreshFab = (FloatingActionButton) findViewById(R.id.fab_action_refresh);
        refreshFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMore();
            }
        });
        // setOnScrollChangeListener exists from API 23, so newer devices load more on reaching the
        // bottom and hide the button, while older devices keep the button visible.
        if (Build.VERSION.SDK_INT >= 23) {
            refreshFab.setVisibility(View.INVISIBLE);
            final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                    // Worked case with the scroll view at top 0: a height of 800 gives a bottom of
                    // 800, so diff is scrollY + 800. With a table 3000 high, loading fires only
                    // when scrollY is exactly 2200, the end of the scroll range.
                    int height = 2 * scrollView.getHeight();
                    int diff = (scrollView.getScrollY() + height - view.getBottom());

                    if (diff - tableView.getHeight() == 0 && !isLoading) {
                        isLoading = true;
                        loadMore();
                    }
                }
            });
        }
        else {
            refreshFab.setVisibility(View.VISIBLE);
        }

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        // Pull to refresh reloads from the first page and keeps the current filters and userId.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastOperationId = "";
                tableView.removeAllViews();
                sendRowsRequest(typeFilter, subscriberFilter, dateFilter, amountFilter);
            }
        });

        // Loading operations.
        sendRowsRequest(typeFilter, subscriberFilter, dateFilter, amountFilter);
    }

    /**
     * After checkUserId passes, clears the table, cursor, filters, userId and end flag, restores
     * the default user label and requests the first page. The blank userId becomes deviceId when
     * the request is built.
     */
    private void refreshList() {
        if (checkUserId()) {            
            tableView.removeAllViews();
            lastOperationId = "";
            typeFilter = "";
            subscriberFilter = "";
            dateFilter = "";
            amountFilter = "";
            userId = "";
            reachedEnd = false;
            userNameLabel.setText(WebAPIAsync.infoCache);
            sendRowsRequest(typeFilter, subscriberFilter, dateFilter, amountFilter);
        }        
    }

    /**
     * The token has the same layout as a query's, but the timestamp is inserted directly.
     * operationToken is the operation number from detailsRow[0].
     */
    private void printReceipt(String operationToken) {    
        String[] params = new String[4];
        String delimeter = appContext.getResources().getString(R.string.smstext_parser);        
        String actionName = "GetReciet";
        String token = WebAPIAsync.tokenKey + delimeter + WebAPIAsync.touchTimestamp() + delimeter + actionName + delimeter + 
            Crypto.getDeviceInfo(appContext);
        params[0] = WebServiceClient.sessionId;
        params[1] = "UserID;" + WebAPIAsync.oid;

        try {
            params[2] = "UserToken;" + Crypto.encrypt(token, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(operationToken, WebAPIAsync.decryptKey);

            AsyncTask<String, Integer, String> vto = new WebAPIAsync(new WebListener() {
            @Override
            public void onResult(String action, String content) {
                WebServiceClient.dismissProgress();
                // Get response.
                String status = content.substring(0, 3);
                String resultString = content.substring(3);
                if (status.toUpperCase().equals("OK#")) {
                    String report = ImageUtils.normalize(resultString);
                    
                    // The result of ImageUtils.isAllowed for the system WebView package selects
                    // the output. When it is false, the normalized report is passed with ready
                    // false. When it is true, the report goes through resolveValue with "bond" and
                    // ready is true. The report reaches RepViewerActivity only through its static
                    // fields, set before the launch.
                    if (!ImageUtils.isAllowed(appContext, "com.google.android.webview")) {
                        RepViewerActivity.ready = false;
                        RepViewerActivity.reportHtml = report;
                    } 
                    else {
                        RepViewerActivity.ready = true;
                        RepViewerActivity.reportHtml = ImageUtils.resolveValue(appContext, report, "bond");
                    }
                    RepViewerActivity.reportTitle = appContext.getResources().getString(R.string.act_oper_print);
                    Intent intent = new Intent(appContext, RepViewerActivity.class);
                    appContext.startActivity(intent);
                }
                else {
                    // Any other status shows the whole reply in a failure dialog.
                    WebAPIAsync.showMessageDialog(OperationActivity.this, content, appContext.getResources().getString(R.string.act_fail));
                } 
            }

            @Override
            public void onStart2(String dialogMsg) {
            }

            @Override
            public void onCancel2() {
            }
        });
        WebAPIAsync.actionName = params[0];
        vto.execute(params);        
        }
        catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(this, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        String operationType = selectedRow[2];

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The launch intent's EXIT extra is checked again each time the activity resumes.
        boolean exit = getIntent().getBooleanExtra("EXIT", false);
        if (exit) {
            finish();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
    }

    @Override
    public void onActionSelected(ActionSheet actionSheet, int option) {        
        dialogShown = false;        
        switch (option) {
            case 0: {
                if (detailsRow != null) {
                    openDetails(detailsRow);
                }
                break;
            }
            case 1:
            case 2: {
                if (option == 2)
                    shareCard(detailsRow[12]);
                else {
                    String operationToken = detailsRow[0];
                    printReceipt(operationToken);
                }
                break;
            }
        }
    }

    @Override
    public void onDismissed(ActionSheet actionSheet, boolean isMenuShown) {
        // Closing the sheet clears the stored reference and the shown flag.
        optionsDialog = null;
        dialogShown = false;
    }
}
