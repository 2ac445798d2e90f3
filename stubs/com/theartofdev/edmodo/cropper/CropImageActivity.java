// Stand-in for Android-Image-Cropper 2.8 (not served): CropImageActivity, the crop screen.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the crop window of the picked picture; "crop" writes that part to a cache file and returns its Uri
 * (RESULT_OK), a picture that cannot be read or written returns the error (code 204), back cancels.
 */
public class CropImageActivity extends AppCompatActivity {
    private Bitmap cropped;
    private CropImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle bundle = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE);
            Uri source = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE);
            options = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
            if (options == null)
                options = new CropImageOptions();
            Bitmap picture = null;
            if (source != null) {
                try (InputStream in = getContentResolver().openInputStream(source)) {
                    picture = BitmapFactory.decodeStream(in);
                }
            }
            if (picture == null)
                throw new IOException("Failed to load the picture: " + source);
            // Unlike the library's crop screen, where the user can move and resize the crop
            // window, this stub crops once at the initial window, so the preview already shows the
            // final crop and "crop" only saves it.
            Rect window = cropWindow(picture.getWidth(), picture.getHeight(), options);
            cropped = Bitmap.createBitmap(picture, window.left, window.top, window.width(), window.height());
        } catch (Exception e) {
            finishWith(null, e);
            return;
        }
        ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setImageBitmap(cropped);
        Button crop = new Button(this);
        crop.setText("قص");
        crop.setOnClickListener(v -> save());
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(crop);
        screen.addView(preview);
        setContentView(screen);
    }

    /** The initial crop window of the library: the picture less the padding, or the largest centred window of the fixed ratio. */
    static Rect cropWindow(int width, int height, CropImageOptions o) {
        int padX = Math.round(width * o.initialCropWindowPaddingRatio);
        int padY = Math.round(height * o.initialCropWindowPaddingRatio);
        int w = Math.max(1, width - 2 * padX);
        int h = Math.max(1, height - 2 * padY);
        if (o.fixAspectRatio) {
            if ((long) w * o.aspectRatioY > (long) h * o.aspectRatioX)
                w = Math.max(1, h * o.aspectRatioX / o.aspectRatioY);
            else
                h = Math.max(1, w * o.aspectRatioY / o.aspectRatioX);
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    private void save() {
        try {
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, options.outputCompressQuality, out);
            }
            finishWith(Uri.fromFile(file), null);
        } catch (IOException e) {
            finishWith(null, e);
        }
    }

    private void finishWith(Uri uri, Exception error) {
        Intent data = new Intent();
        data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(uri, error));
        setResult(error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
