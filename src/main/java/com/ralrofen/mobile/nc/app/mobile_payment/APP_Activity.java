/*
 * Screen for buying a game or service top-up. The launching intent decides which customer fields
 * show, and whether the user picks a priced product from a grid read from the local database or
 * types a free amount. A product tap or the pay button validates the fields, then executePayment
 * asks Recharge for pricing and opens YMDialog for confirmation. Confirming either posts an
 * encrypted payment through WebAPIAsync in submitPayment or sends the same data by SMS through
 * Recharge. A successful online payment updates the shared balance, keeps an operation token and
 * offers a receipt, which requestReceipt fetches and hands to RepViewerActivity through its static
 * fields.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import java.util.ArrayList;

import app.model.Product;
import app.model.Recharge;
import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.PermissionActivity;
import app.util.WebServiceClient;
import app.util2.ConfirmListener;
import app.util2.DialogHelper;
import tracking.ActivityTracker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Holds the state of one top-up session: the selected product, the field rules from the intent and
 * the operation token of the last online payment. The click handlers, the background loader and
 * the web callbacks all share this state.
 */
public class APP_Activity extends BaseActivity {
    /**
     * Product list backing the grid adapter. It is filled only on the UI thread by the runnable
     * that loadItems posts, and the card click handler indexes it by position, so it must match
     * what the adapter shows.
     */
    private ArrayList<Product> items;
    private RecyclerView gamesRecycler;
    /**
     * Recreated on each load and null until the first load delivers rows, which is why clearFields
     * checks it.
     */
    private ClickListenerRegistry itemAdapter;
    /**
     * The *Rule strings come from intent extras: "0" hides the matching card and "2" makes the
     * field required in validateInputs. payType "2" means a product grid, "1" a typed amount.
     * operationToken is set by submitPayment and read by requestReceipt.
     */
    String gameName, bannerUrl
            , payType,operationToken
            , mobileNumRule, phoneTypeRule, emailRule, playerIdRule, playerNameRule, zoneRule;
    EditText phoneNumInput, phoneTypeInput, emailInput, playerIdInput, playerNameInput, zoneIdInput;
    TextView gameTitle;
    CardView cardPhoneNum, cardPhoneType, cardEmail, cardPlayerId, cardPlayerName, cardZoneId;
    Button resetPhoneBtn, resetPhoneTypeBtn, resetEmailBtn, resetPlayerIdBtn, resetPlayerNameBtn, resetZoneBtn, payButton;
    ImageView bannerImage, pastePhoneTypeBtn, pasteEmailBtn, pastePlayerIdBtn, pastePlayerNameBtn, pasteZoneBtn;
    ImageButton loadContactsBtn;
    EditText amountInput;
    LinearLayout horizontalView, payAmountLayout;
    int retryCount = 0;
    /**
     * Selected product state: a card tap fills categoryOid, amount and description, and
     * clearFields(false) resets them. fee starts at "0" and is replaced by the cost returned from
     * the confirmation dialog.
     */
    private String categoryOid = "", amount, description, fee ="0";
    private Context context;
    /**
     * Static, so the values outlive this screen and are read when building requests and dialog
     * extras; onCreate overwrites both from the intent each time the screen opens.
     */
    public static String serviceName = "", transId;
    private NcDatabaseHelper dbHelper;
    private CheckBox defaultPayCheck;

    /**
     * Empties every input. forAmount true is used on the typed-amount screen and keeps product
     * state. false also drops the selected product, empties the grid and reloads it from the
     * database, as after a successful payment.
     */
    private void clearFields(boolean forAmount)
    {
        // Clearing the phone field fires its TextWatcher with empty text, which re-enables the
        // field if a complete number had locked it.
        phoneNumInput.getText().clear();
        phoneTypeInput.getText().clear();
        emailInput.getText().clear();
        playerIdInput.getText().clear();
        playerNameInput.getText().clear();
        zoneIdInput.getText().clear();
        amountInput.getText().clear();
        if (!forAmount)
        {
            categoryOid = "";
            amount = "";
            description = "";
            items.clear();
            // The adapter is created only once loadItems delivers rows, so it is still null on the
            // first call from onCreate.
            if (itemAdapter != null)
                itemAdapter.notifyDataSetChanged();
            gamesRecycler.removeAllViews();
            gamesRecycler.startLayoutAnimation();
            // The reload runs on a background thread, so the grid stays empty until its rows are
            // posted back.
            loadItems();
        }
    }

