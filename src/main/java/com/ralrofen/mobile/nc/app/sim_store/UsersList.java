/*
 * Shows a searchable list of users fetched from the web service and hands the picked user back
 * through a static listener. onCreate builds the views and calls loadUsers, which encrypts request
 * tokens and runs a WebAPIAsync task. Its result callback passes the user payload to parseUsers,
 * which splits it into rows and then signals the activity handler. That handler turns the rows
 * into ClientItem objects and binds a ClientAdapter. The rows array and users list carry data
 * between these steps, and a click reports the item's id and name to the listener before
 * finishing.
 */
package com.ralrofen.mobile.nc.app.sim_store;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ClientAdapter;
import app.adapter.ClientItem;

import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import listeners.UserSelectListener;

import app.util.WebServiceClient;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class UsersList extends AppCompatActivity {

    RecyclerView recyclerView;
    private ArrayList<ClientItem> users;
    ClientAdapter adapter;
    Context context;
    /**
     * Holds one String array per record; parseUsers replaces it and handler reads it, so a later
     * parse overwrites it before the list is built.
     */
    private String[][] rows;
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(){
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void handleMessage(Message msg) {
            if (rows != null) {
                try {
                    if (rows.length > 0)
                    {
                        for (String[] row : rows) {
                            // Each row needs at least five columns, or indexing throws and the
                            // catch shows the message as a toast. The order 0,2,1,3,4 is how
                            // fields reach the ClientItem constructor. users is appended to and
                            // never cleared, so each delivery adds to the items already there.
                            users.add(new ClientItem(row[0], row[2], row[1], row[3], row[4]));
                        }

                        // Each message creates a new adapter and layout manager, replacing any
                        // earlier ones.
                        adapter = new ClientAdapter(users, 4, context);
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        recyclerView.setAdapter(adapter);

                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }
    };

    @SuppressLint("HandlerLeak")
    private void parseUsers(final String data){
        // This handler is created on the thread that calls parseUsers and is bound to that
        // thread's looper. The worker thread below only posts to it after a 1 ms sleep, so parsing
        // runs on that looper thread.
        final Handler parseHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Clearing rows first means an empty payload leaves rows null and never signals
                // handler, so the list stays as it was.
                rows = null;
                if (!data.equals("")){
                    // Records are separated by "::" and fields by "!!", so
                    // "7!!A!!B!!C::8!!D!!E!!F" gives two rows.
                    String[] sArray = data.split("::");

                    int rowCount = sArray.length;
                    if (rowCount > 0) {
                        // The second dimension of 3 only shapes the initial allocation; each slot
                        // is replaced by a split result of any length.
                        rows = (String[][])Array.newInstance(String.class, rowCount, 3);
                        int r = 0;
                        for(String row : sArray){
                            // Appending "!!0" adds a final "0" field and keeps trailing empty
                            // fields, which split would otherwise drop; "7!!A!!B!!C" becomes
                            // ["7","A","B","C","0"], so row[4] is "0".
                            String[] cols = (row + "!!0").split("!!");
                            rows[r++] = cols;
                        }
                        // Signals handler only after every row is filled.
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        };

        new Thread() {
            public void run() {
                try {
                    Thread.sleep((long)1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                parseHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * If this is null when an item is clicked, the call throws inside the try, the exception is
     * swallowed and the activity stays open.
     */
    static UserSelectListener listener;

    public static void setListener(UserSelectListener listener) {
        UsersList.listener = listener;
    }

    /**
     * Sends four parameters: the session id, "UserID;" plus oid, and two encrypted tokens. The
     * user token joins the token key, a timestamp, "Search" and the device info with the
     * smstext_parser string. context must already be set, which onCreate does first.
     */
    public void loadUsers()
    {
        String spaceChar = context.getResources().getString(R.string.smstext_parser);

        String s = WebAPIAsync.tokenKey + spaceChar + WebAPIAsync.touchTimestamp();
        String userJsonInfo = s + spaceChar + "Search" + spaceChar + Crypto.getDeviceInfo(context);

        String opToken = WebAPIAsync.deviceId;

        String[] params = new String[4];
        params[0] = WebServiceClient.sessionId;
        params[1] = "UserID;" + WebAPIAsync.oid;
        try {
            params[2] = "UserToken;" + Crypto.encrypt(userJsonInfo, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(opToken, WebAPIAsync.decryptKey);
            WebAPIAsync task = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String name, String result) {
                    // The status in the first field is compared upper-cased with
                    // act_status_success or "HOLD". A successful reply reaches parseUsers only
                    // with at least three fields and "Search" second; otherwise nothing is shown.
                    String[] sArray = result.split(context.getResources().getString(R.string.smstext_parser));
                    Log.v("BalResult", result);
                    int sCount = sArray.length;
                    if (sArray[0].toUpperCase().equals(context.getResources().getString(R.string.act_status_success)) || sArray[0].toUpperCase().equals("HOLD")) {
                        if (sCount >= 3 && sArray[1].equals("Search")) {
                            parseUsers(sArray[2]);
                        }
                    } else {
                        Toast t;
                        if (sCount >= 3) {
                            // Failure replies with three or more fields show "(code): message";
                            // shorter ones show the raw result.
                            t = Toast.makeText(context, "(" + sArray[1] + "): " + sArray[2], Toast.LENGTH_LONG);
                        } else {
                            t = Toast.makeText(context, result, Toast.LENGTH_LONG);
                        }
                        t.show();
                    }
                }

                @Override
                public void onStart2(String name) {
                }

                @Override
                public void onCancel2() {
                }
            });
            // actionName is set to params[0], the session id, before the task runs.
            WebAPIAsync.actionName = params[0];
            task.execute(params);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while encrypting or starting the task shows a warning dialog instead of
            // sending the request.
            WebAPIAsync.showMessageDialog(this, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trade_list);
        context = this;
        recyclerView = findViewById(R.id.trad_recycler_view);

        SearchView searchView = findViewById(R.id.search_user);
        searchView.onActionViewExpanded();
        users = new ArrayList<>();

        // Results arrive asynchronously, so the listeners below are installed before any data
        // exists.
        loadUsers();

        ClientAdapter.setClickListener(new ClientAdapter.ClientClickListener() {
            @Override
            public void onItemClick(int position) {
                // item clicked
                try {
                    // An out-of-range position throws here and is swallowed, leaving the activity
                    // open.
                    String clientCode = users.get(position).getId();
                    String clientName = users.get(position).getName();
                    listener.onUserSelected(clientCode, clientName);
                    finish();
                } catch (Exception e) {

                }

            }
        });

        //set the Search
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                try {
                    // The check tests recyclerView, not adapter. Until the first non-empty result,
                    // adapter is null, so the filter call throws and the catch shows the same
                    // toast.
                    if (recyclerView!=null) {
                        adapter.getFilter().filter(query);
                    }
                    else
                    {
                        Toast.makeText(context, "لا توجد بيانات ", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex)
                {
                    Toast.makeText(context, "لا توجد بيانات ", Toast.LENGTH_LONG).show();
                }

                // Returning false leaves the default submit handling to the SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                try {
                    if (recyclerView!=null) {
                        adapter.getFilter().filter(query);
                    }
                    else
                    {
                        Toast.makeText(context, "لا توجد بيانات ", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex)
                {
                    Toast.makeText(context, "لا توجد بيانات ", Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
    }
}
