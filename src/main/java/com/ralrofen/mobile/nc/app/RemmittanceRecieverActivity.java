/*
 * Runs a form for a remittance operation that is checked against the user's balance. The user
 * enters the remittance number, network, amount, beneficiary details and ID document data, and
 * attaches one or two cropped ID images. A submit click runs validateInput and then
 * checkRemittance, which sends the fields without images. An OK or HOLD reply opens a confirmation
 * dialog whose yes button calls submitRemittance; it resends the fields with Base64 images and, on
 * OK or HOLD, stores the new balance. Images from the camera or a document picker go through the
 * cropper into onActivityResult, which fills the front slot before the back slot; the requests
 * share static token, key and user values in WebAPIAsync.
 */
package com.ralrofen.mobile.nc.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.util.AppHelper;
import app.util.ImageUtils;
import app.util.PermissionActivity;
import app.util.ResultCallback2;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

import app.util2.BitmapUtil;
import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies the toolbar and balanceLabel fields this form writes to;
 * the view fields below are bound in onCreate and must be set before clearFields runs.
 */
public class RemmittanceRecieverActivity extends BaseActivity {
    ImageView backImageView;
    ImageButton backDeleteButton;
    TextView backHintText;
    CardView cameraCard;
    CardView imageCard;
    EditText amountInput;
    EditText benefAddressInput;
    EditText benefNameInput;
    EditText benefPhoneInput;
    Button submitButton;
    EditSpinner networkSpinner;
    EditText persNoInput;
    EditSpinner persTypeSpinner;
    EditText remmitNoInput;
    Button resetButton;
    ImageView frontImageView;
    ImageButton frontDeleteButton;
    TextView frontHintText;

    /**
     * Downscaled ID images, where null marks an empty slot; validateInput needs at least one of
     * them, and onActivityResult fills front first, then back.
     */
    private Bitmap frontBitmap, backBitmap;
    private Context context;
    private AppHelper spinnerHelper;
    /**
     * MediaStore entry created just before the camera starts; the camera writes into it, and the
     * requestCode 3 branch passes it to the cropper as the source.
     */
    private Uri cameraImageUri;
    /**
     * Default cropper options, validated again before each crop launch and passed to
     * CropImageActivity in the extras bundle.
     */
    private CropImageOptions cropOptions;

    /**
     * Set to the crop output URI for gallery images, but to the camera URI for camera images; the
     * bitmap is always decoded from the crop output.
     */
    public static Uri frontImageUri; //First ID document image
    public static Uri backImageUri; //Second ID document image

    /**
     * Read as is, turned into a string, encrypted with WebAPIAsync.decryptKey and sent as
     * OperationToken in both the check and the submit request.
     */
    public static int operationToken;
    /**
     * Holds values[1] of the last accepted submit reply, which is the remittance number returned
     * by the server.
     */
    private String remmitNumber;
    /**
     * clearFields sets 1; with 3, updateButtons changes the labels and the reset button asks for
     * confirmation before clearing.
     */
    private int formState = 0; //3 shows resubmit and delete actions
    private int requestCount = 0;
    /**
     * Read once in onCreate to fill the toolbar title text view.
     */
    public static String title = ""; //Title to display in toolbar

    /**
     * Used after the delete confirmation; unlike onCreate, which focuses the remittance number, it
     * moves focus to the beneficiary name.
     */
    private void resetForm() {
        clearFields();
        benefNameInput.requestFocus();
    }

