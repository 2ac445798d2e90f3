/*
 * Collects a remittance number, an amount, an optional cropped document photo and per-item
 * amounts, checks them, and sends them as one encrypted request. onCreate wires the views, loads
 * the item types from the local repository, resets the form and builds the checklist adapter. The
 * submit button runs validateInput and then submitOperation, which first calls collectDetails to
 * fill amountTotal and detailsArray from the adapter's static item list. Gallery and camera picks
 * both pass through the cropper in onActivityResult and end in selectedBitmap, which validation,
 * upload, delete and preview all share. A successful reply updates the shared balance and
 * refreshes the balance displays.
 */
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
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.util2.BitmapUtil;

import app.util2.CurrencyFormatter;

import adapters.RemittanceItem;
import adapters.RemittanceItemAdapter;

import com.ralrofen.mobile.nc.app.BaseActivity;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.PermissionActivity;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

/**
 * Extends BaseActivity, whose toolbar and balanceLabel fields are used below without being
 * assigned here.
 */
public class OSR_Muttareb_MoneyActivity extends BaseActivity {

    ImageView documentImage;
    CardView imageCard, cameraCard;
    private ImageButton deleteImageButton;
    private EditText remitNoEdit, amountEdit, focusInput;
    private TextView amountLabel;
    private Button submitButton, resetButton;
    /**
     * Current document image after cropping and downscaling; while it is set, validateInput
     * accepts an empty remittance number.
     */
    private Bitmap selectedBitmap = null;
    /**
     * Request codes 2, 4, 5 and 7 route each result in onActivityResult and must stay distinct,
     * since the gallery crop and the camera crop are told apart only by code.
     */
    private int REQUEST_IMAGE_CAPTURE = 2;
    private int REQUEST_GALARY_CAPTURE = 4, REQUEST_CROP_CAPTURE2 = 7, REQUEST_CROP_CAPTURE = 5;
    /**
     * MediaStore row created before the camera is launched; the camera writes into it and the
     * camera-crop step reads it back.
     */
    private Uri cameraImageUri;
    private CropImageOptions cropOptions;
    /**
     * Read once in onCreate for the toolbar title, so it must be set before the activity starts.
     */
    public static String pageTitle = "";
    ListView itemsList;
    private ArrayList<RemittanceItem> itemList;
    private RemittanceItemAdapter itemsAdapter;
    /**
     * Last image URI: the cropped file for gallery picks, but the uncropped camera row for camera
     * picks.
     */
    public static Uri imageUri;
    List<SpinnerItem> remittanceItems;
    private NcDatabaseHelper repository;
    JSONObject detailObject;
    int amountTotal = 0;
    JSONArray detailsArray = new JSONArray();
    /**
     * Static, set to the newest instance in onCreate; toasts, dialogs and resource lookups
     * throughout go through it.
     */
    private static Context context;
    List<String> itemNotes = new ArrayList<>();

