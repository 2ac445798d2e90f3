/*
 * A LinearLayout that lists favourite networks. loadFavorites reads favourite ids from the shared
 * repository. For each id it runs a query built from a string-resource template and turns every
 * row into a NetworkItem. The accumulated list is shown in a RecyclerView through NetworkAdapter.
 * With no favourites, it empties any list already shown and shows a notice dialog.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;


import java.util.ArrayList;

import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

public class Fav_Fragment extends LinearLayout {

    private RecyclerView recyclerView;
    private NetworkAdapter favAdapter;
    private ArrayList<NetworkItem> favItems;
    public View rootView;
    Context context;
    /**
     * Passed as the last NetworkItem argument for every favourite row.
     */
    private static String activeState = "1";
    String lastQuery;
    /**
     * Holds the column values of the row being converted; it is recreated for each row.
     */
    private static String[] rowValues;
    Cursor cursor = null;
    NcDatabaseHelper netDatabase;
    View.OnClickListener itemClickListener;

    public Fav_Fragment(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        rootView = LayoutInflater.from(getContext()).inflate(
                R.layout.fav_frag, null);
        addView(rootView);
    }

    /**
     * The Range lint is suppressed because getColumnIndex can return -1 when "FavNwID" is missing.
     */
    @SuppressLint("Range")
    public void loadFavorites() {
        netDatabase = WebServiceClient.repository;
        recyclerView = findViewById(R.id.recycler_v);

        Cursor curCursor = null;
        try {
            curCursor = netDatabase.getFavoriteNetworks();
            if (curCursor != null) {
                if (curCursor.getCount() > 0) {
                    favItems = new ArrayList<>(curCursor.getCount());
                    while (curCursor.moveToNext()) {

                        // The "****" placeholder in the query template is replaced by the current
                        // favourite's id.
                        lastQuery = context.getResources().getString(R.string.sql_get_Fav_Nw).replace("****", curCursor.getString(curCursor.getColumnIndex("FavNwID")));
                        cursor = netDatabase.runQuery(lastQuery);
                        if (cursor != null) {
                            try {
                                if (cursor.getCount() > 0) {
                                    while (cursor.moveToNext()) {
                                        // BLOB columns are decoded with the platform default
                                        // charset. Other columns go through String.valueOf, so an
                                        // SQL NULL becomes the text "null".
                                        rowValues = new String[cursor.getColumnCount()];
                                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                                            if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                                                byte[] bb = null;
                                                bb = cursor.getBlob(i);

                                                rowValues[i] = new String(bb);
                                            } else {
                                                rowValues[i] = String.valueOf(cursor.getString(i));
                                            }
                                        }
                                        // Column 3 is the province id, and columns 3 and 4
                                        // together look up the governorate name. The item takes
                                        // column 1, trimmed column 0, the two names with " - "
                                        // appended, and column 2.
                                        String provName = netDatabase.getAdministrationName("PROV", rowValues[3], "");
                                        String govName = netDatabase.getAdministrationName("GOV", rowValues[3], rowValues[4]);
                                        favItems.add(new NetworkItem(rowValues[1], rowValues[0].trim(), provName + " - ", govName + " - ", rowValues[2], "", 0, false, activeState));
                                    }
                                    // specify an adapter
                                    favAdapter = new NetworkAdapter(context, favItems, itemClickListener);
                                    // This runs inside the loop, so a new adapter over the whole
                                    // list so far is installed after each favourite's rows.
                                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                                    recyclerView.setAdapter(favAdapter);
                                }
                            } catch (Exception ex) {
                                Toast.makeText(context, "Error" + ex.getMessage(), Toast.LENGTH_LONG).show();
                            } finally {
                                // Each per-favourite cursor is closed before moving on to the next
                                // id.
                                cursor.close();
                            }
                        }
                    }
                } else {
                    // favItems is only non-null after an earlier load filled it, so this clears
                    // stale entries from a previous call.
                    if (favItems != null) {
                        favItems.clear();
                        favAdapter.notifyDataSetChanged();
                    }
                    WebAPIAsync.showMessageDialog(context, "لاتوجد شبكات في المفضله", context.getResources().getString(R.string.act_warning));
                }

            } else {
                if (favItems != null) {
                    favItems.clear();
                    favAdapter.notifyDataSetChanged();
                }
                WebAPIAsync.showMessageDialog(context, "لاتوجد شبكات في المفضله", context.getResources().getString(R.string.act_warning));

            }
        } catch (Exception ex) {
            // Failures outside the per-row handling are only logged, and the list keeps whatever
            // it showed before.
            Log.v("Fav", ex.getMessage());
        } finally {
            // The outer cursor is closed on every path, including after an exception.
            if (curCursor != null) {
                curCursor.close();
            }
        }
    }
}
