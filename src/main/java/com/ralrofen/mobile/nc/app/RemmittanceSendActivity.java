/*
 * Collects a money-remittance request (beneficiary, sender, network, purpose and amount) and sends
 * it to the server in two round trips. A submit tap first runs validateInput, then checkRemittance
 * posts a "CHECKREMMIT" request. An OK or HOLD reply carries a fee, which showConfirmDialog asks
 * the user to accept. Accepting calls sendRemittance, which posts the same form under a "Remmit"
 * token and, on OK or HOLD, takes the new balance from the reply. The spinners' view tags hold the
 * selected item ids, and formState picks the button labels and the reset behaviour.
 */
package com.ralrofen.mobile.nc.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import app.util.AppHelper;
import app.util.ResultCallback2;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemmittanceSendActivity extends BaseActivity {
    Button submitButton;
    Button resetButton;
    /**
     * Each spinner's tag holds the id of the selected SpinnerItem as a string, and "" means
     * nothing is selected; validation and both request builders read these tags.
     */
    EditSpinner purposeSpinner;
    EditSpinner networkSpinner;

    EditText amountEdit;
    EditText benfNameEdit;
    EditText benfPhoneEdit;
    EditText benfAddressEdit;
    EditText senderNameEdit;
    EditText senderPhoneEdit;

    private Context context;
    /**
     * Read by updateButtons and the reset button: 3 selects the resubmit/delete labels and a
     * confirmation before reset; resetForm sets it to 1.
     */
    private int formState = 0;
    private AppHelper serviceBinder;
    private String lastResponse;
    private ContentValues contentValues=new ContentValues();
    /**
     * Static, so it is shared by every instance; its string form is encrypted into the
     * OperationToken field of both requests.
     */
    public static int operationId = 0;
    /**
     * Fallback minimum amount in the same text form as the balance; onCreate replaces it with the
     * "SendRemmitMinimumAmount" system parameter, which also defaults to "1000".
     */
    String minimumAmount="1000";
    /**
     * Static text put into the toolbar title view when the activity is created.
     */
    public static String toolbarTitle = "";


    /**
     * Maps the tag ids "1"–"3" of the purpose spinner and "1"–"5" of the network spinner to their
     * string-resource labels; any other tag, including "", leaves that spinner's text as it is.
     */
    private void applySpinnerLabels() {
        switch (this.purposeSpinner.getTag().toString()) {
            case "1":
                this.purposeSpinner.setText(this.context.getResources().getString(R.string.remmittanc_perpose_1));
                break;
            case "2":
                this.purposeSpinner.setText(this.context.getResources().getString(R.string.remmittanc_perpose_2));
                break;
            case "3":
                this.purposeSpinner.setText(this.context.getResources().getString(R.string.remmittanc_perpose_3));
                break;
            default:
                break;
        }
        switch (this.networkSpinner.getTag().toString()) {
            case "1":
                this.networkSpinner.setText(this.context.getResources().getString(R.string.sim_num_type_1));
                return;
            case "2":
                this.networkSpinner.setText(this.context.getResources().getString(R.string.sim_num_type_2));
                return;
            case "3":
                this.networkSpinner.setText(this.context.getResources().getString(R.string.sim_num_type_3));
                return;
            case "4":
                this.networkSpinner.setText(this.context.getResources().getString(R.string.sim_num_type_4));
                return;
            case "5":
                this.networkSpinner.setText(this.context.getResources().getString(R.string.sim_num_type_5));
                return;
            default:
                return;
        }
    }

    private void resetAndFocus() {
        resetForm();
        this.benfNameEdit.requestFocus();
    }

    /**
     * Clears every text field and both spinner texts and tags, so validation sees no network
     * selected again. It then returns to state 1, re-enables submit and relabels the buttons;
     * submit is re-enabled only here or on a failure or decline path.
     */
    private void resetForm() {
        this.amountEdit.setText("");
        this.benfNameEdit.setText("");
        this.benfAddressEdit.setText("");
        this.senderNameEdit.setText("");
        this.senderPhoneEdit.setText("");

        this.amountEdit.setText("");
        this.benfPhoneEdit.setText("");

        this.purposeSpinner.setText("");
        this.purposeSpinner.setTag("");
        this.networkSpinner.setText("");
        this.networkSpinner.setTag("");

        this.formState = 1;
        this.submitButton.setEnabled(true);
        updateButtons();
    }

    /**
     * Stores the raw reply part and shows a success dialog; always returns true. "OK" shows the
     * plain success text, and any other type (HOLD here) adds an Arabic note that the outcome will
     * be reported later.
     */
    private boolean showResult(String res, String resType) {
        this.lastResponse = res;
        String msg = resType.equals("OK") ? this.context.getResources().getString(R.string.success_proc) : this.context.getResources().getString(R.string.act_do_app_success) + "\nسوف يتم اشعاركم لاحقا بنتيجة العملية";
        WebAPIAsync.showMessageDialog(this.context, msg, this.context.getResources().getString(R.string.act_succes));
        return true;
    }

    /**
     * Asks the user to accept the fee returned by checkRemittance, with an Arabic message stating
     * that this amount in riyals will be deducted as the sending fee. Yes starts the actual send,
     * and No re-enables submit so the form can be edited and retried.
     */
    private void showConfirmDialog(String amount) {

            //Instantiate builder variable
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

            // set title
            builder.setTitle(this.context.getResources().getString(R.string.Warning));

            // set message
            builder.setMessage("سوف يتم خصم مبلغ "+amount +" ريال كعمولة إرسال الحوالة\n"+
                    "هل تريد المتابعة؟");

            //set icon
            builder.setIcon(R.drawable.ic_launcher);

            //set positive yes button
            builder.setPositiveButton(this.context.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    try{
                        // Any exception thrown synchronously while starting the send is shown as a
                        // failure dialog with its message instead of escaping the click handler.
                        sendRemittance();
                    }catch (Exception ex){
                        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.fail_proc)+"\n"+ex.getMessage(), context.getResources().getString(R.string.act_fail));
                    }


                }
            });

            //set negative no button
            builder.setNegativeButton(this.context.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The check path left submit disabled while this dialog was open, so declining
                    // must re-enable it.
                    submitButton.setEnabled(true);
                    return;
                }
            });

            //create and show dialog
            AlertDialog alert = builder.create();
            alert.show();
    }

    /**
     * Sets both buttons' labels and tags from formState: state 3 gives the resubmit and delete
     * labels with tags "3", and every other state gives the normal submit and new labels with tags
     * "1".
     */
    private void updateButtons() {
        if (this.formState == 3) {
            this.submitButton.setText(this.context.getResources().getString(R.string.sim_submit_agine));
            this.resetButton.setText(this.context.getResources().getString(R.string.sim_delete));
            this.submitButton.setTag("3");
            this.resetButton.setTag("3");
            return;
        }
        this.submitButton.setTag("1");
        this.resetButton.setTag("1");
        this.submitButton.setText(this.context.getResources().getString(R.string.sim_submit));
        this.resetButton.setText(this.context.getResources().getString(R.string.new_account));
    }

    /**
     * Fills the network and purpose spinners from the local repository lists "REMMITNETWORK" and
     * "REMMITREASON" and wires their selection callbacks to keep the tags in step. If the
     * repository lookup throws, the user gets a toast saying synchronisation is still running.
     */
    private void loadSpinners() {
        try {
            final AppHelper helper = WebServiceClient.database;

            List<SpinnerItem> itemList = WebServiceClient.repository.getListItemsByType("REMMITNETWORK");
            try {
                // A failure to fill is swallowed, so the spinner is left empty but the rest of the
                // setup still runs.
                helper.fillSpinner(this.networkSpinner, itemList, this.context);
            } catch (Exception e) {
            }
            // Start with no selection so validateInput rejects the network until the user picks
            // one.
            this.networkSpinner.setTag("");
            this.networkSpinner.setEditable(false);
            this.networkSpinner.setSelectionCallback(new ResultCallback2() {
                @Override
                public void accept(Object data) {
                    // A null selection clears the tag back to ""; otherwise the item's id becomes
                    // the tag value sent as Remmit_Network.
                    if (data != null) {
                        String val = ((SpinnerItem) data).getId();
                        RemmittanceSendActivity.this.networkSpinner.setTag(val);

                        return;
                    }
                    RemmittanceSendActivity.this.networkSpinner.setTag("");

                }
            });
            this.networkSpinner.setEditable(false);

            List<SpinnerItem> reasonList = WebServiceClient.repository.getListItemsByType("REMMITREASON");
            try {
                helper.fillSpinner(this.purposeSpinner, reasonList, this.context);
            } catch (Exception e2) {
            }
            this.purposeSpinner.setTag("");
            this.purposeSpinner.setEditable(false);
            this.purposeSpinner.setSelectionCallback(new ResultCallback2() {
                @Override
                public void accept(Object data) {
                    if (data != null) {
                        String val = ((SpinnerItem) data).getId();
                        RemmittanceSendActivity.this.purposeSpinner.setTag(val);

                        return;
                    }
                    RemmittanceSendActivity.this.purposeSpinner.setTag("");

                }
            });
            this.purposeSpinner.setEditable(false);
            // Both tags were just set to "", so at this point neither switch in applySpinnerLabels
            // matches.
            applySpinnerLabels();
        } catch (Exception e3) {
            Toast.makeText(this.context, "مازالت عملية المزامنه مستمره", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, showing one error dialog and
     * returning false. A non-numeric amount or balance makes parseDouble throw instead, which the
     * submit handler catches.
     */
    private boolean validateInput() {

        boolean valid = true;
        String res = "";


        // Double spaces are removed and single spaces become "#" for splitting, e.g. "Ali Ahmed
        // Saleh" gives ["Ali","Ahmed","Saleh"]. Every part must have at least 2 characters.
        String[] names=benfNameEdit.getText().toString().trim().replace("  ","").replace(" ","#").split("#");
        for (String s : names) {
            if(s.length()<2){
                WebAPIAsync.showMessageDialog(this.context,this.context.getResources().getString(R.string.remmittanc_benf_name) + " " + this.context.getResources().getString(R.string.act_not_correct),this.context.getResources().getString(R.string.act_error));
                return false;
            }
        }
        // At least three name parts and 12 trimmed characters are required: "Ali Omar Sa" has
        // three parts but only 11 characters, so it fails.
        if (names.length < 3 || benfNameEdit.getText().toString().trim().length()<12) {
            WebAPIAsync.showMessageDialog(this.context,this.context.getResources().getString(R.string.remmittanc_benf_name) + " " + this.context.getResources().getString(R.string.act_not_correct),this.context.getResources().getString(R.string.act_error));
            return false;
        }


        // A null tag and an empty tag both mean no network was chosen; the null check must come
        // first because the next check calls toString on the tag.
        if (networkSpinner.getTag()==null) {
            WebAPIAsync.showMessageDialog(this.context,this.context.getResources().getString(R.string.remmittanc_network) + " " + this.context.getResources().getString(R.string.act_not_correct),this.context.getResources().getString(R.string.act_error));
            return false;
        }
        if(networkSpinner.getTag().toString().equals("")){
            WebAPIAsync.showMessageDialog(this.context,this.context.getResources().getString(R.string.remmittanc_network) + " " + this.context.getResources().getString(R.string.act_not_correct),this.context.getResources().getString(R.string.act_error));
            return false;
        }

        if (amountEdit.getText().toString().trim().equals("")) {
            WebAPIAsync.showMessageDialog(this.context,this.context.getResources().getString(R.string.remmittanc_amount) + " " + this.context.getResources().getString(R.string.act_not_correct),this.context.getResources().getString(R.string.act_error));
            return false;
        }
        // The beneficiary phone must be exactly 9 characters after trimming; the content is not
        // checked for digits.
        if (benfPhoneEdit.getText().toString().trim().length() != 9) {
            WebAPIAsync.showMessageDialog(this.context,this.context.getResources().getString(R.string.remmittanc_benf_phone) + " " + this.context.getResources().getString(R.string.act_not_correct),this.context.getResources().getString(R.string.act_error));
            return false;
        }
        if (senderNameEdit.getText().toString().trim().equals("")) {
            WebAPIAsync.showMessageDialog(this.context,this.context.getResources().getString(R.string.remmittanc_sender_name) + " " + this.context.getResources().getString(R.string.act_not_correct),this.context.getResources().getString(R.string.act_error));
            return false;
        }


        // Thousands separators are stripped before parsing, so "1,500" becomes 1500.0.
        double amount=Double.parseDouble(amountEdit.getText().toString().replace(",",""));



        // Balance is checked before the minimum, so only one message appears. With balance 500 and
        // amount 800, the over-balance error is shown even though 800 is also below a minimum of
        // 1000. With balance 5000 and amount 800, the minimum message appears.
        if(amount>Double.parseDouble(WebAPIAsync.balance.replace(",",""))){
            res=this.context.getResources().getString(R.string.act_wrong_balance);
            valid=false;
        }
        else
        if(amount<Double.parseDouble(minimumAmount.replace(",",""))){
            res="يجب ان لا يقل مبلغ الحوالة عن "+minimumAmount+" ريال";
            valid=false;
        }

        if (!valid) {
            WebAPIAsync.showMessageDialog(this.context, res, this.context.getResources().getString(R.string.act_error));
        }
        return valid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_remmittance_send);
        this.context = this;
        this.serviceBinder = WebServiceClient.database;

        // toolbar and balanceLabel are used here without being declared in this class, so they are
        // fields inherited from BaseActivity.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView)toolbar.findViewById(R.id.title_text)).setText(toolbarTitle);


        minimumAmount=WebServiceClient.repository.getSysParamOr("SendRemmitMinimumAmount","1000");

        this.balanceLabel.setText(this.context.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");

        this.networkSpinner = (EditSpinner) findViewById(R.id.spn_remmit_network);
        this.purposeSpinner = (EditSpinner) findViewById(R.id.spn_remmit_purpose);
        this.amountEdit = (EditText) findViewById(R.id.txt_remmit_amount);

        this.benfNameEdit = (EditText) findViewById(R.id.txt_benf_name);
        this.benfPhoneEdit = (EditText) findViewById(R.id.txt_benf_phone);
        this.benfAddressEdit = (EditText) findViewById(R.id.txt_benf_adrs);
        this.senderNameEdit = (EditText) findViewById(R.id.txt_sender_name);
        this.senderPhoneEdit = (EditText) findViewById(R.id.txt_sender_phone);

        ((ImageButton) this.toolbar.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                RemmittanceSendActivity.this.finish();
            }
        });
        this.resetButton = (Button) findViewById(R.id.btn_reset);
        // Outside state 3, reset clears the form at once. In state 3 it first asks for
        // confirmation and resets only on a positive answer.
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                if (RemmittanceSendActivity.this.formState != 3) {
                    RemmittanceSendActivity.this.resetForm();
                    return;
                }
                String msg = RemmittanceSendActivity.this.context.getResources().getString(R.string.sim_del_app_alert);
                // The listener is registered on DialogHelper before showDialog so the answer to
                // this dialog reaches it.
                DialogHelper.setConfirmListener(new ConfirmListener() {
                    @Override
                    public void onConfirm(boolean result) {
                        if (result) {
                            WebAPIAsync.appContext = RemmittanceSendActivity.this.context;
                            RemmittanceSendActivity.this.resetAndFocus();
                        }
                    }
                });
                DialogHelper.showDialog(RemmittanceSendActivity.this.context, msg + RemmittanceSendActivity.this.context.getResources().getString(R.string.act_qMark), RemmittanceSendActivity.this.context.getResources().getString(R.string.act_warning), RemmittanceSendActivity.this.context.getResources().getString(R.string.act_yes), RemmittanceSendActivity.this.context.getResources().getString(R.string.act_no));
            }
        });
        this.submitButton = (Button) findViewById(R.id.btn_submit);
        // Submit is disabled at once so repeated taps cannot start more requests. It is re-enabled
        // on a validation failure, an exception, a cancelled or failed request, or a declined fee.
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                RemmittanceSendActivity.this.submitButton.setEnabled(false);
                try {
                    if (RemmittanceSendActivity.this.validateInput()) {
                        RemmittanceSendActivity.this.checkRemittance();
                    } else {
                        RemmittanceSendActivity.this.submitButton.setEnabled(true);
                    }
                } catch (Exception err) {
                    RemmittanceSendActivity.this.submitButton.setEnabled(true);
                    WebAPIAsync.showMessageDialog(RemmittanceSendActivity.this.context, RemmittanceSendActivity.this.context.getResources().getString(R.string.fail_proc), RemmittanceSendActivity.this.context.getResources().getString(R.string.act_fail));
                }
            }
        });
        // Runs after every view and button is bound, because resetForm touches the buttons and
        // both spinners; resetForm then clears the tags loadSpinners set up.
        loadSpinners();
        resetForm();
        this.benfNameEdit.requestFocus();
    }

    /**
     * First round trip, asking the server to check the remittance and quote its fee. It builds the
     * same model as sendRemittance but tags the token with "CHECKREMMIT". Exceptions thrown
     * outside the inner handlers are swallowed by the final catch.
     */
    public void checkRemittance() {
        try {
            WebServiceClient.showProgress(this.context);
            String smsText = this.context.getResources().getString(R.string.smstext_parser);
            // The user token joins the token key, a fresh timestamp, the action name and device
            // info with the resource separator, e.g. key|time|CHECKREMMIT|device if the separator
            // is "|".
            final String userToken =  WebAPIAsync.tokenKey + smsText + WebAPIAsync.touchTimestamp() + smsText +"CHECKREMMIT"+ smsText + Crypto.getDeviceInfo(this.context);
            final String opId = String.valueOf(operationId);
            String url = "DoRequestOperation";

            //setup formData
            final String dataUrl = url;
            String[] _params;
            try {
                JSONArray jMultiImage = new JSONArray();

                JSONObject jObj = new JSONObject();
                jObj.put("UserID", WebAPIAsync.oid);
                // Both tokens are encrypted with the shared decryptKey before being placed in the
                // model.
                jObj.put("UserToken", Crypto.encrypt(userToken, WebAPIAsync.decryptKey));
                jObj.put("OperationToken", Crypto.encrypt(opId, WebAPIAsync.decryptKey));
                jObj.put("AppId", WebAPIAsync.defaultIndex);
                jObj.put("Remmit_Network", networkSpinner.getTag().toString());
                jObj.put("Benf_Name", benfNameEdit.getText().toString());
                jObj.put("Benf_Phone", benfPhoneEdit.getText().toString());
                jObj.put("Benf_Address", benfAddressEdit.getText().toString());
                jObj.put("Remmit_Amount", amountEdit.getText().toString());
                jObj.put("Sender_Name", senderNameEdit.getText().toString());
                jObj.put("Sender_Phone", senderPhoneEdit.getText().toString());
                jObj.put("Remmit_Purpose", purposeSpinner.getTag().toString());

                jObj.put("Images", jMultiImage);

                JSONObject jParamObj = new JSONObject();
                jParamObj.put("model", jObj);
                // WebSet receives the endpoint name first and the JSON body wrapped as {"model":
                // {...}} second.
                _params = new String[]{dataUrl, jParamObj.toString()};
            } catch (Exception ex) {
                ex.printStackTrace();
                WebAPIAsync.showMessageDialog(this.context, ex.getMessage(), this.context.getResources().getString(R.string.act_warning));
                return;
            }
            try {
                new WebSet(context, new WebSetListener() {
                    @Override
                    public void onCancel() {
                        // On cancel the progress indicator is closed and submit re-enabled so the
                        // user can try again.
                        WebServiceClient.dismissProgress();
                        submitButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                    }

                    @Override
                    public void onResult(String callId, String res) {
                        if (res != null && res.length() != 0) {
                            WebServiceClient.dismissProgress();
                            // The reply uses the same separator as the token: a status first, then
                            // fields whose meaning depends on that status.
                            String[] resList = res.split(context.getResources().getString(R.string.smstext_parser));
                            // OK and HOLD both count as success here. The second field is the fee,
                            // and the send waits for the user's answer, leaving submit disabled
                            // meanwhile.
                            if (resList[0].toUpperCase().equals("OK")||resList[0].toUpperCase().equals("HOLD")) {
                                // the second part holds the fee to confirm before sending
                                showConfirmDialog(resList[1]);
                                return;
                            } else {
                                submitButton.setEnabled(true);
                                // Failure replies with at least three parts are shown as "(part
                                // 2): part 3"; shorter ones get the generic failure text.
                                if (resList.length >= 3) {
                                    WebAPIAsync.showMessageDialog(context, "(" + resList[1] + "): " + resList[2], context.getResources().getString(R.string.act_warning));
                                    return;
                                }
                                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.fail_proc), context.getResources().getString(R.string.act_fail));
                                return;
                            }
                        }
                        // An empty or null reply only closes the progress indicator; submit stays
                        // disabled until a reset.
                        WebServiceClient.dismissProgress();
                    }

                    @Override
                    public void onStart(String callId) {
                    }
                }).execute(_params);
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                    WebAPIAsync.showMessageDialog(this.context, ex.getMessage(), this.context.getResources().getString(R.string.act_warning));
                } catch (Exception err) {
                    err.printStackTrace();
                    WebAPIAsync.showMessageDialog(this.context, err.getMessage(), this.context.getResources().getString(R.string.act_warning));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Second round trip, run after the user accepts the fee, and identical to checkRemittance
     * except that the token's action name is "Remmit". On success it updates the balance and shows
     * the result.
     */
    public void sendRemittance() {
        try {
            WebServiceClient.showProgress(this.context);
            String smsText = this.context.getResources().getString(R.string.smstext_parser);
            final String userToken =  WebAPIAsync.tokenKey + smsText + WebAPIAsync.touchTimestamp() + smsText +"Remmit"+ smsText + Crypto.getDeviceInfo(this.context);
            final String opId = String.valueOf(operationId);
            String url = "DoRequestOperation";

            //setup formData
            final String dataUrl = url;
            String[] _params;
            try {
                JSONArray jMultiImage = new JSONArray();

                JSONObject jObj = new JSONObject();
                jObj.put("UserID", WebAPIAsync.oid);
                jObj.put("UserToken", Crypto.encrypt(userToken, WebAPIAsync.decryptKey));
                jObj.put("OperationToken", Crypto.encrypt(opId, WebAPIAsync.decryptKey));
                jObj.put("AppId", WebAPIAsync.defaultIndex);
                jObj.put("Remmit_Network", networkSpinner.getTag().toString());
                jObj.put("Benf_Name", benfNameEdit.getText().toString());
                jObj.put("Benf_Phone", benfPhoneEdit.getText().toString());
                jObj.put("Benf_Address", benfAddressEdit.getText().toString());
                jObj.put("Remmit_Amount", amountEdit.getText().toString());
                jObj.put("Sender_Name", senderNameEdit.getText().toString());
                jObj.put("Sender_Phone", senderPhoneEdit.getText().toString());
                jObj.put("Remmit_Purpose", purposeSpinner.getTag().toString());

                jObj.put("Images", jMultiImage);

                JSONObject jParamObj = new JSONObject();
                jParamObj.put("model", jObj);
                _params = new String[]{dataUrl, jParamObj.toString()};
            } catch (Exception ex) {
                ex.printStackTrace();
                WebAPIAsync.showMessageDialog(this.context, ex.getMessage(), this.context.getResources().getString(R.string.act_warning));
                return;
            }
            try {
                new WebSet(context, new WebSetListener() {
                    @Override
                    public void onCancel() {
                        WebServiceClient.dismissProgress();
                        submitButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                    }

                    @Override
                    public void onResult(String callId, String res) {
                        if (res != null && res.length() != 0) {
                            WebServiceClient.dismissProgress();
                            String[] resList = res.split(context.getResources().getString(R.string.smstext_parser));
                            if (resList[0].toUpperCase().equals("OK")||resList[0].toUpperCase().equals("HOLD")) {

                                // The third reply part is the new balance, stored without commas.
                                // The main screen, the shared balance texts and this screen's
                                // label are then refreshed from it.
                                WebAPIAsync.balance = resList[2].replace(",","");
                                MainActivity.refreshBalanceViews();
                                refreshBalanceTexts();
                                balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
                                try {
                                    // The second part is kept as the last response. Submit is not
                                    // re-enabled after a success, so a reset is needed before
                                    // another send.
                                    lastResponse = resList[1];
                                    showResult(lastResponse, resList[0]);
                                    return;
                                } catch (Exception ex) {
                                    WebServiceClient.dismissProgress();
                                    ex.printStackTrace();
                                    return;
                                }
                            } else {
                                // On a rejected send the button is re-enabled, leaving the form
                                // intact for correction.
                                submitButton.setEnabled(true);
                                if (resList.length >= 3) {
                                    WebAPIAsync.showMessageDialog(context, "(" + resList[1] + "): " + resList[2], context.getResources().getString(R.string.act_warning));
                                    return;
                                }
                                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.fail_proc), context.getResources().getString(R.string.act_fail));
                                return;
                            }
                        }
                        // As with the check, an empty reply only closes the progress indicator.
                        WebServiceClient.dismissProgress();
                    }

                    @Override
                    public void onStart(String callId) {
                    }
                }).execute(_params);
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                    WebAPIAsync.showMessageDialog(this.context, ex.getMessage(), this.context.getResources().getString(R.string.act_warning));
                } catch (Exception err) {
                    err.printStackTrace();
                    WebAPIAsync.showMessageDialog(this.context, err.getMessage(), this.context.getResources().getString(R.string.act_warning));
                }
            }
        } catch (Exception e) {
        }
    }
}
