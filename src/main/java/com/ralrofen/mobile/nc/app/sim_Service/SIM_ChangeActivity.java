/*
 * Runs a SIM service sale screen that moves a subscriber in the direction shown by its two radio
 * buttons. When a nine-digit number starting with 77 is typed or picked from contacts, the
 * activity sends an encrypted balance query. From the flag in the reply it checks the matching
 * radio button, picks operation code 48 or 49 and shows that code's service cost. A document photo
 * from the camera or from storage goes through a crop screen and BitmapUtil.downscaleToArea, then
 * is kept in selectedBitmap. Submit checks the image, number and balance, then posts encrypted
 * tokens and the Base64 image as a DoRequestOperation request and updates the shared balance from
 * the reply.
 */
package com.ralrofen.mobile.nc.app.sim_Service;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.GalleryActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.util2.BitmapUtil;
import app.util2.ImageLoader;
import tracking.ActivityTracker;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.PermissionActivity;
import app.util.ResultCallback;
import app.util.WebServiceClient;

public class SIM_ChangeActivity extends BaseActivity implements WebListener{
    /**
     * Static so the caller can set it before starting the activity; onCreate reads it once for the
     * toolbar title.
     */
    public static String pageTitle = "";
    private Context context;
    CardView imageCard,cameraCard;
    ImageButton loadContactsButton;
    RadioButton prepaidToPostpaidRadio,postpaidToPrepaidRadio;
    EditText phoneNumberField;
    /**
     * Subscriber flag from the last balance-query reply; resetForm sets it to "0", and
     * sendSmsRequest sends it inside the query token.
     */
    private String subscriberFlag;
    /**
     * Chosen in onResult: "48" when the flag is "1" and "49" otherwise. It keys the service-cost
     * lookup and starts the operation token in submitSale, and it has no value until the first
     * successful query reply.
     */
    private String operationCode;
    ImageButton deleteImageButton;
    /**
     * Document image to upload, where null means no image and makes validateInputs refuse
     * submission; the delete button, resetForm and both crop results write it.
     */
    private Bitmap selectedBitmap = null;
    private String serviceCostText="";
    private Uri pickedImageUri;
    private TextView subscriberNameView;
    private ImageLoader imageLoader;
    private ContentValues pendingValues = new ContentValues();
    private WebAPIAsync queryTask;
    /**
     * Shared cost repository taken from WebServiceClient.repository; both the shown cost and the
     * balance check read costs through it.
     */
    private NcDatabaseHelper serviceCosts;
    private CropImageOptions cropOptions;
    /**
     * MediaStore Uri created just before the camera starts; the camera writes the photo there and
     * the camera crop step reads it as its source.
     */
    private Uri cameraOutputUri;
    /**
     * Static so other classes can read the Uri of the last document image after a crop result
     * arrives.
     */
    public static Uri lastImageUri;
    private TextView operAmountView;
    ImageView documentImageView;
    Button submitButton,resetButton;
    /**
     * Limit for automatic balance queries: both the text watcher and the posted work in
     * sendSmsRequest only query while it is below 2.
     */
    int sendAttempts=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_sim);
        context = this;
        // Must be set before any query reply or validation runs, since both look up costs through
        // it.
        serviceCosts = WebServiceClient.repository;
        imageLoader = new ImageLoader(this);
        cropOptions = new CropImageOptions();
        ((TextView)toolbar.findViewById(R.id.title_text)).setText(pageTitle);
        // balanceLabel and toolbar are inherited from BaseActivity; the label shows the resource
        // title followed by the shared balance string in parentheses.
        balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
        ((ImageButton) toolbar.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ActivityTracker.track(this);

        phoneNumberField = (EditText)findViewById(R.id.txt_phoneno);

        imageCard = (CardView) findViewById(R.id.osr_btn_image);
        cameraCard = (CardView) findViewById(R.id.osr_btn_camera);
        cameraCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is checked first: when it is missing the request is made and
                // the click ends, so the user must tap again after granting it.
                if (!PermissionActivity.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionActivity permissionHelper = new PermissionActivity();
                    permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context);
                    return;
                }
                if (PermissionActivity.isPermissionGranted(context, Manifest.permission.CAMERA)) {
                    // An empty MediaStore row gives the camera a content Uri to write the
                    // full-size photo to; request code 3 routes the result to the crop step.
                    ContentValues values = new ContentValues();
                    cameraOutputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
                    startActivityForResult(cameraIntent, 3);
                    return;
                }
                // Without camera permission the PermLay screen opens with type 2 and a message,
                // and PermLay.permContext is handed this context through a static field.
                Intent goToPermission = new Intent(context, PermLay.class);
                goToPermission.putExtra("PermType", 2);
                goToPermission.putExtra("PermDetail", "\u0644\u063a\u0631\u0636  \u0627\u0644\u062a\u0642\u0627\u0637 \u0627\u0644\u0635\u0648\u0631 \u0627\u0644\u0631\u062c\u0627\u0621 \u0627\u0644\u0633\u0645\u0627\u062d \u0644\u0644\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0648\u0635\u0648\u0644 \u0627\u0644\u0649 \u0627\u0644\u0643\u0627\u0645\u064a\u0631");
                PermLay.permContext = context;
                context.startActivity(goToPermission);
            }
        });
        imageCard.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the system document picker for any image type through a chooser; request
                // code 4 sends the picked file to the crop step.
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(Intent.createChooser(i, "\u0627\u062e\u062a\u0631 \u0635\u0648\u0631\u0629"),4);
            }
        }));

        deleteImageButton = (ImageButton) findViewById(R.id.img_delet);
        deleteImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing selectedBitmap is what makes validateInputs refuse submission until a
                // new image is chosen.
                selectedBitmap=null;
                documentImageView.setImageBitmap(null);
                documentImageView.setVisibility(View.GONE);
                deleteImageButton.setVisibility(View.GONE);
            }
        });
        operAmountView = (TextView)findViewById(R.id.txt_oper_amount);
        documentImageView = (ImageView)findViewById(R.id.img_document);
        prepaidToPostpaidRadio = (RadioButton)findViewById(R.id.sim_rdo_prepaid_to_postpaid);
        postpaidToPrepaidRadio =(RadioButton) findViewById(R.id.sim_rdo_postpaid_to_prepaid);

        resetButton = (Button)findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
                phoneNumberField.requestFocus();
            }
        });

        submitButton = (Button)findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before validation so a second tap cannot start a second
                // sale. It is re-enabled on failed validation, on any exception here, and by the
                // sale's failure and cancel callbacks, but a successful sale leaves it disabled
                // until reset or a new crop.
                submitButton.setEnabled(false);
                try {
                    if(validateInputs())
                        submitSale();
                    else
                        submitButton.setEnabled(true);

                }catch(Exception ex){
                    // Any exception from validation or request building lands here, for example a
                    // balance or cost string that does not parse as a number.
                    submitButton.setEnabled(true);
                    WebAPIAsync.showMessageDialog(SIM_ChangeActivity.this,context.getResources().getString(R.string.fail_proc) ,context.getResources().getString(R.string.act_fail));
                }

            }
        });

        // Registers a static callback on GalleryActivity. On success it loads a scaled bitmap from
        // the Uri, remembers the Uri and lets updatePreview decide by request code what the image
        // view shows.
        GalleryActivity.setCallback(new ResultCallback() {
            @Override
            public void onResult(boolean flag, Object obj, int reqCode, Uri uri) {
                if(flag){
                    selectedBitmap  = imageLoader.loadScaledBitmap(uri, reqCode, "file");
                    pickedImageUri =uri;
                    updatePreview(reqCode,obj,uri);
                }
            }
        });

        subscriberNameView = (TextView)findViewById(R.id.txt_subscriber_name);

        loadContactsButton = (ImageButton)findViewById(R.id.btn_load_contacts);
        loadContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionActivity.isPermissionGranted(context, Manifest.permission.READ_CONTACTS))
                {
                    // The picker is restricted to phone entries, so the returned Uri points at a
                    // phone row that the request-code-2 branch queries for number and display
                    // name.
                    Intent contactIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                    contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(contactIntent, 2);
                }else {
                    // Missing contacts permission opens PermLay with type 3 instead of the picker.
                    Intent goToPermission = new Intent(context, PermLay.class);
                    goToPermission.putExtra("PermType", 3);
                    goToPermission.putExtra("PermDetail", "\u0644\u063a\u0631\u0636  \u0639\u0631\u0636 \u0627\u0633\u0645\u0627\u0621 \u0627\u0644\u0639\u0645\u0644\u0627\u0621 \u0627\u0644\u0631\u062c\u0627\u0621 \u0627\u0644\u0633\u0645\u0627\u062d \u0644\u0644\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0648\u0635\u0648\u0644 \u0627\u0644\u0649 \u062c\u0647\u0627\u062a \u0627\u0644\u0627\u062a\u0635\u0627\u0644");
                    PermLay.permContext = context;
                    context.startActivity(goToPermission);
                }
            }
        });
        // resetForm touches the amount view, image view, delete button and submit button, so it
        // can run only after all of them are looked up above. It also runs before the text watcher
        // is attached, so clearing the field here fires no query.
        resetForm();

        documentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview activity receives the bitmap and title through static fields set
                // just before it starts; the bitmap is null if the view holds no BitmapDrawable.
                SIM_ImagePriview.previewBitmap = getViewBitmap(documentImageView);
                SIM_ImagePriview.titleText = context.getResources().getString(R.string.sim_image_priview_title);
                Intent camera = new Intent(context, SIM_ImagePriview.class);
                context.startActivity(camera);
            }
        });



        phoneNumberField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                // Each change first enforces the 77 prefix; setText inside enforcePhonePrefix
                // fires this watcher again with the corrected text.
                if(text!=null && !text.equals("") && text.length()!=0){
                    String mobileNumber = text.toString();
                    enforcePhonePrefix(mobileNumber);
                    // Reaching exactly nine digits triggers the query automatically when the
                    // balance, with commas removed, is at least 10.0. For example "1,250.50"
                    // parses to 1250.5 and passes, while "9.5" shows the wrong-balance dialog.
                    if(text.length() == 9 && sendAttempts<2){
                        if(Double.parseDouble(WebAPIAsync.balance.replace(",","")) >= 10.0)
                            sendSmsRequest();
                        else
                            WebAPIAsync.showMessageDialog(SIM_ChangeActivity.this,context.getResources().getString(R.string.act_wrong_balance) ,context.getResources().getString(R.string.act_fail));

                    }
                }else{
                    // An empty field goes through enforcePhonePrefix with "", which leaves the
                    // field unchanged.
                    String mobileNumber = "";
                    enforcePhonePrefix(mobileNumber);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        phoneNumberField.requestFocus();
    }

    /**
     * Returns the form to its starting state: empty number and amount, prepaid-to-postpaid checked
     * with the other option disabled, flag "0", no image, and an enabled submit button.
     */
    private void resetForm(){
        phoneNumberField.setText("");
        operAmountView.setText("");
        prepaidToPostpaidRadio.setChecked(true);
        postpaidToPrepaidRadio.setChecked(false);
        documentImageView.setImageBitmap(null);
        submitButton.setEnabled(true);
        subscriberFlag ="0";
        postpaidToPrepaidRadio.setEnabled(false);
        selectedBitmap = null;
        documentImageView.setImageBitmap(null);
        documentImageView.setVisibility(View.GONE);
        deleteImageButton.setVisibility(View.GONE);
    }

    /**
     * Returns the bitmap behind the view's drawable, or null when there is no drawable or it is
     * not a BitmapDrawable, since the failed cast is caught.
     */
    private Bitmap getViewBitmap(ImageView image){
        Bitmap imageBitmap = null;
        Drawable drawable = image.getDrawable();
        if(drawable != null)
        {
            try {
                imageBitmap = ((BitmapDrawable)drawable).getBitmap();
            }catch (Exception sEx){
                imageBitmap = null;
            }
        }
        return imageBitmap;
    }

    /**
     * Checks in order and reports only the first failure: missing image, empty number, then a
     * service cost above the balance. The cost comes from getCodeValueWithCost for operationCode
     * with the flag true and must parse as a number; cost "500" against balance "1,250" compares
     * 500.0 with 1250.0 and passes.
     */
    private boolean validateInputs(){
        boolean valid=true;

        if(selectedBitmap==null){
            WebAPIAsync.showMessageDialog(this,context.getResources().getString(R.string.act_sim_wrong_imgs), context.getResources().getString(R.string.act_error));
            valid =false;
        }else if(phoneNumberField.getText().toString().equals("")){
            WebAPIAsync.showMessageDialog(this,context.getResources().getString(R.string.act_sim_wrong_mobile_no), context.getResources().getString(R.string.act_error));
            valid =false;

        }else if(Double.parseDouble(serviceCosts.getCodeValueWithCost(operationCode,"SALESSERVICECOST",true)) > Double.parseDouble(WebAPIAsync.balance.replace(",","")) ){
            WebAPIAsync.showMessageDialog(this,context.getResources().getString(R.string.act_wrong_balance), context.getResources().getString(R.string.act_error));
            valid =false;

        }
        return valid;
    }

    /**
     * Hides the keyboard, then checks the field. Any length other than nine fails, numbers
     * starting 7786 get the charging-number alert, and numbers not starting 77, or 777777777
     * itself, are rejected. So "771234567" passes, "778612345" shows the alert and "731234567"
     * fails; only failures show a warning dialog.
     */
    private boolean validatePhoneNumber(){
        boolean success=false;
        String msgBody="";
        WebAPIAsync.hideKeyboard(this);

        String mobileNumber = phoneNumberField.getText().toString();

        if(mobileNumber.isEmpty() || mobileNumber.trim().equals("")||mobileNumber.length()!=9)
            msgBody = context.getResources().getString(R.string.act_wrong_phone);
        else if(mobileNumber.substring(0,4).equals("7786"))
            msgBody = context.getResources().getString(R.string.act_charging_number_alert);
        else if(!mobileNumber.substring(0,2).equals("77") || mobileNumber.equals("777777777"))
            msgBody = context.getResources().getString(R.string.act_wrong_phone);
        else
            success = true;

        if(!success)
            WebAPIAsync.showMessageDialog(this,msgBody,context.getResources().getString(R.string.act_warning));
        return success;
    }

    /**
     * Called from the gallery callback: for request code 1 it decodes pickedImageUri into the
     * image view, and for any other code it clears the view. A decoding exception is swallowed and
     * leaves the view as it was.
     */
    private void updatePreview(int reqCode, Object obj, Uri uri){

        try{
            if(reqCode == 1){

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), pickedImageUri);
                documentImageView.setImageBitmap(bitmap);

            }else {
                documentImageView.setImageBitmap(null);
            }
        }catch(Exception ex){

        }

    }

    /**
     * Keeps the field starting with "7" and then "77". Tracing: "5" is cleared, "7" stays, "78"
     * becomes "7" with the cursor after it, "58" is cleared, and anything starting "77" is left
     * alone. Because setText fires the watcher again, each correction is checked once more with
     * the new text.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void enforcePhonePrefix(String mobileNumber){
        //first two digits
        if(mobileNumber.length()>=2){
            String fTwoDigits = mobileNumber.substring(0, 2);
            if (fTwoDigits.equals("77")){
            }
            else if (phoneNumberField.getText().toString().startsWith("7")) {
                //restrict text to one digit
                phoneNumberField.setText(mobileNumber.substring(0, 1));
                phoneNumberField.setSelection(1);
            }else {
                phoneNumberField.setText("");
            }
        }else if(mobileNumber.length()>=1){
            char ch = mobileNumber.substring(0, 1).charAt(0);
            if(ch != '7'){
                phoneNumberField.setText("");
            }
        }
    }

    /**
     * Defers the query: a background thread sleeps one millisecond and posts the work to a Handler
     * created on the calling UI thread. Validation and the network call therefore start on the UI
     * thread after the current text change has finished.
     */
    private void sendSmsRequest(){
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable(){

                    @Override
                    public void run() {
                        // The attempt limit is checked again when the posted work actually runs.
                        if(sendAttempts>1)
                            return;
                        if(validatePhoneNumber()){
                            try{

                                if(phoneNumberField.getText().toString().startsWith("77")){
                                    // Fields are joined with the parser string from resources in a
                                    // fixed order: token key, sequence placeholder, number, the
                                    // fixed fields "005" and "0", device info, subscriberFlag and
                                    // a final "0".
                                    String PARSER = context.getResources().getString(R.string.smstext_parser);
                                    // *SEQUNCE* is replaced with the request sequence in queryBalance
                                    String qBalance = WebAPIAsync.tokenKey +PARSER+ "*SEQUNCE*" +PARSER+ phoneNumberField.getText().toString() +PARSER+ "005" +PARSER+ "0" +PARSER+ Crypto.getDeviceInfo(context) +PARSER+ subscriberFlag +PARSER+ "0";

                                    // The progress shown here is dismissed in onResult when the
                                    // reply arrives.
                                    WebServiceClient.showProgress(context);

                                    queryBalance(WebAPIAsync.deviceId,qBalance);
                                }
                            }catch (Exception e) {
                                WebAPIAsync.showMessageDialog(SIM_ChangeActivity.this, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                            }
                        }
                    }

                });
            }});thread.start();
    }

    /**
     * Shows the fixed success text from resources and returns true.
     */
    private boolean showSuccessMessage(final String msgText) {

        WebAPIAsync.showMessageDialog(this, context.getResources().getString(R.string.act_do_app_success), context.getResources().getString(R.string.act_succes));
        return true;
    }

    /**
     * Builds two tokens joined with the parser string and encrypted with WebAPIAsync.decryptKey.
     * The user token holds the token key, a fresh timestamp, the title "DoSales" and device info;
     * the operation token holds operationCode and then the trimmed number. With the user id, the
     * app index and the image array they form the "model" object that WebSet sends as
     * "DoRequestOperation".
     */
    public void submitSale(){

        WebServiceClient.showProgress(context);
        String title = "DoSales";
        String PARSER = context.getResources().getString(R.string.smstext_parser);
        String userToken = WebAPIAsync.tokenKey + PARSER + WebAPIAsync.touchTimestamp() + PARSER + title + PARSER + Crypto.getDeviceInfo(context);

        String operationToken = this.operationCode + PARSER + phoneNumberField.getText().toString().trim();

        // The request carries exactly one image, the current selectedBitmap encoded as Base64.
        String[] images = {ImageUtils.bitmapToBase64(selectedBitmap, context)};
        JSONObject json = null;
        JSONObject request = null;
        try {

            JSONArray jsonArray = new JSONArray(Arrays.asList(images));
            json = new JSONObject();
            json.put("UserID", WebAPIAsync.oid);
            json.put("UserToken", Crypto.encrypt(userToken, WebAPIAsync.decryptKey));
            json.put("OperationToken", Crypto.encrypt(operationToken, WebAPIAsync.decryptKey));
            json.put("AppId", WebAPIAsync.defaultIndex);
            json.put("Images",jsonArray);

            request = new JSONObject();

            request.put("model", json);

        } catch (Exception e) {
            // A JSON or encryption failure shows the exception message and returns before anything
            // is sent.
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(this,e.getMessage(),context.getResources().getString(R.string.act_warning));
            return;
        }
        String[] items = new String[]{"DoRequestOperation", request.toString()};

        try {

            WebSet task = new WebSet(context, new WebSetListener() {
                @Override
                public void onResult(String s, String s1) {
                    //Result
                    WebServiceClient.dismissProgress();
                    String PARSER = context.getResources().getString(R.string.smstext_parser);
                    // The reply is split on the parser string. Field 0 is the status, and on OK or
                    // HOLD field 2 is the new balance.
                    String[] arrResp = s1.split(PARSER);

                    if (arrResp[0].toUpperCase().equals("OK") || arrResp[0].toUpperCase().equals("HOLD")) {
                        // Commas are removed before storing, so a balance field of "1,000" becomes
                        // "1000" in the shared balance and in every view refreshed below.
                        String lastBalance =arrResp[2].replace(",","");
                        WebAPIAsync.balance = lastBalance;
                        MainActivity.refreshBalanceViews();
                        BaseActivity.refreshBalanceTexts();

                        balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");

                        try {
                            showSuccessMessage(arrResp[1]);
                        } catch (Exception e1) {
                            WebServiceClient.dismissProgress();
                            e1.printStackTrace();
                        }

                    } else {
                        // Any other status re-enables submit. With at least three fields the
                        // dialog shows "(field 1): field 2", otherwise a generic failure text.
                        submitButton.setEnabled(true);
                        if (arrResp.length >= 3) {
                            WebAPIAsync.showMessageDialog(SIM_ChangeActivity.this, "("+arrResp[1]+"): "+arrResp[2], context.getResources().getString(R.string.act_warning));
                        } else
                            WebAPIAsync.showMessageDialog(SIM_ChangeActivity.this, context.getResources().getString(R.string.fail_proc), context.getResources().getString(R.string.act_fail));
                    }

                }

                @Override
                public void onStart(String s) {

                }

                @Override
                public void onCancel() {
                    //Error
                    WebServiceClient.dismissProgress();
                    // A cancelled sale request dismisses the progress and re-enables submit so the
                    // user can retry.
                    submitButton.setEnabled(true);
                    WebAPIAsync.showMessageDialog(SIM_ChangeActivity.this,context.getResources().getString(R.string.act_sendsmsfail),context.getResources().getString(R.string.act_fail));
                }

            });
            task.execute(items);
        }catch(Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(SIM_ChangeActivity.this, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }

    }

    /**
     * The three-element items array holds the action name plus "key;value" pairs for the user id
     * and the encrypted token. The static WebAPIAsync.actionName is set just before execute, and
     * replies reach this activity's onResult because the activity is passed as the listener.
     */
    public void queryBalance(String deviceId, String query){
        String[] items = new String[]{"QueryBalance", "UserID;" + WebAPIAsync.oid, null};

        // Each query puts the current value of touchTimestamp in place of the placeholder before
        // encryption.
        query = query.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));

        try {
            items[2]= "UserToken;" + Crypto.encrypt(query,WebAPIAsync.decryptKey);

            queryTask = new WebAPIAsync(this);
            WebAPIAsync.actionName = items[0];
            queryTask.execute(items);

        }catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(SIM_ChangeActivity.this, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }

    }
    /**
     * Handles the balance-query reply. On OK or HOLD, and only for the QUERYBALANCERESPONSE action
     * (compared upper-cased), field 2 becomes subscriberFlag: "1" checks postpaid-to-prepaid and
     * selects "48", any other value checks prepaid-to-postpaid and selects "49". That code's cost,
     * looked up with the flag false, is shown; other statuses show the error fields or the raw
     * reply.
     */
    @Override
    public void onResult(String s, String s1) {
        //Result
        WebServiceClient.dismissProgress();
        String PARSER = context.getResources().getString(R.string.smstext_parser);
        String flagPostPid = context.getResources().getString(R.string.act_serv_pstpid);
        String flagPrePid = context.getResources().getString(R.string.act_serv_prepid);
        String[] arrResp = s1.split(PARSER);
        String itemType = "QueryBalanceResponse".toUpperCase();
        if(arrResp[0].toUpperCase().equals("OK") || arrResp[0].toUpperCase().equals("HOLD")){
            if (s.toUpperCase().equals(itemType)) {
                subscriberFlag = arrResp[2];
                if(subscriberFlag.equals("1")){
                    prepaidToPostpaidRadio.setChecked(false);
                    postpaidToPrepaidRadio.setChecked(true);
                    operationCode ="48";

                }
                else{
                    prepaidToPostpaidRadio.setChecked(true);
                    postpaidToPrepaidRadio.setChecked(false);
                    operationCode ="49";
                }
                serviceCostText = serviceCosts.getCodeValueWithCost(operationCode,"SALESSERVICECOST",false);
                operAmountView.setText(serviceCostText);
            }


        }else {
            if (arrResp.length >= 3)
                WebAPIAsync.showMessageDialog(this, "(" + arrResp[1] + "): " + arrResp[2], context.getResources().getString(R.string.act_fail));
            else
                WebAPIAsync.showMessageDialog(this, s1, context.getResources().getString(R.string.act_fail));
        }
    }

    @Override
    public void onStart2(String s) {

    }

    @Override
    public void onCancel2() {

    }

    /**
     * Chains picker, camera and crop screens by request code. Codes 4 (picked file) and 3 (camera
     * photo) each start CropImageActivity with cropOptions, answering as 5 and 7, and those load,
     * downscale and show the cropped image. Code 2 fills the number from a contact; non-OK results
     * are ignored except 204.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            if (requestCode == 4)
            {
                if (data != null)
                {
                    // The source Uri and validated options travel in a nested bundle under the
                    // CROP_IMAGE_EXTRA_BUNDLE extra.
                    cropOptions.validate();
                    Intent intent = new Intent(context, CropImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", data.getData());
                    bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions);
                    intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                    startActivityForResult(intent, 5);
                }
            }
            else {
                if (requestCode == 5)
                {
                    if (data == null)
                        return;
                    CropImageView.CropResult result = CropImage.getActivityResult(data);
                    // -1 is the value of RESULT_OK, which the outer check already requires.
                    if (resultCode == -1) {
                        submitButton.setEnabled(true);
                        documentImageView.setVisibility(View.VISIBLE);
                        deleteImageButton.setVisibility(View.VISIBLE);
                        try {
                            // For a picked file, lastImageUri is the cropped result's Uri.
                            lastImageUri = result.getUri();
                            Bitmap img = MediaStore.Images.Media.getBitmap(getContentResolver(), result.getUri());
                            selectedBitmap = BitmapUtil.downscaleToArea(img,240000);
                            documentImageView.setImageBitmap(selectedBitmap);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                }else if (requestCode == 3)
                {

                    // The camera wrote into cameraOutputUri, so that Uri, not the returned intent,
                    // is the crop source here.
                    cropOptions.validate();
                    Intent intent = new Intent(context, CropImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", cameraOutputUri);
                    bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions);
                    intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                    startActivityForResult(intent, 7);
                }else if (requestCode == 7)
                {
                    if (data == null)
                        return;
                    // In this branch the submit button and image views are shown before decoding;
                    // if decoding throws, they stay visible with the earlier bitmap.
                    submitButton.setEnabled(true);
                    CropImageView.CropResult result = CropImage.getActivityResult(data);
                    documentImageView.setVisibility(View.VISIBLE);
                    deleteImageButton.setVisibility(View.VISIBLE);
                    if (resultCode == -1)
                        try {
                            // For a camera image, lastImageUri keeps the uncropped camera output,
                            // while the view and selectedBitmap use the cropped result.
                            lastImageUri = cameraOutputUri;
                            Bitmap img = MediaStore.Images.Media.getBitmap(getContentResolver(), result.getUri());
                            selectedBitmap = BitmapUtil.downscaleToArea(img,240000);
                            documentImageView.setImageBitmap(selectedBitmap);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                }else if ((requestCode == 2) && (resultCode == RESULT_OK))
                {
                    try {
                        Uri contactData = data.getData();
                        Cursor c =  getContentResolver().query(contactData, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
                        if (c != null) {
                            if (c.moveToNext()) {
                                String number= c.getString(0);
                                // Spaces, dashes and parentheses are stripped, then a number
                                // starting with 00967, 967 or +967 keeps its last nine digits. For
                                // example "+967 77-123-4567" becomes "+967771234567" and then
                                // "771234567".
                                number = number.replace(" ", "");
                                number = number.replace("-", "");
                                number = number.replace("(", "");
                                number = number.replace(")", "");
                                if (number.startsWith("00967") || number.startsWith("967")|| number.startsWith("+967")) {

                                    number = number.substring(number.length()-9, number.length());
                                }
                                // Only numbers starting 77 are accepted; setting the field fires
                                // the text watcher, which queries once the number has nine digits.
                                // Any other number clears both the number and the name.
                                if (number.substring(0,2).equals("77")) {

                                    phoneNumberField.setText(number);

                                    subscriberNameView.setText(c.getString(1));

                                }else{
                                    phoneNumberField.setText("");
                                    subscriberNameView.setText("");
                                }

                            }
                        }

                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }


        }else if(resultCode == 204) {
            // Result code 204 is treated as a crop failure, and the toast shows the error carried
            // by the crop result.
            Toast.makeText(this, "Cropping failed: " + CropImage.getActivityResult(data).getError(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly.
        finish();
    }
}
