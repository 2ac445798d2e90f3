/*
 * Runs a payment screen driven by the typed or picked phone number. The number's prefix chooses an
 * operator label, toolbar colours and which option radios appear, and choosing a radio opens one
 * of several embedded payment or offer views for that number. Typed text goes through the
 * TextWatcher into updateOperatorType, isValidNumber and showAppropriateViews. A radio click goes
 * through bindRadio to showPaymentView, which records paymentMode so executeQuery can start the
 * matching view's query. Static callbacks on the payment view classes refresh the balance label
 * after operations, and complete numbers are kept in a set saved to activity preferences and
 * offered as autocomplete suggestions.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.OperationActivity;
import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.Reports.ReportActivity;
import com.ralrofen.mobile.nc.app.mgr_UserActivity;
import com.ralrofen.mobile.nc.app.mgr_UsersActivity;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.HashSet;
import java.util.Set;

import app.util.ActivityNavigator;
import app.util.PermissionActivity;
import app.util.WebServiceClient;

public class MainPaymentActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate and used by every listener and payment view init as both
     * Context and Activity; being static, it points at the most recently created instance.
     */
    public static Context appContext;
    /**
     * Shown in the toolbar on create and handed to most payment views' init; this class reads it
     * but never assigns it.
     */
    public static String screenTitle;
    /**
     * Set by isValidNumber and true only for input starting with "0"; showAppropriateViews reads
     * it right after that call to choose mobile or landline radios.
     */
    boolean landline = false;

    /**
     * Becomes 1 after the north radio is clicked and 2 after south; passed to the Fawry view in
     * mode 9, because the two Fawry radios share that mode.
     */
    public static int regionCode;

    private SharedPreferences preferences;
    /**
     * Complete numbers remembered for autocomplete; loaded from preferences at the end of onCreate
     * and written back in onStop.
     */
    private Set<String> paymentHistory;
    /**
     * Operator name taken from the number prefix and appended to the toolbar title when a radio is
     * chosen; empty when no prefix matches.
     */
    private String operatorLabel = "";
    /**
     * Mode of the open payment view, set by showPaymentView and read by executeQuery; 0 means none
     * is open.
     */
    int paymentMode = 0;
    /**
     * Operation description chosen by updateOperatorType from the number prefix.
     */
    private String operationType;
    /**
     * Cleared in onStop; nothing in this class sets it back to true.
     */
    public static boolean foreground;

    private TextView subscriberNameView;
    private AutoCompleteTextView phoneNumberInput;
    private ImageButton loadContactsButton;
    private ImageButton queryButton;
    private ImageButton copyButton;
    private Button resetButton;
    private TextView titleView;

    /**
     * Embedded payment and offer views. Each one keeps its own ready flag (initialized, attached,
     * started, loaded or ready), and that flag decides whether a reset call is made.
     */
    private BaseOfferMTN offerMtnView;
    private BaseOfferSBF offerSbfView;
    private BaseOfferSBA offerSbaView;
    private BaseOfferYMB offerYmbView;
    private BasePayment paymentView;
    private BasePaySBA paySbaView;
    private BaseTelPay telPayView;
    private BaseNetPay netPayView;
    private BaseFawry fawryView;
    private BaseRialTransfer rialTransferView;
    private AdenNet adenNetView;
    private Yemen4G yemen4gView;

    /**
     * Option radios; bindRadio tags each one with a mode number that showPaymentView maps to a
     * view.
     */
    private RadioButton mobileOfferRadio;
    private RadioButton mobilePayRadio;
    public LinearLayout footerLayout;
    private RadioButton mobileFawryRadio;
    private RadioButton sabaOfferSanaaRadio;
    private RadioButton sabaOfferAdenRadio;
    private RadioButton paySbaRadio;
    private RadioButton rialRadio;
    private RadioButton telePayRadio;
    private RadioButton netPayRadio;
    private RadioButton mobileFawryAdenRadio;
    private RadioButton preSfPayRadio;
    private RadioButton ymFawryRadio;

    /**
     * Region choice, shown only for numbers starting with "71"; north reveals group 2's options
     * and south reveals group 3's.
     */
    private RadioButton northRadio;
    private RadioButton southRadio;
    /**
     * Shown or hidden together with their radios: the north click shows group 2, the south click
     * shows group 3, and a "71" number shows group 4 with the region radios.
     */
    SegmentedGroup segmentedGroup2;
    SegmentedGroup segmentedGroup3;
    SegmentedGroup segmentedGroup4;
    /**
     * Footer navigation entries, each opening another screen.
     */
    public LinearLayout reportLayout, operationLayout, homeLayout, addNewLayout, manageUserLayout;

    /**
     * Handles the contact picker started with request code 1 by the contacts button: the picked
     * contact's phone number is normalised into the input and the contact's display name is shown
     * below it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri contactUri = intent.getData();
                    // Only the number and display name are queried, so column 0 is the number and
                    // column 1 is the name used below.
                    Cursor cursor = getContentResolver().query(contactUri,
                            new String[]{Phone.NUMBER, Phone.DISPLAY_NAME},
                            null, null, null);

                    // Only the first row is used; a null cursor or an empty result leaves both
                    // fields unchanged.
                    if (cursor != null && cursor.moveToNext()) {
                        // Spaces, dashes and parentheses are stripped, so the prefix checks see
                        // only digits and a leading plus.
                        String phone = cursor.getString(0)
                                .replace(" ", "")
                                .replace("-", "")
                                .replace("(", "")
                                .replace(")", "");

                        // Worked example: "+967 771-234-567" becomes "+967771234567", and keeping
                        // the last nine characters gives "771234567"; other numbers are kept
                        // whole.
                        if (phone.startsWith("00967") ||
                                phone.startsWith("967") ||
                                phone.startsWith("+967")) {
                            phone = phone.substring(phone.length() - 9);
                        }

                        // Setting the text fires the input's TextWatcher, which runs prefix
                        // detection and validation just as typing would.
                        phoneNumberInput.setText(phone);
                        subscriberNameView.setText(cursor.getString(1));
                    }
                } catch (Exception e) {
                    // Any failure is only printed. For example, a number with the country prefix
                    // but fewer than nine characters makes substring throw before either field is
                    // set.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the screen in order: finds views, wires the navigation, region, option and toolbar
     * buttons, resets the form, attaches the number watcher, and finally registers balance
     * callbacks and loads the saved history.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_payment);
        // Stored statically before any listener is attached, since every listener below reads
        // appContext.
        appContext = this;

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

        // Status bar colouring needs API 21; older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             ((Activity) appContext).getWindow().setStatusBarColor(appContext.getResources().getColor(R.color.appColor));
        }

        footerLayout = (LinearLayout) findViewById(R.id.lnyr_foter);
        addNewLayout = (LinearLayout) findViewById(R.id.btn_addnew);
        segmentedGroup4 = (SegmentedGroup) findViewById(R.id.segmented4);
        segmentedGroup3 = (SegmentedGroup) findViewById(R.id.segmented3);
        segmentedGroup2 = (SegmentedGroup) findViewById(R.id.segmented2);
        // toolbar and balanceLabel are not declared in this class, so they come from BaseActivity.
        titleView = (TextView) toolbar.findViewById(R.id.title_text);

        paymentView = (BasePayment) findViewById(R.id.vw_payment);
        offerMtnView = (BaseOfferMTN) findViewById(R.id.vw_offer_mtn);
        offerSbfView = (BaseOfferSBF) findViewById(R.id.vw_offer_sbf);
        offerSbaView = (BaseOfferSBA) findViewById(R.id.vw_offer_sba);
        offerYmbView = (BaseOfferYMB) findViewById(R.id.vw_offer_ymb);
        telPayView = (BaseTelPay) findViewById(R.id.vw_offer_tel);
        paySbaView = (BasePaySBA) findViewById(R.id.vw_pay_sba);
        netPayView = (BaseNetPay) findViewById(R.id.vw_offer_net);
        rialTransferView = (BaseRialTransfer) findViewById(R.id.vw_rialTrans);
        fawryView = (BaseFawry) findViewById(R.id.vw_fawry);
        adenNetView = (AdenNet) findViewById(R.id.vm_AdenNet);
        yemen4gView= (Yemen4G) findViewById(R.id.vm_Y4G);

        mobileOfferRadio = (RadioButton) findViewById(R.id.rdo_mobile_offer);
        rialRadio = (RadioButton) findViewById(R.id.rdo_rial);
        mobilePayRadio = (RadioButton) findViewById(R.id.rdo_mobile_pay);
        netPayRadio = (RadioButton) findViewById(R.id.rdo_net_pay);
        telePayRadio = (RadioButton) findViewById(R.id.rdo_tele_pay);
        mobileFawryRadio = (RadioButton) findViewById(R.id.rdo_mobile_fawry);
        sabaOfferSanaaRadio = (RadioButton) findViewById(R.id.rdo_saba_offer_sanaa);
        sabaOfferAdenRadio = (RadioButton) findViewById(R.id.rdo_saba_offer_aden);
        paySbaRadio = (RadioButton) findViewById(R.id.rdo_pay_SBA);
        northRadio = (RadioButton) findViewById(R.id.rdo_north);
        southRadio = (RadioButton) findViewById(R.id.rdo_south);
        mobileFawryAdenRadio = (RadioButton) findViewById(R.id.rdo_mobile_fawry_Aden);
        preSfPayRadio = (RadioButton) findViewById(R.id.rdo_preSf_pay);
        ymFawryRadio = (RadioButton) findViewById(R.id.rdo_ym_fawry);

        // Each tag is the mode showPaymentView opens. Both Fawry radios share 9 and differ only by
        // regionCode, and mode 2 is rerouted by prefix inside showPaymentView.
        bindRadio(mobilePayRadio, 1);
        bindRadio(mobileOfferRadio, 2);
        bindRadio(rialRadio, 10);
        bindRadio(sabaOfferSanaaRadio, 4);
        bindRadio(sabaOfferAdenRadio, 5);
        bindRadio(paySbaRadio, 6);
        bindRadio(netPayRadio, 7);
        bindRadio(telePayRadio, 8);
        bindRadio(mobileFawryRadio, 9);
        bindRadio(mobileFawryAdenRadio, 9);
        bindRadio(preSfPayRadio, 12);
        bindRadio(ymFawryRadio, 15);

        homeLayout = (LinearLayout) findViewById(R.id.btnhome);
        operationLayout = (LinearLayout) findViewById(R.id.btn_operation);
        manageUserLayout = (LinearLayout) findViewById(R.id.btn_manguser);
        reportLayout = (LinearLayout) findViewById(R.id.btn_report);
        // The report screen reads its title from a static field, so the title is set before
        // starting it; this is the one launch here that uses FLAG_ACTIVITY_NEW_TASK instead of
        // CLEAR_TOP.
        reportLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportActivity.reportTitle = appContext.getResources().getString(R.string.lyt_report_label);
                Intent ReportScreen = new Intent(appContext, ReportActivity.class);
                ReportScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(ReportScreen);
            }
        });

        addNewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each target screen reads a static title field, which is written just before its
                // intent is started.
                mgr_UserActivity.pageTitle = appContext.getResources().getString(R.string.act_add_user_tab);
                Intent addUserScreen = new Intent(appContext, mgr_UserActivity.class);
                addUserScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(addUserScreen);
            }
        });

        homeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home goes through ActivityNavigator with its secondActivityKey rather than
                // through an explicit intent.
                ActivityNavigator.openActivityForKey(appContext, ActivityNavigator.secondActivityKey);
            }
        });
        operationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OperationActivity.pageTitle = appContext.getResources().getString(R.string.menu_operation);
                Intent operationScreen = new Intent(appContext, OperationActivity.class);
                operationScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(operationScreen);
            }
        });
        manageUserLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mgr_UsersActivity.pageTitle = appContext.getResources().getString(R.string.act_users_list);
                Intent usersScreen = new Intent(appContext, mgr_UsersActivity.class);
                usersScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(usersScreen);
            }
        });

        // North region (regionCode 1): shows group 2 with its four options and hides group 3 and
        // its options. hideRadio also unchecks, so an earlier choice does not stay selected.
        northRadio.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                northRadio.setChecked(true);
                hideRadio(mobilePayRadio);
                hideRadio(sabaOfferSanaaRadio);
                hideRadio(sabaOfferAdenRadio);
                hideRadio(paySbaRadio);
                hideRadio(preSfPayRadio);
                hideRadio(mobileFawryRadio);
                hideRadio(mobileFawryAdenRadio);
                hideRadio(ymFawryRadio);
                regionCode = 1;

                segmentedGroup2.setVisibility(View.VISIBLE);
                mobilePayRadio.setVisibility(View.VISIBLE);
                sabaOfferSanaaRadio.setVisibility(View.VISIBLE);
                mobileFawryRadio.setVisibility(View.VISIBLE);
                preSfPayRadio.setVisibility(View.VISIBLE);

                segmentedGroup3.setVisibility(View.GONE);
                hideRadio(paySbaRadio);
                hideRadio(sabaOfferAdenRadio);
                hideRadio(mobileFawryAdenRadio);

                // Closes every view the region options can open (modes 1, 4, 5, 6, 9, 12 and 15),
                // so switching region never leaves the other region's form visible.
                paymentView.setVisibility(View.GONE);
                paySbaView.setVisibility(View.GONE);
                offerSbfView.setVisibility(View.GONE);
                offerSbaView.setVisibility(View.GONE);
                fawryView.setVisibility(View.GONE);
            }
        });

        // South region (regionCode 2) mirrors the north handler: it shows group 3 with its three
        // options and hides group 2's options.
        southRadio.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                southRadio.setChecked(true);
                regionCode = 2;
                segmentedGroup3.setVisibility(View.VISIBLE);
                paySbaRadio.setVisibility(View.VISIBLE);
                sabaOfferAdenRadio.setVisibility(View.VISIBLE);
                mobileFawryAdenRadio.setVisibility(View.VISIBLE);

                segmentedGroup2.setVisibility(View.GONE);
                hideRadio(mobilePayRadio);
                hideRadio(sabaOfferSanaaRadio);
                hideRadio(preSfPayRadio);
                hideRadio(mobileFawryRadio);
                hideRadio(ymFawryRadio);

                paymentView.setVisibility(View.GONE);
                paySbaView.setVisibility(View.GONE);
                offerSbfView.setVisibility(View.GONE);
                offerSbaView.setVisibility(View.GONE);
                fawryView.setVisibility(View.GONE);
            }
        });

        resetButton = (Button) findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });

        queryButton = (ImageButton) findViewById(R.id.btn_query);
        // The query runs against whichever view paymentMode records; see executeQuery.
        queryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                executeQuery();
            }
        });

        phoneNumberInput = (AutoCompleteTextView) findViewById(R.id.txt_phoneno);
        titleView.setText(screenTitle);

        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity finishes first; the keyboard is then hidden through WebAPIAsync,
                // but only on API 17 and later.
                finish();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    WebAPIAsync.hideKeyboard((Activity) appContext);
                }
            }
        });

        copyButton = (ImageButton) findViewById(R.id.btn_copy);
        copyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying acts only while the number field is disabled, and the button turns
                // itself off when copyToClipboard returns true.
                if (!(phoneNumberInput.isEnabled())) {
                    copyButton.setEnabled(!WebAPIAsync.copyToClipboard(appContext, phoneNumberInput));
                }
            }
        });

        subscriberNameView = (TextView) findViewById(R.id.txt_subscriber_name);
        loadContactsButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        loadContactsButton.setOnClickListener(new OnClickListener() {
            @Override
            @SuppressLint("IntentReset")
            public void onClick(View v) {
                // With contacts permission, the picker opens with request code 1, which
                // onActivityResult matches, and the type limits picks to phone entries. Without
                // permission, PermLay is shown with type 3 and an explanatory message and receives
                // this activity through its static permContext.
                if (PermissionActivity.isPermissionGranted(appContext, Manifest.permission.READ_CONTACTS)) {
                    Intent contactsIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                    contactsIntent.setType(CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(contactsIntent, 1);
                } else {
                    Intent permIntent = new Intent(appContext, PermLay.class);
                    permIntent.putExtra("PermType", 3);
                    permIntent.putExtra("PermDetail",
                            "لغرض  عرض اسماء العملاء الرجاء السماح للتطبيق الوصول الى جهات الاتصال");
                    PermLay.permContext = appContext;
                    appContext.startActivity(permIntent);
                }
            }
        });

        // The reset runs before the TextWatcher is added below, so clearing the text here does not
        // trigger number handling.
        resetForm();
        // The label shows the shared WebAPIAsync.balance string in the form "title: (balance)".
        balanceLabel.setText(appContext.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
        phoneNumberInput.setEnabled(true);
        resetButton.setEnabled(true);

        // Drives the screen from the number on every change, including changes made by setText
        // from the contact picker or from updateOperatorType.
        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty input only restores the default toolbar style; nothing else is reset here.
                if (s == null) {
                    updateOperatorType("");
                    resetTitleStyle();
                } else {
                    if (s.equals("") || s.length() == 0) {
                        updateOperatorType("");
                        resetTitleStyle();
                    } else {
                        // updateOperatorType may rewrite the text, which re-enters this watcher,
                        // but the steps below still use the old text s.
                        updateOperatorType(s.toString());
                        refreshSuggestions();
                        // rememberNumber ignores partial input, so only complete numbers enter the
                        // history even though this runs on every keystroke.
                        rememberNumber(s.toString());

                        // isValidNumber also replaces the length filter and the landline flag to
                        // match this prefix.
                        if (isValidNumber(s.toString())) {
                            WebAPIAsync.hideKeyboard((Activity) appContext);

                            // The balance is parsed after removing grouping commas, so "1,250.50"
                            // gives 1250.5. Below 10 with a network connection, a low-balance
                            // dialog appears and no options open; otherwise the prefix-specific
                            // radios appear, contacts is disabled and copy is enabled.
                            if (Double.parseDouble(WebAPIAsync.balance.replace(",", "")) < 10.0
                                    && WebServiceClient.isActiveNetworkConnected(appContext)) {
                                WebAPIAsync.showMessageDialog(appContext,
                                        appContext.getResources().getString(R.string.act_wrong_balance),
                                        appContext.getResources().getString(R.string.act_fail));
                            } else {
                                showAppropriateViews();
                                setButtonsEnabled(false, true);
                            }
                        } else if (phoneNumberInput.length() <= 8 || phoneNumberInput.length() <= 7) {
                            setButtonsEnabled(true, false);
                            operatorLabel = "";
                            subscriberNameView.setText("");
                            phoneNumberInput.setTextColor(getResources().getColor(R.color.black));
                            paymentMode = 0;

                            // Mirrors resetForm from here on, except that the typed text is kept;
                            // each view is reset only if its own ready flag is set.
                            paymentView.setVisibility(View.GONE);
                            if (paymentView.initialized) paymentView.reset();

                            paySbaView.setVisibility(View.GONE);
                            if (paySbaView.initialized) paySbaView.reset();

                            offerMtnView.setVisibility(View.GONE);
                            if (offerMtnView.initialized) offerMtnView.reset();

                            offerSbfView.setVisibility(View.GONE);
                            if (offerSbfView.attached) offerSbfView.reset();

                            offerSbaView.setVisibility(View.GONE);
                            if (offerSbaView.started) offerSbaView.resetView();

                            offerYmbView.setVisibility(View.GONE);
                            if (offerYmbView.initialized) offerYmbView.reset();

                            telPayView.setVisibility(View.GONE);
                            if (telPayView.loaded) telPayView.clearForm();

                            netPayView.setVisibility(View.GONE);
                            if (netPayView.initialized) netPayView.reset();

                            fawryView.setVisibility(View.GONE);
                            if (fawryView.ready) fawryView.reset();

                            adenNetView.setVisibility(View.GONE);
                            if (adenNetView.initialized) adenNetView.reset(true);

                            yemen4gView.setVisibility(View.GONE);
                            if (yemen4gView.initialized) yemen4gView.clearFields(true);

                            rialTransferView.setVisibility(View.GONE);
                            if (rialTransferView.initialized) rialTransferView.reset();

                            hideRadio(telePayRadio);
                            hideRadio(netPayRadio);
                            hideRadio(mobilePayRadio);
                            hideRadio(mobileOfferRadio);
                            hideRadio(rialRadio);
                            hideRadio(sabaOfferSanaaRadio);
                            hideRadio(sabaOfferAdenRadio);
                            hideRadio(preSfPayRadio);

                            hideRadio(paySbaRadio);
                            hideRadio(mobileFawryRadio);
                            hideRadio(mobileFawryAdenRadio);
                            hideRadio(northRadio);
                            hideRadio(southRadio);
                            hideRadio(ymFawryRadio);

                            // The title goes back to the generic label, and the keyboard is
                            // reopened on the number field.
                            titleView.setText(appContext.getResources().getString(R.string.lyt_mobopayment_label));
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                    .showSoftInput(phoneNumberInput, 0);
                            phoneNumberInput.requestFocus();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Suggestions from the history adapter appear once two characters are typed.
        phoneNumberInput.requestFocus();
        phoneNumberInput.setThreshold(2);

        // Each payment view class takes a static callback. All of them end in updateBalanceLabel,
        // so this label and other screens' balance views refresh after an operation.
        BasePayment.setCallback(new MessageCallback() {
            @Override
            public void onMessage(String message) {
                updateBalanceLabel(message);
            }
        });

        BasePaySBA.setCallback(new ValueCallback() {
            @Override
            public void onPrice(String value) {
                updateBalanceLabel(value);
            }
        });

        // This offer view, and the two registered after it, refresh the balance only when their
        // result reports success.
        BaseOfferMTN.setCallback(new PaymentResultListener() {
            @Override
            public void onPaymentResult(boolean success, String msg) {
                if (success) {
                    updateBalanceLabel(msg);
                }
            }
        });

        BaseOfferSBF.setBalanceCallback(new ConfirmCallback() {
            @Override
            public void onConfirm(boolean success, String msg) {
                if (success) {
                    updateBalanceLabel(msg);
                }
            }
        });

        BaseOfferSBA.setResultListener(new StatusCallback() {
            @Override
            public void onStatus(boolean success, String message) {
                if (success) {
                    updateBalanceLabel(message);
                }
            }
        });

        // Besides the balance update, this callback recolours the number text with the colour it
        // reports.
        BaseOfferYMB.setBalanceIndicator(new ProgressCallback() {
            @Override
            public void onProgress(int color) {
                phoneNumberInput.setTextColor(color);
            }

            @Override
            public void onSuccess(String message) {
                updateBalanceLabel(message);
            }
        });

        BaseTelPay.setCallback(new ErrorCallback() {
            @Override
            public void onError(String error) {
                updateBalanceLabel(error);
            }
        });

        BaseNetPay.setBalanceListener(new TextCallback() {
            @Override
            public void onText(String text) {
                updateBalanceLabel(text);
            }
        });

        BaseFawry.setCallback(new StringCallback() {
            @Override
            public void onValue(String value) {
                updateBalanceLabel(value);
            }
        });

        // Loaded at the end of onCreate; rememberNumber and refreshSuggestions, called from the
        // watcher, need paymentHistory to be set.
        preferences = getPreferences(MODE_PRIVATE);
        paymentHistory = preferences.getStringSet("PaymentHistory", new HashSet<String>());
    }

    /**
     * Adds only complete numbers: nine characters starting with "7", ten starting with "97", or
     * eight starting with "0". For example, "77123" is skipped and "771234567" is added; numbers
     * starting with "1" or "2" are never stored.
     */
    private void rememberNumber(String number) {
        if (!paymentHistory.contains(number)) {
            if (number.startsWith("7") && number.length() == 9) {
                paymentHistory.add(number);
            }
            if (number.startsWith("97") && number.length() == 10) {
                paymentHistory.add(number);
            }
            if (number.startsWith("0") && number.length() == 8) {
                paymentHistory.add(number);
            }
        }
    }

    /**
     * Classifies the number by prefix and sets landline and the input length cap as side effects.
     * "97" caps at 10 and needs exactly 10; "0" caps at 8 and needs
     * WebServiceClient.landlineNumberLength(); anything else caps at 9 and needs
     * WebServiceClient.loadMobileLength().
     */
    private boolean isValidNumber(String number) {
        if (number.startsWith("97")) {
            landline = false;
            // The filters are replaced on each call, so the cap follows the current prefix;
            // deleting back from "97..." to "7..." drops the cap from 10 to 9.
            phoneNumberInput.setFilters(new InputFilter[]{new LengthFilter(10)});
            return number.length() == 10;
        } else if (number.startsWith("0")) {
            landline = true;
            phoneNumberInput.setFilters(new InputFilter[]{new LengthFilter(8)});
            return number.length() == WebServiceClient.landlineNumberLength();
        } else {
            landline = false;
            phoneNumberInput.setFilters(new InputFilter[]{new LengthFilter(9)});
            return number.length() == WebServiceClient.loadMobileLength();
        }
    }

    /**
     * The history is saved each time the screen stops, so numbers entered during this visit
     * survive a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveHistory();
        foreground = false;
    }

    private void saveHistory() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putStringSet("PaymentHistory", paymentHistory);
        // On apply, clear is carried out before the editor's puts, so the preferences end up
        // holding only the history set.
        editor.clear();
        editor.apply();
    }

    /**
     * Rebuilt from the whole set on every keystroke so that newly remembered numbers appear; the
     * set has no defined order, so suggestions are unsorted.
     */
    private void refreshSuggestions() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext,
                android.R.layout.simple_list_item_1, paymentHistory.toArray(new String[paymentHistory.size()]));
        phoneNumberInput.setAdapter(adapter);
    }

    /**
     * The argument is not read: the label is rebuilt from WebAPIAsync.balance, then MainActivity
     * and BaseActivity refresh their own balance displays.
     */
    private void updateBalanceLabel(String message) {
        balanceLabel.setText(appContext.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
        MainActivity.refreshBalanceViews();
        BaseActivity.refreshBalanceTexts();
    }

    /**
     * Returns the screen to its starting state. The text and subscriber name are cleared,
     * paymentMode becomes 0, every view is hidden and reset if flagged, every radio is hidden and
     * unchecked, and the default title and the keyboard are shown.
     */
    private void resetForm() {
        setButtonsEnabled(true, false);
        // Once the watcher is attached, this clear re-enters it with empty text, which restores
        // the default toolbar style.
        phoneNumberInput.setText("");
        operatorLabel = "";
        subscriberNameView.setText("");
        phoneNumberInput.setTextColor(getResources().getColor(R.color.black));
        paymentMode = 0;

        paymentView.setVisibility(View.GONE);
        // Views use different ready flags and reset methods, and a view whose flag is unset is
        // only hidden.
        if (paymentView.initialized) paymentView.reset();

        paySbaView.setVisibility(View.GONE);
        if (paySbaView.initialized) paySbaView.reset();

        offerMtnView.setVisibility(View.GONE);
        if (offerMtnView.initialized) offerMtnView.reset();

        offerSbfView.setVisibility(View.GONE);
        if (offerSbfView.attached) offerSbfView.reset();

        offerSbaView.setVisibility(View.GONE);
        if (offerSbaView.started) offerSbaView.resetView();

        offerYmbView.setVisibility(View.GONE);
        if (offerYmbView.initialized) offerYmbView.reset();

        telPayView.setVisibility(View.GONE);
        if (telPayView.loaded) telPayView.clearForm();

        netPayView.setVisibility(View.GONE);
        if (netPayView.initialized) netPayView.reset();

        fawryView.setVisibility(View.GONE);
        if (fawryView.ready) fawryView.reset();

        adenNetView.setVisibility(View.GONE);
        // AdenNet and Yemen4G take a boolean on reset; it is true here, while showAppropriateViews
        // passes false right after opening them.
        if (adenNetView.initialized) adenNetView.reset(true);

        yemen4gView.setVisibility(View.GONE);
        if (yemen4gView.initialized) yemen4gView.clearFields(true);

        rialTransferView.setVisibility(View.GONE);
        if (rialTransferView.initialized) rialTransferView.reset();

        hideRadio(telePayRadio);
        hideRadio(netPayRadio);
        hideRadio(mobilePayRadio);
        hideRadio(mobileOfferRadio);
        hideRadio(rialRadio);
        hideRadio(sabaOfferSanaaRadio);
        hideRadio(sabaOfferAdenRadio);
        hideRadio(paySbaRadio);
        hideRadio(mobileFawryRadio);
        hideRadio(preSfPayRadio);
        hideRadio(mobileFawryAdenRadio);
        hideRadio(northRadio);
        hideRadio(southRadio);
        hideRadio(ymFawryRadio);

        titleView.setText(appContext.getResources().getString(R.string.lyt_mobopayment_label));
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(phoneNumberInput, 0);
        phoneNumberInput.requestFocus();
    }

    /**
     * The number field and query button are always enabled, and the query button is made visible;
     * only the contacts and copy buttons follow the arguments. Valid numbers use (false, true) and
     * short input uses (true, false).
     */
    private void setButtonsEnabled(boolean contactsEnabled, boolean copyEnabled) {
        phoneNumberInput.setEnabled(true);
        loadContactsButton.setEnabled(contactsEnabled);
        queryButton.setEnabled(true);
        queryButton.setVisibility(View.VISIBLE);
        copyButton.setEnabled(copyEnabled);
    }

    /**
     * Default toolbar colours, used whenever no operator prefix applies.
     */
    private void resetTitleStyle() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.appColor));
        titleView.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Sets operationType, operatorLabel and toolbar colours from the first two characters, and
     * trims input whose prefix is not accepted.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void updateOperatorType(String number) {
        // Cleared first, so an unmatched prefix leaves no stale operator name for the title.
        operatorLabel = "";

        if (number.length() >= 2) {
            // Example: "771" gives the prefix "77" and selects the first operator style, while
            // "26..." shares its style with "73...".
            switch (number.substring(0, 2)) {
                // Prefixes "10" and "79" set the title text directly and keep the current toolbar
                // colours.
                case "10":
                    operationType = "تسديد يمن فورجي";
                    operatorLabel = "يمن فورجي";
                    titleView.setText(operatorLabel);
                    break;
                case "78":
                case "77":
                case "97":
                    operationType = appContext.getResources().getString(R.string.ac_oper_type1);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.red1_yem11));
                    titleView.setTextColor(getResources().getColor(R.color.white));
                    operatorLabel = "يمن موبايل";
                    break;
                case "71":
                    operationType = appContext.getResources().getString(R.string.ac_oper_type3);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.blue1));
                    titleView.setTextColor(getResources().getColor(R.color.white));
                    operatorLabel = "سبأفون";
                    break;
                case "70":
                    operationType = appContext.getResources().getString(R.string.ac_oper_type4);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.poplar));
                    titleView.setTextColor(getResources().getColor(R.color.white));
                    operatorLabel = "واي";
                    break;
                case "73":
                case "26":
                    operationType = appContext.getResources().getString(R.string.ac_oper_type2);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.GoldenBar));
                    titleView.setTextColor(getResources().getColor(R.color.black));
                    operatorLabel = "يو ";
                    break;
                case "79":
                    operationType = appContext.getResources().getString(R.string.lyt_aden_net_titel);
                    operatorLabel = appContext.getResources().getString(R.string.lyt_aden_net_text);
                    titleView.setText(operatorLabel);
                    break;
                // For an unknown prefix, a leading "0" marks a landline and returns before the
                // style reset. A leading "7" is cut back to that one character with the cursor
                // after it, so "72" becomes "7", and anything else, such as "25", is cleared. Both
                // rewrites re-enter the watcher.
                default:
                    if (!number.trim().equals("")) {
                        if (number.substring(0, 1).equals("0")) {
                            operationType = appContext.getResources().getString(R.string.lyt_tel_and_net_title);
                            return;
                        } else if (phoneNumberInput.getText().toString().startsWith("7")) {
                            phoneNumberInput.setText(number.substring(0, 1));
                            phoneNumberInput.setSelection(1);
                        } else {
                            phoneNumberInput.setText("");
                        }
                    }
                    resetTitleStyle();
            }
        } else if (number.length() >= 1) {
            // With a single character, only 7, 0, 1, 2 or 9 may start a number, and any other
            // first character is cleared at once.
            resetTitleStyle();
            if (!number.substring(0, 1).equals("7")
                    && !number.substring(0, 1).equals("0")
                    && !number.substring(0, 1).equals("1")
                    && !number.substring(0, 1).equals("2")
                    && !number.substring(0, 1).equals("9")) {
                phoneNumberInput.setText("");
            }
        } else {
            resetTitleStyle();
        }
    }

    /**
     * Stores the mode as the radio's tag. On click, all views are hidden, the radio is checked,
     * the title becomes the radio text plus operatorLabel, and the mode's view is opened.
     */
    private void bindRadio(RadioButton radio, int index) {
        radio.setTag(index);
        radio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllViews();
                ((RadioButton) v).setChecked(true);
                // The tag holds the Integer stored by setTag, so the cast unboxes the mode number.
                int index = (int) v.getTag();
                titleView.setText(((RadioButton) v).getText().toString() + " " + operatorLabel);
                showPaymentView(index);
            }
        });
    }

    /**
     * Opens the view for a mode, passing it the current number and screenTitle, and records the
     * final mode in paymentMode for executeQuery.
     */
    private void showPaymentView(int mode) {
        // The offer option is routed to the offer view of the operator owning the prefix
        if (mode == 2) {
            // Example: offer on "71..." becomes mode 4 (offerSbfView), on "73..." or "26..." mode
            // 3 (offerMtnView), and on "70..." mode 5. Any other prefix, such as "77", stays 2 and
            // opens offerYmbView.
            switch (phoneNumberInput.getText().toString().substring(0, 2)) {
                case "70":
                    mode = 5;
                    break;
                case "26":
                    mode = 3;
                    break;
                case "71":
                    mode = 4;
                    break;
                case "73":
                    mode = 3;
                    break;
            }
        }

        // Stored after rerouting, so executeQuery sees 3, 4 or 5 rather than 2 for those prefixes.
        paymentMode = mode;
        BasePayment paymentRef;

        switch (mode) {
            case 1:
                paymentRef = paymentView;
                // Modes 1, 12 and 15 share paymentView and differ only in the openMode and
                // isPostpaid flags set before init.
                paymentRef.openMode = false;
                paymentRef.isPostpaid = false;
                paymentRef.init(appContext, phoneNumberInput.getText().toString(), screenTitle);
                paymentView.setVisibility(View.VISIBLE);
                // Radios in the other region's group are unchecked by hand, because checking one
                // radio does not clear radios outside its own group.
                sabaOfferAdenRadio.setChecked(false);
                paySbaRadio.setChecked(false);
                break;
            case 2:
                offerYmbView.initialize(appContext, phoneNumberInput.getText().toString(), screenTitle);
                offerYmbView.setVisibility(View.VISIBLE);
                break;
            case 3:
                offerMtnView.initialize(appContext, phoneNumberInput.getText().toString(), screenTitle);
                offerMtnView.setVisibility(View.VISIBLE);
                break;
            case 4:
                offerSbfView.initialize(appContext, phoneNumberInput.getText().toString(), screenTitle);
                offerSbfView.setVisibility(View.VISIBLE);
                sabaOfferAdenRadio.setChecked(false);
                paySbaRadio.setChecked(false);
                break;
            case 5:
                offerSbaView.init(appContext, phoneNumberInput.getText().toString(), screenTitle);
                offerSbaView.setVisibility(View.VISIBLE);
                mobilePayRadio.setChecked(false);
                sabaOfferSanaaRadio.setChecked(false);
                mobileFawryRadio.setChecked(false);
                break;
            case 6:
                paySbaView.initialize(appContext, phoneNumberInput.getText().toString(), screenTitle);
                paySbaView.setVisibility(View.VISIBLE);
                mobilePayRadio.setChecked(false);
                sabaOfferSanaaRadio.setChecked(false);
                mobileFawryRadio.setChecked(false);
                break;
            case 7:
                // The net and telephone views get a fixed code before init, and executeQuery sets
                // the same codes again before querying.
                netPayView.sourceValue = "3";
                netPayView.init(appContext, phoneNumberInput.getText().toString(), screenTitle);
                netPayView.setVisibility(View.VISIBLE);
                break;
            case 8:
                telPayView.lastValue = "4";
                telPayView.setup(appContext, phoneNumberInput.getText().toString(), screenTitle);
                telPayView.setVisibility(View.VISIBLE);
                break;
            case 9:
                // regionCode from the last north or south click tells the shared Fawry view which
                // region applies.
                fawryView.init(appContext, phoneNumberInput.getText().toString(), screenTitle, regionCode);
                fawryView.setVisibility(View.VISIBLE);
                sabaOfferAdenRadio.setChecked(false);
                paySbaRadio.setChecked(false);
                break;
            case 10:
                // Rial transfer uses its own fixed title instead of screenTitle.
                rialTransferView.init(appContext, phoneNumberInput.getText().toString(), "تحويل رصيد ريال موبايل");
                rialTransferView.setVisibility(View.VISIBLE);
                break;
            case 12:
                paymentRef = paymentView;
                paymentRef.openMode = true;
                paymentRef.init(appContext, phoneNumberInput.getText().toString(), screenTitle);
                paymentView.setVisibility(View.VISIBLE);
                sabaOfferAdenRadio.setChecked(false);
                paySbaRadio.setChecked(false);
                break;
            case 15:
                paymentRef = paymentView;
                paymentRef.isPostpaid = true;
                paymentRef.init(appContext, phoneNumberInput.getText().toString(), screenTitle);
                paymentView.setVisibility(View.VISIBLE);
                sabaOfferAdenRadio.setChecked(false);
                paySbaRadio.setChecked(false);
                break;
            // Unmapped modes hide the views instead of opening one.
            default:
                paymentView.setVisibility(View.GONE);
                paySbaView.setVisibility(View.GONE);
                offerSbfView.setVisibility(View.GONE);
                offerMtnView.setVisibility(View.GONE);
                offerSbaView.setVisibility(View.GONE);
                offerYmbView.setVisibility(View.GONE);
                rialTransferView.setVisibility(View.GONE);
                telPayView.setVisibility(View.GONE);
                netPayView.setVisibility(View.GONE);
                adenNetView.setVisibility(View.GONE);
                yemen4gView.setVisibility(View.GONE);
        }
    }

    /**
     * Unchecks before hiding, so a hidden radio never stays selected.
     */
    private void hideRadio(RadioButton radio) {
        radio.setChecked(false);
        radio.setVisibility(View.GONE);
    }

    /**
     * Hides every payment view without resetting any; bindRadio calls it before opening the chosen
     * view.
     */
    private void hideAllViews() {
        paymentView.setVisibility(View.GONE);
        paySbaView.setVisibility(View.GONE);
        offerMtnView.setVisibility(View.GONE);
        offerSbfView.setVisibility(View.GONE);
        offerSbaView.setVisibility(View.GONE);
        offerYmbView.setVisibility(View.GONE);
        rialTransferView.setVisibility(View.GONE);
        telPayView.setVisibility(View.GONE);
        netPayView.setVisibility(View.GONE);
        adenNetView.setVisibility(View.GONE);
        yemen4gView.setVisibility(View.GONE);
        fawryView.setVisibility(View.GONE);
    }

    /**
     * After a valid number, hides all radios and then reveals the set that fits the prefix.
     * AdenNet and Yemen4G numbers open their own view at once instead of offering radios.
     */
    private void showAppropriateViews() {
        hideRadio(telePayRadio);
        hideRadio(netPayRadio);
        hideRadio(mobilePayRadio);
        hideRadio(mobileOfferRadio);
        hideRadio(rialRadio);
        hideRadio(sabaOfferAdenRadio);
        hideRadio(sabaOfferSanaaRadio);
        hideRadio(paySbaRadio);
        hideRadio(mobileFawryAdenRadio);
        hideRadio(mobileFawryRadio);
        hideRadio(preSfPayRadio);
        hideRadio(southRadio);
        hideRadio(northRadio);
        hideRadio(ymFawryRadio);

        // Group 2 is the default; the branches below hide it or add group 4.
        String number = phoneNumberInput.getText().toString();
        segmentedGroup2.setVisibility(View.VISIBLE);
        segmentedGroup4.setVisibility(View.GONE);
        segmentedGroup3.setVisibility(View.GONE);

        // isValidNumber is called again to refresh landline for the current text before branching.
        if (isValidNumber(number) && !landline) {
            segmentedGroup2.setVisibility(View.VISIBLE);
            segmentedGroup4.setVisibility(View.GONE);
            segmentedGroup3.setVisibility(View.GONE);

            // "70" and "71" are tested before the broader branches. "71" shows only the region
            // choice, and the region handlers then reveal the options.
            if (number.startsWith("70")) {
                mobilePayRadio.setVisibility(View.VISIBLE);
                rialRadio.setVisibility(View.GONE);
            } else if (number.startsWith("71")) {
                segmentedGroup4.setVisibility(View.VISIBLE);
                southRadio.setVisibility(View.VISIBLE);
                northRadio.setVisibility(View.VISIBLE);
                rialRadio.setVisibility(View.GONE);
            } else if (number.startsWith("79")) {
                segmentedGroup2.setVisibility(View.GONE);
                segmentedGroup4.setVisibility(View.GONE);
                segmentedGroup3.setVisibility(View.GONE);
                // Sets a static label on AdenNet before init, and reset(false) follows init.
                AdenNet.operatorLabel = "ADENNET";
                adenNetView.init(appContext, phoneNumberInput.getText().toString(), screenTitle);
                adenNetView.reset(false);
                adenNetView.setVisibility(View.VISIBLE);
            } else if (number.startsWith("10")) {
                segmentedGroup2.setVisibility(View.GONE);
                segmentedGroup4.setVisibility(View.GONE);
                segmentedGroup3.setVisibility(View.GONE);
                // Yemen4G opens only for a nine-character number.
                if (number.length() != 9) return;
                yemen4gView.init(appContext, phoneNumberInput.getText().toString(), screenTitle);
                yemen4gView.clearFields(false);
                yemen4gView.setVisibility(View.VISIBLE);
            } else if (number.startsWith("77") || number.startsWith("97") || number.startsWith(WebServiceClient.loadYmNumber())) {
                mobilePayRadio.setVisibility(View.VISIBLE);
                mobileOfferRadio.setVisibility(View.VISIBLE);
                rialRadio.setVisibility(View.VISIBLE);
                ymFawryRadio.setVisibility(View.VISIBLE);
            } else if (number.startsWith("73") || number.startsWith("26")) {
                mobilePayRadio.setVisibility(View.VISIBLE);
                mobileFawryRadio.setVisibility(View.VISIBLE);
                mobileOfferRadio.setVisibility(View.VISIBLE);
                ymFawryRadio.setVisibility(View.VISIBLE);
                rialRadio.setVisibility(View.GONE);
            } else {
                // Any other mobile prefix gets the pay, Fawry and offer options, without rial.
                mobilePayRadio.setVisibility(View.VISIBLE);
                mobileFawryRadio.setVisibility(View.VISIBLE);
                mobileOfferRadio.setVisibility(View.VISIBLE);
                rialRadio.setVisibility(View.GONE);
            }
        } else if (number.startsWith("0") && landline) {
            // Landline numbers get only telePayRadio and netPayRadio.
            telePayRadio.setVisibility(View.VISIBLE);
            netPayRadio.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a query in the view that paymentMode points to, after setting a flag on that view to
     * false. Modes 5, 6, 9, 12 and 15 fall to the empty default and do nothing.
     */
    public void executeQuery() {
        switch (paymentMode) {
            case 1:
                paymentView.queryInProgress = false;
                paymentView.startQuery();
                break;
            case 2:
                offerYmbView.busy = false;
                offerYmbView.queryOfferStatus();
                break;
            case 3:
                offerMtnView.phoneValidated = false;
                offerMtnView.validateInBackground();
                break;
            case 4:
                offerSbfView.queryStarted = false;
                offerSbfView.queryBalance();
                break;
            case 7:
                netPayView.queried = false;
                netPayView.sourceValue = "3";
                netPayView.scheduleQuery();
                break;
            case 8:
                telPayView.queryInProgress = false;
                telPayView.lastValue = "4";
                telPayView.queryDelayed();
                break;
            // Rial transfer has no query here; its mode only hides the query button.
            case 10:
                queryButton.setVisibility(View.GONE);
                break;
            default:
        }
    }
}
