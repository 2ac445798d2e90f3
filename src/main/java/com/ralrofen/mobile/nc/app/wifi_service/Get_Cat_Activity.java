/*
 * Shows the categories of one network in a searchable, pull-to-refresh list and lets the user add
 * stock to, edit or delete a category. A request is built from static session values in
 * WebAPIAsync, encrypted and sent through WebSet. The text reply is split into rows and turned
 * into NetworkItem entries for a NetworkAdapter. Tapping an item copies its fields into static
 * category fields, and a later click opens an action sheet whose choice starts another screen or a
 * confirmed delete request. initViews must run after construction, with networkId and screenTitle
 * already set, because it creates the list and starts the first load.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrofen.mobile.nc.app.ActionSheet;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;


import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import java.util.ArrayList;

import org.json.JSONObject;

import app.util.AppHelper;
import app.util.WebServiceClient;

public class Get_Cat_Activity extends LinearLayout implements ActionSheet.ActionSheetListener {
    public View rootView;
    Context context;
    /**
     * Parsed rows from the last list reply, filled by parseRows and read by rowsHandler. Each row
     * is the split field array, not a fixed six-element array.
     */
    private String[][] rows;
    /**
     * Copy of the row being processed; once rowsHandler finishes it holds the last row of the
     * reply, and actionClickListener reads it.
     */
    private String[] currentRow;
    private AppHelper themeStyle;
    private ActionSheet actionSheet;
    private boolean actionSheetShowing = false;
    private RecyclerView recyclerView;
    private ArrayList<NetworkItem> items;
    private NetworkAdapter adapter;
    /**
     * Type tag passed unchanged into every NetworkItem this view builds.
     */
    private static String itemType = "1";
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Static, so these values are shared by every instance; networkId and screenTitle must be
     * assigned before initViews, and networkId is sent in each request.
     */
    static String selectedId, networkId, screenTitle;
    /**
     * Filled by onItemClick from the tapped item and read by the edit, stock and delete actions,
     * so they describe the most recently tapped item.
     */
    static String categoryId, categoryPrice, categoryDesc, categoryName, categoryCab, categoryUnit;
    private String[] selectedRow = null;
    ProgressDialog progressDialog;
    private SearchView searchView;
    TextView titleView;

    /**
     * Runs on the thread that created the view and turns rows into list items. A new adapter and
     * layout manager are attached on every pass.
     */
    @SuppressLint("HandlerLeak")
    private final Handler rowsHandler = new Handler() {

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void handleMessage(Message msg) {
            // A null or empty rows leaves the list as it is, but the keyboard is still hidden
            // below.
            if (rows != null) {
                try {
                    if (rows.length > 0) {
                        for (String[] row2 : rows) {
                            String[] row3 = row2;
                            // Copy each field into currentRow so it stays usable after rows is
                            // replaced by a later parse.
                            currentRow = new String[row3.length];
                            int column = 0;
                            for (String v : row3) {
                                currentRow[column] = v;
                                column++;
                            }
                            // Indexes up to 6 are read, so each row needs at least seven fields; a
                            // shorter row throws and is reported by the catch below. New items are
                            // appended, so callers clear items before reloading.
                            items.add(new NetworkItem(row2[1], "( " + row2[0] + " )", "\u0633\u0639\u0631 \u0627\u0644\u0641\u0626\u0629 :  " + row2[2] + " \u0631\u064a\u0627\u0644 ", row2[3], "-" + row2[6], row2[4], 0, false, itemType));
                        }

                        adapter = new NetworkAdapter(context, items, itemClickListener);
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        recyclerView.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    // Any parsing failure, such as a missing field, is shown as a long toast
                    // instead of ending the handler.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // The cast requires the hosting context to be an Activity.
            WebAPIAsync.hideKeyboard((Activity) context);
        }
    };
    View.OnClickListener itemClickListener;
    /**
     * Copies the first seven fields of currentRow into selectedRow and opens the action sheet,
     * whose choices are resolved in onActionSelected.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedId = currentRow[0];
            selectedRow = new String[currentRow.length];
            selectedRow[0] = currentRow[0];// id
            selectedRow[1] = currentRow[1];
            selectedRow[2] = currentRow[2];//price
            selectedRow[3] = currentRow[3];
            selectedRow[4] = currentRow[4];
            selectedRow[5] = currentRow[5];
            selectedRow[6] = currentRow[6];
            showActionSheet(buildActionLabels(selectedRow[1]));
        }
    };


    /**
     * Inflated from XML; only attaches the layout, and initViews does the wiring.
     */
    public Get_Cat_Activity(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with a null parent means the root's layout params are not applied before
        // addView.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.card_payment_activity, null);
        addView(rootView);
    }

    /**
     * Label order must match the indexes handled in onActionSelected: 0 stock, 1 edit, 2 delete.
     */
    private String[] buildActionLabels(String value) {
        return new String[]{context.getResources().getString(R.string.act_add_card_storage), context.getResources().getString(R.string.txt_update_cat), context.getResources().getString(R.string.txt_delet_cat),};
    }

    /**
     * Empties the list and notifies the adapter first, so stale rows vanish before the new reply
     * appends items. Used by pull-to-refresh.
     */
    private void reloadItems() {
        items.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        loadCategories();
    }

    /**
     * Requests the category list (operation "0") for networkId.
     */
    private void loadCategories() {
        // Created on the calling thread, so the posted runnable builds and sends the request on
        // that thread, not on the worker.
        Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String splitKey = context.getResources().getString(R.string.smstext_parser);
                        // Session token fields joined by the parser separator: token key,
                        // timestamp, the operation name and device info.
                        String userToken = WebAPIAsync.tokenKey + splitKey + WebAPIAsync.touchTimestamp() + splitKey + "MANAGEWIFICAT" + splitKey + Crypto.getDeviceInfo(context);
                        // Operation code and target network, for example "0" + separator +
                        // networkId for a list request.
                        String operationToken = "0" + splitKey + networkId;
                        sendRequest("0", userToken, operationToken);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends one operation and routes the reply by requestType: "0" parses the list, "2" and "3"
     * reload the list. Both tokens are encrypted with WebAPIAsync.decryptKey before sending.
     */
    private void sendRequest(final String requestType, String userTokenParm, String operationToken) {
        try {
            String[] parms = new String[2];
            JSONObject userModel = new JSONObject();
            userModel.put("UserID", WebAPIAsync.oid);
            userModel.put("UserToken", Crypto.encrypt(userTokenParm, WebAPIAsync.decryptKey));
            userModel.put("OperationToken", Crypto.encrypt(operationToken, WebAPIAsync.decryptKey));
            userModel.put("AppId", WebAPIAsync.defaultIndex);

            JSONObject model = new JSONObject();
            model.put("model", userModel);
            // First parameter names the remote operation and second carries the JSON body
            // {"model": {...}}.
            parms[0] = "DoRequestOperation";
            parms[1] = model.toString();
            try {
                new WebSet(context, new WebSetListener() {
                    @Override
                    public void onResult(String tag, String data) {
                        dismissProgress();
                        // Reply fields use the same separator as the request tokens: status at
                        // index 0, payload or error text at index 2.
                        String[] response = data.split(context.getResources().getString(R.string.smstext_parser));
                        // Stops the refresh spinner for every reply, so swipeRefresh must already
                        // be set by initViews.
                        swipeRefresh.setRefreshing(false);
                        // Receiving the response after posting
                        if (response[0].toUpperCase().equals("OK") || response[0].toUpperCase().equals("HOLD")) {
                            switch (requestType) {
                                case "0":
                                    // An empty payload means no categories exist, so a warning
                                    // dialog is shown and the list stays empty.
                                    if (response[2].equals("") && response[2].length() == 0) {
                                        WebAPIAsync.showMessageDialog(context, "\u0644\u0645 \u064a\u062a\u0645 \u0627\u0636\u0627\u0641\u0629 \u0627\u064a \u0641\u0626\u0629  \u0627\u0644\u0649 \u0627\u0644\u0634\u0628\u0643\u0629 \u0627\u0644\u0631\u062c\u0627\u0621 \u0625\u0636\u0627\u0641\u0629 \u0641\u0626\u0629 \u062c\u062f\u064a\u062f\u0629 \u0627\u0648 \u0627\u0644\u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0645\u062f\u064a\u0631 \u0627\u0644\u0646\u0638\u0627\u0645  ", context.getResources().getString(R.string.act_warning));
                                    } else {
                                        parseRows(response[2]);
                                    }
                                    break;
                                // After a successful change the list is cleared and fetched again
                                // so it reflects the server state.
                                case "2":
                                case "3":
                                    items.clear();
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                    loadCategories();
                                    break;
                            }
                        } else if (response[0].toUpperCase().equals("ERROR")) {
                            WebAPIAsync.showMessageDialog(context, response[2], context.getResources().getString(R.string.act_error));
                        }
                    }

                    @Override
                    public void onStart(String tag) {
                    }

                    @Override
                    public void onCancel() {
                    }
                }).execute(parms);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
            }
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Opens Add_Cat_Activity in update mode with the tapped category's values. titleText is static
     * and set before starting, so the new screen can read it on creation.
     */
    private void openEditActivity() {
        Intent intent = new Intent(context, Add_Cat_Activity.class);
        Add_Cat_Activity.titleText = "\u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0644\u0640  " + categoryName;
        intent.putExtra("NWId", networkId);
        intent.putExtra("Cat_Name", categoryName);
        intent.putExtra("Cat_id", categoryId);
        // Removes the currency text so only the number is passed as the price.
        intent.putExtra("Cat_price", categoryPrice.replace("\u0631\u064a\u0627\u0644", ""));
        intent.putExtra("Cat_Desc", categoryDesc);
        intent.putExtra("Cat_Unit", categoryUnit);
        intent.putExtra("Cat_Cab", categoryCab);
        intent.putExtra("UpdateState", true);
        intent.putExtra("btnTxt", "\u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a");
        intent.putExtra("oprType", "2");
        context.startActivity(intent);
    }

    /*Ask about deleting item*/
    private void confirmDelete() {

        // The listener is registered before the dialog is shown; only a positive answer deletes,
        // and it uses categoryId as it is when the answer arrives.
        DialogHelper.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean result) {
                if (result) {
                    deleteCategory(categoryId);
                }
            }
        });
        DialogHelper.showDialog(context, context.getResources().getString(R.string.act_delet_cat_alert) + context.getResources().getString(R.string.act_qMark), context.getResources().getString(R.string.act_warning), context.getResources().getString(R.string.act_yes), context.getResources().getString(R.string.act_no));

    }

    /**
     * Splits the payload into rows on a handler bound to the calling thread, after a short sleep
     * on a worker thread, then signals rowsHandler.
     */
    @SuppressLint("HandlerLeak")
    private void parseRows(final String data) {

        final Handler handler = new Handler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void handleMessage(Message msg) {

                // Cleared first, so an empty payload leaves rows null and rowsHandler is not
                // signalled.
                rows = null;
                if (!data.equals("")) {
                    String[] rowsData = data.split("::");
                    if (rowsData.length > 0) {
                        rows = new String[rowsData.length][6];
                        int i = 0;
                        for (String rowData : rowsData) {
                            // Rows are split on "!!"; String.split drops trailing empty strings,
                            // so "!!0" is appended to keep them. For example "a!!b!!" alone gives
                            // two fields, but "a!!b!!!!0" gives four: "a", "b", "" and "0".
                            String[] row = (rowData + "!!0").split("!!");
                            rows[i] = row;
                            i++;
                        }
                        // rowsHandler builds the items from rows on its own thread.
                        rowsHandler.sendEmptyMessage(0);
                    }
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }
    /**
     * Each call creates a new dialog; the cancel button only closes it and does not stop the
     * pending request.
     */
    private void showProgress() {
        // The dialog theme comes from a string resource that must hold an integer, or parseInt
        // throws.
        int dialogStyle = Integer.parseInt(context.getResources().getString(R.string.act_dialog_style));
        progressDialog = new ProgressDialog(context, dialogStyle);
        progressDialog.setTitle(context.getResources().getString(R.string.act_sending_id));
        progressDialog.setMessage(context.getResources().getString(R.string.act_waiting_id));
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Null-checked because replies to a pull-to-refresh arrive without showProgress having run.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    /**
     * Must run once after construction: it creates items, finds the views and starts the first
     * load, and sendRequest and the handlers rely on that setup.
     */
    protected void initViews() {

        themeStyle = WebServiceClient.database;

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        searchView = (SearchView) findViewById(R.id.search_v);
        // The list starts empty and rowsHandler appends to it; the adapter and onItemClick share
        // this same list.
        items = new ArrayList<>();

        titleView=(TextView)findViewById(R.id.Nw_title);
        titleView.setText(screenTitle);

        items.clear();
        showProgress();
        loadCategories();
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh_);
        // Pull-to-refresh reloads without a progress dialog; sendRequest stops the spinner when a
        // reply arrives.
        swipeRefresh.setOnRefreshListener(() -> reloadItems());
        // Each query change or submit is passed to the adapter's filter, and no filtering is done
        // before the first reply creates an adapter.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String argText) {
                if (adapter != null) {
                    adapter.getFilter().filter(argText);
                }
                return false;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new OnItemClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
            }

            @Override
            public void onItemClick(View view, int position) {
                // Recovers raw values by stripping the parentheses, price label, currency text and
                // dash of the same forms rowsHandler adds when building items.
                categoryId = items.get(position).getId().replace("(", "").replace(")", "").trim();
                categoryName = items.get(position).getName().trim();
                categoryPrice = items.get(position).getInfo1().trim().replace("\u0633\u0639\u0631 \u0627\u0644\u0641\u0626\u0629 :", "").replace("\u0631\u064a\u0627\u0644 ", "");
                categoryDesc = items.get(position).getInfo3().trim().replace("-", "");
                categoryCab = items.get(position).getInfo2().trim();
                categoryUnit = items.get(position).getInfo4().trim();
                // The tap only records the category; a later click on this view runs
                // actionClickListener, which opens the action sheet.
                view.setOnClickListener(actionClickListener);



            }
        }));

    }


    /*Show Action Sheet*/
    public void showActionSheet(String[] labels) {
        // The host context must be a Manage_Cat_Activity, since its fragment manager is taken
        // through a cast.
        actionSheetShowing = true;

        new ActionSheet();
        actionSheet = ActionSheet.createBuilder((Activity) context, ((Manage_Cat_Activity) context).getSupportFragmentManager())
                .setCancelButtonTitle(context.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(labels)
                .setCancelableOnTouchOutside(true)
                .setListener(this)
                .show();
    }

    /*open Read_From_Excle*/
    public void openStockActivity(String categoryName1, String categoryId1) {

        // TITLE is static and set before starting, so Read_From_Excle reads it when it opens; the
        // category id is sent under the "NWId" key.
        Intent intent = new Intent(context, Read_From_Excle.class);
        Read_From_Excle.TITLE = "\u0627\u0636\u0627\u0641\u0629 \u0645\u062e\u0632\u0648\u0646 \u0644\u0640 " + categoryName1;

        intent.putExtra("NWId", categoryId1);
        intent.putExtra("NWName", categoryName1);
        context.startActivity(intent);
    }

    /**
     * Sends a delete request (operation "3") for the given category in networkId; a successful
     * reply reloads the list through sendRequest.
     */
    public void deleteCategory(String categoryId) {
        showProgress();
        String splitKey = context.getResources().getString(R.string.smstext_parser);
        String userToken = WebAPIAsync.tokenKey + splitKey + WebAPIAsync.touchTimestamp() + splitKey + "MANAGEWIFICAT" + splitKey + Crypto.getDeviceInfo(context);
        // For example "3" + separator + networkId + separator + categoryId.
        String operationToken = "3" + splitKey + networkId + splitKey + categoryId;
        sendRequest("3", userToken, operationToken);
    }

    /*handle action Sheet element*/
    @Override
    public void onActionSelected(ActionSheet actionSheet, int selectedItemsIndex) {
        actionSheetShowing = false;
        // Indexes follow the label order from buildActionLabels; any other index does nothing.
        switch (selectedItemsIndex) {
            case 0:
                openStockActivity(categoryName, categoryId);
                break;
            case 1:
                openEditActivity();
                break;
            case 2:
                confirmDelete();
                break;
            default:
                break;
        }

    }

    /**
     * Clears the sheet state whether the sheet was cancelled or closed after a choice.
     */
    @Override
    public void onDismissed(ActionSheet actionSheet, boolean isCancel) {
        this.actionSheet = null;
        this.actionSheetShowing = false;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the RecyclerView into item tap and long-press callbacks with the child
     * view and its adapter position.
     */
    static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private OnItemClickListener listener;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {

            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // A click is reported only when the touch lies over a child and the detector
            // recognises a tap.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            // Never intercepts, so item views and scrolling still receive the touch.
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

    }
}
