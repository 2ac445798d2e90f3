/*
 * Shows a simple screen with a toolbar title from the static title field, a fixed description
 * text, and home and refresh toolbar buttons. onCreate stores the activity statically, caches the
 * database helper and calls finish when started with the EXIT extra set to true. The home button
 * also closes the screen, while the refresh button's handler does nothing.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppHelper;
import app.util.WebServiceClient;

public class SubscribeActivity extends AppCompatActivity
{
    public static Context currentActivity;
    public static boolean isActive;
    public static String title;
    private TextView titleText;
    private AppHelper helper;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribe);
        currentActivity = this;
        this.helper = WebServiceClient.database;
        this.toolbar = ((Toolbar)findViewById(R.id.toolbar));

        // finish does not stop onCreate, so the rest of the setup still runs before the activity
        // closes.
        if (getIntent().getBooleanExtra("EXIT", false))
        {
            finish();
        }

        this.titleText = ((TextView)this.toolbar.findViewById(R.id.title_text));
        this.titleText.setText(title);

        ImageButton refreshButton = (ImageButton)this.toolbar.findViewById(R.id.action_bar_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        ((ImageButton)this.toolbar.findViewById(R.id.action_bar_home)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SubscribeActivity.this.finish();
            }
        });

        TextView descText = (TextView)findViewById(R.id.txt_desc1);
        String[] formValues = {"hello"};
        // Carriage returns become newlines before display; the single fixed value here has none.
        String str = formValues[0].replace("\r", "\n");
        descText.setText(str);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean result = super.onOptionsItemSelected(item);
        return result;
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // isActive is only ever cleared here, when the activity stops.
        this.isActive = false;
    }
}
