/*
 * Shows a bitmap preview, taking the picture and the toolbar title from static fields the caller
 * sets before starting it; the back button only closes the screen.
 */
package com.ralrofen.mobile.nc.app.sim_Service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.R;

public class SIM_ImagePriview extends BaseActivity {

    private Context context;
    /**
     * Set by the caller before launch; a null bitmap leaves the image view empty.
     */
    public static Bitmap previewBitmap;
    public static String titleText = "";
    ImageView previewImage;

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_priview_sim);
        context = this;
        // Toolbar configuration
        toolbar = findViewById(R.id.toolbar);
        TextView titleText = toolbar.findViewById(R.id.title_text);
        // this.titleText refers to the static title, because the local TextView shadows the name.
        titleText.setText(this.titleText);


        ImageButton backButton = toolbar.findViewById(R.id.btn_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });


        this.previewImage = findViewById(R.id.sim_image_view);
        try {
            // Any failure while setting the image is swallowed, so the screen stays blank.
            previewImage.setImageBitmap(previewBitmap);
        } catch (Exception ex) {


        }

    }
}
