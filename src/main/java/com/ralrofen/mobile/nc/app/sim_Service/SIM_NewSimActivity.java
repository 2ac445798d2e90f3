/*
 * Shows the activity_new_sim layout after BaseActivity's setup, with no handlers or state of its
 * own.
 */
package com.ralrofen.mobile.nc.app.sim_Service;

import android.os.Bundle;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.R;

public class SIM_NewSimActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_sim);
    }
}
