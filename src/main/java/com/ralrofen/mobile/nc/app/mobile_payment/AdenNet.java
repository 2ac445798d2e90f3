/*
 * A LinearLayout that lists the price categories for one operator code and walks the user through
 * paying for one of them, either online or by SMS. init must run before any other call: it binds
 * the inflated views, sets the shared static mobile number and service name, and installs the
 * click handlers. loadCategories, called from reset(false), reads the categories from the local
 * database on a background thread and shows them in a two-column grid. A card click or the submit
 * button validates the input and then calls sendPayment, which gets the cost and SMS details from
 * Recharge and opens YMDialog. YMDialog's answer either calls submitPayment, which sends an
 * encrypted request through WebAPIAsync, or sends the recharge by SMS. After a successful payment
 * a dialog offers a receipt (requestReceipt) or a reset.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.model.Product;
import app.model.Recharge;
import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;
import app.util2.ConfirmListener;
import app.util2.DialogHelper;
import tracking.ActivityTracker;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The selection fields categoryId, amount and itemName are written by card and tag clicks and read
 * by validation and by the payment requests. The static fields are shared by every instance and
 * can be read from other classes.
 */
public class AdenNet extends LinearLayout {
    /**
     * Set to true by init; nothing in this class reads it.
     */
    public boolean initialized = false;
    public View contentView;

    private Context context;
    private TextView namesText, descriptionText;
    LinearLayout horizontalView;
    LinearLayout adenButtons;
    LinearLayout detailsLayout;
    /**
     * amount holds a bare number string, and card clicks strip its commas first. validateInput and
     * the card handler parse it with Double.parseDouble. reset(true) sets all three fields to
     * empty strings.
     */
    private String categoryId, amount, itemName;
    /**
     * Static, so the last init call sets the number for every instance. The payment requests read
     * it again when they build their values.
     */
    public static String mobileNumber = "";
    private String[] selectedTag;
    private ContentValues values = new ContentValues();
    int pendingCount = 0;
    String selectedDescription;
    String selectedFee = "0";
    /**
     * The cost YMDialog returned, sent as the last field of both the online and the SMS payment
     * values. It becomes "0.0" when the dialog returns an empty string.
     */
    private String extraAmount = "0";
    /**
     * Drives the mobile-number rule in isValidMobile, the icon in getIconId, the "****"
     * placeholder in the category SQL, and the first field of every payment value.
     */
    public static int operatorCode = 73;
    public static String operatorLabel;
    Button query4GButton;
    private CheckBox defaultPayCheckBox;
    Button paymentSmsButton;
    Button submitButton;
    private RecyclerView offerRecyclerView;
    private ClickListenerRegistry offerAdapter;
    private ArrayList<Product> offers;
    /**
     * Set from the third field of an OK or HOLD payment reply, or to an empty string when the
     * reply has only two fields. requestReceipt sends it back encrypted.
     */
    String operationToken;
    /**
     * Assigned in init from WebServiceClient.repository, so loadCategories needs init to have run
     * first.
     */
    private NcDatabaseHelper database;
    public static String serviceName = "";

    /**
     * Only inflates and attaches the layout. The view fields stay null until init looks them up,
     * so no handler or reset may run before init.
     */
    public AdenNet(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with a null parent means the root element's own layout attributes are not
        // applied; addView gives it this layout's default parameters instead.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.content_category_aden, null);
        addView(contentView);
    }

    // Returns the index-th number found in the text, or the text itself when none is found.
    private String nthNumber(String value, int index) {
        try {
            // The pattern needs at least two digits: digits, an optional single dot or apostrophe,
            // then more digits. For "1,500 rial" the lone "1" cannot match, so the first match is
            // "500". A single-digit number such as "5" never matches.
            Matcher m = Pattern.compile("[0-9]+['.']?[0-9]+").matcher(value);
            String result = "";
            int count = 0;
            // Counts matches until it reaches the requested index. If there are fewer matches than
            // the index, result keeps the last one: "10 and 20" with index 3 gives "20".
            while (m.find()) {
                count++;
                result = m.group().trim();
                if ((!result.equals("")) && count == index) {
                    break;
                }
            }
            if (!result.trim().equals("")) {
                return result.trim();
            } else {
                // With no match the whole input comes back unchanged, so "5" returns "5".
                return value;
            }
        } catch (Exception ex) {
            // Any exception, such as a null input reaching Pattern.matcher, yields an empty
            // string.
            return "";
        }
    }

