/*
 * A LinearLayout form for registering a network service, with a name, a 9-digit code, an address,
 * province and governorate pickers and two images. The constructor only inflates the layout, so
 * initViews must run before anything else. initViews finds the views, wires the buttons, fills the
 * province list and registers the gallery callback. Each spinner's tag holds the selected item's
 * id, with "0" meaning nothing chosen. Picked images arrive as a Uri plus a scaled bitmap for slot
 * 1 or 2. On submit, validateForm gates submitNetwork, which sends encrypted tokens and base64
 * images as JSON through WebSet and reports the reply in a dialog.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrofen.mobile.nc.app.EditSpinner;
import com.ralrofen.mobile.nc.app.GalleryActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.sim_Service.SIM_ImagePriview;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppHelper;
import app.util.ImageUtils;
import app.util.ResultCallback;
import app.util.ResultCallback2;
import app.util.SpinnerItem;
import app.util.WebServiceClient;
import app.util2.ImageLoader;

public class Add_NetWork_Activity extends LinearLayout {

    public View layoutView;
    /**
     * The tag of each spinner carries the selected SpinnerItem id as a String; validateForm and
     * submitNetwork read it instead of the visible text.
     */
    EditSpinner governorateSpinner, provinceSpinner;
    Button faceButton1, faceButton2, submitButton, resetButton;
    EditText wifiName, wifiCode, wifiAddress;
    ImageButton faceImageButton1, faceImageButton2, loadContButton;
    Context context;
    /**
     * Set by the gallery callback for slot 1 or 2 and cleared by clearForm; validateForm requires
     * both to be non-null.
     */
    private Uri faceUri1, faceUri2;
    /**
     * Scaled copies of the picked images; submitNetwork encodes these, not the Uris, as base64.
     */
    private Bitmap faceBitmap1, faceBitmap2;
    private ProgressDialog progressDialog;
    private AppHelper dataHelper;
    private ImageLoader imageHelper;
    public static String emptyValue = "";

    public Add_NetWork_Activity(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        // Inflating with a null parent drops the root element's layout_* attributes; the result is
        // then added as this layout's child.
        layoutView = LayoutInflater.from(getContext()).inflate(
                R.layout.content_addnw, null);
        addView(layoutView);
    }

    /**
     * Fills the governorate spinner with "GOVE" items whose parent is the given province id. It
     * then installs a callback that copies the chosen item's id into the spinner tag, or "0" when
     * the selection is cleared. It is called again on every province change, so the callback is
     * replaced each time.
     */
    private void loadGovernorates(String provtag) {
        List<SpinnerItem> data = null;

        data = WebServiceClient.repository
                .getAdministrationItems("GOVE", provtag);
        if (data != null) {
            dataHelper.fillSpinner(governorateSpinner, data, context);
        }
        governorateSpinner.setSelectionCallback(new ResultCallback2() {
            @Override
            public void accept(Object result) {
                if (result != null) {
                    SpinnerItem selectedItem = (SpinnerItem) result;
                    governorateSpinner.setTag(selectedItem.getId());
                } else {
                    governorateSpinner.setTag("0");
                }
            }

        });

    }

    /**
     * Fills the province spinner with top-level "PROV" items, using parent id "0". Choosing a
     * province stores its id and reloads the governorates for it. It also resets the governorate
     * tag and text, so a governorate from the previous province cannot reach validateForm. A null
     * selection resets the province tag and removes the governorate adapter.
     */
    private void loadProvinces() {
        List<SpinnerItem> data = null;
        data = WebServiceClient.repository.getAdministrationItems("PROV", "0");
        if (data != null) {
            dataHelper.fillSpinner(provinceSpinner, data, context);
        }
        provinceSpinner.setSelectionCallback(new ResultCallback2() {
            @Override
            public void accept(Object result) {
                if (result != null) {
                    SpinnerItem selectedItem = (SpinnerItem) result;
                    provinceSpinner.setTag(selectedItem.getId());
                    String _prv = selectedItem.getId();
                    loadGovernorates(_prv);
                    ((EditSpinner) governorateSpinner).setTag("0");
                    ((EditSpinner) governorateSpinner).setText("");
                } else {
                    ((EditSpinner) provinceSpinner).setTag("0");
                    ((EditSpinner) governorateSpinner).setAdapter(null);
                    return;
                }

            }
        });


    }

    /**
     * The dialog theme id comes from a string resource parsed as an int, so a non-numeric value
     * throws NumberFormatException here. Because the dialog is not cancelable, it stays up until
     * dismissProgressDialog runs from the web result or from submitNetwork's catch block.
     */
    private void showProgressDialog(String title) {

        progressDialog = new ProgressDialog(
                context, Integer.parseInt(context.getResources().getString(R.string.act_dialog_style)));
        progressDialog.setTitle(title);
        progressDialog.setMessage(context.getResources().getString(R.string.act_waiting_id));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Guards the case where no dialog has been shown yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The slot number (1 or 2) goes through the static requestMode field and comes back as _type
     * in the gallery callback. FLAG_ACTIVITY_NEW_TASK lets the start work even when the context is
     * not an Activity.
     */
    private void openGallery(int _type) {
        GalleryActivity.requestMode = _type;
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the button's bitmap only when its drawable is a BitmapDrawable. Any other drawable
     * type throws ClassCastException, which is caught and yields null, as does an empty button.
     * The image click handlers use null to mean "nothing picked yet".
     */
    private Bitmap getButtonBitmap(ImageButton button) {
        Bitmap theBitmap = null;
        Drawable btnDraw = button.getDrawable();
        BitmapDrawable bitDraw = null;

        if (btnDraw != null) {
            try {
                bitDraw = (BitmapDrawable) btnDraw;
                theBitmap = bitDraw.getBitmap();
            } catch (Exception e) {
                theBitmap = null;
            }
        }

        return theBitmap;
    }

    /**
     * The checks run in order and the first failure shows a dialog and returns false. They are:
     * non-empty name, non-empty code, a code of exactly 9 characters starting with "7", a province
     * tag, a governorate tag, and both image Uris. Only the name and code failures move focus to
     * their field.
     */
    private boolean validateForm() {
        boolean isValid = false;

        String name = wifiName.getText().toString();
        String code = wifiCode.getText().toString();

        if (name.length() == 0 || (wifiName.getText().toString().equals(""))) {
            WebAPIAsync.showMessageDialog(context, "اسم الخدمة غير صحيح الرجاء التأكد من تعبئة الحقل!", context.getResources().getString(R.string.act_error));
            wifiName.requestFocus();
        } else if (code.length() == 0 || (wifiCode.getText().toString().equals(""))) {
            WebAPIAsync.showMessageDialog(context, "رقم الهاتف غير صحيح الرجاء التأكد من ادخال رقم هاتف محمول !", context.getResources().getString(R.string.act_error));
            wifiCode.requestFocus();
        } else {
            // For example, "712345678" passes, while "71234567" (8 characters) and "812345678"
            // (wrong first digit) fall to the else branch below.
            if (wifiCode.getText().toString().length() == 9 && code.startsWith("7")) {
                // Null, "" and "0" all count as unselected; "0" is what the spinner callbacks and
                // clearForm store.
                if (provinceSpinner.getTag() == null || provinceSpinner.getTag().toString().equals("") || provinceSpinner.getTag().toString().equals("0")) {
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_incorrect_user_province), context.getResources().getString(R.string.act_error));
                    isValid = false;
                } else if (governorateSpinner.getTag() == null || governorateSpinner.getTag().toString().equals("") || governorateSpinner.getTag().toString().equals("0")) {
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_incorrect_user_gove), context.getResources().getString(R.string.act_error));
                    isValid = false;
                } else if (faceUri1 == null || faceUri2 == null) {
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sim_wrong_imgs), context.getResources().getString(R.string.act_error));
                    isValid = false;
                } else {

                    isValid = true;
                }

            } else {
                WebAPIAsync.showMessageDialog(context, "رقم الهاتف غير صحيح الرجاء التأكد من ادخال رقم هاتف محمول !", context.getResources().getString(R.string.act_error));
                isValid = false;
                wifiCode.requestFocus();
            }
        }


        return isValid;
    }


    /**
     * Type 1 or 2 selects the target button, and null data clears its image. Otherwise the
     * full-size bitmap is reloaded from the stored faceUri1 or faceUri2, so the callback must
     * store the Uri before calling this. Any load failure is shown as a toast with the exception
     * message.
     */
    private void showPickedImage(int type, Object data, Uri uri) {
        try {
            if (type == 1) {
                if (data != null) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), faceUri1);
                    faceImageButton1.setImageBitmap(bitmap);
                } else {
                    faceImageButton1.setImageBitmap(null);
                }
            } else if (type == 2) {
                if (data != null) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), faceUri2);
                    faceImageButton2.setImageBitmap(bitmap);
                } else {
                    faceImageButton2.setImageBitmap(null);
                }
            }
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both payloads are fields joined with the resource separator. The user token is the token
     * key, a timestamp, the literal "MANAGEWIFINET" and the device info. The operation data is
     * "1", then name, code and address (trimmed), then the province and governorate ids, e.g. 1,
     * Home, 712345678, Main St, 5, 12. Both strings are encrypted with the shared decrypt key and
     * sent inside {"model": {...}}.
     */
    private void submitNetwork() {
        showProgressDialog(context.getResources().getString(R.string.act_sending_id));
        String separator = context.getResources().getString(R.string.smstext_parser);
        String userToken = WebAPIAsync.tokenKey + separator + WebAPIAsync.touchTimestamp();
        String _token = userToken + separator + "MANAGEWIFINET" + separator + Crypto.getDeviceInfo(context);
        String _data = "1" + separator + wifiName.getText().toString().trim() + separator +
                wifiCode.getText().toString().trim() + separator + wifiAddress.getText().toString().trim() +
                separator + provinceSpinner.getTag().toString() + separator + governorateSpinner.getTag().toString();

        // Order matters: index 0 is slot 1 and index 1 is slot 2.
        String[] encodedStrings = {ImageUtils.bitmapToBase64(faceBitmap1, context), ImageUtils.bitmapToBase64(faceBitmap2, context)};

        try {
            JSONObject rootObject = new JSONObject();
            JSONArray dataItems = new JSONArray(Arrays.asList(encodedStrings));

            JSONObject jRequest = new JSONObject();


            jRequest.put("UserID", WebAPIAsync.oid);
            jRequest.put("UserToken", Crypto.encrypt(_token, WebAPIAsync.decryptKey));
            jRequest.put("OperationToken", Crypto.encrypt(_data, WebAPIAsync.decryptKey));
            jRequest.put("AppId", WebAPIAsync.defaultIndex);
            jRequest.put("Images", dataItems);


            rootObject.put("model", jRequest);


            // WebSet receives the command name first and the serialized JSON body second.
            String[] requestParam = new String[2];
            requestParam[0] = "DoRequestOperation";//command
            requestParam[1] = rootObject.toString();//request data
            WebSet webs;
            WebSetListener webListener;

            webListener = new WebSetListener() {

                @Override
                public void onStart(String message) {

                }

                @Override
                public void onCancel() {

                }

                // The dialog is dismissed before parsing the reply, which is split on the same
                // separator. The reply must have at least three fields: field 0 is the status and
                // field 2 the message. "OK" or "HOLD" with a non-empty message shows a success
                // notice, "ERROR" shows field 2 as the error, and any other status is only logged.
                @Override
                public void onResult(String id, String results) {
                    dismissProgressDialog();

                    String[] data = results.split(context.getResources().getString(R.string.smstext_parser));
                    // toUpperCase makes the status match case-insensitively, so "ok" and "Hold"
                    // are accepted.
                    if (data[0].toUpperCase().equals("OK") || data[0].toUpperCase().equals("HOLD")) {
                        if (data[2].equals("") || data[2].length() == 0) {

                        } else {
                            WebAPIAsync.showMessageDialog(context, "تم ارسال الطلب بنجاح يرجاء مراجعة مدير النظام لمتابعة حالة الخدمة", context.getResources().getString(R.string.act_warning));
                        }
                    } else if (data[0].toUpperCase().equals("ERROR")) {
                        WebAPIAsync.showMessageDialog(context, data[2], context.getResources().getString(R.string.act_error));
                    } else {
                        Log.v("Erroor", data[0] + data[1] + data[2]);
                    }

                }
            };


            webs = new WebSet(context, webListener);
            webs.execute(requestParam);
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));

        }
    }

    /**
     * Tags go back to "0" and the images and Uris to null, so validateForm will reject a submit
     * until all fields and both images are supplied again.
     */
    public void clearForm() {
        wifiName.setText("");
        wifiName.setFocusable(true);
        wifiCode.setText("");
        wifiAddress.setText("");
        governorateSpinner.setText("");
        ((EditSpinner) governorateSpinner).setTag("0");
        provinceSpinner.setText("");
        ((EditSpinner) provinceSpinner).setTag("0");
        faceBitmap1 = null;
        faceBitmap2 = null;
        faceUri1 = null;
        faceUri2 = null;
        faceImageButton1.setImageBitmap(null);
        faceImageButton2.setImageBitmap(null);
    }

    /**
     * The context is cast to Activity, so inflating this view from a non-Activity context throws
     * ClassCastException. dataHelper and the spinners must be assigned before loadProvinces runs
     * at the end.
     */
    protected void initViews() {
        dataHelper = WebServiceClient.database;
        imageHelper = new ImageLoader(context);
        final Activity currentActivity = (Activity) context;
        wifiName = (EditText) findViewById(R.id.wifi_name);
        wifiCode = (EditText) findViewById(R.id.wifi_code);
        wifiAddress = (EditText) findViewById(R.id.wifi_adrs);
        provinceSpinner = (EditSpinner) findViewById(R.id.user_prov);
        governorateSpinner = (EditSpinner) findViewById(R.id.user_gove);
        loadContButton = (ImageButton) findViewById(R.id.btn_load_cont);
        ((EditSpinner) provinceSpinner).setEditable(false);
        ((EditSpinner) governorateSpinner).setEditable(false);

        faceButton1 = (Button) findViewById(R.id.came_face1);
        faceButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery(1);
            }
        });

        faceButton2 = (Button) findViewById(R.id.came_face2);
        faceButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery(2);
            }
        });

        faceImageButton1 = (ImageButton) findViewById(R.id.pers_face1);
        faceImageButton2 = (ImageButton) findViewById(R.id.pers_face2);

        // Tapping an image with a bitmap opens the preview screen, which reads the bitmap and
        // title from static fields set just before the start. An empty button opens the gallery
        // for that slot instead.
        faceImageButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getButtonBitmap(faceImageButton1) != null) {
                    SIM_ImagePriview.previewBitmap = getButtonBitmap(faceImageButton1);
                    SIM_ImagePriview.titleText = context.getResources().getString(R.string.sim_image_priview_title);
                    Intent myIntent = new Intent(context, SIM_ImagePriview.class);
                    context.startActivity(myIntent);
                } else {
                    openGallery(1);
                }
            }
        });

        faceImageButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getButtonBitmap(faceImageButton2) != null) {
                    SIM_ImagePriview.previewBitmap = getButtonBitmap(faceImageButton2);
                    SIM_ImagePriview.titleText = context.getResources().getString(R.string.sim_image_priview_title);
                    Intent myIntent = new Intent(context, SIM_ImagePriview.class);
                    context.startActivity(myIntent);
                } else {
                    openGallery(2);
                }
            }
        });

        resetButton = (Button) findViewById(R.id.btn_NetReset);
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearForm();
            }
        });

        submitButton = (Button) findViewById(R.id.btn_Netsubmit);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {
                    submitNetwork();
                }
            }
        });

        // This must come after dataHelper and both spinners are assigned, since loadProvinces uses
        // them immediately.
        loadProvinces();

        // The callback is registered through a static setter, so GalleryActivity returns results
        // to whichever form registered last. Unsuccessful results are ignored. _type 2 fills slot
        // 2 and any other value fills slot 1.
        GalleryActivity.setCallback(new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, Object data, int _type, Uri _uri) {
                if (isSuccess == true) {
                    if (_type == 2) {
                        faceBitmap2 = imageHelper.loadScaledBitmap(_uri, _type, "file");
                        faceUri2 = _uri;
                    } else {
                        faceBitmap1 = imageHelper.loadScaledBitmap(_uri, _type, "file");
                        faceUri1 = _uri;
                    }

                    showPickedImage(_type, data, _uri);
                }

            }
        });

    }
}
