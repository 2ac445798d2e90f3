package com.ralrofen.mobile.nc.app.wifi_service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;

import org.json.JSONObject;

/**This Class Uses to add a speacial category in a speacial wifi network.
 */
public class Add_Cat_Activity extends AppCompatActivity {
    /** The EditTexts to enter the category fields*/
    EditText catNameInput, catPriceInput, unitNumInput, addAmountInput, catDescInput;
    /** The add, reset and new buttons*/
    Button addButton, resetButton, newButton;
    /**The variable to set the category state */
    private String catState;
    /** The Spinner to set the category state */
    private Spinner stateSpinner;
    /** The loading dialog shown while waiting for the server */
    private ProgressDialog progressDialog;
    /** The operation type sent with the request */
    String operationType = "1";
    /** The variable to set the category Id */
    public static String catId;
    /** The variable to set the category Name */
    public static String catName;
    /** The variable to set the category Price */
    public static String catPrice;
    /** The variable to do set the category Description */
    public static String catDesc;
    /** The variable to set the category Cabinet */
    public static String catCabinet;
    /** The variable to set the button text */
    public static String buttonText;
    /** The variable to set the category Unit */

    public static String catUnit;
    /**
     * These fields are static, so their values outlive this activity and are shared with the next
     * instance.
     */
    public static String titleText;

    /** Whether an existing category is being updated*/
    public static boolean updateState;
    private static String networkId;

