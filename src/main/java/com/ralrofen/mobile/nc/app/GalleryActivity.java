/*
 * Returns one picture, from the gallery or the camera. Gallery opens a chooser for any image
 * content. Camera first checks the camera permission, then creates an empty MediaStore image entry
 * and has the camera write into it. onActivityResult picks the camera Uri or the returned Uri, and
 * cancel and back pass null. Every path ends in deliver, which sets the activity result, tells the
 * static callback together with requestMode and finishes the screen.
 */
package com.ralrofen.mobile.nc.app;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PermissionActivity;
import app.util.ResultCallback;

/**
 * Gets a picture from the gallery or the camera and hands it to the registered callback (and as the screen's result).
 */
public class GalleryActivity extends AppCompatActivity {
    // the caller's picture slot, handed back with the picture
    public static int requestMode;
    private static ResultCallback callback;
    private static final int PICK = 1, CAPTURE = 2;
    /**
     * Kept between starting the capture and its result, because the picture is read from this Uri
     * rather than from the intent the camera returns.
     */
    private Uri cameraUri;

    public static void setCallback(ResultCallback cb) {
        callback = cb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        findViewById(R.id.btn_gallery).setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(Intent.createChooser(pick, getString(R.string.lyt_gallery)), PICK);
        });
        findViewById(R.id.btn_camera).setOnClickListener(v -> {
            if (!PermissionActivity.isPermissionGranted(this, Manifest.permission.CAMERA)) {
                // After the permission request this tap ends, so the user has to tap the camera
                // button again once the permission is granted.
                new PermissionActivity().requestPermission(Manifest.permission.CAMERA, this);
                return;
            }
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(capture, CAPTURE);
        });
        findViewById(R.id.btn_cancel).setOnClickListener(v -> deliver(null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = null;
        if (resultCode == RESULT_OK)
            uri = requestCode == CAPTURE ? cameraUri : data != null ? data.getData() : null;
        deliver(uri);
    }

    @Override
    public void onBackPressed() {
        deliver(null);
    }

    private void deliver(Uri uri) {
        // A null Uri gives RESULT_CANCELED with no intent, and the callback receives false.
        Intent result = uri == null ? null : new Intent().setData(uri);
        setResult(uri == null ? RESULT_CANCELED : RESULT_OK, result);
        // Without a registered callback, the caller learns of the picture only through setResult.
        if (callback != null)
            callback.onResult(uri != null, result, requestMode, uri);
        finish();
    }
}
