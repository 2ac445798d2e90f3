/*
 * Lists the users returned by a search request in a table and lets the operator act on one of them
 * through an action sheet: transfer balance, open reports, dial, change the password, toggle the
 * status, release the device or refresh the row. Each server call builds a four-part string array
 * and runs it through a WebAPIAsync task. The answer comes back to onResult or to a listener made
 * for that call. Responses are split on the smstext_parser resource string into status, operation
 * name and payload, and the operation name decides how the table or the balance is updated. A
 * tapped row's fields are copied into the selected* fields, and the actions read them later, so a
 * row must be selected before an action runs.
 */
package com.ralrofen.mobile.nc.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import com.ralrofen.mobile.nc.app.Reports.AccountRepActivity;
import com.ralrofen.mobile.nc.app.Reports.PickerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util.WebServiceClient;

import listeners.SearchListener;

/**
 * Acts as the WebListener for its own status, password, query, search and transfer requests, and
 * as the ActionSheetListener for the per-row menu.
 */
public class mgr_UsersActivity extends BaseActivity implements WebListener,ActionSheet.ActionSheetListener{


    /**
     * Toolbar title is read once in onCreate, so it must be set before the activity starts; it is
     * also passed to confirmTransfer.
     */
    public static String pageTitle="";
    /**
     * Parsed search result with one String[] per user, fields split on "!!": index 0 is the id, 1
     * the name, 2 the mobile, 3 the balance text, 4 the status code ("1" is shown as active), and
     * an optional index 5 fills the second name line.
     */
    private String[][] userRows;
    /**
     * Copies of the selected row's fields plus the transfer form input. populateSelection sets
     * them, clearSelection resets them after each new search, and the request builders read them
     * for the chosen user.
     */
    private String selectedUserId,selectedUserName,selectedMobile,selectedBalance,
            transferAmount,transferDescription,selectedStatus;
    Button startFindButton;
    /**
     * Most recent WebAPIAsync started with this activity or a per-call listener; it is reassigned
     * on every request.
     */
    private WebAPIAsync currentRequest;
    private  TableLayout usersTable;
    /**
     * Row view that was last tapped; updateUserRow and toggleStatusRow write server answers back
     * into it.
     */
    private  View selectedRow;
    private ActionSheet actionSheet;
    private  SwipeRefreshLayout refreshLayout;
    private Context context;
    /**
     * Shared by the row builder loop and the click handlers: during a rebuild it steps through
     * each row array, and after a tap it holds the tapped row's array.
     */
    private  String[] selectedUserRow ;
    private int lastAction=0;
    /**
     * Upper-case tag of the last request sent through onResult; its failure branch uses "SEARCH"
     * to clear the table.
     */
    private String requestTypeName ="";
    /**
     * True while the action sheet is shown; it is cleared on a selection or a dismissal.
     */
    private boolean sheetOpen=false;
    /**
     * True from an accepted transfer until its answer reaches onResult or onCancel2. Row and
     * option taps are ignored meanwhile, and it is cleared whenever the transfer flow stops before
     * a request is sent.
     */
    boolean busy =false;
    /**
     * Runs on the main thread. Message 0, posted by populateTable, rebuilds the table from
     * userRows; any other message only dismisses the progress dialog, and populateTable sends that
     * message after a delay.
     */
    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Old rows are dropped first so that a rebuild never appends to an earlier result.
                usersTable.removeAllViews();

