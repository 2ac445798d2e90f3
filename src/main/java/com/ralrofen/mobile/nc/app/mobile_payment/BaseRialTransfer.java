/*
 * Provides an Android view for sending an amount to a phone number, either as an online request or
 * by SMS. After the constructor inflates the layout, init must be called to bind the widgets and
 * listeners. The transfer button checks number type, phone, amount, minimum and balance, then
 * startConfirmation opens YMDialog; once confirmed, submitPayment sends an encrypted request whose
 * reply comes back in onResult. The SMS button runs the same checks except balance and, once
 * confirmed, passes a token string to Recharge.sendRechargeSms. Phone, user_type and balance are
 * shared by these paths, and reset clears them after a successful online transfer.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util2.ConfirmListener;
import app.util2.CurrencyFormatter;
import app.model.Recharge;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

/**
 * Implements WebListener so the WebAPIAsync task started in submitPayment reports its reply to
 * onResult.
 */
public class BaseRialTransfer extends LinearLayout implements WebListener {

    public View view;
    private Button btn_transfer,btn_paisms;
    private EditText txt_amount;
    private TextView lbl_amounttext;
    /**
     * Set only by init and cleared by reset, so after a reset validatePhone rejects every attempt
     * until init runs again.
     */
    private String Phone = "";
    private boolean sending=false;
    /**
     * "0" means no number type is chosen; "13" comes from rdo_ymb_num and "12" from rdo_rial_num,
     * and each picks its own minimum-amount parameter.
     */
    private String user_type="0";
    private Context context;
    public boolean initialized = false;

    private RadioGroup radio_group;
    private RadioButton rdo_ymb_num,rdo_rial_num;
    /**
     * Static, so the value set by the latest init is seen by every instance.
     */
    public static String UserCode="";
    private NcDatabaseHelper db;
    /**
     * Holds YMDialog.realCost after confirmation and is appended as the last token in both the
     * online and SMS payloads.
     */
    private String balance="0";
    /**
     * Online path: on every failed check it shows a dialog and re-enables the controls so the user
     * can retry; on success it hands off to the confirmation dialog instead of sending directly.
     */
    private void makePayment(){

        //validate Amount

        if(!user_type.equals("0")){

            if(validatePhone()){

                String amount=txt_amount.getText().toString();
                //min
                String minval = "";
                if(amount.isEmpty() || amount.trim().equals("")){
                    WebAPIAsync.showMessageDialog(context,context.getResources().getString(R.string.act_wrong_amount), context.getResources().getString(R.string.act_warning));
                    setControlsEnabled(false, true);
                    return;
                }
                else {
                    // Minimums come from stored system parameters, falling back to 100 for type 13
                    // and 1000 for type 12.
                    if (user_type.equals("13")) {
                        minval = db.getSysParamOr("MinmumRialMobBalTranAmount", "100");
                    } else if (user_type.equals("12")) {
                        minval = db.getSysParamOr("MinmumRialMobDealerBalTranAmount", "1000");
                    }
                }
                Double val_am = Double.parseDouble(amount);
                // The shared balance string may hold thousands separators, so commas are stripped
                // first; with "1,250" and an amount of 1300, 1250-1300 is negative and the
                // insufficient-balance dialog is shown.
                Double val_bal = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
                if(val_bal-val_am<0){

                    WebAPIAsync.showMessageDialog(context,context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_fail));
                    setControlsEnabled(false, true);
                    return;
                }
                if(val_am<Double.parseDouble(minval)){
                    // The alert text holds an XXXX placeholder replaced by the minimum, e.g. an
                    // amount of 50 for type 13 shows the message with 100.
                    WebAPIAsync.showMessageDialog(context,context.getResources().getString(R.string.act_transfer_alert).replace("XXXX",minval), context.getResources().getString(R.string.act_warning));
                    setControlsEnabled(false, true);
                    return;
                }

                try {

                    //send sms
                    String parse = context.getResources().getString(R.string.smstext_parser);
                    String Sms="";

                    String query = WebAPIAsync.tokenKey+parse+"*SEQUNCE*"+parse+Phone+parse+amount+parse+"RMBT"+parse+ Crypto.getDeviceInfo(context);
                    // Pricing token: token key, a fresh timestamp, CheckPaymentPrice and device
                    // info, joined by the smstext_parser resource; it becomes the UserTok extra of
                    // the dialog.
                    String balsms = WebAPIAsync.tokenKey+parse+WebAPIAsync.touchTimestamp()+parse+"CheckPaymentPrice"+parse+Crypto.getDeviceInfo(context);


                    // Fields are 38, phone, amount and two zeros; this string becomes the operTok
                    // extra of the dialog.
                    Sms="38"+ parse+Phone+parse+amount+parse+"0"+parse+"0";

                    // sendSms goes straight to startConfirmation with op 1, so nothing is sent
                    // until the user confirms.
                    sendSms(WebAPIAsync.deviceId,balsms,Sms,query);



                } catch (Exception ex) {
                    WebAPIAsync.showMessageDialog(context,context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                    ex.printStackTrace();
                }
            }
            else {
                setControlsEnabled(false, true);
            }
        }
        else {

            WebAPIAsync.showMessageDialog(context,context.getResources().getString(R.string.act_num_type_incorrect), context.getResources().getString(R.string.act_warning));
            setControlsEnabled(false, true);
        }

    }

