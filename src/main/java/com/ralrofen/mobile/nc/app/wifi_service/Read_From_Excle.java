/*
 * Lets the user load a list of values from a spreadsheet or plain-text file chosen through a
 * system picker, shows them one per line in an editable text box, optionally pairs them with a
 * picked date, and posts them to a web operation. Spreadsheet import runs on a background thread
 * through excel.ExcelReader: its static lists are cleared before each read, and the non-empty cell
 * values are then appended to the static selectedValues on the UI thread. Text import reads lines
 * synchronously inside onActivityResult. Sending reads the text box itself, so any edits the user
 * makes there are what gets sent, and an accepted reply clears the screen through reset.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.WebServiceClient;
import app.util.PermissionActivity;

public class Read_From_Excle extends PermissionActivity {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * which picker returned.
     */
    private int REQUEST_EXCEL = 10000, requestCodeSpare = 20000, REQUEST_TEXT = 30000;
    /**
     * Receives the rows returned by the spreadsheet reader, but only after a read that collected
     * cell values; it is cleared and refilled each time.
     */
    private List<Map<Integer, Object>> excelRows = new ArrayList<>();
    public Context context;
    EditText excelText, dateField;
    Toolbar toolbar;
    Button resetButton, importTextButton, importExcelButton;
    public static final String TAG = Read_From_Excle.class.getSimpleName();
    static String TITLE;
    /**
     * Static, so the list is shared across instances and outlives this activity; each import
     * either clears it or replaces it before filling it.
     */
    static List<String> selectedValues = new ArrayList<>();
    String networkId, networkName;
    /**
     * Holds the chosen date, starting at the current time, and also seeds the picker so it reopens
     * on the last chosen day.
     */
    final Calendar calendar = Calendar.getInstance(Locale.ENGLISH);

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Month arrives zero-based from DatePicker, which matches Calendar, so it is stored
            // unchanged.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            updateDateField();
        }

    };

    private void updateDateField() {

        String myFormat = "yyyy-MM-dd";
        // The fixed English locale keeps the digits ASCII whatever the device locale is, because
        // this text is appended to the operation token in sendData.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);

        dateField.setText(sdf.format(calendar.getTime()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_excel_activity);
        context = this;
        initViews();
    }

    @SuppressLint("SetTextI18n")
    private void startImport(Uri uri) {
        // Clears earlier results and the reader's static lists first, because this read's values
        // are appended to them rather than replacing them.
        selectedValues.clear();
        excelText.setText("");
        excel.ExcelReader.rowList.clear();
        excel.ExcelReader.columnList.clear();
        excel.ExcelReader.cellValues.clear();

        // The read runs off the UI thread, and every view update it makes goes back through
        // runOnUiThread.
        new Thread(()->readExcelInBackground(uri)).start();
    }

    /**
     * Init views
     */
    private void initViews() {

        // The launching intent must carry extras; networkId later becomes the second field of the
        // operation token.
        Bundle b = getIntent().getExtras();
        networkId = b.getString("NWId");
        networkName = b.getString("NWName");

        excelText = findViewById(R.id.excelval);
        //actionbar stuff
        toolbar = findViewById(R.id.toolbar);

        ((ImageButton) toolbar.findViewById(R.id.action_bar_home)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar = findViewById(R.id.toolbar);
        TextView titleView = (TextView) findViewById(R.id.title_text);
        // The title is the static TITLE field, read once here.
        titleView.setText(TITLE);

        ImageButton pickDate = (ImageButton) findViewById(R.id.btn_calener);
        pickDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date currently held in calendar and reports back through
                // dateSetListener.
                new DatePickerDialog(context, R.style.themepicker, dateSetListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }

        });
        resetButton = (Button) findViewById(R.id.reset_btn);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        importTextButton = (Button) findViewById(R.id.import_txt_btn);
        importTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTextPicker();
            }
        });
        dateField = (EditText) findViewById(R.id.cat_Ex_date);
        importExcelButton = (Button) findViewById(R.id.import_excel_btn);
        importExcelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExcelPicker();
            }
        });

        Button send = (Button) findViewById(R.id.send_excel_btn);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData(selectedValues);
            }
        });
    }

    private void showImportingToast() {
        Toast.makeText(context, "\u0627\u062f\u0631\u0627\u062c \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a ...", Toast.LENGTH_SHORT).show();
    }

    private void showSuccessToast() {
        Toast.makeText(context, "\u062a\u0645 \u0627\u062f\u0631\u0627\u062c \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0628\u0646\u062c\u0627\u062d", Toast.LENGTH_SHORT).show();
    }

    private void showEmptyToast() {
        Toast.makeText(context, "\u0644\u0627 \u064a\u0648\u062c\u062f \u0628\u064a\u0627\u0646\u0627\u062a ", Toast.LENGTH_SHORT).show();
    }

    private void showValues() {
        // Turns the list's toString form into one value per line, so "[12.0, 34]" becomes
        // "12\n34". Every ".0" is removed, and any ", " inside a value also becomes a line break.
        excelText.setText(String.valueOf(selectedValues).replace("[", "").replace("]", "").replace(".0", "").replace(", ", "\n"));
    }

    private void readExcelInBackground(Uri uri) {
        Log.i(TAG, "doInBackground: Importing...");
        runOnUiThread(this::showImportingToast);
        // readExcel fills the static lists as well as returning rows, and success is judged from
        // cellValues rather than from the returned list.
        List<Map<Integer, Object>> rows = excel.ExcelReader.readExcel(context, uri, uri.getPath());
        Log.i(TAG, "onActivityResult:readExcelNew " + (rows != null ? rows.size() : ""));
        // The success toast appears only when at least one cell value was collected; otherwise the
        // empty toast is shown.
        if (excel.ExcelReader.cellValues != null && excel.ExcelReader.cellValues.size() > 0) {
            excelRows.clear();
            excelRows.addAll(rows);
            Log.i(TAG, "run: successfully imported");
            runOnUiThread(this::showSuccessToast);
        } else {
            runOnUiThread(this::showEmptyToast);
        }
        // Blank cells are dropped, and the rest are copied into a local list that the UI-thread
        // task then appends.
        List<String> found = new ArrayList<>();
        for (String item : excel.ExcelReader.cellValues) {
            if (!item.equals(""))
                found.add(item);
        }
        // selectedValues and the text box are changed only on the UI thread.
        runOnUiThread(() -> {
            selectedValues.addAll(found);
            showValues();
        });
    }

    private void openExcelPicker() {
        Intent intentExcel = new Intent(Intent.ACTION_GET_CONTENT);
        intentExcel.setType("*/*");
        intentExcel.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
        startActivityForResult(intentExcel, REQUEST_EXCEL);
    }

    private void openTextPicker() {
        Intent intentExcel = new Intent(Intent.ACTION_GET_CONTENT);
        intentExcel.setType("text/plain");
        startActivityForResult(intentExcel, REQUEST_TEXT);
    }

    private void sendData(List<String> responseList) {
        // The payload is the text box content, one entry per line, so manual edits are included;
        // an empty box yields one empty string.
        final String[] result = excelText.getText().toString().split("\n");
        WebServiceClient.showProgress(context);
        // This resource string separates the token fields and is also used to split the server
        // reply.
        final String parserString = context.getResources().getString(R.string.smstext_parser);

        // Joins the token key, timestamp, operation name and device info with the separator; the
        // result is encrypted below as UserToken.
        String tokenKey = WebAPIAsync.tokenKey
                + parserString
                + WebAPIAsync.touchTimestamp()
                + parserString
                + "MANAGEWIFICATCARDS"
                + parserString
                + Crypto.getDeviceInfo(context);
        // Operation fields are "1" and the network id, plus the date when one is set, for example
        // "1<sep>42<sep><date>"; with no date there are only two fields.
        String m_str = "1"
                + parserString
                + networkId;


        //Check Values
        m_str += !dateField.getText().toString().equals("") ? parserString + dateField.getText().toString() + "" : "";

        List<String> responseList1 = Arrays.asList(result);


        try {
            String OperationMethod = "DoRequestOperation";
            String oid = WebAPIAsync.oid;
            String oToken = Crypto.encrypt(tokenKey, WebAPIAsync.decryptKey);
            String OperationToken = Crypto.encrypt(m_str, WebAPIAsync.decryptKey);
            String APPId = WebAPIAsync.defaultIndex;
            // Each line from the text box becomes one element of the "Images" array.
            JSONArray images = new JSONArray(responseList1);

            JSONObject m = new JSONObject();
            m.put("UserID", oid);
            m.put("UserToken", oToken);
            m.put("OperationToken", OperationToken);
            m.put("AppId", APPId);
            m.put("Images", images);

            JSONObject fRes = new JSONObject();
            // The body is wrapped as {"model": {...}} and posted through WebSet to the
            // DoRequestOperation method.
            fRes.put("model", m);

            String body = fRes.toString();

            try {
                new WebSet(context, new WebSetListener() {
                    @Override
                    public void onResult(String input, String cipherInput) {
                        // The progress indicator shown before the request was built is dismissed
                        // on every reply.
                        WebServiceClient.dismissProgress();

                        // The deciphered reply is split on the separator: field 0 is the status,
                        // field 1 the result for OK or HOLD, and field 2 the message for ERROR.
                        String[] m_res_ = cipherInput.split(parserString);
                        if (m_res_[0].toUpperCase().equals("OK") || m_res_[0].toUpperCase().equals("HOLD")) {
                            //m_res_[1] table of operation adding successfully
                            if (m_res_[1].equals("") || m_res_[1].length() == 0) {
                                // An OK or HOLD reply with an empty second field stops here, with
                                // no dialog and no reset.
                                return;
                            } else
                                WebAPIAsync.showMessageDialog(context, "\u062a\u0645 \u0627\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628 \u0628\u0646\u062c\u0627\u062d ", context.getResources().getString(R.string.act_warning));

                                // Runs for OK or HOLD replies with a non-empty second field, after
                                // the success dialog, and clears the screen for the next batch.
                                reset();
                        } else if (m_res_[0].toUpperCase().equals("ERROR")) {
                            WebAPIAsync.showMessageDialog(context, m_res_[0] + m_res_[2], context.getResources().getString(R.string.act_error));
                        } else {
                            Log.v("Erroor", m_res_[0] + m_res_[1] + m_res_[2]);
                        }
                    }

                    @Override
                    public void onStart(String url) {

                    }

                    @Override
                    public void onCancel() {

                    }
                }).execute(OperationMethod, body);

            } catch (Exception ex) {
                // Failures while creating or starting the request show their message in a warning
                // dialog.
                ex.printStackTrace();
                WebAPIAsync.showMessageDialog(context, ex.getMessage(), context.getResources().getString(R.string.act_warning));
            }

        } catch (Exception ex) {
            // Covers JSON building and encryption failures before any request is made.
            ex.printStackTrace();
            WebAPIAsync.showMessageDialog(context, ex.getMessage(), context.getResources().getString(R.string.act_warning));
        }

    }

    /**
     * Reads each line of the chosen text file as one entry, empty lines included; on an
     * IOException it returns the lines read before the failure.
     */
    private List readTextFile(Uri uri) {
        // Also clears the shared list and the view, although onActivityResult then replaces
        // selectedValues with the returned list.
        selectedValues.clear();
        excelText.setText("");
        List responseData = new ArrayList();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(getContentResolver().openInputStream(uri)));

            // read until end of file
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                //process line
                responseData.add(mLine);
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseData;
    }

    /**
     * Re-enables both import buttons, restores their color, and clears the date, the text box and
     * the shared list; calendar keeps its last date, so the picker reopens there.
     */
    public void reset() {
        importTextButton.setEnabled(true);
        importExcelButton.setEnabled(true);
        importExcelButton.setBackgroundColor(getResources().getColor(R.color.appColor));
        importTextButton.setBackgroundColor(getResources().getColor(R.color.appColor));
        dateField.setText("");
        excelText.setText("");
        selectedValues.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only RESULT_OK replies are handled, so cancelled pickers change nothing.
            if (requestCode == REQUEST_EXCEL && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    Log.i(TAG, "onActivityResult: filePath\uff1a" + uri.getPath());
                    startImport(uri);
                }
            } else if (requestCode == REQUEST_TEXT && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // Replaces the static list with a new one built from the file's lines; unlike the
                // spreadsheet path, ".0" is not stripped when displaying.
                selectedValues = readTextFile(uri);
                excelText.setText(String.valueOf(selectedValues).replace("[", "").replace("]", "").replace(", ", "\n"));
            }
        } catch (Exception exp) {
            // Any exception here, such as absent result data, is only logged.
            Log.v("ExcelException", exp.getMessage());
        }
    }
}
