package com.a.a.d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the J2ME runtime's Image (javax.microedition.lcdui.Image): an immutable image
 * decoded from PNG bytes into an Android Bitmap.
 */
public class i {

    private final Bitmap bitmap;

    private i(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** createImage(byte[] data, int offset, int length); bad data gives IllegalArgumentException. */
    public static i f(byte[] data, int off, int len) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        o.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, off, len, o);
        if (bmp == null) {
            throw new IllegalArgumentException("cannot decode image");
        }
        return new i(bmp);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
