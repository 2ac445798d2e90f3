/*
 * Shows a permission prompt whose text comes from the "PermDetail" intent extra. Yes requests
 * contacts access for PermType 3 or camera access for PermType 2 through PermissionActivity, then
 * closes; any other type just closes. No sets denied to false and closes.
 */
package com.ralrofen.mobile.nc.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.PermissionActivity;

public class PermLay extends Activity {
	static boolean denied;
	static String permissionText;
	Button yesButton;
	Button noButton;
	TextView permTypeView ;
	/**
	 * Set outside this class; requestPermission receives this context rather than this activity.
	 */
	public static Context permContext ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);
		
		yesButton =(Button)findViewById(R.id.btn_yes);
		noButton =(Button)findViewById(R.id.btn_No);
		permTypeView = (TextView) findViewById(R.id.per_type);
		permTypeView.setText(permissionText);
		
		// getExtras returns null when the intent has no extras, so an intent without them fails
		// here.
		final Bundle extras = this.getIntent().getExtras();
		String permDetail = extras.getString("PermDetail");
		// Replaces the permissionText shown just above.
		permTypeView.setText(permDetail);
		
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override	
			 public void onClick(View v) {
					int permType = getIntent().getExtras().getInt("PermType");

					if (permType == 3) {
						PermissionActivity per = new PermissionActivity();
						per.requestPermission(
								Manifest.permission.READ_CONTACTS, permContext);

					}
					if (permType == 2) {
						PermissionActivity per = new PermissionActivity();
						per.requestPermission(Manifest.permission.CAMERA,
								permContext);

					}
					finish();

			 }
			
		});
		
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override	
			 public void onClick(View v) {
				denied= false ;
				finish();	
			}
			
		});
	}

}
