package com.a.a.d;

import android.graphics.Paint;

/**
 * Stand-in for the J2ME runtime's Font (javax.microedition.lcdui.Font): the plain system
 * typeface at a pixel size picked from the MIDP size (SIZE_SMALL 8: 14 px, SIZE_MEDIUM 0: 16 px,
 * SIZE_LARGE 16: 18 px), which fits the game's 20-px text lines. Face and style are not told apart.
 */
public class g {

    final Paint paint = new Paint();
    /** Pixels above the baseline and below it. */
    final int ascent;
    final int descent;

    private g(int size) {
        paint.setAntiAlias(true);
        paint.setTextSize(size == 8 ? 14 : size == 16 ? 18 : 16);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        ascent = -fm.ascent;
        descent = fm.descent;
    }

    /** getFont(face, style, size). */
    public static g r(int face, int style, int size) {
        return new g(size);
    }

    /** charWidth(char). */
    public int e(char c) {
        return Math.round(paint.measureText(String.valueOf(c)));
    }

    /** stringWidth(String). */
    public int C(String s) {
        return Math.round(paint.measureText(s));
    }
}