    /**Sets up a Spinner to work with a Category State */
    private void setupStateSpinner() {
        stateSpinner.setTag("");
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The state is chosen by the item's label text. The first label, and any label not
                // listed, gives "1"; the second label gives "2".
                switch (parent.getItemAtPosition(position).toString()) {

                    case "فئة مفعلة":
                    default:
                        catState = "1";
                        break;
                    case "فئة غير مفعلة":
                        catState = "2";
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // With no selection, the state falls back to "1", as in the default case.
                catState = "1";
            }
        });
    }
    /**Reset the input controls to its Empty Value */
    private void resetForm() {
        catNameInput.setText("");
        catPriceInput.setText("");
        unitNumInput.setText("");
        addAmountInput.setText("");
        catDescInput.setText("");
        addButton.setText("");
        stateSpinner.setTag("");
        // Setting operationType back to "1" and updateState to false makes the next click build
        // the add payload.
        operationType = "1";
        addButton.setText("اضافة فئة");
        titleView.setText("اضافة فئة جديدة");
        updateState = false;
    }

     TextView titleView;
    private Toolbar toolbar;
    Context context;
    /**
    * This Method to show Loading Dialog till the waiting completed to get the response
     * from the API Server.
     * @param msg the title of the loading dialog
    */
    private void showProgress(String msg) {
        // The dialog theme id is kept as a string resource and parsed to an int, so that resource
        // must hold a plain integer.
        progressDialog = new ProgressDialog(context, Integer.parseInt(context.getResources().getString(R.string.act_dialog_style)));
        progressDialog.setTitle(msg);
        progressDialog.setMessage(context.getResources().getString(R.string.act_waiting_id));
        // Not cancelable, so the dialog stays up until hideProgress runs from onResult.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /** This Method Uses to hide LoadingDialog  when the response return from the API Server*/
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Validating all fields are set correctly
     *
     * @return boolean
     */
    private boolean validateInputs() {
        boolean isValidated = false;
        // The name must not be empty. The price must not be empty or exactly "0". Text such as
        // "00" or "0.0" passes this check.
        if (catNameInput.getText().toString().length() == 0 || catNameInput.getText().toString().equals("")) {
            WebAPIAsync.showMessageDialog(context, "اسم الفئة غير صحيح الرجاء التأكد من تعبئة الحقل!", context.getResources().getString(R.string.act_error));
            catNameInput.requestFocus();
        } else if (catPriceInput.getText().toString().length() == 0 || catPriceInput.getText().toString().equals("")
                || catPriceInput.getText().toString().equals("0")) {
            WebAPIAsync.showMessageDialog(context, "سعر الفئة غير صحيح الرجاء التأكد من ادخال سعر للفئة !", context.getResources().getString(R.string.act_error));
            catPriceInput.requestFocus();
        } else {
            isValidated = true;
        }
        return isValidated;
    }
    /**
     * SendRequest to the API Server and waiting for its response
     */
    private void sendRequest(String cryptString, String opr) {
        //show the Loading Dialog
        showProgress(context.getResources().getString(R.string.act_sending_id));
        try {
            //create Object(T) from the model
            JSONObject TModel = new JSONObject();
            // Only the two token fields are encrypted with decryptKey; the user id and app id are
            // sent as they are.
            TModel.put("UserID", WebAPIAsync.oid);
            TModel.put("UserToken", Crypto.encrypt(cryptString, WebAPIAsync.decryptKey));
            TModel.put("OperationToken", Crypto.encrypt(opr, WebAPIAsync.decryptKey));
            TModel.put("AppId", WebAPIAsync.defaultIndex);
            // create a main Object(Mn)
            JSONObject Mn = new JSONObject();
            Mn.put("model", TModel);
            //create an Array to post it to WebService
            String[] data = new String[2];
            // WebSet receives the operation name first and the JSON body second.
            data[0] = "DoRequestOperation";
            data[1] = Mn.toString();
            try {
                // Starting the WebSet
                WebSet postMessage = new WebSet(context, new WebSetListener() {
                    @Override
                    public void onStart(String result) {

                    }
                    @Override
                    public void onResult(String result, String response) {
                        //parse the return values with the pre-defined parser
                        hideProgress();
                        // The response is split on the same separator used to build the request.
                        // Field 0 is the status. On OK or HOLD, a non-empty field 2 causes field 3
                        // to be shown. On ERROR, field 2 is shown. Any other status is only
                        // logged.
                        String[] parsedData = response.split(context.getResources().getString(R.string.smstext_parser));
                        //if the return values is OK or HOLD
                        if (parsedData[0].toUpperCase().equals("OK") || parsedData[0].toUpperCase().equals("HOLD")) {
                            //If the return message is set
                            //to show message from the API Server
                            if ((parsedData[2].equals("") && parsedData[2].length() == 0) == false) {
                                WebAPIAsync.showMessageDialog(context, parsedData[3], context.getResources().getString(R.string.act_warning));
                            }
                        }
                        //if the return values is ERROR
                        else if (parsedData[0].toUpperCase().equals("ERROR")) {

                            WebAPIAsync.showMessageDialog(context, parsedData[2], context.getResources().getString(R.string.act_error));
                        }
                        else {
                            Log.v("Erroor",response);
                        }
                    }
                    @Override
                        public void onCancel() {
                        }
                    });
                    //Executing the request and get the response from the API server
                    postMessage.execute(data);
            } catch (Exception e) {
                e.printStackTrace();
                //Show Messagebox for the exeption
                WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            //Show Messagebox for the exeption
            WebAPIAsync.showMessageDialog(context, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_cat_activity);
         titleView= (TextView) findViewById(R.id.title_text);

        context =this;
        // titleText is a static field set before this activity starts; it is not read from the
        // intent.
        titleView.setText(titleText);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        resetButton = (Button) findViewById(R.id.btn_reset);

        catNameInput = (EditText) findViewById(R.id.cat_name);
        catPriceInput = (EditText) findViewById(R.id.cat_pric);
        unitNumInput = (EditText) findViewById(R.id.unit_num);
        addAmountInput = (EditText) findViewById(R.id.add_amount);
        catDescInput = (EditText) findViewById(R.id.cat_dscrib);
        addButton = (Button) findViewById(R.id.btn_add_cat);
        stateSpinner = (Spinner) findViewById(R.id.cat_state);
        newButton = (Button) findViewById(R.id.btn_New);
        // The starting intent must carry extras holding "NWId" and "UpdateState"; the rest are
        // read only in update mode.
        Bundle b1 = getIntent().getExtras();
        networkId = b1.getString("NWId");
        updateState = b1.getBoolean("UpdateState");
        if (updateState) {
            networkId = b1.getString("NWId");
            catName = b1.getString("Cat_Name");
            catId = b1.getString("Cat_id");
            catPrice = b1.getString("Cat_price");
            catDesc = b1.getString("Cat_Desc");
            catCabinet = b1.getString("Cat_Cab");
            buttonText = b1.getString("btnTxt");
            catUnit = b1.getString("Cat_Unit");
            addButton.setText(buttonText);
            // In update mode the operation type comes from the caller; in add mode it stays "1".
            operationType = b1.getString("oprType");
            catNameInput.setText(catName);
            catPriceInput.setText(catPrice);
            catDescInput.setText(catDesc);
            // Cat_Unit fills the add-amount field and Cat_Cab fills the unit-number field.
            addAmountInput.setText(catUnit);
            unitNumInput.setText(catCabinet);

        }

                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String cToken;
                        String cOption;
                        String Token;
                        String Opt;
                        String Parser = context.getResources().getString(R.string.smstext_parser);
                        // Only add mode runs validateInputs; update mode sends the fields as they
                        // are.
                        if (updateState == false) {
                            if (validateInputs() != true) {
                                return;
                            }
                            // The token is four fields joined by the smstext_parser separator, in
                            // this order: tokenKey, timestamp, the fixed operation name
                            // MANAGEWIFICAT, and device info. It is encrypted in sendRequest, so
                            // the server reads the fields by position.
                            cToken = WebAPIAsync.tokenKey + Parser + WebAPIAsync.touchTimestamp() + Parser + "MANAGEWIFICAT" + Parser + Crypto.getDeviceInfo(context);
                            // The add payload has eight fields: operation type, network, name,
                            // price, unit number, add amount, a fixed state of "1", and
                            // description. It carries no category id, and the spinner's catState
                            // is not used here.
                            cOption = operationType + Parser + networkId +
                                    Parser + catNameInput.getText().toString().trim() +
                                    Parser + catPriceInput.getText().toString().trim() +
                                    Parser + unitNumInput.getText().toString().trim() +
                                    Parser + addAmountInput.getText().toString().trim() +
                                    Parser + "1" + Parser +
                                    catDescInput.getText().toString().trim();

                            Token = cToken;
                            Opt = cOption;
                            }
                        else {
                            cToken= WebAPIAsync.tokenKey + Parser + WebAPIAsync.touchTimestamp() + Parser + "MANAGEWIFICAT" + Parser + Crypto.getDeviceInfo(context);
                            // The update payload has nine fields. The category id follows the
                            // network id, and catState takes the place of the fixed "1". Keep this
                            // order in step with the add payload above.
                            cOption = operationType + Parser + networkId +Parser
                                    + catId + Parser
                                    + catNameInput.getText().toString().trim() + Parser
                                                + catPriceInput.getText().toString().trim() + Parser
                                                + unitNumInput.getText().toString().trim() + Parser
                                                + addAmountInput.getText().toString().trim() + Parser
                                                + catState + Parser
                                                + catDescInput.getText().toString().trim();

                                   Token=cToken;
                                   Opt=cOption;
                        }
                        sendRequest(Token, Opt);
                    }
                });
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catNameInput.setFocusable(true);
                resetForm();
            }
        });
        setupStateSpinner();
       ImageButton home = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
         home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Resetting before finish clears the static updateState, so it does not carry over
               // to a later instance.
               resetForm();
               finish();
            }
        });

    }

}
