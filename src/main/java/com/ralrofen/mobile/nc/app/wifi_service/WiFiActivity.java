/*
 * Hosts a screen with two embedded panels, one for adding networks and one for managing them,
 * switched by two cards whose colors swap to mark the active one; the manage panel is shown and
 * initialized at start. A contacts button opens a phone-number picker when the contacts permission
 * is already granted, and otherwise launches PermLay with a permission request. The picked number
 * is cleaned and, for the listed prefixes, cut to the configured mobile length before it is
 * written into the wifi_code field.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;

import app.util.WebServiceClient;
import app.util.PermissionActivity;

public class WiFiActivity extends  AppCompatActivity {
    Context context;
    TextView titleView;
    /**
     * Static title, read once in onCreate.
     */
    public static String TITLE = "";
    private Add_NetWork_Activity addNetworkView;
    private ManageNetWork_Activity manageNetworkView;
    private Toolbar toolbar;
    ImageView addIcon,manageIcon;
    Button resetButton;
    CardView manageCard,wifiCard,addCard;
    TextView addLabel,manageLabel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_main_activity);

        context = this;

        // These casts require the views at these ids in the layout to be the custom panel classes.
        addNetworkView = (Add_NetWork_Activity) findViewById(R.id.vw_add_nw);
        manageNetworkView = (ManageNetWork_Activity) findViewById(R.id.vw_mng_nw);
        manageCard = (CardView) findViewById(R.id.btn_mng_wifi);
        wifiCard = (CardView) findViewById(R.id.btn_wifi);
        addCard = (CardView) findViewById(R.id.add_netBtn);
        manageLabel = (TextView)findViewById(R.id.txt_mng);
        addLabel = (TextView)findViewById(R.id.txt_add);
        addIcon = (ImageView)findViewById(R.id.img_add);
        manageIcon = (ImageView)findViewById(R.id.img_mng);


        // Both panels are hidden first, so only the selected one becomes visible.
        manageNetworkView.setVisibility(View.GONE);
        addNetworkView.setVisibility(View.GONE);
        addCard.setOnClickListener(view -> showAddView(view));


        // the manage network screen is shown first
        manageNetworkView.setVisibility(View.VISIBLE);
        // Only the manage panel is initialized at creation; the add panel is initialized when its
        // card is tapped.
        manageNetworkView.initViews();
        manageCard.setCardBackgroundColor(getResources().getColor(R.color.app_color));
        manageLabel.setTextColor(getResources().getColor(R.color.WhiteSmoke));
        manageIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.WhiteSmoke));
        manageCard.setOnClickListener(view -> showManageView(view));


        ImageButton btn_CardFromContactToEdit = (ImageButton) findViewById(R.id.btn_load_cont);

        btn_CardFromContactToEdit.setOnClickListener(v -> {onLoadContacts(v);});

        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(TITLE);
        toolbar = findViewById(R.id.toolbar);
        resetButton = (Button) findViewById(R.id.btn_reset);

        //actionbar stuff

        ((ImageButton) toolbar.findViewById(R.id.action_bar_home)).setOnClickListener(view -> {onHomeClicked(view);});

    }

    private void showAddView(View view) {
        addCard.setCardBackgroundColor(getResources().getColor(R.color.app_color));
        addLabel.setTextColor(getResources().getColor(R.color.WhiteSmoke));
        addIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.WhiteSmoke));
        // wifiCard is set to the neutral color in both switches and is never highlighted by this
        // class.
        manageCard.setCardBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
        wifiCard.setCardBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
        manageLabel.setTextColor(getResources().getColor(R.color.app_color));
        manageIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.app_color));
        // Sets the add panel's static emptyValue from resources before its initViews call.
        Add_NetWork_Activity.emptyValue = context.getResources().getString(R.string.txt_add_wifi);
        manageNetworkView.setVisibility(View.GONE);
        addNetworkView.setVisibility(View.VISIBLE);
        // initViews runs on every switch, so each tap on a card re-initializes that panel.
        addNetworkView.initViews();
        return;
    }
    private void showManageView(View view) {
        manageCard.setCardBackgroundColor(getResources().getColor(R.color.app_color));
        wifiCard.setCardBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
        manageLabel.setTextColor(getResources().getColor(R.color.WhiteSmoke));
        manageIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.WhiteSmoke));
        addCard.setCardBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
        addLabel.setTextColor(getResources().getColor(R.color.app_color));
        addIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.app_color));
        addNetworkView.setVisibility(View.GONE);
        manageNetworkView.setVisibility(View.VISIBLE);
        manageNetworkView.initViews();
        return;
    }

    private void onLoadContacts(View v){
        if (PermissionActivity.isPermissionGranted(context,Manifest.permission.READ_CONTACTS)){
            Intent intentPick = new Intent(Intent.ACTION_PICK,
                    Contacts.CONTENT_URI);
            intentPick.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // Request code 1 is matched again in onActivityResult.
            startActivityForResult(intentPick, 1);
        }else {
            Intent j = new Intent(context, PermLay.class);
            j.putExtra("PermType", 3);
            j.putExtra("PermDetail","لغرض  عرض اسماء العملاء الرجاء السماح للتطبيق الوصول الى جهات الاتصال");
            // PermLay receives type 3, a detail text, and this activity through its static
            // permContext field before it starts.
            PermLay.permContext = context;
            context.startActivity(j);
        }
    }

    private void onHomeClicked(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == 1 && resultCode == RESULT_OK) {
            try {
                Uri contactData = data.getData();
                Cursor cursor = context.getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                // Only the first returned row is used.
                if (cursor!=null && cursor.moveToNext()) {

                    // Strips spaces, dashes and parentheses, so "+967 (77) 123-4567" becomes
                    // "+967771234567".
                    String number = cursor.getString(0).replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                    String selectedPhone;
                    // For these prefixes only the trailing loadMobileLength() characters are kept;
                    // with a length of 9, "+967771234567" becomes "771234567". A number shorter
                    // than that length throws, and the catch below handles it.
                    if (number.startsWith("00967") || number.startsWith("967") || number.startsWith("+967")) {
                        selectedPhone = number.substring(number.length() - WebServiceClient.loadMobileLength());
                    } else {
                        selectedPhone = number;
                    }

                    ((EditText) findViewById(R.id.wifi_code)).setText(selectedPhone);

                }
            } catch (Exception ex) {
                // Any failure is only printed, and the wifi_code field keeps its previous text.
                ex.printStackTrace();
            }
        }
    }
}
