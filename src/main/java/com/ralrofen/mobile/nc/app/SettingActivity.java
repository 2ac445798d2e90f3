/*
 * Settings screen. It shows the cached user name and balance, and four cards that open other
 * screens through static MainActivity methods. It also has four switches saved in App.storage and
 * a change-password button. The activity is the single listener for all switches: onCheckedChanged
 * stores the new value under its key and updates the matching label's text and colour. In onCreate
 * the listeners are attached before the stored values are applied, so restoring a true value fires
 * onCheckedChanged, which writes it back and updates the label. A stored false leaves an unchecked
 * switch unchanged, so no callback fires.
 */
package com.ralrofen.mobile.nc.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.util.ActivityNavigator;
import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

public class SettingActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    CardView personalInfoCard;
    CardView enableDeviceCard;
    CardView sendSignalCard;
    CardView sendSmsCard;
    Button changePasswordButton;

    SwitchCompat adsSwitch;
    SwitchCompat loginDirSwitch;
    SwitchCompat querySwitch;
    SwitchCompat soundSwitch;

    TextView titleView;
    TextView usernameView;
    TextView balanceView;

    TextView adsTextView;
    TextView queryTextView;
    TextView loginDirTextView;
    TextView soundTextView;

    public Context context;

    private Toolbar toolbar;

    /**
     * Set by the caller before launch. Empty by default, so the toolbar title is blank unless it
     * is set.
     */
    public static String titleText = "";

    //region onCheckedChanged
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.adver_switch:
                // The storage key names here must match the ones read in onCreate, or the switch
                // state will not survive a restart.
                App.storage.putBoolean("AdsVal", isChecked);
                if (isChecked) {
                    adsTextView.setText(context.getResources().getString(R.string.act_checked));
                    adsTextView.setTextColor(getResources().getColor(R.color.appColor));
                } else {
                    adsTextView.setText(context.getResources().getString(R.string.act_unchecked));
                    adsTextView.setTextColor(getResources().getColor(R.color.gray));
                }
                break;
            case R.id.query_switch:
                App.storage.putBoolean("QueryVal", isChecked);
                if (isChecked) {
                    queryTextView.setText(context.getResources().getString(R.string.act_checked));
                    queryTextView.setTextColor(getResources().getColor(R.color.appColor));
                } else {
                    queryTextView.setText(context.getResources().getString(R.string.act_unchecked));
                    queryTextView.setTextColor(getResources().getColor(R.color.gray));
                }
                break;
            case R.id.sound_switch:
                App.storage.putBoolean("SoundVal", isChecked);
                if (isChecked) {
                    soundTextView.setText(context.getResources().getString(R.string.act_checked));
                    soundTextView.setTextColor(getResources().getColor(R.color.appColor));
                } else {
                    soundTextView.setText(context.getResources().getString(R.string.act_unchecked));
                    soundTextView.setTextColor(getResources().getColor(R.color.gray));
                }
                break;
            // Turning this switch off also clears the encrypted Pass_Key preference. Turning it
            // back on does not restore the saved password.
            case R.id.loginDir_switch:
                App.storage.putBoolean("LoginVal", isChecked);
                if (isChecked) {
                    loginDirTextView.setText(context.getResources().getString(R.string.act_checked));
                    loginDirTextView.setTextColor(getResources().getColor(R.color.appColor));
                } else {
                    loginDirTextView.setText(context.getResources().getString(R.string.act_unchecked));
                    loginDirTextView.setTextColor(getResources().getColor(R.color.gray));

                    WebAPIAsync.saveEncryptedPref(WebServiceClient.appContext, "Pass_Key", "");// remove saved password
                }
                break;
        }
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Must be set before the switches are restored below, because onCheckedChanged reads
        // context.
        context = SettingActivity.this;

        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(titleText);

        personalInfoCard = (CardView) findViewById(R.id.personal_info);
        enableDeviceCard = (CardView) findViewById(R.id.enable_device);
        sendSignalCard = (CardView) findViewById(R.id.send_num_signal);
        sendSmsCard = (CardView) findViewById(R.id.send_num_sms);

        usernameView = (TextView) findViewById(R.id.username);
        balanceView = (TextView) findViewById(R.id.userbal);

        // Shows the values cached in WebAPIAsync when the screen opens; they are not refreshed
        // while it stays open.
        usernameView.setText(WebAPIAsync.infoCache);
        balanceView.setText(WebAPIAsync.balance);

        adsTextView = (TextView) findViewById(R.id.ads_text);
        queryTextView = (TextView) findViewById(R.id.query_text);
        loginDirTextView = (TextView) findViewById(R.id.logDir_text);
        soundTextView = (TextView) findViewById(R.id.sound_text);

        changePasswordButton = findViewById(R.id.changebtn);

        // One flag shows or hides all four navigation cards together.
        int cardVisibility = ActivityNavigator.featuresEnabled ? View.VISIBLE : View.GONE;
        personalInfoCard.setVisibility(cardVisibility);
        enableDeviceCard.setVisibility(cardVisibility);
        sendSmsCard.setVisibility(cardVisibility);
        sendSignalCard.setVisibility(cardVisibility);

        // These cards do not start intents themselves; each delegates to a static MainActivity
        // method.
        personalInfoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.openProfile();
            }
        });

        enableDeviceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.openAddPhone();
            }
        });

        sendSignalCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.openSharePhoneInfo();
            }
        });

        sendSmsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.openChangeSmsNumber();
            }
        });

        adsSwitch = (SwitchCompat) findViewById(R.id.adver_switch);
        adsSwitch.setOnCheckedChangeListener(this);

        querySwitch = (SwitchCompat) findViewById(R.id.query_switch);
        querySwitch.setOnCheckedChangeListener(this);

        soundSwitch = (SwitchCompat) findViewById(R.id.sound_switch);
        soundSwitch.setOnCheckedChangeListener(this);

        loginDirSwitch = (SwitchCompat) findViewById(R.id.loginDir_switch);
        loginDirSwitch.setOnCheckedChangeListener(this);

        // Runs after every listener is attached, so restoring a true state also sets the label
        // text and colour through onCheckedChanged.
        adsSwitch.setChecked(App.storage.getBoolean("AdsVal"));
        loginDirSwitch.setChecked(App.storage.getBoolean("LoginVal"));
        querySwitch.setChecked(App.storage.getBoolean("QueryVal"));
        soundSwitch.setChecked(App.storage.getBoolean("SoundVal"));

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        ImageButton back = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The password screen receives its title and the stored password through static
                // fields, so these are set before the intent is started.
                sys_PasswordActivity.pageTitle = SettingActivity.this.context.getResources().getString(R.string.lyt_password_title);
                sys_PasswordActivity.savedPassword = App.storage.get("password");
                Intent intent = new Intent(SettingActivity.this.context, sys_PasswordActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