    /**
     * Clears the inputs and image, disables submit and refocuses the number field; it runs at the
     * end of onCreate, so every view it touches must already be looked up.
     */
    private void resetForm() {
        try {
            setSubmitEnabled(true, false);
            remitNoEdit.setText("");
            amountEdit.setText("");
            remitNoEdit.requestFocus();
            selectedBitmap = null;
            documentImage.setImageBitmap(null);
            documentImage.setVisibility(View.GONE);
            deleteImageButton.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focusInput, 0);
            amountTotal = 0;
            itemNotes = new ArrayList<>();

        } catch (Exception ex) {
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the bitmap behind the view's drawable, or null when there is no drawable or it is
     * not a BitmapDrawable, because the failed cast is caught.
     */
    private Bitmap getImageBitmap(ImageView image_null) {

        Bitmap select_image = null;
        final Drawable drawable = image_null.getDrawable();
        if (drawable != null) {
            try {
                select_image = ((BitmapDrawable) drawable).getBitmap();
            } catch (Exception ex) {
                select_image = null;
            }
        }
        return select_image;
    }

    /**
     * Turns each repository SpinnerItem into a RemittanceItem carrying its text, id and the given
     * checked flag. With no items it hides the list and returns null, so the caller must skip the
     * adapter. Example: two stored types with fill=false give two unchecked rows.
     */
    private ArrayList<RemittanceItem> buildItemList(boolean fill) {

        ArrayList<RemittanceItem> helpList = new ArrayList<RemittanceItem>();
        RemittanceItem oldItem;
        if (remittanceItems.size() != 0) {
            oldItem = null;
            for (int i = 0; i < remittanceItems.size(); i++) {
                oldItem = new RemittanceItem();
                oldItem.setChecked(fill);
                oldItem.setName(remittanceItems.get(i).getText());
                oldItem.setId(remittanceItems.get(i).getId());
                helpList.add(oldItem);
            }

        } else {
            itemsList.setVisibility(View.GONE);
            return null;
        }

        return helpList;

    }

    /**
     * An empty remittance number is accepted outright when an image is attached, and the amount is
     * not checked in that case. Otherwise the amount must be non-blank and not "0". Example:
     * number "123" with amount "0" shows the amount error dialog and returns false.
     */
    private boolean validateInput() {
        String infoMsg = "";

        if ((remitNoEdit.getText() == null || remitNoEdit.getText().toString().trim().equals(""))) {
            if (selectedBitmap != null) {
                return true;
            }

            infoMsg = context.getResources().getString(R.string.act_incorrect_remittance_no);
            WebAPIAsync.showMessageDialog(this, infoMsg, context.getResources().getString(R.string.act_error));
            return false;


        } else if ((amountEdit.getText() == null || amountEdit.getText().toString().trim().equals("")
                || amountEdit.getText().toString().equals("0"))) {
            infoMsg = context.getResources().getString(R.string.act_incorrect_remittance_amount);
            WebAPIAsync.showMessageDialog(this, infoMsg, context.getResources().getString(R.string.act_error));
            return false;
        } else if (selectedBitmap == null && remitNoEdit.getText() == null && remitNoEdit.getText().toString().trim().equals("")) {

            infoMsg = context.getResources().getString(R.string.act_incorrect_remittance_img);
            WebAPIAsync.showMessageDialog(this, infoMsg, context.getResources().getString(R.string.act_error));
            return false;
        }


        return true;
    }


    /**
     * Applies submitEnabled to the submit button; resetForm and onCreate pass false, so submit
     * starts disabled until an amount is typed or an image is cropped.
     */
    private void setSubmitEnabled(boolean backEnaled, boolean submitEnabled) {

        submitButton.setEnabled(submitEnabled);
    }

    /**
     * Loads the item types stored under REMMRECITEMOP; this must run before buildItemList, which
     * reads the result.
     */
    private void loadRemittanceItems() {

        remittanceItems = repository.getListItemsByType("REMMRECITEMOP");


    }

    /**
     * For each checked row of the adapter's static item list, adds an ID, Amount and Notes object
     * to detailsArray and keeps amountTotal no greater than the entered remittance amount. At the
     * first row that fails it toasts, re-enables submit and returns false. When the adapter list
     * is null it returns true with empty details.
     */
    public boolean collectDetails() {
        String infoMsg = "";
        // start each collection from an empty total and detail list
        amountTotal = 0;
        detailsArray = new JSONArray();

        if (RemittanceItemAdapter.items == null)
            return true;

        for (int i = 0; i < RemittanceItemAdapter.items.size(); i++) {
            try {
                if (RemittanceItemAdapter.items.get(i).isChecked()) {

                    detailObject = new JSONObject();
                    // IDs and amounts are parsed as integers, and only JSONException is caught
                    // here, so a NumberFormatException travels through submitOperation to the
                    // submit click handler.
                    detailObject.put("ID", Integer.parseInt(RemittanceItemAdapter.items.get(i).getId()));

                    // A checked row whose amount is null or whose id is empty is refused by its
                    // 1-based position, and everything collected so far is cleared.
                    if (RemittanceItemAdapter.items.get(i).getAmount() == null || RemittanceItemAdapter.items.get(i).getId().equals("")) {

                        infoMsg = "مبلغ البند رقم " + (i + 1) + " ليس صحيح";
                        Toast.makeText(context, infoMsg, Toast.LENGTH_LONG).show();
                        amountTotal = 0;
                        detailsArray = new JSONArray();
                        detailObject = new JSONObject();
                        submitButton.setEnabled(true);

                        return false;

                    } else {

                        // Example: with a remittance amount of 1000 and checked rows of 600 and
                        // 500, the total reaches 1100 on the second row, so that row is refused
                        // and the total goes back to 600.
                        amountTotal += Integer.parseInt(RemittanceItemAdapter.items.get(i).getAmount());
                        if (amountTotal > Integer.parseInt(amountEdit.getText().toString())) {

                            Toast.makeText(context, " مجموع مبالغ البنود اكبر من مبلغ الحواله", Toast.LENGTH_LONG).show();
                            amountTotal -= Integer.parseInt(RemittanceItemAdapter.items.get(i).getAmount());
                            submitButton.setEnabled(true);
                            return false;

                        }
                        detailObject.put("Amount", Integer.parseInt(RemittanceItemAdapter.items.get(i).getAmount()));
                        detailObject.put("Notes", RemittanceItemAdapter.items.get(i).getNotes());

                        detailsArray.put(detailObject);

                    }

                } else

                    continue;

            } catch (JSONException e) {
                e.printStackTrace();

            }
        }


        return true;
    }

    /**
     * Builds the request and sends it asynchronously; if collectDetails refuses, it returns before
     * the progress indicator is shown.
     */
    public void submitOperation() {
        String SMS = "";
        String splitter = context.getResources().getString(R.string.smstext_parser);
        if (!collectDetails())
            return;
        WebServiceClient.showProgress(context);
        // User token: session token, current timestamp, the action name and device info joined by
        // the smstext_parser separator, then encrypted with the shared key below.
        SMS = WebAPIAsync.tokenKey + splitter
                + WebAPIAsync.touchTimestamp() + splitter
                + "DoSales" + splitter
                + Crypto.getDeviceInfo(context);
        String values = "";
        String OpID = "64";


        // Operation token: operation code, trimmed remittance number and trimmed amount, e.g.
        // "64", "123" and "500" joined by the separator.
        values = OpID + splitter + (remitNoEdit.getText().toString()).trim() + splitter + amountEdit.getText().toString().trim();

        String images[] = new String[1];
        // Exactly one image entry is always sent, converted from selectedBitmap.
        images[0] = ImageUtils.bitmapToBase64(selectedBitmap, context);

        try {

            JSONArray jsonarray = new JSONArray(Arrays.asList(images));
            JSONObject model = new JSONObject();
            model.put("UserID", WebAPIAsync.oid);
            model.put("UserToken", Crypto.encrypt(SMS, WebAPIAsync.decryptKey));
            model.put("OperationToken", Crypto.encrypt(values, WebAPIAsync.decryptKey));
            model.put("AppId", WebAPIAsync.defaultIndex);
            model.put("Images", jsonarray);
            model.put("DetailsJSON", detailsArray.toString());
            JSONObject finalObj = new JSONObject();
            finalObj.put("model", model);
            // WebSet receives the server action name and the serialized body, which is wrapped
            // under "model"; DetailsJSON travels as a string, not as a nested array.
            String[] _params = new String[2];
            _params[0] = "DoRequestOperation";
            _params[1] = finalObj.toString();

            try {
                new WebSet(context, new WebSetListener() {
                    @Override
                    public void onStart(String action) {
                    }

                    @Override
                    public void onResult(String action, String response) {
                        WebServiceClient.dismissProgress();
                        String splitter = context.getResources().getString(R.string.smstext_parser);
                        String rsp = response;

                        // The reply uses the same separator: the status comes first, then either a
                        // code and a message on failure or the new balance in the third part on
                        // success.
                        String[] results = rsp.split(splitter);
                        // OK and HOLD, in any letter case, both count as success; any other status
                        // re-enables submit.
                        if (!results[0].toUpperCase().equals("OK") && !results[0].toUpperCase().equals("HOLD")) {
                            submitButton.setEnabled(true);
                            if (results.length >= 3)
                                WebAPIAsync.showMessageDialog(OSR_Muttareb_MoneyActivity.this, "(" + results[1] + "): " + results[2], context.getResources().getString(R.string.act_warning));
                            else
                                WebAPIAsync.showMessageDialog(OSR_Muttareb_MoneyActivity.this, context.getResources().getString(R.string.fail_proc), context.getResources().getString(R.string.act_fail));

                        } else {
                            // Commas are stripped before storing, e.g. "1,250" becomes "1250".
                            // Submit stays disabled after success and the form is not cleared.
                            WebAPIAsync.balance = results[2].replace(",", "");
                            MainActivity.refreshBalanceViews();
                            BaseActivity.refreshBalanceTexts();
                            OSR_Muttareb_MoneyActivity.this.balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");


                            try {
                                WebAPIAsync.showMessageDialog(OSR_Muttareb_MoneyActivity.this, context.getResources().getString(R.string.act_do_app_success), context.getResources().getString(R.string.act_succes));
                            } catch (Exception ex) {
                                WebServiceClient.dismissProgress();
                                ex.printStackTrace();
                            }


                        }

                    }

                    @Override
                    public void onCancel() {
                        // On cancellation the progress indicator is dismissed, submit is
                        // re-enabled and a sending failure is reported.
                        WebServiceClient.dismissProgress();
                        OSR_Muttareb_MoneyActivity.this.submitButton.setEnabled(true);

                        WebAPIAsync.showMessageDialog(OSR_Muttareb_MoneyActivity.this, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));

                    }


                }).execute(_params);

            } catch (Exception e) {
                // A failure while building or starting the request dismisses the progress
                // indicator, re-enables submit and shows the exception message.
                WebServiceClient.dismissProgress();
                submitButton.setEnabled(true);
                e.printStackTrace();
                WebAPIAsync.showMessageDialog(this, e.getMessage(), context.getResources().getString(R.string.act_warning));

            }


        } catch (Exception e) {

            WebServiceClient.dismissProgress();
            submitButton.setEnabled(true);
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(this, e.getMessage(), context.getResources().getString(R.string.act_warning));

        }
    }

