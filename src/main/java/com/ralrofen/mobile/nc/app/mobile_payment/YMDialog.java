/*
 * Activity that shows a payment confirmation form. onCreate reads the launching intent's extras,
 * sets the labels, shows or hides sections by flag, and wires the counter, loan, subscription,
 * pay-type and button handlers. Price data arrives in the static messages array, which
 * displayMessages spreads over the text views as the last step of onCreate. Edits to the cost
 * field go to a PriceTextWatcher. Toggling the loan box reprices through Recharge.lookupPricing.
 * Continue copies the chosen options into static fields and passes true to the static
 * resultListener. Exit passes false. Both finish the activity before notifying the listener.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import app.model.Recharge;
import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;
import app.util2.ConfirmListener;

public class YMDialog extends Activity {

    public EditText costInput, realCostInput;
    public TextView offerText, extraText, phoneNumText, amountValue,cardNumText,costLabel,amountLabel,titleText;
    Button continueButton, exitButton;
    ImageView increaseImage, decreaseImage;
    CheckBox smsCheck,loanCheck,subscribeCheck;
    LinearLayout amountLayout, phoneLayout,extraLayout,counterLayout, payTypeLayout,smsLayout,categoryLayout;
    /**
     * Static, so the value outlives this instance; it is written only by the counter buttons.
     */
    public static int quantity;
    RadioGroup payGroup;
    RadioButton withSmsRadio;
    /**
     * Set on continue to "1" when the SMS box is checked and to "2" otherwise.
     */
    public static String smsOption = "2";
    /**
     * "2" means the direct-pay radio button is selected; any other selection gives "1".
     */
    public static String payMethod = "1";
    /**
     * Filled by Recharge.lookupPricing in the loan handler; index 0 and index 1 are read.
     */
    String[] pricingResult;
    /**
     * Holds index 1 of the last pricing lookup; PriceUiUpdater reads it from another Runnable.
     */
    String offerValue;
    public static String amount;
    public static String cardNumber;
    public static String realCost;
    /**
     * Set in onCreate from the transaction type info, or "1" when there is no info.
     */
    public static String pricingMode;


    /**
     * Card count shown in cardNumText; the buttons keep it between 1 and 10.
     */
    int counter = 1;
    /**
     * Cost from messages[1], kept so that unchecking the subscription box can restore it.
     */
    String baseCost="";
    Context appContext;
    static NcDatabaseHelper settings;
    /**
     * Cost plus or minus the loan fee, computed in the loan handler.
     */
    Double totalAmount = 0.0;
    /**
     * Static default; onCreate replaces it with the "PrepaidLoanAmount" system parameter.
     */
    private static double loanFee = 120.0;
    /**
     * Static, so it must hold the current dialog's data when the activity is created; onCreate
     * overwrites it from the intent's "message" extra.
     */
    public static String[]messages;
    /**
     * Static and shared by every instance; the buttons check it for null before calling it.
     */
    public static ConfirmListener resultListener;
    /**
     * Starts as two null entries; onCreate replaces it with the transaction type info.
     */
    public static String[] planOptions  = new String[2] ;

    public static void setResultListener(ConfirmListener listener) {
        resultListener = listener;
    }

    /**
     * Spreads messages by index over the form: 0 is the phone number, 1 is the cost (also kept in
     * baseCost), 2 is the amount, 3 is the offer, and 4 is the extra text. Entries after index 4
     * are ignored.
     */
    public void displayMessages() {

        if (messages != null) {
            try {
                if (messages.length > 0) {

                    // With five or more entries the extra section is shown and index 4 fills it.
                    // With one to four entries the extra section's visibility is left as it is.
                    if(messages.length > 4){
                        extraLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < messages.length; i++) {
                            switch(i){

                                case 0:
                                    phoneNumText.setText(messages[i]);
                                    break;
                                case 1:
                                    baseCost = String.valueOf(messages[i]);
                                    // Setting the cost text fires the PriceTextWatcher, which was
                                    // attached earlier in onCreate.
                                    costInput.setText(messages[i]);
                                    break;
                                case 2:
                                    amountValue.setText(messages[i]);
                                    break;
                                case 3:
                                    offerText.setText(messages[i]);
                                    break;
                                case 4:
                                    extraText.setText(messages[i]);
                                    break;
                            }}
                    }else{
                        for (int i = 0; i < messages.length; i++) {
                            switch(i){

                                case 0:
                                    phoneNumText.setText(String.valueOf(messages[i]));
                                    break;
                                case 1:
                                    baseCost = String.valueOf(messages[i]);
                                    costInput.setText(String.valueOf(messages[i]));
                                    break;
                                case 2:
                                    amountValue.setText(String.valueOf(messages[i]));
                                    break;
                                case 3:
                                    offerText.setText(String.valueOf(messages[i]));
                                    break;
                            }
                        }
                    }

                }

            } catch (Exception e) {
                // Any failure while filling the views is logged and the rest of the mapping is
                // skipped.
                Log.v("Exceptionnnn", e.getMessage());
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ym_dialog);
        // The repository must already be set, because settings is used below without a null check.
        settings = WebServiceClient.repository;
        appContext = this;
        costInput = (EditText) findViewById(R.id.txt_costt);
        titleText = (TextView) findViewById(R.id.d_title);
        phoneNumText = (TextView) findViewById(R.id.txt_phonenum);
        offerText = (TextView) findViewById(R.id.txt_offer);
        extraText= (TextView) findViewById(R.id.txt_extra);

        costLabel= (TextView) findViewById(R.id.cost);
        amountLabel= (TextView) findViewById(R.id.am);

        realCostInput = (EditText) findViewById(R.id.txt_realcost);

        extraLayout = (LinearLayout) findViewById(R.id.lyt_extra);
        categoryLayout = (LinearLayout)findViewById(R.id.CatName);
        smsLayout = (LinearLayout) findViewById(R.id.sms_check);
        payTypeLayout= (LinearLayout) findViewById(R.id.pay_type);
        phoneLayout = (LinearLayout) findViewById(R.id.phon_Layout);
        amountLayout = (LinearLayout) findViewById(R.id.amountlyt);
        smsCheck = (CheckBox) findViewById(R.id.chk_pay_sms);
        loanCheck = (CheckBox) findViewById(R.id.chk_Loan);
        cardNumText = (TextView) findViewById(R.id.card_num);
        counterLayout = (LinearLayout) findViewById(R.id.counterlyt);
        increaseImage = (ImageView) findViewById(R.id.increase_numBtn);
        decreaseImage = (ImageView) findViewById(R.id.decrease_numBtn);
        payGroup = (RadioGroup) findViewById(R.id.rdoGropPay);
        withSmsRadio = (RadioButton) findViewById(R.id.withSmsServ);
        subscribeCheck = (CheckBox) findViewById(R.id.chk_PaySub);

        // Because payMethod is static, it keeps the value from a previous dialog unless this radio
        // button starts checked.
        if (withSmsRadio.isChecked()) {
            payMethod = "1";
        }

        amountValue = (TextView) findViewById(R.id.amount_val);

        // The launching intent must carry extras, because the returned bundle is used without a
        // null check.
        Bundle extraInfo = getIntent().getExtras();
        extraInfo.getString("Unites");
        String title = extraInfo.getString("ServiceName");
        messages = extraInfo.getStringArray("message");
        boolean checkCtg = extraInfo.getBoolean("checkvalue");
        boolean smsInfo = extraInfo.getBoolean("bysms", false);
        // When the "WithNumber" extra is missing, the phone row is shown.
        boolean phInfo = extraInfo.getBoolean("WithNumber", true);
        boolean checkPrice = extraInfo.getBoolean("checkAmount");
        String transId = extraInfo.getString("TransId");
        String isDefault = extraInfo.getString("isDefault");
        String userToken = extraInfo.getString("UserTok");
        String operToken = extraInfo.getString("operTok");
        String catId = extraInfo.getString("CatID");
        boolean isLoan = extraInfo.getBoolean("IsLoan");
        // Bundle keys are case-sensitive, so "isLoan" is a different extra from "IsLoan": this one
        // only presets the loan box's checked state, while "IsLoan" shows the boxes and enables
        // repricing.
        boolean isLoanVal = extraInfo.getBoolean("isLoan", false);
        extraInfo.getString("Firstval");
        // When "realAmount" is absent, the real-cost field gets a single space.
        String realValue = extraInfo.getString("realAmount"," ");
        boolean networkConnect = extraInfo.getBoolean("NetworkIsConnected", false);
        boolean cardCount = extraInfo.getBoolean("CardCount", false);
        boolean usingsms_check = extraInfo.getBoolean("Usingsms", false);

        smsCheck.setChecked(usingsms_check);

        payGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.DirectPayServ:
                        payMethod = "2";
                        break;

                    default:
                        payMethod = "1";
                }
            }
        });

        realCostInput.setText(realValue);

        if(!phInfo){
            phoneLayout.setVisibility(View.GONE);
        }else{
            phoneLayout.setVisibility(View.VISIBLE);
        }


        // Parsing throws NumberFormatException if the stored parameter is not numeric; when the
        // parameter is absent, the fee is 120.0.
        loanFee = Double.parseDouble(settings.getSysParamOr("PrepaidLoanAmount", "120"));
        String userOption = settings.getSysParamOr("UserPricingPlanOption","2");
        // The returned array is read at index 1, so a non-empty result needs at least two entries.
        planOptions = settings.getTransactionTypeInfo(transId);

        if(planOptions == null || planOptions.length == 0){
            pricingMode = "1";
        }else{
            pricingMode = planOptions[1];
        }

        // The pricing plan option decides which label shows the cost and which the amount
        if(!userOption.equals("1") || Recharge.isPrepaid) {
            costLabel.setText("التكلفة :");
            amountLabel.setText("المبلغ :");
        }
        else {
            costLabel.setText("المبلغ :");
            amountLabel.setText("التكلفة :");
        }


        // Each true flag reveals its section. Sections whose flag is false keep their layout
        // visibility, unless every flag is false.
        if (networkConnect) {
            payTypeLayout.setVisibility(View.VISIBLE);
        }
        if (smsInfo) {
            smsLayout.setVisibility(View.VISIBLE);
        }
        if (cardCount) {
            counterLayout.setVisibility(View.VISIBLE);
        }
        if (isLoan) {
            subscribeCheck.setVisibility(View.VISIBLE);
            loanCheck.setVisibility(View.VISIBLE);
        } else if (!isLoan && !cardCount && !smsInfo && !networkConnect) {
            smsLayout.setVisibility(View.GONE);
            loanCheck.setVisibility(View.GONE);
            counterLayout.setVisibility(View.GONE);
            payTypeLayout.setVisibility(View.GONE);
            subscribeCheck.setVisibility(View.GONE);
        }

        if(isLoanVal){
            loanCheck.setChecked(true);
        }else{
            loanCheck.setChecked(false);
        }

        // A true "checkAmount" hides the amount row, and a true "checkvalue" hides the category
        // row.
        if (checkPrice) {
            amountLayout.setVisibility(View.GONE);
        } else {
            amountLayout.setVisibility(View.VISIBLE);
        }

        if(checkCtg){
            categoryLayout.setVisibility(View.GONE);
        }
        else{
            categoryLayout.setVisibility(View.VISIBLE);
        }

        titleText.setText(title);

        increaseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                counter++;
                quantity = counter;
                if (counter >= 10) {
                    counter = 10;
                    quantity = 10;
                }
                cardNumText.setText(String.valueOf(quantity));

            }
        });

        decreaseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                counter--;
                quantity = counter;
                if (counter <= 0) {
                    counter = 1;
                    quantity = 1;
                }
                cardNumText.setText(String.valueOf(quantity));
            }
        });

        // Attached before displayMessages runs, so the cost filled from messages also goes through
        // the watcher.
        costInput.addTextChangedListener(new PriceTextWatcher(this, transId,isDefault,userToken,operToken,catId));

        exitButton = (Button) findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button first stops a second tap from notifying the listener twice.
                exitButton.setEnabled(false);
                finish();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // appContext is this activity, so the cast holds; hiding the keyboard is done
                    // only on API 17 and above.
                    WebAPIAsync.hideKeyboard((Activity) appContext);
                }
                if (resultListener != null) {
                    resultListener.onConfirm(false);
                }
            }
        });


        loanCheck.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             try {
                                                 Double.parseDouble(costInput.getText().toString());
                                             } catch (NumberFormatException e) {
                                                 loanCheck.setChecked(!loanCheck.isChecked());
                                                 return;
                                             }

                                             if (loanCheck.isChecked()) {
                                                 // When the "IsLoan" extra was false, checking the
                                                 // box leaves it checked but changes nothing else.
                                                 if (!isLoan) {
                                                     return;
                                                 }
                                                 // The loan fee is added to the typed cost: a cost of
                                                 // 500 with a fee of 120 gives 620.0, which is sent
                                                 // for pricing and written back to the cost field.
                                                 totalAmount = loanFee + Double.parseDouble(costInput.getText().toString());
                                                 Recharge.hasLoan = true;
                                                 pricingResult = Recharge.lookupPricing(BaseActivity.activityContext, transId, String.valueOf(isDefault), String.valueOf(totalAmount), userToken, operToken, catId);
                                                 String cost = pricingResult[0];
                                                 offerValue= pricingResult[1];
                                                 // The offer from index 1 goes to the amount view.
                                                 // Writing the cost field afterwards also fires the
                                                 // PriceTextWatcher.
                                                 amountValue.setText(String.valueOf(offerValue));
                                                 costInput.setText(String.valueOf(totalAmount));
                                             } else {

                                                 // Unchecking subtracts the fee from whatever the
                                                 // field holds: 620.0 becomes 500.0, and 500 becomes
                                                 // 380.0.
                                                 totalAmount = Double.parseDouble(costInput.getText().toString()) - loanFee;
                                                 // Recharge.hasLoan is a static flag that mirrors the
                                                 // box's state.
                                                 Recharge.hasLoan = false;
                                                 pricingResult = Recharge.lookupPricing(BaseActivity.activityContext, transId, String.valueOf(isDefault), String.valueOf(totalAmount), userToken, operToken, catId);
                                                 String cost = pricingResult[0];
                                                 offerValue= pricingResult[1];
                                                 amountValue.setText(String.valueOf(offerValue));
                                                 costInput.setText(totalAmount.toString());
                                             }
                                         }
                                     }

        );

        subscribeCheck.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {

                                                  // Checking the box zeroes the cost. Unchecking
                                                  // restores the cost from messages[1], or an empty
                                                  // string if it was never set. Both go through the
                                                  // cost watcher.
                                                  if(subscribeCheck.isChecked()){

                                                      costInput.setText("0.0");
                                                  }else{

                                                      costInput.setText(baseCost);
                                                  }
                                              }
                                          }

        );

        continueButton = (Button) findViewById(R.id.btn_cont);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Disabled first so a second tap cannot notify the listener twice.
                    continueButton.setEnabled(false);
                    // The chosen options are copied into static fields, which stay readable after
                    // finish() destroys this instance.
                    smsOption = (smsCheck.isChecked())?"1":"2" ;
                    String cost = costInput.getText().toString();
                    amount = (subscribeCheck.isChecked())?"0.0":cost;
                    cardNumber = cardNumText.getText().toString();
                    amount = costInput.getText().toString();
                    // Surrounding whitespace is trimmed, so the single-space default becomes an
                    // empty string.
                    realCost = realCostInput.getText().toString().trim();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        WebAPIAsync.hideKeyboard((Activity) appContext);
                    }
                    // The activity finishes before the listener runs, and the listener receives
                    // true.
                    finish();

                    if (resultListener != null) {
                        resultListener.onConfirm(true);
                    }

                } catch (Exception e) {

                }
            }
        });
        // Called last, once every view and the cost watcher are in place.
        displayMessages();
    }
}
