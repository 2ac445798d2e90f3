/*
 * Shows a list of payment operations fetched from a web service, lets the user filter them and
 * offers per-row actions: details, printing a receipt and sharing credentials. Control passes
 * through queryOperations (token building on a worker thread), then sendQuery (encrypts and runs a
 * WebAPIAsync call), then onResult (checks the reply), then parseOperations (splits the payload
 * into parsedRows), then resultHandler (builds ClientItem rows and a new adapter). A row tap fills
 * selectedDetails and opens an ActionSheet; onActionSelected maps the chosen index back to an
 * action. The filter fields, operationToken, operationNumber and the static appContext are shared
 * by all of these steps.
 */
package com.ralrofen.mobile.nc.app.Reports;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ClientAdapter;
import app.adapter.ClientItem;

import app.util2.CurrencyFormatter;
import app.util2.DisplayMode;

import com.ralrofen.mobile.nc.app.ActionSheet;
import com.ralrofen.mobile.nc.app.OperDetailsActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.SharePhoneInfo;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import java.util.ArrayList;

import app.util.ImageUtils;
import app.util.WebServiceClient;

import listeners.OperSearchListener;

/**
 * Receives ActionSheet callbacks itself, so the option order from getActionOptions must match the
 * case numbers in onActionSelected.
 */
public class PaymentOperActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener
{
    RecyclerView operationsRecyclerView;
    private ClientAdapter adapter;
    private ArrayList<ClientItem> operations;
    /**
     * Set to this activity in onCreate and used everywhere for resources and for starting other
     * activities, so any method here depends on onCreate having run first.
     */
    public static Context appContext;
    public static boolean isActive;
    /**
     * Appended as the last field of the operation token in queryOperations; being static, it keeps
     * whatever value was last assigned across instances.
     */
    public static String extraParams = "";

    //data
    private WebAPIAsync webTask;
    /**
     * The user id sent as the first field of the operation token; queryOperations and
     * validateUserId both swap a blank value for WebAPIAsync.defaultId before it is used.
     */
    private String operationToken = "";
    private String pendingText = "";
    /**
     * Set to the first column of each parsed record, so after a parse it holds the last record's
     * value and is sent back in the next query; refresh and a new filter reset it to empty.
     */
    private String operationNumber = "";
    /**
     * Null whenever the last payload was empty; resultHandler skips row building in that case.
     */
    private String[][] parsedRows;
    /**
     * Overwritten for every row in resultHandler, so it ends up holding a copy of the last row.
     */
    private String[] currentRow;
    /**
     * Thirteen display values for the tapped row, built in the row click listener and read by
     * onActionSelected; index 12 is filled only when the row carries credentials.
     */
    private String[] selectedDetails = null;
    public String regionCode;
    public String branchCode;
    public String accountType;
    public String periodCode;

    //child UI
    private TextView userNameLabel;
    private boolean isLoading = false;
    private boolean isDialogShowing = false;
    private ActionSheet dialog;
    private boolean hasError = false;
    private Toolbar toolbar;
    private ImageButton refreshButton;
    LinearLayout searchLayout;
    public static DisplayMode paymentFilter = DisplayMode.none;

