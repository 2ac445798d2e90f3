/*
 * Shows operators from the local database as groups of games and opens a purchase screen for a
 * tapped game. onCreate takes the shared database from WebServiceClient.repository, starts
 * loadOperators and registers the static GameAdapter click listener. loadOperators reads the
 * Operators table on a worker thread and calls loadGames for each qualifying operator to fill
 * OperatorGroups. It then hands that list to an OperatorGroupAdapter on the UI thread. The
 * listener's group and child positions index back into OperatorGroups, so it relies on that list
 * keeping the order that was given to the adapter.
 */
package com.ralrofen.mobile.nc.app.InterntPurches;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.mobile_payment.APP_Activity;

import java.util.ArrayList;

import operators.OperatorGroup;
import operators.OperatorGroupAdapter;

public class Main_Purches extends BaseActivity {
    RecyclerView gamesRecycler;

    OperatorGroupAdapter adapter;
    Context context;

    NcDatabaseHelper database;

    /**
     * Created once in onCreate and cleared at the start of each load. The worker thread in
     * loadOperators fills it, and the click listener reads it.
     */
    private ArrayList<OperatorGroup> OperatorGroups;

    private void loadOperators() {
        try {

            OperatorGroups.clear();
            // These view calls run on the calling thread before the worker starts: they drop the
            // current rows and replay the layout animation.
            gamesRecycler.removeAllViews();
            gamesRecycler.startLayoutAnimation();

            Thread t = new Thread() {

                @Override
                @SuppressLint("Range")
                public void run() {
                    Cursor rs;
                    try {
                        // A null cursor leads to the toast below. A cursor with no rows posts
                        // nothing, so the list stays empty.
                        rs = database.runQuery("SELECT * FROM Operators");
                        if (rs != null) {
                            if (rs.getCount() > 0) {
                                while (rs.moveToNext()) {
                                    // The oid column is read as a string and parsed. A non-numeric
                                    // value throws NumberFormatException, which the outer catch of
                                    // run logs; this ends the scan and skips posting the adapter.
                                    ArrayList<GameItem> games = new ArrayList<>();

                                    // only operators with oid 10..99 that have at least one game
                                    if(Integer.parseInt(rs.getString(rs.getColumnIndex("oid")))>9 &&
                                            Integer.parseInt(rs.getString(rs.getColumnIndex("oid")))<100){
                                        if (loadGames(rs.getString(rs.getColumnIndex("oid"))).size()!=0) {
                                            OperatorGroups.add(new OperatorGroup(rs.getString(rs.getColumnIndex("OpName")),
                                                    rs.getString(rs.getColumnIndex("oid")),
                                                    loadGames(rs.getString(rs.getColumnIndex("oid")))));
                                        } }
                                }
                                // View.post runs the adapter setup on the UI thread, because the
                                // RecyclerView is changed there and not from the worker.
                                gamesRecycler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            adapter = new OperatorGroupAdapter(OperatorGroups, 1, context);
                                            LinearLayoutManager vertical_dataOrders = new LinearLayoutManager(context);
                                            gamesRecycler.setLayoutManager(vertical_dataOrders);
                                            gamesRecycler.setAdapter(adapter);
                                        } catch (Exception ex) {
                                            Log.v("RecycleExp", ex.getMessage());
                                        }

                                    }
                                });
                            }

                        } else {
                            // The Handler is bound to the main Looper, so the toast is shown from
                            // the UI thread rather than from this worker.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.v("ex", ex.getMessage());
                    }
                }
            };
            t.start();
        } catch (Exception ex) {
            Log.v("ex", ex.getMessage());
        }
    }
    @SuppressLint("Range")
    private ArrayList<GameItem> loadGames(String oid){
        ArrayList<GameItem> games = new ArrayList<>();
        String SQL =context.getResources().getString(R.string.sql_game).replace("****", oid);
        Cursor rs = database.runQuery(SQL);
        try {
            if (rs != null) {
                if (rs.getCount() > 0) {
                    while (rs.moveToNext()) {
                        games.add(new GameItem(rs.getString(rs.getColumnIndex("TransactionName")),
                                rs.getString(rs.getColumnIndex("IconImageURL")),
                                rs.getString(rs.getColumnIndex("TransactionOID")),
                                rs.getString(rs.getColumnIndex("BannerImageURL")),
                                rs.getString(rs.getColumnIndex("MobileNumberField")),
                                rs.getString(rs.getColumnIndex("MobileTypeField")),
                                rs.getString(rs.getColumnIndex("EmailField")),
                                rs.getString(rs.getColumnIndex("PlayerIDField")),
                                rs.getString(rs.getColumnIndex("PlayerNameField")),
                                rs.getString(rs.getColumnIndex("ZoneIDField")),
                                rs.getString(rs.getColumnIndex("TransactionAmountType"))));

                    }
                }

                // The cursor is closed only on this path. An exception while reading rows jumps
                // past the close.
                rs.close();
            } else {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        catch (Exception ex){
            Log.v("Exp",ex.getMessage());
        }
        return games;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_purches);

        context = this;
        gamesRecycler = findViewById(R.id.games_Parent_recycler);
        OperatorGroups = new ArrayList<>();

        // This must be set before loadOperators, because both the worker thread and loadGames read
        // it.
        database = WebServiceClient.repository;
        loadOperators();
        GameAdapter.setClickListener(new GameAdapter.OnGameClickListener() {
            @Override
            public void onGameClick(int groupPosition, int childPosition) {
                Intent intent = new Intent(context, APP_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Every extra reads the same GameItem, at
                // OperatorGroups[groupPosition].games[childPosition], and ten values are passed
                // under fixed string keys. A position outside either list throws
                // IndexOutOfBoundsException at this point.
                intent.putExtra("TrnscId", OperatorGroups.get(groupPosition).getGames().get(childPosition).getTransactionId());
                intent.putExtra("GName", OperatorGroups.get(groupPosition).getGames().get(childPosition).getName());
                intent.putExtra("GBanner", OperatorGroups.get(groupPosition).getGames().get(childPosition).getBannerUrl());
                intent.putExtra("MobileNum", OperatorGroups.get(groupPosition).getGames().get(childPosition).getMobileNumberField());
                intent.putExtra("MobileType", OperatorGroups.get(groupPosition).getGames().get(childPosition).getMobileTypeField());
                intent.putExtra("Email", OperatorGroups.get(groupPosition).getGames().get(childPosition).getEmailField());
                intent.putExtra("PlayerID", OperatorGroups.get(groupPosition).getGames().get(childPosition).getPlayerIdField());
                intent.putExtra("PlayerName", OperatorGroups.get(groupPosition).getGames().get(childPosition).getPlayerNameField());
                intent.putExtra("Zone", OperatorGroups.get(groupPosition).getGames().get(childPosition).getZoneIdField());
                intent.putExtra("PayType",OperatorGroups.get(groupPosition).getGames().get(childPosition).getAmountType());
                context.startActivity(intent);
            }
        });

        // toolbar is not declared in this class and comes from BaseActivity. Its back button
        // simply finishes the activity.
        ImageButton btn_back = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
