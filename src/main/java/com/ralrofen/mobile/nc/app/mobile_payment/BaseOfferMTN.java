/*
 * Shows the purchasable offers for one service, with serviceId "16", as a view: offers are read by
 * a local SQL query on a worker thread, grouped into categories and shown through an OfferAdapter
 * in a RecyclerView. initialize() has to run before the other methods, because it binds the child
 * views, selects payment type "2", loads its offers and registers the card click listener. A card
 * click stores the chosen product in selectedOfferId, offerName and offerPrice and compares the
 * price with the shared WebAPIAsync.balance. It then goes through requestPriceCheck and
 * openConfirmDialog to a YMDialog confirmation. The dialog's smsOption decides whether submitOffer
 * sends the purchase as an encrypted web request or Recharge.sendRechargeSms sends it as a
 * delimited SMS; a web result updates the balance and reaches the static callback.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.ConfirmListener;
import app.model.CategoryListBuilder;
import app.model.OfferCategory;
import app.model.Product;
import app.model.Recharge;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A LinearLayout that inflates its own layout and keeps the selection and payment state for one
 * phone number.
 */
public class BaseOfferMTN extends LinearLayout {
    private TextView balanceLabel;
    private RadioButton postpaidButton;
    private RadioButton prepaidButton;
    /**
     * Filled by the card click listener and read by the pricing lookup, the SMS body and the web
     * request.
     */
    public String selectedOfferId;

    /**
     * Replaces "****" in the offer query and is sent as the service field in every request.
     */
    public String serviceId = "16";
    public String offerName;
    public String offerPrice;
    public String displayedAmount = "";
    /**
     * Set from the second field of a successful server reply, with commas removed, and passed to
     * the callback.
     */
    public String newBalance = "";
    public String phoneNumber = "";
    /**
     * Once true, validateInBackground returns at once.
     */
    public boolean phoneValidated = false;
    public boolean initialized = false;
    /**
     * Configuration changes are forwarded to this delegate.
     */
    protected androidx.appcompat.app.AppCompatDelegate delegate;
    boolean inProgress = false;

    private String paymentType;
    private RecyclerView offersRecycler;
    private List<OfferCategory> categories;
    private CheckBox defaultPayCheckBox;
    private OfferAdapter offersAdapter;
    LinearLayout offersLayout;

    /**
     * Static, so every instance shares it; initialize() sets it from its customerId argument.
     */
    public static String subscriberNumber;

    /**
     * Holds the real cost confirmed in the dialog; stays "0" until a confirmation arrives, and is
     * sent as the last field of both the SMS and the web operation token.
     */
    private String confirmedAmount = "0";

    public Context context;

    private View contentView;

    private SegmentedGroup paymentTypeGroup;

    /**
     * One listener shared by all instances; submitOffer calls it on an OK or HOLD reply, so
     * setCallback has to run before a purchase completes.
     */
    private static PaymentResultListener callback;

    private WebAPIAsync requestTask;

    public static String[] pendingOffers;

    public static void setCallback(PaymentResultListener listener) {
        callback = listener;
    }

    public BaseOfferMTN(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with no parent and then calling addView makes the inflated layout a child of
        // this LinearLayout.
        this.contentView = LayoutInflater.from(this.getContext()).inflate(R.layout.activity_base_offer_mtn, null);
        this.addView(this.contentView);
    }

    /**
     * Clears the list, then loads nothing unless the phone number has exactly loadMobileLength
     * characters, so after reset() empties the number no offers show. The query template gets
     * "XXX" replaced by the payment type and "****" by serviceId.
     */
    private void loadOffers(String type) {
        this.offersRecycler.removeAllViews();
        if (this.phoneNumber.length() != WebServiceClient.loadMobileLength())
            return;
        // Keeps paymentType in step with the requested type, because the retry in loadCategories
        // rebuilds the query from this field.
        if (!this.paymentType.equals(type))
            this.paymentType = type;
        String sql = this.context.getResources().getString(R.string.sql_offer_mtn).replace("XXX", this.paymentType).replace("****", this.serviceId);
        loadCategories(sql);
    }