    /**
     * The four arguments are written into the operation token in the order received, so callers
     * decide which field lands in which slot. The work runs on a new thread, and sendQuery is then
     * called from that thread.
     */
    private void queryOperations(final String regionCode, final String branchCode, final String accType, final String status)
    {
        Handler handler = new Handler();
        Thread thrd = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // The separator comes from a string resource and is the same one onResult uses to
                // split the reply, so both sides must use the same resource.
                String separator = appContext.getResources().getString(R.string.smstext_parser);
                // the sequence placeholder is filled in by sendQuery
                String repToken = WebAPIAsync.tokenKey + separator + "*SEQUNCE*" + separator + "TRQuery" + separator + Crypto.getDeviceInfo(appContext);
               // A blank token becomes WebAPIAsync.defaultId. The operation token then joins seven
               // fields with the separator: user id, last operation number, the four filter values
               // and extraParams. With two filter values set and the others empty, the result
               // still has six separators, so field positions never shift.
               operationToken = operationToken.trim().equals("") ? WebAPIAsync.defaultId : operationToken;                 String opertToken = operationToken + separator + operationNumber + separator + regionCode + separator + branchCode + separator + accType + separator + status + separator + extraParams;

                // The user token still holds the placeholder here; sendQuery replaces it with a
                // fresh timestamp just before encryption.
                sendQuery(repToken, opertToken);
            }
        });
        thrd.start();
    }

    /**
     * Asks the service for a receipt for one operation id and, on success, opens RepViewerActivity
     * with the returned content passed through static fields.
     */
    private void printOperation(String operId)
    {
        String separator = appContext.getResources().getString(R.string.smstext_parser);
        // Unlike queryOperations, the timestamp is put in directly and no placeholder is used,
        // because this token is not passed through sendQuery.
        String repToken = WebAPIAsync.tokenKey + separator + WebAPIAsync.touchTimestamp() + separator + "GetReciet" + separator + Crypto.getDeviceInfo(appContext);

        // Slot 0 is the session id, which also becomes the task's actionName; slot 1 carries the
        // user id; slots 2 and 3 are filled with encrypted tokens inside the try, so an encryption
        // failure reaches the catch before any request is made.
        String[] params = new String[]
                {
                        WebServiceClient.sessionId,
                        "UserID;" + WebAPIAsync.oid,
                        "",
                        ""
                };

        try
        {
            params[2] = "UserToken;" + Crypto.encrypt(repToken, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(operId, WebAPIAsync.decryptKey);

            WebAPIAsync task = new WebAPIAsync(new WebListener()
            {
                @Override
                public void onStart2(String operation)
                {
                }

                @Override
                public void onCancel2()
                {

                }

                @Override
                public void onResult(String operation, String result)
                {
                    WebServiceClient.dismissProgress();

                    // The reply starts with a three-character status code; for example "OK#abc"
                    // gives the header "OK#" and the content "abc". A reply shorter than three
                    // characters throws here, inside the callback.
                    String codeHeader = result.substring(0, 3);
                    String cardDetails = result.substring(3);

                    if (codeHeader.toUpperCase().equals("OK#"))
                    {
                        String fileName = ImageUtils.normalize(cardDetails);
                        boolean isWebViewInstalled = ImageUtils.isAllowed(appContext, "com.google.android.webview");
                        // The report content goes to RepViewerActivity either as normalized text
                        // with ready set to false, or, when the webview package is found, passed
                        // through ImageUtils.resolveValue with ready set to true. The viewer reads
                        // these static fields, so they must be set before the activity starts.
                        if (!isWebViewInstalled)
                        {
                            RepViewerActivity.ready = false;
                            RepViewerActivity.reportHtml = fileName;
                        }
                        else
                        {
                            RepViewerActivity.ready = true;
                            RepViewerActivity.reportHtml = ImageUtils.resolveValue(appContext, fileName,"bond");
                        }
                        RepViewerActivity.reportTitle = appContext.getResources().getString(R.string.act_oper_print);

                        Intent toPopup = new Intent(appContext, RepViewerActivity.class);
                        appContext.startActivity(toPopup);

                    }
                    else
                    if (!codeHeader.toUpperCase().equals("OK#"))
                    {
                        // Any header other than "OK#", compared without regard to case, shows the
                        // whole raw reply as the message text.
                        WebAPIAsync.showMessageDialog(PaymentOperActivity.this, result, appContext.getResources().getString(R.string.act_fail));
                    }
                }
            });
            // The task receives all four params, with the session id also set as actionName;
            // sendQuery follows the same convention.
            task.actionName = params[0];
            task.execute(params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(PaymentOperActivity.this, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }
    }

   /**
    * Clears every filter field and reloads with no filter. It does nothing when validateUserId
    * fails, which only happens for a null token.
    */
   private void resetFilter()
    {
        if(validateUserId())
        {
            operationNumber = "";
            regionCode = "";
            branchCode = "";
            accountType = "";
            periodCode = "";
            operationToken = "";
            hasError = false;
            userNameLabel.setText(WebAPIAsync.userName);

            queryOperations(branchCode, regionCode, accountType, periodCode);
        }
    }

    /**
     * Passes the text to SharePhoneInfo through an intent extra named "CardNum" and raises its
     * static pendingShare flag first.
     */
    private void shareCardNumber(String cardNumber)
    {
        SharePhoneInfo.pendingShare = true;
        Intent sharingWindow = new Intent(appContext, SharePhoneInfo.class);
        sharingWindow.putExtra("CardNum", cardNumber);
        appContext.startActivity(sharingWindow);
    }

    @SuppressLint("HandlerLeak")
    private void parseOperations(final String data)
    {
        // Created on the thread that calls parseOperations and signalled from a short-lived worker
        // thread, so parsing runs in this handler's message callback.
        final Handler parserHandler = new Handler()
        {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void handleMessage(Message msg)
            {
                // Reset first so that an empty payload leaves no rows from an earlier response
                // behind.
                parsedRows = null;
                if (!data.equals(""))
                {
                    String recordsDelimeter = "::";
                    String valuesDelimeter = "!!";
                    String[] records;
                    // Records are separated by "::" and values by "!!". For example "5!!a::6!!b"
                    // becomes two records, "5!!a" and "6!!b".
                    records = data.split(recordsDelimeter);
                    if (records.length > 0)
                    {
                        // Each slot is replaced below by the split result, so rows keep their own
                        // lengths and the 8 here does not limit the columns.
                        parsedRows = new String[records.length][8];

                        int i = 0;
                        for (String rec : records)
                        {
                            // String.split drops trailing empty strings, so a sentinel "0" is
                            // appended first. "a!!b!!" would split to [a, b], but "a!!b!!!!0"
                            // splits to [a, b, "", "0"], which keeps the empty column and adds one
                            // more.
                            rec += "!!" + "0";
                            String[] values = rec.split(valuesDelimeter);
                            parsedRows[i] = values;
                            operationNumber = values[0];
                            i++;
                        }

                        // Rows are built only when at least one record was produced; an empty
                        // payload never signals resultHandler.
                        resultHandler.sendEmptyMessage(0);
                    }
                }
            }
        };

        Thread parserThrd = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                parserHandler.sendEmptyMessage(0);
            }
        };

        parserThrd.start();
    }

    @SuppressLint("HandlerLeak")
    private final Handler resultHandler = new Handler()
    {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void handleMessage(Message msg)
        {
            if (parsedRows != null)
            {
                try
                {
                    if (parsedRows.length > 0)
                    {
                        for (String[] row : parsedRows)
                        {
                            currentRow = new String[row.length];
                            int i = 0;
                            for (String col : row)
                            {
                                currentRow[i] = col;
                                i++;
                            }

                            String warningTitle;
                            // The title uses column 3 when present. Otherwise it uses the user
                            // label plus column 9, or the fixed "nothing" text when column 9 is
                            // empty too.
                            if (!row[3].equals(""))
                            {
                                warningTitle = appContext.getResources().getString(R.string.lyt_opr_no_title) + " " + row[3];
                            }
                            else
                            {
                                warningTitle =
                                        (row[9].equals("")) ?
                                                appContext.getResources().getString(R.string.lyt_opr_no_title) + " " + appContext.getResources().getString(R.string.lyt_nothing) :
                                                appContext.getResources().getString(R.string.act_user_label) + ": " + row[9];
                            }

                            String amountInWords;
                            // Column 13 is preferred. Otherwise column 5 is stripped of commas and
                            // converted to words, so "1,500" is parsed as 1500.0 and given a fixed
                            // Arabic prefix.
                            amountInWords = (row[13] != null && !row[13].equals("")) ? row[13] : "المبلغ " + CurrencyFormatter.toArabicWords(Double.parseDouble(row[5].replace(",", ""))).toString();

                            String noteValue = (row[14] != null && !row[14].equals("")) ? row[14] : "";

                            // ClientItem arguments are positional; the click listener reads them
                            // back through getters, so both places must keep the same column
                            // mapping.
                            operations.add(new ClientItem(
                                    appContext.getResources().getString(R.string.lyt_opr_no) + " " + row[0],
                                    warningTitle,
                                    row[1],
                                    appContext.getResources().getString(R.string.lyt_opr_date) + " " + row[6],
                                    amountInWords,
                                    row[5] + " ",
                                    appContext.getResources().getString(R.string.lyt_note_label) + ": " + noteValue,
                                    row[4],
                                    row[2],
                                    row[7],
                                    row[8],
                                    row[11],
                                    row[15]
                            ));
                        }

                        // A new adapter in mode 1 is made after each parse, but only when every
                        // row was built; if a row throws, the rows added before it stay in
                        // operations but are not shown.
                        adapter = new ClientAdapter(operations, 1, appContext);
                        operationsRecyclerView.setLayoutManager(new LinearLayoutManager(appContext));
                        operationsRecyclerView.setAdapter(adapter);
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            // Runs whether or not any rows were built, and relies on appContext being an Activity.
            WebAPIAsync.hideKeyboard((Activity) appContext);
        }
    };

    /**
     * Returns the detail option, adds print when allowPrint is true, and adds share only when
     * shareType is 1. The array index is the index onActionSelected later receives: 0 details, 1
     * print, 2 share.
     */
    private String[] getActionOptions(boolean allowPrint, int shareType)
    {
        String[] options;

        if(allowPrint && shareType == 0)
        {
            options = new String[]
                    {
                            appContext.getResources().getString(R.string.act_oper_details),
                            appContext.getResources().getString(R.string.act_oper_print)
                    };
        }
        else
        if(allowPrint && shareType == 1)
        {
            options = new String[]
                    {
                            appContext.getResources().getString(R.string.act_oper_details),
                            appContext.getResources().getString(R.string.act_oper_print),
                            "مشاركة رقم الكرت"

                    };
        }
        else
        {
            options = new String[]
                    {
                            appContext.getResources().getString(R.string.act_oper_details)
                    };
        }
        return options;
    }

    /**
     * Returns false only for a null token, after showing an error dialog. A blank token or "0" is
     * replaced by WebAPIAsync.defaultId and accepted.
     */
    private boolean validateUserId()
    {
        if (operationToken != null)
            if (!operationToken.isEmpty() && !operationToken.trim().equals("") && !operationToken.equals("0"))
                return true;
            else
            {
                operationToken = WebAPIAsync.defaultId;
                return true;
            }
        else
        {
            WebAPIAsync.showMessageDialog(PaymentOperActivity.this, appContext.getResources().getString(R.string.act_incorrect_userid), appContext.getResources().getString(R.string.act_error));
            return false;
        }
    }

    /**
     * Hands the values to OperDetailsActivity through its static details field rather than the
     * intent, so the field must be set before the start.
     */
    private void openDetails(String[] details)
    {
        OperDetailsActivity.details = details;

        Intent detailsOper = new Intent(appContext, OperDetailsActivity.class);
        detailsOper.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(detailsOper);
    }

    /**
     * Sets the static transactionFilter before the start so the picker opens in payment mode;
     * results come back through the listener set in onCreate.
     */
    private void openFilterPicker()   {
        Intent popup = new Intent(appContext, PickerOperActivity.class);
        PickerOperActivity.transactionFilter = "Payment";
        popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       startActivity(popup);
    }

    /**
     * The sheet reports back to this activity and can be dismissed by a touch outside it;
     * onDismissed clears the stored reference.
     */
    public void showActionDialog(String[] actions)
    {
        isDialogShowing = true;
        ActionSheet dlg = new ActionSheet();
        dialog = ActionSheet.createBuilder((Activity) appContext, getSupportFragmentManager())
                .setCancelButtonTitle(appContext.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(actions)
                .setCancelableOnTouchOutside(true)
                .setListener(PaymentOperActivity.this)
                .show();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_rep);
        // Must be assigned before anything else uses appContext; WebAPIAsync gets the same
        // reference.
        appContext = this;
        WebAPIAsync.appContext = this;

        Intent intent = getIntent();
        boolean close = intent.getBooleanExtra("EXIT", false);
        // finish() only schedules closing, so the rest of onCreate still runs and the first query
        // is still sent.
        if (close)
        {
            finish();
        }

        // The list and filter fields start empty, so the first query carries WebAPIAsync.defaultId
        // and empty filter values.
        operations = new ArrayList<>();
        branchCode = "";
        regionCode = "";
        accountType = "";
        periodCode = "";
        operationToken = "";

        operationsRecyclerView = (RecyclerView) findViewById(R.id.opration_recyview);
        userNameLabel = (TextView) findViewById(R.id.lbl_user_name);
        userNameLabel.setText(WebAPIAsync.userName);

        searchLayout = (LinearLayout)findViewById(R.id.search_lay);

        toolbar  = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView)toolbar.findViewById(R.id.title_text);
        title.setText("التحصيلات");
        ImageButton homeButton = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
        homeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The listener is static on ClientAdapter, so the last activity to register it receives
        // every tap.
        ClientAdapter.setClickListener(new ClientAdapter.ClientClickListener()
        {
            @Override
            public void onItemClick(int pos)
            {
                // index 12 holds the shareable credentials
                selectedDetails = new String[13];
                // Fixed label prefixes are stripped from the stored display strings to recover the
                // raw values.
                selectedDetails[0] = operations.get(pos).getNumber().replace("رقم العملية:", "");
                selectedDetails[1] = operations.get(pos).getDescription();
                selectedDetails[2] = (operations.get(pos).getSharer().trim().equals("")) ?
                        appContext.getResources().getString(R.string.lyt_nothing) :
                        operations.get(pos).getSharer().replace("رقم المشترك:", "");
                selectedDetails[3] = operations.get(pos).getStatus();
               selectedDetails[4] =  operations.get(pos).getAmount()+" "+appContext.getResources().getString(R.string.act_rial);
               // The amount text becomes the "nothing" string when the status contains the failure
               // word or the amount parses to zero; for example "0" or "0.00" both hide it.
               selectedDetails[5] = (operations.get(pos).getStatus().contains("فشل") || (Double.parseDouble(operations.get(pos).getAmount().replace(",","")))==0) ?appContext.getResources().getString(R.string.lyt_nothing) : operations.get(pos).getAmountText() ;
               selectedDetails[6] = operations.get(pos).getDate().replace("التاريخ:", "");
                selectedDetails[7] = operations.get(pos).getChannel();
                selectedDetails[8] = operations.get(pos).getBalance() +" "+appContext.getResources().getString(R.string.act_rial);
                selectedDetails[9] = ((operations.get(pos).getWords() != null && !operations.get(pos).getWords().equals("")) ? operations.get(pos).getWords() : CurrencyFormatter.toArabicWords(Double.parseDouble(operations.get(pos).getAmount().replace(",",""))).toString());
                // Index 10 holds the failure reason or a fixed success message, and stays null
                // when the status contains neither word.
                if(operations.get(pos).getStatus().contains("فشل"))
                    selectedDetails[10] = operations.get(pos).getFailureReason();
                else if(operations.get(pos).getStatus().contains("نجاح"))
                    selectedDetails[10] = "تمت العملية بنجاح ";
                if(operations.get(pos).getNote() != null || !operations.get(pos).getNote().isEmpty())
                    selectedDetails[11] = operations.get(pos).getNote().replace("\u0645\u0644\u0627\u062d\u0638\u0640\u0640\u0627\u062a:", "");
                int shareType = 0;
                // Sharing is offered only when the credentials are non-empty and not "0". The
                // fixed placeholder text in them is swapped for Arabic labels before it is stored
                // at index 12.
                if(!operations.get(pos).getCredentials().isEmpty() && !(operations.get(pos).getCredentials().equals("") || operations.get(pos).getCredentials().equals("0"))) {
                    String authenInfo = operations.get(pos).getCredentials().replace("????????","رقم المستخدم ").replace("???? ??????","\nكلمة المرور ");
                    selectedDetails[12] = authenInfo;
                    shareType = 1;
                }
                // Print is allowed only when the status contains the success word; shareType then
                // decides whether the share option is added.
                showActionDialog(getActionOptions(operations.get(pos).getStatus().contains("نجاح"), shareType));
            }
        });

        // Results from PickerOperActivity arrive here through a static listener. Cancelling clears
        // the user id and reloads unfiltered; a valid search stores the picked values and reloads.
        PickerOperActivity.setListener(new OperSearchListener()
        {
            @Override
            public void onCancel()
            {
                operationToken = "";
                resetFilter();
            }
            @Override
            public void onSearch(boolean isValid, String accountId, String status , String region , String branch , String operID ,String userName)
            {
                if (isValid)
                {
                    if (validateUserId())
                    {
                        operationNumber = "";
                        periodCode = status;
                        branchCode = region;
                        regionCode = branch;
                        accountType = accountId;
                        // The picked operator id becomes the user id for later queries and
                        // replaces any earlier one.
                        operationToken = operID;
                        hasError = false;

                        // Shows the picked user name in place of the logged-in name until
                        // resetFilter restores it.
                        userNameLabel.setText(userName);
                        queryOperations(branchCode, regionCode, accountType, periodCode);
                    }
                }
            }
        });

        Button filterButton = (Button) findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openFilterPicker();
            }
        });
        refreshButton = (ImageButton) toolbar.findViewById(R.id.action_bar_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing operationNumber means the next token carries no earlier operation
                // number, so the query starts over with the current filters.
                operationsRecyclerView.removeAllViews();
                operations.clear();
                operationNumber = "";
                queryOperations(branchCode, regionCode, accountType, periodCode);
            }
        });

        // Loads the list once at creation, using the empty filter values set above.
        queryOperations(branchCode, regionCode, accountType, periodCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Reads column 2 of the last built row, so it throws if no rows have been parsed yet.
        String opertId = currentRow[2];
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Intent intent = getIntent();
        // Repeats the EXIT check from onCreate, so a closing intent still finishes the activity on
        // resume.
        boolean close = intent.getBooleanExtra("EXIT", false);
        if (close)
        {
            finish();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onActionSelected(ActionSheet actionSheet, int index)
    {
        isDialogShowing = false;
        // Index values follow getActionOptions order: 0 opens details, 1 prints using the
        // operation number, 2 shares the credentials at index 12.
        switch (index)
        {
            case 0:
                if (selectedDetails != null)
                    openDetails(selectedDetails);
                break;
            case 1:
                printOperation(selectedDetails[0]);
                break;
            case 2:
                shareCardNumber(selectedDetails[12]);
                break;
        }
    }

    @Override
    public void onDismissed(ActionSheet actionSheet, boolean isCancel)
    {
        dialog = null;
        isDialogShowing = false;
    }

    /**
     * Swaps the placeholder for a fresh timestamp, encrypts both tokens with
     * WebAPIAsync.decryptKey and runs the request. The reply is split by the same separator
     * resource that queryOperations used.
     */
    public void sendQuery(String xmlText, String operationToken)
    {
        String[] params = new String[]
                {
                        WebServiceClient.sessionId,
                        "UserID;" + WebAPIAsync.oid,
                        "",
                        ""
                };

        String queryText = xmlText.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try
        {
            params[2] = "UserToken;" + Crypto.encrypt(queryText, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(operationToken, WebAPIAsync.decryptKey);

            webTask = new WebAPIAsync(new WebListener()
            {
                @Override
                public void onStart2(String operation)
                {

                }

                @Override
                public void onCancel2()
                {

                }

                @Override
                public void onResult(String operation, String result)
                {
                    // A good reply is "<status><sep>TRQuery<sep><payload>": its status is the
                    // success string or "HOLD", its second field matches TRQuery without regard to
                    // case, and it has at least three fields.
                    String requestOperation = "TRQuery".toUpperCase();
                    String[] splittedStr = result.split(appContext.getResources().getString(R.string.smstext_parser));
                    operation = operation.toUpperCase();
                    String operationType = (WebServiceClient.sessionId + "Response").toUpperCase();
                    isLoading = false;
                    // The list is emptied before the checks, so any reply, even one for another
                    // operation or a failure, leaves the screen empty unless it parses.
                    operationsRecyclerView.removeAllViews();
                    operations.clear();
                    if (operation.equals(operationType))
                    {
                        if(
                                splittedStr[0].toUpperCase().equals(appContext.getResources().getString(R.string.act_status_success))  ||  splittedStr[0].toUpperCase().equals("HOLD")
                          )
                        {
                            if (splittedStr.length > 2 && splittedStr[1].toUpperCase().equals(requestOperation))
                            {
                               parseOperations(splittedStr[2]);
                            }
                        }
                        else
                        {
                            // Only a non-success status for the matching operation sets hasError;
                            // a wrong operation name or a short reply does not.
                            hasError = true;
                        }
                    }
                }
            });
           webTask.actionName = params[0];
           webTask.execute(params);
        }
        catch (Exception e)
        {
            // Encryption or task setup failures end here and appear as a warning dialog, with no
            // request sent.
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(PaymentOperActivity.this, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }
    }
}
