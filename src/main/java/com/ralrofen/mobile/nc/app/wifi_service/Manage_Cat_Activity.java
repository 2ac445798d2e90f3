/*
 * Lets the user manage the categories of one Wi-Fi network, chosen on the previous screen and
 * passed in as intent extras. `onCreate` publishes the network id and name into static fields of
 * the category list view, then shows and initializes that list. Two cards act as tabs. One
 * re-initializes the list, and the other opens the add-category screen for the same network. Each
 * tab swaps the highlight colours between the cards.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.ralrofen.mobile.nc.app.R;

public class Manage_Cat_Activity extends AppCompatActivity {
    /**
     * Set by the caller before this activity starts and shown in the title bar. It is read once in
     * `onCreate`.
     */
    public static String pageTitle = "";
    Context context;
    String networkId, networkName;
    private Get_Cat_Activity categoryList;
    TextView titleText, manageLabel, addLabel;
    Button resetButton;
    CardView categoryCard, wifiCard, addCard;
    ImageView addIcon, manageIcon;
    private androidx.appcompat.widget.Toolbar toolbar;


    /**
     * Highlights the add card, returns the other cards to the plain colour, and then opens the add
     * screen. The list stays visible behind it.
     */
    private void showAddTab(View view) {
        addCard.setCardBackgroundColor(getResources().getColor(R.color.app_color));
        addLabel.setTextColor(getResources().getColor(R.color.WhiteSmoke));
        addIcon.setColorFilter(ContextCompat.getColor(context, R.color.WhiteSmoke));
        categoryCard.setCardBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
        wifiCard.setCardBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
        manageLabel.setTextColor(getResources().getColor(R.color.app_color));
        manageIcon.setColorFilter(ContextCompat.getColor(context, R.color.app_color));
        openAddCategory();
    }

    /**
     * Re-initializes the category list on every press, so switching back refreshes its contents.
     */
    private void showManageTab(View view) {
        categoryCard.setCardBackgroundColor(getResources().getColor(R.color.app_color));
        wifiCard.setCardBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
        manageLabel.setTextColor(getResources().getColor(R.color.WhiteSmoke));
        manageIcon.setColorFilter(ContextCompat.getColor(context, R.color.WhiteSmoke));
        addCard.setCardBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
        addLabel.setTextColor(getResources().getColor(R.color.app_color));
        addIcon.setColorFilter(ContextCompat.getColor(context, R.color.app_color));
        categoryList.setVisibility(View.VISIBLE);
        categoryList.initViews();

    }

    private void closeScreen(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_main_activity);
        context = this;

        categoryList = (Get_Cat_Activity) findViewById(R.id.vw_mng_cat);
        categoryCard = (CardView) findViewById(R.id.btn_cat_nw);
        wifiCard = (CardView) findViewById(R.id.btn_wifi);
        addCard = (CardView) findViewById(R.id.add_cat);
        manageLabel = (TextView) findViewById(R.id.txt_mng);
        addLabel = (TextView) findViewById(R.id.txt_add);
        addIcon = (ImageView) findViewById(R.id.img_add);
        manageIcon = (ImageView) findViewById(R.id.img_mng);

        // The list is hidden here and shown again a few lines below, once its static inputs are
        // set.
        categoryList.setVisibility(View.GONE);

        // The keys match the extras that `openCategories` puts in the intent.
        Bundle b = getIntent().getExtras();
        networkId = b.getString("NWId");
        networkName = b.getString("NWName");

        addCard.setOnClickListener(view -> showAddTab(view));
        // Set before `initViews` runs, so the list's static network id and title are already in
        // place when it does.
        Get_Cat_Activity.networkId = networkId;
        Get_Cat_Activity.screenTitle = networkName;

        categoryList.setVisibility(View.VISIBLE);
        categoryList.initViews();
        categoryCard.setOnClickListener(view -> showManageTab(view));

        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(pageTitle);
        toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar);

        resetButton = (Button) findViewById(R.id.btn_reset);

        ImageButton closeScreen = (ImageButton) toolbar.findViewById(R.id.action_bar_home);

        closeScreen.setOnClickListener(view -> closeScreen(view));

    }

    /**
     * Passes the title through a static field set before starting. The network id goes as the
     * "NWId" extra.
     */
    public void openAddCategory() {
        // The title joins the add-category string, a fixed connecting word and the network name,
        // with spaces between them.
        Add_Cat_Activity.titleText = context.getResources().getString(R.string.txt_add_cat) + " " + "لـ" + " " + networkName;
        Intent intent = new Intent(context, Add_Cat_Activity.class);
        intent.putExtra("NWId", networkId);
        context.startActivity(intent);
    }

}