    /**
     * Entry point for both the pay button and a product tap, and nothing is sent unless
     * validateInputs passes. Both strings are joined with a literal '#', not the resource
     * separator used elsewhere. sendValues carries, in order, the transaction id, a fixed "0", the
     * amount, the default-pay flag and the category. Example: transId 12, amount 500, box ticked
     * and category 7 give "12#0#500#1#7".
     */
    private void checkPrice()
    {
        if (validateInputs())
        {
            String cryptKey = WebAPIAsync.tokenKey + "#" +
                    WebAPIAsync.touchTimestamp() + "#" +
                    "CheckPaymentPrice" + "#" +
                    Crypto.getDeviceInfo(context);
            String sendValues = APP_Activity.transId + "#" +
                    "0" + "#" +
                    amount + "#" +
                    (defaultPayCheck.isChecked() ? "1" : "0") + "#"+
                    categoryOid;
            // Forwards to executePayment stage 1, where these strings become orderPath and
            // orderValues for Recharge.lookupPricing.
            sendPaymentRequest(WebAPIAsync.deviceId, cryptKey, sendValues);
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so only one toast is
     * shown and focus points at that field. A field is required only when its rule is "2"; any
     * other visible rule accepts it empty.
     */
    private boolean validateInputs() {
        boolean validated = true;
        View requestFocusView = null;
        if ((mobileNumRule.equals("2")) && (phoneNumInput.getText().toString().isEmpty()
                || phoneNumInput.getText().toString().equals(""))){
            Toast.makeText(context, "رقم هاتف المشترك غير صحيح", Toast.LENGTH_LONG).show();
            validated = false;
            requestFocusView = phoneNumInput;
        } else if ((phoneTypeRule.equals("2")) && (phoneTypeInput.getText().toString().isEmpty()
                || phoneTypeInput.getText().toString().equals(""))) {
            Toast.makeText(context, "نوع هاتف المشترك غير صحيح", Toast.LENGTH_LONG).show();
            validated = false;
            requestFocusView = phoneTypeInput;
        } else if ((emailRule.equals("2")) && (emailInput.getText().toString().isEmpty()
                || emailInput.getText().toString().equals(""))) {
            Toast.makeText(context, "إيميل المشترك غير صحيح", Toast.LENGTH_LONG).show();
            validated = false;
            requestFocusView = emailInput;
        } else if ((playerIdRule.equals("2")) && (playerIdInput.getText().toString().isEmpty()
                || playerIdInput.getText().toString().equals(""))) {
            Toast.makeText(context, "رقم اللاعب غير صحيح", Toast.LENGTH_LONG).show();
            validated = false;
            requestFocusView = playerIdInput;
        } else if ((playerNameRule.equals("2")) && (playerNameInput.getText().toString().isEmpty()
                || playerNameInput.getText().toString().equals(""))) {
            Toast.makeText(context, "اسم المشترك غير صحيح", Toast.LENGTH_LONG).show();
            validated = false;
            requestFocusView = playerNameInput;
        } else if ((zoneRule.equals("2")) && (zoneIdInput.getText().toString().isEmpty()
                || zoneIdInput.getText().toString().equals(""))) {
            Toast.makeText(context, "المنطقة او zone غير صحيح", Toast.LENGTH_LONG).show();
            validated = false;
            requestFocusView = zoneIdInput;
        }else if (payType.equals("1") &&
                ((amountInput.getText().toString().isEmpty()
                        || amountInput.getText().toString().equals("") ||
                        amountInput.getText().toString().equals("0")))) {
            Toast.makeText(context, "المبلغ الذي ادخلته غير صحيح", Toast.LENGTH_LONG).show();
            validated = false;
            requestFocusView = amountInput;
        }
        // Every failing branch sets requestFocusView, so it is not null here.
        if (!validated) {
            requestFocusView.setFocusable(true);
        }
        return validated;
    }

    /**
     * Called from the phone watcher on every change. It re-applies the toolbar color, then empties
     * the field when the first character is not 7; for example, typing "5" clears it at once. The
     * clear re-enters the watcher with empty text, which stops here because the length is 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void onPhoneTextChanged(String value)
    {
        int length = value.length();
        applyThemeColor();

        // numbers must start with 7
        if (length >= 1) {
            String txtStr = value.substring(0, 1);

            if (!txtStr.equals("7")) {
                phoneNumInput.setText("");
            }
        }
    }

    /**
     * Fetches the receipt for the last online payment. The user token joins the token key,
     * timestamp, the GetReciet method name and device info with the resource separator. The
     * operation token is the one saved by submitPayment, so this must run after a successful
     * payment. Both tokens are encrypted with the shared decrypt key and handed to WebAPIAsync
     * with the session id first.
     */
    private void requestReceipt()
    {
        String[] cryptReceipt = null;
        String st = context.getResources().getString(R.string.smstext_parser);
        String bondTemplate = WebAPIAsync.tokenKey + st +
                WebAPIAsync.touchTimestamp() + st +
                "GetReciet" + st +
                Crypto.getDeviceInfo(context);

        String getParamsValues = this.operationToken;

        try {
            cryptReceipt = new String[] {
                    WebServiceClient.sessionId,
                    "UserID;" + WebAPIAsync.oid,
                    "UserToken;" + Crypto.encrypt(bondTemplate, WebAPIAsync.decryptKey) ,
                    "OperationToken;" + Crypto.encrypt(getParamsValues, WebAPIAsync.decryptKey) };

            WebAPIAsync callwebbond = new WebAPIAsync(new WebListener() {

                @Override
                public void onResult(String methodName, String result) {

                    // The reply starts with a three-character status. "OK#" in any case means the
                    // rest is the receipt body; for example, "OK#<html>" leaves "<html>" in
                    // strData.
                    String operStatus = result.substring(0, 3);
                    String strData = result.substring(3, result.length());

                    if (operStatus.toUpperCase().equals("OK#")) {
                        // Without the allowed WebView package, the raw body is passed with ready
                        // false. Otherwise ImageUtils.resolveValue fills it with the "bond"
                        // template and ready is true.
                        if (!ImageUtils.isAllowed(context, "com.google.android.webview")) {
                            RepViewerActivity.ready = false;
                            RepViewerActivity.reportHtml = strData;
                        } else {
                            RepViewerActivity.ready = true;
                            String finalRepTemp = ImageUtils.resolveValue(context, strData, "bond");
                            RepViewerActivity.reportHtml = finalRepTemp;
                        }

                        // RepViewerActivity reads its static fields, so all of them are set before
                        // the activity is started.
                        RepViewerActivity.reportTitle = context.getResources().getString(R.string.act_oper_print);
                        Intent reportsView = new Intent(context, RepViewerActivity.class);
                        context.startActivity(reportsView);
                    } else {
                        // Any other status shows the whole reply as the failure message.
                        WebAPIAsync.showMessageDialog(context, result, context.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void onStart2(String str) {
                }

                @Override
                public void onCancel2() {
                }
            });

            // actionName is set to the session id, the first element of the array passed to
            // execute.
            WebAPIAsync.actionName = cryptReceipt[0];
            callwebbond.execute(cryptReceipt);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(context, ex.getMessage(),context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Resets the toolbar to the app color; called on each phone text change.
     */
    private void applyThemeColor()
    {
        toolbar.setBackgroundColor(getResources().getColor(R.color.appColor));
    }

    /**
     * Plays the success sound when enabled and shows the result dialog with the updated balance.
     * The listener is registered before the dialog is shown so it is in place for the answer. A
     * true answer clears the form and reloads the grid when clear is set; a false answer requests
     * the receipt. With showPrint false, the second button label is empty.
     */
    private void onPaymentSuccess(boolean showPrint, final boolean clear)
    {
        DialogHelper.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean returnObject) {
                if (returnObject)
                {
                    if (clear)
                        clearFields(false);
                }
                else
                    requestReceipt();
            }
        });

        MediaPlayer mpp = MediaPlayer.create(context, R.raw.succ_op);
        // The sound preference is read again on every success, so a change in settings applies to
        // the next payment.
        WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
        if (WebAPIAsync.soundEnabled)
            mpp.start();
        else
            mpp.stop();
        DialogHelper.showDialog(context
                , context.getResources().getString(R.string.success_proc) + "\n" + context.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.balance + " " + context.getResources().getString(R.string.act_rial)
                ,context.getResources().getString(R.string.act_succes)
                ,context.getResources().getString(R.string.act_ok)
                ,showPrint ? context.getResources().getString(R.string.act_oper_print) : "");
    }

    /**
     * Prices the payment and opens YMDialog to confirm it. Stage 1 passes the order path and
     * values from checkPrice to Recharge.lookupPricing; stage 2 passes them empty. The returned
     * array is read as message text, calculated amount and operation, and is shown together with
     * the phone number.
     */
    public void executePayment(int payStage, String orderPath, String orderValues)
    {
        String[] values = new String[0];
        // The paid value is the selected product's price unless the screen takes a typed amount
        // (payType "1"); for example, a typed "2500" replaces the product amount.
        String payingValue = amount;
        if (payType.equals("1"))
            payingValue = amountInput.getText().toString();
        // Cleared before each lookup so a rate flag from an earlier pricing does not carry over.
        Recharge.hasRate = false;
        if (payStage == 1)
        {
            values = Recharge.lookupPricing(this.context, APP_Activity.transId
                    , defaultPayCheck.isChecked()?"1":"0", payingValue,orderPath, orderValues, this.categoryOid);
        } else if (payStage == 2)
        {
            values = Recharge.lookupPricing(this.context, APP_Activity.transId
                    , defaultPayCheck.isChecked()?"1":"0", payingValue, "", "", this.categoryOid);
        }
        String msgAdd = values[0];
        String calcAmount = values[1];
        String calcOper = values[2];

        String unites = phoneNumInput.getText().toString();
        String[] unitName = { "وحدة", this.context.getResources().getString(R.string.act_rial) };
        String[] message = { unites, msgAdd, calcAmount, calcOper };
        // FLAG_ACTIVITY_NEW_TASK is added because the start goes through the stored context. The
        // dialog gets the transaction id and service name from the static fields.
        Intent tmp = new Intent(this.context, YMDialog.class);
        tmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tmp.putExtra("message", message);
        tmp.putExtra("TransId", APP_Activity.transId);
        tmp.putExtra("checkAmount", true);
        tmp.putExtra("Unites", unitName);
        tmp.putExtra("ServiceName", APP_Activity.serviceName);
        this.context.startActivity(tmp);
        // YMDialog keeps a single static listener. Setting it here replaces the one from any
        // earlier payment, and it fires when the user answers the dialog.
        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean returnObject) {
                if (returnObject)
                {
                    // realCost from the dialog becomes the fee sent with the payment; an empty
                    // value is sent as "0.0".
                    fee = YMDialog.realCost;
                    if (fee.equals("") || fee == null)
                    {
                        fee = "0.0";
                    }
                    // "2" pays online, "1" sends the payment by SMS
                    if (YMDialog.smsOption.equals("2"))
                    {
                        // WebAPIAsync gets this screen as its context before the online request.
                        WebAPIAsync.appContext = context;
                        try {
                            submitPayment();
                        } catch (Exception ex) {
                            WebAPIAsync.showMessageDialog(context, ex.getMessage()
                                    , context.getResources().getString(R.string.act_error));
                        }
                    } else if (YMDialog.smsOption.equals("1"))
                    {
                        // Refreshes amount from the typed field so the SMS carries what the user
                        // entered.
                        if (payType.equals("1"))
                        {
                            amount = amountInput.getText().toString();
                        }

                        String st = context.getResources().getString(R.string.smstext_parser);

                        // Fields are joined in this fixed order: token, timestamp, default-pay
                        // flag, transaction, phone, amount, phone type, zone, category, email,
                        // player id, player name, fee. Unlike submitPayment, the default flag
                        // travels inside the message rather than as a method name.
                        String smsBody = WebAPIAsync.tokenKey + st +
                                WebAPIAsync.touchTimestamp() + st +
                                (defaultPayCheck.isChecked() ? "1" : "0") + st +
                                APP_Activity.transId + st +
                                phoneNumInput.getText().toString() + st +
                                amount + st +
                                phoneTypeInput.getText().toString() + st +
                                zoneIdInput.getText().toString() + st +
                                categoryOid + st +
                                emailInput.getText().toString() + st +
                                playerIdInput.getText().toString() + st +
                                playerNameInput.getText().toString() + st +
                                fee;
                        Recharge.sendRechargeSms(context, smsBody);
                    }
                }
            }
        });
    }

    /**
     * Reads the products of the current transaction on a worker thread and hands them to the UI
     * thread. The SQL comes from a string resource with its "****" placeholder replaced by
     * transId; for example, transId 12 puts 12 in its place. Each row becomes a Product from
     * CategoryOID, ItemLabel, CategoryPrice and Description.
     */
    protected void loadItems()
    {
        new Thread()
        {
            @Override
            @SuppressLint("Range")
            public void run() {

                final ArrayList<Product> loaded = new ArrayList<Product>();
                String getListSql = context.getResources().getString(R.string.sql_get_list_code).replace("****", APP_Activity.transId);
                Cursor invoicesCursor = dbHelper.runQuery(getListSql);
                if ((invoicesCursor != null) && (!invoicesCursor.isClosed()))
                {
                    try
                    {
                        if (invoicesCursor.getCount() > 0) {
                            while (invoicesCursor.moveToNext()) {
                                // A blank description becomes an empty string; otherwise the
                                // untrimmed value is kept.
                                String tmp = invoicesCursor.getString(invoicesCursor.getColumnIndex("Description")).trim().equals("") ? ""
                                        : invoicesCursor.getString(invoicesCursor.getColumnIndex("Description"));
                                loaded.add(new Product(invoicesCursor.getString(invoicesCursor.getColumnIndex("CategoryOID")),
                                        invoicesCursor.getString(invoicesCursor.getColumnIndex("ItemLabel")),
                                        invoicesCursor.getString(invoicesCursor.getColumnIndex("CategoryPrice")),
                                        tmp,
                                        "",
                                        "",
                                        0,
                                        true));
                            }

                            // Views and items are touched only on the UI thread: the list is
                            // swapped in and a new adapter with a two-column grid replaces the old
                            // one. When the query returns no rows nothing is posted, so the grid
                            // keeps what clearFields left.
                            gamesRecycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        items.clear();
                                        items.addAll(loaded);
                                        itemAdapter = new ClickListenerRegistry(0, items);
                                        gamesRecycler.setLayoutManager(new GridLayoutManager(context, 2));
                                        gamesRecycler.setAdapter(itemAdapter);
                                    } catch (Exception ex) {
                                        Log.v("RecycleExp", ex.getMessage());
                                    }
                                }
                            });
                        }
                    }
                    catch (Exception ex) {
                        // Errors while reading rows are logged, and the cursor is still closed
                        // after this.
                        Log.v("EXp", ex.getMessage());
                    }
                    invoicesCursor.close();
                }
                else
                {
                    // A null or closed cursor leads to the missing-database toast. It is posted to
                    // the main looper because this code runs on the worker thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Back simply finishes, the same as the toolbar back button.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Binds the views, reads the service description from the intent and wires the handlers. items
     * and dbHelper must be set before clearFields runs, since clearFields(false) empties items and
     * starts loadItems.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        this.context = this;

        dbHelper = WebServiceClient.repository;
        gamesRecycler = findViewById(R.id.games_recycler_view);
        items = new ArrayList<Product>();
        gameTitle = findViewById(R.id.game_title);
        phoneNumInput = findViewById(R.id.txt_phonenum);
        phoneTypeInput = findViewById(R.id.txt_phone_type);
        emailInput = findViewById(R.id.txt_email);
        playerIdInput = findViewById(R.id.txt_playerId);
        playerNameInput = findViewById(R.id.txt_playerName);
        zoneIdInput = findViewById(R.id.txt_zoneId);
        cardPhoneNum =  findViewById(R.id.CardPhoneNum);
        cardPhoneType =  findViewById(R.id.CardPhoneType);
        cardEmail =  findViewById(R.id.CardEmail);
        cardPlayerId =  findViewById(R.id.CardPlayerID);
        cardPlayerName =  findViewById(R.id.CardPlayerName);
        cardZoneId =  findViewById(R.id.CardZoneID);
        resetPhoneBtn = findViewById(R.id.btn_reset1);
        resetPhoneTypeBtn = findViewById(R.id.btn_reset2);
        resetEmailBtn = findViewById(R.id.btn_reset3);
        resetPlayerIdBtn = findViewById(R.id.btn_reset4);
        resetPlayerNameBtn = findViewById(R.id.btn_reset5);
        resetZoneBtn = findViewById(R.id.btn_reset6);
        bannerImage = findViewById(R.id.banner);
        pastePhoneTypeBtn = findViewById(R.id.btnPaste1);
        pasteEmailBtn = findViewById(R.id.btnPaste2);
        pastePlayerIdBtn = findViewById(R.id.btnPaste3);
        pastePlayerNameBtn = findViewById(R.id.btnPaste4);
        pasteZoneBtn = findViewById(R.id.btnPaste5);
        horizontalView = findViewById(R.id.horizontalView);
        payAmountLayout = findViewById(R.id.payAmountLay);
        amountInput = findViewById(R.id.txt_amt);
        payButton = findViewById(R.id.btn_payment);

        ImageButton btnBack = toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APP_Activity.this.finish();
            }
        });

        // Every rule and PayType is later compared with equals, so each of these extras is
        // expected to be present.
        Bundle activityInterface = this.getIntent().getExtras();
        APP_Activity.transId = activityInterface.getString("TrnscId");
        serviceName = gameName = activityInterface.getString("GName");
        bannerUrl = activityInterface.getString("GBanner");
        mobileNumRule = activityInterface.getString("MobileNum");
        phoneTypeRule = activityInterface.getString("MobileType");
        emailRule = activityInterface.getString("Email");
        playerIdRule = activityInterface.getString("PlayerID");
        playerNameRule = activityInterface.getString("PlayerName");
        zoneRule = activityInterface.getString("Zone");
        payType = activityInterface.getString("PayType");

        // payType "2" shows the product grid and loads it; any other value shows the amount field
        // and keeps product state.
        if (payType.equals("2"))
        {
            horizontalView.setVisibility(View.VISIBLE);
            payAmountLayout.setVisibility(View.GONE);
            clearFields(false);
        } else
        {
            horizontalView.setVisibility(View.GONE);
            payAmountLayout.setVisibility(View.VISIBLE);
            clearFields(true);
        }

        // Rule "0" hides a field and any other value shows it; validateInputs then decides whether
        // the field is required.
        cardPhoneNum.setVisibility(mobileNumRule.equals("0") ? View.GONE : View.VISIBLE);
        cardPhoneType.setVisibility(phoneTypeRule.equals("0") ? View.GONE : View.VISIBLE);
        cardEmail.setVisibility(emailRule.equals("0") ? View.GONE : View.VISIBLE);
        cardPlayerId.setVisibility(playerIdRule.equals("0") ? View.GONE : View.VISIBLE);
        cardPlayerName.setVisibility(playerNameRule.equals("0") ? View.GONE : View.VISIBLE);
        cardZoneId.setVisibility(zoneRule.equals("0") ? View.GONE : View.VISIBLE);

        gameTitle.setText(gameName);

        // Glide loads the banner asynchronously, with a waiting placeholder and the launcher icon
        // on error. An IllegalArgumentException from the call is ignored, so the screen still
        // opens without the banner.
        try {
            Glide.with(context)
                    .load(bannerUrl)
                    .placeholder(R.drawable.waiting)
                    .error(R.drawable.ic_launcher)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(bannerImage);
        }
        catch (IllegalArgumentException ignored)
        {

        }

        // Each reset button clears only its own field; clearing the phone field also re-enables it
        // through the watcher.
        resetPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumInput.getText().clear();
            }
        });

        resetPhoneTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneTypeInput.getText().clear();
            }
        });

        resetEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailInput.getText().clear();
            }
        });

        resetPlayerIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerIdInput.getText().clear();
            }
        });

        resetPlayerNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerNameInput.getText().clear();
            }
        });

        resetZoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoneIdInput.getText().clear();
            }
        });

        // Each paste button copies the clipboard's current text into its field, replacing what was
        // there.
        pastePhoneTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(v.getContext().CLIPBOARD_SERVICE);
                CharSequence pasteData = clipboard.getText();

                phoneTypeInput.setText(pasteData);
            }
        });

        pasteEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(v.getContext().CLIPBOARD_SERVICE);
                CharSequence pasteData = clipboard.getText();

                emailInput.setText(pasteData);
            }
        });

        pastePlayerIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(v.getContext().CLIPBOARD_SERVICE);
                CharSequence pasteData = clipboard.getText();

                playerIdInput.setText(pasteData);
            }
        });

        pastePlayerNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(v.getContext().CLIPBOARD_SERVICE);
                CharSequence pasteData = clipboard.getText();

                playerNameInput.setText(pasteData);
            }
        });

        pasteZoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(v.getContext().CLIPBOARD_SERVICE);
                CharSequence pasteData = clipboard.getText();

                zoneIdInput.setText(pasteData);
            }
        });

        ActivityTracker.track(this);

        // The default-pay box sets the flag sent in checkPrice, executePayment and the SMS, and
        // picks the method name in submitPayment.
        defaultPayCheck = findViewById(R.id.chk_pay_default);

        // The item click listener is static on ClickListenerRegistry, so every adapter created by
        // loadItems reports through this one handler.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {
            @Override
            public void onCardClick(int postion, int billAmount) {
                try {
                    // A tap stores categoryOid, description and amount from the tapped item, with
                    // commas removed from the amount. The price is compared with the balance, both
                    // parsed without commas. For example, price "1,500" against balance "1,000"
                    // shows the low-balance dialog and sends nothing, while price 500 goes on to
                    // checkPrice. Parse errors are logged and the tap is ignored.
                    categoryOid = items.get(postion).getCode();
                    description = items.get(postion).getOperatorName().trim();
                    amount = items.get(postion).getOperatorCode().replace(",","");
                    double productCost = Double.parseDouble(amount.replace(",",""));
                    double curBalance = Double.parseDouble(WebAPIAsync.balance.replace(",",""));
                    if (productCost > curBalance)
                    {
                        WebAPIAsync.showMessageDialog(context
                                , getResources().getString(R.string.act_wrong_balance)
                                , getResources().getString(R.string.act_fail));
                    } else {
                        checkPrice();
                    }
                } catch (Exception ex) {
                    Log.v("CardExp", ex.getMessage());
                }
            }

            @Override
            public void onRenewClick(int type, int billAmount) {

            }

            @Override
            public void onRemoveClick(int type, int billAmount) {

            }
        });

        // When READ_CONTACTS is granted, opens the contact picker with request code 1, which
        // onActivityResult checks. Otherwise it shows PermLay with permission type 3 and hands it
        // this context through its static field.
        loadContactsBtn = findViewById(R.id.load_cont);
        loadContactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean permFine = PermissionActivity.isPermissionGranted(context, Manifest.permission.READ_CONTACTS);
                if(permFine)
                {
                    Intent contactPickerIntent = new Intent( Intent.ACTION_PICK , Contacts.CONTENT_URI);
                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(contactPickerIntent, 1);
                } else
                {
                    Intent perm = new Intent(context, PermLay.class);
                    perm.putExtra("PermType", 3);
                    perm.putExtra("PermDetail", "لغرض  عرض اسماء العملاء الرجاء السماح للتطبيق الوصول الى جهات الاتصال");
                    PermLay.permContext = context;
                    context.startActivity(perm);
                }
            }
        });


        // The watcher enforces the leading 7 and, at nine characters, locks the field when the
        // balance allows it.
        phoneNumInput.addTextChangedListener(new TextWatcher( ) {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty field is always re-enabled, which undoes the lock below after a reset
                // or clear.
                if (s == null || s.equals("") || s.length() == 0) {
                    phoneNumInput.setEnabled(true);
                    onPhoneTextChanged("");
                } else {
                    onPhoneTextChanged(s.toString());
                    // At exactly nine characters, with retryCount below 2, the balance is parsed
                    // without commas. "1,250" gives 1250, which is at least 10, so the field is
                    // disabled. Below 10, a low-balance dialog appears, but only while the network
                    // is connected.
                    if (s.length() == 9 && retryCount < 2) {
                        // a complete number locks the field when the balance is enough
                        double curBalance = Double.parseDouble(WebAPIAsync.balance.replace(",",""));
                        if ( curBalance >= 10) {
                            phoneNumInput.setEnabled(false);
                        } else {
                            boolean netConnected = WebServiceClient.isActiveNetworkConnected(context);
                            if (netConnected) {
                                WebAPIAsync.showMessageDialog(context
                                        , getResources().getString(R.string.act_wrong_balance), getResources().getString(R.string.act_fail));
                            }
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // Focus starts on the phone field.
        phoneNumInput.requestFocus();

        // The pay button runs the same check and pricing as a product tap, without the balance
        // comparison.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPrice();
            }
        });

    }

    /**
     * Handles the contact picker result: reads the first phone number, strips spaces, dashes and
     * parentheses, and drops the international prefix. Example: "+967 77-123-4567" becomes
     * "+967771234567" and then its last 9 characters, "771234567".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == 1) {
            if( resultCode == Activity.RESULT_OK) {
                String phoneNo = null ;
                try {
                    Uri uri = data.getData();
                    Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);

                    if (cursor != null && cursor.moveToNext()) {
                        phoneNo = cursor.getString(0);
                        phoneNo = phoneNo.replace(" ","").replace("-","").replace("(","").replace(")","");
                        // drop the country code, keeping the last 9 digits
                        if (phoneNo.startsWith("00967") || phoneNo.startsWith("967") || phoneNo.startsWith("+967"))
                        {
                            phoneNo = phoneNo.substring(phoneNo.length() - 9);
                        }
                        // Setting the text runs the phone watcher, so a number not starting with 7
                        // is cleared and a nine-digit one may lock the field.
                        this.phoneNumInput.setText(phoneNo);
                    }
                }
                catch (Exception ex)
                {
                    // Errors such as a null data intent are printed, and the field is left
                    // unchanged.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs pricing stage 1 with the two strings built by checkPrice as the order path and values.
     */
    public void sendPaymentRequest(String code, String orderPath, String orderValues)
    {
        executePayment(1, orderPath, orderValues);
    }

    /**
     * Sends the confirmed payment online. A progress indicator is shown first and dismissed in
     * each callback path. The user token names DoAnyPaymentDefault or DoAnyPayment depending on
     * the default-pay box. The operation data repeats the SMS field order without the flag.
     */
    public void submitPayment() {
        String[] cryptPayment = null;
        String st = this.context.getResources().getString(R.string.smstext_parser);

        WebServiceClient.showProgress(context);
        String performMethod = defaultPayCheck.isChecked() ? "DoAnyPaymentDefault" : "DoAnyPayment";

        // On the typed-amount screen the field value replaces the product amount.
        if (payType.equals("1")) {
            amount = amountInput.getText().toString();
        }

        String doPayment = WebAPIAsync.tokenKey + st +
                WebAPIAsync.touchTimestamp() + st +
                performMethod + st +
                Crypto.getDeviceInfo(context);

        String operData = APP_Activity.transId + st +
                phoneNumInput.getText().toString() + st +
                amount + st +
                phoneTypeInput.getText().toString() + st +
                zoneIdInput.getText().toString() + st +
                categoryOid + st +
                emailInput.getText().toString() + st +
                playerIdInput.getText().toString() + st +
                playerNameInput.getText().toString() + st +
                fee;

        try {
            cryptPayment = new String[] {
                    WebServiceClient.sessionId,
                    "UserID;" + WebAPIAsync.oid,
                    "UserToken;" + Crypto.encrypt(doPayment, WebAPIAsync.decryptKey),
                    "OperationToken;" + Crypto.encrypt(operData, WebAPIAsync.decryptKey) };
            WebAPIAsync call = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String methodName, String result) {
                    // The reply is split on the resource separator: status, then the new balance,
                    // then an optional operation token. Example: a reply of OK, 9500 and a token
                    // sets the balance to 9500, refreshes the balance views and keeps the token
                    // for the receipt.
                    String[] resultTools = result.split(context.getResources().getString(R.string.smstext_parser));
                    // HOLD is treated like OK for the balance and token, but shows a warning
                    // dialog instead of the success dialog.
                    if (resultTools[0].toUpperCase().equals("OK") || (resultTools[0].toUpperCase().equals("HOLD"))) {
                        WebServiceClient.dismissProgress();
                        WebAPIAsync.balance = resultTools[1];
                        MainActivity.refreshBalanceViews();
                        operationToken = resultTools.length > 2 ? resultTools[2] : ""; // token used to request the receipt
                        if (resultTools[0].toUpperCase().equals("OK")) {
                            // The success dialog offers printing and clears the form after
                            // confirmation.
                            onPaymentSuccess(true, true);
                        } else if (resultTools[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.showMessageDialog(context
                                    , "العملية قيد التنفيذ", context.getResources().getString(R.string.act_warning));
                        }
                    } else {
                        WebServiceClient.dismissProgress();
                        Toast toast = null;
                        // With at least three parts, the failure shows as "(part 1): part 2"; a
                        // shorter reply is shown whole.
                        if (resultTools.length >= 3) {
                            toast = Toast.makeText(context, "(" + resultTools[1] + "): " + resultTools[2], Toast.LENGTH_LONG);
                        } else {
                            toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                }

                @Override
                public void onStart2(String str) {
                }

                // A cancelled request closes the progress indicator and reports a send failure.
                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(context
                            , context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                }
            });

            WebAPIAsync.actionName = cryptPayment[0];
            call.execute(cryptPayment);
        } catch (Exception ex) {
            // Errors before sending, such as an encryption failure, show a warning dialog with the
            // exception message.
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(context, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
}