                if (userRows != null) {

                    try {

                        WebAPIAsync.hideKeyboard((Activity) context);
                        if (userRows.length>0) {


                            int i = 0;
                            for (String[] array : userRows) {
                                selectedUserRow = array;
                                View tableRow = View.inflate(context, R.layout.item_users, null);
                                tableRow.setBackground(getResources().getDrawable(R.drawable.buttonstyle_card));
                                // The row array is stored as the view's tag, so click handlers get
                                // the user back from the view without an index lookup.
                                tableRow.setTag(selectedUserRow);
                                // Even rows get the card style and odd rows the operation border,
                                // for example rows 0, 2 and 4 are cards and rows 1 and 3 have
                                // borders; this replaces the background set on the line before.
                                tableRow.setBackground(i%2 == 0 ? context.getResources().getDrawable(R.drawable.buttonstyle_card) : context.getResources().getDrawable(R.drawable.border_row_operation));
                                i++;
                                TextView userId = (TextView) tableRow.findViewById(R.id.txt_user_id);
                                TextView userNme = (TextView) tableRow.findViewById(R.id.txt_user_Name);
                                TextView commNme = (TextView) tableRow.findViewById(R.id.txt_comm_name);
                                TextView userMobile = (TextView) tableRow.findViewById(R.id.txt_user_mobile);
                                TextView userBal = (TextView) tableRow.findViewById(R.id.txt_user_bal);
                                TextView userStatus = (TextView) tableRow.findViewById(R.id.txt_user_status);

                                userId.setText(selectedUserRow[0]);
                                userNme.setText(selectedUserRow[1]);
                                userMobile.setText(selectedUserRow[2]);
                                userBal.setText(selectedUserRow[3] + " " + context.getResources().getString(R.string.act_rial));
                                // The sixth field is optional. For 7!!U1!!555!!1,000!!1!!Shop,
                                // index 5 ("Shop") fills the second name line; a row with only
                                // five fields hides that line.
                                if (selectedUserRow.length>5) {
                                    commNme.setText(selectedUserRow[5]);
                                }
                                else
                                {
                                    commNme.setVisibility(View.GONE);
                                }
                                // The option button opens the same menu as a tap on the row, but
                                // it finds the row through its tag instead of through the clicked
                                // view.
                                final ImageButton optionButton = (ImageButton) tableRow.findViewById(R.id.btn_option);
                                optionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // This handler is attached before the setTag call below
                                        // but only runs on a later tap, and by then the tag holds
                                        // this row's view.
                                        if (!busy) {
                                            lastAction = 1;
                                            // The lookup takes two getTag hops: the button's tag
                                            // is its row view, and the row's tag is the user
                                            // array.
                                            selectedRow = (View) optionButton.getTag();
                                            selectedUserRow = (String[]) ((View) optionButton.getTag()).getTag();
                                            populateSelection(selectedUserRow);

                                            WebAPIAsync.hideKeyboard((Activity) context);
                                            // Labels must stay in this order because
                                            // onActionSelected maps indexes 0 to 7 to the same
                                            // actions. The fifth label offers stop or activate
                                            // depending on whether status index 4 is "1".
                                            showActionSheet(new String[]{
                                                    context.getResources().getString(R.string.act_trasfer_money),
                                                    context.getResources().getString(R.string.act_user_report),
                                                    context.getResources().getString(R.string.act_call_user),
                                                    context.getResources().getString(R.string.act_change_user_pwd),
                                                    (selectedUserRow[4].equals("1") ? context.getResources().getString(R.string.act_stop_user_account) :
                                                            context.getResources().getString(R.string.act_active_user_account)),
                                                    context.getResources().getString(R.string.detailsofreports),
                                                    context.getResources().getString(R.string.lyt_relase_device),
                                                    context.getResources().getString(R.string.act_refresh)
                                            });



                                        }
                                    }
                                });
                                optionButton.setTag(tableRow);
                                // Status "1" is shown as active in blue, and every other code is
                                // shown as inactive in red.
                                if (selectedUserRow[4].equals("1")) {
                                    userStatus.setText(context.getResources().getString(R.string.act_status) + " " + context.getResources().getString(R.string.act_active_status));
                                    userStatus.setTextColor(Color.BLUE);
                                    int userImgResID = getResources().getIdentifier("ic_block", "drawable", context.getPackageName());
                                } else {
                                    userStatus.setText(context.getResources().getString(R.string.act_status) + " " + context.getResources().getString(R.string.act_inactive_status));
                                    userStatus.setTextColor(Color.RED);
                                    int userImgResID = getResources().getIdentifier("ic_unblock", "drawable", context.getPackageName());
                                }
                                tableRow.setVerticalScrollBarEnabled(true);
                                tableRow.setClickable(true);
                                // All rows share one listener, which tells them apart by the
                                // clicked view and its tag.
                                tableRow.setOnClickListener(rowClickListener);
                                usersTable.addView(tableRow);


                                usersTable.refreshDrawableState();

                            }
                        }
                    } catch (Exception ex) {
                        Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    usersTable.refreshDrawableState();
                } else {

                    // Reached when populateTable left userRows null.
                    Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                }

            }
            else
            {
                // Message 1 from populateTable's timer closes the progress dialog after the rows
                // are drawn.
                WebServiceClient.dismissProgress();
            }
        }
    };


    /**
     * Asks for confirmation before releaseClientDevice. The listener is registered before the
     * dialog is shown so the answer reaches it, and a No answer does nothing.
     */
    private void showReleaseDeviceConfirm()
    {
        String confirmMsg =context.getResources().getString(R.string.act_uswer_release_alert);
        DialogHelper. setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean status) {
                if (status)
                {
                    // appContext is pointed at this screen before the request starts.
                    WebAPIAsync.appContext =context;
                    releaseClientDevice();
                }
            }
        });
        DialogHelper.showDialog(context,
                confirmMsg+context.getResources().getString(R.string.act_qMark),
                context.getResources().getString(R.string.act_warning),
                context.getResources().getString(R.string.act_yes),
                context.getResources().getString(R.string.act_no));
    }

    /**
     * Resets the selection after a new search result so that ids from old rows are not reused; the
     * balance resets to "0" rather than to an empty string.
     */
    private void clearSelection()
    {
        selectedUserId="";
        selectedUserName="";
        selectedMobile="";
        selectedBalance="0";
        selectedStatus="";
    }
    /**
     * Copies the first five fields of the tapped row into the selected* fields.
     */
    private void populateSelection(String[] selectedUserRow)
    {
        selectedUserId=selectedUserRow[0];
        selectedUserName=selectedUserRow[1];
        selectedMobile=selectedUserRow[2];
        // Thousands separators and a ".0" are stripped, so "12,500.0" becomes "12500".
        selectedBalance=selectedUserRow[3].replace(",","").replace(".0","");
        selectedStatus=selectedUserRow[4];
    }

    /**
     * Checks transferAmount against the minimum system parameter (default "1000") and then against
     * the current own balance. It shows a dialog and returns false on the first check that fails.
     * For example, with a limit of 1000, an empty amount becomes "0" and fails the first check; an
     * amount of 5000 with balance "3,000" passes the first check but fails the second because 5000
     * > 3000. A non-numeric amount or balance makes parseDouble throw NumberFormatException.
     */
    private boolean validateTransferAmount()
    {
        String limitStr= WebServiceClient.repository.getSysParamOr("MinimumBalanceTransferAmount","1000");
        Double limit= Double.parseDouble(limitStr);
        transferAmount=transferAmount.trim().equals("")?"0":transferAmount;
        if (Double.parseDouble(transferAmount)<limit) {
            String msgString =context.getResources().getString(R.string.act_transfer_alert);
            // The message template carries the placeholder XXXX, which is replaced by the limit
            // text.
            msgString= msgString.replace("XXXX",limitStr);
            WebAPIAsync.showMessageDialog(this, msgString, context.getResources().getString(R.string.act_error));
            return false;
        } else if (Double.parseDouble(transferAmount)>Double.parseDouble(WebAPIAsync.balance.replace(",","")))
        {
            WebAPIAsync.showMessageDialog(this, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_fail));
            return false;
        }
        return  true;
    }


    /**
     * Registers a search listener on PickerActivity before starting it. A confirmed pick sends a
     * transaction search for the user at index 0 of selectedUserRow, and a cancel does nothing.
     */
    private void openSearchPicker()
    {
        PickerActivity.setListener(new SearchListener() {
            @Override
            public void onSearch(boolean status, String dtype, String dFrom, String dTo, String stime, String etime, String alltimes) {
                if(status)
                {
                    sendTransferSearch(selectedUserRow[0],dtype, dFrom, dTo, stime, etime,alltimes);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        Intent searchActivityIntent = new Intent(context, PickerActivity.class);
        searchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(searchActivityIntent);
    }

    /**
     * Refreshes one user's row. A worker thread waits 1 ms and posts back to a Handler created on
     * the calling thread, so the request is built and started there. The user id goes into the
     * operation token, and the answer reaches onResult as QueryUser.
     */
    private void queryUser()
    {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep(1); }
                catch (InterruptedException ex) { ex.printStackTrace(); }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The payload is tokenKey, a *SEQUNCE* placeholder, the operation name and
                        // the device info, joined by the smstext_parser resource; queryUserRequest
                        // swaps the placeholder for the value of touchTimestamp.
                        final String parserChars = context.getResources().getString(R.string.smstext_parser);
                        String content=   WebAPIAsync.tokenKey + parserChars +
                                "*SEQUNCE*" + parserChars + "QueryUser" + parserChars +
                                Crypto.getDeviceInfo(context);
                        String pass = selectedUserId;
                        queryUserRequest(WebAPIAsync.deviceId, content, pass);
                    }
                });
            }
        }).start();
    }
    /**
     * Uses the same thread-and-post pattern as queryUser, but sends a Search whose operation token
     * is only the device id, with no date filter. It runs from onCreate and on pull to refresh.
     */
    private void searchUsers()
    {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep(1); }
                catch (InterruptedException ex) { ex.printStackTrace(); }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final String parserChars = context.getResources().getString(R.string.smstext_parser);
                        String content=   WebAPIAsync.tokenKey + parserChars +
                                "*SEQUNCE*" + parserChars + "Search" + parserChars +
                                Crypto.getDeviceInfo(context);
                        // Unlike the filtered search built in the FilterActivity callback, the
                        // operation token here carries no DateTime, diff or array fields.
                        String pass = WebAPIAsync.deviceId;
                        searchUsersRequest(WebAPIAsync.deviceId, content, pass);
                    }
                });
            }
        }).start();
    }
    /**
     * Sends RstClientDev for the selected user with its own listener, so the answer does not pass
     * through onResult and requestTypeName is not changed. The timestamp goes straight into the
     * payload instead of through the *SEQUNCE* placeholder.
     */
    private void releaseClientDevice()
    {
        WebServiceClient.showProgress(context);
        final String parserChars = context.getResources().getString(R.string.smstext_parser);
        String content =   WebAPIAsync.tokenKey + parserChars + WebAPIAsync.touchTimestamp() +
                parserChars + "RstClientDev" + parserChars +
                Crypto.getDeviceInfo(context);
        String destnumber =  selectedUserId;
        // Every request here uses this array layout: the session id, "UserID;" plus oid, then the
        // encrypted user token and operation token with their prefixes.
        String[] data = new String[4];
        data[0] = WebServiceClient.sessionId;
        data[1] = "UserID;" +  WebAPIAsync.oid;
        try {
            data[2] = "UserToken;" + Crypto.encrypt(content,  WebAPIAsync.tokenKey);
            data[3] = "OperationToken;" + Crypto.encrypt(destnumber,  WebAPIAsync.tokenKey);
            AsyncTask<String, Integer, String> releaseTask=new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(final String what, final String data) {
                    WebServiceClient.dismissProgress();
                    // The status "HOLD" or the act_status_success text counts as success.
                    // Otherwise a reply with at least three fields shows "(code): message", so
                    // ["ERR","12","denied"] shows "(12): denied", and a shorter reply is shown
                    // raw.
                    String[] splittedData = data.split(context.getResources().getString(R.string.smstext_parser));
                    if (splittedData[0].toUpperCase().equals(context.getResources().getString(R.string.act_status_success)) || splittedData[0].toUpperCase().equals("HOLD"))
                        WebAPIAsync.showMessageDialog(mgr_UsersActivity.this, context.getResources().getString(R.string.success_proc), context.getResources().getString(R.string.act_succes));
                    else if (splittedData.length >= 3)
                    {
                        WebAPIAsync.showMessageDialog(mgr_UsersActivity.this, "("+splittedData[1]+"): "+splittedData[2], context.getResources().getString(R.string.act_fail));
                    }
                    else
                        WebAPIAsync.showMessageDialog(mgr_UsersActivity.this, data, context.getResources().getString(R.string.act_fail));
                }
                @Override
                public void onStart2(String what) {
                }
                @Override
                public void onCancel2() {

                }
            });
            WebAPIAsync.actionName=data[0];
            releaseTask.execute(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(this, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * Sends ChgClientStatus with "<user id><separator><new status>" as the operation token; a
     * successful answer makes onResult flip the row through toggleStatusRow.
     */
    private void changeClientStatus(final String newStatus)
    {
        WebServiceClient.showProgress(context);
        final String parserChars = context.getResources().getString(R.string.smstext_parser);
        String content =   WebAPIAsync.tokenKey + parserChars + WebAPIAsync.touchTimestamp() +
                parserChars + "ChgClientStatus" + parserChars +
                Crypto.getDeviceInfo(context);
        String destnumber =  selectedUserId + parserChars + newStatus;
        requestTypeName ="CHGCLIENTSTATUS";
        String[] data = new String[4];
        data[0] = WebServiceClient.sessionId;
        data[1] = "UserID;" +  WebAPIAsync.oid;
        try {
            data[2] = "UserToken;" + Crypto.encrypt(content,  WebAPIAsync.tokenKey);
            data[3] = "OperationToken;" + Crypto.encrypt(destnumber,  WebAPIAsync.tokenKey);
            currentRequest=new WebAPIAsync(this);
            WebAPIAsync.actionName=data[0];
            currentRequest.execute(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(this, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Uses the same request shape as changeClientStatus, with the new password in place of the
     * status code; success only shows a dialog.
     */
    private void changeClientPassword(final String newPassword)
    {
        WebServiceClient.showProgress(context);
        final String parserChars = context.getResources().getString(R.string.smstext_parser);
        String content =   WebAPIAsync.tokenKey + parserChars + WebAPIAsync.touchTimestamp() +
                parserChars + "ChgClienPass" + parserChars +
                Crypto.getDeviceInfo(context);
        String destnumber =  selectedUserId + parserChars + newPassword;
        requestTypeName ="ChgClienPass".toUpperCase();
        String[] data = new String[4];
        data[0] = WebServiceClient.sessionId;
        data[1] = "UserID;" +  WebAPIAsync.oid;
        try {
            data[2] = "UserToken;" + Crypto.encrypt(content,  WebAPIAsync.tokenKey);
            data[3] = "OperationToken;" + Crypto.encrypt(destnumber,  WebAPIAsync.tokenKey);
            currentRequest=new WebAPIAsync(this);
            WebAPIAsync.actionName=data[0];
            currentRequest.execute(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(this, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * Asks before sending TransBal. Yes sets busy, shows progress and sends "<user
     * id><separator><amount><separator><description>" as the operation token; No clears busy so
     * that rows respond to taps again.
     */
    private  void confirmTransfer(String content)
    {
        String confirmMsg =context.getResources().getString(R.string.act_smsAlertMessage)+" "+
                context.getResources().getString(R.string.act_trasfer_money);
        DialogHelper. setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean status) {
                if (status)
                {
                    busy=true;
                    WebAPIAsync.appContext =context;
                    WebServiceClient.showProgress(context);
                    final String parserChars = context.getResources().getString(R.string.smstext_parser);
                    String post= WebAPIAsync.tokenKey +
                            parserChars +
                            "*SEQUNCE*" +
                            parserChars +
                            "TransBal" +
                            parserChars +
                            Crypto.getDeviceInfo(context);
                    final  String content= selectedUserId +
                            parserChars+
                            transferAmount+
                            parserChars+
                            transferDescription;
                    // The device id goes into the destnumber argument, and the transfer fields
                    // travel in the operation token.
                    transferBalance(WebAPIAsync.deviceId,post, content);
                }
                else
                    busy=false;
            }
        });
        DialogHelper.showDialog(context,
                confirmMsg+context.getResources().getString(R.string.act_qMark),
                context.getResources().getString(R.string.act_warning),
                context.getResources().getString(R.string.act_yes),
                context.getResources().getString(R.string.act_no));


    }

    /**
     * Shared confirmation for three account actions: type 1 changes the status, 2 changes the
     * password and 3 releases the device. newStatus carries either the status code or the new
     * password, and any other type does nothing on Yes.
     */
    private  void confirmAction(String confirmMsg2,final int type,final String newStatus)
    {
        String confirmMsg =context.getResources().getString(R.string.act_smsAlertMessage)+" "+confirmMsg2;
        DialogHelper. setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean status) {
                if (status)
                {
                    WebAPIAsync.appContext=context;
                    switch(type)
                    {
                        case 1:
                            changeClientStatus(newStatus);
                            break;
                        case 2:
                            changeClientPassword(newStatus);
                            break;
                        case 3:
                            releaseClientDevice();
                            break;

                    }
                }
            }
        });
        DialogHelper.showDialog(context,
                confirmMsg+context.getResources().getString(R.string.act_qMark),
                context.getResources().getString(R.string.act_warning),
                context.getResources().getString(R.string.act_yes),
                context.getResources().getString(R.string.act_no));
    }



    /**
     * The entered password comes back through the ClientPassActivity callback registered in
     * onCreate.
     */
    private void openClientPass()
    {
        Intent intent = new Intent(context, ClientPassActivity.class);
        context.startActivity(intent);
    }
    /**
     * Maps the current status to the opposite request: "1" asks to set "2", while "2" or "3" ask
     * to set "1". Any other code shows no dialog.
     */
    private void onStatusAction() {
        switch (selectedStatus) {
            case "1":
                confirmAction(context.getResources().getString(R.string.act_inactive_user)+":" + selectedUserName, 1,"2");
                break;

            case "2": case "3":
                confirmAction(context.getResources().getString(R.string.act_active_user)+":" + selectedUserName,1,"1");
                break;
            default:
                break;

        }
    }
    /**
     * Passes the name through a static field; the amount and the notes return through the
     * TransferActivity callback set in onCreate.
     */
    private void openTransfer()
    {
        Intent transferActivityIntent = new Intent(context, TransferActivity.class);
        TransferActivity.userName=selectedUserName;
        context.startActivity(transferActivityIntent);
    }
    /**
     * Applies a QueryUser answer to the selected row. Field 2 becomes the name and, when present,
     * field 3 becomes the balance with the lyt_balance label. Errors, such as having no selected
     * row, are ignored.
     */
    private void updateUserRow(String[] data)
    {
        try
        {
            TextView userNme = (TextView) selectedRow.findViewById(R.id.txt_user_Name);
            userNme.setText(data[2]);
            if (data.length>3)
            {
                TextView balText = (TextView) selectedRow.findViewById(R.id.txt_user_bal);
                balText.setText(context.getResources().getString(R.string.lyt_balance)+" "+
                        data[3]+" "+context.getResources().getString(R.string.act_rial));
            }

        }
        catch(Exception ex )
        {

        }
    }
    /**
     * After a successful status change, sets selectedStatus to "2" if it was "1" and to "1"
     * otherwise, so "1" becomes "2" and "3" becomes "1". The new code is written into the row's
     * tag array so that the next menu shows the matching label.
     */
    private void toggleStatusRow()
    {
        try
        {
            selectedStatus=selectedStatus.equals("1")?"2":"1";
            TextView statText = (TextView) selectedRow.findViewById(R.id.txt_user_status);
            selectedUserRow= (String[]) selectedRow.getTag();
            selectedUserRow[4]=selectedStatus;
            selectedRow.setTag(selectedUserRow);

            if (selectedStatus.equals("1"))
            {
                statText.setText(this.context.getResources().getString(R.string.act_status) + " " + context.getResources().getString(R.string.act_active_status));
                statText.setTextColor(Color.BLUE);
                int userImgResID = getResources().getIdentifier("ic_block", "drawable", context.getPackageName());
            }
            else
            {
                statText.setText(this.context.getResources().getString(R.string.act_status)+" "+context.getResources().getString(R.string.act_inactive_status));
                statText.setTextColor(Color.RED);
                int userImgResID = getResources().getIdentifier("ic_unblock", "drawable", context.getPackageName());
            }

        }
        catch(Exception ex )
        {

        }
    }
    /**
     * Selects the tapped row and shows the same eight-item menu as the option button, unless a
     * transfer is busy or the table is disabled.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!busy) {
                selectedRow = v;
                selectedUserRow = (String[]) v.getTag();
                populateSelection(selectedUserRow);


                if (usersTable.isEnabled())
                {

                    showActionSheet(new String[]{
                                    context.getResources().getString(R.string.act_trasfer_money),
                                    context.getResources().getString(R.string.act_user_report),
                                    context.getResources().getString(R.string.act_call_user),
                                    context.getResources().getString(R.string.act_change_user_pwd),
                                    (selectedUserRow[4].equals("1")?context.getResources().getString(R.string.act_stop_user_account):
                                            context.getResources().getString(R.string.act_active_user_account)),
                                    context.getResources().getString(R.string.detailsofreports),
                                    context.getResources().getString(R.string.lyt_relase_device),
                                    context.getResources().getString(R.string.act_refresh)

                            });
                }
            }
        }
    };
    /**
     * Handles answers to requests started with this activity as the listener. Only replies whose
     * what equals the session id plus "Response", compared in upper case, are processed. Fields
     * are [status, operation, payload...]: OK or HOLD dispatches on the operation name, and
     * anything else empties the table for a search and shows the error.
     */
    @Override
    public  void onResult(final String what, final String data) {
        WebServiceClient.dismissProgress();
        String [] splittedData=data.split(context.getResources().getString(R.string.smstext_parser));
        String RespWhat= (WebServiceClient.sessionId+ "Response").toUpperCase();
        String QueryUserWhat="QueryUser".toUpperCase();
        String SearchWhat="Search".toUpperCase();
        String TRANSBALWhat="TransBal".toUpperCase();
        String ChgClientStatusWhat="ChgClientStatus".toUpperCase();
        String ChgClienPass="ChgClienPass".toUpperCase();
        // busy is cleared for every answer before the reply is examined.
        busy=false;
        if(splittedData.length<=1 || !splittedData[1].toUpperCase().equals(SearchWhat))
        {
            WebServiceClient.dismissProgress();
        }
        if (what.toUpperCase().equals(RespWhat)) {
            if (splittedData[0].toUpperCase().equals("OK") || splittedData[0].toUpperCase().equals("HOLD")) {
                // For a Search, field 2 is the row list handed to populateTable; the selection is
                // cleared because the old rows are gone.
                if(splittedData[1].toUpperCase().equals(SearchWhat) ) {
                    refreshLayout.setRefreshing(false);
                    clearSelection();
                    populateTable(splittedData[2]);
                }
                else if (splittedData[1].toUpperCase().equals(QueryUserWhat )) {
                    updateUserRow(splittedData);
                }
                else if (splittedData[1].toUpperCase().equals(TRANSBALWhat )) {
                    // Field 2 of a TransBal reply is the new own balance. It updates the label and
                    // the shared balance views, and then the recipient's row is queried again so
                    // that its balance text matches.
                    WebAPIAsync.balance=splittedData[2];
                    balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title)+": ("+WebAPIAsync.balance+")");
                    WebAPIAsync.showMessageDialog(this, context.getResources().getString(R.string.success_proc), context.getResources().getString(R.string.act_succes));
                    MainActivity.refreshBalanceViews();
                    BaseActivity.refreshBalanceTexts();

                    //refresh data
                    final String parserChars = context.getResources().getString(R.string.smstext_parser);
                    String post= WebAPIAsync.tokenKey +parserChars + "*SEQUNCE*" +
                            parserChars + "QueryUser" + parserChars +
                            Crypto.getDeviceInfo(context);
                    String destnumber= selectedUserId;
                    queryUserRequest(WebAPIAsync.deviceId,post,destnumber);
                }
                else if (splittedData[1].toUpperCase().equals(ChgClientStatusWhat ) ) {
                    // The row's label and tag are flipped only after the server accepts the
                    // change.
                    toggleStatusRow();
                    WebAPIAsync.showMessageDialog(this, context.getResources().getString(R.string.success_proc), context.getResources().getString(R.string.act_succes));
                }
                else if (splittedData[1].toUpperCase().equals(ChgClienPass ) ) {
                    WebAPIAsync.showMessageDialog(this, context.getResources().getString(R.string.success_proc), context.getResources().getString(R.string.act_succes));
                }
            }
            else {
                // A failed search, detected from the reply or from requestTypeName, empties the
                // table.
                if ((splittedData.length > 1 && splittedData[1].toUpperCase().equals(SearchWhat))||  requestTypeName.equals("SEARCH")) {
                    usersTable.removeAllViews();
                }
                // Shows "(code): message" when there are at least three fields, or the raw reply
                // otherwise.
                if (splittedData.length>=3) {
                    WebAPIAsync.showMessageDialog(this, "("+splittedData[1]+"): "+splittedData[2], context.getResources().getString(R.string.act_fail));
                }
                else {
                    WebAPIAsync.showMessageDialog(this, data, context.getResources().getString(R.string.act_fail));
                }
            }

        }
    }
    /**
     * Sends the filtered Search built in the FilterActivity callback; the placeholder in content
     * is replaced by touchTimestamp before encryption.
     */
    public void searchRequest(final String destnumber, final String content, String pass) {
        String[] data = new String[4];
        data[0] = WebServiceClient.sessionId;
        data[1] = "UserID;" +  WebAPIAsync.oid;
        final String newContent = content.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            requestTypeName ="SEARCH";
            data[2] = "UserToken;" + Crypto.encrypt(newContent,  WebAPIAsync.tokenKey);
            data[3] = "OperationToken;" + Crypto.encrypt(pass,  WebAPIAsync.tokenKey);
            currentRequest=new WebAPIAsync(this);
            WebAPIAsync.actionName=data[0];
            currentRequest.execute(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(this, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }

    }
    @Override
    public void onStart2(String what) {
    }
    /**
     * Requests an HTML report of a user's transactions (TRSearch) and opens it in
     * RepViewerActivity. An empty UserId falls back to the device id.
     */
    public void sendTransferSearch(String UserId,String dtype, String dFrom, String dTo,
                                   String stime, String etime,String alltimes)
    {
        WebServiceClient.showProgress(context);
        final String parserChars = context.getResources().getString(R.string.smstext_parser);
        String dest=(UserId.equals("") ? WebAPIAsync.deviceId : UserId);
        String post =   WebAPIAsync.tokenKey + parserChars + "*SEQUNCE*" + parserChars + "TRSearch" + parserChars +
                Crypto.getDeviceInfo(context);
        // Field order is dest, dtype, etime, stime, alltimes, dFrom, dTo, with the end time placed
        // before the start time.
        String pass = dest + parserChars+dtype +parserChars+etime + parserChars
                + stime + parserChars + alltimes + parserChars + dFrom + parserChars + dTo;

        String data[] = new String[4];
        data[0] = WebServiceClient.sessionId;
        data[1] = "UserID;" +  WebAPIAsync.oid;
        final  String newcontent = post.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));

        try {
            data[2] = "UserToken;" + Crypto.encrypt(newcontent,  WebAPIAsync.tokenKey);
            data[3] = "OperationToken;" + Crypto.encrypt(pass,  WebAPIAsync.tokenKey);
            currentRequest= new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(final String what, final String data) {
                    WebServiceClient.dismissProgress();
                    busy=false;
                    // Only a reply longer than four characters that starts with "OK#" in any case
                    // is treated as a report. The HTML is everything after those three characters,
                    // so "ok#<p>x</p>" gives "<p>x</p>", and it is handed over through static
                    // fields of RepViewerActivity.
                    if (data.length() > 4 && data.substring(0, 3).toUpperCase().equals("OK#")) {
                        String reportHTML = data.substring(3);
                        RepViewerActivity.ready = false;
                        RepViewerActivity.reportHtml = reportHTML;
                        RepViewerActivity.reportTitle = getString(R.string.lyt_report_details_title);
                        Intent repViewerActivityIntent = new Intent(context, RepViewerActivity.class);
                        context.startActivity(repViewerActivityIntent);
                    } else {
                        WebAPIAsync.showMessageDialog(context, data, context.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void onStart2(String what) {
                }

                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_smssendfail), context.getResources().getString(R.string.act_fail));

                }
            });
            WebAPIAsync.actionName=data[0];
            currentRequest.execute(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(context, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Called when a task with this listener is cancelled: it closes the progress dialog, clears
     * busy and shows the send failure.
     */
    @Override
    public void onCancel2() {
        WebServiceClient.dismissProgress();
        busy=false;
        Toast.makeText(context, context.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows progress, tags the request QUERYUSER and sends content with pass as the operation
     * token, after replacing the *SEQUNCE* placeholder with touchTimestamp.
     */
    public void queryUserRequest(String destnumber, String content, String pass) {
        WebServiceClient.showProgress(context);
        requestTypeName ="QUERYUSER";
        String[] data = new String[4];
        data[0] = WebServiceClient.sessionId;
        data[1] = "UserID;" +  WebAPIAsync.oid;
        final String newContent = content.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            data[2] = "UserToken;" + Crypto.encrypt(newContent,  WebAPIAsync.tokenKey);
            data[3] = "OperationToken;" + Crypto.encrypt(pass,  WebAPIAsync.tokenKey);
            currentRequest=new WebAPIAsync(this);
            WebAPIAsync.actionName=data[0];
            currentRequest.execute(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(this, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * Same as queryUserRequest, but tagged SEARCH so that a failed answer empties the table.
     */
    public void searchUsersRequest(String destnumber, String content, String pass) {
        WebServiceClient.showProgress(context);
        requestTypeName ="SEARCH";
        String[] data = new String[4];
        data[0] = WebServiceClient.sessionId;
        data[1] = "UserID;" +  WebAPIAsync.oid;
        final String newContent = content.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            data[2] = "UserToken;" + Crypto.encrypt(newContent,  WebAPIAsync.tokenKey);
            data[3] = "OperationToken;" + Crypto.encrypt(pass,  WebAPIAsync.tokenKey);
            currentRequest=new WebAPIAsync(this);
            WebAPIAsync.actionName=data[0];
            currentRequest.execute(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(this, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * Does not open progress itself, because confirmTransfer already did before calling it.
     */
    public void transferBalance(String destnumber, String content, String pass) {
        String[] data = new String[4];
        data[0] = WebServiceClient.sessionId;
        data[1] = "UserID;" +  WebAPIAsync.oid;
        final String newContent = content.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            requestTypeName ="TRANSBAL";
            data[2] = "UserToken;" + Crypto.encrypt(newContent,  WebAPIAsync.tokenKey);
            data[3] = "OperationToken;" + Crypto.encrypt(pass,  WebAPIAsync.tokenKey);
            currentRequest=new WebAPIAsync(this);
            WebAPIAsync.actionName=data[0];
            currentRequest.execute(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(this, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * Passes the selected id through a static field of AccountRepActivity.
     */
    public void openAccountReport() {
        Intent accRepIntent = new Intent(context, AccountRepActivity.class);
        AccountRepActivity.accountId = selectedUserId;
        accRepIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(accRepIntent);
    }

    /**
     * Builds a cancelable sheet with the given labels; selections and dismissals return to
     * onActionSelected and onDismissed.
     */
    public void showActionSheet(String[] items) {
        sheetOpen = true;
        ActionSheet actionSheet = new ActionSheet();

        this.actionSheet = ActionSheet.createBuilder(context, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.lyt_cancel))
                .setOtherButtonTitles(items)
                .setCancelable(true)
                .setCancelable(true)
                .setListener(this)
                .show();
    }

    /**
     * Wires the views, registers the static callbacks of TransferActivity, ClientPassActivity and
     * FilterActivity before any of them can be started, and starts the first unfiltered search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_tab);
        context=this;

        TextView toolTitle;
        toolTitle = (TextView) toolbar.findViewById(R.id.title_text);
        toolTitle.setText(pageTitle);
        final TextView balanceView = (TextView) findViewById(R.id.lbl_balancex);
        balanceView.setText("");
        // Tapping the balance label opens the filter screen, as the find button does.
        balanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent filterIntent = new Intent(context, FilterActivity.class);
                context.startActivity(filterIntent);
            }
        });


        usersTable = (TableLayout) findViewById(R.id.tableUsers);

        this.startFindButton = (Button)findViewById(R.id.btn_startfind);
        this. startFindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until FilterActivity's callback answers or a search
                // returns rows.
                startFindButton.setEnabled(false);
                Intent filterIntent = new Intent(context, FilterActivity.class);
                context.startActivity(filterIntent);
            }
        });
        startFindButton.setEnabled(false);
        // Shows the own balance held in WebAPIAsync.balance; a TransBal answer later rewrites the
        // same label.
        balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title)+": ("+WebAPIAsync.balance+")");

        // Transfer input returns here: the amount is validated and then confirmed, and busy is
        // cleared whenever the flow stops before a request is sent.
        TransferActivity.setCallback(new TransferCallback() {
            @Override
            public void onTransfer(boolean status, String balance, String notes) {
                if(status)
                {
                    busy=true;
                    transferAmount=balance;
                    transferDescription=notes;
                    if(validateTransferAmount())
                    {
                        confirmTransfer(pageTitle);
                    }
                    else
                        busy=false;
                }
                else
                    busy=false;
            }
        });
        // Only a confirmed password leads to the confirmation dialog; a cancel leaves the
        // selection unchanged.
        ClientPassActivity.setCallback(new ClientPassCallback() {
            @Override
            public void onPassResult(boolean status, String pass) {
                if(status)
                {
                    confirmAction(context.getResources().getString(R.string.act_change_user_pwd)+":" + selectedUserName, 2,pass);
                }
            }
        });
        // Filter result: the chosen DateTime is shown on the balance label, and a Search is sent
        // with the device id, DateTime, diff and array joined by the separator.
        FilterActivity.setCallback(new PaymentCallback() {
            @Override
            public void onPaymentResult(boolean status, String DateTime, String diff,String array) {
                if(status)
                {
                    balanceView.setText(DateTime);
                    WebServiceClient.showProgress(context);
                    final String parserChars = context.getResources().getString(R.string.smstext_parser);
                    final String post =   WebAPIAsync.tokenKey + parserChars + "*SEQUNCE*" + parserChars + "Search" + parserChars +
                            Crypto.getDeviceInfo(context);
                    final String destnumber = WebAPIAsync.deviceId + parserChars+ DateTime
                            + parserChars + diff  + parserChars + array;
                    startFindButton.setEnabled(true);
                    searchRequest(WebAPIAsync.deviceId, post, destnumber);
                }
                else
                {
                    startFindButton.setEnabled(true);
                }
            }
        });

        final ImageButton openMenu = (ImageButton) toolbar.findViewById(R.id.btn_back);
        openMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);

        // Pull to refresh clears the table and then runs the unfiltered search again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                usersTable.removeAllViews();
                searchUsers();
            }
        });
        searchUsers();
    }
    /**
     * The index follows the label order used by the option and row handlers: 0 transfer, 1 report
     * picker, 2 dial, 3 password, 4 status, 5 account report, 6 release device, 7 refresh row.
     */
    @Override
    public void onActionSelected(ActionSheet actionSheet, int index)
    {

        sheetOpen=false;
        switch (index)
        {
            case 0:
            {
                lastAction=1;
                openTransfer();
                break;
            }
            case 1:
            {
                openSearchPicker();
                break;
            }
            case 2:
            {
                lastAction=6;
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedMobile));
                context.startActivity(intent);
                break;
            }
            case 3:
            {
                lastAction=4;
                openClientPass();
                break;
            }
            case 4:
            {
                lastAction=5;
                onStatusAction();
                break;
            }
            case 5:
            {
                lastAction=4;
                openAccountReport();
                break;
            }
            case 6:
            {
                lastAction=2;
                showReleaseDeviceConfirm();
                break;
            }
            case 7:
            {
                lastAction=3;
                queryUser();
                break;
            }
            default:
            {
                break;
            }
        }
    }
    /**
     * Drops the sheet reference when the sheet closes, whether by a cancel or by a selection.
     */
    @Override
    public void onDismissed(ActionSheet actionSheet, boolean isCancel) {
        this.actionSheet = null;
        sheetOpen=false;
    }


    /*
    * Splits the search result into user rows and fills the users table.
    */
    protected void populateTable(String data) {
        // userRows is reset first so that an empty payload leaves no rows. For example,
        // "7!!U1!!555!!1,000!!1::8!!U2!!556!!0!!2" yields two rows of five fields each.
        userRows =null;

        if(!data.equals("")) {
            String[] rows = data.split("::");
            if (rows.length > 0) {
                startFindButton.setEnabled(true);
                // Each slot is then replaced by its split row, so a row keeps as many fields as
                // the data holds.
                userRows = new String[rows.length][5];
                int count = 0;
                for (String item : rows) {
                    String[] row = item.split("!!");
                    userRows[count] = row;
                    count++;
                }
            }
            else
            {
                startFindButton.setEnabled(false);
            }

            // start a thread to process data
            Thread t = new Thread() {

                @Override
                public void run() {

                    // Message 0 rebuilds the table on the main thread; message 1, sent after 5 ms
                    // per row (200 ms for 40 rows), closes the progress dialog.
                    messageHandler.sendEmptyMessage(0);

                    try {
                        Thread.sleep(5 * userRows.length);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    messageHandler.sendEmptyMessage(1);
                }
            };

            t.start();
        }
        else
        {
            // An empty payload draws nothing and keeps the find button disabled.
            startFindButton.setEnabled(false);
        }
    }
}
