/*
 * Builds a LinearLayout panel for buying, renewing and removing mobile offers for one subscriber
 * number. After initialize binds the views and the database, queryOffers asks the server for the
 * number's offers and fills the shared offerTable. buildOfferQuery and loadOfferList turn that
 * state into SQL over the local transactionCategories table, and loadOffers groups the rows on a
 * worker thread before posting them to the RecyclerView. Card clicks go through checkPayment or
 * removeSelected to confirmOffer, which opens YMDialog for pricing and payment or sends a removal
 * request. Many fields are static, so every instance shares the context, offer table, loan flags
 * and progress callback.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.CategoryListBuilder;
import app.model.OfferCategory;
import app.model.Product;
import app.model.Recharge;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import java.util.ArrayList;
import java.util.List;

public class BaseOfferYMB extends LinearLayout {
    /**
     * Static, so the constructor and initialize overwrite it for every instance. Resources,
     * dialogs and intents all go through it, and loadOffers casts it to Activity when it builds
     * the adapter, so it has to be an Activity context.
     */
    public static Context appContext;
    public View rootView;
    /**
     * Used as TransactionOID in every catalog query, as the first field of the CheckPaymentPrice
     * operation token, in Recharge.lookupPricing, as the TransId extra of YMDialog and inside the
     * SMS payment message.
     */
    String transactionId = "7";
    LinearLayout onlineLayout,offlineLayout,onlineOneXLayout;
    private RadioButton radio3g,radio1x,radioProgNum,radioRuimNum,radioPostpaid,radioPrepaid;
    private CheckBox payDefaultCheck,dataNumCheck ;
    private Button checkLoanButton, queryButton;
    /**
     * Cost confirmed in YMDialog (its realCost), set to "0.0" when that is empty. It is appended
     * as the last field of the add, renew and SMS payment messages.
     */
    private String operationAmount = "0";
    private boolean unusedFlag = false;
    /**
     * Numeric form of field 1 of the QueryOffer1 reply. A later QueryBalance reply is compared
     * with it to decide whether a loan is active, and a value under 104 on a prepaid line enables
     * the loan-check button.
     */
    private double currentBalanceValue = 0.0;
    /**
     * 1 for add, 2 for renew and 3 for remove. The card listener sets it before it calls
     * checkPayment or removeSelected, and checkPayment receives it as its mode.
     */
    private int actionType = 0;
    private int unusedCounter = 0;
    /**
     * Selects the branch in checkPayment: 12 and 13 are add with and without a loan, 22 and 23 are
     * renew with and without a loan. The value is kept between calls.
     */
    private int pricingCode = 0;
    private int unusedCode = 0;
    /**
     * Read by the DoPaymentResponse branch of queryOffers. renewPending chooses between a
     * follow-up add or renew request and a balance query, and defaultOfferPending chooses add over
     * renew. reset clears both.
     */
    private boolean defaultOfferPending = false;
    private boolean renewPending = false;
    /**
     * Static loan flag shared by every instance. updateLoanStatus and the QueryBalance reply set
     * it, and checkPayment combines it with loanChecked to choose the loan pricing codes.
     */
    public static boolean loanActive;

    /**
     * Loan amount added to the offer price when a loan applies. initialize replaces this default
     * with the PrepaidLoanAmount system parameter, and because the field is static the last value
     * read applies to every instance.
     */
    private static double loanAmount = 120;
    /**
     * Set once a server loan status has been applied by updateLoanStatus. checkPayment uses loan
     * pricing only when this flag and loanActive are both true.
     */
    private boolean loanChecked = false;
    private boolean unusedFlag2 = false;
    /**
     * UIM kind that selects a catalog query. The radios set "1" or "2", and buildOfferQuery
     * overwrites it with the database value of a held base offer.
     */
    private String uimType = "";
    String defaultSelection ="0";
    /**
     * Ids that isBaseOffer treats as base offers. When the number already holds one of them,
     * buildOfferQuery adds all of them to its NOT IN list, so no second base offer is listed.
     */
    String[] serviceCodes ={"A300007", "A300008", "A300009", "A300067"
            , "A300068", "A300069", "A300022", "A96004", "P300015"};
    /**
     * Inserted as a literal into every branch query as bundleFlag=lastBundleType, so such a query
     * returns rows only when the requested bundle equals this value. The QueryOffer1 reply sets it
     * to "1".
     */
    private String lastBundleType ="0";
    /**
     * Becomes true once a QueryOffer1 reply succeeds. Together with the QueryVal setting, it sends
     * checkPayment into the branch that also prices renewals and enforces the single-base-offer
     * rule.
     */
    Boolean hasDefault = false;
    /**
     * Field 6 of the QueryOffer1 reply. A value of "1" makes confirmOffer ask before paying, and
     * so does an amount already saved today for this number under tag 5.
     */
    private String serverStatus = "0";
    private String msisdn = "";
    /**
     * Holds field 1 (or field 9 of a QueryOffer1 reply) of the last successful reply. It is passed
     * to balanceIndicator.onSuccess when the success dialog opens.
     */
    private String operationId = "0";
    private String extraCode = "";
    /**
     * Amount typed in YMDialog, kept as text that may contain thousands commas. The commas are
     * stripped before every parse.
     */
    static String currentBalance;
    /**
     * Guards loadOfferList and queryOfferStatus. queryOfferStatus sets it after it starts a query,
     * the click handlers and reply paths clear it before loading again, and reset clears it.
     */
    public boolean busy = false;
    public boolean initialized = false;
    public String unusedText = "";
    Boolean gsmChecked = false,querying = false;
    Boolean loanPending = false, offerConfirmed = false;
    private NcDatabaseHelper database;
    private List<OfferCategory> offerGroups;
    /**
     * All columns of the row most recently read from the active-offer cursor in loadOffers, as
     * strings. removeSelected reads its fifth column to choose the warning text.
     */
    private String[] lastOfferRow;
    /**
     * Set after a successful removal so that the next QueryOffer1 reply drops selectedOfferId from
     * its offer list before parsing. It is cleared right after that parse.
     */
    private boolean offerRemoved;
    /**
     * Static state written by updateLoanStatus: 1 when there is no loan or the check failed, 2
     * when a loan is active.
     */
    public static int loanState;
    private String cachedSummary;
    /**
     * serviceType is the line type sent to the server and used as MobileType in queries; values
     * "0" to "3" come from the radios or from field 2 of the reply. bundleKind is the BundleType
     * filter, "1" by default and "3" after the 1x radio.
     */
    private String serviceType,bundleKind;
    /**
     * Each network method stores its new request here, replacing the previous reference.
     */
    private WebAPIAsync pendingRequest;
    private OfferAdapter offersAdapter = null;
    private RecyclerView offersList;
    /**
     * Static callback for loan colour and success events. updateLoanStatus, the QueryBalance
     * branch and showSuccess call it directly, so setBalanceIndicator has to run first.
     */
    private static ProgressCallback balanceIndicator;
    /**
     * Date line shown on a product card. It is filled for active offers from offerTable and
     * cleared before the catalog rows are read.
     */
    String activeDateText = "";
    /**
     * Passed into each Product: false for rows in the active-offer group and true for catalog
     * rows.
     */
    boolean rowHighlight = true;
    Boolean loanEnabled = true;
    Boolean isLoanActive = false;
    /**
     * Selection fields filled by the card listener in initialize. The add path sends
     * selectedOfferName and the renew and remove paths send selectedOfferId; after a card click
     * both hold the product code.
     */
    public String selectedOfferId;
    public  String selectedPrice;
    public  String selectedPriceAlt;
    public String selectedOfferName;
    public  String selectedOfferDesc;
    public  String selectedAmount;
    public String  selectedAmountAlt;

    private TextView titleLabel, titleLabelM, statusLabel, amountText, dataValueText;

    /**
     * Row of offerTable whose id the No answers in confirmOffer copy back into selectedOfferId.
     * reset is the only place that assigns it, and always to 0.
     */
    private int selectedIndex;
    /**
     * Static table of the offers the number holds, one row per offer: id, start date, end date and
     * a price column that loadOffers fills for matching rows. parseOfferTable rebuilds it from
     * each QueryOffer1 reply, and reset sets it to null.
     */
    public static String[][] offerTable ;

    /**
     * Static copy of the bundle argument given to initialize.
     */
    public static String bundleType;


    /**
     * Only inflates the layout and adds it as a child. The view fields stay null until initialize
     * looks them up, so initialize has to be called before any handler or request method runs.
     */
    public BaseOfferYMB(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.appContext = context;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With a null root, the layout's own layout_ attributes are not resolved against a parent
        // before addView attaches it.
        rootView = inflater.inflate(R.layout.activity_base_offer_ymb, null);
        addView(rootView);

    }

    /**
     * Builds the SQL that lists catalog offers the number can still buy. First it collects every
     * id in offers into a quoted, comma-separated NOT IN list, and adds all serviceCodes when a
     * base offer is held. Then serviceCode ("1" or "2") and uimType choose a branch query filtered
     * by bundleFlag. When no base offer is held, it falls through to a general query with no
     * exclusion list; any other serviceCode gives an empty string.
     */
    private String buildOfferQuery(String serviceCode, String[][] offers, String bundleFlag, boolean applyFlag) {
        // The offer_name resource is inserted as the name column and aliased to OfferName, the
        // alias that loadOffers reads.
        String offerName = this.appContext.getResources().getString(R.string.offer_name);
        offers[0][0].equals("0");
        String offerCode = "";
        boolean hasBaseOffer = false;
        boolean onActive = false;

        for (String[] categoryType : offers) {
            String categoryId = categoryType[0];
            if (isBaseOffer(categoryId)) {
                // When several base offers are held, each one overwrites uimType, so the last one
                // in the table decides the branch below.
                this.uimType = this.database.getUimType(categoryId);
                hasBaseOffer = true;
            }
            // sqlEscapeString wraps each id in single quotes and doubles any quote inside it.
            // Example: rows A300007 and X1 give 'A300007','X1', and because A300007 is a base
            // offer all nine serviceCodes are then appended.
            offerCode = offerCode + DatabaseUtils.sqlEscapeString(categoryId) + ",";
            if (!onActive) {
                onActive = isBaseOffer(categoryId);
            }
        }
        if (hasBaseOffer) {
            for (String offerGuid : this.serviceCodes) {
                offerCode = offerCode + DatabaseUtils.sqlEscapeString(offerGuid) + ",";
            }
        }
        // Removes the trailing comma so that the list fits inside NOT IN(...).
        offerCode = offerCode.endsWith(",")?
                offerCode.substring(0, offerCode.length() - 1):
                offerCode;
        StringBuilder queryBuilder = new StringBuilder();
        switch (serviceCode) {
            case "1":
                if (hasBaseOffer) {
                    switch (this.uimType) {
                        case "1":
                            // AND binds tighter than OR in SQL, so the bracketed MobileType test
                            // matches rows with this TransactionOID and MobileType 0, or any row
                            // whose MobileType equals serviceCode. UIM type 1 keeps main and
                            // non-main offers whose UIMType is 1 or 3.
                            queryBuilder.append("SELECT CategoryOID,").append(offerName).append(" as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,CategoryType,Description FROM transactionCategories ").append(
                                    "WHERE (TransactionOID=").append(this.transactionId).append(" AND MobileType=0 OR MobileType=").append(serviceCode).append(")  ").append(
                                    "AND BundleType=").append(bundleFlag).append(" ").append(
                                    "AND ((IsMainOffer=0 AND (UIMType=1 OR UIMType=3)) ").append(
                                    "OR (IsMainOffer=1 AND (UIMType=1 OR UIMType=3)))  ").append(
                                    "AND CategoryOID NOT IN(").append(offerCode).append(")  and ").append(bundleFlag).append("=").append(this.lastBundleType).append(
                                    " ORDER BY DesplayOrder");
                            break;
                        case "2":
                            // UIM type 2 keeps main offers of any UIMType, plus non-main offers
                            // with UIMType 2 or 3.
                            queryBuilder.append("SELECT CategoryOID,").append(offerName).append(" as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,CategoryType,Description FROM transactionCategories ").append(
                                    "WHERE (TransactionOID=").append(this.transactionId).append(" AND MobileType=0 OR MobileType=").append(serviceCode).append(") ").append(
                                    "AND BundleType=").append(bundleFlag).append(" ").append(
                                    "AND (((IsMainOffer=0 AND UIMType=3 ) OR (IsMainOffer=1 )) ").append(
                                    "OR (IsMainOffer=0 AND  UIMType=2) ) ").append(
                                    "AND CategoryOID NOT IN(").append(offerCode).append(") and ").append(bundleFlag).append("=").append(this.lastBundleType).append(
                                    "  ORDER BY DesplayOrder ");
                            break;
                        default:
                            // Any other UIM type keeps only offers with UIMType 0. This SELECT
                            // also returns a UIMType column before CategoryType.
                            queryBuilder.append("SELECT CategoryOID,").append(offerName).append(" as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,UIMType,CategoryType,Description FROM transactionCategories ").append(
                                    "WHERE (TransactionOID=").append(this.transactionId).append(" AND MobileType=0 OR MobileType=").append(serviceCode).append(") ").append(
                                    "AND BundleType=").append(bundleFlag).append(" ").append(
                                    "AND ((IsMainOffer=0 AND  UIMType=0 ) OR (IsMainOffer=1  and UIMType=0)) ").append(
                                    "AND CategoryOID NOT IN(").append(offerCode).append(") and ").append(bundleFlag).append("=").append(this.lastBundleType).append(
                                    "  ORDER BY DesplayOrder");
                            break;
                    }
                    return queryBuilder.toString();
                }
                break;
            case "2":
                if (hasBaseOffer) {
                    switch (this.uimType) {
                        case "0":
                            // For line type 2 with UIM type 0, bundle 2 is treated differently: a
                            // row passes if it is non-main with UIMType 3 or has BundleType 2, so
                            // BundleType is not required on every row.
                            if (bundleFlag.equals("2")) {
                                queryBuilder.append("SELECT CategoryOID,").append(offerName).append(" as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,CategoryType,Description FROM transactionCategories ").append(
                                        "WHERE (TransactionOID=").append(this.transactionId).append(" AND MobileType=0 OR MobileType=").append(serviceCode).append(")  ").append(
                                        "AND ((IsMainOffer=0 AND (UIMType=3)) or BundleType=").append(bundleFlag).append(")   ").append(
                                        "AND CategoryOID NOT IN(").append(offerCode).append(") and ").append(bundleFlag).append("=").append(this.lastBundleType).append(
                                        "  ORDER BY DesplayOrder ");
                            } else {
                                // Other bundles need non-main offers with UIMType 0 or 3 in the
                                // requested BundleType.
                                queryBuilder.append("SELECT CategoryOID,").append(offerName).append(" as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,CategoryType,Description FROM transactionCategories ").append(
                                        "WHERE (TransactionOID=").append(this.transactionId).append(" AND MobileType=0 OR MobileType=").append(serviceCode).append(")  ").append(
                                        "AND (((IsMainOffer=0 AND (UIMType=3 OR UIMType=0) ) )   AND BundleType=").append(bundleFlag).append(")   ").append(
                                        "AND CategoryOID NOT IN(").append(offerCode).append(") and ").append(bundleFlag).append("=").append(this.lastBundleType).append(
                                        " ORDER BY DesplayOrder ");
                            }
                            break;
                        case "1":
                            queryBuilder.append("SELECT CategoryOID,").append(offerName).append(" as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,CategoryType,Description FROM transactionCategories ").append(
                                    "WHERE (TransactionOID=").append(this.transactionId).append(" AND MobileType=0 OR MobileType=").append(serviceCode).append(")  ").append(
                                    "AND BundleType=").append(bundleFlag).append(" ").append(
                                    "AND ((IsMainOffer=0 AND (UIMType=1 OR UIMType=3)) ").append(
                                    "OR (IsMainOffer=1 AND (UIMType=1 OR UIMType=3)))  ").append(
                                    "AND CategoryOID NOT IN(").append(offerCode).append(")  and ").append(bundleFlag).append("=").append(this.lastBundleType).append(
                                    " ORDER BY DesplayOrder");
                            break;
                        case "2":
                            // Same filter as UIM type 2 under line type 1, written with the
                            // main-offer test last.
                            queryBuilder.append("SELECT CategoryOID,").append(offerName).append(" as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,CategoryType,Description FROM transactionCategories ").append(
                                    "WHERE (TransactionOID=").append(this.transactionId).append(" AND MobileType=0 OR MobileType=").append(serviceCode).append(") ").append(
                                    "AND BundleType=").append(bundleFlag).append(" ").append(
                                    "AND ((IsMainOffer=0 AND  UIMType=2) OR (IsMainOffer=0 AND UIMType=3) OR IsMainOffer=1 ) ").append(
                                    "AND CategoryOID NOT IN(").append(offerCode).append(") and ").append(bundleFlag).append("=").append(this.lastBundleType).append(
                                    "  ORDER BY DesplayOrder ");
                            break;
                        default:
                            queryBuilder.append("SELECT CategoryOID,").append(offerName).append(" as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,UIMType,CategoryType,Description FROM transactionCategories ").append(
                                    "WHERE (TransactionOID=").append(this.transactionId).append(" AND MobileType=0 OR MobileType=").append(serviceCode).append(") ").append(
                                    "AND BundleType=").append(bundleFlag).append(" ").append(
                                    "AND ((IsMainOffer=0 AND  UIMType=0 ) OR (IsMainOffer=1  and UIMType=0)) ").append(
                                    "AND CategoryOID NOT IN(").append(offerCode).append(") and ").append(bundleFlag).append("=").append(this.lastBundleType).append(
                                    "  ORDER BY DesplayOrder");
                            break;
                    }
                    return queryBuilder.toString();
                }
                break;
            default:
                return "";
        }

        // Reached only when none of the held offers is a base offer. It lists every main offer and
        // the non-main offers with UIMType 3 in the bundle, without the NOT IN list or the
        // lastBundleType check.
        queryBuilder.append("SELECT CategoryOID,").append(offerName).append(" as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,CategoryType,Description FROM transactionCategories ").append(
                "WHERE (TransactionOID=").append(this.transactionId).append(" AND MobileType=0 OR MobileType= ").append(serviceCode).append(")  ").append(
                "AND BundleType=").append(bundleFlag).append(" ").append(
                "AND ((IsMainOffer=1 ) OR (IsMainOffer=0 AND UIMType=3 ))  ").append(
                "ORDER BY DesplayOrder");
        return queryBuilder.toString();
    }

    /**
     * Shows a failure dialog and then re-enables the bundle radios and the loan button. A reply
     * split into three or more parts is shown as "(code): text" from parts 1 and 2; a shorter
     * reply shows message, the raw reply, unchanged.
     */
    private void handleError(String[] parts, String message) {
        if (parts.length > 2) {
            WebAPIAsync.showMessageDialog(appContext,
                    "(" + parts[1] + "): " + parts[2],
                    appContext.getResources().getString(R.string.act_fail));
        } else {
            WebAPIAsync.showMessageDialog(appContext, message,
                    appContext.getResources().getString(R.string.act_fail));
        }
        setControlsEnabled(true, true);
    }

    /**
     * Rejects null, empty, blank and "0" ids with a warning dialog. "0" is the id that
     * parseOfferTable stores when the server reports no offers.
     */
    private boolean validateOffer(String offer) {
        if (offer == null || offer.isEmpty() || offer.trim().equals("") || offer.equals("0")) {
            WebAPIAsync.showMessageDialog(appContext,
                    appContext.getResources().getString(R.string.act_wrong_offer),
                    appContext.getResources().getString(R.string.act_warning));
            return false;
        }
        return true;
    }


    /**
     * Checks msisdn and shows the wrong-phone warning when it fails. A number shorter than
     * loadMobileLength() fails at once. Otherwise it passes if it has exactly that length, starts
     * with 77, 97 or the two digits from loadYmNumber, and is not 777777777; a 10-digit number
     * starting with 97 also passes. Example with a mobile length of 9: 771234567 passes, while
     * 781234567 fails unless loadYmNumber returns 78.
     */
    private boolean validatePhone() {
        String phone = this.msisdn;
        if (!phone.isEmpty() && !phone.trim().equals("")) {
            if (phone.length() < WebServiceClient.loadMobileLength()) {
                WebAPIAsync.showMessageDialog(appContext,
                        appContext.getResources().getString(R.string.act_wrong_phone),
                        appContext.getResources().getString(R.string.act_warning));
                return false;
            }
            boolean validPrefix = (phone.substring(0, 2).equals("77")
                    || phone.startsWith("97")
                    || phone.substring(0, 2).equals(WebServiceClient.loadYmNumber()))
                    && phone.length() == WebServiceClient.loadMobileLength()
                    && !phone.equals("777777777");
            if (validPrefix || (phone.startsWith("97") && phone.length() == 10)) {
                return true;
            }
        }
        WebAPIAsync.showMessageDialog(appContext,
                appContext.getResources().getString(R.string.act_wrong_phone),
                appContext.getResources().getString(R.string.act_warning));
        return false;
    }

    /**
     * Exact, case-sensitive match against serviceCodes. A null id never matches, because equals is
     * called on the code.
     */
    private boolean isBaseOffer(String offerId) {
        for (String code : this.serviceCodes) {
            if (code.equals(offerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive search of the first column of offerTable. It returns false when the table
     * is null, as it is after reset.
     */
    private boolean isOfferInTable(String offerId) {
        String[][] table = this.offerTable;
        if (table != null) {
            for (String[] row : table) {
                if (row[0].toUpperCase().equals(offerId.toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }


    private static void onDefaultCheckClick(View v) {
    }

    private static void onLoanCheckClick(View v) {
    }

    /**
     * The 3G radio requests bundle "1". switchBundleType reloads only when the bundle actually
     * changes.
     */
    private void onRadio3gClick(View v) {
        switchBundleType("1");
    }

    /**
     * Prepaid maps to line type "0" when the data-number box is checked and to "2" otherwise. busy
     * is cleared so that a pending query does not make loadOfferList skip the load.
     */
    private void onPrepaidClick(View v) {
        this.serviceType = gsmChecked ? "0" : "2";
        this.radioPrepaid.setChecked(true);
        this.busy = false;
        loadOfferList();
    }

    /**
     * Postpaid maps to "3" with the data-number box checked and to "1" without it. busy is left as
     * it is, so while a status query is pending loadOfferList returns without loading.
     */
    private void onPostpaidClick(View v) {
        this.serviceType = gsmChecked ? "3" : "1";
        this.radioPostpaid.setChecked(true);
        loadOfferList();
    }

    /**
     * Selects UIM type 2 and shows the prepaid and postpaid radios, which initialize hides.
     */
    private void onProgNumClick(View v) {
        this.uimType = "2";
        this.radioProgNum.setChecked(true);
        this.radioPrepaid.setVisibility(View.VISIBLE); radioPostpaid.setVisibility(View.VISIBLE);
        radioProgNum.isChecked();
    }

    /**
     * Resets the selections to prepaid and UIM type 1, lists the local offers, then asks the
     * server. The order matters: loadOfferList runs while busy is false, and queryOfferStatus then
     * sets busy, so the reverse order would skip the local list.
     */
    private void onQueryClick(View v) {
        if (WebServiceClient.isActiveNetworkConnected(appContext)) {
            this.busy = false;
            this.offlineLayout.setVisibility(View.VISIBLE);
            this.serviceType = "2";
            this.uimType = "1";
            this.radioRuimNum.setChecked(true); this.radioPrepaid.setChecked(true);
            this.radioPrepaid.setVisibility(View.VISIBLE); radioPostpaid.setVisibility(View.VISIBLE);
            this.bundleKind = "1";
            loadOfferList();
            queryOfferStatus();
            queryButton.setEnabled(true);
        } else {
            WebAPIAsync.showMessageDialog(appContext,
                    appContext.getResources().getString(R.string.act_network_disconn_alert),
                    appContext.getResources().getString(R.string.act_fail));
        }

    }

    /**
     * Enables or disables the two bundle radios and the loan-check button together.
     */
    private void setControlsEnabled(boolean loadImmediately, boolean enabled) {
        this.radio1x.setEnabled(enabled);
        this.radio3g.setEnabled(enabled);
        this.checkLoanButton.setEnabled(enabled);
    }

    /**
     * Mirrors bundleKind in the radios: "1" checks 3G, and any other value checks 1x.
     */
    private void syncRadioSelection() {
        if (this.bundleKind.equals("1")) {
            this.radio3g.setChecked(true);
            this.radio1x.setChecked(false);
        } else {
            this.radio1x.setChecked(true);
            this.radio3g.setChecked(false);
        }
    }

    /**
     * Passes the tokens on to showYmDialog in pricing mode 1. token2 becomes the user token,
     * token3 the operation token, offerId the catalog id, token1 the request argument, and mode
     * the action that the dialog callback dispatches on.
     */
    private void startPayment(String token1, String token2, String token3,
                              int mode, String amount, String sendAmount, String offerId) {
        showYmDialog(1, token2, token3, amount, offerId, token1, mode);
    }

    /**
     * Sends a follow-up request after a payment: mode 1 adds the selected offer and mode 2 renews
     * it, each with a balance of "0". The controls stay disabled until a reply re-enables them.
     */
    private void runSmsRequest(String sequence, int mode) {
        WebAPIAsync.appContext = this.appContext;
        setControlsEnabled(false, false);
        switch (mode) {
            case 1:
                sendAddOffer(WebAPIAsync.deviceId, sequence, "0");
                break;
            case 2:
                renewOffer(WebAPIAsync.deviceId, sequence, "0");
                break;
        }
    }

    /**
     * Asks for confirmation, then starts the action. Mode 4 removes an offer through DialogHelper
     * and removeOffer using token1. Every other mode goes to startPayment, but first asks Yes or
     * No when serverStatus is "1" or an amount is already saved today for this number under tag 5.
     * Answering No copies offerTable[selectedIndex][0] back into selectedOfferId.
     */
    private void confirmOffer(String token1, String token2, String token3,
                              String offerId, int mode, String confirmMessage, String amount, double balance) {
        // checkPayment passes the total as amount and the offer price as balance. With loanAmount
        // 120 and price 300, code 12 gives amount 420.0, which exceeds 300, so sendAmount is
        // "120.0". Code 13 gives 300, which is not greater, so "0". Mode 7 gives "0.00", and mode
        // 5 always gives the loan amount. A removal passes "0" and 0, which gives "0".
        final String sendAmount = (mode != 5 && !(Double.parseDouble(amount) > balance))
                ? (mode == 7 ? "0.00" : "0")
                : String.valueOf(this.loanAmount);

        if (mode != 4) {
            // An empty result from getDailyAmount under tag 5, the tag that showSuccess stores for
            // adds and renewals, together with a serverStatus other than "1", lets the payment
            // start without the repeat prompt.
            if (!this.serverStatus.equals("1") && this.database.getDailyAmount(this.msisdn, "5", true).equals("")) {
                startPayment(token1, token2, token3, mode, amount, sendAmount, offerId);
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this.appContext, R.style.AlertDialogPrivate), 0);
                dialogBuilder.setTitle(appContext.getResources().getString(R.string.act_important_warning));
                dialogBuilder.setMessage(appContext.getResources().getString(R.string.lyt_doublcate_offer_alert) +
                        appContext.getResources().getString(R.string.act_qMark));
                dialogBuilder.setPositiveButton(appContext.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startPayment(token1, token2, token3, mode, amount, sendAmount, offerId);
                    }
                });
                dialogBuilder.setNegativeButton(appContext.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedOfferId = BaseOfferYMB.offerTable[selectedIndex][0];
                    }
                });
                dialogBuilder.create();
                // Not cancelable, so the user has to answer Yes or No.
                dialogBuilder.setCancelable(false);
                dialogBuilder.show();
            }
        } else {
            // The listener is registered before showDialog so that the answer reaches this
            // closure. Yes disables the controls, shows progress and sends the removal.
            DialogHelper.setConfirmListener(new ConfirmListener() {
                public void onConfirm(boolean confirmed) {
                    if (confirmed) {
                        WebAPIAsync.appContext = BaseOfferYMB.this.appContext;
                        setControlsEnabled(false, false);
                        WebServiceClient.showProgress(BaseOfferYMB.this.appContext);
                         if (mode == 4) {
                            removeOffer(WebAPIAsync.deviceId, token1);
                        }
                    } else {
                        selectedOfferId = offerTable[selectedIndex][0];
                    }
                }
            });
            DialogHelper.showDialog(appContext,
                    confirmMessage + appContext.getResources().getString(R.string.act_qMark),
                    appContext.getResources().getString(R.string.act_warning),
                    appContext.getResources().getString(R.string.act_yes),
                    appContext.getResources().getString(R.string.act_no));
        }
    }

    /**
     * Applies the server's loan field. "0" means the check failed: the button is hidden and a
     * fixed warning text is shown, and loanActive and loanChecked keep their values. "1" marks a
     * loan, turns the indicator red and shows the loan warning. "2" and any other value, including
     * the empty string that reset passes, mark no loan and turn it green. In these last two cases
     * the button is disabled and its text shows the result.
     */
    private void updateLoanStatus(String value) {
        switch (value) {
            case "0":
                this.loanState = 1;
                checkLoanButton.setVisibility(View.GONE);
                WebAPIAsync.showMessageDialog(appContext,
                        "هناك مشكلة في فحص السلفة \nيرجى التأكيد يدويا في حالة كان الرقم متسلف  ",
                        appContext.getResources().getString(R.string.act_warning));
                this.isLoanActive = false;
                return;
            case "1":
                this.loanActive = true;
                this.loanState = 2;
                this.isLoanActive = true;
                this.loanChecked = true;
                balanceIndicator.onProgress(getResources().getColor(R.color.red1_yem11));
                WebAPIAsync.showMessageDialog(appContext,
                        appContext.getResources().getString(R.string.act_loan_warning),
                        appContext.getResources().getString(R.string.act_warning));
                checkLoanButton.setText(appContext.getResources().getString(R.string.act_loan_warning));
                checkLoanButton.setBackground(appContext.getResources().getDrawable(R.drawable.border_row_title_transparent));
                checkLoanButton.setEnabled(false);
                return;
            case "2":
                this.loanState = 1;
                this.isLoanActive = false;
                break;
            default:
                this.isLoanActive = false;
                this.loanState = 1;
                break;
        }
        this.loanActive = false;
        this.loanChecked = true;
        balanceIndicator.onProgress(getResources().getColor(R.color.DarkGreen));
        checkLoanButton.setText(appContext.getResources().getString(R.string.act_no_loan_alert));
        checkLoanButton.setBackground(appContext.getResources().getDrawable(R.drawable.border_row_title_transparent));
        checkLoanButton.setEnabled(false);
    }

    /**
     * Static, so one callback serves every instance. It has to be set before any loan status or
     * success handling runs.
     */
    public static void setBalanceIndicator(ProgressCallback callback) {
        balanceIndicator = callback;
    }

    /**
     * Reloads only when the bundle changes, and the offers held in offerTable are excluded again
     * through buildOfferQuery.
     */
    private void switchBundleType(String bundleType) {
        if (!this.bundleKind.equals(bundleType)) {
            this.bundleKind = bundleType;
            loadOffers(buildOfferQuery(this.serviceType, this.offerTable, bundleType, false));
        }
    }


    private void showLoanAlert() {
        WebAPIAsync.showMessageDialog(appContext,
                appContext.getResources().getString(R.string.act_loan_alert),
                appContext.getResources().getString(R.string.act_fail));
    }
     /**
      * Parses the offer list of a QueryOffer1 reply into offerTable. Offers are separated by
      * commas and fields by '!'. Field 0 is the id; any later field longer than 8 characters is
      * cut to its first 8 and written with dashes, so 12345678901 becomes 1234-56-78, while
      * shorter fields are copied unchanged. Columns 1 and 2 default to "" and column 3 to "0". An
      * empty string leaves the previous table in place, and "0!0!0" gives one row of zeros.
      */
     private void parseOfferTable(String raw) {
        if (!raw.equals("")) {
            String[] fields = raw.split(",");
            // Each row has four columns; loadOffers fills the price column 3 later.
            this.offerTable = new String[fields.length][4];
            int index = 0;
            for (String part : fields) {
                String[] subParts = part.split("!");
                this.offerTable[index][1] = "";
                this.offerTable[index][2] = "";
                this.offerTable[index][3] = "0";
                for (int j = 0; j < subParts.length; j++) {
                    if (j > 0 && subParts[j].length() > 8) {
                        if (subParts[j].length() > 8) {
                            this.offerTable[index][j] =
                                    subParts[j].substring(0, 4) + "-" +
                                            subParts[j].substring(4, 6) + "-" +
                                            subParts[j].substring(6, 8);
                        } else {
                            this.offerTable[index][j] = (subParts[j] == null) ? "" : subParts[j];
                        }
                    } else {
                        this.offerTable[index][j] = subParts[j];
                    }
                }
                index++;
            }
        }
    }

    /**
     * Used when there is no network: opens YMDialog in pricing mode 2, without tokens and with
     * action 0.
     */
    private void startQuickPayment(String amount, String offerId) {
        showYmDialog(2, "", "", amount, offerId, "", 0);
    }


    /**
     * Reports a finished operation. It notifies balanceIndicator with operationId, plays the
     * success sound when the SoundVal setting is on, and shows a dialog whose first button
     * re-queries the number's offers. It also stores amount for this number under tag ("5" for add
     * or renew, "-5" for removal), which confirmOffer later reads to warn about a repeat purchase.
     */
    private void showSuccess(int action, String amount, String tag) {
        balanceIndicator.onSuccess(operationId);
        DialogHelper.setConfirmListener(new ConfirmListener() {
            public void onConfirm(boolean yes) {
                DialogHelper.showing = false;
                // Only the query button with action 1 clears busy and re-queries; every caller
                // here passes action 1.
                if (yes && action == 1) {
                    BaseOfferYMB.this.busy = false;
                    BaseOfferYMB.this.queryOfferStatus();
                }
            }
        });
        // The sound is prepared every time; when sound is off, stop is called instead of start.
        MediaPlayer mediaPlayer = MediaPlayer.create(appContext, R.raw.succ_op);
        WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
        if (WebAPIAsync.soundEnabled) {
            mediaPlayer.start();
        } else {
            mediaPlayer.stop();
        }
        DialogHelper.showDialog(appContext,
                appContext.getResources().getString(R.string.success_proc),
                appContext.getResources().getString(R.string.act_succes),
                appContext.getResources().getString(R.string.lyt_query_title),
                appContext.getResources().getString(R.string.act_ok));
        this.database.saveDailyTransaction(this.msisdn, tag, amount);
    }

    /**
     * Looks up the price through Recharge.lookupPricing, opens YMDialog with the number, step,
     * price and balance, and registers a listener for its result. Mode 1 sends the tokens and the
     * current loan flag; mode 2 sends neither. id is the catalog offer id, offerId is the request
     * argument forwarded to sendAddOffer or renewOffer, and action decides which of those runs.
     */
    public void showYmDialog(int mode, String userToken, String operToken,
                             String amount, String id, String offerId, int action) {
        String[] message = new String[0];
        Recharge.hasRate = false;

        switch (mode) {
            case 1:
                Recharge.hasLoan = isLoanActive;
                message = Recharge.lookupPricing(this.appContext, this.transactionId,
                        this.payDefaultCheck.isChecked() ? "1" : "0",
                        amount, userToken, operToken, id);
                break;
            case 2:
                message = Recharge.lookupPricing(this.appContext, this.transactionId,
                        this.payDefaultCheck.isChecked() ? "1" : "0",
                        amount, "", "", id);
                break;
        }

        // mode has to be 1 or 2, because otherwise message stays an empty array and reading its
        // first element throws.
        String step = message[0];
        String priceText = message[1];
        String balance = message[2];
        String[] data;

        if (priceText.equals("0") || priceText.equals("0.00")) {
            data = new String[]{this.msisdn, step, priceText, balance};
        } else {
            data = new String[]{this.msisdn, step, priceText, balance};
        }

        // The extras give YMDialog the loan option, the default-payment flag, the tokens and the
        // catalog id; bysms is always true.
        Intent intent = new Intent(this.appContext, YMDialog.class);
        intent.addFlags(268435456);
        intent.putExtra("message", data);
        intent.putExtra("IsLoan", this.loanEnabled);
        intent.putExtra("Loantxt", "اضافة مبلغ السلفة");
        intent.putExtra("isLoan", this.isLoanActive);
        intent.putExtra("TransId", this.transactionId);
        intent.putExtra("isDefault", this.payDefaultCheck.isChecked() ? "1" : "0");
        intent.putExtra("UserTok", userToken);
        intent.putExtra("operTok", operToken);
        intent.putExtra("CatID", id);
        intent.putExtra("ServiceName", this.appContext.getResources().getString(R.string.act_ymb_offers_tab));
        intent.putExtra("bysms", true);
        this.appContext.startActivity(intent);

        // Registered right after the dialog starts. A cancel re-enables the controls; a confirm
        // reads realCost, amount and smsOption back from YMDialog's static fields.
        YMDialog.setResultListener(new ConfirmListener() {
            public void onConfirm(boolean confirm) {
                if (!confirm) {
                    setControlsEnabled(false, true);
                } else {
                    WebAPIAsync.appContext = BaseOfferYMB.this.appContext;
                    setControlsEnabled(false, false);
                    operationAmount = YMDialog.realCost;

                    if (operationAmount.equals("") || operationAmount == null) {
                        operationAmount = "0.0";
                    }

                    currentBalance = YMDialog.amount;

                    // The typed amount has to be present and at most 15500 once commas are
                    // removed. For example, "15,000" passes, "16,000" gets a fixed over-limit
                    // message, and an empty amount gets a different fixed message.
                    boolean validAmount = currentBalance != null && !currentBalance.equals("") &&
                            !(Double.parseDouble(currentBalance.replace(",", "")) > 15500);

                    if (validAmount) {
                        // smsOption "1" pays by SMS. "2" pays online, but only when the typed
                        // amount is below WebAPIAsync.balance; otherwise no request is sent. Any
                        // other option shows the wrong-balance dialog.
                        if (YMDialog.smsOption.equals("1")) {
                            sendBalanceSms(currentBalance, id);
                        } else if (YMDialog.smsOption.equals("2")) {
                            double balanceValue = Double.parseDouble(currentBalance.replace(",", ""));
                            double actionValue = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));

                            if (balanceValue < actionValue) {
                                WebServiceClient.showProgress(appContext);

                                // With QueryVal on, action 1 or 3 adds and action 2, 5 or 7
                                // renews, while action 0 from the offline path sends nothing. With
                                // QueryVal off, the two labels are zeroed and an add is sent
                                // whatever the action is.
                                WebAPIAsync.busy = App.storage.getBoolean("QueryVal");

                                if (WebAPIAsync.busy) {
                                    switch (action) {
                                        case 1:
                                        case 3:
                                            sendAddOffer(WebAPIAsync.deviceId, offerId, currentBalance);
                                            break;
                                        case 2:
                                            renewOffer(WebAPIAsync.deviceId, offerId, currentBalance);
                                            break;
                                        case 5:
                                        case 7:
                                            renewPending = false;
                                            renewOffer(WebAPIAsync.deviceId, offerId, currentBalance);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    amountText.setText("0.0");
                                    dataValueText.setText("0.0");
                                    sendAddOffer(WebAPIAsync.deviceId, offerId, currentBalance);
                                }
                            }
                        } else {
                            WebAPIAsync.showMessageDialog(appContext,
                                    appContext.getResources().getString(R.string.act_wrong_balance),
                                    appContext.getResources().getString(R.string.act_fail));
                        }
                    } else {
                        String alertMsg;
                        if (currentBalance != null && !currentBalance.equals("")) {
                            alertMsg = "لا يمكنك تسديد مبلغ اكبر من (15,500)";
                        } else {
                            alertMsg = "يرجى ادخال قيمة الباقة المحددة ";
                        }

                        WebAPIAsync.showMessageDialog(appContext, alertMsg,
                                appContext.getResources().getString(R.string.act_fail));
                    }
                }
            }
        });
    }

    /**
     * Runs rawQuery once to check for rows. When there is no cursor or no row, it uses
     * buildOfferQuery for the current line and bundle instead. A worker thread then rebuilds
     * offerGroups from the CategoryListBuilder categories. When online, it adds an active-offer
     * group (code 101) at the front, files each catalog row under the group whose code equals its
     * CategoryType, and puts unmatched rows in a fallback group (code 100) at the end. The adapter
     * swap is posted to the UI thread.
     */
    protected void loadOffers(final String rawQuery) {
        try {
            Cursor cursor = this.database.runQuery(rawQuery);
            final CategoryListBuilder builder = new CategoryListBuilder();
            final String finalRawQuery = (cursor == null) ? buildOfferQuery(this.serviceType, this.offerTable, this.bundleKind, true) : cursor.getCount() <= 0 ? buildOfferQuery(this.serviceType, this.offerTable, this.bundleKind, true) : rawQuery;

            new Thread() {
                @SuppressLint("Range")
                public void run() {
                    String price;
                    String description;
                    Cursor cursor2;
                    OfferCategory offerCategory=null;

                    // Replaces the shared list with fresh base categories built for this
                    // transaction id.
                    offerGroups = builder.buildCategories("باقات يمن موبايل",BaseOfferYMB.this.transactionId);

                    // The loop makes a single pass with i equal to 1; active offers are read only
                    // while the network is connected.
                    for (int i = 1; i < 2; i++) {
                        if (i == 1 && WebServiceClient.isActiveNetworkConnected(appContext)) {
                            cursor2 = database.getCategoryOffers(BaseOfferYMB.this.offerTable);
                            if (cursor2!=null) {

                                if (cursor2.isClosed() == false) {
                                    if (cursor2.getCount() > 0) {
                                        while (cursor2.moveToNext()) {

                                            // A positive price is shown without commas, so 1,500
                                            // becomes 1500; zero or a negative price shows the
                                            // act_offer_free text.
                                            if (Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("CategoryPrice")).replace(",", "")) > 0) {
                                                price = String.valueOf(cursor2.getString(cursor2.getColumnIndex("CategoryPrice"))).replace(",", "");
                                            } else {
                                                price = appContext.getResources().getString(R.string.act_offer_free);
                                            }

                                            if (String.valueOf(cursor2.getString(cursor2.getColumnIndex("Description"))).trim().equals("")) {
                                                description = "";
                                            } else {
                                                description = String.valueOf(cursor2.getString(cursor2.getColumnIndex("Description"))).trim();
                                            }
                                            // Copies every column as text; BLOB columns are
                                            // decoded with the platform default charset.
                                            lastOfferRow = new String[cursor2.getColumnCount()];
                                            for (int j2 = 0; j2 < cursor2.getColumnCount(); ++j2) {
                                                if (cursor2.getType(j2) == Cursor.FIELD_TYPE_BLOB) {
                                                    byte[] array = cursor2.getBlob(j2);
                                                    lastOfferRow[j2] = new String(array);
                                                } else {
                                                    lastOfferRow[j2] = String.valueOf(cursor2.getString(j2));
                                                }
                                            }

                                            rowHighlight = false;
                                            if (offerCategory==null) {
                                                offerCategory = new OfferCategory();
                                                offerCategory.setCode("101");
                                                offerCategory.setName(appContext.getResources().getString(R.string.lyt_active_offer_row_title));
                                                offerCategory.products = new ArrayList<>();
                                                offerCategory.setColor(appContext.getResources().getColor(R.color.yemen_mobile));
                                            }

                                            // A held base offer gets price column "0" and only a
                                            // start-date line. Any other held offer gets the price
                                            // from column 2 of the row, plus both start and end
                                            // dates.
                                            if (isBaseOffer(lastOfferRow[0])) {
                                                int i2=0;
                                                for (String[] row: offerTable) {
                                                    if (row[0].toUpperCase().equals(lastOfferRow[0].toUpperCase())) {
                                                        offerTable[i2][3] = "0";
                                                        activeDateText = appContext.getResources().getString(R.string.lyt_active_date) + " " + row[1];
                                                        break;
                                                    }
                                                    i2=i2+1;
                                                }
                                            } else {
                                                int i2=0;
                                                for (String[] row: offerTable) {
                                                    if (row[0].toUpperCase().equals(lastOfferRow[0].toUpperCase())) {
                                                        offerTable[i2][3] = lastOfferRow[2].replace(",", "");
                                                        activeDateText = appContext.getResources().getString(R.string.lyt_active_date) + " " + row[1] + "\n" + appContext.getResources().getString(R.string.lyt_expire_date) + " " + row[2];
                                                        break;
                                                    }
                                                    i2=i2+1;
                                                }
                                            }

                                            Product product = new Product(cursor2.getString(cursor2.getColumnIndex("CategoryOID")), cursor2.getString(cursor2.getColumnIndex("OfferName")), price, description, activeDateText, cursor2.getString(cursor2.getColumnIndex("OfferRequiredBalance")), R.drawable.yemen_logo, rowHighlight);
                                            offerCategory.products.add(product);
                                        }
                                    }

                                    cursor2.close();
                                }
                            }
                        }
                    }

                    if (offerCategory != null) {
                        // The active group goes first so that it heads the list.
                        offerGroups.add(0,offerCategory);
                    }

                    cursor2 = BaseOfferYMB.this.database.runQuery(finalRawQuery);
                    if (cursor2 != null) {
                        if (!cursor2.isClosed()) {
                            // Catalog rows are highlighted and carry no date line.
                            rowHighlight = true;
                            activeDateText = "";
                            try {
                                if (cursor2.getCount() > 0) {

                                    OfferCategory tempCategory = null;
                                    while (cursor2.moveToNext()) {
                                        if (Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("CategoryPrice")).replace(",", "")) > 0.0) {
                                            price = String.valueOf(cursor2.getString(cursor2.getColumnIndex("CategoryPrice"))).replace(",", "");
                                        } else {
                                            price = appContext.getResources().getString(R.string.act_offer_free);
                                        }

                                        if (String.valueOf(cursor2.getString(cursor2.getColumnIndex("Description"))).trim().equals("")) {
                                            description = "";
                                        } else {
                                            description = String.valueOf(cursor2.getString(cursor2.getColumnIndex("Description"))).trim();
                                        }
                                        OfferCategory currentCategory =null;
                                        // Scans all groups for one whose code equals CategoryType;
                                        // if several match, the last one wins, and an empty
                                        // CategoryType never matches.
                                        for (int i = 0; i < offerGroups.size(); i++) {
                                            if (!cursor2.getString(cursor2.getColumnIndex("CategoryType")).equals("") &&
                                                    !cursor2.getString(cursor2.getColumnIndex("CategoryType")).isEmpty())
                                            {
                                                if  (offerGroups.get(i).getCode().equals(cursor2.getString(cursor2.getColumnIndex("CategoryType")))) {
                                                    currentCategory = offerGroups.get(i);
                                                    currentCategory.setColor(appContext.getResources().getColor(R.color.yemen_mobile));
                                                }
                                            }
                                        }
                                        // Rows with no matching group go into one fallback group,
                                        // created on first use and appended after all the others.
                                        if (currentCategory==null)
                                        {
                                            if (tempCategory == null) {
                                                tempCategory = new OfferCategory();
                                                tempCategory.setCode("100");
                                                tempCategory.setName("غير مصنفه");
                                                tempCategory.products = new ArrayList<>();
                                                tempCategory.setColor(appContext.getResources().getColor(R.color.yemen_mobile));
                                            }
                                            currentCategory = tempCategory;
                                        }

                                        Product product = new Product(cursor2.getString(cursor2.getColumnIndex("CategoryOID")),
                                                cursor2.getString(cursor2.getColumnIndex("OfferName")),
                                                price, description,activeDateText,
                                                cursor2.getString(cursor2.getColumnIndex("OfferRequiredBalance")),
                                                R.drawable.yemen_logo,
                                                rowHighlight);
                                        currentCategory.products.add(product);
                                    }

                                    if (tempCategory!=null) {
                                        offerGroups.add(tempCategory);
                                    }

                                }

                            } catch (Exception e) {
                                // A failure while reading catalog rows is logged, and the adapter
                                // is still posted with the groups built so far.
                                Log.v("YmExp1", e.getMessage());
                            }

                            // Views may only be changed on the UI thread, so the adapter swap is
                            // posted there.
                            offersList.post(new Runnable() {
                                public void run() {
                                    try {
                                        // Each reload sets a new adapter and a new layout manager;
                                        // the cast requires an Activity context.
                                        offersAdapter = new OfferAdapter((Activity)appContext, offerGroups);
                                        offersList.setLayoutManager(new LinearLayoutManager(appContext));
                                        // A pool size of zero for view type 0 stops recycled views
                                        // of that type from being kept.
                                        offersList.getRecycledViewPool().setMaxRecycledViews(0, 0);
                                        offersList.setAdapter(offersAdapter);

                                    } catch (Exception ex) {
                                        Log.v("RecycleExp", ex.getMessage());
                                    }
                                }
                            });

                        }
                    }
                }
            }.start();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Sends an add request for selectedOfferName. The encrypted user token holds tokenKey, a
     * timestamp, the operation name and device info; the name ends in Default when the
     * default-payment box is checked. The encrypted operation token holds the number, offer, line
     * type, amount and data labels, balance and operationAmount, all joined by the smstext_parser
     * separator. On an OK or HOLD reply, field 1 is stored as balance and operationId, and HOLD
     * shows a pending message while OK shows success. Any other reply goes to handleError.
     */
    public void sendAddOffer(String deviceId, String template, String balance) {
        String separator = appContext.getResources().getString(R.string.smstext_parser);
        Toast.makeText(appContext, balance, Toast.LENGTH_LONG).show();
        String operation = payDefaultCheck.isChecked() ? "AddYMOfferDefault" : "AddYMOffer";

        String userToken = WebAPIAsync.tokenKey + separator
                + WebAPIAsync.touchTimestamp() + separator
                + operation + separator
                + Crypto.getDeviceInfo(this.appContext);

        String operationToken = this.msisdn + separator
                + this.selectedOfferName + separator
                + this.serviceType + separator
                + this.amountText.getText().toString() + separator
                + this.dataValueText.getText().toString() + separator
                + balance + separator
                + this.operationAmount;

        // Element 0 is the action name, here the session id; the others are name;value pairs whose
        // tokens are filled in after encryption.
        String[] params = new String[]{
                WebServiceClient.sessionId,
                "UserID;" + WebAPIAsync.oid,
                "UserToken;" + "",
                "OperationToken;" + ""
        };

        try {
            params[2] = "UserToken;" + Crypto.encrypt(userToken, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(operationToken, WebAPIAsync.decryptKey);

            this.pendingRequest = new WebAPIAsync(new WebListener() {
                public void onResult(String action, String response) {

                    WebServiceClient.dismissProgress();

                    // String.split treats the separator resource as a regular expression.
                    String[] result = response.split(appContext.getResources().getString(R.string.smstext_parser));

                    if (result[0].toUpperCase().equals("OK") || result[0].toUpperCase().equals("HOLD")) {
                        WebAPIAsync.balance = result[1];
                        operationId = result[1];
                        if (result[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.showMessageDialog(appContext,
                                    "العملية قيد التنفيذ",
                                    appContext.getResources().getString(R.string.act_warning));
                        } else {
                            showSuccess(1, selectedAmount, "5");
                        }
                    } else {
                        handleError(result, response);
                    }
                }

                public void onStart2(String action) {

                }

                public void onCancel2() {

                    WebServiceClient.dismissProgress();

                    WebAPIAsync.showMessageDialog(appContext,
                            appContext.getResources().getString(R.string.act_sendsmsfail),
                            appContext.getResources().getString(R.string.act_fail));
                }
            });

            // actionName is a static shared by every request, so it is set immediately before
            // execute.
            WebAPIAsync.actionName = params[0];
            this.pendingRequest.execute(params);

        } catch (Exception ex) {
            // When encryption or setup throws, the exception message is shown and no request is
            // sent.
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(appContext, ex.getMessage(),
                    appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Sends a QueryBalance request. Its encrypted token holds tokenKey, a timestamp in place of
     * the *SEQUNCE* marker, the number, fixed fields, device info and serviceType.
     */
    public void sendBalanceQuery() {
        String separator = appContext.getResources().getString(R.string.smstext_parser);

        String request = WebAPIAsync.tokenKey + separator
                + "*SEQUNCE*"
                + separator + this.msisdn
                + separator + "005"
                + separator + "0"
                + separator + Crypto.getDeviceInfo(this.appContext)
                + separator + this.serviceType
                + separator + "0";

        String operationName = "QueryBalance";

        String[] params = new String[]{
                operationName,
                "UserID;" + WebAPIAsync.oid,
                "UserToken;" + ""
        };

        request = request.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));

        try {
            params[2] = "UserToken;" + Crypto.encrypt(request, WebAPIAsync.decryptKey);

            this.pendingRequest = new WebAPIAsync(new WebListener() {
                public void onResult(String action, String response) {
                }

                public void onStart2(String action) {
                }

                public void onCancel2() {
                }
            });

            WebAPIAsync.actionName = params[0];
            this.pendingRequest.execute(params);

        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(appContext, ex.getMessage(),
                    appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Starts the QueryOffer1 request for the template built by queryOfferStatus, with its
     * *SEQUNCE* marker replaced by the current timestamp. The listener dispatches on the reply's
     * action name, so it also handles QueryBalance, removal, payment and session-id replies. A
     * status field of OK or HOLD counts as success.
     */
    public void queryOffers(String deviceId, String template) {

        WebServiceClient.showProgress(appContext);

        String operationName = "QueryOffer1";

        String[] params = new String[]{
                operationName,
                "UserID;" + WebAPIAsync.oid,
                "UserToken;" + ""
        };

        String request = template.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));

        try {
            params[2] = "UserToken;" + Crypto.encrypt(request, WebAPIAsync.decryptKey);

            this.pendingRequest = new WebAPIAsync(new WebListener() {
                public void onResult(String action, String response) {

                    String separator = appContext.getResources().getString(R.string.smstext_parser);
                    String postpaidLabel = appContext.getResources().getString(R.string.act_serv_pstpid);
                    String prepaidLabel = appContext.getResources().getString(R.string.act_serv_prepid);

                    String[] result = response.split(separator);
                    String queryOffer1Response = "QueryOffer1Response".toUpperCase();
                    String _transactionResponse = (WebServiceClient.sessionId + "Response").toUpperCase();
                    String transactionResponse = (WebServiceClient.sessionId + "Response").toUpperCase();
                    String removeOfferResponse = "RemoveOfferResponse".toUpperCase();
                    String doPaymentResponse = "DoPaymentResponse".toUpperCase();
                    String checkLoanResponse = "QueryBalanceResponse".toUpperCase();


                    String inner1;
                    if (result[0].toUpperCase().equals("OK") || result[0].toUpperCase().equals("HOLD")) {
                        WebServiceClient.dismissProgress();

                        // Fields read from a QueryOffer1 reply: 1 balance, 2 line type, 3 offer
                        // list, 4 tested for emptiness, 5 postpaid amount, 6 serverStatus, 7
                        // extraCode, 8 loan status, 9 balance and operation id.
                        if (action.toUpperCase().equals(queryOffer1Response)) {
                            // A successful query switches to the online layout and sets
                            // hasDefault, so checkPayment uses its full branch.
                            BaseOfferYMB.this.onlineLayout.setVisibility(View.VISIBLE);
                            BaseOfferYMB.this.offlineLayout.setVisibility(View.GONE);
                            BaseOfferYMB.this.onlineOneXLayout.setVisibility(View.GONE);
                            BaseOfferYMB.this.checkLoanButton.setVisibility(View.VISIBLE);
                            BaseOfferYMB.this.hasDefault = true;
                            if (result.length > 9) {
                                WebAPIAsync.balance = result[9];
                                BaseOfferYMB.this.operationId = result[9];
                            }
                            BaseOfferYMB.this.serviceType = result[2];

                            String data = "0!0!0";
                            if (result.length >= 4) {
                                // After a removal, the removed id is taken out of the list
                                // wherever it sits. With B removed, A,B,C becomes A,C through the
                                // first replace. A list holding only B becomes empty, so the zero
                                // placeholder is parsed instead.
                                if (BaseOfferYMB.this.offerRemoved) {
                                    result[3] = result[3].replace("," + BaseOfferYMB.this.selectedOfferId, "");
                                    result[3] = result[3].replace(BaseOfferYMB.this.selectedOfferId + ",", "");
                                    result[3] = result[3].replace(BaseOfferYMB.this.selectedOfferId, "");
                                }
                                if (!result[3].equals("")) data = result[3];
                            }
                            BaseOfferYMB.this.parseOfferTable(data);
                            BaseOfferYMB.this.offerRemoved = false;

                            BaseOfferYMB.this.dataValueText.setText(result[1]);
                            BaseOfferYMB.this.currentBalanceValue = Double.parseDouble(result[1].replace(",", ""));
                            BaseOfferYMB.this.serviceType = result[2];
                            BaseOfferYMB.this.amountText.setText("0");

                            // Line type 1 shows the postpaid label and field 5, and type 2 shows
                            // the prepaid label. Any other type loads the local list when field 2
                            // is empty or 0, or when field 4 is empty.
                            if (BaseOfferYMB.this.serviceType.equals("1")) {
                                BaseOfferYMB.this.statusLabel.setText(postpaidLabel);
                                if (result.length > 5) {
                                    BaseOfferYMB.this.amountText.setText(result[5]);
                                }
                            } else if (BaseOfferYMB.this.serviceType.equals("2")) {
                                BaseOfferYMB.this.statusLabel.setText(prepaidLabel);
                            } else {
                                if (result[2].equals("") || result[2].trim().equals("0") || result[2] == null) {
                                    BaseOfferYMB.this.busy = false;
                                    BaseOfferYMB.this.loadOfferList();
                                } else if (result[4].equals("") || result[4] == null) {
                                    BaseOfferYMB.this.busy = false;
                                    BaseOfferYMB.this.loadOfferList();
                                }
                            }

                            BaseOfferYMB.this.cachedSummary = BaseOfferYMB.this.database.buildMainOfferClause(BaseOfferYMB.this.offerTable);
                            // bundleKind and lastBundleType both become "1", so the literal check
                            // in the branch queries reads 1=1, and syncRadioSelection checks the
                            // 3G radio.
                            BaseOfferYMB.this.bundleKind = "1";
                            BaseOfferYMB.this.lastBundleType = BaseOfferYMB.this.bundleKind;
                            if (BaseOfferYMB.this.bundleKind.equals("0")) {
                                BaseOfferYMB.this.bundleKind = (BaseOfferYMB.this.radio3g.isChecked() ? "2" : "1");
                                BaseOfferYMB.this.bundleKind = BaseOfferYMB.this.bundleKind.equals("0") ? "1" : BaseOfferYMB.this.bundleKind;
                            }

                            BaseOfferYMB.this.syncRadioSelection();
                            // With no line type or an empty field 4, the local catalog is listed.
                            // Otherwise the query excludes held offers and filters by line type
                            // and UIM type.
                            if (result[2].equals("") || result[2].trim().equals("0") || result[2] == null) {
                                BaseOfferYMB.this.busy = false;
                                BaseOfferYMB.this.loadOfferList();
                            } else if (result[4].equals("") || result[4] == null) {
                                BaseOfferYMB.this.busy = false;
                                BaseOfferYMB.this.loadOfferList();
                            } else {
                                BaseOfferYMB.this.loadOffers(
                                        BaseOfferYMB.this.buildOfferQuery(
                                                BaseOfferYMB.this.serviceType, BaseOfferYMB.this.offerTable, BaseOfferYMB.this.bundleKind, false));
                            }
                            setControlsEnabled(false, true);

                            if (result.length > 6) {
                                BaseOfferYMB.this.serverStatus = result[6];
                            }
                            if (result.length > 7) {
                                BaseOfferYMB.this.extraCode = result[7];
                            }
                            // Field 8 carries the loan status. Without it, the loan button is
                            // enabled only for a prepaid line (type 2) with a balance under 104.
                            if (result.length > 8) {
                                BaseOfferYMB.this.updateLoanStatus(result[8]);
                            } else {
                                if (BaseOfferYMB.this.currentBalanceValue < 104 && BaseOfferYMB.this.serviceType.equals("2")) {
                                    BaseOfferYMB.this.checkLoanButton.setEnabled(true);
                                } else {
                                    BaseOfferYMB.this.checkLoanButton.setEnabled(false);
                                }
                            }

                        } else if (action.toUpperCase().equals(checkLoanResponse)) {
                            WebServiceClient.dismissProgress();
                            double tmp = BaseOfferYMB.this.currentBalanceValue;
                            double tmp2 = Double.parseDouble(result[1].replace(",", ""));
                            if (tmp2 - tmp == 0.0) {
                                loanActive = true;
                                balanceIndicator.onProgress(getResources().getColor(R.color.red1_yem11));
                                WebAPIAsync.showMessageDialog(appContext,
                                        appContext.getResources().getString(R.string.act_loan_warning),
                                        appContext.getResources().getString(R.string.act_warning));
                            } else {
                                Toast.makeText(appContext,
                                        appContext.getResources().getString(R.string.act_no_loan_alert),
                                        Toast.LENGTH_LONG).show();
                                loanActive = false;
                                balanceIndicator.onProgress(getResources().getColor(R.color.DarkGreen));
                            }
                        } else if (action.toUpperCase().equals(_transactionResponse)) {
                            WebServiceClient.dismissProgress();
                            WebAPIAsync.balance = result[1];
                            operationId = result[1];

                            BaseOfferYMB.this.showSuccess(1, BaseOfferYMB.this.selectedAmount, "5");
                        } else if (action.toUpperCase().equals(transactionResponse)) {
                            WebServiceClient.dismissProgress();
                            WebAPIAsync.balance = result[1];
                            BaseOfferYMB.this.showSuccess(1, BaseOfferYMB.this.selectedPrice, "5");
                        } else if (action.toUpperCase().equals(removeOfferResponse)) {
                            WebServiceClient.dismissProgress();
                            BaseOfferYMB.this.offerRemoved = true;
                            BaseOfferYMB.this.showSuccess(1, BaseOfferYMB.this.selectedPrice, "-5");
                        } else if (action.toUpperCase().equals(doPaymentResponse)) {
                            WebAPIAsync.balance = result[1];
                            operationId = result[1];
                            if (!renewPending) {
                                String baseCategoriesinBundle = appContext.getResources().getString(R.string.smstext_parser);

                                if (defaultOfferPending) {
                                    String addOfferSequence = WebAPIAsync.tokenKey + baseCategoriesinBundle + "*SEQUNCE*"
                                            + baseCategoriesinBundle + msisdn
                                            + baseCategoriesinBundle + selectedOfferName
                                            + baseCategoriesinBundle + Crypto.getDeviceInfo(appContext);
                                    runSmsRequest(addOfferSequence, 1);
                                    defaultOfferPending = false;
                                } else {
                                    String renewSequence = WebAPIAsync.tokenKey + baseCategoriesinBundle + "*SEQUNCE*"
                                            + baseCategoriesinBundle + msisdn
                                            + baseCategoriesinBundle + selectedOfferId
                                            + baseCategoriesinBundle + Crypto.getDeviceInfo(appContext);
                                    runSmsRequest(renewSequence, 2);
                                }

                                dataValueText.setText(result[1]);
                                return;
                            }
                            renewPending = false;
                            sendBalanceQuery();
                        }
                    } else {
                        // On failure with three or more fields, the dialog shows "(code): text". A
                        // QueryOffer1 failure whose code contains 820845 shows a fixed resource
                        // message instead. Shorter replies show the loan alert, or the raw reply
                        // for QueryOffer1. In every failure case the controls are enabled again.
                        WebServiceClient.dismissProgress();
                        if (result.length >= 3) {
                            if (!action.toUpperCase().equals(queryOffer1Response)) {
                                inner1 = "(" + result[1] + "): " + result[2];
                                WebAPIAsync.showMessageDialog(appContext, inner1, appContext.getResources().getString(R.string.act_fail));
                            } else if (result[1].contains("820845")) {
                                WebAPIAsync.showMessageDialog(appContext,
                                        appContext.getResources().getString(R.string.act_active_faild1),
                                        appContext.getResources().getString(R.string.act_fail));
                            } else {
                                inner1 = "(" + result[1] + "): " + result[2];
                                WebAPIAsync.showMessageDialog(appContext, inner1, appContext.getResources().getString(R.string.act_fail));
                            }
                        } else if (!action.toUpperCase().equals(queryOffer1Response)) {
                            BaseOfferYMB.this.showLoanAlert();
                        } else {
                            WebAPIAsync.showMessageDialog(appContext, response,
                                    appContext.getResources().getString(R.string.act_fail));
                        }

                        BaseOfferYMB.this.setControlsEnabled(true, true);
                    }
                }

                public void onStart2(String action) {
                }

                // A cancelled request hides the progress and shows the send-failure dialog.
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(appContext,
                            appContext.getResources().getString(R.string.act_sendsmsfail),
                            appContext.getResources().getString(R.string.act_fail));
                }
            });

            WebAPIAsync.actionName = params[0];
            this.pendingRequest.execute(params);

        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(appContext, ex.getMessage(),
                    appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Sends a RemoveOffer request. offerId holds the whole token built by removeSelected; its
     * *SEQUNCE* marker is replaced by the timestamp before encryption. An OK or HOLD reply sets
     * offerRemoved and shows success with tag "-5"; other replies go to handleError.
     */
    public void removeOffer(String userId, String offerId) {
        String operationType = "RemoveOffer";

        String[] params = new String[]{
                operationType,
                "UserID;" + WebAPIAsync.oid,
                "UserToken;" + ""
        };

        offerId = offerId.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            params[2] = "UserToken;" + Crypto.encrypt(offerId, WebAPIAsync.decryptKey);

            this.pendingRequest = new WebAPIAsync(new WebListener() {
                public void onResult(String action, String response) {

                    WebServiceClient.dismissProgress();
                    String[] result = response.split(appContext.getResources().getString(R.string.smstext_parser));

                    if (result[0].toUpperCase().equals("OK") || result[0].toUpperCase().equals("HOLD")) {
                        offerRemoved = true;
                        showSuccess(1, selectedPrice, "-5");
                    } else {
                        handleError(result, response);
                    }
                }

                public void onStart2(String action) {
                }

                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(appContext,
                            appContext.getResources().getString(R.string.act_sendsmsfail),
                            appContext.getResources().getString(R.string.act_fail));
                }
            });

            WebAPIAsync.actionName = params[0];
            this.pendingRequest.execute(params);

        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(appContext, ex.getMessage(),
                    appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Same request shape as sendAddOffer, but for renewing selectedOfferId, with a Renew operation
     * name and extra in the balance position. HOLD shows the pending message and OK the success
     * dialog.
     */
    public void renewOffer(String deviceId, String offerId, String extra) {
        String separator = appContext.getResources().getString(R.string.smstext_parser);
        String operation = payDefaultCheck.isChecked() ? "RenewYMOfferDefault" : "RenewYMOffer";

        String userToken = WebAPIAsync.tokenKey + separator
                + WebAPIAsync.touchTimestamp() + separator
                + operation + separator
                + Crypto.getDeviceInfo(this.appContext);

        String operationToken = this.msisdn + separator
                + this.selectedOfferId + separator
                + this.serviceType + separator
                + this.amountText.getText().toString()
                + separator + this.dataValueText.getText().toString()
                + separator + extra
                + separator + this.operationAmount;

        String[] params = new String[]{
                WebServiceClient.sessionId,
                "UserID;" + WebAPIAsync.oid,
                "UserToken;" + "",
                "OperationToken;" + ""
        };

        try {
            params[2] = "UserToken;" + Crypto.encrypt(userToken, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(operationToken, WebAPIAsync.decryptKey);

            this.pendingRequest = new WebAPIAsync(new WebListener() {
                public void onResult(String action, String response) {

                    WebServiceClient.dismissProgress();
                    String[] result = response.split(appContext.getResources().getString(R.string.smstext_parser));

                    if (result[0].toUpperCase().equals("OK") || result[0].toUpperCase().equals("HOLD")) {
                        WebAPIAsync.balance = result[1];
                        operationId = result[1];
                        if (result[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.showMessageDialog(appContext,
                                    "العملية قيد التنفيذ",
                                    appContext.getResources().getString(R.string.act_warning));
                        } else {
                            showSuccess(1, selectedAmount, "5");
                        }
                    } else {
                        handleError(result, response);
                    }
                }

                public void onStart2(String action) {
                }

                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(appContext,
                            appContext.getResources().getString(R.string.act_sendsmsfail),
                            appContext.getResources().getString(R.string.act_fail));
                }
            });

            WebAPIAsync.actionName = params[0];
            this.pendingRequest.execute(params);

        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(appContext, ex.getMessage(),
                    appContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Binds the panel to a number: it stores the context, number and bundle, takes the shared
     * database, looks up every view and wires the listeners. It reads the QueryVal and
     * PrepaidLoanAmount settings. Then, for a number of mobile length or a 10-digit number
     * starting with 97, it either starts the server query or falls back to the offline layout.
     */
    public void initialize(Context context, String phoneNumber, String bundle) {
        appContext = context;
        this.msisdn = phoneNumber;
        bundleType = bundle;
        this.initialized = true;
        this.database = WebServiceClient.database;
        this.offerGroups = new ArrayList<>();
        this.offersList = (RecyclerView) findViewById(R.id.ym_recyclerview);
        this.dataValueText = (TextView) findViewById(R.id.lbl_data2);
        this.statusLabel = (TextView) findViewById(R.id.lbl_data3);
        this.titleLabel = (TextView) findViewById(R.id.lbl_title2);
        this.amountText = (TextView) findViewById(R.id.lbl_datam);
        this.titleLabelM = (TextView) findViewById(R.id.lbl_titlem);
        this.onlineLayout = (LinearLayout) findViewById(R.id.Online);
        this.offlineLayout = (LinearLayout) findViewById(R.id.offline);
        this.queryButton = (Button) findViewById(R.id.Btn_query);
        this.onlineOneXLayout = (LinearLayout) findViewById(R.id.g1x);
        this.checkLoanButton = (Button) findViewById(R.id.btn_checkloan);
        this.radio3g = (RadioButton) findViewById(R.id.rdo3g);
        this.radio1x = (RadioButton) findViewById(R.id.rdo1x);
        this.radioPrepaid = (RadioButton) findViewById(R.id.rdo_prepid);
        this.radioPostpaid = (RadioButton) findViewById(R.id.rdo_pstpid);
        this.radioRuimNum = (RadioButton) findViewById(R.id.rdo_ruim_num);
        this.radioProgNum = (RadioButton) findViewById(R.id.rdo_prog_num);
        this.dataNumCheck = (CheckBox) findViewById(R.id.rdo_data_num);
        this.payDefaultCheck = (CheckBox) findViewById(R.id.chk_pay_default);
        // The request builders read the default-payment box's state directly through isChecked.
        this.payDefaultCheck.setOnClickListener(view -> onDefaultCheckClick(view));
        this.checkLoanButton.setOnClickListener(view -> onLoanCheckClick(view));
        this.radio3g.setOnClickListener(view -> onRadio3gClick(view));
        // The 1x radio requests bundle "3".
        this.radio1x.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BaseOfferYMB.this.switchBundleType("3");
            }
        });
        // Prepaid and postpaid stay hidden until a UIM type is chosen.
        this.radioPrepaid.setVisibility(View.GONE);
        this.radioPostpaid.setVisibility(View.GONE);
        this.radioPrepaid.setOnClickListener(view -> onPrepaidClick(view));
        this.radioPostpaid.setOnClickListener(view -> onPostpaidClick(view));
        // This radio selects UIM type 1 and shows the line-type radios.
        this.radioRuimNum.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BaseOfferYMB.this.uimType = "1";
                BaseOfferYMB.this.radioRuimNum.setChecked(true);
                BaseOfferYMB.this.radioPrepaid.setVisibility(View.VISIBLE);
                BaseOfferYMB.this.radioPostpaid.setVisibility(View.VISIBLE);
            }
        });
        this.radioProgNum.setOnClickListener(view -> onProgNumClick(view));
        // Toggling the data-number box clears both line-type radios, so the next prepaid or
        // postpaid click maps the line type with the new box state.
        this.dataNumCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                BaseOfferYMB.this.gsmChecked = checked;
                BaseOfferYMB.this.radioPostpaid.setChecked(false);
                BaseOfferYMB.this.radioPrepaid.setChecked(false);
            }
        });
        // WebAPIAsync.busy is a shared static set from the QueryVal setting; below, it decides
        // whether the server query starts on its own.
        WebAPIAsync.busy = App.storage.getBoolean("QueryVal");
        this.queryButton.setOnClickListener(view -> onQueryClick(view));
        // Disables the bundle radios and the loan button until a query reply enables them again.
        setControlsEnabled(true, false);
        // getSysParamOr is given "120" as its fallback, and the result is parsed as a double.
        loanAmount = Double.parseDouble(this.database.getSysParamOr("PrepaidLoanAmount", "120"));

        if (this.msisdn.length() == WebServiceClient.loadMobileLength()
                || this.msisdn.startsWith("97") && this.msisdn.length() == 10) {
            // set when the offer query was started or the low-balance alert was shown
            boolean handled = false;
            // Worked cases: balance 50, online, with QueryVal on starts the query. Balance 50,
            // online, with QueryVal off fills in prepaid and UIM type 1 but falls through to the
            // offline layout. Balance 5 online shows the wrong-balance dialog. Offline, any
            // balance gets the offline layout.
            if (Double.parseDouble(WebAPIAsync.balance.replace(",", "")) >= 10.0) {
                if (WebServiceClient.isActiveNetworkConnected(appContext)) {
                    this.offlineLayout.setVisibility(View.VISIBLE);
                    this.serviceType = "2";
                    this.uimType = "1";
                    this.radioRuimNum.setChecked(true);
                    this.radioPrepaid.setChecked(true);
                    this.radioPrepaid.setVisibility(View.VISIBLE);
                    this.radioPostpaid.setVisibility(View.VISIBLE);
                    this.busy = false;
                    this.hasDefault = false;
                    this.bundleKind = "1";
                    if (WebAPIAsync.busy) {
                        queryOfferStatus();
                        handled = true;
                    }
                }
            } else if (WebServiceClient.isActiveNetworkConnected(appContext)) {
                WebAPIAsync.showMessageDialog(appContext,
                        appContext.getResources().getString(R.string.act_wrong_balance),
                        appContext.getResources().getString(R.string.act_fail));
                handled = true;
            }
            if (!handled) {
                this.onlineLayout.setVisibility(View.GONE);
                this.offlineLayout.setVisibility(View.VISIBLE);
                this.onlineOneXLayout.setVisibility(View.GONE);
                this.checkLoanButton.setVisibility(View.GONE);
                this.bundleKind = "1";
            }
        }

        // Card events from the adapter arrive here with the group and item positions in
        // offerGroups.
        ClickListenerRegistry.setListener(new ClickListenerRegistry.ItemClickListener() {
            public void onCardClick(int position, int groupPosition) {
                try {
                    // Add: selectedOfferName and selectedOfferId both get the product code. The
                    // amount fields use getOperatorCode and the alternative fields use
                    // getPriceText, both without commas; the alternatives fall back to
                    // getOperatorCode when both are blank. An amount above WebAPIAsync.balance is
                    // refused before checkPayment.
                    Product product = (Product) offerGroups.get(groupPosition).getProducts().get(position);
                    selectedOfferName = product.getCode();
                    selectedOfferDesc = product.getDescription().trim();
                    selectedAmount = product.getOperatorCode().replace(",", "");
                    selectedOfferId = product.getCode();
                    selectedPrice = product.getOperatorCode().replace(",", "");
                    selectedAmountAlt = product.getPriceText().replace(",", "");
                    selectedPriceAlt = product.getPriceText().replace(",", "");
                    if (selectedAmountAlt.trim().equals("") && selectedPriceAlt.trim().equals("")) {
                        selectedAmountAlt = product.getOperatorCode().replace(",", "");
                        selectedPriceAlt = product.getOperatorCode().replace(",", "");
                    }
                    actionType = 1;
                    if (Double.parseDouble(selectedAmount) > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                        WebAPIAsync.showMessageDialog(appContext,
                                appContext.getResources().getString(R.string.act_wrong_balance),
                                appContext.getResources().getString(R.string.act_fail));
                    } else {
                        checkPayment(actionType, selectedOfferName, selectedAmount, selectedAmountAlt);
                    }
                } catch (Exception ex) {
                    // A non-numeric amount or a stale position throws here, and the exception is
                    // only logged.
                    Log.v("CardExp", ex.getMessage());
                }
            }

            // A renewal goes ahead only for offers present in offerTable; for any other offer the
            // click has no effect.
            public void onRenewClick(int position, int groupPosition) {
                try {
                    Product product = (Product) offerGroups.get(groupPosition).getProducts().get(position);
                    selectedOfferId = product.getCode();
                    selectedPrice = product.getOperatorCode().replace(",", "");
                    selectedPriceAlt = product.getPriceText().replace(",", "");
                    if (selectedPriceAlt.trim().equals("")) {
                        selectedPriceAlt = product.getOperatorCode().replace(",", "");
                    }
                    actionType = 2;
                    if (Double.parseDouble(selectedPrice) > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                        WebAPIAsync.showMessageDialog(appContext,
                                appContext.getResources().getString(R.string.act_wrong_balance),
                                appContext.getResources().getString(R.string.act_fail));
                    } else if (isOfferInTable(selectedOfferId)) {
                        checkPayment(actionType, selectedOfferId, selectedPrice, selectedPriceAlt);
                    }
                } catch (Exception ex) {
                    Log.v("renewExp", ex.getMessage());
                }
            }

            // Remove stores the selection and hands over to removeSelected; no balance check is
            // made.
            public void onRemoveClick(int position, int groupPosition) {
                try {
                    actionType = 3;
                    Product product = (Product) offerGroups.get(groupPosition).getProducts().get(position);
                    selectedOfferId = product.getCode();
                    selectedPrice = product.getOperatorCode().replace(",", "");
                    selectedPriceAlt = product.getPriceText().replace(",", "");
                    removeSelected();
                } catch (Exception ex) {
                    Log.v("RemoveExp", ex.getMessage());
                }
            }
        });
    }

    /**
     * Lists the local catalog for the chosen line type in bundle 1, without server data. It does
     * nothing while busy or when validatePhone fails, which shows its own dialog. A checked
     * data-number box selects the query for non-main offers with UIMType 0 or 3. Otherwise it
     * lists non-main offers with UIMType 2 or 3 and main offers with UIMType 1. Neither query
     * excludes held offers.
     */
    public void loadOfferList() {
        if (this.busy) {
        } else if (!validatePhone()) {
        } else {
            try {
                this.querying = true;
                this.onlineLayout.setVisibility(View.GONE);
                this.offlineLayout.setVisibility(View.VISIBLE);
                this.onlineOneXLayout.setVisibility(View.GONE);
                this.checkLoanButton.setVisibility(View.GONE);
                this.bundleKind = "1";

                String offerName = this.appContext.getResources().getString(R.string.offer_name);

                // serviceType is inserted directly as MobileType; because AND binds before OR,
                // rows match this TransactionOID with MobileType 0, or MobileType equal to
                // serviceType.
                String query = "SELECT DISTINCT CategoryOID," + offerName + " as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,CategoryType,Description FROM transactionCategories WHERE ( TransactionOID=" + this.transactionId + " AND MobileType=0 OR MobileType= " + this.serviceType + ")  AND BundleType=" + this.bundleKind + " AND ((IsMainOffer=0 AND  UIMType=2) OR (IsMainOffer=0 AND UIMType=3) OR (IsMainOffer=1 AND UIMType=1))  ORDER BY DesplayOrder ";
                String query2 = "SELECT CategoryOID," + offerName + " as OfferName,CategoryPrice,OfferRequiredBalance,BundleType,CategoryType,Description FROM transactionCategories WHERE ( TransactionOID=" + this.transactionId + " AND MobileType=0 OR MobileType= " + this.serviceType + ")  AND BundleType=" + this.bundleKind + " AND ((IsMainOffer=0 AND UIMType=0) OR (IsMainOffer=0 AND UIMType=3 )) ORDER BY DesplayOrder";

                if (this.dataNumCheck.isChecked()) {
                    loadOffers(query2);
                } else {
                    loadOffers(query);
                }

            } catch (Exception ex) {
                // Any failure while preparing the list shows the send-failure dialog.
                WebAPIAsync.showMessageDialog(appContext,
                        appContext.getResources().getString(R.string.act_sendsmsfail),
                        appContext.getResources().getString(R.string.act_fail));
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears the panel for a new number. updateLoanStatus("") runs first and takes the no-loan
     * path, so balanceIndicator gets the green colour and the loan button is disabled; the
     * loanChecked it sets to true is set back to false further down. Selections, labels, flags and
     * the shared offerTable are then cleared. msisdn becomes empty, so queries fail validatePhone
     * until initialize runs again.
     */
    public void reset() {
        updateLoanStatus("");
        this.serverStatus = "0";
        setControlsEnabled(true, false);
        this.msisdn = "";
        this.dataValueText.setText("");
        this.statusLabel.setText("");
        this.amountText.setText("");
        this.extraCode = "";
        this.initialized = false;
        this.busy = false;
        this.offerTable = null;
        this.selectedOfferId = "";
        this.selectedPrice = "";
        this.selectedPriceAlt = "";
        this.selectedOfferName = "";
        this.selectedOfferDesc = "";
        this.selectedAmount = "";
        this.selectedAmountAlt = "";
        this.defaultSelection = "0";
        this.payDefaultCheck.setChecked(false);
        this.serviceType = "0";
        this.bundleKind = "1";
        DialogHelper.showing = false;
        this.uimType = "";
        this.defaultOfferPending = false;
        this.renewPending = false;
        this.loanChecked = false;
        this.radioPostpaid.setChecked(false); radioPrepaid.setChecked(false);
        this.radioRuimNum.setChecked(false); radioProgNum.setChecked(false);
        this.dataNumCheck.setChecked(false);
        this.loanActive = false;
        this.loanPending = false;
        this.radio3g.setChecked(false); this.radio1x.setChecked(false);

        this.selectedIndex = 0;
        this.lastOfferRow = null;
        this.offerRemoved = false;

        // The group list and the RecyclerView children are cleared directly; no new adapter is set
        // here.
        this.offerGroups.clear();
        this.offersList.removeAllViews();
        this.offersList.startLayoutAnimation();

    }

    /**
     * Pays by SMS instead of over the network. The plain message holds tokenKey, a timestamp, the
     * default flag, transactionId, number, offer id, line type, two zeros, the typed balance and
     * operationAmount. It is encrypted, prefixed with the stored OID and placed as the body of an
     * SMS to the stored PHONENUM. The messaging app opens with it, and the user sends it from
     * there.
     */
    public void sendBalanceSms(String balance, String id) {
        try {
            String separator = appContext.getResources().getString(R.string.smstext_parser);
            String oid = App.storage.get("OID");
            String phoneNumber = App.storage.get("PHONENUM");

            String msg = WebAPIAsync.tokenKey + separator
                    + WebAPIAsync.touchTimestamp() + separator
                    + (this.payDefaultCheck.isChecked() ? "1" : "0") + separator
                    + this.transactionId + separator
                    + this.msisdn + separator
                    + id + separator
                    + this.serviceType + separator
                    + "0" + separator + "0"
                    + separator + balance
                    + separator + this.operationAmount;

            Toast.makeText(appContext, balance, Toast.LENGTH_LONG).show();

            msg = oid + separator + Crypto.encrypt(msg, WebAPIAsync.decryptKey);

            Uri uri = Uri.parse("smsto:" + phoneNumber);

            // From API 19 the intent goes to the default SMS app when one is reported; on older
            // versions the system chooses.
            if (Build.VERSION.SDK_INT >= 19) {
                String pkg = Telephony.Sms.getDefaultSmsPackage(appContext);
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                intent.putExtra("sms_body", msg);
                if (pkg != null) {
                    intent.setPackage(pkg);
                }
                appContext.startActivity(intent);
                return;
            }

            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.putExtra("sms_body", msg);
            appContext.startActivity(intent);

        } catch (Exception ex) {
        }
    }

    /**
     * Checks the balance for an add or a renewal and prepares CheckPaymentPrice tokens before
     * confirmOffer. Offline, it goes straight to startQuickPayment. When QueryVal is on and a
     * query has succeeded, the pricing code follows the mode and loan state, and adding a base
     * offer is refused when one is already held. Otherwise only the add codes 12 and 13 are set,
     * for modes 1 and 2. Loan codes require price plus loanAmount to fit the balance and send that
     * total; the other codes require the price alone.
     */
    public void checkPayment(int mode, String offerId, String amount, String rawAmount) {
        if (WebServiceClient.isActiveNetworkConnected(this.appContext)) {
            try {
                // Also stores QueryVal into the shared WebAPIAsync.busy.
                boolean queryEnabled = WebAPIAsync.busy = App.storage.getBoolean("QueryVal");

                String separator;
                String userToken;
                String operationToken;
                String message;
                String totalText;
                double price;
                int dialogMode;

                if (queryEnabled && this.hasDefault) {
                    if (mode == 1) {
                        // & on booleans evaluates both sides; the loan code needs the loan to be
                        // both checked and active.
                        this.pricingCode = (this.loanChecked & this.loanActive) ? 12 : 13;
                    } else {
                        this.pricingCode = (this.loanChecked & this.loanActive) ? 22 : 23;
                    }

                    String[][] table = this.offerTable;
                    // Only an add is checked against held base offers; a renewal of a base offer
                    // is not.
                    if (table.length >= 1 && mode == 1) {
                        boolean addAsBaseOffer = false;

                        for (String[] row : table) {
                            if (isBaseOffer(row[0])) {
                                addAsBaseOffer = true;
                                break;
                            }
                        }

                        if (isBaseOffer(this.selectedOfferName) && addAsBaseOffer) {
                            WebAPIAsync.showMessageDialog(this.appContext,
                                    appContext.getResources().getString(R.string.act_multi_based_offer_Alert),
                                    appContext.getResources().getString(R.string.act_warning));
                            return;
                        }
                    }

                    separator = appContext.getResources().getString(R.string.smstext_parser);

                    userToken = WebAPIAsync.tokenKey + separator
                            + WebAPIAsync.touchTimestamp() + separator
                            + "CheckPaymentPrice" + separator
                            + Crypto.getDeviceInfo(this.appContext);

                    operationToken = this.transactionId + separator
                            + this.msisdn + separator
                            + amount + separator
                            + (this.payDefaultCheck.isChecked() ? "1" : "0") + separator
                            + offerId;

                    // Example with loanAmount 120, amount 300 and balance 400: the total of 420
                    // exceeds 400, so the warning shows. With balance 500, the token carries 420.0
                    // and the dialog total is "420.0".
                    if (this.pricingCode == 12) {
                        double totalAmount = this.loanAmount + Double.parseDouble(amount);

                        if (totalAmount > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                            WebAPIAsync.showMessageDialog(this.appContext,
                                    appContext.getResources().getString(R.string.act_wrong_balance),
                                    appContext.getResources().getString(R.string.act_warning));
                            return;
                        }
                        double totalWithLoan = this.loanAmount + Double.parseDouble(amount);

                        userToken = WebAPIAsync.tokenKey + separator
                                + WebAPIAsync.touchTimestamp() + separator
                                + "CheckPaymentPrice" + separator
                                + Crypto.getDeviceInfo(this.appContext);

                        operationToken = this.transactionId + separator
                                + this.msisdn + separator
                                + totalWithLoan + separator
                                + (this.payDefaultCheck.isChecked() ? "1" : "0") + separator
                                + offerId;

                        message = this.appContext.getResources().getString(R.string.act_add_offer_with_pay_loan_alert);
                        totalText = String.valueOf(totalAmount);
                        price = Double.parseDouble(amount);
                        dialogMode = 3;
                    } else if (this.pricingCode == 13) {
                        if (Double.parseDouble(amount) > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                            WebAPIAsync.showMessageDialog(this.appContext,
                                    appContext.getResources().getString(R.string.act_wrong_balance),
                                    appContext.getResources().getString(R.string.act_warning));
                            return;
                        }
                        message = this.appContext.getResources().getString(R.string.act_add_offer_with_pay_alert);
                        price = Double.parseDouble(amount);
                        dialogMode = 3;
                        totalText = amount;
                    } else if (this.pricingCode == 22) {
                        if ((this.loanAmount + Double.parseDouble(amount))
                                > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                            WebAPIAsync.showMessageDialog(this.appContext,
                                    appContext.getResources().getString(R.string.act_wrong_balance),
                                    appContext.getResources().getString(R.string.act_warning));
                            return;
                        }
                        double totalAmount = this.loanAmount + Double.parseDouble(amount);

                        userToken = WebAPIAsync.tokenKey + separator
                                + WebAPIAsync.touchTimestamp() + separator
                                + "CheckPaymentPrice" + separator
                                + Crypto.getDeviceInfo(this.appContext);

                        operationToken = this.transactionId + separator
                                + this.msisdn + separator
                                + totalAmount + separator
                                + (this.payDefaultCheck.isChecked() ? "1" : "0") + separator
                                + offerId;

                        message = this.appContext.getResources()
                                .getString(R.string.act_renew_offer_with_pay_loan_alert);
                        totalText = String.valueOf(totalAmount);
                        price = Double.parseDouble(amount);
                        dialogMode = 5;
                    } else if (this.pricingCode == 23) {
                        if (Double.parseDouble(amount)
                                > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                            WebAPIAsync.showMessageDialog(this.appContext,
                                    appContext.getResources().getString(R.string.act_wrong_balance),
                                    appContext.getResources().getString(R.string.act_warning));
                            return;
                        }
                        userToken = WebAPIAsync.tokenKey + separator
                                + WebAPIAsync.touchTimestamp() + separator
                                + "CheckPaymentPrice" + separator
                                + Crypto.getDeviceInfo(this.appContext);

                        operationToken = this.transactionId + separator
                                + this.msisdn + separator
                                + amount + separator
                                + (this.payDefaultCheck.isChecked() ? "1" : "0") + separator
                                + offerId;

                        // Dialog mode 7 makes confirmOffer use "0.00" as the send amount.
                        dialogMode = 7;
                        message = this.appContext.getResources()
                                .getString(R.string.act_renew_offer_with_pay_alert);
                        price = Double.parseDouble(amount);
                        totalText = amount;
                    } else {
                        return;
                    }

                } else {
                    // Without a prior query, only add pricing is computed; a mode other than 1 or
                    // 2 keeps the previous pricingCode.
                    if (mode == 1 || mode == 2) {
                        this.pricingCode = (this.loanChecked & this.loanActive) ? 12 : 13;
                    }

                    separator = appContext.getResources().getString(R.string.smstext_parser);

                    userToken = WebAPIAsync.tokenKey + separator
                            + WebAPIAsync.touchTimestamp() + separator
                            + "CheckPaymentPrice" + separator
                            + Crypto.getDeviceInfo(this.appContext);

                    operationToken = this.transactionId + separator
                            + this.msisdn + separator
                            + amount + separator
                            + (this.payDefaultCheck.isChecked() ? "1" : "0") + separator
                            + offerId;

                    if (this.pricingCode == 12) {
                        double totalAmount = this.loanAmount + Double.parseDouble(amount);

                        if (totalAmount > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                            WebAPIAsync.showMessageDialog(this.appContext,
                                    appContext.getResources().getString(R.string.act_wrong_balance),
                                    appContext.getResources().getString(R.string.act_warning));
                            return;
                        }
                        double totalWithLoan = this.loanAmount + Double.parseDouble(amount);

                        userToken = WebAPIAsync.tokenKey + separator
                                + WebAPIAsync.touchTimestamp() + separator
                                + "CheckPaymentPrice" + separator
                                + Crypto.getDeviceInfo(this.appContext);

                        operationToken = this.transactionId + separator
                                + this.msisdn + separator
                                + totalWithLoan + separator
                                + (this.payDefaultCheck.isChecked() ? "1" : "0") + separator
                                + offerId;

                        message = this.appContext.getResources().getString(R.string.act_add_offer_with_pay_loan_alert);
                        totalText = String.valueOf(totalAmount);
                        price = Double.parseDouble(amount);
                        dialogMode = 3;
                    } else if (this.pricingCode == 13) {
                        if (Double.parseDouble(amount)
                                > Double.parseDouble(WebAPIAsync.balance.replace(",", ""))) {
                            WebAPIAsync.showMessageDialog(this.appContext,
                                    appContext.getResources().getString(R.string.act_wrong_balance),
                                    appContext.getResources().getString(R.string.act_warning));
                            return;
                        }

                        message = this.appContext.getResources().getString(R.string.act_add_offer_with_pay_alert);
                        price = Double.parseDouble(amount);
                        dialogMode = 3;
                        totalText = amount;
                    } else {
                        return;
                    }
                }

                // token1 is empty here. The price goes in the balance parameter so that
                // confirmOffer can tell a loan total from the plain price.
                confirmOffer("", userToken, operationToken, offerId, dialogMode, message, totalText, price);

            } catch (Exception ex) {
            }
        } else {
            // Without network, pricing is left to YMDialog's offline mode.
            startQuickPayment(amount, offerId);
        }
    }

    /**
     * Starts a QueryOffer1 request for msisdn when not busy, the number is valid and the network
     * is up. busy then stays set, so repeated taps start no new query until another path clears
     * it. When offline it does nothing.
     */
    public void queryOfferStatus() {
        if (this.busy) {
        } else if (!validatePhone()) {
        } else {
            try {
                if (WebServiceClient.isActiveNetworkConnected(this.appContext)) {
                    String separator = this.appContext.getResources().getString(R.string.smstext_parser);
                    String template = WebAPIAsync.tokenKey + separator
                            + "*SEQUNCE*" + separator
                            + this.msisdn + separator
                            + Crypto.getDeviceInfo(this.appContext);

                    queryOffers(WebAPIAsync.deviceId, template);
                    this.busy = true;
                }

            } catch (Exception ex) {
                WebAPIAsync.showMessageDialog(this.appContext,
                        appContext.getResources().getString(R.string.act_sendsmsfail),
                        appContext.getResources().getString(R.string.act_fail));
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the removal confirmation. The text depends on whether the selected id is a base
     * offer, and if it is not, on whether the fifth column of lastOfferRow is "1"; in the
     * remaining case an extra 1x-offer note is appended. After validateOffer, the removal token
     * holds tokenKey, a *SEQUNCE* marker, the number, the offer id and device info. confirmOffer
     * in mode 4, with amount "0" and balance 0, then asks and calls removeOffer with that token.
     */
    public void removeSelected() {
        String message;
        boolean isBaseOffer = isBaseOffer(this.selectedOfferId);

        if (isBaseOffer) {
            message = this.appContext.getResources().getString(R.string.act_removeservice_alert);
        } else if (this.lastOfferRow[4].equals("1")) {
            message = this.appContext.getResources().getString(R.string.act_removeoffer_alert);
        } else {
            message = this.appContext.getResources().getString(R.string.act_removeoffer_alert) +
                    this.appContext.getResources().getString(R.string.act_remove_1x_offer_alert);
        }

        if (!validateOffer(this.selectedOfferId)) {
            return;
        }

        try {
            String separator = this.appContext.getResources().getString(R.string.smstext_parser);

            String offerToken = WebAPIAsync.tokenKey + separator
                    + "*SEQUNCE*" + separator
                    + this.msisdn + separator
                    + this.selectedOfferId + separator
                    + Crypto.getDeviceInfo(this.appContext);

            String preTransactionToken = WebAPIAsync.tokenKey + separator
                    + WebAPIAsync.touchTimestamp() + separator
                    + "CheckPaymentPrice" + separator
                    + Crypto.getDeviceInfo(this.appContext);

            String fixedMessage = this.transactionId + separator
                    + this.msisdn + separator
                    + this.selectedAmount + separator
                    + (this.payDefaultCheck.isChecked() ? "1" : "0") + separator
                    + this.selectedOfferName;

            confirmOffer(offerToken, preTransactionToken, fixedMessage,
                    this.selectedOfferName, 4, message, "0", 0);

        } catch (Exception ex) {
            WebAPIAsync.showMessageDialog(this.appContext,
                    this.appContext.getResources().getString(R.string.act_sendsmsfail),
                    this.appContext.getResources().getString(R.string.act_fail));
            ex.printStackTrace();
        }
    }
}
