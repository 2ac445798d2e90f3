/*
 * Activity for registering a new SIM, with the customer's number, identity document, four-part
 * name, birth and issue dates, birth province and governorate, and three cropped document photos.
 * A spinner picks the carrier, which sets serviceCode and the static list keys. The
 * postpaid/prepaid and number/programmed radios then turn serviceCode into operationCode, and
 * operationCode drives every cost lookup in NcDatabaseHelper. Photos go through camera or document
 * picker, then the crop activity, and onActivityResult puts each into the first empty slot of
 * three. Submit runs validateInput, which checks fields, photos and the cached balance, then
 * submitSim, which posts encrypted tokens and base64 images and stores the returned balance.
 */
package com.ralrofen.mobile.nc.app.sim_NewService;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.ralrofen.mobile.nc.app.EditSpinner;
import com.ralrofen.mobile.nc.app.GalleryActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.ralrofen.mobile.nc.app.sim_Service.SIM_ImagePriview;
import com.ralrofen.mobile.nc.app.sim_store.Sim_Client_Info;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util2.BitmapUtil;
import tracking.ActivityTracker;
import app.util.ImageUtils;
import app.util.NcDatabaseHelper;
import app.util.PermissionActivity;
import app.util.ResultCallback2;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

/**
 * The form state lives in view tags and fields, not in a model object. Spinner tags hold the
 * selected item ids, and those ids, not the visible texts, are what get submitted.
 */
public class New_Sim_Activity extends BaseActivity {
    /**
     * Static, so it is shared by every instance. setupCompanySpinner switches it per carrier
     * before setupNumTypeSpinner reads it to load the number-type list.
     */
    static   String numTypeKey ="NEWNUMTYPE";
    /**
     * Also static and switched per carrier. It is the code-table key used to look up a number
     * type's cost from its id, in the number-type callback and in updateOperCost.
     */
    static   String numTypeCostKey ="NEWNUMTYPECOST";
    ImageView addSimButton ,simScanButton,cardScanButton,birthCalendarButton,issueCalendarButton;
    Spinner companySpinner;
    EditSpinner persTypeSpinner , numTypeSpinner,brthCitySpinner,brthTownSpinner;
    EditText simNoInput,docNoInput,persNumInput,fstNameInput,scndNameInput,thrdNameInput,frthNameInput,brthDayInput,brthMonthInput,brthYearInput,getDayInput,getMonthInput,getYearInput;
    ImageView persFace1View,persFace2View,contImageView ;
    TextView img1Label,img2Label,img3Label ;
    ImageButton deleteImage1Button, deleteImage2Button,deleteImage3Button;
    CardView imageCard, cameraCard;
    /**
     * Set just before the capture intent with request code 3 is started. It is read again in the
     * results for codes 3 and 7, so it must survive until the crop returns.
     */
    private Uri cameraUri;
    /**
     * The three bitmap fields are photo slots, and null means a slot is empty. A finished crop
     * fills the first empty slot in order 1, 2, 3, and validateInput requires all three.
     */
    private Bitmap image1Bitmap;
    private Bitmap image2Bitmap;
    private Bitmap image3Bitmap;
    /**
     * Public and static, so any class can read the last stored URI. The delete buttons clear only
     * the bitmap, so these keep their old value after a delete.
     */
    public  static Uri image1Uri;
    public  static Uri image2Uri;
    public  static Uri image3Uri;
    public String selectedServiceCode;
    private CropImageOptions cropOptions;
    Button submitButton ,resetButton;
    private TextView amountText,operCostText ;
    RadioButton progRadio,numberRadio,preRadio,postRadio;
    RadioGroup ymGroup,simTypeGroup;
    /**
     * One Calendar backs both date pickers. Each dialog opens on the last date chosen in either
     * field, and fillCurrentDate writes whatever it holds.
     */
    final Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
    private NcDatabaseHelper dataService;
    private Context hostContext;
    /**
     * Added to every fallback number-type price by addPriceOffset. No shown code changes it from
     * 0, so prices pass through unchanged.
     */
    private  int priceOffset =0;
    /**
     * Server operation code, derived from the postpaid/prepaid radio, serviceCode and the
     * number/programmed radio. resetForm sets it to "42", which is the prepaid, number, carrier
     * "1" combination.
     */
    private String operationCode ="40" ;
    /**
     * Chooses which date fields fillCurrentDate writes. The calendar buttons set it before showing
     * the shared picker.
     */
    boolean pickingBirthDate=false;
    /**
     * Carrier selector, "1" to "4", set from the company spinner label. It picks both the
     * operation code mapping and which cost lookup is used.
     */
    private String serviceCode="1";
    /**
     * The mode goes into a static field on GalleryActivity before the start, because that class
     * reads it from there, not from the intent. NEW_TASK lets the start happen from the stored
     * context.
     */
    private void openGallery(int x ) {
        GalleryActivity.requestMode=x;
        Intent intent = new Intent(hostContext, GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        hostContext.startActivity(intent);
    }
    /**
     * Puts the form back to its start state: prepaid, number mode, number type "1" with amount
     * "0", all three photo slots empty, and serviceCode "1". It needs every view field already
     * found, so onCreate calls it last. City and town tags become "0", which is not empty, so the
     * location checks in validateInput pass until a selection is cleared.
     */
    private void resetForm() {
        docNoInput.setText("");
        amountText.setText("");
        persNumInput.setText("");
        simNoInput.setText("");
        persTypeSpinner.setText("");
        numTypeSpinner.setText("");
        persTypeSpinner.setTag("");
        numTypeSpinner.setTag("");
        fstNameInput.setText("");
        scndNameInput.setText("");
        thrdNameInput.setText("");
        frthNameInput.setText("");
        brthDayInput.setText("");
        brthMonthInput.setText("");
        brthYearInput.setText("");
        getDayInput.setText("");
        getMonthInput.setText("");
        getYearInput.setText("");
        brthCitySpinner.setText("");
        brthCitySpinner.setTag("0");
        brthTownSpinner.setText("");
        brthTownSpinner.setTag("0");
        pickingBirthDate=false;
        image3Bitmap = null;
        image1Bitmap = null;
        image2Bitmap = null;
        persFace1View.setVisibility(View.GONE);
        deleteImage1Button.setVisibility(View.GONE);
        img1Label.setVisibility(View.VISIBLE);
        persFace2View.setVisibility(View.GONE);
        deleteImage2Button.setVisibility(View.GONE);
        img2Label.setVisibility(View.VISIBLE);
        contImageView.setVisibility(View.GONE);
        deleteImage3Button.setVisibility(View.GONE);
        img3Label.setVisibility(View.VISIBLE);
        // Number mode and prepaid are both checked just below, and for serviceCode "1"
        // refreshOperationCode would map that pair to "42". The code is set here directly because
        // no refresh is run.
        numberRadio.setChecked(true);
        operationCode="42";
        progRadio.setChecked(false);
        persFace1View.setImageBitmap(null);
        persFace2View.setImageBitmap(null);
        contImageView.setImageBitmap(null);
        // The submit button is disabled while a request is in flight, so a reset makes it usable
        // again.
        submitButton.setEnabled(true);
        numTypeSpinner.setTag("1");
        numTypeSpinner.setText(hostContext.getResources().getString(R.string.sim_num_type_1));
        amountText.setText("0");
        postRadio.setChecked(false);
        preRadio.setChecked(true);
        selectedServiceCode = "1";
        serviceCode = "1";
    }
    /**
     * Returns the bitmap only when the view holds a BitmapDrawable. Any other drawable fails the
     * cast, and the exception turns that into null. Callers use null to choose between opening the
     * gallery and showing a preview.
     */
    private Bitmap getImageBitmap(ImageView imageView) {

        Bitmap result = null;
        Drawable drawable = imageView.getDrawable();
        if(drawable != null) {
            try {
                result = ((BitmapDrawable) drawable).getBitmap();
            } catch (Exception exp) {
                result = null;
            }
        }
        return result;
    }
    /**
     * Parses the base price as an int and adds priceOffset. For example "4400" with an offset of 0
     * gives "4400". A non-numeric string throws NumberFormatException.
     */
    private String addPriceOffset(String val)
    {
        // Integer.parseInt rejects decimals and thousands separators, so the price strings passed
        // in must be plain digits.
        int n =Integer.parseInt(val);
        return String.valueOf((n+priceOffset));
    }
    /**
     * Runs the checks in a fixed order and shows a dialog for the first one that fails. It returns
     * true only at the balance step, when all three photos are present and the operation cost does
     * not exceed the cached balance. Every other path ends in the final return false.
     */
    private  boolean validateInput() {

        // The SIM number length depends on the mode. Number mode needs exactly 20 characters,
        // otherwise exactly 15. For example, a 15-character entry in number mode fails here, and
        // the text watcher cuts programmed-mode input to 15.
        if (
                numberRadio.isChecked() ? simNoInput.getText().toString().length() != 20 :
                        simNoInput.getText().toString().length() != 15)
            WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_sim_wrong_simno), hostContext.getResources().getString(R.string.act_error));



