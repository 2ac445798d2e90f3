// Stand-in for Android-Image-Cropper 2.8 (not served): CropImageOptions, the crop settings handed to the crop screen.
package com.theartofdev.edmodo.cropper;

import android.os.Parcel;
import android.os.Parcelable;

/** Crop settings: the crop window's aspect ratio and the JPEG quality of the output. */
public class CropImageOptions implements Parcelable {
    public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
        @Override
        public CropImageOptions createFromParcel(Parcel in) {
            CropImageOptions o = new CropImageOptions();
            o.fixAspectRatio = in.readInt() == 1;
            o.aspectRatioX = in.readInt();
            o.aspectRatioY = in.readInt();
            o.initialCropWindowPaddingRatio = in.readFloat();
            o.outputCompressQuality = in.readInt();
            return o;
        }

        @Override
        public CropImageOptions[] newArray(int size) {
            return new CropImageOptions[size];
        }
    };

    // true: the crop window keeps aspectRatioX:aspectRatioY; false: it is the picture less the padding
    public boolean fixAspectRatio;
    public int aspectRatioX = 1;
    public int aspectRatioY = 1;
    // share of each side left out of the crop window
    public float initialCropWindowPaddingRatio = 0.1f;
    public int outputCompressQuality = 90;

    public CropImageOptions() {
    }

    /** Throws when a setting is out of range, as the library does. */
    public void validate() {
        if (aspectRatioX <= 0 || aspectRatioY <= 0)
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        if (initialCropWindowPaddingRatio < 0 || initialCropWindowPaddingRatio >= 0.5)
            throw new IllegalArgumentException("Cannot set initial crop window padding value to a number < 0 or >= 0.5");
        if (outputCompressQuality < 0 || outputCompressQuality > 100)
            throw new IllegalArgumentException("Cannot set output compress quality to a number < 0 or > 100");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fixAspectRatio ? 1 : 0);
        dest.writeInt(aspectRatioX);
        dest.writeInt(aspectRatioY);
        dest.writeFloat(initialCropWindowPaddingRatio);
        dest.writeInt(outputCompressQuality);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