    /**
     * Shows a warning and returns false when the stored phone is blank, has a length other than
     * WebServiceClient.loadMobileLength(), does not start with 7, or equals 777777777.
     */
    private boolean validatePhone(){
        // The cast requires the view's context to be an Activity.
        WebAPIAsync.hideKeyboard((Activity) context);

        String phone = Phone;

        // With a configured length of 9, "712345678" passes while "812345678" fails on its first
        // digit.
        if(phone.isEmpty() || phone.trim().equals("") || phone.length()!=WebServiceClient.loadMobileLength() || !(phone.substring(0, 1).equals("7")) || phone.equals("777777777"))
        {
            WebAPIAsync.showMessageDialog(context,context.getResources().getString(R.string.act_wrong_phone), context.getResources().getString(R.string.act_warning));

            return false;
        }
        return true;

    }

    /**
     * Enables or disables both buttons and the amount field together: false while a request is in
     * flight, true after a failed check or a declined dialog.
     */
    private void setControlsEnabled(boolean visible, boolean enable) {
        btn_transfer.setEnabled(enable);
        btn_paisms.setEnabled(enable);
        txt_amount.setEnabled(enable);
    }

    @Override
    public void onCancel2()
    {
            // Shows a long toast with the SMS-send-failure string.
            Toast.makeText(context,context.getResources().getString(R.string.act_smssendfail),Toast.LENGTH_LONG).show();
    }
    @Override
    public void onStart2(String action){

    }

