package com.a.a.d;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Stand-in for the J2ME runtime's Canvas (javax.microedition.lcdui.Canvas): a 240x320 screen
 * whose paint method a(h) draws into an ARGB bitmap. repaint() paints at once, under the
 * bitmap's lock, and asks the host view to show the result.
 */
public abstract class b {

    private final Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
    private final h graphics = new h(bitmap);
    /** The host view showing this canvas, set by the Display; null while not shown. */
    volatile View view;

    protected b() {
        bitmap.eraseColor(0xFF000000);
    }

    /** paint(Graphics). */
    protected abstract void a(h g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    /** Paints now, with a fresh graphics state, then has the host view redraw. */
    public final void repaint() {
        synchronized (bitmap) {
            graphics.reset();
            a(graphics);
        }
        View v = view;
        if (v != null) {
            v.postInvalidate();
        }
    }

    /** repaint() has already painted, so there is nothing pending. */
    public final void serviceRepaints() {
    }

    /** The screen bitmap all painting goes to; lock on it while reading it. */
    public final Bitmap getBitmap() {
        return bitmap;
    }
}