    /**
     * Empties every input, resets both spinner tags to "" so validateInput rejects them until a
     * new choice is made, empties both image slots and shows the hints again, then sets formState
     * to 1 and calls updateButtons so the labels match the new state.
     */
    private void clearFields(){
        amountInput.setText("");
        benefNameInput.setText("");
        benefAddressInput.setText("");
        remmitNoInput.setText("");
        persNoInput.setText("");
        amountInput.setText("");
        benefPhoneInput.setText("");
        persTypeSpinner.setText("");
        persTypeSpinner.setTag("");
        networkSpinner.setText("");
        networkSpinner.setTag("");
        formState = 1;
        submitButton.setEnabled(true);

        // Nulling both bitmaps marks the slots empty, so the next cropped image goes into the
        // front slot.
        frontBitmap = null;
        backBitmap = null;
        frontImageView.setImageBitmap(null);
        backImageView.setImageBitmap(null);
        frontImageView.setVisibility(View.GONE);
        backImageView.setVisibility(View.GONE);
        frontDeleteButton.setVisibility(View.GONE);
        backDeleteButton.setVisibility(View.GONE);
        frontHintText.setVisibility(View.VISIBLE);
        backHintText.setVisibility(View.VISIBLE);
        updateButtons();
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with an error dialog
     * naming that field; it returns true only when every check passes. The number parsing at the
     * end can throw NumberFormatException for a non-numeric amount or balance; the submit click
     * handler catches it, re-enables the button and shows a failure dialog.
     */
    private boolean validateInput() {
        //Valid Remmit receiver name
        String[] strs = benefNameInput.getText().toString().trim().replace("  ", "").replace(" ", "#").split("#");
        for (String str : strs) {
            if (str.length()<2) {
                WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.remmittanc_benf_name) + " " + context.getResources().getString(R.string.act_not_correct), context.getResources().getString(R.string.act_error));
                return false;
            }
        }
        // Needs at least three name parts and at least 12 characters after trimming; "Ab Cd Ef"
        // has three parts but only 8 characters, so it is rejected here.
        if (strs.length<3 || benefNameInput.getText().toString().trim().length()<12){
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.remmittanc_benf_name) + " " + context.getResources().getString(R.string.act_not_correct), context.getResources().getString(R.string.act_error));
            return false;
        }
        // Valid Remittance number
        if (remmitNoInput.getText().toString().trim().length() < 2) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.remmittanc_no) + " " + context.getResources().getString(R.string.act_not_correct), context.getResources().getString(R.string.act_error));
            return false;
        }

        // Remittance network
        if (networkSpinner.getTag()==null) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.remmittanc_network) + " " + context.getResources().getString(R.string.act_not_correct), context.getResources().getString(R.string.act_error));
            return false;
        }
        if(networkSpinner.getTag().toString().equals("")) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.remmittanc_network) + " " + context.getResources().getString(R.string.act_not_correct), context.getResources().getString(R.string.act_error));
            return false;
        }
        // amount
        if (amountInput.getText().toString().trim().equals("")) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.remmittanc_amount) + " " + context.getResources().getString(R.string.act_not_correct), context.getResources().getString(R.string.act_error));
            return false;
        }
        // Receiver Phone number
        if (benefPhoneInput.getText().toString().trim().length() != WebServiceClient.loadMobileLength()) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.remmittanc_benf_phone) + " " + context.getResources().getString(R.string.act_not_correct), context.getResources().getString(R.string.act_error));
            return false;
        }

        //Personnel id type
        if (persTypeSpinner.getTag()==null) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.sim_pers_type) + " " + context.getResources().getString(R.string.act_not_correct), context.getResources().getString(R.string.act_error));
            return false;
        }
        if(persTypeSpinner.getTag().toString().equals("")) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.sim_pers_type) + " " + context.getResources().getString(R.string.act_not_correct), context.getResources().getString(R.string.act_error));
            return false;
        }

        //Personnel id number
        if (persNoInput.getText().toString().trim().equals("")) {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.sim_pers_no) + " " + context.getResources().getString(R.string.act_not_correct), context.getResources().getString(R.string.act_error));
            return false;
        }

        //Personnel ID Image
        if ((backBitmap == null) && (frontBitmap == null)){
            WebAPIAsync.showMessageDialog(context,  "صورة وثيقة الهوية غير موجودة", context.getResources().getString(R.string.act_error));
            return false;
        }

        // Commas are removed before parsing. With balance "1,250.5" and amount "1,300", 1300 >
        // 1250.5 and the form is rejected; an amount equal to the balance passes.
        double balance_value = Double.parseDouble(WebAPIAsync.balance.replace(",",""));
        double input_value = Double.parseDouble(amountInput.getText().toString().replace(",",""));
        if (input_value>balance_value){
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_error));
            return false;
        }
        return true;
    }

    /**
     * Button tags mirror formState as "3" or "1", and the labels switch between resubmit and
     * delete and between submit and new.
     */
    private void updateButtons() {
        if (formState == 3) {
            submitButton.setText(context.getResources().getString(R.string.sim_submit_agine));
            resetButton.setText(context.getResources().getString(R.string.sim_delete));

            //Add and Delete Button Tags
            submitButton.setTag("3");
            resetButton.setTag("3");
        } else {
            //Add Submit Text And Reset Text
            submitButton.setTag("1");
            resetButton.setTag("1");
            submitButton.setText(context.getResources().getString(R.string.sim_submit));
            resetButton.setText(context.getResources().getString(R.string.new_account));
        }
    }

    /**
     * Last step before the submit request. Yes dismisses the dialog and calls submitRemittance,
     * showing any exception it throws as a failure dialog, while the submit button stays disabled
     * until a reply handler re-enables it. No re-enables the button at once so the user can edit
     * and try again.
     */
    private void showConfirmDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.Warning));
        alertDialogBuilder
                .setMessage("سوف يتم سحب الحوالة من حسابك\nهل تريد المتابعة؟")
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(context.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        try {
                            submitRemittance();
                       } catch (Exception exc) {
                            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.fail_proc) + "\n" + exc.getMessage(), context.getResources().getString(R.string.act_fail));
                        }
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.act_no),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        submitButton.setEnabled(true);
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
}

    /**
     * Fills both spinners and installs selection callbacks that keep each spinner's tag equal to
     * the id of the chosen item. The tag, not the visible text, is what validateInput checks and
     * what the requests send.
     */
    private void setupSpinners(){
        try{
            //load Network spinner
            AppHelper helper = WebServiceClient.database;
            // Network items are loaded by type "REMMITNETWORK" from the shared repository; a
            // failure inside fillSpinner is swallowed so the ID type spinner is still set up.
            List<SpinnerItem> networkList = WebServiceClient.repository.getListItemsByType("REMMITNETWORK");
            try {
                helper.fillSpinner(this.networkSpinner, networkList, context);
            } catch (Exception exc) {
            }
            // An empty tag marks no selection, which matches the checks in validateInput.
            networkSpinner.setTag("");
            networkSpinner.setEditable(false);
            networkSpinner.setSelectionCallback(new ResultCallback2() {
                @Override
                public void accept(Object obj2) {
                    if (obj2 != null) {
                        String value_string = ((SpinnerItem) obj2).getId();
                        networkSpinner.setTag(value_string);
                    } else {
                        networkSpinner.setTag("");
                    }
                }
            });
            networkSpinner.setEditable(false);

            //ID type spinner
            List<SpinnerItem> fcfidList = new ArrayList<>();
            fcfidList.add(new SpinnerItem("1", context.getResources().getString(R.string.sim_pers_type_1)));
            fcfidList.add(new SpinnerItem("2", context.getResources().getString(R.string.sim_pers_type_2)));
            fcfidList.add(new SpinnerItem("3", context.getResources().getString(R.string.sim_pers_type_3)));
            WebServiceClient.database.fillSpinner(this.persTypeSpinner, fcfidList, context);
            persTypeSpinner.setSelectionCallback(new ResultCallback2() {
                @Override
                public void accept(Object obj2) {
                    if (obj2 != null) {
                        persTypeSpinner.setTag(((SpinnerItem) obj2).getId());
                    } else {
                        // A null selection stores "0" as the tag, unlike the network spinner,
                        // which stores "".
                        persTypeSpinner.setTag("0");
                    }

                }
            });
        } catch (Exception ie) {
            // Reached when the repository or spinner setup throws; only a short toast appears, and
            // the spinners can be left without items.
            Toast.makeText(this.context, "مازالت عملية المزامنه مستمره", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the returned remittance number and picks the dialog text by status: "OK" shows the
     * plain success text, and any other accepted status such as HOLD adds a fixed second line. It
     * always returns true.
     */
    private boolean showResult(String remmittance, String resultStatus){
        remmitNumber = remmittance;

        if (resultStatus.equals("OK")){
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.success_proc) , context.getResources().getString(R.string.act_succes));
        } else {
            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_do_app_success) + "\n" + "سوف يتم اشعاركم لاحقا بنتيجة العملية", context.getResources().getString(R.string.act_succes));
        }
        return true;
    }

    /**
     * Builds and sends the final request that carries the images. If building the JSON fails, a
     * warning dialog shows the exception message and nothing is sent. The listener decodes a reply
     * of parts joined by the smstext_parser string: status, remittance number or code, then
     * balance or message.
     */
    public void submitRemittance() {
        String[] request;
        try {
            WebServiceClient.showProgress(this.context);
            // Token joined from tokenKey, a fresh timestamp, the command "Remmit" and device info,
            // separated by the same smstext_parser string used to split replies; it is encrypted
            // with decryptKey before sending.
            String SMS_CMD = new StringBuilder(String.valueOf(WebAPIAsync.tokenKey)).append(context.getResources().getString(R.string.smstext_parser)).append(WebAPIAsync.touchTimestamp()).append(context.getResources().getString(R.string.smstext_parser)).append("Remmit").append(context.getResources().getString(R.string.smstext_parser)).append(Crypto.getDeviceInfo(this.context)).toString();
            String whatID = String.valueOf(operationToken);
            String key = WebAPIAsync.decryptKey;
            // Both slots are converted even though validation needs only one image to be present.
            String secretImage1 = ImageUtils.bitmapToBase64(frontBitmap, context);
            String secretImage2 = ImageUtils.bitmapToBase64(backBitmap, context);
            String[] base64Array = {secretImage1, secretImage2};

            try {
                // Image order in the array is front, then back.
                JSONArray jsonArray = new JSONArray(Arrays.asList(base64Array));

                JSONObject parameters = new JSONObject();
                parameters.put("UserID", WebAPIAsync.oid);
                parameters.put("UserToken", Crypto.encrypt(SMS_CMD, key));
                parameters.put("OperationToken", Crypto.encrypt(whatID, key));
                parameters.put("AppId", WebAPIAsync.defaultIndex);
                parameters.put("Remmit_Number", remmitNoInput.getText().toString());
                parameters.put("Remmit_Network", networkSpinner.getTag().toString());
                parameters.put("Benf_Name", benefNameInput.getText().toString());
                parameters.put("Benf_Phone", benefPhoneInput.getText().toString());
                parameters.put("Benf_Address", benefAddressInput.getText().toString());
                parameters.put("Remmit_Amount", amountInput.getText().toString());
                parameters.put("ID_Type", persTypeSpinner.getTag().toString());
                parameters.put("ID_Number", persNoInput.getText().toString());
                parameters.put("Images", jsonArray);

                // Create model object containing get parameters
                JSONObject oBJ_JSONObjectTable = new JSONObject();
                oBJ_JSONObjectTable.put("model", parameters);
                request = new String[]{"DoRequestOperation", oBJ_JSONObjectTable.toString()};
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
                } catch (Exception e2) {
                }
                return;
            }
        } catch (Exception e) {
            // Nothing is sent when the request cannot be prepared
            return;
        }

        try {
            new WebSet(this.context, new WebSetListener() {
                @Override
                public void onStart(String methodId) {
                }

                @Override
                public void onResult(String methodId, String result) {
                    // An empty or null reply only dismisses the progress dialog; no message is
                    // shown.
                    if (result == null || result.length() == 0) {
                        WebServiceClient.dismissProgress();
                        return;
                    }

                    WebServiceClient.dismissProgress();
                    String tmp = result;
                    // A reply such as "OK<sep>12345<sep>4,500" splits into ["OK", "12345",
                    // "4,500"]: status, remittance number and new balance.
                    String values[] = tmp.split(context.getResources().getString(R.string.smstext_parser));

                    // The status is upper-cased first, so "ok" and "hold" are accepted too.
                    if (values[0].toUpperCase().equals("OK") || values[0].toUpperCase().equals("HOLD")){
                        // In the example reply the balance is stored as "4500"; it is stored
                        // before the refresh calls so they read the new value.
                        WebAPIAsync.balance = values[2].replace(",","");
                        //Refresh Balance
                        MainActivity.refreshBalanceViews();
                        refreshBalanceTexts();
                        balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title) + ": ("+ WebAPIAsync.balance + ")");
                        try {
                            remmitNumber = values[1];
                            showResult(remmitNumber, values[0]);
                        } catch (Exception e) {
                            WebServiceClient.dismissProgress();
                            e.printStackTrace();
                        }
                    } else if (values.length>=3){
                        submitButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(context, "(" + values[1] + "): " + values[2], context.getResources().getString(R.string.act_warning));
                    } else {
                        submitButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.fail_proc), context.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void onCancel() {
                    WebServiceClient.dismissProgress();
                    submitButton.setEnabled(true);
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                }

            }).execute(request);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
            } catch (Exception e2) {
            }
        }
    }


    /**
     * Sends the same fields as submitRemittance, but with the command "CHECKREMMIT" in the token
     * and an empty image list, as a check before anything is drawn. It leaves the balance
     * unchanged; an OK or HOLD reply only opens the confirmation dialog.
     */
    public void checkRemittance() {
        String[] request;
        try {
            WebServiceClient.showProgress(this.context);
            String SMS_CMD = new StringBuilder(String.valueOf(WebAPIAsync.tokenKey)).append(context.getResources().getString(R.string.smstext_parser)).append(WebAPIAsync.touchTimestamp()).append(context.getResources().getString(R.string.smstext_parser)).append("CHECKREMMIT").append(context.getResources().getString(R.string.smstext_parser)).append(Crypto.getDeviceInfo(this.context)).toString();
            String whatID = String.valueOf(operationToken);
            String key = WebAPIAsync.decryptKey;
            // An empty array, so the request carries "Images": [].
            String[] base64Array = { };

            try {
                JSONArray jsonArray = new JSONArray(Arrays.asList(base64Array));
                JSONObject parameters = new JSONObject();
                parameters.put("UserID", WebAPIAsync.oid);
                parameters.put("UserToken", Crypto.encrypt(SMS_CMD, key));
                parameters.put("OperationToken", Crypto.encrypt(whatID, key));
                parameters.put("AppId", WebAPIAsync.defaultIndex);
                parameters.put("Remmit_Number", remmitNoInput.getText().toString());
                parameters.put("Remmit_Network", networkSpinner.getTag().toString());
                parameters.put("Benf_Name", benefNameInput.getText().toString());
                parameters.put("Benf_Phone", benefPhoneInput.getText().toString());
                parameters.put("Benf_Address", benefAddressInput.getText().toString());
                parameters.put("Remmit_Amount", amountInput.getText().toString());
                parameters.put("ID_Type", persTypeSpinner.getTag().toString());
                parameters.put("ID_Number", persNoInput.getText().toString());
                parameters.put("Images", jsonArray);

                // Create model object containing get parameters
                JSONObject oBJ_JSONObjectTable = new JSONObject();
                oBJ_JSONObjectTable.put("model", parameters);
                request = new String[]{"DoRequestOperation", oBJ_JSONObjectTable.toString()};
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
                } catch (Exception e2) {
                }
                return;
            }
        } catch (Exception e) {
            // Nothing is sent when the request cannot be prepared
            return;
        }

        try {
            new WebSet(this.context, new WebSetListener() {
                @Override
                public void onStart(String methodId) {
                }

                @Override
                public void onResult(String methodId, String result) {
                    if (result == null || result.length() == 0) {
                        WebServiceClient.dismissProgress();
                        return;
                    }

                    WebServiceClient.dismissProgress();
                    String tmp = result;
                    String values[] = tmp.split(context.getResources().getString(R.string.smstext_parser));

                    // On acceptance the submit button stays disabled; the confirmation dialog
                    // decides whether to send or to re-enable it.
                    if (values[0].toUpperCase().equals("OK") || values[0].toUpperCase().equals("HOLD")){
                        showConfirmDialog();
                    } else if (values.length>=3){
                        submitButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(context, "(" + values[1] + "): " + values[2], context.getResources().getString(R.string.act_warning));
                    } else {
                        submitButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.fail_proc), context.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void onCancel() {
                    WebServiceClient.dismissProgress();
                    submitButton.setEnabled(true);
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                }

            }).execute(request);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Request codes: 4 is the gallery pick, 3 the camera capture, and 5 and 7 the crops that
     * follow them. A successful crop fills the first empty slot, front before back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The picked document URI from data.getData() becomes the crop source, and the cropper
            // returns with code 5.
            if (requestCode == 4) {
                if (data != null) {
                    // Options are validated before each launch, because CropImageActivity reads
                    // them from the bundle.
                    cropOptions.validate();
                    Intent intent = new Intent(context, CropImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", data.getData());
                    bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions);
                    intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                    startActivityForResult(intent, 5);
                }
            } else if (requestCode == 5) { //Returned from cropping
                if (data != null) {
                    CropImageView.CropResult mCropResult = CropImage.getActivityResult(data);
                    // Front slot first; return stops the back slot from also taking this image.
                    if (frontBitmap == null) { //First image
                        frontImageUri = mCropResult.getUri();
                        frontImageView.setVisibility(View.VISIBLE);
                        frontDeleteButton.setVisibility(View.VISIBLE);
                        try {
                            // Decodes the cropped file and passes 240000 to
                            // BitmapUtil.downscaleToArea before storing and showing it; an
                            // IOException leaves the slot null while its view stays visible.
                            frontBitmap = BitmapUtil.downscaleToArea(MediaStore.Images.Media.getBitmap(getContentResolver(), mCropResult.getUri()), 240000);
                            frontImageView.setImageBitmap(frontBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (backBitmap == null) { //Second image
                        backImageUri = mCropResult.getUri();
                        backImageView.setVisibility(View.VISIBLE);
                        backDeleteButton.setVisibility(View.VISIBLE);
                        try {
                            backBitmap = BitmapUtil.downscaleToArea(MediaStore.Images.Media.getBitmap(getContentResolver(), mCropResult.getUri()), 240000);
                            backImageView.setImageBitmap(backBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    //Both images are already set
                    Toast.makeText(context, "تم اكتمال جميع الوثائق", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                }
            } else if (requestCode == 3) { //Returned from camera
                cropOptions.validate();
                Intent intent = new Intent(context, CropImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", cameraImageUri);
                bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions);
                intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                startActivityForResult(intent, 7);
            } else if (requestCode == 7) {
                if (data != null) {
                    submitButton.setEnabled(true);
                    CropImageView.CropResult mCropResult = CropImage.getActivityResult(data);
                    if (frontBitmap == null) {
                        frontImageView.setVisibility(View.VISIBLE);
                        frontDeleteButton.setVisibility(View.VISIBLE);
                        try {
                            frontImageUri = cameraImageUri;
                            frontBitmap = BitmapUtil.downscaleToArea(MediaStore.Images.Media.getBitmap(getContentResolver(), mCropResult.getUri()), 240000);
                            frontImageView.setImageBitmap(frontBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (backBitmap == null){
                        backImageView.setVisibility(View.VISIBLE);
                        backDeleteButton.setVisibility(View.VISIBLE);
                        try {
                            backImageUri = cameraImageUri;
                            backBitmap = BitmapUtil.downscaleToArea(MediaStore.Images.Media.getBitmap(getContentResolver(), mCropResult.getUri()), 240000);
                            backImageView.setImageBitmap(backBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    Toast.makeText(context, "تم اكتمال جميع الوثائق", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                }
            }
        } else if (resultCode == 204) { //Cropping error
            // Code 204 is the cropper's error result; the error text from the crop result is shown
            // in a long toast.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds views, installs click listeners, loads spinners and finally clears the form.
     * clearFields touches every view field, so it has to run after all findViewById calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remmittance_reciever);
        // context is set before any code below uses it for resources or dialogs.
        this.context = this;
        spinnerHelper = WebServiceClient.database;
        cropOptions = new CropImageOptions(); //Default values
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.title_text)).setText(title);
        // Shows the current static balance in the inherited balanceLabel when the screen opens.
        balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title) + ": ("+ WebAPIAsync.balance + ")");

        // Initialize the inputs
        networkSpinner = findViewById(R.id.spn_remmit_network);
        persTypeSpinner = findViewById(R.id.spn_pers_type);
        amountInput = findViewById(R.id.txt_remmit_amount);
        benefNameInput = findViewById(R.id.txt_benf_name);
        benefPhoneInput = findViewById(R.id.txt_benf_phone);
        benefAddressInput = findViewById(R.id.txt_benf_adrs);
        remmitNoInput = findViewById(R.id.txt_remmit_no);
        persNoInput = findViewById(R.id.txt_pers_no);
        // Initialize the buttons
        // Back button
        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Reset button
        resetButton = findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In state 3 the reset button asks for confirmation before clearing; otherwise it
                // clears at once.
                if (formState == 3){
                    String title = context.getResources().getString(R.string.sim_del_app_alert);
                    // The listener is registered on DialogHelper before showDialog, so the answer
                    // reaches this form; only a yes clears it.
                    DialogHelper.setConfirmListener(new ConfirmListener() {
                        @Override
                        public void onConfirm(boolean accepted) {
                            if (accepted){
                                WebAPIAsync.appContext = context;
                                resetForm();
                            }
                        }
                    });
                    DialogHelper.showDialog(context, title + context.getResources().getString(R.string.act_qMark), context.getResources().getString(R.string.act_warning), context.getResources().getString(R.string.act_yes), context.getResources().getString(R.string.act_no));
                } else {
                    clearFields();
                }
            }
        });
        // Submit button
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first to block repeated taps; the validation failure and exception
                // paths re-enable it, and a passing form leaves it to the request handlers.
                submitButton.setEnabled(false);
                //check inputs and submit
                try {
                    if (validateInput()) {
                        // A valid form goes to the check request, not to the final submit.
                        checkRemittance();
                    } else {
                        submitButton.setEnabled(true);
                    }
                } catch (Exception exc) {
                    submitButton.setEnabled(true);
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.fail_proc), context.getResources().getString(R.string.act_fail));
                }
            }
        });

        // ID document images
        frontHintText = (TextView) findViewById(R.id.img1);
        backHintText = (TextView) findViewById(R.id.img2);
        frontDeleteButton = (ImageButton) findViewById(R.id.img_delet1);
        backDeleteButton = (ImageButton) findViewById(R.id.img_delet2);
        //Add image from camera
        imageCard = findViewById(R.id.sim_btn_image);
        cameraCard = findViewById(R.id.sim_btn_camera);
        cameraCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Check write-storage permission
                if (!PermissionActivity.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionActivity permissionHelper = new PermissionActivity();
                    permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context);
                } else {
                    if (PermissionActivity.isPermissionGranted(context, Manifest.permission.CAMERA)) {
                        ContentValues values = new ContentValues();
                        // Inserting empty ContentValues creates a MediaStore entry whose URI is
                        // given to the camera as EXTRA_OUTPUT and read back in the requestCode 3
                        // branch.
                        cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent imageIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        startActivityForResult(imageIntent, 3);
                    } else {
                        // Without camera permission, PermLay opens with PermType 2 and an
                        // explanation text; its static permContext is set before it starts.
                        Intent permission = new Intent(context, PermLay.class);
                        permission.putExtra("PermType", 2);
                        permission.putExtra("PermDetail", "لغرض  التقاط الصور الرجاء السماح للتطبيق الوصول الى الكامير");
                        PermLay.permContext = context;
                        context.startActivity(permission);
                    }
                }
            }
        });
        //Add image from gallery
        imageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a chooser for any image via ACTION_OPEN_DOCUMENT; the result comes back
                // with code 4.
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(Intent.createChooser(i, "اختر صورة"), 4);
            }
        });
        frontImageView = findViewById(R.id.sim_btn_pers_face1);
        backImageView = findViewById(R.id.sim_btn_pers_face2);
        frontDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties only the front slot; the next cropped image fills it even while the back
                // slot is full.
                frontBitmap = null;
                frontImageView.setImageBitmap(null);
                frontImageView.setVisibility(View.GONE);
                frontDeleteButton.setVisibility(View.GONE);
                frontHintText.setVisibility(View.VISIBLE);
            }
        });

        backDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties only the back slot, so the next image goes there only when the front
                // slot is still full.
                backBitmap = null;
                backImageView.setImageBitmap(null);
                backImageView.setVisibility(View.GONE);
                backDeleteButton.setVisibility(View.GONE);
                backHintText.setVisibility(View.VISIBLE);
            }
        });

        // setup spinners
        setupSpinners();
        // Runs after setupSpinners, so both spinner tags end as "" and the form starts in state 1
        // with matching button labels.
        clearFields();
        // The remittance number field gets the first focus when the screen opens.
        remmitNoInput.requestFocus();
    }
}
