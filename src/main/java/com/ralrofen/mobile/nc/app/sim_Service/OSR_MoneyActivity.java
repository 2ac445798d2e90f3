package com.ralrofen.mobile.nc.app.sim_Service;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.util2.BitmapUtil;
import app.util2.CurrencyFormatter;
import tools.ProgressHelper;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.GalleryActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.PermissionActivity;
import app.util.WebServiceClient;

public class OSR_MoneyActivity extends BaseActivity{

    // Main Form UI Fields and Controls
    private EditText remitNoField;
    private EditText amountField;
    private TextView appNoView;
    private TextView operAmountView;
    private TextView amountLabel;
    private Button submitButton;
    private Button resetButton;
    /**
     * title is static and read once in onCreate, so it has to be assigned before this activity
     * starts.
     */
    public static String title="";
    ImageView documentImage;
    private ImageButton deleteImageButton;

    CardView imageCard;
    CardView cameraCard;

    // Local application settings repository
    private NcDatabaseHelper settingsStore;
    // Configurations used for cropping images using the cropping library
    private CropImageOptions cropOptions;
    private ProgressHelper progressHelper;
    GalleryActivity galleryHelper = new GalleryActivity();


    /**
     * Fields used for handling image selection,
     * whether from the gallery or via camera capture.
     */
    private Bitmap selectedBitmap = null;
    public static Uri imageUri;
    private Uri cameraImageUri;
    private Uri pendingUri = null;

    private ContentValues contentValues = new ContentValues();


    /**
     * Context used to access Android resources (strings, values, etc.)
     * and to create dialogs, intents, and other UI components.
     */
    private static Context appContext;

    private int retryCount = 0;

