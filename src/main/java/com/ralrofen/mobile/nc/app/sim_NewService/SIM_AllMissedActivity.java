/*
 * Runs a form for selling a replacement SIM. The user enters a nine-digit phone number, a SIM
 * number and a personal number, attaches two cropped photos, and the sale is posted to the web
 * service. Typing a full phone number starts a QueryBalance request; its reply sets
 * subscriberType, which together with the checked SIM radio picks serviceCode and the cost shown.
 * The operator spinner instead sets lineType, which lets the post/pre radio group pick the code.
 * Photos come from the camera or a document picker and pass through the cropper, and
 * onActivityResult dispatches on the request codes these steps use, while resetForm restores the
 * shared field state.
 */
package com.ralrofen.mobile.nc.app.sim_NewService;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.GalleryActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.sim_Service.SIM_ImagePriview;
import com.ralrofen.mobile.nc.app.sim_store.Sim_Client_Info;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util2.BitmapUtil;
import tracking.ActivityTracker;
import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.PermissionActivity;
import app.util.WebServiceClient;

/**
 * Acts as its own WebListener so that QueryBalance replies started by queryBalance come back to
 * onResult on this instance, while the other requests use anonymous listeners.
 */
public class SIM_AllMissedActivity extends BaseActivity implements WebListener {

    EditText simNoInput;
    EditText persNoInput;
    EditText phoneInput;

    ImageView persFace1Image;
    ImageView persFace2Image;

    private TextView operAmountView;
    private TextView subscriberNameView;
    private ContentValues contentValues = new ContentValues();

    RadioButton progRadio;
    RadioButton ruimRadio;

    RadioGroup postPreGroup;
    ImageView loadContactsButton;
    /**
     * sendSmsQuery stops once this exceeds 1; it starts at 0.
     */
    private int smsAttempts = 0;
    /**
     * Service code used for the cost lookup and as the first field of the sale's operation token;
     * null means validateSubmit derives it from subscriberType and the SIM radio.
     */
    private String serviceCode;
    /**
     * Set from field 2 of a QueryBalance reply; "1" selects codes 44/45 and any other value
     * selects 46/47. resetForm sets it to "0", which the radio listeners treat as not yet known.
     */
    private String subscriberType;
    /**
     * Operator line chosen in the spinner, "1" to "4"; only "1" lets a full phone number trigger
     * the balance query, and "2" to "4" feed the post/pre service-code switch.
     */
    private String lineType = "1";
    /**
     * The two photos in the order they were attached; a null slot is the next one a crop result
     * fills, and validateSubmit requires both.
     */
    private Bitmap image1Bitmap;
    private Bitmap image2Bitmap;

    private Context context;
    private NcDatabaseHelper costService;
    TextView img1Label, img2Label;
    CardView cameraCard, imageCard;
    ImageButton deleteImage1Button, deleteImage2Button;
    /**
     * Most recent QueryBalance task, replaced on each query.
     */
    private WebAPIAsync pendingRequest;
    /**
     * Static, so the values outlive this instance; the gallery path stores the cropped image's URI
     * and the camera path stores the raw capture URI.
     */
    public static Uri firstImageUri, secondImageUri;

