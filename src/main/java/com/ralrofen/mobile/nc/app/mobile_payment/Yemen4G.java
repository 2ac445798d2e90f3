/*
 * A LinearLayout view that lists priced offers from a local database, queries the subscriber
 * account over WebAPIAsync, and runs two payment paths: buying a selected offer (type "98") or
 * paying a typed amount (type "109"). init must run after construction, because it binds every
 * child widget, creates the offer list and wires all listeners that the other methods rely on. A
 * card tap or the submit button goes through confirmOffer and confirmPayment, which open YMDialog;
 * its answer leads either to submitPayment over the web API or to an SMS through Recharge. The
 * static transactionType, serviceCode and serviceName are shared by all instances and rewritten by
 * each flow, so each request reads whichever value was set last. A successful payment ends in
 * showSuccess, whose dialog can re-query the balance or fetch a receipt with the stored operation
 * token.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Product;
import app.model.Recharge;
import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;
import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Yemen4G extends LinearLayout {

    /**
     * Static, so every instance shares them. transactionType starts as null and must be set by a
     * radio, loadOffers, checkPaymentPrice or the submit button before isBalanceEnough or
     * confirmPayment run, since both call equals on it.
     */
    public static String transactionType, serviceName = "";
    public static String serviceCode = "";
    private Button submitButton, paymentSmsButton;
    public EditText amountInput;
    LinearLayout horizontalLayout, choiceLayout, balanceLayout;
    CardView queryCard;
    private RadioButton balanceRadio, offersRadio;
    private CheckBox payDefaultCheck;
    private Context context;
    /**
     * price holds the selected offer's price with commas removed; onCardClick sets it and
     * checkPaymentPrice, isBalanceEnough and the SMS info string read it.
     */
    private String price, defaultValue = "0";
    public View view;
    private ArrayList<Product> offerList;
    private String itemLabel, categoryOid;
    private ClickListenerRegistry offerAdapter;
    private RecyclerView offerRecycler;
    private android.widget.Button queryButton;
    private TextView offerPriceText, namesText, descriptionText, netBalanceText, callBalanceText, expireDateText, offerNameText;
    /**
     * Becomes true once init has run.
     */
    public boolean initialized = false;
    private NcDatabaseHelper dbHelper;
    /**
     * Account-side value taken from reply field 6 of a balance query. It serves as the amount hint
     * and as the minimum amount the submit button accepts; it is "0" when the automatic query is
     * off and "" after clearFields.
     */
    public String balance;
    String lastAmount = "0";
    boolean ready = false;
    /**
     * fee is YMDialog.realCost from the last confirmation and is the last field of every info
     * string. operationToken is reply field 2 of a payment and is sent back by requestReceipt.
     */
    private String fee = "0", operationToken;
    private LinearLayout detailsLayout, offerButtons;

    /**
     * Holds only the latest balance-query task; requestReceipt and submitPayment use local tasks
     * instead.
     */
    private WebAPIAsync webApi;

    public Yemen4G(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with a null parent means the layout's root layout_ attributes are not applied;
        // the view is then added as the only child of this layout.
        view = LayoutInflater.from(getContext()).inflate(R.layout.content_category_aden, null);
        addView(view);
    }

    /**
     * Builds the three '#'-joined strings for an offer purchase. With price "1500", categoryOid
     * "12" and the default box unchecked, subToken is "98##1500#0#12" and info is
     * "98#<serviceCode>#1500#0#12#<fee>". confirmOffer passes them on as token, body and title;
     * the title later becomes the OperationToken sent by submitPayment.
     */
    private void checkPaymentPrice() {
        transactionType = "98";
        // The embedded action name "CheckPaymentPrice" goes with this token into
        // Recharge.lookupPricing.
        String userToken = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#CheckPaymentPrice#" + Crypto.getDeviceInfo(context);
        String subToken = transactionType + "#" + "" + "#" + price + "#" + (payDefaultCheck.isChecked() ? "1" : "0") + "#" + categoryOid;
        String info = transactionType + "#" + serviceCode + "#" + price + "#0#" + categoryOid + "#" + fee;

        confirmOffer(userToken, subToken, info);
    }

    /**
     * For type "109" the price comes from the amount field, otherwise from the selected offer. The
     * shared balance has its thousands separators removed first: amount "2000" against balance
     * "1,500.00" compares 2000 > 1500.0, shows the wrong-balance dialog and returns false. Empty
     * or non-numeric text makes parseDouble throw to the caller.
     */
    private boolean isBalanceEnough() {
        double price;
        if (transactionType.equals("109"))
            price = Double.parseDouble(amountInput.getText().toString());
        else
            price = Double.parseDouble(this.price);
        double balance = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
        if (price > balance) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_error));
            return false;
        }
        return true;
    }

    /**
     * Sends a "QueryBalance" request and fills the query card from the '#'-style reply split on
     * the smstext_parser separator.
     */
    private void queryBalance() {
        String elemElemet = context.getResources().getString(R.string.smstext_parser);

        transactionType = "98";

        // The timestamp slot is first written as the "*SEQUNCE*" placeholder and swapped for a
        // fresh timestamp just before encryption.
        String userToken = WebAPIAsync.tokenKey + elemElemet + "*SEQUNCE*" + elemElemet + serviceCode + elemElemet + transactionType + elemElemet + "0" + elemElemet + Crypto.getDeviceInfo(context);

        // The progress indicator is dismissed in onResult and onCancel2, the two listener paths
        // that report back.
        WebServiceClient.showProgress(context);

        // Request parameters
        String[] params = new String[3];
        params[0] = "QueryBalance";
        params[1] = "UserID;" + WebAPIAsync.oid;
        String sequencedToken = userToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));

        try {
            // Encryption can throw; the catch below shows the exception message in a warning
            // dialog, and no request is sent.
            params[2] = "UserToken;" + Crypto.encrypt(sequencedToken, WebAPIAsync.decryptKey);
            webApi = new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String param2String) {
                }

                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                }

                @Override
                public void onResult(String serviceID, String apiResult) {
                    WebServiceClient.dismissProgress();

                    String seperator = context.getResources().getString(R.string.smstext_parser);
                    // Fixed reply positions read below: 0 status, 1 offer price, 3 net balance, 4
                    // expire date, 6 account balance, 9 replacement for the shared
                    // WebAPIAsync.balance, 10 call balance, 11 offer name.
                    String[] resultList = apiResult.split(seperator);
                    if (resultList[0].toUpperCase().equals("OK") || resultList[0].toUpperCase().equals("HOLD")) {


                        // Blank fields become the dot placeholder so the text views show something
                        // and the balance check below can spot a missing value.
                        for (int x = 1; x < resultList.length; x++)
                            // the index starts from '1' to skip the reply code 'OK'
                            if (resultList[x] == null || resultList[x].isEmpty() || resultList[x].trim().equals(""))
                                resultList[x] = ".........";

                        offerPriceText.setText(resultList[1]);

                        // Only the exact text "0.00" keeps the full list; any other value,
                        // including the dot placeholder, triggers a price lookup, and a
                        // non-numeric value there is caught and logged inside loadOffersByPrice.
                        if (!resultList[1].trim().equals("0.00"))
                            loadOffersByPrice(resultList[1]);

                        netBalanceText.setText(resultList[3]);
                        expireDateText.setText(resultList[4]);
                        WebAPIAsync.balance = resultList[9];
                        callBalanceText.setText(resultList[10]);
                        offerNameText.setText(resultList[11]);
                        queryButton.setEnabled(true);
                        balance = resultList[6];
                        // The hint is set only for a present, positive balance; a placeholder
                        // skips parsing because of the short-circuit.
                        if (!balance.equals(".........") && Double.parseDouble(balance) > 0)
                            amountInput.setHint(balance);

                    } else if (resultList.length >= 3)
                        WebAPIAsync.showMessageDialog(context,"(" + resultList[1] + "): " + resultList[2], context.getResources().getString(R.string.act_fail));
                }
            });

            // The static action name is set before execute so the task sees it for this request.
            WebAPIAsync.actionName = params[0]; // Service
            webApi.execute(params);

        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Requests a printable receipt for the last payment: a "GetReciet" user token plus the stored
     * operationToken, both encrypted with the shared key.
     */
    private void requestReceipt() {

        WebServiceClient.showProgress(context);

        String param = "";
        param = context.getResources().getString(R.string.smstext_parser);
        String userToken = WebAPIAsync.tokenKey + param + WebAPIAsync.touchTimestamp() + param + "GetReciet" + param + Crypto.getDeviceInfo(context);

        String operTokenStr = operationToken;

        // Request parameters
        String[] params = new String[4];
        params[0] = WebServiceClient.sessionId;
        params[1] = "UserID;" + WebAPIAsync.oid;

        try {
            params[2] = "UserToken;" + Crypto.encrypt(userToken, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(operTokenStr, WebAPIAsync.decryptKey);
            WebAPIAsync webApi = new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String param2String) {
                }

                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                }

                @Override
                public void onResult(String serviceID, String apiResult) {
                    WebServiceClient.dismissProgress();

                    // The first three characters are the status and the rest is the payload, so
                    // "OK#abc" gives code "OK#" and message "abc".
                    String code = apiResult.substring(0, 3);
                    String message = apiResult.substring(3, apiResult.length());

                    if (code.toUpperCase().equals("OK#")) {
                        // The payload goes to RepViewerActivity as is with ready false when
                        // ImageUtils.isAllowed reports false for the WebView package; otherwise it
                        // is passed through ImageUtils.resolveValue with "bond" and ready is true.
                        if (!ImageUtils.isAllowed(context, "com.google.android.webview")) {
                            RepViewerActivity.ready = false;
                            RepViewerActivity.reportHtml = message;
                        } else {
                            RepViewerActivity.ready = true;
                            RepViewerActivity.reportHtml = ImageUtils.resolveValue(context, message, "bond");
                        }
                        RepViewerActivity.reportTitle = context.getResources().getString(R.string.act_oper_print);

                        Intent intent = new Intent(context, RepViewerActivity.class);
                        context.startActivity(intent);

                    } else
                        WebAPIAsync.showMessageDialog(context, apiResult, context.getResources().getString(R.string.act_fail));

                }
            });

            WebAPIAsync.actionName = params[0]; // Service
            webApi.execute(params);

        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }

    }

    /**
     * The listener is registered before the dialog is shown. A positive answer re-queries the
     * balance when refreshBalance is true and returns before dismissDialog when it is false; a
     * negative answer requests the receipt and then dismisses the dialog.
     */
    private void showSuccess(boolean print, final boolean refreshBalance) {

        // Listen to confirm button click
        DialogHelper.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean answer) {
                if (answer) {
                    if (!refreshBalance) return;
                    queryBalance();
                } else
                    requestReceipt();

                DialogHelper.dismissDialog();
            }
        });

        // Play sound
        MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.succ_op);
        // The sound flag is reloaded from storage on each success, so a changed setting takes
        // effect on the next payment.
        WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
        if (WebAPIAsync.soundEnabled) mediaPlayer.start();
        else mediaPlayer.stop();

        String message = context.getResources().getString(R.string.success_proc) + "\n" + context.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.balance + " " + context.getResources().getString(R.string.act_rial);
        String title = context.getResources().getString(R.string.act_succes);
        String ok = context.getResources().getString(R.string.act_ok);
        // When print is false an empty string is passed as the second button label.
        String cancel = print ? context.getResources().getString(R.string.act_oper_print) : "";

        DialogHelper.showDialog(context, message, title, ok, cancel);

    }

    /**
     * Resets the selection, query results and stored operation token, empties the recycler and
     * reloads the full offer list; loadOffers also sets transactionType back to "98".
     */
    public void clearFields(boolean clearAmount) {
        descriptionText.setText("");
        namesText.setText("");
        categoryOid = "";
        price = "";
        itemLabel = "";
        lastAmount = "0";
        operationToken = "";
        detailsLayout.setVisibility(View.GONE);
        offerPriceText.setText("");
        offerNameText.setText("");
        expireDateText.setText("");
        netBalanceText.setText("");
        callBalanceText.setText("");
        balance = "";
        offerRecycler.removeAllViews();
        amountInput.setText("");
        offerList.clear();
        offerRecycler.startLayoutAnimation();
        loadOffers();
    }

    /**
     * Type "109" uses the typed amount and no category; any other type uses the selected offer's
     * price and categoryOid. Callers here pass activityNo 1 (through confirmOffer, with token and
     * body) or 2 (the SMS button, with empty strings), and lookupPricing gets the token and body
     * only for 1.
     */
    public void confirmPayment(int activityNo, String token, String body, String title) {
        String price = "", categoryOid = "";
        String lookup[] = new String[0];
        if (transactionType.equals("109")) {
            price = amountInput.getText().toString();
        } else {
            price = this.price;
            categoryOid = this.categoryOid;
        }
        if (activityNo == 1) {
            lookup = Recharge.lookupPricing(context, transactionType, payDefaultCheck.isChecked() ? "1" : "0",
                    price, token, body, categoryOid);
        } else if (activityNo == 2) {
            lookup = Recharge.lookupPricing(context, transactionType, payDefaultCheck.isChecked() ? "1" : "0",
                    price, "", "", categoryOid);
        }
        // lookupPricing's result is read positionally as provider name, real price and error text.
        String providerName = lookup[0];
        String realPrice = lookup[1];
        String error = lookup[2];

        String mobileNo = serviceCode;
        // Unit labels for the dialog: a fixed unit word and the localized rial string.
        String[] extras = {"وحدة", context.getResources().getString(R.string.act_rial)};
        String[] text = new String[]{mobileNo, providerName, realPrice, error};

        Intent intent = new Intent(context, YMDialog.class);
        // NEW_TASK lets startActivity work even when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", text);
        intent.putExtra("TransId", transactionType);
        intent.putExtra("checkAmount", true);
        intent.putExtra("Unites", extras);
        intent.putExtra("ServiceName", serviceName);
        intent.putExtra("bysms", true);
        context.startActivity(intent);

        final String finalTitle = title;
        // startActivity returns before the dialog appears, so registering this static listener
        // right after it still precedes the answer; a later confirmPayment replaces it.
        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean answer) {
                if (answer) {
                    // An empty realCost becomes "0.0" so the fee field is never blank in the
                    // strings built below.
                    fee = YMDialog.realCost;
                    if (fee.equals("") || fee == null)
                        fee = "0.0";

                    // smsOption "2" pays online through submitPayment with the title string as
                    // operation token; "1" checks the balance and sends an SMS built from the
                    // fields below; any other value does nothing.
                    if (YMDialog.smsOption.equals("2"))
                    {
                        try {
                            submitPayment(finalTitle);
                        } catch (final Exception error) {
                            WebAPIAsync.showMessageDialog(context, error.getMessage(), context.getResources().getString(R.string.act_error));
                        }
                    } else

                    if (YMDialog.smsOption.equals("1")) {
                        if (!isBalanceEnough())
                            return;
                        String info = "";
                        // For "109": key#time#default#109#serviceCode#amount#0##fee. For "98" the
                        // amount slot holds the offer price and the empty slot holds categoryOid.
                        if (transactionType.equals("109"))
                            info = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#" + (payDefaultCheck.isChecked() ? "1" : "0") + "#" + transactionType + "#" + serviceCode +
                                    "#" + amountInput.getText().toString() + "#" + "0" + "#" + "" + "#" + fee;
                        else if (transactionType.equals("98"))
                            info = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#" + (payDefaultCheck.isChecked() ? "1" : "0") + "#" + transactionType + "#" + serviceCode +
                                    "#" + Yemen4G.this.price + "#" + "0" + "#" + Yemen4G.this.categoryOid + "#" + fee;

                        Recharge.sendRechargeSms(context, info);
                    }
                }
            }
        });


    }

    /**
     * Sets type "98" and fills the recycler with every offer from the database query, whose "****"
     * placeholder is replaced by the type. The shared list is cleared at once, so an empty result
     * leaves the list empty.
     */
    protected void loadOffers() {
        horizontalLayout.setVisibility(View.VISIBLE);
        transactionType = "98";

        final String query = context.getResources().getString(R.string.sql_get_list_code).replace("****", transactionType);

        offerList.clear();
        offerRecycler.removeAllViews();
        offerRecycler.startLayoutAnimation();

        Thread worker = new Thread() {
            @Override
            @SuppressLint("Range")
            public void run() {
                try {
                    // The query and cursor walk run on a worker thread, keeping database work off
                    // the main thread; rows go into a separate local list.
                    Cursor cursor = dbHelper.runQuery(query);
                    final ArrayList<Product> loaded = new ArrayList<>();

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                // Each row becomes a Product from the CategoryOID, ItemLabel,
                                // CategoryPrice and Description columns with the fixed offer icon.
                                loaded.add(new Product(String.valueOf(cursor.getInt(cursor.getColumnIndex("CategoryOID"))),
                                        cursor.getString(cursor.getColumnIndex("ItemLabel")), cursor.getString(cursor.getColumnIndex("CategoryPrice")),
                                        cursor.getString(cursor.getColumnIndex("Description")), "", "", R.drawable.ic_yemen4g, true));
                            }
                            // offerList and the adapter are changed only inside this posted
                            // runnable, so the list the adapter reads is touched on the UI thread
                            // alone; nothing is posted when there are no rows.
                            offerRecycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        offerList.clear();
                                        offerList.addAll(loaded);
                                        offerAdapter = new ClickListenerRegistry(0, offerList);
                                        offerRecycler.setLayoutManager(new LinearLayoutManager(context));
                                        offerRecycler.setAdapter(offerAdapter);
                                    } catch (final Exception error) {
                                        Log.v("RecycleExp", error.getMessage());
                                    }
                                }
                            });
                        }
                        // The cursor is closed whether or not it had rows.
                        cursor.close();

                    } else {
                        // A null cursor is reported with a toast posted to the main looper,
                        // because a toast cannot be shown from this worker thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } catch (final Exception e) {
                    // Any failure, including a missing column, is only logged.
                    Log.v("EXp1", e.getMessage());
                }
            }
        };
        worker.start();
    }

    /**
     * Same loading path as loadOffers, but the SQL keeps only offers matching the price from a
     * balance query.
     */
    protected void loadOffersByPrice(final String offerPrice) {

        offerList.clear();
        offerRecycler.removeAllViews();
        offerRecycler.startLayoutAnimation();

        Thread worker = new Thread() {

            @Override
            @SuppressLint("Range")
            public void run() {
                try {

                    // Commas are removed and BigDecimal normalizes the number: "1,500.00" becomes
                    // "1500.00" before it replaces "****", while "XXX" becomes "98". A non-numeric
                    // value throws here and is caught and logged below.
                    String priceValue = new BigDecimal(offerPrice.replace(",", "").trim()).toPlainString();
                    String sql = context.getResources().getString(R.string.sql_offer_Yemen4G).replace("****", priceValue).replace("XXX", "98");

                    Cursor cursor = dbHelper.runQuery(sql);
                    final ArrayList<Product> loaded = new ArrayList<>();

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                loaded.add(new Product(String.valueOf(cursor.getInt(cursor.getColumnIndex("CategoryOID"))), cursor.getString(cursor.getColumnIndex("ItemLabel"))
                                        , cursor.getString(cursor.getColumnIndex("CategoryPrice")), cursor.getString(cursor.getColumnIndex("Description")), "", "", R.drawable.ic_yemen4g, true));
                            }
                            offerRecycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        offerList.clear();
                                        offerList.addAll(loaded);
                                        offerAdapter = new ClickListenerRegistry(0, offerList);
                                        offerRecycler.setLayoutManager(new LinearLayoutManager(context));
                                        offerRecycler.setAdapter(offerAdapter);
                                    } catch (final Exception error) {
                                        Log.v("RecycleExp", error.getMessage());
                                    }
                                }
                            });
                        }
                        cursor.close();
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } catch (final Exception e) {
                    Log.v("Exp", e.getMessage());
                }
            }

        };
        worker.start();
    }

    /**
     * The API name depends on the default box, "DoAnyPaymentDefault" or "DoAnyPayment", and is
     * embedded in the encrypted user token; the onOffer string is sent encrypted as the
     * OperationToken.
     */
    public void submitPayment(String onOffer) {

        WebServiceClient.showProgress(context);
        String elemElemet = context.getResources().getString(R.string.smstext_parser);
        String defaultOfferAPI = payDefaultCheck.isChecked() ? "DoAnyPaymentDefault" : "DoAnyPayment";

        String userToken = WebAPIAsync.tokenKey + elemElemet + WebAPIAsync.touchTimestamp() + elemElemet + defaultOfferAPI + elemElemet +
                Crypto.getDeviceInfo(context);

        // Request parameters
        String[] params = new String[4];
        params[0] = WebServiceClient.sessionId;
        params[1] = "UserID;" + WebAPIAsync.oid;

        try {
            params[2] = "UserToken;" + Crypto.encrypt(userToken, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(onOffer, WebAPIAsync.decryptKey);

            WebAPIAsync webApi = new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String param2String) {
                }

                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                }

                @Override
                public void onResult(String serviceID, String apiResult) {
                    WebServiceClient.dismissProgress();

                    String seperator = context.getResources().getString(R.string.smstext_parser);
                    String[] resultList = apiResult.split(seperator);
                    if (resultList[0].toUpperCase().equals("OK") || resultList[0].toUpperCase().equals("HOLD")) {

                        // Reply field 1 becomes the shared balance before both static refresh
                        // calls, so the views show the new value.
                        WebAPIAsync.balance = resultList[1];

                        MainActivity.refreshBalanceViews();
                        BaseActivity.refreshBalanceTexts();

                        // Field 2 is kept only when present; requestReceipt later sends it.
                        if (resultList.length > 2)
                            operationToken = resultList[2];

                        // "OK" shows the success dialog with print and refresh; "HOLD" updates the
                        // balance too but shows a fixed pending message instead.
                        if (!resultList[0].toUpperCase().equals("HOLD"))
                            showSuccess(true, true);
                        else
                            WebAPIAsync.showMessageDialog(context, "العملية قيد التنفيذ", context.getResources().getString(R.string.act_warning));


                    }
                    else if (resultList.length >= 3)
                        WebAPIAsync.showMessageDialog(context, "(" + resultList[1] + "): " + resultList[2],context.getResources().getString(R.string.act_warning));

                    else
                        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.fail_proc),context.getResources().getString(R.string.act_fail));

                }
            });

            webApi.execute(params);

        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }


    }

    /**
     * The parameters are forwarded in order, so offerCode carries the user token, offerPrice the
     * sub token and offerValue the info string.
     */
    public void confirmOffer(String offerCode, String offerPrice, String offerValue) {
        confirmPayment(1, offerCode, offerPrice, offerValue);

    }

    /**
     * Sets the shared serviceCode from externID and serviceName to a fixed label, takes the
     * database helper from WebServiceClient.repository, and binds all widgets and listeners. It
     * must run before any other method here, which all use these fields.
     */
    public void init(Context context, final String externID, String price) {
        this.context = context;
        serviceCode = externID;
        serviceName = "يمن فورجي";

        initialized = true;
        dbHelper = WebServiceClient.repository;
        offerRecycler = findViewById(R.id.offer_recycler_view);
        offerList = new ArrayList<>();
        // The listener is registered statically on ClickListenerRegistry, so the last initialized
        // instance receives card taps; only onCardClick acts.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {
            @Override
            public void onRenewClick(int position, int viewId) {

            }

            @Override
            public void onRemoveClick(int position, int viewId) {

            }

            // Stores the tapped offer, strips commas from its price and compares it with the
            // shared balance: price "2,000" against balance "1,500" compares 2000 > 1500, shows
            // the wrong-balance dialog and stops; otherwise checkPaymentPrice starts the
            // confirmation. Errors are only logged.
            @Override
            public void onCardClick(int position, int viewId) {
                try {
                    categoryOid = offerList.get(position).getCode();
                    itemLabel = offerList.get(position).getOperatorName().trim();
                    Yemen4G.this.price = offerList.get(position).getOperatorCode().replace(",", "");

                    if (Double.parseDouble(Yemen4G.this.price.replace(",", "")) > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                        WebAPIAsync.showMessageDialog(Yemen4G.this.context, Yemen4G.this.context.getResources().getString(R.string.act_wrong_balance), Yemen4G.this.context.getResources().getString(R.string.act_fail));
                        return;
                    }
                    checkPaymentPrice();
                } catch (final Exception e) {
                    Log.v("CardExp", e.getMessage());
                }
            }
        });

        payDefaultCheck = findViewById(R.id.chk_pay_def);
        payDefaultCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        choiceLayout = findViewById(R.id.rdo_choice);
        queryCard = findViewById(R.id.query_card);
        horizontalLayout = findViewById(R.id.horizontalView);
        balanceLayout = findViewById(R.id.balance_lay);

        offerPriceText = findViewById(R.id.offer_price);
        netBalanceText = findViewById(R.id.net_balance);
        callBalanceText = findViewById(R.id.call_balance);
        expireDateText = findViewById(R.id.expire_date);
        offerNameText = findViewById(R.id.ofr_name);

        offerButtons = findViewById(R.id.Aden_btns);
        // The amount buttons stay hidden until the balance radio is chosen.
        offerButtons.setVisibility(View.GONE);
        detailsLayout = findViewById(R.id.details_txt);

        namesText = findViewById(R.id.txt_names);
        descriptionText = findViewById(R.id.txt_des);

        balanceRadio = findViewById(R.id.rdo_balance);
        offersRadio = findViewById(R.id.rdo_offers);
        amountInput = findViewById(R.id.amount_txt);
        submitButton = findViewById(R.id.btn_submit);
        paymentSmsButton = findViewById(R.id.btn_payment_sms);
        queryButton = findViewById(R.id.BtnQuery4G);

        choiceLayout.setVisibility(View.VISIBLE);

        queryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network only an alert is shown; with one, the submit button is
                // disabled and the query card shown before querying.
                if (WebServiceClient.isActiveNetworkConnected(Yemen4G.this.context)) {
                    submitButton.setEnabled(false);
                    queryCard.setVisibility(View.VISIBLE);
                    queryBalance();
                } else
                    WebAPIAsync.showMessageDialog(Yemen4G.this.context,Yemen4G.this.context.getResources().getString(R.string.act_network_disconn_alert),Yemen4G.this.context.getResources().getString(R.string.act_fail));
            }
        });
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only "", "0" and "00" are rejected here; the alert text has "XXXX" replaced by
                // the queried balance.
                if (amountInput.getText().toString().equals("") || amountInput.getText().toString().equals("0") || amountInput.getText().toString().equals("00")) {
                    WebAPIAsync.showMessageDialog(Yemen4G.this.context, Yemen4G.this.context.getResources().getString(R.string.act_collect_alert).replace("XXXX", balance),Yemen4G.this.context.getResources().getString(R.string.act_warning));
                    return;
                }
                // The type is set before isBalanceEnough, which reads the amount field only for
                // "109".
                transactionType = "109";

                if (!isBalanceEnough())
                    return;

                // The amount must be at least the queried balance: with balance "300", an amount
                // of 500 proceeds and 200 shows the alert. A non-numeric balance, such as "" after
                // clearFields or the dot placeholder, ends the click silently.
                double ratio = Double.parseDouble(amountInput.getText().toString());
                double balanceRatio;
                try {
                    balanceRatio = Double.parseDouble(balance);
                } catch (Exception e) {
                    return;
                }

                // The negated comparison also stops on NaN as well as on negative values.
                if (!(balanceRatio >= 0))
                    return;

                if (ratio >= balanceRatio) {

                    // No category is sent for amount payments, giving for example
                    // "109#<serviceCode>#500#0##<fee>".
                    String info = transactionType + "#" + serviceCode + "#" + amountInput.getText().toString() + "#0##" + fee;

                    String userToken = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#CheckPaymentPrice#" + Crypto.getDeviceInfo(Yemen4G.this.context);
                    String subToken = transactionType + "#" + "" + "#" + amountInput.getText().toString() + "#" + (payDefaultCheck.isChecked() ? "1" : "0") + "#" + "";


                    confirmOffer(userToken, subToken, info);
                    return;
                }
                WebAPIAsync.showMessageDialog(Yemen4G.this.context, Yemen4G.this.context.getResources().getString(R.string.act_collect_alert).replace("XXXX", balance), Yemen4G.this.context.getResources().getString(R.string.act_warning));
            }
        });
        paymentSmsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same empty and zero guard but no balance comparison, then confirms with
                // activityNo 2 and empty strings.
                if (!amountInput.getText().toString().equals("") && !amountInput.getText().toString().equals("0") && !amountInput.getText().toString().equals("00")) {
                    transactionType = "109";
                    confirmPayment(2, "", "", "");
                }
            }
        });
        // Offer mode: type "98", offer list shown, amount section and its buttons hidden.
        offersRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                transactionType = "98";
                horizontalLayout.setVisibility(View.VISIBLE);
                balanceLayout.setVisibility(View.GONE);
                offerButtons.setVisibility(View.GONE);
            }
        });
        // Amount mode: type "109", offer list hidden, amount section and SMS button shown.
        balanceRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                transactionType = "109";
                horizontalLayout.setVisibility(View.GONE);
                balanceLayout.setVisibility(View.VISIBLE);
                paymentSmsButton.setVisibility(View.VISIBLE);
                offerButtons.setVisibility(View.VISIBLE);
            }
        });

        // With a network, the stored "QueryVal" flag, kept in WebAPIAsync.busy, decides whether
        // the balance is queried at once; otherwise balance is "0". Offline the submit button is
        // hidden.
        if (WebServiceClient.isActiveNetworkConnected(this.context)) {
            WebAPIAsync.busy = App.storage.getBoolean("QueryVal");
            if (WebAPIAsync.busy) {
                queryCard.setVisibility(View.VISIBLE);
                queryBalance();
            } else {
                queryCard.setVisibility(View.GONE);
                balance = "0";
            }
        } else {
            submitButton.setVisibility(View.GONE);
        }
    }
}