    @Override
    public void onResult(String actionName, String actionResponse) {
        WebServiceClient.dismissProgress();
        String[] resultprms = actionResponse.split(context.getResources().getString(R.string.smstext_parser));

        String RMB = "DoPaymentYTCResponse".toUpperCase();
        String RMBT = "TransBal".toUpperCase();
        String Bal = "QueryBalanceResponse".toUpperCase();
        // HOLD is handled exactly like OK.
        if (resultprms[0].toUpperCase().equals("OK") || resultprms[0].toUpperCase().equals("HOLD")) {
            if (actionName.toUpperCase().equals(RMB)) {
                WebServiceClient.dismissProgress();
                this.txt_amount.setText("");
                setControlsEnabled(false, true);
                // The stored balance is replaced by the server's value, so the next balance check
                // in makePayment uses it.
                WebAPIAsync.balance=resultprms[1];


                // The success sound plays only when the SoundVal preference is true; the flag is
                // re-read from storage on each success.
                MediaPlayer mplayer = MediaPlayer.create(context, R.raw.succ_op);
                WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal");
                if (WebAPIAsync.soundEnabled)
                {
                    mplayer.start();
                }
                else
                {
                    mplayer.stop();
                }
                WebAPIAsync.showMessageDialog(context,context.getResources().getString(R.string.success_proc), context.getResources().getString(R.string.act_succes));
                // Clears the phone and number type, so another transfer needs a new init call and
                // a radio selection.
                reset();

            }
            else if (actionName.toUpperCase().equals(Bal)) {
            }
        }
        else {
            WebServiceClient.dismissProgress();

            // For a reply with fields FAIL, 105 and text, the dialog shows "(105): text"; shorter
            // replies are shown whole.
            if (resultprms.length >= 3) {
                WebAPIAsync.showMessageDialog(context,"(" + resultprms[1] + "): " + resultprms[2], context.getResources().getString(R.string.act_fail));
            }
            else {
                WebAPIAsync.showMessageDialog(context,actionResponse, context.getResources().getString(R.string.act_fail));
            }
            setControlsEnabled(false, true);
        }
    }

