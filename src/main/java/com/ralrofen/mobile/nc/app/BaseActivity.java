/*
 * Binds the toolbar and balance label of each screen after its layout is set, and keeps the
 * current screen in a static field. A weak-keyed set of live screens lets one static call rewrite
 * every open screen's balance label. Screens leave the set in onDestroy, or when collected.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base of the app's screens: binds the toolbar and the balance label of the layout and keeps the current screen.
 */
public class BaseActivity extends AppCompatActivity {
    public static Context activityContext;
    /**
     * Weak keys keep a screen that never reaches onDestroy from being held here.
     */
    private static final Set<BaseActivity> liveScreens = Collections.newSetFromMap(new WeakHashMap<>());

    protected Toolbar toolbar;
    protected TextView balanceLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate and again in onResume, so it follows the screen most recently brought to
        // the front.
        activityContext = this;
        liveScreens.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityContext = this;
    }

    @Override
    protected void onDestroy() {
        liveScreens.remove(this);
        super.onDestroy();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // onContentChanged runs after setContentView, so the views exist by now. The refresh also
        // updates every other open screen.
        toolbar = findViewById(R.id.toolbar);
        balanceLabel = findViewById(R.id.lbl_balance);
        refreshBalanceTexts();
    }

    // Shows the current balance on every open screen.
    public static void refreshBalanceTexts() {
        // Iterates over a copy, so a screen added, removed or collected meanwhile does not disturb
        // the loop.
        for (BaseActivity screen : liveScreens.toArray(new BaseActivity[0])) {
            if (screen.balanceLabel != null)
                screen.balanceLabel.setText(screen.getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.balance + ")");
        }
    }
}