    /**
     * EditText the soft keyboard is requested for when the form is reset.
     */
    private EditText focusEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);

        // appContext is set first because every listener and callback below reads resources and
        // shows dialogs through it.
        appContext = this;
        // Initialize the progress helper with the current context
        progressHelper = new ProgressHelper(this);

        // Get the local settings repository instance
        settingsStore = WebServiceClient.repository;

        // Create options for cropping the image after selection
        cropOptions = new CropImageOptions();

        TextView toolbarTitle = toolbar.findViewById(R.id.title_text);
        toolbarTitle.setText(title);

        //region 1- Initialize controls and attach listeners (UI logic and user interactions)

        // Initialize UI components and Main form input fields and controls
        amountLabel = findViewById(R.id.lbl_textamount);
        remitNoField = findViewById(R.id.txt_remmit_no);
        amountField = findViewById(R.id.txt_remmit_amount);
        deleteImageButton = findViewById(R.id.img_delet);
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedBitmap = null;
                documentImage.setImageBitmap(null);
                documentImage.setVisibility(View.GONE);
                deleteImageButton.setVisibility(View.GONE);
            }
        });
        imageCard = findViewById(R.id.osr_btn_image);
        cameraCard = findViewById(R.id.osr_btn_camera);
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Show the entered amount in words under the amount field
                if (s == null || s.equals("") || s.length()==0){
                    amountLabel.setText("");
                }else {
                    // Text that cannot be parsed, such as "." alone, throws NumberFormatException
                    // and clears the label. Otherwise the formatter's unit words are replaced with
                    // the currency words.
                    amountLabel.setTextColor(getResources().getColor(R.color.text_red));
                    try {
                        amountLabel.setText(CurrencyFormatter.toArabicWords(Double.parseDouble(s.toString())).replace("وحدات", "ريالات").replace("وحدة", "ريال"));
                    } catch (NumberFormatException e) {
                        amountLabel.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not used
            }
        });
        submitButton = findViewById(R.id.btn_submit);
        resetButton = findViewById(R.id.btn_reset);
        documentImage = findViewById(R.id.img_document);
        operAmountView=findViewById(R.id.txt_oper_amount);

        //تصوير من الكامير
        cameraCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is checked before camera permission. When it is missing, the
                // tap only requests it, and the user has to tap again to reach the camera check.
                if (!PermissionActivity.isPermissionGranted(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionActivity activity = new PermissionActivity();
                    activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, appContext);
                } else {
                    if (PermissionActivity.isPermissionGranted(appContext, Manifest.permission.CAMERA)) {
                        ContentValues camer_values = new ContentValues();
                        // Each capture inserts a new empty MediaStore row, and its Uri is passed
                        // as EXTRA_OUTPUT so the camera writes the full image there. This is why
                        // the camera result is read from cameraImageUri and not from the returned
                        // Intent.
                        cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, camer_values);
                        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        startActivityForResult(camera, 2);
                    } else {
                        //Take permission to access Camera.
                        Intent intent = new Intent(appContext, PermLay.class);
                        intent.putExtra("PermType", 2);
                        intent.putExtra("PermDetail", "لغرض  التقاط الصور الرجاء السماح للتطبيق الوصول الى الكامير");
                        PermLay.permContext = appContext;
                        appContext.startActivity(intent);
                    }
                }
            }
        });
        //تصوير من المعرض
        imageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_image = new Intent();
                intent_image.setType("image/*");
                intent_image.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(Intent.createChooser(intent_image, "اختر صورة"), 4);
            }
        });
        appNoView = findViewById(R.id.txt_app_no);

        // Reset button clears the form
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();  // Call function to clear form fields
            }
        });

        // Submit button validates the input and sends the operation
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before validation so repeated taps cannot send twice.
                // Every path that does not start a request enables it again. After a successful
                // send it stays disabled until a new image is chosen.
                submitButton.setEnabled(false); // Disable submit button to avoid multiple submissions
                // The cast needs appContext to hold this activity, which onCreate sets.
                WebAPIAsync.hideKeyboard((Activity)appContext); // Close the software keyboard
                if (validateInput()) {   // Check if input data is valid
                    try {
                        sendOperation(); // Send the operation to the server
                    } catch (Exception exp) {
                        submitButton.setEnabled(true);  // Re-enable submit button if failure occurs
                        WebAPIAsync.showMessageDialog(OSR_MoneyActivity.this, appContext.getResources().getString(R.string.fail_proc), appContext.getResources().getString(R.string.act_fail));  // Show error message dialog
                    }
                } else {
                    submitButton.setEnabled(true);
                }
            }
        });

        // Button return to Previews Activity On Back Button
        ImageButton backButton = toolbar.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        // Refresh balance display using the balance value
        balanceLabel.setText(appContext.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");

        // Submit stays disabled until an image is chosen
        setSubmitEnabled(true, false);

        documentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview screen gets the bitmap through a static field. It receives null when
                // the view holds no BitmapDrawable.
                SIM_ImagePriview.previewBitmap = getBitmapFrom(documentImage);
                SIM_ImagePriview.titleText = appContext.getResources().getString(R.string.sim_image_priview_title);
                // Open the image preview screen
                Intent intent = new Intent(appContext, SIM_ImagePriview.class);
                appContext.startActivity(intent);
            }
        });
        //endregion

        operAmountView.setText(settingsStore.getCodeValueWithCost("64", "SALESSERVICECOST",false));
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled here, so a cancelled pick or capture leaves the
        // current image and form as they were.
        if (resultCode == RESULT_OK) {
            // The request codes pair up: 4 is a gallery pick, cropped under 5, and 2 is a camera
            // capture, cropped under 7. Code 4 is tested in its own if, apart from the 5/2/7
            // chain.
            if (requestCode == 4) {
                 if (data != null) {
                 // The options are validated before they are handed to the crop screen. The bundle
                 // keys must match the ones the crop library reads.
                 cropOptions.validate();
                 Intent intent = new Intent(appContext, CropImageActivity.class);
                 Bundle bundle = new Bundle();
                 bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", data.getData());
                 bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions);
                 intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                 startActivityForResult(intent, 5);
                }
            }
            if (requestCode == 5) {
                if (data == null) {return;}
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                documentImage.setVisibility(View.VISIBLE);
                deleteImageButton.setVisibility(View.VISIBLE);
                try {
                    imageUri = result.getUri();
                    Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),result.getUri());
                    // 240000 is passed as the area limit in pixels; 600 x 400 is one size with
                    // that area. The smaller bitmap is what gets shown and later Base64-encoded
                    // for upload.
                    selectedBitmap = BitmapUtil.downscaleToArea(originalBitmap, 240000);
                    documentImage.setImageBitmap(selectedBitmap);
                    submitButton.setEnabled(true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {
                    // The returned data is not read here. The image is already at cameraImageUri,
                    // and nothing happens if that insert gave null.
                    if (cameraImageUri != null) {
                        cropOptions.validate();
                        Intent intent = new Intent(appContext, CropImageActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", cameraImageUri);
                        bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions);
                        intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                        startActivityForResult(intent, 7);
                    }
            }else if (requestCode == 7) {
                    if (data == null) {return;}
                    // imageUri is set to the capture Uri, while the bitmap below is read from the
                    // cropped result's Uri.
                    imageUri = cameraImageUri;
                    submitButton.setEnabled(true);
                    CropImageView.CropResult result3 = CropImage.getActivityResult(data);
                    documentImage.setVisibility(View.VISIBLE);
                    deleteImageButton.setVisibility(View.VISIBLE);
                    try {
                        Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),result3.getUri());
                        // A failed load leaves selectedBitmap as it was, so validateInput still
                        // decides whether an image is present.
                        selectedBitmap = BitmapUtil.downscaleToArea(originalBitmap, 240000);
                        documentImage.setImageBitmap(selectedBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        } else if (resultCode == 204) {
            // 204 is the crop library's error result code, and its error is read back from the
            // returned Intent.
            Toast.makeText(this, "Cropping failed: " + CropImage.getActivityResult(data).getError(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets the Operation Service Request (OSR) form to its initial empty state.
     *
     * This method is triggered when the user taps the "Reset" button.
     * It performs a full UI reset, clears any previously selected or captured image,
     * disables the submit button, and clears the input fields for a new OSR entry.
     */
    private void resetForm() {
        try {
            setSubmitEnabled(true, false);
            remitNoField.setText("");
            amountField.setText("");
            remitNoField.requestFocus();
            appNoView.setText("");
            operAmountView.setText("");
            // Clearing selectedBitmap makes validateInput reject a submit until a new image is
            // picked.
            selectedBitmap = null;
            documentImage.setImageBitmap(null);
            documentImage.setVisibility(View.GONE);
            deleteImageButton.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focusEditText, 0);
            // The service cost is shown for code "64", the same service type sendOperation sends.
            operAmountView.setText(settingsStore.getCodeValueWithCost("64", "SALESSERVICECOST",false));
        } catch (Exception e) {
            Toast message = Toast.makeText(appContext, e.toString(), Toast.LENGTH_LONG);
            message.show();
        }
    }

    /**
     * Retrieves the Bitmap from the specified ImageView.
     *
     * @param priviewImg The ImageView from which the Bitmap is to be retrieved.
     * @return The Bitmap currently displayed in the ImageView, or null if no valid Bitmap is found.
     */
    private Bitmap getBitmapFrom(ImageView priviewImg) {
        // Attempt to retrieve the current Bitmap used by the ImageView
        Bitmap bmp = null;
        Drawable drawable = priviewImg.getDrawable();
        if (drawable != null) {
            try {
                // A drawable that is not a BitmapDrawable throws ClassCastException, which is
                // caught so the method returns null.
                bmp = ((BitmapDrawable) drawable).getBitmap();
            } catch (Exception e) {
                // Not a bitmap drawable
            }
        }
        return bmp;
    }

    /**
     * Validates user input to ensure that required fields are filled and that an image is selected.
     * Shows a message dialog for any missing or invalid values.
     *
     * @return true if all inputs are valid; false otherwise.
     */
    private boolean validateInput() {
        // Checks run in field order and only the first failure is reported, so a single dialog is
        // shown.
        String errorMessage = "";

        // Validate remittance number input
        if (remitNoField.getText() == null || remitNoField.getText().toString().trim().equals("")) {
            errorMessage = appContext.getResources().getString(R.string.act_incorrect_remittance_no);
        }
        // Validate amount input
        else if (amountField.getText() == null || amountField.getText().toString().trim().equals("") || amountField.getText().toString().equals("0")) {
            errorMessage = appContext.getResources().getString(R.string.act_incorrect_remittance_amount);
        }
        // Validate selected image
        else if (selectedBitmap == null) {
            errorMessage = appContext.getResources().getString(R.string.act_incorrect_remittance_img);
        } else {
            return true;
        }

        WebAPIAsync.showMessageDialog(this, errorMessage, appContext.getResources().getString(R.string.act_error));
        return false;
    }

    /**
     * Enables or disables the submit button based on the provided flags.
     *
     * @param isReset  Flag indicating if this call is part of a form reset (currently unused).
     * @param enable   Whether the submit button should be enabled.
     */
    private void setSubmitEnabled(boolean isReset, boolean enable) {
        submitButton.setEnabled(enable);
    }

    /**
     * Displays the application number from the server response and notifies the user.
     *
     * @param appId The application ID returned from the server.
     * @return true if successfully displayed.
     */
    private boolean showAppNumber(String appId) {
        appNoView.getText().toString();
        appNoView.setText(appId);       // Show the app number in the UI
        WebAPIAsync.showMessageDialog(this, appContext.getResources().getString(R.string.act_do_app_success), appContext.getResources().getString(R.string.act_succes));
        return true;
    }

    /**
     * Sends the operation request to the server.
     * <p>
     * The data includes:
     * - Service type ("64")
     * - Remittance number
     * - Entered amount
     * - Selected image (Base64)
     * <p>
     * The request is sent using the `WebSet` async task.
     * The server's response is parsed to determine success or failure.
     * On success, the balance and application number are updated.
     */
    public void sendOperation() {
        // Show loading indicator while network request is being processed
        WebServiceClient.showProgress(appContext);
        // Field separator used by the server protocol
        final String separator = appContext.getResources().getString(R.string.smstext_parser);
        // Build user authentication data (device info, token, timestamp)
        final String userToken = WebAPIAsync.tokenKey + separator + WebAPIAsync.touchTimestamp() + separator + "DoSales" + separator + Crypto.getDeviceInfo(appContext);
        // Collect all selected service data
        final String addData = "64" + separator
                + remitNoField.getText().toString().trim() + separator
                + amountField.getText().toString().trim();
        // Encode the selected image to send
        String[] imageArray = new String[]{
                ImageUtils.bitmapToBase64(selectedBitmap, appContext)
        };
        try {
            // Construct the request payload model for the server
            JSONArray images = new JSONArray(Arrays.asList(imageArray));
            JSONObject model = new JSONObject();
            model.put("UserID", WebAPIAsync.oid);                           // Identify the current user
            // Both tokens are encrypted with the same key. Their fields are joined by the
            // separator in a fixed order: token, timestamp, "DoSales", device info, and "64",
            // remittance number, amount. A separator inside an entered field would change the
            // field count.
            model.put("UserToken", Crypto.encrypt(userToken, WebAPIAsync.decryptKey));  // Encrypted live user auth key
            model.put("OperationToken", Crypto.encrypt(addData, WebAPIAsync.decryptKey));  // Encrypt operation data Keys
            model.put("AppId", WebAPIAsync.defaultIndex);     // Application identifier
            model.put("Images", images); // Uploaded document image
            JSONObject post = new JSONObject();
            post.put("model", model);

            // The WebSet task receives the method name first and the JSON body second.
            String[] params = new String[]{
                    "DoRequestOperation",
                    post.toString()
            };
            try {
                //----- Send the operation request via WebSet asynchronously -----
                new WebSet(appContext,
                        // Callbacks invoked when the request completes
                        new WebSetListener() {
                            @Override
                            public void onStart(String name) {
                            }

                            @Override
                            public void onResult(String method, String result) {
                                // Done Dismiss Progress Dialog.
                                WebServiceClient.dismissProgress();
                                // The reply is split on the same separator used for the request.
                                // On success, field 0 is "OK" or "HOLD" in any case, field 1 is
                                // the application number to resolve, and field 2 is the balance.
                                String[] response = result.split(appContext.getResources().getString(R.string.smstext_parser));
                                if (response[0].toUpperCase().equals("OK") || response[0].toUpperCase().equals("HOLD")) {
                                    // Thousands separators are stripped from the balance, so
                                    // "1,250.00" is stored as "1250.00". This path reads field 2
                                    // without checking the length.
                                    WebAPIAsync.balance = response[2].replace(",", "");   // Current user balance
                                    MainActivity.refreshBalanceViews();                         // Refresh main screen balance
                                    BaseActivity.refreshBalanceTexts();                         // Refresh Static Form Balance.
                                    balanceLabel.setText(appContext.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
                                    try {
                                        // On success, submit is not enabled again, so the same
                                        // request cannot be resent from this form.
                                        showAppNumber(WebServiceClient.database.resolve(response[1]));
                                    } catch (Exception exp) {
                                        WebServiceClient.dismissProgress();
                                        exp.printStackTrace();
                                    }
                                } else {
                                    // ERROR
                                    submitButton.setEnabled(true); // Allow user to retry
                                    // An error reply with at least three fields shows as "(field
                                    // 1): field 2". A shorter reply gets the generic failure
                                    // message.
                                    if (response.length >= 3) {
                                        WebAPIAsync.showMessageDialog(OSR_MoneyActivity.this, "(" + response[1] + "): " + response[2], appContext.getResources().getString(R.string.act_warning));    // Show server error message dialog
                                    } else {
                                        WebAPIAsync.showMessageDialog(OSR_MoneyActivity.this, appContext.getResources().getString(R.string.fail_proc), appContext.getResources().getString(R.string.act_fail));
                                    }
                                }
                            }
                            // A failed or cancelled request arrives here, so the progress dialog
                            // is closed and the user can try again.
                            @Override
                            public void onCancel() {
                                // FAIL Dismiss Progress Dialog.
                                WebServiceClient.dismissProgress();
                                submitButton.setEnabled(true); // Allow user to retry
                                WebAPIAsync.showMessageDialog(OSR_MoneyActivity.this, appContext.getResources().getString(R.string.act_sendsmsfail), appContext.getResources().getString(R.string.act_fail));
                            }
                        // Method name and request body
                        }).execute(params);
            } catch (Exception e) {
                WebServiceClient.dismissProgress();
                submitButton.setEnabled(true); // Allow user to retry
                e.printStackTrace();
                WebAPIAsync.showMessageDialog(this, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
            }
        } catch (Exception e) {
            // This catches JSON building or encryption failures before any request is started.
            WebServiceClient.dismissProgress();
            submitButton.setEnabled(true); // Allow user to retry
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(this, e.getMessage(), appContext.getResources().getString(R.string.act_warning));
        }
    }
}