    /**
     * Only Balance and Sms are used here, as the Message and payobj of a type 1 confirmation.
     */
    public void sendSms(String Number,String Balance,String Sms,String queryprice){

        startConfirmation(1,Balance,Sms);
    }
    /**
     * Only inflates and attaches the layout; the widget fields stay null until init runs.
     */
    public BaseRialTransfer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        view = LayoutInflater.from(getContext()).inflate(R.layout.rial_transfer, null);
        addView(view);

    }
    /**
     * Must be called before any button is used: it stores the phone and user code, takes the
     * database from WebServiceClient.repository, wires all listeners and selects type 13 by
     * default.
     */
    public void init(Context context, String phone, String u) {
        this.context = context;
        Phone = phone;
        UserCode=u;
        initialized = true;

        db=WebServiceClient.repository;
        txt_amount = (EditText) findViewById(R.id.txt_amount);

        lbl_amounttext = (TextView) findViewById(R.id.lbl_amounttext);
        btn_transfer = (Button) findViewById(R.id.btn_transfer);
        btn_paisms = (Button) findViewById(R.id.btn_payment_sms);
        btn_transfer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                WebAPIAsync.hideKeyboard((Activity)context);
                // The button is disabled before the checks to stop repeated taps; each failure
                // path in makePayment enables it again.
                btn_transfer.setEnabled(false);
                makePayment();
            }
        });

        btn_paisms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                    // SMS path: same type, phone, amount and minimum checks as makePayment but
                    // with no balance check, since the payment goes by SMS.
                    btn_paisms.setEnabled(false);
                    try {
                        if (user_type.equals("0")) {
                            WebAPIAsync.showMessageDialog(context,context.getResources().getString(R.string.act_num_type_incorrect), context.getResources().getString(R.string.act_warning));
                            setControlsEnabled(false, true);
                            return;
                        }
                        if (validatePhone()) {
                            String amount = txt_amount.getText().toString();
                            String minval = "";
                            if (amount.isEmpty() || amount.trim().equals("")) {
                                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_amount), context.getResources().getString(R.string.act_warning));
                                btn_paisms.setEnabled(true);
                                return;
                            } else {

                                if (user_type.equals("13")) {
                                    minval = db.getSysParamOr("MinmumRialMobBalTranAmount", "100");
                                } else if (user_type.equals("12")) {
                                    minval = db.getSysParamOr("MinmumRialMobDealerBalTranAmount", "1000");
                                }
                            }
                            Double val_am = Double.parseDouble(amount);
                            Double val_bal = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
                            if (val_am < Double.parseDouble(minval)) {
                                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_transfer_alert).replace("XXXX", minval), context.getResources().getString(R.string.act_warning));
                                btn_paisms.setEnabled(true);
                                return;
                            }
                            // Type 2 confirmation carries no tokens; the SMS token string is built
                            // only after the user confirms.
                            startConfirmation(2, "", "");

                            // Re-enabled as soon as the dialog is launched, without waiting for
                            // its result.
                            btn_paisms.setEnabled(true);
                        }
                    }
                    catch (Exception ex)
                    {}
            }
        });


        radio_group = (RadioGroup) findViewById(R.id.radio_Group);
        rdo_ymb_num = (RadioButton) findViewById(R.id.rdo_ymb_num);
        rdo_ymb_num.setChecked(true);

        // Matches the radio button checked just above, so a transfer works without the user
        // touching the radio group.
        user_type="13";
        rdo_ymb_num.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                user_type = "13";
                // The hint shows the minimum for the chosen type.
                txt_amount.setHint(db.getSysParamOr("MinmumRialMobBalTranAmount","100"));
            }
        });

        rdo_rial_num = (RadioButton) findViewById(R.id.rdo_rial_num);
        rdo_rial_num.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                user_type = "12";
                txt_amount.setHint(db.getSysParamOr("MinmumRialMobDealerBalTranAmount","1000"));
            }
        });

        txt_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field clears the words label instead of parsing.
                if (s == null || s.equals("") || s.length() == 0) {
                    lbl_amounttext.setText("");
                } else {
                    showActions();

                    // amounts above 50000 are capped
                    Double samount=Double.valueOf(Double.parseDouble(s.toString()));
                    // Typing 60000 shows a warning and rewrites the field to 50000; that rewrite
                    // fires this listener again, which then passes the cap and shows the words for
                    // 50000.
                    if (samount>50000)
                    {
                        WebAPIAsync.showMessageDialog(context,"لا يمكن تحويل اكثر من 50 الف ريال","تنبيه");
                        txt_amount.setText("50000");
                        return;
                    }

                    // Shows the amount in Arabic words below the field.
                    lbl_amounttext.setText(CurrencyFormatter.toArabicWords((Double.parseDouble(s.toString()))));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setControlsEnabled(true, true);
        WebAPIAsync.applyTextFont(context, (TextView) findViewById(R.id.txt_note), "a1.ttf", 20);
        txt_amount.requestFocus();
    }

    /**
     * Puts the view back into an unselected state: no phone, no amount, no number type and both
     * radio buttons unchecked.
     */
    public void reset() {
        setControlsEnabled(true, true);
        Phone = "";
        txt_amount.setText("");
        user_type = "0";
        rdo_rial_num.setChecked(false);
        rdo_ymb_num.setChecked(false);
        txt_amount.requestFocus();
    }

    /**
     * op 1 leads to the online submitPayment and op 2 to the SMS send; any other op leaves msgs
     * empty, so reading its first element throws.
     */
    public void startConfirmation(int op,String Message,String payobj) {
        String[] msgs = new String[0];
        String amount=txt_amount.getText().toString();
        // The static pricing flags on Recharge are reset before each lookup so an earlier lookup
        // does not affect this one.
        Recharge.hasRate=false;
        Recharge.pricingOption="0";
        if (op==1)
        {
            msgs = Recharge.lookupPricing(context,"38",

                    "0", amount, Message, payobj, "");
        }
        else if (op==2)
        {
            msgs = Recharge.lookupPricing(context,"38",

                    "0", amount, "", "", "");
        }
        // lookupPricing returns the category id, the real price and the discount in that order.
        String ReCatId = msgs[0];
        String realprice = msgs[1];
        String disCount = msgs[2];

        String[] Unites = new String[2];

        // The dialog message holds the phone, category id, real price and an empty fourth entry.
        String[] rechargemes = new String[4];
        rechargemes[0] = Phone;
        rechargemes[1] = ReCatId;
        rechargemes[2] = realprice;
        rechargemes[3] = "";

        Intent intent = new Intent(context, YMDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", rechargemes);
        intent.putExtra("checkvalue", true);
        intent.putExtra("isDefault", "0");
        intent.putExtra("TransId", "38");
        intent.putExtra("UserTok", Message);
        intent.putExtra("operTok", payobj);
        intent.putExtra("CatID", "");
        intent.putExtra("checkAmount", false);
        Unites[0] = "وحدة";
        Unites[1] = context.getResources().getString(R.string.act_rial);
        intent.putExtra("Unites", Unites);
        intent.putExtra("ServiceName", "ريال موبايل");
        context.startActivity(intent);
        // The result comes back through a listener set on YMDialog; the anonymous class captures
        // op to choose the branch on confirmation.
        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean value) {

                if (value) {
                    // An empty or missing real cost is stored as "0.0" so the payloads always
                    // carry a numeric last field.
                    balance=YMDialog.realCost;
                    if (balance==null || balance.equals(""))
                    {
                        balance="0.0";
                    }
                    // The amount sent is the one the dialog returns, not the text field's current
                    // value.
                    String amount=YMDialog.amount;
                    if (op==1) {

                        WebAPIAsync.appContext = context;
                        // All controls stay disabled while the request runs; onResult enables them
                        // again on both success and failure.
                        setControlsEnabled(false, false);
                        WebServiceClient.showProgress(context);

                        submitPayment(amount);
                    } else if (op==2) {

                        String parse = context.getResources().getString(R.string.smstext_parser);
                        // Fields: token key, a fresh timestamp, 0, 38, phone, amount, 0, 0 and the
                        // confirmed cost.
                        String urmbsms = WebAPIAsync.tokenKey + parse +WebAPIAsync.touchTimestamp()+parse + 0+parse+"38"+parse+Phone+parse+amount+parse+0+parse+0+parse+balance;
                        Recharge.sendRechargeSms(context,

                                urmbsms);

                    }
                }
                else {

                    // Re-enable controls

                    setControlsEnabled(false, true);
                }
            }
        });


    }

    /**
     * The online transfer button appears only with an active network connection, while the SMS
     * button always appears; once shown, neither is hidden again here.
     */
    public void showActions() {
        if (WebServiceClient.isActiveNetworkConnected(context))
        {
            btn_transfer.setVisibility(VISIBLE);
        }
        btn_paisms.setVisibility(VISIBLE);
    }

    private WebAPIAsync transfertask;
    /**
     * Builds the three parameters WebAPIAsync expects: action name, the UserID pair and the
     * encrypted UserToken pair.
     */
    public  void submitPayment(String amount)
    {
        String[] params = new String[3];
        params[0] = "DoPaymentYTC";
        params[1] = "UserID;" + WebAPIAsync.oid;

        String parse = context.getResources().getString(R.string.smstext_parser);
        // Token order is key, timestamp, phone, amount, RMBT, device info and the confirmed cost,
        // joined by the smstext_parser resource.
        String transferTokens = WebAPIAsync.tokenKey + parse +WebAPIAsync.touchTimestamp()+parse + Phone + parse+amount+parse+"RMBT"+parse+ Crypto.getDeviceInfo(context)+parse+balance;
        // Encrypt the stuff then attach the payload
        try {
            // Encrypted with WebAPIAsync.decryptKey before being attached; if encryption fails, no
            // task runs and the exception message is shown.
            transferTokens = Crypto.encrypt(transferTokens, WebAPIAsync.decryptKey);
            params[2] = "UserToken;" + transferTokens;

            transfertask = new WebAPIAsync(this);
            // The action name is stored statically on WebAPIAsync before the task runs.
            WebAPIAsync.actionName = params[0];
            transfertask.execute(params);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // The controls stay disabled after this warning because only onResult and the dialog
            // listener enable them again.
            WebAPIAsync.showMessageDialog(context,ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }

}
