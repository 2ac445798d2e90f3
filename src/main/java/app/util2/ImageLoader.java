/*
 * Decodes an image from a content URI at full resolution, then stretches it to a fixed size chosen
 * only by orientation; the size arguments are ignored. The result is kept in scaledBitmap and
 * returned. Any exception during loading is logged and caught, so the caller gets whatever an
 * earlier successful call left, or null. Each call also ensures a Pictures directory exists on
 * external storage.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Helper class to load a bitmap from a content URI and scale it to a fixed size.
 */

public class ImageLoader {
    /**
     * Last scaled result. It is returned again when a later load throws, and it stays null until
     * one load succeeds.
     */
    Bitmap scaledBitmap ;
    private Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    /**
     * Opens the URI read-only and decodes the whole image before closing the descriptor. A null
     * decode result surfaces in loadScaledBitmap as an exception caught there.
     */
    private Bitmap loadBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                context.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fd);

        parcelFileDescriptor.close();
        Log.v("IMAGEE",String.valueOf(image));
        return image;
    }

    /**
     * Load scaled bitmap: 720x960 for portrait, 960x720 for landscape, 960x960 for square images.
     * @param uri File to load bitmap from
     * @param maxHeight Not used
     * @param maxWidth Not used
     * @return Loaded bitmap, or the previously scaled bitmap on failure
     */
    public Bitmap loadScaledBitmap(Uri uri, int maxHeight, String maxWidth) {
        try
        {
            Bitmap bitmap = loadBitmapFromUri(uri);
            String s1 = String.valueOf(bitmap);
            Log.v("bbbb", s1);

            int width = bitmap.getWidth();
            String s2 = String.valueOf(width);
            Log.v("width", s2);

            int high = bitmap.getHeight();
            String s3 = String.valueOf(high);
            Log.v("hight", s3);

            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // createScaledBitmap takes width before height, so taller images become 720 wide by
            // 960 high, wider ones 960 by 720, and square ones 960 by 960, without bilinear
            // filtering. A 3000x2000 photo becomes 960x720, changing its aspect from 3:2 to 4:3.
            if (high > width)
            {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap,720,960,false);
                ByteArrayOutputStream outStr = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG,100,outStr);
            }

            else if (high < width)
            {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap,960,720,false);
                ByteArrayOutputStream outStr = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG,100,outStr);
            }


            else if (high == width)
            {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap,960,960,false);
                ByteArrayOutputStream outStr = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG,100,outStr);
            }
            return scaledBitmap;
        }
        catch(Exception e)
            { Log.v("ssss", e.getMessage()); }
        // Reached only after an exception.
        return  scaledBitmap;
    }
}