    /**
     * Card-click path. With a valid number it builds a "#"-separated key and the value
     * operatorCode#0#amount#defaultFlag#categoryId; for example 73, 1000, unchecked, category 5
     * gives "73#0#1000#0#5". An invalid number makes the click do nothing visible, because no
     * message is shown here.
     */
    private void checkPaymentPrice() {
        if (isValidMobile()) {
            final String nextActionKey = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#CheckPaymentPrice#" + Crypto.getDeviceInfo(this.context);
            String value = operatorCode + "#" + "0" + "#" + amount + "#" + (defaultPayCheckBox.isChecked() ? "1" : "0") + "#" + categoryId;
            startPayment(WebAPIAsync.deviceId, nextActionKey, value);
        }
    }

    /**
     * Always returns true, so the first check in validateInput never fails.
     */
    private boolean isCategoryValid() {
        return true;
    }

    /**
     * Checks run in order: category chosen, then mobile number, then balance. Each failure shows a
     * dialog, re-enables paymentSmsButton and returns false; true is returned only when all three
     * pass.
     */
    private boolean validateInput() {
        if (!isCategoryValid()) {
            return false;
        }
        if (categoryId.equals("")) {
            WebAPIAsync.showMessageDialog(this.context, "يرجى اختيار فئة", context.getResources().getString(R.string.act_error));
            paymentSmsButton.setEnabled(true);
            return false;
        }
        if (!isValidMobile()) {
            WebAPIAsync.showMessageDialog(this.context, context.getResources().getString(R.string.act_sim_wrong_mobile_no), context.getResources().getString(R.string.act_error));
            paymentSmsButton.setEnabled(true);
            return false;
        }
        defaultPayCheckBox.isChecked();
        // Commas are removed from the balance before parsing. For example, amount "1500" against
        // balance "1,200" compares 1500 > 1200 and fails. A non-numeric value throws
        // NumberFormatException out of this method.
        if (Double.parseDouble(this.amount) > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
            WebAPIAsync.showMessageDialog(this.context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_error));
            paymentSmsButton.setEnabled(true);
            return false;
        }
        return true;
    }

    /**
     * Also hides the keyboard, which needs context to be an Activity. Operator code 73 requires
     * the configured length, a leading "7", no "7786" prefix and none of the four listed repeated
     * numbers. Any other operator code only needs a non-blank value.
     */
    private boolean isValidMobile() {
        String value = mobileNumber;
        WebAPIAsync.hideKeyboard((Activity) context);
        if (operatorCode == 73) {
            if (value.length() != WebServiceClient.loadMobileLength()) {
                return false;
            }
            // Runs only after the length check has passed.
            if (value.substring(0, 4).equals("7786")) {
                return false;
            }
            if (value.substring(0, 1).equals("7") && (!value.equals("777777777")) &&
                    (!value.equals("733333333")) &&
                    (!value.equals("711111111")) &&
                    (!value.equals("700000000"))) {
                return true;
            } else {
                return false;
            }
        } else {
            if (value.isEmpty() || value.trim().equals("")) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Builds a user token from tokenKey, the timestamp, the action "GetReciet" and the device
     * info, joined by the smstext_parser string. It encrypts that token and operationToken with
     * decryptKey. The request carries four strings: session id, "UserID;"-prefixed oid,
     * "UserToken;" and "OperationToken;".
     */
    private void requestReceipt() {
        final String smsParser = context.getResources().getString(R.string.smstext_parser);
        final String nextActionKey = WebAPIAsync.tokenKey + smsParser + WebAPIAsync.touchTimestamp() + smsParser + "GetReciet" + smsParser + Crypto.getDeviceInfo(context);
        String value = operationToken;
        String[] values = new String[4];
        values[0] = WebServiceClient.sessionId;
        values[1] = "UserID;" + WebAPIAsync.oid;
        try {
            values[2] = "UserToken;" + Crypto.encrypt(nextActionKey, WebAPIAsync.decryptKey);
            values[3] = "OperationToken;" + Crypto.encrypt(value, WebAPIAsync.decryptKey);
            WebAPIAsync task = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String actionName, String returnValue) {
                    // A reply is expected to start with a three-character code; "OK#" (compared
                    // case-insensitively) means the rest is the receipt content.
                    String replyCode = returnValue.substring(0, 3);
                    String actualValue = returnValue.substring(3, returnValue.length());
                    if (replyCode.toUpperCase().equals("OK#")) {
                        // When ImageUtils.isAllowed reports the web view package as not allowed,
                        // the raw content is stored with visible false. Otherwise the content is
                        // first passed through ImageUtils.resolveValue with "bond".
                        if (!ImageUtils.isAllowed(context, "com.google.android.webview")) {
                            RepViewerActivity.visible = false;
                            RepViewerActivity.reportHtml = actualValue;
                        } else {
                            RepViewerActivity.visible = true;
                            RepViewerActivity.reportHtml = ImageUtils.resolveValue(context, actualValue, "bond");
                        }
                        RepViewerActivity.reportTitle = context.getResources().getString(R.string.act_oper_print);
                        // RepViewerActivity reads the static fields set just above, so they must
                        // be assigned before the activity is started.
                        Intent intent = new Intent(context, RepViewerActivity.class);
                        context.startActivity(intent);
                    } else {
                        WebAPIAsync.showMessageDialog(context, returnValue, context.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void onStart2(String actionName) {

                }

                @Override
                public void onCancel2() {

                }
            });
            // actionName is a static field of WebAPIAsync and is overwritten with the session id
            // for this request.
            WebAPIAsync.actionName = values[0];
            task.execute(values);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(context, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Registers the confirm listener before the dialog is shown. The left button resets and
     * reloads the list only when allowExit is true; the other button fetches a receipt. With
     * enablePrint false the second button text is empty.
     */
    private void onPaymentSuccess(final boolean enablePrint, final boolean allowExit) {
        ConfirmListener listener = new ConfirmListener() {
            @Override
            public void onConfirm(boolean pressedLeft) {
                if (pressedLeft) {
                    if (allowExit) {
                        reset(false);
                    }
                } else {
                    requestReceipt();
                }
            }
        };
        DialogHelper.setConfirmListener(listener);
        final MediaPlayer mp = MediaPlayer.create(context, R.raw.succ_op);
        // The sound preference is read again from storage on every success, so a change takes
        // effect on the next payment.
        WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
        if (WebAPIAsync.soundEnabled) {
            mp.start();
        } else {
            mp.stop();
        }
        String positiveText = context.getResources().getString(R.string.act_ok);
        String negativeText = enablePrint ? context.getResources().getString(R.string.act_oper_print) : "";
        // Shows the balance that submitPayment just stored from the server reply.
        String message = context.getResources().getString(R.string.success_proc) + "\n" + context.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.balance + " " + context.getResources().getString(R.string.act_rial);
        DialogHelper.showDialog(context, message, context.getResources().getString(R.string.act_succes), positiveText, negativeText);
    }

    /**
     * Maps seven specific operator codes to their own drawable names and all other codes to a
     * generic one. getIdentifier returns 0 when no drawable has that name.
     */
    private int getIconId() {
        int result;
        switch (operatorCode) {
            case 67:
                result = context.getResources().getIdentifier("pubg", "drawable", context.getPackageName());
                break;
            case 68:
                result = context.getResources().getIdentifier("free_fire", "drawable", context.getPackageName());
                break;
            case 69:
                result = context.getResources().getIdentifier("battle", "drawable", context.getPackageName());
                break;
            case 57:
                result = context.getResources().getIdentifier("google_play", "drawable", context.getPackageName());
                break;
            case 56:
                result = context.getResources().getIdentifier("itunes", "drawable", context.getPackageName());
                break;
            case 55:
                result = context.getResources().getIdentifier("play_station", "drawable", context.getPackageName());
                break;
            case 94:
                result = context.getResources().getIdentifier("razer_gold", "drawable", context.getPackageName());
                break;
            default:
                result = context.getResources().getIdentifier("games_ss", "drawable", context.getPackageName());
        }
        return result;
    }

    /**
     * The clicked view's tag must be a String[] of at least three entries: name, a price text and
     * a category id. amount is the first number in the price text; for example "Price 2500" gives
     * "2500". The details area is hidden after each pick.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectedTag = (String[]) view.getTag();
            categoryId = selectedTag[2];
            amount = nthNumber(selectedTag[1], 1);
            itemName = selectedTag[0];
            String rial = context.getResources().getString(R.string.act_rial);
            detailsLayout.setVisibility(GONE);
        }
    };

    /**
     * reset(false) empties offers and reloads the categories into the same list, but keeps the
     * previous selection fields. reset(true) clears the two texts and the selection instead. Both
     * re-enable the two buttons.
     */
    public void reset(boolean isTagReset) {
        if (!isTagReset) {
            offers.clear();
            loadCategories();
        } else {
            descriptionText.setText("");
            namesText.setText("");
            categoryId = "";
            amount = "";
            itemName = "";
            selectedFee = "0";
            selectedDescription = "";
        }
        submitButton.setEnabled(true);
        paymentSmsButton.setEnabled(true);
    }

    /**
     * Type 1 passes the key and payload on to Recharge.lookupPricing, and type 2 passes empty
     * strings. Any other type leaves fee empty, so fee[0] fails. The returned array must hold at
     * least cost, SMS text and short code, in that order.
     */
    public void sendPayment(int paymentType, String timestampKey, String encryptedPayload) {
        String TransId = "";
        String[] fee = new String[]{};

        String subTypeId = amount;
        String ID = categoryId;

        if (paymentType == 1) {
            TransId = String.valueOf(operatorCode);
            fee = Recharge.lookupPricing(context, TransId, defaultPayCheckBox.isChecked() ? "1" : "0", subTypeId, timestampKey, encryptedPayload, ID);
        } else if (paymentType == 2) {
            TransId = String.valueOf(operatorCode);
            fee = Recharge.lookupPricing(context, TransId, defaultPayCheckBox.isChecked() ? "1" : "0", subTypeId, "", "", ID);
        }
        String realCost = fee[0];
        String smsText = fee[1];
        String shortCode = fee[2];

        String rial = this.context.getResources().getString(R.string.act_rial);
        String baseAction = this.context.getResources().getString(R.string.smstext_parser);
        String[] returnItems = new String[]{mobileNumber, realCost, smsText, shortCode};
        String[] smsPriceArray = new String[]{"وحدة", rial};

        // YMDialog receives the mobile number, cost, SMS text and short code, plus the unit words
        // and the service name. NEW_TASK lets the activity start from a non-activity context.
        Intent intent = new Intent(context, YMDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", returnItems);
        intent.putExtra("TransId", TransId);
        intent.putExtra("checkAmount", true);
        intent.putExtra("Unites", smsPriceArray);
        intent.putExtra("ServiceName", serviceName);
        context.startActivity(intent);
        // The dialog reports back through a static listener set here. smsOption "2" pays online
        // through submitPayment. smsOption "1" sends the recharge by SMS. Cancelling re-enables
        // only submitButton.
        YMDialog.setResultListener(new ConfirmListener() {

            @Override
            public void onConfirm(boolean pressedOk) {
                if (pressedOk) {
                    extraAmount = YMDialog.realCost;
                    if (extraAmount.equals("") || extraAmount == null) {
                        extraAmount = "0.0";
                    }
                    if (YMDialog.smsOption.equals("2")) {
                        // Gives WebAPIAsync a context before submitPayment starts its request.
                        WebAPIAsync.appContext = context;
                        try {
                            submitPayment();
                        } catch (Exception ex) {
                            WebAPIAsync.showMessageDialog(context, ex.getMessage(), context.getResources().getString(R.string.act_error));
                        }
                    } else if (YMDialog.smsOption.equals("1")) {
                        String reportAction = context.getResources().getString(R.string.smstext_parser);
                        String smsLimit = !defaultPayCheckBox.isChecked() ? "0" : "1";
                        // The SMS value is tokenKey, timestamp, default flag, operatorCode, mobile
                        // number, categoryId and extraAmount, joined by the parser string. This
                        // order differs from the online value built in submitPayment.
                        String value = WebAPIAsync.tokenKey + reportAction + WebAPIAsync.touchTimestamp() + reportAction + smsLimit + reportAction + String.valueOf(operatorCode) + reportAction + mobileNumber + reportAction + categoryId + reportAction + extraAmount;
                        Recharge.sendRechargeSms(context, value);
                    }
                } else {
                    submitButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * The query comes from a string resource with "****" replaced by operatorCode; for example,
     * code 73 fills in "73". The query and the row loop run on a new thread, and the UI changes
     * are posted back to the main thread.
     */
    protected void loadCategories() {
        final String queryString = context.getResources().getString(R.string.sql_get_list_code).replace("****", String.valueOf(operatorCode));
        Thread thread = new Thread() {
            @SuppressLint("Range")
            @Override
            public void run() {
                try {
                    Cursor cursor = database.runQuery((queryString));
                    if (cursor != null) {
                        WebAPIAsync.hideKeyboard((Activity) context);
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                // A blank description is stored as "". A null Description column
                                // would throw here and end up in the error toast below.
                                String description = cursor.getString(cursor.getColumnIndex("Description")).trim().equals("") ? "" : cursor.getString(cursor.getColumnIndex("Description"));
                                // Each Product is built from CategoryOID, ItemLabel and
                                // CategoryPrice in that order, and the card-click handler reads
                                // those values back.
                                Product card = new Product(cursor.getString(cursor.getColumnIndex("CategoryOID")),
                                        cursor.getString(cursor.getColumnIndex("ItemLabel")),
                                        cursor.getString(cursor.getColumnIndex("CategoryPrice")),
                                        description,
                                        "",
                                        "",
                                        0,
                                        true);
                                // Rows are added to the existing list, so a reload without
                                // clearing offers first would show duplicates.
                                offers.add(card);
                            }
                            // The adapter and the two-column grid are recreated on the UI thread
                            // after every successful load.
                            offerRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        offerAdapter = new ClickListenerRegistry(0, offers);
                                        offerRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
                                        offerRecyclerView.setAdapter(offerAdapter);
                                    } catch (Exception ex) {
                                        Log.v("RecycleExp", ex.getMessage());
                                    }

                                }
                            });
                        }
                        // An empty result closes the cursor and leaves the grid unchanged, with no
                        // message.
                        cursor.close();
                    } else {
                        // A null cursor is reported with the missing-database toast. The toast is
                        // posted to the main looper because this code runs on the background
                        // thread.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (final Exception ex) {
                    // Any failure while querying or reading rows shows the exception message as a
                    // toast on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Hides submitButton when there is no active network. Nothing here shows it again, while the
     * SMS button is always made visible.
     */
    public void updateButtons() {
        if (!WebServiceClient.isActiveNetworkConnected(context)) {
            submitButton.setVisibility(GONE);
        }
        paymentSmsButton.setVisibility(VISIBLE);
    }

    /**
     * The deviceId argument is ignored; every call becomes a type-1 sendPayment.
     */
    public void startPayment(String deviceId, String nextActionKey, String value) {
        sendPayment(1, nextActionKey, value);
    }

    /**
     * Must run before loadCategories, reset or any click handler, because it assigns the views,
     * the offers list and the database. Assigning through "this" still writes the static
     * mobileNumber and serviceName shared by all instances.
     */
    public void init(Context context, String number, String timestamp) {
        this.context = context;
        this.mobileNumber = number;
        this.serviceName = context.getResources().getString(R.string.lyt_aden_net_text);
        this.initialized = true;
        this.database = WebServiceClient.repository;
        offerRecyclerView = (RecyclerView) findViewById(R.id.offer_recycler_view);
        offers = new ArrayList<Product>();
        horizontalView = (LinearLayout) findViewById(R.id.horizontalView);
        horizontalView.setVisibility(VISIBLE);

        query4GButton = (Button) findViewById(R.id.BtnQuery4G);
        query4GButton.setVisibility(GONE);
        adenButtons = (LinearLayout) findViewById(R.id.Aden_btns);
        detailsLayout = (LinearLayout) findViewById(R.id.details_txt);
        ActivityTracker.track(this.context);

        namesText = (TextView) findViewById(R.id.txt_names);
        descriptionText = (TextView) findViewById(R.id.txt_des);
        adenButtons.setVisibility(GONE);
        defaultPayCheckBox = (CheckBox) findViewById(R.id.chk_pay_def);
        // The handler does nothing; the checkbox state is read only when a payment value is built.
        defaultPayCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        paymentSmsButton = (Button) findViewById(R.id.btn_payment_sms);
        // On a validation failure validateInput re-enables the button itself. After a successful
        // sendPayment the button is re-enabled at once, because YMDialog runs as a separate
        // activity.
        paymentSmsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentSmsButton.setEnabled(false);
                if (validateInput()) {
                    sendPayment(2, "", "");
                    paymentSmsButton.setEnabled(true);
                }
            }
        });
        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setText(this.context.getResources().getString(R.string.sim_submit));
        // The button stays disabled after a successful start until YMDialog is cancelled or a
        // reset runs. The value built here has an empty second field where checkPaymentPrice sends
        // "0".
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButton.setEnabled(false);
                if (validateInput()) {
                    final String nextActionKey = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#CheckPaymentPrice#" + Crypto.getDeviceInfo(AdenNet.this.context);
                    String value = operatorCode + "#" + "" + "#" + amount + "#" + (defaultPayCheckBox.isChecked() ? "1" : "0") + "#" + categoryId;
                    startPayment(WebAPIAsync.deviceId, nextActionKey, value);
                } else {
                    submitButton.setEnabled(true);
                }
            }
        });
        // The listener is registered through a static setter on ClickListenerRegistry.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {
            @Override
            public void onCardClick(int pos, int code) {
                // Copies the clicked Product into the selection fields. It shows a failure dialog
                // when the price exceeds the balance, and otherwise asks for the payment price.
                // Any exception, such as a parse error, is only logged under "CardExp".
                try {
                    categoryId = offers.get(pos).getCode();
                    itemName = offers.get(pos).getOperatorName().trim();
                    amount = offers.get(pos).getOperatorCode().replace(",", "");
                    if (Double.parseDouble(amount.replace(",", "")) > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_fail));
                    } else {
                        checkPaymentPrice();
                    }
                } catch (Exception ex) {
                    Log.v("CardExp", ex.getMessage());
                }
            }

            @Override
            public void onRenewClick(int position, int id) {

            }

            @Override
            public void onRemoveClick(int position, int id) {

            }
        });
        updateButtons();
    }

    /**
     * Checking the default-pay box switches the action name to "DoAnyPaymentDefault". The value
     * has ten fields: operatorCode, trimmed mobile, amount, two empty fields, categoryId, three
     * empty fields and extraAmount. With "#" as the separator, operator 73, amount 1000, category
     * 5 and extra 0.0 give "73#mobile#1000###5####0.0".
     */
    public void submitPayment() {
        final String smsAction = defaultPayCheckBox.isChecked() ? "DoAnyPaymentDefault" : "DoAnyPayment";
        final String reportAction = context.getResources().getString(R.string.smstext_parser);
        final String nextActionKey = WebAPIAsync.tokenKey + reportAction + WebAPIAsync.touchTimestamp() + reportAction + smsAction + reportAction + Crypto.getDeviceInfo(context);
        String value = String.valueOf(operatorCode) + reportAction + mobileNumber.trim() + reportAction + amount + reportAction + reportAction + reportAction + categoryId + reportAction + reportAction + reportAction + reportAction + extraAmount;
        String[] values = new String[4];
        values[0] = WebServiceClient.sessionId;
        values[1] = "UserID;" + WebAPIAsync.oid;
        try {
            values[2] = "UserToken;" + Crypto.encrypt(nextActionKey, WebAPIAsync.decryptKey);
            values[3] = "OperationToken;" + Crypto.encrypt(value, WebAPIAsync.decryptKey);
            WebAPIAsync task = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String actionName, String returnValue) {
                    // The reply is split on the parser string. For OK or HOLD the second field is
                    // the new balance, which refreshes the balance views in both activities, and
                    // an optional third field is the operation token.
                    String[] returnItems = returnValue.split(context.getResources().getString(R.string.smstext_parser));
                    if (returnItems[0].toUpperCase().equals("OK") || returnItems[0].toUpperCase().equals("HOLD")) {
                        WebServiceClient.dismissProgress();
                        WebAPIAsync.balance = returnItems[1];
                        MainActivity.refreshBalanceViews();
                        BaseActivity.refreshBalanceTexts();
                        operationToken = returnItems.length > 2 ? returnItems[2] : "";
                        // Only OK opens the success dialog with the print option and reset. HOLD
                        // only warns that the operation is in progress.
                        if (returnItems[0].toUpperCase().equals("OK")) {
                            onPaymentSuccess(true, true);
                        } else if (returnItems[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.showMessageDialog(context, "العملية قيد التنفيذ", context.getResources().getString(R.string.act_warning));
                        }
                    } else {
                        WebServiceClient.dismissProgress();
                        // Other replies show "(field 2): field 3" when there are at least three
                        // fields, and the raw reply otherwise.
                        Toast toast = returnItems.length >= 3 ? Toast.makeText(context, "(" + returnItems[1] + "): " + returnItems[2], Toast.LENGTH_LONG) : Toast.makeText(context, returnValue, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

                @Override
                public void onStart2(String actionName) {

                }

                @Override
                public void onCancel2() {
                    // When the task is cancelled, the progress indicator is dismissed and a
                    // send-failure dialog is shown.
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                }
            });
            WebAPIAsync.actionName = values[0];
            task.execute(values);
        } catch (Exception ex) {
            // If encryption fails, no request is sent and the exception message is shown as a
            // warning.
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(context, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
}
