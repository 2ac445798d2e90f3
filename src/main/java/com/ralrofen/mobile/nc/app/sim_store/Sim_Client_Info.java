/*
 * Shows a searchable list of client records parsed from a delimited string in the launching
 * intent. Each tap does one of two things, chosen by the static pickMode flag. In pick mode the
 * tapped row's number, name and id go to the server, and a success or HOLD reply rebuilds the list
 * through populateClients. Otherwise the screen finishes and the row's number goes to the static
 * clientListener. Both statics are shared by every instance, so the launcher sets them before
 * starting the screen. The search box filters whichever adapter was built last.
 */
package com.ralrofen.mobile.nc.app.sim_store;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.WebServiceClient;

import app.adapter.ClientAdapter;
import app.adapter.ClientItem;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import java.util.ArrayList;

/**
 * Displays the list of SIM cards / clients and allows the user to
 * pick a client — either to view their SIM details (pick mode) or
 * to assign the selected client to a target slot (select mode).
 */
public class Sim_Client_Info extends BaseActivity {

    /**
     * Gets the chosen number in select mode. It must be registered through setClientListener
     * before any tap in that mode, because the click handler calls it with no null check.
     */
    static ClientSelectionListener clientListener;
    /**
     * Starts true and keeps whatever value was last written, since nothing in this class resets it
     * between launches.
     */
    public static boolean pickMode = true;

    ClientAdapter adapter;
    RecyclerView recyclerView;
    private ArrayList<ClientItem> items;
    private SearchView searchView;
    /**
     * Holds the rows of the last parsed record string, one column array per block. It is reset to
     * null at the start of each parse.
     */
    private String[][] parsedRows;
    /**
     * Holds the first column of the most recently parsed block; it is overwritten once per block.
     */
    private String lastRowKey = "";
    String selectedItemNumber, selectedItemName, selectedItemId;
    Context context;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        setContentView(R.layout.client_list);

        recyclerView = findViewById(R.id.client_recycler_view);
        searchView    = findViewById(R.id.search_t);

        items = new ArrayList<>();
        // The launching intent must carry extras, or getExtras returns null and the next line
        // fails.
        Bundle data  = getIntent().getExtras();
        String info  = data.getString("ClintInfo");
        int    type  = data.getInt("typee");

        // Type 1 appends rows in the seven-argument item layout, and type 2 clears and rebuilds
        // through populateClients. Any other value leaves the list empty until a server reload.
        if (type == 1) {
            populateClientList(info, 1);
        } else if (type == 2) {
            populateClients(info);
        }

        ClientAdapter.setClickListener(new ClientAdapter.ClientClickListener() {
            @Override
            public void onItemClick(int i) {
                if (pickMode) {
                    // Pick mode: reload the list from the server for the chosen entry.
                    selectedItemId     = items.get(i).getId();
                    selectedItemName   = items.get(i).getName();
                    selectedItemNumber = items.get(i).getNumber();
                    fetchClientList(selectedItemNumber, selectedItemName, selectedItemId);
                } else {
                    // Select mode: return the chosen number to the registered listener.
                    finish();
                    // finish() only schedules the close, so this call still runs and the caller's
                    // field is updated as the screen goes away.
                    clientListener.onClientSelected(items.get(i).getNumber());
                }
            }
        });

