/*
 * Shrinks a bitmap so its pixel count is at most about targetArea, keeping its aspect ratio.
 */
package app.util2;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Bitmap downscaling helper.
 */

public class BitmapUtil {
    public static Bitmap downscaleToArea(Bitmap image, int targetArea) {
        int height = image.getHeight();
        int width = image.getWidth();
        double byteArea = (double) height * width / targetArea;

        if (byteArea <= 1) return image;

        // Both sides are divided by the square root. For example, 2000x1000 with target 500000
        // gives ratio 2, so the result is 1000x500.
        double ratio = Math.sqrt(byteArea);
        Log.d("mylog", "Ratio: " + ratio);
        int scaledHeight = (int) Math.round(height / ratio);
        int scaledWidth = (int) Math.round(width / ratio);

        return Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true);
    }
}
