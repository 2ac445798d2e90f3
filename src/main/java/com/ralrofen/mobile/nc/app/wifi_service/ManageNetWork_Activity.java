/*
 * Shows the signed-in user's Wi-Fi networks as a searchable, pull-to-refresh list and offers
 * per-network actions through an action sheet. Hosted as a custom view, it must be given
 * `initViews` before use. That call starts `loadNetworks`, which sends an encrypted list request
 * through `sendOperation`. The reply's data field goes to `loadTable`, which splits it into the
 * shared `rows` array and signals `handler` to build `items` and a fresh adapter. Tapping a row
 * stores `selectedNetId` and `selectedNetName` and opens the sheet. Each sheet choice then reads
 * that selection to open categories, fetch a report or confirm a delete, and a successful delete
 * reloads the list.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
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
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util2.ConfirmListener;
import app.util2.DialogHelper;

import com.ralrofen.mobile.nc.app.ActionSheet;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.RepViewerActivity;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;
import com.ralrofen.mobile.nc.app.web.WebSet;
import com.ralrofen.mobile.nc.app.web.WebSetListener;

import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;


import java.util.ArrayList;

import org.json.JSONObject;

public class ManageNetWork_Activity extends LinearLayout implements ActionSheet.ActionSheetListener {
    public View contentView;


    private ActionSheet actionSheet;
    private boolean sheetOpen = false;
    /**
     * Passed as the last argument of every `NetworkItem` built in `handler`, so all loaded rows
     * start with the same status value.
     */
    private static String defaultStatus = "1";
    private SwipeRefreshLayout refreshLayout;
    Context context;
    private TableLayout tableView;
    private String[] cachedItems = null;
    private ArrayList<NetworkItem> items;
    private RecyclerView recyclerView;
    private NetworkAdapter adapter;
    private SearchView searchView;
    private NcDatabaseHelper lookup;
    /**
     * Parsed records from the most recent `loadTable` call, one string array per network.
     * `loadTable` writes it and `handler` reads it, and it is left null when the reply data is
     * empty.
     */
    private String[][] rows;
    /**
     * Holds a copy of the record currently being processed in `handler`, so after a load it keeps
     * the last record.
     */
    private String[] row;
    /**
     * Set by the row tap listener and read later by the action-sheet choices and the delete
     * confirmation, so every action applies to the last row tapped.
     */
    String selectedNetId;
    String selectedNetName;

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs this view. It runs only after `loadTable` has filled `rows`, and appends one
     * item per record to the list that `loadTable` just replaced.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.M)
        public void handleMessage(Message msg) {
            if (rows != null) {
                try {
                    if (rows.length > 0) {
                        for (String[] strings : rows) {
                            row = new String[strings.length];
                            int idx = 0;
                            for (String string : strings) {
                                row[idx] = string;
                                ++idx;
                            }

                            // Field 3 selects the province, and fields 3 and 4 together select the
                            // area. The record therefore needs at least five fields, or an index
                            // exception ends the loop and is reported in the toast below.
                            String govName = lookup.getAdministrationName("PROV", strings[3], "");
                            String areaName = lookup.getAdministrationName("GOV", strings[3], strings[4]);
                            // Field 1 becomes the name and field 0 becomes the id, shown wrapped
                            // as "( id )". The row tap listener strips these parentheses again.
                            items.add(new NetworkItem(strings[1], "( " + strings[0] + " )",
                                    "-" + govName + " -", areaName, strings[2], "", 0, false, defaultStatus));
                        }
                        // A new adapter replaces any previous one on each load. If the loop
                        // throws, this line is skipped and the old adapter stays attached.
                        adapter = new NetworkAdapter(context, items, itemClickListener);
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        recyclerView.setAdapter(adapter);
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // Runs whether or not parsing succeeded, so the progress shown by `initViews` or by a
            // reload is always closed here.
            WebServiceClient.dismissProgress();
        }


    };

    View.OnClickListener itemClickListener;


    /**
     * Only inflates the layout and adds it as this view's child. Every view field stays null until
     * `initViews` runs.
     */
    public ManageNetWork_Activity(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.card_payment_activity, null);
        this.addView(contentView);
    }

    /**
     * The short worker-thread sleep only defers the request. `hBox` is created on the calling
     * thread, so building and sending the request happens back on that thread.
     */
    private void loadNetworks() {
        Handler hBox = new Handler();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                hBox.post(new Runnable() {
                    public void run() {
                        String separator = context.getResources().getString(R.string.smstext_parser);
                        // The plain user token is the token key, a fresh timestamp, the operation
                        // name and device info, joined by the separator resource. `deleteNetwork`
                        // builds the same shape.
                        String operation = WebAPIAsync.tokenKey + separator + WebAPIAsync.touchTimestamp() + separator + "MANAGEWIFINET" + separator + Crypto.getDeviceInfo(context);
                        // Operation type "0" means "list networks". An operation token of "0"
                        // carries no network id.
                        sendOperation("0", operation, "0");
                    }
                });
            }
        }).start();
    }

    /**
     * Wraps both tokens, encrypted with the shared key, in a `{"model": {...}}` JSON body and
     * sends it with the method name through `WebSet`. `opType` is captured by the callback and
     * decides what a successful reply does.
     */
    private void sendOperation(String opType, String userToken, String optToken) {
        try {
            String methodName = "DoRequestOperation";
            String[] values = new String[2];
            JSONObject model = new JSONObject();
            model.put("UserID", WebAPIAsync.oid);
            model.put("UserToken", Crypto.encrypt(userToken, WebAPIAsync.decryptKey));
            model.put("OperationToken", Crypto.encrypt(optToken, WebAPIAsync.decryptKey));
            model.put("AppId", WebAPIAsync.defaultIndex);

            JSONObject json = new JSONObject();
            json.put("model", model);

            values[0] = methodName;
            values[1] = json.toString();

            try {
                WebSet wsb = new WebSet(context, new WebSetListener() {
                    @Override
                    public void onResult(String replyType, String reply) {
                        WebServiceClient.dismissProgress();
                        // The limit of -1 keeps trailing empty fields, so a reply like
                        // "OK<sep>x<sep>" still yields three elements and `args[2]` is an empty
                        // string rather than missing.
                        String[] args = reply.split(context.getResources().getString(R.string.smstext_parser), -1);
                        // Stops the pull-to-refresh spinner for every reply, whichever branch
                        // follows.
                        refreshLayout.setRefreshing(false);
                        // "HOLD" is treated the same as "OK", compared case-insensitively.
                        if (args[0].toUpperCase().equals("OK") || args[0].toUpperCase().equals("HOLD")) {
                            switch (opType) {
                                case "0":
                                    // An empty data field means no networks exist, so a warning
                                    // dialog is shown instead of building the table.
                                    if (args[2].equals("") && args[2].length() == 0)
                                        WebAPIAsync.showMessageDialog(context,
                                                "لم يتم اضافة اي شبكة الى النظام الرجاء إضافة شبكة جديدة او التواصل مع مدير النظام  "
                                                , context.getResources().getString(R.string.act_warning));
                                    else
                                        loadTable(args[2]);
                                    break;
                                // Types "2" and "3" change data on the server, so on success the
                                // list is fetched again. `loadTable` then replaces `items` rather
                                // than appending to it.
                                case "2":
                                    loadNetworks();
                                    break;
                                case "3":
                                    loadNetworks();
                                    break;
                            }
                        } else if (args[0].toUpperCase().equals("ERROR"))
                            WebAPIAsync.showMessageDialog(context, args[2], context.getResources().getString(R.string.act_error));
                    }

                    @Override
                    public void onStart(String replyType) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                wsb.execute(values);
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
     * The confirm listener is registered before the dialog opens, and only a positive answer
     * triggers the delete.
     */
    private void showDeleteConfirm() {
        DialogHelper.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean confirmed) {
                if (confirmed) {
                    // Reads `selectedNetId` when the user confirms, not when the dialog opened.
                    deleteNetwork(selectedNetId);
                }
            }
        });
        DialogHelper.showDialog(context, context.getResources().
                getString(R.string.act_delet_nw_alert) + context.getResources().getString(R.string.act_qMark),
                context.getResources().getString(R.string.act_warning), context.getResources().getString(R.string.act_yes),
                context.getResources().getString(R.string.act_no));
    }

    private void fetchReportOf(String selectedNetId, String actName) {
        fetchReport(selectedNetId, actName);
    }

    /**
     * Parses the reply data on `hBox`, which is tied to the calling thread's looper, after a brief
     * worker-thread delay. It then hands the parsed rows to `handler`.
     */
    @SuppressLint("HandlerLeak")
    private void loadTable(String data) {
        Handler hBox = new Handler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void handleMessage(Message msg) {
                // Resetting both before parsing means a reload never keeps stale rows or items,
                // even when the new data is empty.
                rows = null;
                items = new ArrayList<>();
                // For empty data nothing is parsed and `handler` is never signalled, so `rows`
                // stays null and the list is not rebuilt.
                if (!data.equals("")) {
                    String[] dataLines = data.split("::");

                    if (dataLines.length > 0) {
                        rows = new String[dataLines.length][6];
                        int idx = 0;
                        for (String rec : dataLines) {
                            // Records are separated by "::" and fields by "!!". Appending "!!0"
                            // keeps empty trailing fields, because split drops only trailing
                            // empties and the last element is now "0". For example,
                            // "5!!Net!!!!2!!7" becomes [5, Net, "", 2, 7, 0].
                            String[] rec_data = (rec + "!!0").split("!!");
                            rows[idx] = rec_data;
                            idx++;
                        }
                        // Each `rows` entry was replaced by its split array, so the inner length
                        // is the field count plus one, not 6.
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        };

        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                hBox.sendEmptyMessage(0);
            }
        }.start();

    }

    /**
     * Order matters: the positions here are the indices handled by the switch in
     * `onActionSelected`.
     */
    private String[] getSheetItems() {
        String[] items = {
                context.getResources().getString(R.string.act_cat_Net),
                context.getResources().getString(R.string.act_updat_nw),
                context.getResources().getString(R.string.act_state_report_nw),
                context.getResources().getString(R.string.act_delet_nw)
        };
        return items;
    }

    /**
     * Clears the visible items before refetching. The refresh spinner is stopped when the reply
     * arrives.
     */
    private void reload() {
        items.clear();
        loadNetworks();
    }

    /**
     * Must run once the view is attached in a layout that contains these ids. It wires search,
     * pull-to-refresh and row taps, then shows progress and starts the first load.
     */
    protected void initViews() {
        lookup = WebServiceClient.repository;

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        searchView = (SearchView) findViewById(R.id.search_v);
        tableView = (TableLayout) findViewById(R.id.tableView);
        items = new ArrayList<>();
        WebServiceClient.showProgress(context);
        loadNetworks();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh_);
        refreshLayout.setOnRefreshListener(() -> reload());

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter recycler view when query submitted
                if (adapter != null)
                    adapter.getFilter().filter(query);
                // Returning false leaves the search view's default submit handling in place.
                // Filtering applies only once an adapter exists, that is, after the first
                // successful load.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (adapter != null) {
                    // filter recycler view when text is changed
                    adapter.getFilter().filter(query);
                }
                return false;
            }
        });

        // Taps are detected through a touch interceptor rather than through adapter click
        // listeners.
        this.recyclerView.addOnItemTouchListener(
                new RecyclerItemTouchListener(
                        context,
                        this.recyclerView,
                        new OnRecyclerItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // The sheet listener is attached to the row during the tap itself.
                                // Interception runs before the row receives the event, so this
                                // same tap can open the action sheet.
                                view.setOnClickListener(sheetClickListener);
                                // Removes the parentheses and spaces used for display, so "( 12 )"
                                // becomes "12" before it is sent to the server.
                                selectedNetId = items.get(position).getId().replace("(", "").replace(")", "").trim();
                                selectedNetName = items.get(position).getName().trim();
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {
                            }
                        }
                )
        );
    }

    /**
     * Requests a report for one network and opens it in `RepViewerActivity`. `actName` selects the
     * report and travels inside the encrypted user token, while the network id is the encrypted
     * operation token.
     */
    public void fetchReport(String netId, String actName) {
        WebServiceClient.showProgress(context);
        String separator = context.getResources().getString(R.string.smstext_parser);
        String plainText = WebAPIAsync.tokenKey + separator + "*SEQUNCE*" + separator + actName + separator + Crypto.getDeviceInfo(context);

        String refNo = netId;
        String[] values = new String[4];
        values[0] = WebServiceClient.sessionId;
        // Values are sent as "name;value" pairs, unlike the JSON body built by `sendOperation`.
        values[1] = "UserID;" + WebAPIAsync.oid;
        // The placeholder is swapped for a fresh timestamp just before encryption, so each request
        // carries the current one.
        plainText = plainText.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.touchTimestamp()));
        try {
            String encryptedText = "UserToken;" + Crypto.encrypt(plainText, WebAPIAsync.decryptKey);
            values[2] = encryptedText;
            values[3] = "OperationToken;" + Crypto.encrypt(refNo, WebAPIAsync.decryptKey);

            // fire request
            WebAPIAsync wsb = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String reType, String reData) {
                    WebServiceClient.dismissProgress();
                    // Success is a reply longer than four characters that begins with "OK#", in
                    // any case. Everything after those three characters is the report HTML.
                    if (reData.length() > 4 && reData.substring(0, 3).toUpperCase().equals("OK#")) {
                        String _html = reData.substring(3);
                        // The viewer reads its content from static fields, so they are filled
                        // before the activity is started.
                        RepViewerActivity.ready = false;
                        RepViewerActivity.reportHtml = _html;
                        RepViewerActivity.reportTitle = selectedNetName;
                        Intent i = new Intent(context, RepViewerActivity.class);
                        context.startActivity(i);

                    } else {
                        WebAPIAsync.showMessageDialog(context, reData, context.getResources().getString(R.string.act_fail));
                    }
                }


                @Override
                public void onStart2(String reType) {
                }

                @Override
                public void onCancel2() {
                    // Also closes the progress shown at the start of this method, so a cancelled
                    // request does not leave it on screen.
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_smssendfail),
                            context.getResources().getString(R.string.act_fail));
                }
            });
            // Set on the class just before `execute`, so it holds the session id for this request.
            WebAPIAsync.actionName = values[0];
            wsb.execute(values);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Casts the context to both `Activity` and `WiFiActivity`, so this view must be hosted in a
     * `WiFiActivity` or the cast throws. `sheetOpen` is cleared again by `onActionSelected` or
     * `onDismissed`.
     */
    public void showActionSheet(String[] items) {
        sheetOpen = true;
        actionSheet = new ActionSheet();
        actionSheet = ActionSheet.createBuilder((Activity) context, ((WiFiActivity) context).getSupportFragmentManager())
                .setCancelButtonTitle(context.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(items)
                .setCancelable(true)
                .setListener(this)
                .show();
    }

    /**
     * Attached to rows by the tap listener and opens the four-item sheet from `getSheetItems`.
     */
    private View.OnClickListener sheetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            showActionSheet(getSheetItems());
        }
    };

    /**
     * The title is passed through a static field set before the intent starts, while the id and
     * name go as extras.
     */
    public void openCategories(String netName, String netId) {

        Manage_Cat_Activity.pageTitle = context.getResources().getString(R.string.title_cat_Net) + " " + netName;

        Intent intent = new Intent(context, Manage_Cat_Activity.class);
        intent.putExtra("NWId", netId);
        intent.putExtra("NWName", netName);
        context.startActivity(intent);
    }

    /**
     * Uses the same user-token layout as the list request. Operation type "3" both marks the
     * operation token and tells the reply handler to reload on success.
     */
    public void deleteNetwork(String id) {
        WebServiceClient.showProgress(context);
        String separator = context.getResources().getString(R.string.smstext_parser);
        String plainText = WebAPIAsync.tokenKey + separator + WebAPIAsync.touchTimestamp() + separator + "MANAGEWIFINET" + separator + Crypto.getDeviceInfo(context);
        // The operation token is "3", the separator, then the network id.
        String opToken = "3" + separator + id;
        sendOperation("3", plainText, opToken);
    }

    /**
     * Turns raw touches on the list into item callbacks through a gesture detector, without
     * consuming the touches.
     */
    static class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private OnRecyclerItemClickListener listener;

        public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, OnRecyclerItemClickListener listener) {
            this.listener = listener;
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report the finishing up event of a single
                    // tap, which is what triggers `onItemClick`.
                    return true;
                }

                // A long press is reported straight from the detector because it fires during the
                // press, not on an up event.
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // A tap outside any row, or a null listener, reports nothing. Positions come from the
            // adapter, so they index into the list the adapter was built with.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Never intercepting lets scrolling and row clicks proceed as usual.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Callbacks from `RecyclerItemTouchListener`. Here only the tap callback has a body.
     */
    public interface OnRecyclerItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }


    /**
     * Positions follow `getSheetItems`: 0 opens categories, 1 and 2 fetch two different report
     * types, and 3 asks before deleting.
     */
    @Override
    public void onActionSelected(ActionSheet actionSheet, int itemPosition) {
        sheetOpen = false;
        switch (itemPosition) {
            case 0:
                openCategories(selectedNetName, selectedNetId);
                break;
            case 1:
                fetchReportOf(selectedNetId, "GetWiFiReport");
                break;
            case 2:
                fetchReportOf(selectedNetId, "GetWiFiNumReport");
                break;
            case 3:
                showDeleteConfirm();
                break;
        }
    }

    /**
     * Called on any dismissal, including after a selection, so the sheet reference and flag are
     * cleared either way.
     */
    @Override
    public void onDismissed(ActionSheet actionSheet, boolean itemSelected) {
        this.actionSheet = null;
        sheetOpen = false;
    }
}