        ImageButton btn = toolbar.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting and every keystroke both filter the current adapter. The null check
                // covers the time before any records have been parsed, and returning false keeps
                // the SearchView's default handling.
                if (adapter != null) adapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (adapter != null) adapter.getFilter().filter(s);
                return false;
            }
        });
    }

    // -----------------------------------------------------------------------
    // Server call
    // -----------------------------------------------------------------------

    private void fetchClientList(String clintNo, String clintName, String clintId) {
        // The user token joins the token key, a fresh timestamp, the operation name and the device
        // info with '#', and is then encrypted with the shared key.
        String currT = WebAPIAsync.tokenKey + "#"
                + WebAPIAsync.touchTimestamp() + "#"
                + "GETCLIENTUIMS" + "#"
                + Crypto.getDeviceInfo(context);

        // The double '#' leaves an empty second field. For example, number N1, name A and id 7
        // give N1##A#7.
        String operTok = clintNo + "##" + clintName + "#" + clintId;

        String[] args = new String[4];
        // Arguments go in a fixed order: the session id first, then Name;value pairs.
        args[0] = WebServiceClient.sessionId;
        args[1] = "UserID;" + WebAPIAsync.oid;

        try {
            args[2] = "UserToken;"      + Crypto.encrypt(currT,   WebAPIAsync.decryptKey);
            args[3] = "OperationToken;" + Crypto.encrypt(operTok, WebAPIAsync.decryptKey);

            new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String s) {}

                @Override
                public void onCancel2() {}

                @Override
                public void onResult(String s, String s1) {
                    Resources res = context.getResources();
                    // The first reply field is upper-cased and mapped to a status: 0 if it equals
                    // the success string from resources, 1 for HOLD, 2 for anything else.
                    String[] response = s1.split(res.getString(R.string.smstext_parser));
                    int status = response[0].toUpperCase().equals(res.getString(R.string.act_status_success))
                            ? 0 : response[0].toUpperCase().equals("HOLD") ? 1 : 2;

                    Toast toast;
                    if (status == 0 || status == 1) {
                        // Success and HOLD reload the list only when a second field exists and is
                        // neither empty nor "0"; otherwise a no-data toast appears. Every other
                        // status shows the raw reply.
                        if (response.length > 1 && !response[1].equals("") && !response[1].equals("0")) {
                            populateClients(response[1]);
                            return;
                        }
                        toast = Toast.makeText(context, "لا يوجد بيانات لعرضها", Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(context, s1, Toast.LENGTH_LONG);
                    }
                    toast.show();
                }
            }).execute(args);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(),
                    context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Replaces the single static listener, so the most recent caller receives every later
     * selection.
     */
    public static void setClientListener(ClientSelectionListener listener) {
        clientListener = listener;
    }

    // -----------------------------------------------------------------------
    // Data population
    // -----------------------------------------------------------------------

    /** Parses and displays records in the layout selected by {@code type}. */
    private void populateClientList(String raw, int type) {
        // Unlike populateClients, this appends to items without clearing them, and it reads
        // columns 1 to 7, skipping column 0.
        parsedRows = null;
        String[] blocks;
        Toast toast;

        // An empty string returns at once, leaving the list unchanged and parsedRows null.
        if (raw.equals("")) return;
        blocks = raw.split("::");
        if (blocks.length <= 0) {
            Toast.makeText(context, "لا توجد بيانات لعرضها", Toast.LENGTH_SHORT).show();
            return;
        }

        parsedRows = new String[blocks.length][8];
        int row = 0;
        for (String block : blocks) {
            // Appending !!0 keeps trailing empty columns, because String.split drops trailing
            // empty strings. For example, "a!!b!!" becomes "a!!b!!!!0" and splits to a, b, an
            // empty string and 0. Blocks can still differ in column count, so a short block throws
            // below and the catch shows its message as a toast.
            String[] cols = (block + "!!0").split("!!");
            parsedRows[row] = cols;
            lastRowKey = cols[0];
            row++;
        }

        try {
            if (parsedRows != null && parsedRows.length > 0) {
                for (String[] cols : parsedRows) {
                    if (type == 1) {
                        items.add(new ClientItem(cols[1], cols[2], cols[3], cols[4], cols[5], cols[6], cols[7]));
                    } else if (type == 2) {
                        items.add(new ClientItem(cols[1], cols[2], cols[3], cols[4], cols[5]));
                    }
                }

                // Passes 6 to the adapter for this record shape, where populateClients passes 7.
                adapter = new ClientAdapter(items, 6, context);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
            }
        } catch (Exception e) {
            toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /** Clears the list, then parses and displays the given records. */
    public void populateClients(String raw) {
        // Clearing first makes a pick-mode reload replace the shown rows instead of appending to
        // them.
        items.clear();
        recyclerView.removeAllViews();
        parsedRows = null;
        Toast toast;

        if (raw.equals("")) return;
        String[] blocks = raw.split("::");

        if (blocks.length <= 0) {
            toast = Toast.makeText(context, "لا توجد بيانات لعرضها", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        parsedRows = new String[blocks.length][8];
        int row = 0;
        for (String block : blocks) {
            String[] cols = (block + "!!0").split("!!");
            parsedRows[row] = cols;
            lastRowKey = cols[0];
            row++;
        }

        try {
            if (parsedRows != null && parsedRows.length > 0) {
                for (String[] cols : parsedRows) {
                    // Reads from column 0 onward, with column 4 filling both of the last two
                    // arguments. "a!!b!!c!!d" pads to five columns, so four fields are enough, and
                    // column 4 is then the padding 0.
                    items.add(new ClientItem(cols[0], cols[1], cols[2], cols[3], cols[4], cols[4]));
                }

                adapter = new ClientAdapter(items, 7, context);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
            }
        } catch (Exception e) {
            toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // -----------------------------------------------------------------------
    // Listener interface
    // -----------------------------------------------------------------------

    public interface ClientSelectionListener {
        void onClientSelected(String selectedNumber);
    }
}
