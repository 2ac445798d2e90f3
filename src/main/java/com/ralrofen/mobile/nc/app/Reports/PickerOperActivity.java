/*
 * Collects operation-report filters and passes them to a static OperSearchListener: service
 * number, transaction, status, kind and a user name. The transaction list shrinks to kind "1" when
 * the static transactionFilter equals "Payment". The user is picked in the UsersList activity,
 * whose UserSelectListener is registered in onCreate and writes the chosen id back into a
 * read-only field. Spinner selections live in the spinners' view tags, and the search button reads
 * them.
 */
package com.ralrofen.mobile.nc.app.Reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrofen.mobile.nc.app.EditSpinner;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.sim_store.UsersList;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import java.util.List;

import app.util.NcDatabaseHelper;
import app.util.ResultCallback2;
import app.util.SessionManager;
import app.util.SpinnerItem;
import app.util.WebServiceClient;

import listeners.UserSelectListener;
import listeners.OperSearchListener;

public class PickerOperActivity extends Activity {
    private Context context;
    private static OperSearchListener listener;
    private RadioButton depositButton;
    private RadioButton deductionButton;
    private RadioButton allButton;
    private EditSpinner transactionSpinner;
    private EditSpinner statusSpinner;
    private EditText servNoField;
    private TextView userNameField;
    private Button searchButton;
    private String transactionKind = "";
    /**
     * Static, so the caller sets it before launch; initSpinners reads it only once, during
     * onCreate.
     */
    public static String transactionFilter = "";
    private String selectedUser = "";
    public static boolean visible;

    public static void setListener(OperSearchListener listener) {
        PickerOperActivity.listener = listener;
    }

    /**
     * The text of the user field is passed in both of the last two positions of onSearch.
     */
    private void deliverResult(boolean b, String transCode, String statusCode, String transType) {
        listener.onSearch(b, servNoField.getText().toString(), transCode, statusCode, transType, userNameField.getText().toString(), userNameField.getText().toString());
        finish();
    }

    /**
     * The tags hold the selected item id, or an empty string when nothing is chosen. If loading
     * fails, both tags are reset to empty so the search button still has strings to read, and a
     * short toast is shown.
     */
    private void initSpinners() {
        try {
            NcDatabaseHelper db = WebServiceClient.repository;
            List<SpinnerItem> statusList = db.getListItemsWithCategory("TRANSACTIONSTATUS");
            WebServiceClient.database.fillSpinner(statusSpinner, statusList, context);
            statusSpinner.setTag("");
            statusSpinner.setEditable(false);

            statusSpinner.setSelectionCallback(new ResultCallback2() {
                @Override
                public void accept(Object result) {
                    if (result != null) {
                        SpinnerItem item = (SpinnerItem) result;
                        String value = item.getId();
                        statusSpinner.setTag(value);
                    } else {
                        statusSpinner.setTag("");
                    }
                }
            });

            transactionSpinner.setEditable(false);
            transactionSpinner.setTag("");

            List<SpinnerItem> transactionList;

            if (transactionFilter.equals("Payment"))
                transactionList = db.getTransactionListByKind("1");
            else
                transactionList = db.getTransactionList();
            WebServiceClient.database.fillSpinner(transactionSpinner, transactionList, context);

            transactionSpinner.setSelectionCallback(new ResultCallback2() {
                @Override
                public void accept(Object result) {
                    if (result != null) {
                        SpinnerItem item = (SpinnerItem) result;
                        String value = item.getId();
                        transactionSpinner.setTag(value);
                    } else {
                        transactionSpinner.setTag("");
                    }
                }
            });
            transactionSpinner.setTag("");

        } catch (Exception ex) {
            statusSpinner.setTag("");
            transactionSpinner.setTag("");
            Toast.makeText(context, "يتم تحديث البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void openUsersList() {
        Intent intent = new Intent(context, UsersList.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back reports a search with the flag false and empty codes rather than calling onCancel.
        deliverResult(false, "", "", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker_oper);
        context = this;
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        depositButton = findViewById(R.id.rdo_deposit);
        deductionButton = findViewById(R.id.rdo_deduction);
        allButton = findViewById(R.id.rdo_all);
        servNoField = findViewById(R.id.txt_servno);
        depositButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionKind = "1";
            }
        });
        deductionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionKind = "2";
            }
        });
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionKind = "";
            }
        });
        Button b_search = findViewById(R.id.btn_setdate);
        b_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliverResult(true, transactionSpinner.getTag().toString(), statusSpinner.getTag().toString(), transactionKind);
            }
        });

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                finish();
            }
        });
        transactionSpinner = findViewById(R.id.spnr_transaction);
        statusSpinner = findViewById(R.id.spnr_trans_status);
        initSpinners();

        Button reset_button = (Button) findViewById(R.id.btn_reset);
        reset_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the key listener saved in the tag, making the field editable again.
                userNameField.setKeyListener((KeyListener) userNameField.getTag());
                userNameField.setText("");
                selectedUser = "";
            }
        });

        searchButton = findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so the list can't be opened twice; the selection callback turns it back
                // on.
                searchButton.setEnabled(false);
                openUsersList();
            }
        });

        userNameField = findViewById(R.id.lbl_user_name);
        // keep the original key listener so reset can make the field editable again
        userNameField.setTag(userNameField.getKeyListener());
        userNameField.setKeyListener(null);

        userNameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUsersList();
            }
        });

        // Registered on each onCreate, so the newest instance of this screen receives the
        // selection.
        UsersList.setListener(new UserSelectListener() {
            @Override
            public void onUserSelected(String userId, String userName) {
                userNameField.setText(userId);
                selectedUser = userId;
                searchButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing balance is treated as an expired session and triggers a logout.
        if (WebAPIAsync.balance == null) {
            SessionManager.logout(context);
        }
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Static visibility flag kept in step with onStart and onStop.
        visible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
    }
}
