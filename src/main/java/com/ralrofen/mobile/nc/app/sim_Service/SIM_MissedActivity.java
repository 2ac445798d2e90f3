/*
 * Runs only BaseActivity's creation step and sets no layout; its content-values field starts empty
 * and its count starts at zero.
 */
package com.ralrofen.mobile.nc.app.sim_Service;

import android.content.ContentValues;
import android.os.Bundle;

import com.ralrofen.mobile.nc.app.BaseActivity;

public class SIM_MissedActivity extends BaseActivity {
    private ContentValues values = new ContentValues();
    private int missedCount = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