    /**
     * Accepts only numbers that start with "73" or "26" and have exactly loadMobileLength
     * characters, and it rejects the single literal 733333333. Each rejection shows the same
     * wrong-phone dialog before returning false. For example, if the length is 9, "731234567"
     * passes, while "7312" fails the length check first.
     */
    private boolean isValidPhone() {
        String number = this.phoneNumber;
        // Rejecting short numbers here means that substring(0, 2) below gets at least two
        // characters whenever the required length is two or more.
        if (number.isEmpty() || number.trim().equals("") || number.length() < WebServiceClient.loadMobileLength()) {
            WebAPIAsync.showMessageDialog(this.context, this.context.getResources().getString(R.string.act_wrong_phone), this.context.getResources().getString(R.string.act_warning));
            return false;
        }
        if (number.substring(0, 2).equals("73") || number.substring(0, 2).equals("26")) {
            if (number.length() == WebServiceClient.loadMobileLength()) {
                if (number.equals("733333333")) {
                    WebAPIAsync.showMessageDialog(this.context, this.context.getResources().getString(R.string.act_wrong_phone), this.context.getResources().getString(R.string.act_warning));
                    return false;
                }
                return true;
            }
            WebAPIAsync.showMessageDialog(this.context, this.context.getResources().getString(R.string.act_wrong_phone), this.context.getResources().getString(R.string.act_warning));
            return false;
        }
        WebAPIAsync.showMessageDialog(this.context, this.context.getResources().getString(R.string.act_wrong_phone), this.context.getResources().getString(R.string.act_warning));
        return false;
    }

    /**
     * Only the second flag is read. When it is true, both radio buttons are enabled and the
     * segmented group is hidden. When it is false, no view changes.
     */
    private void setPaymentEnabled(boolean prepaid, boolean pstpaid) {
        if (pstpaid) {
            this.postpaidButton.setEnabled(pstpaid);
            this.prepaidButton.setEnabled(pstpaid);
            this.paymentTypeGroup.setVisibility(GONE);
        }
    }

    /**
     * userToken is not used; the operation token becomes the number argument and the metadata
     * token becomes the encoded price check of a type-1 confirmation.
     */
    public void startSmsConfirmation(String userToken, String operationToken, String metadataToken) {
        openConfirmDialog(1, operationToken, metadataToken);
    }