    /**
     * Routes results by request code. A gallery or camera result goes to the cropper with its own
     * follow-up code, and each crop result is downscaled into selectedBitmap and shown together
     * with the delete button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_GALARY_CAPTURE) {
                if (data != null) {
                    // The options are validated before being put into the cropper's bundle; these
                    // key names must match what the cropper activity reads.
                    cropOptions.validate();

                    Intent intent = new Intent(context, CropImageActivity.class);
                    Bundle args = new Bundle();
                    args.putParcelable("CROP_IMAGE_EXTRA_SOURCE", data.getData());
                    args.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions);
                    intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", args);
                    startActivityForResult(intent, REQUEST_CROP_CAPTURE);
                }

            } else if (requestCode == REQUEST_CROP_CAPTURE) {

                if (data != null) {

                    CropImageView.CropResult result = CropImage.getActivityResult(data);
                    documentImage.setVisibility(View.VISIBLE);
                    deleteImageButton.setVisibility(View.VISIBLE);

                    try {
                        imageUri = result.getUri();
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                getContentResolver(),
                                result.getUri());

                        // Downscaled with a 240000 target area before it is shown and later
                        // uploaded; submit is enabled now that an image exists.
                        selectedBitmap = BitmapUtil.downscaleToArea(bitmap, 240000);
                        documentImage.setImageBitmap(selectedBitmap);

                        submitButton.setEnabled(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }


            } else if (requestCode == REQUEST_IMAGE_CAPTURE) {

                // The camera saves its picture into cameraImageUri through EXTRA_OUTPUT rather
                // than returning it in data, so only that URI is checked.
                if (cameraImageUri != null) {
                    cropOptions.validate();

                    Intent intent = new Intent(context, CropImageActivity.class);
                    Bundle args = new Bundle();
                    args.putParcelable("CROP_IMAGE_EXTRA_SOURCE", cameraImageUri);
                    args.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions);
                    intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", args);
                    startActivityForResult(intent, REQUEST_CROP_CAPTURE2);
                }


            } else if (requestCode == REQUEST_CROP_CAPTURE2) {
                if (data != null) {

                    imageUri = cameraImageUri;
                    submitButton.setEnabled(true);
                    CropImageView.CropResult result = CropImage.getActivityResult(data);
                    documentImage.setVisibility(View.VISIBLE);
                    deleteImageButton.setVisibility(View.VISIBLE);

                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                getContentResolver(),
                                result.getUri());

                        selectedBitmap = BitmapUtil.downscaleToArea(bitmap, 240000);
                        documentImage.setImageBitmap(selectedBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }


            }

        } else if (resultCode == 204) {
            // Result code 204 carries a crop error, which is shown as a toast; any other non-OK
            // result, such as a cancelled pick, is ignored.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_muttareb);
        // Must be set before any listener or resetForm runs, since they reach resources and toasts
        // through it.
        context = this;
        repository = WebServiceClient.repository;
        cropOptions = new CropImageOptions();

        TextView titleText = this.toolbar.findViewById(R.id.title_text);
        titleText.setText(pageTitle);


        amountLabel = findViewById(R.id.lbl_textamount);
        remitNoEdit = findViewById(R.id.txt_remmit_no);
        amountEdit = findViewById(R.id.txt_remmit_amount_mut);

        itemsList = findViewById(R.id.list_remm);

        deleteImageButton = findViewById(R.id.img_delet);

        // btn Delet Image
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Clearing selectedBitmap means validation again requires a remittance number.
                selectedBitmap = null;
                documentImage.setImageBitmap(null);
                documentImage.setVisibility(View.GONE);
                deleteImageButton.setVisibility(View.GONE);


            }
        });

        imageCard = findViewById(R.id.osr_btn_image);
        cameraCard = findViewById(R.id.osr_btn_camera);


        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // On each non-empty change, submit is enabled and the amount is spelled out in
                // Arabic words in red, with the generic unit words swapped for the currency's;
                // clearing the field only blanks the label.
                if (charSequence != null && !charSequence.equals("") && charSequence.length() != 0) {
                    submitButton.setEnabled(true);
                    amountLabel.setTextColor(getResources().getColor(R.color.text_red));
                    amountLabel.setText(CurrencyFormatter.toArabicWords(Double.parseDouble
                            (charSequence.toString())).replace("وحدات", "ريالات").replace("وحدة", "ريال"));
                } else {
                    amountLabel.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        submitButton = findViewById(R.id.btn_submit);
        resetButton = findViewById(R.id.btn_reset);
        documentImage = findViewById(R.id.img_document);

        // btn Camera permission and open activity

        cameraCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission comes first, and only then is the camera permission checked;
                // a missing camera permission opens the PermLay explanation screen with PermType
                // 2, passing this activity through its static permContext.
                if (!PermissionActivity.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionActivity permissionActivity = new PermissionActivity();
                    permissionActivity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context);
                } else {
                    if (PermissionActivity.isPermissionGranted(context, Manifest.permission.CAMERA)) {
                        ContentValues values = new ContentValues();
                        // An empty MediaStore row supplies the output URI that the camera writes
                        // into.
                        cameraImageUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // Permission has already been granted
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);

                    } else {
                        Intent intent = new Intent(context, PermLay.class);
                        intent.putExtra("PermType", 2);
                        intent.putExtra("PermDetail", "لغرض  التقاط الصور الرجاء السماح للتطبيق الوصول الى الكامير");
                        PermLay.permContext = context;
                        context.startActivity(intent);


                    }

                }
            }
        });

        imageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a document picker for any image type through a chooser; the picked URI is
                // passed on to the cropper.
                Intent photoPickIntent = new Intent();
                photoPickIntent.setType("image/*");
                photoPickIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(
                        Intent.createChooser(photoPickIntent, "اختر صورة"),
                        REQUEST_GALARY_CAPTURE);
            }
        });


        // btn reset op
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                resetForm();
            }
        });


        // btn Go op
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled first so a second tap cannot start another request; collectDetails, the
                // request callbacks and this catch re-enable it.
                OSR_Muttareb_MoneyActivity.this.submitButton.setEnabled(false);
                WebAPIAsync.hideKeyboard((Activity) context);
                if (validateInput()) {
                    try {
                        submitOperation();

                    } catch (Exception ex) {
                        Log.v("exppp", ex.getMessage());
                        OSR_Muttareb_MoneyActivity.this.submitButton.setEnabled(true);
                        WebAPIAsync.showMessageDialog(OSR_Muttareb_MoneyActivity.this, context.getResources().getString(R.string.fail_proc), context.getResources().getString(R.string.act_fail));
                    }

                }

            }

        });


        balanceLabel.setText(context.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");

        setSubmitEnabled(true, false);

        documentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The preview screen takes the bitmap and the title from its static fields, so
                // both are set before it starts.
                SIM_ImagePriview.previewBitmap = getImageBitmap(documentImage);
                SIM_ImagePriview.titleText = context.getResources().getString(R.string.sim_image_priview_title);
                Intent intent = new Intent(context, SIM_ImagePriview.class);
                context.startActivity(intent);

            }
        });
        // Items must be loaded before buildItemList reads them, and resetForm runs before the list
        // exists.
        loadRemittanceItems();
        resetForm();
        try {
            itemList = buildItemList(false);

            if (itemList != null) {
                itemsAdapter = new RemittanceItemAdapter(OSR_Muttareb_MoneyActivity.this, itemList);
                itemsList.setAdapter(itemsAdapter);
            }
        } catch (Exception ex) {
            Log.v("Exp", ex.getMessage());
        }


        ImageButton backButton = toolbar.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slide animation is set after finish so that it plays as this screen closes.
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();


    }

}