        else if  (!numberRadio.isChecked() && docNoInput.getText().toString().equals(""))
            WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_sim_wrong_sim_docno), hostContext.getResources().getString(R.string.act_error));
        else if (!numberRadio.isChecked() && (fstNameInput.getText().toString().length() < 2 || scndNameInput.getText().toString().length() < 2 || thrdNameInput.getText().toString().length() < 2 || frthNameInput.getText().toString().length() < 2 )) {
            // The document number, name, birth date, issue date and location checks apply only
            // when number mode is off. In number mode the code goes straight to the person-number
            // checks.
            WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_incorrect_name), hostContext.getResources().getString(R.string.act_error));
        } else if (!numberRadio.isChecked() && (brthDayInput.getText().toString().length() < 1 || brthMonthInput.getText().toString().length() < 1 || brthYearInput.getText().toString().length() < 1))
            WebAPIAsync.showMessageDialog(hostContext,"تاريخ الميلاد غير صحيح", hostContext.getResources().getString(R.string.act_error));
        else if (!numberRadio.isChecked() && (getDayInput.getText().toString().length() < 1 || getMonthInput.getText().toString().length() < 1 || getYearInput.getText().toString().length() < 1))
            WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_issue_place_wrong), hostContext.getResources().getString(R.string.act_error));
        else if (!numberRadio.isChecked() && this.brthCitySpinner.getTag().toString().equals(""))
            WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_incorrect_user_province), hostContext.getResources().getString(R.string.act_error));
        else if (!numberRadio.isChecked() && this.brthTownSpinner.getTag().toString().equals(""))
            WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_incorrect_user_gove), hostContext.getResources().getString(R.string.act_error));
        else if (!persNumInput.getText().toString().equals("")) {
            // a missing person type only shows a warning here; the type check below stops the submission
            if (persTypeSpinner.getTag() == null || persTypeSpinner.getTag().toString().equals(""))
                WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_sim_wrong_persno), hostContext.getResources().getString(R.string.act_error));
            else if (
                    persTypeSpinner.getTag().toString().equals("1") ? persNumInput.getText().toString().length() != 11 : persNumInput.getText().toString().length() == 0) {
                // Person type "1" needs an 11-character person number, for example "12345678901".
                // A 10-character value returns false here, before the photo and balance checks.
                WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_sim_wrong_persno), hostContext.getResources().getString(R.string.act_error));
                return false;
            }
            if (persTypeSpinner.getTag().toString().equals("")) {
                WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_sim_wrong_pers_type), hostContext.getResources().getString(R.string.act_error));
            } else if (image3Bitmap == null || image1Bitmap == null || image2Bitmap == null) {
                WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_sim_wrong_imgs), hostContext.getResources().getString(R.string.act_error));
            } else {
                double operCost = 0;
                // Carrier "1" takes its cost from the SALESSERVICECOST code table, with the third
                // argument true. The other carriers use the service minimum, and an empty or null
                // minimum counts as 0.
                if (serviceCode.equals("1")) {
                    String minPayment = dataService.getCodeValueWithCost(operationCode, "SALESSERVICECOST", true);
                    operCost = Double.parseDouble(minPayment);
                } else if (!serviceCode.equals("1")) {
                    String minPayment = dataService.getServiceMinimum(operationCode);
                    if(minPayment==null || minPayment.equals(""))
                        minPayment="0";
                    else
                        minPayment = dataService.getServiceMinimum(operationCode) ;
                    operCost = Double.parseDouble(minPayment);
                }
                // Compares against the cached balance string after removing grouping commas. For
                // example a balance of "12,500" becomes 12500.0, so a cost of 13000 fails with the
                // balance dialog. The balance must parse as a double or this throws, and the
                // submit click handler catches that.
                double account = Double.parseDouble(WebAPIAsync.balance.replace(",", ""));
                boolean balanceFlag = operCost > account;
                if (balanceFlag)
                    WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_wrong_balance), hostContext.getResources().getString(R.string.act_error));
                else {
                    return true;
                }
            }

        } else
            WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_sim_wrong_persno), hostContext.getResources().getString(R.string.act_error));
        return false;
    }
    /**
     * Formats the shared calendar into two-digit day and month and a four-digit year, in ENGLISH
     * locale so the digits are Latin. For example 7 March 1990 writes "07", "03" and "1990" into
     * the birth or issue fields, chosen by pickingBirthDate.
     */
    private void fillCurrentDate(){
        String myFormat = "dd";
        String myMonth = "MM";
        String myYear = "yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        SimpleDateFormat sdfMonth = new SimpleDateFormat(myMonth, Locale.ENGLISH);
        SimpleDateFormat sdfYear = new SimpleDateFormat(myYear, Locale.ENGLISH);
        if(pickingBirthDate){
            brthDayInput.setText(sdf.format(calendar.getTime()));
            brthMonthInput.setText(sdfMonth.format(calendar.getTime()));
            brthYearInput.setText(sdfYear.format(calendar.getTime()));

        }else {
            getDayInput.setText(sdf.format(calendar.getTime()));
            getMonthInput.setText(sdfMonth.format(calendar.getTime()));
            getYearInput.setText(sdfYear.format(calendar.getTime()));

        }
    }

    /**
     * Refreshes the operation-cost label in four cases. (1) With an empty type tag on carrier "1"
     * it shows the raw SALESSERVICECOST value. (2) Other carriers show the label text with the
     * service minimum, or 0. (3) A zero or empty amount on carrier "1" also shows the raw value.
     * (4) Otherwise it shows the number-type cost plus the operation cost.
     */
    private void   updateOperCost(String tag ){

        // This first branch writes the value from getCodeValueWithCost without the label or
        // currency text that the other branches add.
        if(tag.equals("") && serviceCode.equals("1")) {
            String minPayment = dataService.getCodeValueWithCost(operationCode, "SALESSERVICECOST", false);
            operCostText.setText(minPayment);
        }else  if (!serviceCode.equals("1")) {
            String operCostCode = dataService.getServiceMinimum(operationCode);
            if(operCostCode==null || operCostCode.equals("")){
                operCostText.setText(hostContext.getResources().getString(R.string.act_oper_cost) + "0 " + hostContext.getResources().getString(R.string.act_rial)) ;
            }else        operCostText.setText(hostContext.getResources().getString(R.string.act_oper_cost) + dataService.getServiceMinimum(operationCode) + " " + hostContext.getResources().getString(R.string.act_rial)) ;
        }else if (amountText.getText().toString().trim().equals("0") || amountText.getText().toString().trim().equals("") ){

            String minPayment = dataService.getCodeValueWithCost(operationCode, "SALESSERVICECOST", false);

            operCostText.setText(minPayment);
        }else {
            // Reaching this branch means serviceCode is "1" and a non-zero amount is shown. The
            // displayed total is the selected type's cost plus the operation cost.
            String simTypeCost = "";
            try {
                simTypeCost =dataService.getCodeLabel(tag, numTypeCostKey);

                // A missing type cost counts as 0, so the total falls back to the operation cost
                // alone.
                if (simTypeCost.isEmpty() || simTypeCost.equals(""))
                    simTypeCost = "0";
            } catch (Exception e) {
                // A failed lookup is only shown as a toast. simTypeCost stays "", which steers the
                // code to the branches below that do not use it.
                Toast.makeText(hostContext, e.getMessage(), Toast.LENGTH_SHORT).show();

            }

            String operCostCode = "0";
            if (serviceCode.equals("1"))
                operCostCode = dataService.getCodeLabel(operationCode, "SALESSERVICECOST");
            else {
                operCostCode = dataService.getServiceMinimum(operationCode);
                if (operCostCode.isEmpty() || operCostCode.equals(""))
                    operCostCode = "0";
            }

            double simAmount = 0;
            if (!simTypeCost.equals("") && !operCostCode.equals("")) {
                // Worked example: a type cost of "4400" and an operation cost of "500" give
                // 4900.0. The double is concatenated as "4900.0" between the label and the
                // currency text.
                simAmount = Double.parseDouble(simTypeCost) + Double.parseDouble(operCostCode);
                operCostText.setText(hostContext.getResources().getString(R.string.act_oper_cost) + simAmount + " " + hostContext.getResources().getString(R.string.act_rial));
            } else if (!simTypeCost.equals("")) {
                simAmount = Double.parseDouble(simTypeCost);
                operCostText.setText(hostContext.getResources().getString(R.string.act_oper_cost) + simAmount + " " + hostContext.getResources().getString(R.string.act_rial));
            } else if (!operCostCode.equals("")) {
                simAmount = Double.parseDouble(operCostCode);
                operCostText.setText(hostContext.getResources().getString(R.string.act_oper_cost) + simAmount + " " + hostContext.getResources().getString(R.string.act_rial));
            } else {
                String minPayment = dataService.getCodeValueWithCost(operationCode, "SALESSERVICECOST", false);
                operCostText.setText(minPayment);
            }

        }
    }
    /**
     * Asks the server for client SIM records under the current carrier and opens Sim_Client_Info
     * with whatever comes back. The listener that onCreate registers on Sim_Client_Info writes the
     * chosen value into the SIM number field.
     */
    private void lookupClientUims(){
        // The user token is "#"-joined: token key, a fresh timestamp, the GETCLIENTUIMS action
        // name and the device info. The operation token carries the device id and serviceCode,
        // with an empty field between them.
        String wsToken = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#GETCLIENTUIMS#" + Crypto.getDeviceInfo(hostContext);
        String plain = WebAPIAsync.deviceId +"##"+serviceCode+"#";

        // The parameters are positional: session id first, then "Name;value" pairs. The two tokens
        // are encrypted with the session's decryptKey before sending.
        String[] params = new String[4];
        params[0]= WebServiceClient.sessionId ;
        params[1]= "UserID;"+ WebAPIAsync.oid;
        try {
            params[2]= "UserToken;"+ Crypto.encrypt(wsToken, WebAPIAsync.decryptKey);
            params[3]= "OperationToken;"+ Crypto.encrypt(plain, WebAPIAsync.decryptKey);
            new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String key) {

                }
                @Override
                public void onCancel2() {

                }
                @Override
                public void onResult(String key, String result) {
                    String[] parts;
                    // The reply is split on the same separator resource that submitSim uses. The
                    // status comes first and the payload second.
                    parts = result.split(hostContext.getResources().getString(R.string.smstext_parser));
                    // Both the success status and "HOLD" count as a usable reply, compared in
                    // upper case.
                    if (parts[0].toUpperCase().equals(hostContext.getResources().getString(R.string.act_status_success)) || parts[0].toUpperCase().equals("HOLD") ) {
                        // A missing, empty or "0" payload means there are no records, and a toast
                        // is shown instead of opening the list.
                        if (parts.length>1 && !parts[1].equals("") && !parts[1].equals("0")) {
                            Intent intent = new Intent(hostContext, Sim_Client_Info.class);
                            // The static pickMode is set before the start, because Sim_Client_Info
                            // reads it from there, not from the intent.
                            Sim_Client_Info.pickMode = false ;
                            intent.putExtra("ClintInfo", parts[1]);
                            intent.putExtra("typee", 2);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            hostContext.startActivity(intent);
                        }
                        else{
                            Toast.makeText(hostContext, "لا يوجد بيانات لعرضها", Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(hostContext, result, Toast.LENGTH_LONG).show();

                }
            }).execute(params);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(hostContext, e.getMessage(), hostContext.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Fills the birth-province spinner with top-level "PROV" items, whose parent is "0". Choosing
     * a province stores its id as the tag, reloads the governorates for it and clears the town, so
     * a town from a different province can never stay selected.
     */
    private void setupProvinceSpinner(){

        List<SpinnerItem> list =dataService.getAdministrationItems("PROV", "0");
        if(list!=null) {
            WebServiceClient.database.fillSpinner(brthCitySpinner, list,hostContext);
        }
        brthCitySpinner.setSelectionCallback(new ResultCallback2() {
            @Override
            public void accept(Object selected) {
                if(selected!=null) {
                    String provinceCode = ((SpinnerItem) selected).getId();
                    brthCitySpinner.setTag(provinceCode);
                    // Loading the governorates before clearing the town tag leaves the town empty
                    // until the user picks again. The empty tag then makes validateInput reject
                    // the form.
                    setupGovernorateSpinner(provinceCode);
                    brthTownSpinner.setTag("");
                    brthTownSpinner.setText("");
                }else{
                    // Clearing the province drops the town adapter so no stale governorates stay
                    // selectable.
                    brthCitySpinner.setTag("");
                    brthTownSpinner.setAdapter(null);
                }
            }
        });
    }

    /**
     * Rebuilds the number-type list for the current numTypeKey. If the code table has no rows, it
     * uses built-in entries: six priced types for carrier "1", or a single free type for the
     * others. It then resets the selection to type "1" with amount "0", fills the fixed
     * three-entry person-type list and registers both selection callbacks.
     */
    private void setupNumTypeSpinner() {
        List<SpinnerItem> filterList = new ArrayList<SpinnerItem>();
        List<SpinnerItem> filterList1 = dataService.getListItemsByTypeSimple(numTypeKey);
        // The built-in prices go through addPriceOffset, so for example "16500" stays 16500 while
        // the offset is 0.
        if(filterList1==null || filterList1.size()==0) {
            if (serviceCode.equals("1")) {
                filterList.add(new SpinnerItem("1", hostContext.getResources().getString(R.string.sim_num_type_1), addPriceOffset("0")));
                filterList.add(new SpinnerItem("2", hostContext.getResources().getString(R.string.sim_num_type_2), addPriceOffset("4400")));
                filterList.add(new SpinnerItem("3", hostContext.getResources().getString(R.string.sim_num_type_3), addPriceOffset("16500")));
                filterList.add(new SpinnerItem("4", hostContext.getResources().getString(R.string.sim_num_type_4), addPriceOffset("33000")));
                filterList.add(new SpinnerItem("5", hostContext.getResources().getString(R.string.sim_num_type_5), addPriceOffset("55000")));
                filterList.add(new SpinnerItem("6", hostContext.getResources().getString(R.string.sim_num_type_5), addPriceOffset("77000")));
            }
            else
                filterList.add(new SpinnerItem("1", hostContext.getResources().getString(R.string.sim_num_type_1), addPriceOffset("0")));

        }else
            filterList=filterList1;

        WebServiceClient.database.fillSpinner(numTypeSpinner,filterList, hostContext);
        // The tag is set to "1" even when the loaded list does not contain that id. The amount is
        // reset to "0", which updateOperCost treats as no type surcharge.
        numTypeSpinner.setTag("1");
        numTypeSpinner.setText(hostContext.getResources().getString(R.string.sim_num_type_1));
        amountText.setText("0");
        //Create adapter
        List<SpinnerItem> filterList2 = new ArrayList<SpinnerItem>();
        filterList2.add(new SpinnerItem("1", hostContext.getResources().getString(R.string.sim_pers_type_1)));
        filterList2.add(new SpinnerItem("2", hostContext.getResources().getString(R.string.sim_pers_type_2)));
        filterList2.add(new SpinnerItem("3", hostContext.getResources().getString(R.string.sim_pers_type_3)));
        WebServiceClient.database.fillSpinner(persTypeSpinner,filterList2,hostContext);

        numTypeSpinner.setSelectionCallback(new ResultCallback2() {
            @Override
            public void accept(Object selected) {
                if(selected!=null) {
                    // The chosen id becomes the tag that submitSim sends. The amount shown is the
                    // code-table label looked up under numTypeCostKey, and the cost label is then
                    // recomputed from it.
                    numTypeSpinner.setTag(((SpinnerItem) selected).getId());
                    amountText.setText(dataService.getCodeLabel(((SpinnerItem) selected).getId(), numTypeCostKey));
                    updateOperCost(numTypeSpinner.getTag().toString());

                }else{
                    numTypeSpinner.setTag("");
                    amountText.setText("");
                    // With the selection cleared, the cost label falls back to the raw operation
                    // cost for the current operationCode.
                    operCostText.setText(dataService.getCodeValueWithCost(operationCode,"SALESSERVICECOST",false));
                }
            }
        });
        persTypeSpinner.setSelectionCallback(new ResultCallback2() {
            @Override
            public void accept(Object selected) {
                if(selected!=null) {
                    // The person-type id held here decides the person-number length rule in
                    // validateInput. Type "1" requires 11 characters.
                    persTypeSpinner.setTag(((SpinnerItem) selected).getId());
                }else{
                    persTypeSpinner.setTag("");
                }
            }
        });

}
    /**
     * Loads the "GOVE" items whose parent is the chosen province id. The selection callback is
     * registered again each time the province changes, and it stores the chosen governorate id as
     * the town tag.
     */
    private void setupGovernorateSpinner(String tag){

        List<SpinnerItem> list =dataService.getAdministrationItems("GOVE", tag);
        if(list!=null){
            WebServiceClient.database.fillSpinner(brthTownSpinner, list, hostContext);
        }
        brthTownSpinner.setSelectionCallback(new ResultCallback2() {
            @Override
            public void accept(Object selected) {
                if(selected!=null) {
                    brthTownSpinner.setTag(((SpinnerItem) selected).getId());

                }else{
                    brthTownSpinner.setTag("");

                }
            }
        });
    }



//---------------------------------------------------------------------<<QR SREEN ACTIVITIES METHODS>>------------------------------------------------------------

    private void openScanner( int requestCode) {
        // Without camera permission this only asks for it and does not start the scanner, so the
        // user must tap again after granting. The result comes back through onActivityResult under
        // the given request code: 111 fills the SIM number, anything else fills the person number.
        if(!PermissionActivity.isPermissionGranted(hostContext,Manifest.permission.CAMERA)) {
            new PermissionActivity().requestPermission(Manifest.permission.CAMERA, hostContext);
        }else {
            Intent intent = new Intent(this.getApplication(), CaptureActivity.class);
            startActivityForResult(intent, requestCode);
        }
    }
//-----------------------------------------------------------------------<<WEB METHOD>>-------------------------------------------------------------------------

    public void submitSim()  {

        try {

            // Dates are sent as day/month/year, from trimmed field text. Fields filled by the
            // picker give values like "07/03/1990".
            String birthDate = brthDayInput.getText().toString().trim() + "/" + brthMonthInput.getText().toString().trim() + "/" + brthYearInput.getText().toString().trim();
            String idIssueDate = getDayInput.getText().toString().trim() + "/" + getMonthInput.getText().toString().trim() + "/" + getYearInput.getText().toString().trim();
            WebServiceClient.showProgress(hostContext);
            String sep = hostContext.getResources().getString(R.string.smstext_parser);
            String plain = WebAPIAsync.tokenKey + sep + WebAPIAsync.touchTimestamp() + sep + "DoSales" + sep + Crypto.getDeviceInfo(hostContext);
                        // Field order in the operation token is fixed: operation code, document
                        // no, person no, person type tag, SIM no, number type tag, amount, four
                        // names, an empty field, birth date, province tag, governorate tag and
                        // issue date. Adding or reordering fields changes what each position means
                        // to the receiver.
                        String wsToken =operationCode+sep+docNoInput.getText().toString().trim()+sep+persNumInput.getText().toString().trim()+sep+persTypeSpinner.getTag().toString()+sep+simNoInput.getText().toString().trim()+sep+numTypeSpinner.getTag().toString()+sep+amountText.getText().toString().trim()+sep
                                +fstNameInput.getText().toString().trim()+sep+scndNameInput.getText().toString().trim()+sep+thrdNameInput.getText().toString().trim()+sep+frthNameInput.getText().toString().trim()+sep+sep+birthDate+sep+brthCitySpinner.getTag().toString()+sep+brthTownSpinner.getTag().toString()+sep+idIssueDate ;
            String[] params;
            // The images are base64-encoded in slot order 1, 2, 3 and sent as a JSON array.
            // validateInput has already required that all three slots are filled.
            String[] imgBase64 = new String[] {
                    ImageUtils.bitmapToBase64(image1Bitmap,hostContext),
                    ImageUtils.bitmapToBase64(image2Bitmap,hostContext),
                    ImageUtils.bitmapToBase64(image3Bitmap,hostContext)
            };

            JSONArray jsonArray1 = null;
            try {
                jsonArray1 = new JSONArray(Arrays.asList(imgBase64));

            JSONObject obj = new JSONObject();
            obj.put("UserID", WebAPIAsync.oid);
             obj.put("UserToken", Crypto.encrypt(plain, WebAPIAsync.decryptKey));
             obj.put("OperationToken", Crypto.encrypt(wsToken, WebAPIAsync.decryptKey));
            obj.put("AppId", WebAPIAsync.defaultIndex);
            obj.put("Images",jsonArray1);
                JSONObject parentObj=new JSONObject();
                parentObj.put("model",obj);
                params = new String[]{"DoRequestOperation", parentObj.toString()};

            new WebSet(hostContext, new WebSetListener() {
                @Override
                public void onStart(String key) {
                }

                // On a cancelled call the button is re-enabled so the user can retry, and a
                // failure dialog is shown.
                @Override
                public void onCancel() {
                    WebServiceClient.dismissProgress();
                    submitButton.setEnabled(true);
                    WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_sendsmsfail), hostContext.getResources().getString(R.string.act_fail));
                }
                @Override
                public void onResult(String key, String sms) {
                    // An empty reply only dismisses the progress dialog. The submit button stays
                    // disabled.
                    if (sms == null || sms.length() == 0) {
                        WebServiceClient.dismissProgress();
                    }else {
                        WebServiceClient.dismissProgress();
                        String[] parts;
                        parts = sms.split(hostContext.getResources().getString(R.string.smstext_parser));
                        // On "OK" or "HOLD" the third part is taken as the new balance with commas
                        // removed, and both balance displays are refreshed. The submit button
                        // stays disabled after success, so resending needs a reset or a new
                        // screen.
                        if (parts[0].toUpperCase().equals("OK") || parts[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.balance = parts[2].replace(",", "");
                            MainActivity.refreshBalanceViews();
                            BaseActivity.refreshBalanceTexts();
                            WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.act_do_app_success), hostContext.getResources().getString(R.string.act_succes));
                        } else {
                            submitButton.setEnabled(true);
                            // Failure replies with at least three parts are shown as "(code):
                            // message". Shorter replies are shown raw. Either way the button is
                            // enabled again.
                            if (parts.length>=3)
                                WebAPIAsync.showMessageDialog(hostContext,  "("+parts[1]+"): " + parts[2] , hostContext.getResources().getString(R.string.act_warning));
                            else
                                WebAPIAsync.showMessageDialog(hostContext, sms, hostContext.getResources().getString(R.string.act_warning));
                        }
                    }
                }
            }
            ).execute(params );
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(hostContext, ex.getMessage(), hostContext.getResources().getString(R.string.act_warning));
        }
    } catch (Exception ex) {
        // failures while preparing the request are not reported
    }
    }

    /**
     * Maps the checked postpaid/prepaid radio and serviceCode to operationCode, with number mode
     * choosing between two codes for carrier "1". Then it refreshes the cost label. For example
     * carrier "1", prepaid, number mode off gives "43". If neither radio is checked, or
     * serviceCode is outside "1" to "4", the code stays as it was.
     */
    public void refreshOperationCode() {
        if (postRadio.isChecked()) {
            switch (serviceCode) {
                case "1":
                    operationCode = "40";
                    if (!numberRadio.isChecked())
                        operationCode = "41";
                    break;
                case "2":
                    operationCode = "111";

                    break;
                case "3":
                    operationCode = "115";
                    break;
                case "4":
                    operationCode = "119";
                    break;
            }

        }
        if (preRadio.isChecked()) {
            switch (serviceCode) {
                case "1":
                    operationCode = "42";
                    if (!numberRadio.isChecked())
                        operationCode = "43";
                    break;
                case "2":
                    operationCode = "112";
                    break;
                case "3":
                    operationCode = "116";
                    break;
                case "4":
                    operationCode = "120";
                    break;
            }
        }
        // The cost label depends on operationCode, so it is recomputed only after the code has
        // been updated.
        updateOperCost(numTypeSpinner.getTag().toString());

    }

    //-------------------------------------------------------------------------------<<CALLBACKS>>-----------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes used here: 3 is camera capture, 4 is the document picker, 5 crops a picked
        // image, 7 crops a camera image, and 111 and 211 are scanner results. After the image
        // codes run, the scanner block below still runs too.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 4) {
                if (data != null) {
                    // Crop options are validated before every crop launch. The same cropOptions
                    // instance is reused for all crops.
                    cropOptions.validate();
                    Intent intent = new Intent(hostContext, CropImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE, data.getData());
                    bundle.putParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS, cropOptions);
                    intent.putExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE, bundle);
                    // The picked image's URI goes to the crop activity, and its result returns as
                    // request 5.
                    startActivityForResult(intent, 5);
                }
            }
            else if (requestCode == 5) {
                if (data != null) {
                    CropImageView.CropResult result = CropImage.getActivityResult(data);
                    // Fills the first empty slot. For example, if slot 1 was deleted while 2 and 3
                    // are filled, the next crop goes into slot 1. Each bitmap is downscaled with
                    // 240000 as the area argument before it is kept and shown.
                    if (image1Bitmap == null) {
                        persFace1View.setVisibility(View.VISIBLE);
                        deleteImage1Button.setVisibility(View.VISIBLE);
                        try {
                            image1Uri = result.getUri();
                            image1Bitmap = BitmapUtil.downscaleToArea(MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri()), 240000);
                            persFace1View.setImageBitmap(image1Bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else if (image2Bitmap == null) {
                        persFace2View.setVisibility(View.VISIBLE);
                        deleteImage2Button.setVisibility(View.VISIBLE);
                        try {
                            image2Uri = result.getUri();
                            image2Bitmap = BitmapUtil.downscaleToArea(MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri()), 240000);
                            persFace2View.setImageBitmap(image2Bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else if (image3Bitmap == null) {

                        contImageView.setVisibility(View.VISIBLE);
                        deleteImage3Button.setVisibility(View.VISIBLE);
                        try {
                            image3Uri = result.getUri();
                            image3Bitmap = BitmapUtil.downscaleToArea(MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri()), 240000);
                            contImageView.setImageBitmap(image3Bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else if (image1Bitmap != null && image2Bitmap != null && image3Bitmap != null) {
                        Toast.makeText(hostContext, "تم اكتمال جميع الوثائق", Toast.LENGTH_SHORT).show();
                        submitButton.setEnabled(true);
                    }
                }
            }

            else if  (requestCode == 3 ) {
                // Camera results carry no data and are not checked for null. The photo is read
                // from cameraUri, which was set when the capture started.
                cropOptions.validate();
                Intent intent = new Intent(hostContext, CropImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE, cameraUri);
                bundle.putParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS, cropOptions);
                intent.putExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE, bundle);
                startActivityForResult(intent, 7);

            }
            else if  (requestCode == 7) {
                if (data != null) {
                    submitButton.setEnabled(true);
                    CropImageView.CropResult result = CropImage.getActivityResult(data);
                    // Same first-empty-slot filling as request 5. The stored URI is cameraUri,
                    // while the bitmap is read from the crop result's URI.
                    if (image1Bitmap == null) {
                        persFace1View.setVisibility(View.VISIBLE);
                        deleteImage1Button.setVisibility(View.VISIBLE);
                        try {
                            image1Uri = cameraUri;
                            image1Bitmap = BitmapUtil.downscaleToArea(MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri()), 240000);
                            persFace1View.setImageBitmap(image1Bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else if (image2Bitmap == null) {
                        persFace2View.setVisibility(View.VISIBLE);
                        deleteImage2Button.setVisibility(View.VISIBLE);
                        try {
                            image2Uri = cameraUri;
                            image2Bitmap = BitmapUtil.downscaleToArea(MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri()), 240000);
                            persFace2View.setImageBitmap(image2Bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else if (image3Bitmap == null) {

                        contImageView.setVisibility(View.VISIBLE);
                        deleteImage3Button.setVisibility(View.VISIBLE);
                        try {
                            image3Uri = cameraUri;
                            image3Bitmap = BitmapUtil.downscaleToArea(MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri()), 240000);
                            contImageView.setImageBitmap(image3Bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else if (image1Bitmap != null && image2Bitmap != null && image3Bitmap != null) {
                        Toast.makeText(hostContext, "تم اكتمال جميع الوثائق", Toast.LENGTH_SHORT).show();
                        submitButton.setEnabled(true);
                    }
                }
            }

            // Scanner results hold a type and a string in their extras, and only type 1 is copied
            // into the field. Request 111 targets the SIM number. Every other code, including the
            // image codes handled above, reaches the else branch, which writes to the person
            // number only when such extras are present.
            if (requestCode == 111) {
                if (data == null) {return;}
                Bundle resultData = data.getExtras();
                if (resultData == null) {return;}
                int resultType = resultData.getInt("result_type");
                if (resultType == 1) {
                    String result = resultData.getString("result_string");
                    simNoInput.setText(result);
                }
            }
            else    {
                if (data == null) {return;}
                Bundle resultData = data.getExtras();
                if (resultData == null) {return;}
                int resultType = resultData.getInt("result_type");
                if (resultType == 1) {
                    String result = resultData.getString("result_string");
                    persNumInput.setText(result);
                }
            }
        }

        else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            Toast.makeText(this, "Cropping failed: " + CropImage.getActivityResult(data).getError(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters here. Views and listeners are wired first, then the province, company and
        // number-type spinners are set up, and resetForm runs last because it touches nearly every
        // view field.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_sim_activity);
        hostContext = this;
        // dataService is taken from the static repository on WebServiceClient. Every cost and list
        // lookup in this class goes through it.
        dataService = WebServiceClient.repository;
        cropOptions = new CropImageOptions();
        operCostText =findViewById(R.id.txt_oper_amount);
        fstNameInput=findViewById(R.id.fst_name);
        scndNameInput=findViewById(R.id.scnd_name);
        thrdNameInput=findViewById(R.id.thrd_name);
        frthNameInput=findViewById(R.id.frth_name);
        img1Label=findViewById(R.id.img1);
        img2Label=findViewById(R.id.img2);
        img3Label=findViewById(R.id.img3);
        deleteImage1Button=findViewById(R.id.img_delet1);
        deleteImage2Button=findViewById(R.id.img_delet2);
        deleteImage3Button=findViewById(R.id.img_delet3);
        persFace1View=(ImageView) findViewById(R.id.sim_btn_pers_face1_new);
        persFace2View=(ImageView) findViewById(R.id.sim_btn_pers_face2_new);
        contImageView=(ImageView) findViewById(R.id.sim_btn_cont_image_new);
        companySpinner=(Spinner)findViewById(R.id.spn_comp);
        postRadio=findViewById(R.id.rdoPost);
        preRadio=findViewById(R.id.rdoPre);
        ymGroup =findViewById(R.id.ym_group);
        simTypeGroup =findViewById(R.id.rdo_sim_type);
        TextView title =toolbar.findViewById(R.id.title_text);
        title.setText("شريحة جديد");
        addSimButton=findViewById(R.id.btn_add_simno);
        // Looks up the client's existing SIM records. A choice made in Sim_Client_Info comes back
        // through the listener set at the end of onCreate.
        addSimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookupClientUims();
            }
        });

        ImageButton back =toolbar.findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deleteImage1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting clears only the bitmap and the view. The slot becomes the first empty
                // one again, so the next crop fills it.
                image1Bitmap=null;
                persFace1View.setImageBitmap(null);
                persFace1View.setVisibility(View.GONE);
                deleteImage1Button.setVisibility(View.GONE);
                img1Label.setVisibility(View.VISIBLE);
            }
        });
        deleteImage2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image2Bitmap=null;
                persFace2View.setImageBitmap(null);
                persFace2View.setVisibility(View.GONE);
                deleteImage2Button.setVisibility(View.GONE);
                img2Label.setVisibility(View.VISIBLE);
            }
        });
        deleteImage3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image3Bitmap=null;
                contImageView.setImageBitmap(null);
                contImageView.setVisibility(View.GONE);
                deleteImage3Button.setVisibility(View.GONE);
                img3Label.setVisibility(View.VISIBLE);
            }
        });
        imageCard=findViewById(R.id.sim_btn_image);
        cameraCard=findViewById(R.id.sim_btn_camera);
        cameraCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is checked first, because the capture writes into a
                // MediaStore row. Without it the tap only requests permission.
                if(!PermissionActivity.isPermissionGranted(hostContext,Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    new PermissionActivity().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, hostContext);
                }
                else {
                    if(PermissionActivity.isPermissionGranted(hostContext,Manifest.permission.CAMERA)) {
                        ContentValues values = new ContentValues();
                        // An empty MediaStore row supplies the output URI. The camera writes the
                        // full image there, and request 3 crops it from that URI.
                        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        startActivityForResult(intent, 3);
                    }
                    else{
                        // Without camera permission an explanation screen is opened instead.
                        // PermLay reads its context from a static field, so it is set before the
                        // start.
                        Intent intent =new Intent(hostContext, PermLay.class);
                        intent.putExtra("PermType",2);
                        intent.putExtra("PermDetail","لغرض  التقاط الصور الرجاء السماح للتطبيق الوصول الى الكاميرا");
                        PermLay.permContext =hostContext;
                        hostContext.startActivity(intent);
                    }
                }
            }
        });
        imageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

                // ACTION_OPEN_DOCUMENT through a chooser lets the user pick an image, and the
                // result comes back as request 4 for cropping.
                startActivityForResult(Intent.createChooser(intent, "اختر صورة"), 4);
            }
        });

        getDayInput=(EditText) findViewById(R.id.get_day);
        getMonthInput=findViewById(R.id.get_month);
        getYearInput=findViewById(R.id.get_year);

        brthDayInput=findViewById(R.id.brth_day);
        brthMonthInput=findViewById(R.id.brth_month);
        brthYearInput=findViewById(R.id.brth_year);
        brthCitySpinner=findViewById(R.id.brth_city);
        brthTownSpinner=findViewById(R.id.brth_town);
        birthCalendarButton=findViewById(R.id.btn_calener);
        issueCalendarButton=findViewById(R.id.btn_calener1);
        // operCostText is looked up a second time here with the same id, so it holds the same
        // view.
        operCostText =findViewById(R.id.txt_oper_amount);
        ActivityTracker.track(this);
        //--------------------------------------------------- BUTTONS -----------------------------------------------------------
        simScanButton=(ImageView)findViewById(R.id.btn_sim_num_scn) ;
        simScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanner result 111 goes into the SIM number field and 211 into the person number
                // field, through onActivityResult.
                openScanner( 111);
            }
        });
        cardScanButton=(ImageView) findViewById(R.id.btn_card_num_scn);
        cardScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanner( 211);
            }
        });

        numTypeSpinner = (EditSpinner) findViewById(R.id.sim_txt_num_type);
        persTypeSpinner = (EditSpinner) findViewById(R.id.sim_txt_pers_type);
        amountText= (TextView) findViewById(R.id.sim_txt_amount);
        progRadio= (RadioButton) findViewById(R.id.sim_rdo_prog);
        progRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Programmed mode prefills a fixed five-digit prefix and moves the cursor after it
                // with selection 5. The SIM scanner is disabled in this mode. The 15-character
                // rule in validateInput and the text watcher apply from here.
                simNoInput.setText("42103");
                simNoInput.setSelection(5);
                simScanButton.setEnabled(false);
            }
        });
        numberRadio= (RadioButton) findViewById(R.id.sim_rdo_number);
        numberRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching back to number mode clears the prefix and enables the scanner again.
                simNoInput.setText("");
                simScanButton.setEnabled(true);

            }
        });
        simTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Repeats the mapping in refreshOperationCode for the newly checked radio. For
                // example postpaid with number mode on carrier "1" gives "40". Then it recomputes
                // the cost label.
                if (checkedId==R.id.rdoPost){
                    if(serviceCode.equals("1"))
                        operationCode=numberRadio.isChecked() ? "40" :"41" ;
                    else if(serviceCode.equals("2"))
                        operationCode="111";
                    else if(serviceCode.equals("3"))
                        operationCode="115";
                    else if(serviceCode.equals("4"))
                        operationCode="119";
                }
                else  if (checkedId==R.id.rdoPre){
                    if(serviceCode.equals("1"))
                        operationCode=numberRadio.isChecked() ? "42" :"43" ;
                    else if(serviceCode.equals("2"))
                        operationCode="112";
                    else if(serviceCode.equals("3"))
                        operationCode="116";
                    else if(serviceCode.equals("4"))
                        operationCode="120";
                }
                updateOperCost(numTypeSpinner.getTag().toString());
            }
        });
        docNoInput =(EditText)findViewById(R.id.txt_sim_doc_no);
        persNumInput=(EditText) findViewById(R.id.sim_txt_pers_num);
        simNoInput= (EditText) findViewById(R.id.txt_sim_no);
        resetButton = (Button) findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset clears the form and then closes the screen, so the cleared state is never
                // seen.
                resetForm();
                docNoInput.requestFocus();
                finish();
            }
        });
        submitButton = (Button) findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once to block double submits. It is re-enabled on a failed check or
                // exception here, and by submitSim's listener on a failure reply or cancel.
                submitButton.setEnabled(false);
                try {
                    if(validateInput()) {
                        submitSim();

                    }
                    else
                        submitButton.setEnabled(true);
                } catch (Exception ex) {
                    submitButton.setEnabled(true);
                    Log.v("checkfail",ex.getMessage());
                    WebAPIAsync.showMessageDialog(hostContext, hostContext.getResources().getString(R.string.fail_proc), hostContext.getResources().getString(R.string.act_fail));
                }

            }
        });

        persFace1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A photo already present opens a preview. The bitmap and title are passed through
                // static fields on SIM_ImagePriview before the start. An empty slot opens the
                // gallery with mode 1.
                if (getImageBitmap(persFace1View) != null) {
                    SIM_ImagePriview.previewBitmap = getImageBitmap(persFace1View);
                    SIM_ImagePriview.titleText = hostContext.getResources().getString(R.string.sim_image_priview_title);
                    Intent intent = new Intent(hostContext, SIM_ImagePriview.class);
                    hostContext.startActivity(intent);
                }else
                openGallery(1 );
            }
        });

        persFace2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same preview-or-gallery choice for the second slot, using gallery mode 7.
                if (getImageBitmap(persFace2View) != null) {
                    SIM_ImagePriview.previewBitmap = getImageBitmap(persFace2View);
                    SIM_ImagePriview.titleText = hostContext.getResources().getString(R.string.sim_image_priview_title);
                    Intent intent = new Intent(hostContext, SIM_ImagePriview.class);
                    hostContext.startActivity(intent);
                }else
                openGallery(7 );
            }
        });

        contImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same preview-or-gallery choice for the third slot, using gallery mode 3.
                if (getImageBitmap(contImageView) != null) {
                    SIM_ImagePriview.previewBitmap = getImageBitmap(contImageView);
                    SIM_ImagePriview.titleText = hostContext.getResources().getString(R.string.sim_image_priview_title);
                    Intent intent = new Intent(hostContext, SIM_ImagePriview.class);
                    hostContext.startActivity(intent);
                }else
                    openGallery(3 );
            }
        });
        simNoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text is skipped, so clearing the field does nothing here.
                if(charSequence==null || charSequence.equals("") || charSequence.length()==0)
                    return;
                // In programmed mode input is cut to 15 characters, for example a 16-character
                // paste keeps the first 15. The setText call fires this watcher again, but the new
                // length is 15, so the cut does not repeat.
                if(progRadio.isChecked() && charSequence.toString().length()>15)
                {
                    String newStr=charSequence.toString().substring(0,15);
                    simNoInput.setText(newStr);
                    simNoInput.setSelection(newStr.length());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        docNoInput.requestFocus();
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The DatePicker month is zero-based, like Calendar.MONTH, so it is stored
                // unchanged. The "MM" format then prints it one-based, so month 2 becomes "03".
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                fillCurrentDate();
            }

        };
        birthCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // The flag must be set before the dialog opens, because the shared listener reads
                 // it only when a date is chosen.
                 pickingBirthDate=true;
                new DatePickerDialog(hostContext,R.style.themepicker, date, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        issueCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag sends the chosen date to the issue-date fields.
                pickingBirthDate=false;
                new DatePickerDialog(hostContext, R.style.themepicker,date, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        setupProvinceSpinner();
        setupCompanySpinner();
        setupNumTypeSpinner();
        resetForm();
        // Stores a listener on Sim_Client_Info. A client selected there writes its result string
        // into the SIM number field of this screen.
        Sim_Client_Info.setClientListener(new Sim_Client_Info.ClientSelectionListener() {
            @Override
            public void onClientSelected(String result) {
                simNoInput.setText(result);
            }
        });

    }

    /**
     * Maps the selected carrier label to serviceCode and the two static list keys, then rebuilds
     * the number-type list and the operation code. Android normally reports the spinner's first
     * item once after layout, so this also runs after onCreate's resetForm and replaces the
     * serviceCode "1" that resetForm set.
     */
    public void setupCompanySpinner() {
        companySpinner.setTag("");
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                switch (item) {
                    case "يمن موبايل":
                        // The postpaid/prepaid group is shown only for carrier "1". The other
                        // carriers hide it, but their codes still follow whichever radio stays
                        // checked.
                        ymGroup.setVisibility(View.VISIBLE);
                        serviceCode = "1";
                        numTypeKey = "NEWNUMTYPE";
                        numTypeCostKey ="NEWNUMTYPECOST";
                        break;
                    case "يو":
                        numTypeKey = "NEWNUMTYPE2";
                        numTypeCostKey ="NEWNUMTYPECOST2";
                        ymGroup.setVisibility(View.GONE);
                        serviceCode = "2";
                        break;
                    case "سبأفون":
                        ymGroup.setVisibility(View.GONE);
                        serviceCode = "3";
                        numTypeKey = "NEWNUMTYPE3";
                        numTypeCostKey = "NEWNUMTYPECOST3";
                        break;
                    case "واي":
                        ymGroup.setVisibility(View.GONE);
                        serviceCode = "4";
                        numTypeKey = "NEWNUMTYPE4";
                        numTypeCostKey = "NEWNUMTYPECOST4";
                        break;

                    default:
                        // An unmatched label leaves serviceCode, the keys and the lists unchanged,
                        // and skips the rebuild.
                        return;
                }
                // Rebuilding the list resets the type to "1" and the amount to "0" before
                // refreshOperationCode recomputes the cost label.
                setupNumTypeSpinner();
                refreshOperationCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

}