    /**
     * Passed to every crop launch, after validate() is called on it.
     */
    private CropImageOptions cropOptions;
    /**
     * MediaStore row created before each camera capture; the camera writes into it and the crop
     * step reads from it.
     */
    private Uri cameraUri;
    Button submitButton;
    Button resetButton;
    Spinner operatorSpinner;
    RadioGroup mobileRadioGroup;
    /**
     * Stores the mode in GalleryActivity's static requestMode before starting it, so the mode
     * travels through that field rather than the intent; NEW_TASK is added because the start goes
     * through the stored context.
     */
    private void openGallery(int i) {
        GalleryActivity.requestMode = i;
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * Clears inputs, photos and derived codes, selects the RUIM radio and re-enables submit. The
     * spinner passes false because it sets lineType and the post/pre group itself right
     * afterwards; the reset button and onCreate pass true to return to line type "1" with the
     * post/pre group hidden.
     */
    private void resetForm(boolean resetLineType) {
        simNoInput.setText("");
        phoneInput.setText("");
        persNoInput.setText("");
        operAmountView.setText("");
        ruimRadio.setChecked(true);
        progRadio.setChecked(false);
        persFace1Image.setImageBitmap(null);
        persFace2Image.setImageBitmap(null);
        persFace1Image.setVisibility(View.GONE);
        persFace2Image.setVisibility(View.GONE);
        deleteImage1Button.setVisibility(View.GONE);
        deleteImage2Button.setVisibility(View.GONE);
        img1Label.setVisibility(View.VISIBLE);
        img2Label.setVisibility(View.VISIBLE);
        submitButton.setEnabled(true);
        subscriberType = "0";
        serviceCode = null;
        image2Bitmap = null;
        image1Bitmap = null;
        if (resetLineType) {
            lineType = "1";
            postPreGroup.setVisibility(View.GONE);
        }
    }
    /**
     * Returns the bitmap behind an ImageView, or null when it has no drawable or the drawable
     * isn't a BitmapDrawable, since the failed cast is caught.
     */
    private Bitmap imageBitmapOf(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            try {
                return ((BitmapDrawable)drawable).getBitmap();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    /**
     * Checks in a fixed order and reports only the first failure: both photos, then a phone number
     * of exactly nine characters, then a SIM number of 20 characters with the RUIM radio or 15
     * otherwise, then a non-empty personal number, then cost against balance. Returns true only
     * when all pass; otherwise it shows the error dialog and returns false.
     */
    private boolean validateSubmit() {
        String errorMessage;
        if (image1Bitmap != null && image2Bitmap != null) {
            if (!phoneInput.getText().toString().equals("")
                    && phoneInput.getText().toString().length() <= 9
                    && phoneInput.getText().toString().length() >= 9) {
                if ((ruimRadio.isChecked()
                        ? simNoInput.getText().toString().length() == 20
                        : simNoInput.getText().toString().length() == 15)) {
                    if (persNoInput.getText().toString().equals("")) {
                        errorMessage = context.getResources().getString(R.string.act_sim_wrong_persno);
                    } else {
                        // Falls back to the same four-way choice onResult uses when no query or
                        // radio click has set the code; for example, subscriberType "0" with the
                        // RUIM radio gives "46".
                        if (serviceCode == null) {
                            serviceCode = subscriberType.equals("1")
                                    ? ruimRadio.isChecked() ? "44" : "45"
                                    : ruimRadio.isChecked() ? "46" : "47";
                        }
                        // Both values are parsed as doubles, with thousands separators removed
                        // from the balance first, so "1,500" becomes 1500.0 and a cost of 1000
                        // passes. A non-numeric value throws, and the submit button's catch turns
                        // that into the fail_proc dialog.
                        double costValue = Double.parseDouble(costService.getCodeValueWithCost(serviceCode, "SALESSERVICECOST",true));
                        double pendingValue = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
                        if (costValue > pendingValue) {
                            errorMessage = context.getResources().getString(R.string.act_wrong_balance);
                        } else {
                            return true;
                        }
                    }
                } else {
                    errorMessage = context.getResources().getString(R.string.act_sim_wrong_simno);
                }
            } else {
                errorMessage = context.getResources().getString(R.string.act_sim_wrong_mobile_no);
            }
        } else {
            errorMessage = context.getResources().getString(R.string.act_sim_wrong_imgs);
        }
        WebAPIAsync.showMessageDialog(
                context,
                errorMessage,
                context.getResources().getString(R.string.act_error));
        return false;
    }
    /**
     * Accepts exactly nine characters starting with 70, 71, 73, 77 or 78, except 777777777. For
     * example, 771234567 passes, while 791234567 and 77123456 show the act_wrong_phone warning and
     * return false; the keyboard is hidden first in every case.
     */
    private boolean validatePhone() {
        WebAPIAsync.hideKeyboard(this);
        String phoneNumber = phoneInput.getText().toString();
        boolean isValid = false;

        if (!phoneNumber.isEmpty() && !phoneNumber.trim().equals("")) {
            int length = phoneNumber.length();
            if (length >= 9 && length <= 9 &&
                    (phoneNumber.substring(0, 2).equals("77") || phoneNumber.substring(0, 2).equals("78") || phoneNumber.substring(0, 2).equals("71") || phoneNumber.substring(0, 2).equals("73") || phoneNumber.substring(0, 2).equals("70"))
                    && !phoneNumber.equals("777777777")) {
                return true;
            }
        }

        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_phone), context.getResources().getString(R.string.act_warning));
        return isValid;
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void filterPhonePrefix(String phonePrefix) {
        int length = phonePrefix.length();
        if (length >= 2) {
            if (phonePrefix.substring(0, 2).equals("77") || phonePrefix.substring(0, 2).equals("78") || phonePrefix.substring(0, 2).equals("71") || phonePrefix.substring(0, 2).equals("73") || phonePrefix.substring(0, 2).equals("70")) {
                return;
            }
            if (phoneInput.getText().toString().startsWith("7")) {
                phoneInput.setText(phonePrefix.substring(0, 1));
                phoneInput.setSelection(1);
                return;
            }
        } else if (length < 1 || phonePrefix.substring(0, 1).equals("7")) {
            return;
        }
        phoneInput.setText("");
    }
    private void sendSmsQuery() {

        // The Handler binds to the calling thread, the UI thread when called from the phone
        // watcher, so the posted block runs there and may touch views.
        final Handler handler=new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage;

                        // validatePhone shows its own warning on failure, so nothing more is
                        // reported here.
                        if (validatePhone()) {
                            if (smsAttempts > 1) {
                                return;
                            }
                            try {
                                // Only numbers starting with 77 or 78 are queried; the other
                                // accepted prefixes pass validation but send nothing.
                                if (phoneInput.getText().toString().startsWith("77") || phoneInput.getText().toString().startsWith("78")){
                                    errorMessage= context.getResources().getString(R.string.smstext_parser);
                                    // Fields are joined with the smstext_parser resource as
                                    // separator; *SEQUNCE* is a placeholder that queryBalance
                                    // replaces with a fresh timestamp before encryption.
                                    String data= WebAPIAsync.tokenKey +errorMessage+"*SEQUNCE*"+errorMessage + phoneInput.getText().toString()+errorMessage+"005"+errorMessage+"0"+errorMessage+ Crypto.getDeviceInfo(context)+errorMessage+subscriberType+errorMessage+"0";
                                    queryBalance(WebAPIAsync.deviceId,data);
                                }else{ return; }
                            } catch (Exception e) {
                                WebAPIAsync.showMessageDialog(context,
                                        context.getResources().getString(R.string.act_sendsmsfail),
                                        context.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                });
            }
        }).start();

    }
    /**
     * Requests GETCLIENTUIMS for the current lineType. A success or HOLD reply whose second field
     * is neither empty nor "0" opens Sim_Client_Info with that field as ClintInfo; the listener
     * registered in onCreate then writes the chosen number into the SIM field. Any other reply
     * ends in a long toast.
     */
    private void addSimNumber(){
        String data= WebAPIAsync.tokenKey +"#"+ WebAPIAsync.touchTimestamp() +"#GETCLIENTUIMS#"+ Crypto.getDeviceInfo(context);

        // The operation token carries the device id and lineType between # separators, keeping the
        // empty middle field.
        String oper=WebAPIAsync.deviceId +"##"+lineType+"#";

        try {

            new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String result) { }

                @Override
                public void onCancel2() {

                }

                @Override
                public void onResult(String actionName, String result) {
                    String[] responseParts = result.split(context.getResources().getString(R.string.smstext_parser));
                    String statusSuccess = context.getResources().getString(R.string.act_status_success);

                    String responseMessage;
                    // The status check is case-insensitive against the act_status_success string
                    // and HOLD; a failed reply is shown as its full raw text.
                    if (!(responseParts[0].toUpperCase().equals(statusSuccess)) && !(responseParts[0].toUpperCase().equals("HOLD"))) {
                        responseMessage = result;
                    } else {
                        if (responseParts.length > 1 && !responseParts[1].equals("") && !responseParts[1].equals("0")) {
                            Intent i = new Intent(context, Sim_Client_Info.class);
                            Sim_Client_Info.pickMode=false;
                            i.putExtra("ClintInfo", responseParts[1]);
                            i.putExtra("typee",2);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                            return;
                        } else {
                            // An empty or "0" second field counts as no data and is reported in
                            // the toast below.
                            responseMessage = "لا يوجد بيانات لعرضها";
                        }
                    }

                    Toast.makeText(context, responseMessage, Toast.LENGTH_LONG).show();
                }

            }).execute(WebServiceClient.sessionId, "UserID;" + WebAPIAsync.oid, "UserToken;" + Crypto.encrypt(data, WebAPIAsync.decryptKey), "OperationToken;" + Crypto.encrypt(oper, WebAPIAsync.decryptKey));

        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * Launches the scanner with the caller's request code, 111 for the SIM field and 211 for the
     * personal number, so onActivityResult knows which field to fill. Without camera permission
     * only the permission request is made, and the user has to tap again after granting it.
     */
    private void openScanner(int scanRequestCode) {
        if (PermissionActivity.isPermissionGranted(context,Manifest.permission.CAMERA)) {
            startActivityForResult(new Intent(getApplication(),CaptureActivity.class), scanRequestCode);
        } else {
            (new PermissionActivity()).requestPermission(Manifest.permission.CAMERA, context);
        }
    }
    /**
     * Shows the fixed act_do_app_success text under the act_succes title.
     */
    private void showSaleSuccess(String theMessage) {

        String dialogText = context.getResources().getString(R.string.act_do_app_success);

        WebAPIAsync.showMessageDialog(
                context,
                dialogText,
                context.getResources().getString(R.string.act_succes));

    }
    /**
     * Posts the sale through WebSet to DoRequestOperation as a single "model" object holding
     * UserID, the encrypted user and operation tokens, AppId and both photos as Base64 strings.
     * Run validateSubmit first; it guarantees both bitmaps and a serviceCode. The submit button,
     * disabled by its click handler, is re-enabled on a failed reply or cancel, but left disabled
     * after success until resetForm or a later camera crop enables it.
     */
    public void submitSale() {
        // Holds the smstext_parser separator, not a message; it joins the fields of both tokens.
        String errorMessage = context.getResources().getString(R.string.smstext_parser);
        String data= WebAPIAsync.tokenKey +errorMessage+ WebAPIAsync.touchTimestamp() +errorMessage+"DoSales"+errorMessage+ Crypto.getDeviceInfo(context);

        // Operation token order is service code, phone, SIM number, then personal number.
        String oper=serviceCode+errorMessage+phoneInput.getText().toString()+errorMessage+simNoInput.getText().toString()+errorMessage+persNoInput.getText().toString();

        // Both photos are converted in slot order, so the first array entry is always slot 1.
        String[] images={ImageUtils.bitmapToBase64(image1Bitmap,this.context),ImageUtils.bitmapToBase64(image2Bitmap,this.context)};
        try {
            JSONArray imageArray = new JSONArray(Arrays.asList(images));
            JSONObject obj = new JSONObject();

            obj.put("UserID", WebAPIAsync.oid);
            obj.put("UserToken",Crypto.encrypt(data, WebAPIAsync.decryptKey));
            obj.put("OperationToken",Crypto.encrypt(oper, WebAPIAsync.decryptKey));
            obj.put("AppId", WebAPIAsync.defaultIndex);
            obj.put("Images", imageArray);

            JSONObject rootObject = new JSONObject();
            rootObject.put("model", obj);
            String dataValue=rootObject.toString();

            try {
                new WebSet(context, new WebSetListener() {

                    @Override
                    public void onStart(String result) {

                    }
                    @Override
                    public void onResult(String actionName, String code) {
                        String[] responseMessage = code.split(context.getResources().getString(R.string.smstext_parser));
                        // A reply whose first field isn't OK or HOLD (case-insensitive) is a
                        // failure; with at least three fields it is shown as "(code): text", so
                        // the parts FAIL, 12, msg display "(12): msg".
                        if (!(responseMessage[0].toUpperCase().equals("OK")) && !(responseMessage[0].toUpperCase().equals("HOLD"))) {
                            submitButton.setEnabled(true);
                            if (responseMessage.length >= 3) {
                                WebAPIAsync.showMessageDialog(
                                        context,
                                        "(" + responseMessage[1] + "): " + responseMessage[2],
                                        context.getResources().getString(R.string.act_warning));
                            } else {
                                WebAPIAsync.showMessageDialog(
                                        context,
                                        context.getResources().getString(R.string.fail_proc),
                                        context.getResources().getString(R.string.act_fail));

                            }
                        } else {
                            // On success, field 2 is the new balance; commas are removed before it
                            // is stored in the shared static, then both the main screen and this
                            // screen refresh their balance text.
                            WebAPIAsync.balance = responseMessage[2].replace(",", "");
                            MainActivity.refreshBalanceViews();
                            refreshBalanceTexts();
                            try {
                                showSaleSuccess(responseMessage[1]);
                            } catch (Exception e) {
                                WebServiceClient.dismissProgress();
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation dismisses the shared progress indicator, re-enables submit
                        // and shows the send-failure dialog.
                        WebServiceClient.dismissProgress();
                        submitButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail),  context.getResources().getString(R.string.act_fail));

                    }
                }  ).execute("DoRequestOperation",dataValue);

            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
            }

        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }

    }
    public void queryBalance(String widc, String dtta) {
        String url= "QueryBalance";
        // Replaces the *SEQUNCE* placeholder with the current timestamp so each request carries a
        // fresh value.
        dtta=dtta.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {

            String[] input = {url,
                    "UserID;" + WebAPIAsync.oid,
                    "UserToken;" + Crypto.encrypt(dtta, WebAPIAsync.decryptKey)
            };

            // This activity is the listener, so the reply lands in onResult below; the static
            // WebAPIAsync.actionName is set before execute starts the task.
            pendingRequest = new WebAPIAsync(this);

            WebAPIAsync.actionName = url;
            pendingRequest.execute(input);

        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    @Override
    public void onResult(String actionName, String resultJson) {
        String[] result= resultJson.split(context.getResources().getString(R.string.smstext_parser));


        String success = "QueryBalanceResponse".toUpperCase();
        String errorMessage =  "",s=resultJson;

        if (!(result[0].toUpperCase().equals("OK")) && !(result[0].toUpperCase().equals("HOLD"))) {
            if (result.length >= 3) {
                s="(" + result[1] + "): " + result[2];
            }
            errorMessage = context.getResources().getString(R.string.act_fail);
            WebAPIAsync.showMessageDialog(context, s, errorMessage);
        } else if (actionName.toUpperCase().equals(success)) {
            subscriberType = result[2];
            serviceCode=subscriberType.equals("1")?(ruimRadio.isChecked()?"44":"45"):(ruimRadio.isChecked()?"46":"47");
            operAmountView.setText(costService.getCodeValueWithCost(serviceCode,"SALESSERVICECOST",false));
        }
    }
    @Override
    public void onStart2(String result) {

    }

    @Override
    public void onCancel2() { }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent intent) {
        super.onActivityResult(reqCode, resCode, intent);

        if (resCode == Activity.RESULT_OK) {
            if (reqCode == 4) {
                if (intent != null) {
                    cropOptions.validate();
                    // The cropper gets the picked URI as source under request code 5, so its
                    // result takes the gallery branch below.
                    Intent i = new Intent(context, CropImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", intent.getData());
                    bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions);
                    i.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                    startActivityForResult(i, 5);    // Starting the activity
                }
                return;
            } else if (reqCode == 5) {
                if (intent == null) {
                    return;
                }
                CropImageView.CropResult result = CropImage.getActivityResult(intent);
                // Slot 1 is filled first and slot 2 next; when both are set, the new crop is
                // dropped with a toast and submit is re-enabled. Each bitmap goes through
                // BitmapUtil.downscaleToArea with 240000 before display and upload.
                if (image1Bitmap == null) {
                    // The gallery path records the cropped URI.
                    firstImageUri = result.getUri();
                    persFace1Image.setVisibility(View.VISIBLE);
                    deleteImage1Button.setVisibility(View.VISIBLE);
                    try {
                        Bitmap ss = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                        image1Bitmap = BitmapUtil.downscaleToArea(ss, 240000);
                        persFace1Image.setImageBitmap(image1Bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (image2Bitmap == null) {
                    secondImageUri = result.getUri();
                    persFace2Image.setVisibility(View.VISIBLE);
                    deleteImage2Button.setVisibility(View.VISIBLE);
                    try {
                        Bitmap ss = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                        image2Bitmap = BitmapUtil.downscaleToArea(ss, 240000);
                        persFace2Image.setImageBitmap(image2Bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, "تم اكتمال جميع الوثائق", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                }
                return;

            } else if (reqCode == 3) {
                // The camera wrote into cameraUri, so that URI, not the intent, is the crop
                // source; code 7 routes the result to the camera branch.
                cropOptions.validate();
                Intent i = new Intent(context, CropImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", cameraUri);
                bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions);
                i.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                startActivityForResult(i, 7);    // Starting the activity
                return;
            } else if (reqCode == 7) {
                if (intent == null) {
                    return;
                }
                // Unlike the gallery branch, this one re-enables submit whenever a crop result
                // arrives.
                submitButton.setEnabled(true);
                CropImageView.CropResult result = CropImage.getActivityResult(intent);
                if (image1Bitmap == null) {

                    persFace1Image.setVisibility(View.VISIBLE);
                    deleteImage1Button.setVisibility(View.VISIBLE);

                    try {
                        // Stores the raw capture URI, while the bitmap itself is read from the
                        // crop result.
                        this.firstImageUri = this.cameraUri;
                        Bitmap ss = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                        image1Bitmap = BitmapUtil.downscaleToArea(ss, 240000);
                        persFace1Image.setImageBitmap(image1Bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (image2Bitmap == null) {

                    persFace2Image.setVisibility(View.VISIBLE);
                    deleteImage2Button.setVisibility(View.VISIBLE);

                    try {
                        this.secondImageUri = this.cameraUri;
                        Bitmap ss = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                        image2Bitmap = BitmapUtil.downscaleToArea(ss, 240000);
                        persFace2Image.setImageBitmap(image2Bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, "تم اكتمال جميع الوثائق", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                }
                return;
            }


            if (reqCode == 111) {
                if (intent == null) {
                    return;
                }
                Bundle bundle = intent.getExtras();
                if (null == bundle) {
                    return;
                }

                // Only result_type 1 carries a scanned string; other types leave the field
                // untouched.
                if (bundle.getInt("result_type") == 1) {
                    String result = bundle.getString("result_string");
                    simNoInput.setText(result);
                } else {  bundle.getInt("result_type");  }

            } else if (reqCode == 211) {
                if (intent == null) {
                    return;
                }
                Bundle bundle = intent.getExtras();
                if (null == bundle) {
                    return;
                }

                if (bundle.getInt("result_type") == 1) {
                    String result = bundle.getString("result_string");
                    persNoInput.setText(result);
                } else {   bundle.getInt("result_type");  }
            } else if (reqCode == 2) {
                if (resCode == Activity.RESULT_OK) {
                    try {
                        Uri contactUri = intent.getData();
                        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                        // Reads the number and display name of the picked phone row; only the
                        // first row is used.
                        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                        String mobile = null ;
                        if (cursor != null && cursor.moveToNext()) {
                            mobile = cursor.getString(0);
                            // Strips spaces, dashes and parentheses, then keeps the last nine
                            // digits of numbers with a 00967, 967 or +967 prefix; for example,
                            // "+967 77-123-4567" becomes "+967771234567" and then "771234567".
                            mobile = mobile.replace(" ", "");
                            mobile = mobile.replace("-", "");
                            mobile = mobile.replace("(", "");
                            mobile = mobile.replace(")", "");
                            if ((mobile.startsWith("00967") || mobile.startsWith("967") || mobile.startsWith("+967"))) {
                                mobile = mobile.substring(mobile.length() - 9, mobile.length());
                            }

                            // Accepted prefixes fill the phone field and subscriber name, and
                            // others clear both. Setting the phone text runs the phone watcher,
                            // which may start the balance query; a number shorter than two
                            // characters throws here and the catch leaves the fields unchanged.
                            if (mobile.substring(0, 2).equals("77") || mobile.substring(0, 2).equals("78") || mobile.substring(0, 2).equals("73") || mobile.substring(0, 2).equals("71") || mobile.substring(0, 2).equals("70")) {
                                phoneInput.setText(mobile);
                                String userName = cursor.getString(1);
                                subscriberNameView.setText(userName);
                            } else {
                                phoneInput.setText("");
                                subscriberNameView.setText("");
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // Any other request code is handled like the personal-number scan.
                if (intent == null) {
                    return;
                }
                Bundle bundle = intent.getExtras();
                if (null == bundle) {
                    return;
                }

                if (bundle.getInt("result_type") == 1) {
                    String result = bundle.getString("result_string");
                    persNoInput.setText(result);
                } else {   bundle.getInt("result_type");  }

            }
        } else if (resCode == 204) {
            // crop screen reported an error
            Toast.makeText(this, "Cropping failed: " + CropImage.getActivityResult(intent).getError(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Finishes directly, the same as the toolbar back button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_missed_sim);
        context = this;
        // The shared repository supplies the service costs and minimums for every lookup on this
        // screen.
        costService = WebServiceClient.repository;

        cropOptions = new CropImageOptions();
        img1Label = findViewById(R.id.img1);
        img2Label = findViewById(R.id.img2);
        deleteImage1Button = findViewById(R.id.img_delet1);
        deleteImage2Button = findViewById(R.id.img_delet2);
        mobileRadioGroup = findViewById(R.id.misd_radio);
        operatorSpinner = findViewById(R.id.missed_spn_comp);

        ActivityTracker.track(this);

        ((TextView)toolbar.findViewById(R.id.title_text)).setText(
                "شريحة بدل فاقد"
        );




        ImageButton backButton = toolbar.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Final so the radio listeners can disable scanning for the programmed-number option and
        // enable it again for RUIM.
        final ImageView simScanButton = (ImageView) findViewById(R.id.sim_btn_sim_scan);
        simScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanner(111);
            }
        });


        ImageView persScanButton = (ImageView) findViewById(R.id.sim_btn_card_scan);
        persScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanner(211);
            }
        });

        operAmountView = (TextView) findViewById(R.id.txt_oper_amount);
        phoneInput = (EditText) findViewById(R.id.txt_phonenumb);
        persNoInput = (EditText) findViewById(R.id.sim_txt_pers_no);
        persFace1Image = (ImageView) findViewById(R.id.sim_btn_pers_face1);
        persFace2Image = (ImageView) findViewById(R.id.sim_btn_pers_face2);
        postPreGroup = (RadioGroup) findViewById(R.id.rdo_type);
        // Maps the post/pre choice and lineType to a service code: "2" gives 113 or 114, "3" gives
        // 117 or 118, "4" gives 121 or 122 (post, then pre). For lineType "1" no case matches and
        // serviceCode keeps its value. The displayed amount is the service minimum, or "0" when
        // none is stored.
        postPreGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rdoPost){
                    switch (lineType){
                        case "4":
                            serviceCode = "121";
                            break;
                        case "3":
                            serviceCode = "117";
                            break;
                        case "2":
                            serviceCode = "113";
                            break;
                    }
                } else if (checkedId == R.id.rdoPre) {
                    switch (lineType){
                        case "4":
                            serviceCode = "122";
                            break;
                        case "3":
                            serviceCode = "118";
                            break;
                        case "2":
                            serviceCode = "114";
                            break;
                    }
                }
                String minValue = costService.getServiceMinimum(serviceCode);
                if (minValue==null || minValue.equals("")){
                    operAmountView.setText("0");
                }
                else {
                    operAmountView.setText(costService.getServiceMinimum(serviceCode));
                }
            }
        });
        progRadio = (RadioButton) findViewById(R.id.sim_rdo_prog_number);
        progRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Programmed-number option: picks 45 or 47, pre-fills the SIM field with 42103 and
                // puts the cursor after it, and disables scanning. The cost is shown only once
                // subscriberType is known, that is, neither "" nor "0".
                serviceCode = subscriberType.equals("1") ? "45" : "47";
                simNoInput.setText("42103");
                simNoInput.setSelection(5);
                simScanButton.setEnabled(false);
                if (subscriberType.equals("")||subscriberType.equals("0")){
                    return;
                }
                operAmountView.setText(costService.getCodeValueWithCost(serviceCode,"SALESSERVICECOST",false));
            }
        });
        ruimRadio = (RadioButton) findViewById(R.id.sim_rdo_ruim_number);
        ruimRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RUIM option: picks 44 or 46, clears the SIM field and re-enables scanning; the
                // cost is shown under the same condition.
                serviceCode = subscriberType.equals("1")?"44":"46";
                simNoInput.setText("");
                simScanButton.setEnabled(true);
                if (subscriberType.equals("")||subscriberType.equals("0")){
                    return;
                }
                operAmountView.setText(costService.getCodeValueWithCost(serviceCode,"SALESSERVICECOST",false));
            }
        });
        simNoInput = (EditText) findViewById(R.id.sim_txt_sim_no);
        resetButton = (Button) findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm(true);
                phoneInput.requestFocus();
            }
        });
        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before validation so a second tap can't start another sale; failed
                // validation and thrown exceptions turn it back on.
                submitButton.setEnabled(false);
                try {
                    if (validateSubmit()) { submitSale(); } else {    submitButton.setEnabled(true); }
                } catch (Exception ex) {
                    submitButton.setEnabled(true);
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.fail_proc), context.getResources().getString(R.string.act_fail));
                }
            }
        });
        subscriberNameView = (TextView) findViewById(R.id.txt_subscriber_name);
        loadContactsButton = (ImageView) findViewById(R.id.btn_load_contacts);
        loadContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With contacts permission it opens the phone-number picker under request code 2;
                // otherwise it shows PermLay with type 3 and stores this context in PermLay's
                // static permContext.
                if (PermissionActivity.isPermissionGranted(context,Manifest.permission.READ_CONTACTS)){
                    Intent intent = new Intent(Intent.ACTION_PICK,Contacts.CONTENT_URI);
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(intent, 2);
                }else {
                    Intent intent = new Intent(context, PermLay.class);
                    intent.putExtra("PermType", 3);
                    intent.putExtra("PermDetail", "لغرض  عرض اسماء العملاء الرجاء السماح للتطبيق الوصول الى جهات الاتصال");
                    PermLay.permContext = context;
                    context.startActivity(intent);
                }
            }
        });
        resetForm(true);
        persFace1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A face image that holds a bitmap opens the full-screen preview through static
                // fields on SIM_ImagePriview; one without opens the gallery in mode 7.
                if (imageBitmapOf(persFace1Image) != null) {
                    SIM_ImagePriview.previewBitmap = imageBitmapOf(persFace1Image);
                    SIM_ImagePriview.titleText = context.getResources().getString(R.string.sim_image_priview_title);
                    Intent intent = new Intent(context, SIM_ImagePriview.class);
                    context.startActivity(intent);
                }else {
                    openGallery(7);
                }
            }
        });
        persFace2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageBitmapOf(persFace2Image) != null) {
                    SIM_ImagePriview.previewBitmap = imageBitmapOf(persFace2Image);
                    SIM_ImagePriview.titleText = context.getResources().getString(R.string.sim_image_priview_title);
                    Intent intent = new Intent(context, SIM_ImagePriview.class);
                    context.startActivity(intent);
                }else {
                    openGallery(7);
                }
            }
        });
        // Connect text changed listener to phone number field
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence phonePrefix, int startIndex, int removedLength, int addedLength) {
                // Empty text still goes through filterPhonePrefix, which leaves it alone.
                if (phonePrefix == null || phonePrefix.equals("") || phonePrefix.length() == 0) {
                    filterPhonePrefix("");
                } else {
                    filterPhonePrefix(phonePrefix.toString());
                    // A complete nine-character entry with a balance of at least 10 starts the
                    // query for line type "1"; other line types get the act_wrong_balance dialog
                    // instead. The balance is parsed after removing commas, so "2,500" becomes
                    // 2500.
                    if (phonePrefix.length() == 9 && Double.parseDouble(WebAPIAsync.balance.replace(",","")) >= 10) {
                        if (lineType.equals("1")){
                            sendSmsQuery();
                        }else {
                            WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_wrong_balance),context.getResources().getString(R.string.act_fail));
                        }
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence phoneNumber, int startIndex, int replacedLength, int afterLength) {
            }
            @Override
            public void afterTextChanged(Editable phoneNumber) {
            }
        });

        // Connect text changed listener to sim No field (forcing 15 digit limit)
        simNoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                // With the programmed-number option, text beyond 15 characters is cut back to 15
                // and the cursor moved to the end; the watcher fires again, sees 15 and stops.
                if (text != null && !text.equals("") && text.length() != 0 && progRadio.isChecked()) {
                    if (text.toString().length() > 15) {
                        String realTxt = text.toString().substring(0, 15);
                        simNoInput.setText(realTxt);
                        simNoInput.setSelection(realTxt.length());
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i2, int i3) { }
            @Override
            public void afterTextChanged(Editable text) { }
        });
        phoneInput.requestFocus();
        deleteImage1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the bitmap frees slot 1, so the next crop result fills it again.
                image1Bitmap = null;
                persFace1Image.setImageBitmap(null);
                persFace1Image.setVisibility(View.GONE);
                deleteImage1Button.setVisibility(View.GONE);
                img1Label.setVisibility(View.VISIBLE);
            }
        });
        deleteImage2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                image2Bitmap = null;
                persFace2Image.setImageBitmap(null);
                persFace2Image.setVisibility(View.GONE);
                deleteImage2Button.setVisibility(View.GONE);
                img2Label.setVisibility(View.VISIBLE);
            }
        });
        imageCard = findViewById(R.id.sim_btn_image);
        cameraCard = findViewById(R.id.sim_btn_camera);
        cameraCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storage permission is requested first. The camera opens only when both storage
                // and camera are granted; otherwise PermLay explains the camera need with type 2.
                if (!PermissionActivity.isPermissionGranted(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new PermissionActivity().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,context);
                }else if (PermissionActivity.isPermissionGranted(context,Manifest.permission.CAMERA)) {
                    ContentValues values = new ContentValues();
                    // An empty MediaStore row provides the output URI the camera writes to; it is
                    // kept in cameraUri for the crop step under request code 3.
                    cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(intent, 3);
                } else {
                    Intent intent = new Intent(context, PermLay.class);
                    intent.putExtra("PermType", 2);
                    intent.putExtra("PermDetail", "لغرض  التقاط الصور الرجاء السماح للتطبيق الوصول الى الكاميرا");
                    PermLay.permContext = context;
                    context.startActivity(intent);
                }
            }
        });
        imageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a document chooser for images under request code 4, and the chosen image
                // is then cropped.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(Intent.createChooser(intent, "اختر صورة"), 4);
            }
        });

        this.setupOperatorSpinner();

        ImageView sim_add=(ImageView)findViewById(R.id.btn_add_simno);
        sim_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    addSimNumber();
            }
        });

        // Registers the callback that receives the SIM number picked in Sim_Client_Info after
        // addSimNumber opens it.
        Sim_Client_Info.setClientListener(new Sim_Client_Info.ClientSelectionListener() {
            @Override
            public void onClientSelected(String simNumber) {
                simNoInput.setText(simNumber);
            }
        });

    }
    /**
     * Each operator selection resets the form but keeps lineType, then sets lineType "1" to "4" by
     * label. The first label shows the SIM-type radios and hides post/pre; the other three hide
     * the SIM-type radios and show post/pre. A label not listed keeps the previous lineType.
     */
    public void setupOperatorSpinner() {
        this.operatorSpinner.setTag("");
        this.operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String operName = parent.getItemAtPosition(position).toString();
                resetForm(false);
                switch (operName){
                    case "يمن موبايل":
                        mobileRadioGroup.setVisibility(View.VISIBLE);
                        lineType = "1";
                        postPreGroup.setVisibility(View.GONE);
                        break;
                    case "يو":
                        mobileRadioGroup.setVisibility(View.GONE);
                        lineType = "2";
                        postPreGroup.setVisibility(View.VISIBLE);
                        break;
                    case "سبأفون":
                        mobileRadioGroup.setVisibility(View.GONE);
                        lineType = "3";
                        postPreGroup.setVisibility(View.VISIBLE);
                        break;
                    case "واي":
                        mobileRadioGroup.setVisibility(View.GONE);
                        lineType = "4";
                        postPreGroup.setVisibility(View.VISIBLE);
                        break;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }
}