    public void initialize(Context sender, String number, String customerId) {
        // The context is replaced by sender, and loadCategories later casts this context to
        // Activity when it builds the adapter.
        this.context = sender;
        this.phoneNumber = number;
        subscriberNumber = customerId;
        this.initialized = true;
        this.inProgress = false;
        this.categories = new ArrayList<>();
        this.offersRecycler = (RecyclerView)this.findViewById(R.id.mtn_Parent_recycler);
        this.balanceLabel = (TextView)this.findViewById(R.id.lbl_data2);
        this.offersLayout = (LinearLayout)this.findViewById(R.id.lyt_offers);
        this.defaultPayCheckBox = (CheckBox)this.findViewById(R.id.chk_pay_default);
        // The balance is only checked once the number is complete. Commas are stripped before
        // parsing, so "1,250.00" becomes 1250.0, which is at least 10 and starts validation. A
        // balance below 10 shows the wrong-balance dialog, and only when a network is connected.
        if (this.phoneNumber.length() == WebServiceClient.loadMobileLength()) {
            if (Double.parseDouble(WebAPIAsync.balance.replace(",", "")) >= 10.0)
                validateInBackground();
            else if (WebServiceClient.isActiveNetworkConnected(this.context))
                WebAPIAsync.showMessageDialog(this.context, this.context.getResources().getString(R.string.act_wrong_balance), this.context.getResources().getString(R.string.act_fail));
        }

        // The Handler in validateInBackground is created on this thread and only posts, so the
        // phone check runs after initialize returns, and the buttons it enables are already bound
        // by then.
        this.paymentTypeGroup = (SegmentedGroup)this.findViewById(R.id.radio_Group);
        this.prepaidButton = (RadioButton)this.findViewById(R.id.rdo_prepid);
        this.prepaidButton.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      BaseOfferMTN.this.paymentType = "2";
                                                      BaseOfferMTN.this.loadOffers("2");
                                                      BaseOfferMTN.this.offersLayout.setVisibility(VISIBLE);
                                                  }
                                              }
        );
        // Type "2" is the default behind the prepaid button, so offers of that type load as soon
        // as the view is initialized.
        this.paymentType = "2";
        loadOffers("2");
        this.offersLayout.setVisibility(VISIBLE);
        this.postpaidButton = (RadioButton)this.findViewById(R.id.rdo_pstpid);
        this.postpaidButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BaseOfferMTN.this.paymentType = "1";
                        BaseOfferMTN.this.loadOffers("1");
                        BaseOfferMTN.this.offersLayout.setVisibility(VISIBLE);
                    }
                }
        );

        setPaymentEnabled(true, false);
        // A listener registered globally: itemId picks the category index and action picks the
        // product index inside that category.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {
            @Override
            public void onCardClick(int action, int itemId) {
                try {
                    BaseOfferMTN.this.selectedOfferId = BaseOfferMTN.this.categories.get(itemId).getProducts().get(action).getCode();
                    BaseOfferMTN.this.offerName = BaseOfferMTN.this.categories.get(itemId).getProducts().get(action).getOperatorName().trim();
                    // The price is read from the product's getOperatorCode value, and its commas
                    // are removed so it parses as a number.
                    BaseOfferMTN.this.offerPrice = BaseOfferMTN.this.categories.get(itemId).getProducts().get(action).getOperatorCode().replace(",", "");
                    // The check is numeric. A price of "1500" against a balance of "1,000" gives
                    // 1500 > 1000, so the wrong-balance dialog appears and no request is made; an
                    // equal or lower price goes on to the price check.
                    if (Double.parseDouble(BaseOfferMTN.this.offerPrice.replace(",", "")) > Double.parseDouble(WebAPIAsync.balance.toString().replace(",", "")))
                        WebAPIAsync.showMessageDialog(BaseOfferMTN.this.context, BaseOfferMTN.this.context.getResources().getString(R.string.act_wrong_balance), BaseOfferMTN.this.context.getResources().getString(R.string.act_fail));
                    else
                        BaseOfferMTN.this.requestPriceCheck();
                } catch (Exception e) {
                    // An index outside the lists or an unparsable number ends up here and is only
                    // logged.
                    Log.v("CardExp", e.getMessage());
                }
            }

            @Override
            public void onRenewClick(int action, int itemId) {

            }

            @Override
            public void onRemoveClick(int action, int itemId) {

            }

        });
    }

    /**
     * Clears the selection and the list. paymentType "0" matches neither button, and the empty
     * phone number makes loadOffers return early until initialize supplies a new number.
     */
    public void reset() {
        setPaymentEnabled(true, false);
        this.balanceLabel.setText("");
        this.displayedAmount = "";
        this.phoneNumber = "";
        this.pendingOffers = null;
        this.selectedOfferId = "";
        this.offerName = "";
        this.offerPrice = "";
        this.paymentType = "0";
        this.offersLayout.setVisibility(VISIBLE);
        this.prepaidButton.setChecked(false);
        this.postpaidButton.setChecked(false);
        this.offersRecycler.removeAllViews();
        this.offersRecycler.startLayoutAnimation();
        this.categories.clear();

    }

    /**
     * The worker thread only sleeps for zero milliseconds and then posts back, so isValidPhone and
     * its dialogs run on the thread that created the Handler. A valid number hides the payment
     * type group, enables both buttons and marks the phone as validated.
     */
    public void validateInBackground() {
        if (this.phoneValidated)
            return;
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseOfferMTN.this.isValidPhone()) {
                            try {
                                BaseOfferMTN.this.setPaymentEnabled( false, true);
                                BaseOfferMTN.this.phoneValidated = true;
                            } catch (Exception e) {
                                WebAPIAsync.showMessageDialog(BaseOfferMTN.this.context, BaseOfferMTN.this.context.getResources().getString(R.string.act_sendsmsfail), BaseOfferMTN.this.context.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration to the stored delegate after the view's own handling.
        this.delegate.onConfigurationChanged(newConfig);
    }

    /**
     * Calls from this class use identifier 1, which passes the number and the encoded price check
     * to lookupPricing; identifier 2 passes empty strings for both. The default-pay checkbox is
     * sent as "1" or "0".
     */
    public void openConfirmDialog(int identifier, String number, String mPriceCheckEncoded) {
        Intent i;
        String[] result = {};
        Recharge.hasRate = false;
        if (identifier == 1) {
            result = Recharge.lookupPricing(this.context, this.serviceId,
                    defaultPayCheckBox.isChecked() ? "1" : "0", this.offerPrice, number, mPriceCheckEncoded, this.selectedOfferId);
        } else if (identifier == 2) {
            result = Recharge.lookupPricing(this.context, this.serviceId,
                    defaultPayCheckBox.isChecked() ? "1" : "0", this.offerPrice, "", "", this.selectedOfferId);
        }
        // The lookup result is read as pricing text, real cost and service name at indices 0 to 2.
        String pricingText = result[0];
        String realcost = result[1];
        String ServiceName = result[2];

        // The dialog's "message" extra takes the fields in this order: phone, pricing text, real
        // cost, service name.
        String[] data = {this.phoneNumber, pricingText, realcost, ServiceName};
        String[] Unites = {" ", this.context.getResources().getString(R.string.act_rial)};
        i = new Intent(this.context, YMDialog.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the stored context is not an
        // Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("message", data);
        i.putExtra("TransId", this.serviceId);
        i.putExtra("checkAmount", true);
        i.putExtra("Unites", Unites);
        i.putExtra("ServiceName", "باقات يو ");
        i.putExtra("bysms", true);
        this.context.startActivity(i);
        // The static listener on YMDialog is replaced on every call, so only the most recent
        // confirmation dialog reaches this instance.
        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean m) {
                if (m) {
                    // The dialog's realCost becomes the confirmed amount, and an empty value is
                    // stored as "0.0".
                    BaseOfferMTN.this.confirmedAmount = YMDialog.realCost;
                    if (BaseOfferMTN.this.confirmedAmount.equals("") || BaseOfferMTN.this.confirmedAmount == null)
                        BaseOfferMTN.this.confirmedAmount = "0.0";
                    // smsOption "2" sends the web request with a progress indicator, "1" sends an
                    // SMS, and any other value does nothing.
                    if (YMDialog.smsOption.equals("2")) {
                        BaseOfferMTN.this.setPaymentEnabled(false,false);
                        WebServiceClient.showProgress(BaseOfferMTN.this.context);
                        BaseOfferMTN.this.submitOffer();
                    }
                    else if (YMDialog.smsOption.equals("1")) {
                        String delimiterToken = BaseOfferMTN.this.context.getResources().getString(R.string.smstext_parser);
                        String prePayedToken = BaseOfferMTN.this.defaultPayCheckBox.isChecked() ? "1" : "0";
                        // The SMS fields are joined with the smstext_parser delimiter in this
                        // order: token key, timestamp, default-pay flag, service id, phone,
                        // payment type, offer id, price, confirmed amount.
                        String messageContent =
                                WebAPIAsync.tokenKey + delimiterToken + WebAPIAsync.touchTimestamp() +
                                        delimiterToken + prePayedToken + delimiterToken + BaseOfferMTN.this.serviceId + delimiterToken +
                                        BaseOfferMTN.this.phoneNumber + delimiterToken + BaseOfferMTN.this.paymentType + delimiterToken +
                                        BaseOfferMTN.this.selectedOfferId + delimiterToken + BaseOfferMTN.this.offerPrice + delimiterToken +
                                        BaseOfferMTN.this.confirmedAmount;

                        Recharge.sendRechargeSms(BaseOfferMTN.this.context, messageContent);
                    }
                } else
                    setPaymentEnabled(false, true);
            }
        });
    }

    /**
     * Rows are matched to categories by code, and the last category in the list whose code matches
     * a row receives it, because the loop does not break.
     */
    protected void loadCategories(final String sql) {
        final NcDatabaseHelper repository = WebServiceClient.repository;
        // The category list is replaced on the calling thread before the query runs, and the
        // worker thread then adds products into these same category objects.
        this.categories = new CategoryListBuilder().buildCategories("باقات يو", this.serviceId);
        Thread thread = new Thread() {
            @Override
            @SuppressLint("Range")
            public void run() {
                Cursor c = repository.runQuery(sql);
                if (c == null) {
                    // Retry with the query rebuilt from the current payment type
                    String newSql = BaseOfferMTN.this.context.getResources().getString(R.string.sql_offer_mtn).replace("XXX", BaseOfferMTN.this.paymentType).replace("****",  BaseOfferMTN.this.serviceId);
                    c = repository.runQuery(newSql);
                }
                try {
                    if (c != null) {
                        if (c.getCount() > 0) {
                            // Offers without a matching category are collected in one shared group
                            OfferCategory codedCat = null;
                            while (c.moveToNext()) {
                                // A blank description becomes an empty tooltip; a non-blank
                                // description is kept untrimmed.
                                String toolTip = c.getString(c.getColumnIndex("Description")).trim().equals("") ? "" : c.getString(c.getColumnIndex("Description"));
                                OfferCategory newCategory = null;
                                for (int i = 0; i < BaseOfferMTN.this.categories.size(); i++) {
                                    // A row with an empty CategoryType never matches a category,
                                    // so it goes to the shared group.
                                    if (c.getString(c.getColumnIndex("CategoryType")).equals("") || c.getString(c.getColumnIndex("CategoryType")).isEmpty())
                                        continue;
                                    if (BaseOfferMTN.this.categories.get(i).getCode().equals(c.getString(c.getColumnIndex("CategoryType")))) {
                                        newCategory = BaseOfferMTN.this.categories.get(i);
                                        // Matched categories get the GoldenBar color, while the
                                        // shared group uses GoldenBar3, so the two stand apart in
                                        // the list.
                                        newCategory.setColor(BaseOfferMTN.this.context.getResources().getColor(R.color.GoldenBar));
                                    }
                                }
                                if (newCategory == null) {
                                    if (codedCat == null) {
                                        codedCat = new OfferCategory();
                                        // The shared group is created with code "100" the first
                                        // time a row fails to match.
                                        codedCat.setCode("100");
                                        codedCat.setName("غير مصنفه");
                                        codedCat.products = new ArrayList<>();
                                        codedCat.setColor(BaseOfferMTN.this.context.getResources().getColor(R.color.GoldenBar3));
                                    }
                                    newCategory = codedCat;
                                }
                                // Each product is built from the row's CategoryOID, OfferName,
                                // CategoryPrice and tooltip, together with the logo drawable.
                                Product product = new Product(
                                        c.getString(c.getColumnIndex("CategoryOID")),
                                        c.getString(c.getColumnIndex("OfferName")),
                                        c.getString(c.getColumnIndex("CategoryPrice")),
                                        toolTip, "", "", R.drawable.mtn_logo, true);
                                newCategory.products.add(product);
                            }
                            // The shared group is appended after all the built categories, so it
                            // shows last, and only when at least one row was unmatched.
                            if (codedCat != null)
                                BaseOfferMTN.this.categories.add(codedCat);
                        }

                        // The adapter is posted to the RecyclerView, so the view is touched on its
                        // own thread. It is built even when the cursor has no rows, and then shows
                        // the categories from the builder alone.
                        BaseOfferMTN.this.offersRecycler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    BaseOfferMTN.this.offersAdapter = new OfferAdapter((Activity) BaseOfferMTN.this.context, BaseOfferMTN.this.categories);
                                    BaseOfferMTN.this.offersRecycler.setLayoutManager(new LinearLayoutManager(BaseOfferMTN.this.context));
                                    // A pool size of 0 for view type 0 stops holders of that type
                                    // from being reused, so each row binds a fresh holder.
                                    BaseOfferMTN.this.offersRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
                                    BaseOfferMTN.this.offersRecycler.setAdapter(BaseOfferMTN.this.offersAdapter);
                                } catch (Exception e) {
                                    Log.v("RecycleExp", e.getMessage());
                                }
                            }
                        });
                        // The cursor can be closed right after posting because the posted runnable
                        // only reads the category list.
                        c.close();
                    } else {
                        // If the query still returns null after the retry, a missing-database
                        // toast is posted to the main looper.
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e22) {
                    Log.v("YouExp1", e22.getMessage());
                }
            }
        };
        thread.start();
    }

    /**
     * Builds two strings joined by the smstext_parser delimiter. The first holds the token key,
     * timestamp, "CheckPaymentPrice" and device info; the second holds service id, phone, price,
     * default-pay flag and offer id. They pass through startSmsConfirmation into a type-1
     * confirmation dialog.
     */
    private void requestPriceCheck() {
        try {
            String tk = context.getResources().getString(R.string.smstext_parser);
            String confirmed = defaultPayCheckBox.isChecked() ? "1" : "0";

            String data1 = WebAPIAsync.tokenKey + tk + WebAPIAsync.touchTimestamp() + tk + "CheckPaymentPrice" +
                    tk + Crypto.getDeviceInfo(context);

            String data2 = serviceId + tk + phoneNumber + tk + offerPrice + tk +
                    confirmed + tk + selectedOfferId;


            startSmsConfirmation(WebAPIAsync.deviceId, data1, data2);
        } catch (Exception e) {
            WebAPIAsync.showMessageDialog(this.context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
            e.printStackTrace();
        }
    }

    /**
     * The operation is "AddMTNOfferDefault" when the default-pay box is checked and "AddMTNOffer"
     * otherwise.
     */
    public void submitOffer() {
        String tk = context.getResources().getString(R.string.smstext_parser);
        String confirmed = defaultPayCheckBox.isChecked() ?"AddMTNOfferDefault":"AddMTNOffer";

        // Slots 2 and 3 hold the encrypted tokens and are filled only after both encryptions
        // succeed; a failure goes to the catch below.
        String session[] = {WebServiceClient.sessionId, "UserID" + ";" + WebAPIAsync.oid, "", ""};

        String data1 = WebAPIAsync.tokenKey + tk + WebAPIAsync.touchTimestamp() + tk + confirmed +
                tk + Crypto.getDeviceInfo(context);

        // The operation token carries phone, payment type, offer id, price and confirmed amount,
        // in that order.
        String data2 = phoneNumber + tk + paymentType + tk + selectedOfferId + tk +
                offerPrice + tk + confirmedAmount;
        try {
            session[2] =  "UserToken" + ";" + Crypto.encrypt(data1, WebAPIAsync.decryptKey);
            session[3] = "OperationToken" + ";" + Crypto.encrypt(data2, WebAPIAsync.decryptKey);
            this.requestTask = new WebAPIAsync(new WebListener() {
                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                }

                @Override
                public void onStart2(String name) {
                }

                @Override
                public void onResult(String response, String res) {
                    // The progress shown in openConfirmDialog is dismissed before the reply is
                    // read.
                    WebServiceClient.dismissProgress();
                    // The reply is split on the delimiter, and the first field is the status,
                    // compared without regard to case. With a delimiter D, "OKD1,234" sets the
                    // shared balance to "1,234" and newBalance to "1234".
                    String[] result = res.split(context.getResources().getString(R.string.smstext_parser));
                    if (result[0].toUpperCase().equals("OK") || result[0].toUpperCase().equals("HOLD")) {
                        WebAPIAsync.balance = result[1].toString();
                        newBalance = result[1].toString().replace(",", "");
                        // HOLD shows a pending message without the success sound, yet it still
                        // counts as success for the callback below.
                        if (result[0].toUpperCase().equals("HOLD"))
                            WebAPIAsync.showMessageDialog(context, "العملية قيد التنفيذ", context.getResources().getString(R.string.act_warning));
                        else {
                            MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.succ_op);
                            // The sound setting is read again from storage on every success, and
                            // the sound only plays when that setting is true.
                            WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
                            if (WebAPIAsync.soundEnabled)
                                mediaPlayer.start();
                            else
                                mediaPlayer.stop();
                            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.success_proc), context.getResources().getString(R.string.act_succes));
                        }
                        // Reports success with the comma-free balance for both OK and HOLD
                        // replies.
                        BaseOfferMTN.callback.onPaymentResult(true, newBalance);
                    } else {
                        // A failed reply with at least three fields is shown as "(field1):
                        // field2"; a shorter one gets the generic failure text.
                        if (result.length >= 3)
                            WebAPIAsync.showMessageDialog(context, "(" + result[1] + "): " + result[2], context.getResources().getString(R.string.act_fail));
                        else
                            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.fail_proc), context.getResources().getString(R.string.act_fail));
                        setPaymentEnabled(true, false);
                    }
                }
            });
            // The session id is stored as the shared action name before the task runs.
            WebAPIAsync.actionName = session[0];
            // The four-entry session array is passed as the task's parameters.
            this.requestTask.execute(session);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while encrypting or starting the task is shown in a warning dialog
            // with its own message.
            WebAPIAsync.showMessageDialog(this.context, e.getMessage(), this.context.getResources().getString(R.string.act_warning));
        }
    }
}
