package com.a.a.d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Stand-in for the J2ME runtime's Graphics (javax.microedition.lcdui.Graphics): draws with an
 * android.graphics.Canvas on a canvas's bitmap. It keeps the MIDP state itself (colour,
 * translation, a clip rectangle in screen pixels, font) and applies the clip per draw.
 * A colour whose top byte is 0 is opaque; any other ARGB value keeps its alpha.
 */
public class h {

    private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32, BASELINE = 64;

    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final Paint imagePaint = new Paint();
    private Paint textPaint;
    private final g defaultFont = g.r(0, 0, 8);
    private g font;
    private int color;
    private int tx, ty;
    private int cx, cy, cw, ch;
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final Rect src = new Rect();
    private final RectF dst = new RectF();

    h(Bitmap bitmap) {
        canvas = new Canvas(bitmap);
        paint.setAntiAlias(false);
        imagePaint.setAntiAlias(false);
        imagePaint.setFilterBitmap(false);
        reset();
    }

    /** The state a paint call starts with: no translation, full-screen clip, black, the small font. */
    void reset() {
        tx = 0;
        ty = 0;
        cx = 0;
        cy = 0;
        cw = canvas.getWidth();
        ch = canvas.getHeight();
        if (font != defaultFont) {
            setFont(defaultFont);
        }
        setColor(0);
    }

    public void setColor(int c) {
        color = (c >>> 24) == 0 ? 0xFF000000 | c : c;
        paint.setColor(color);
        textPaint.setColor(color);
    }

    public void setFont(g f) {
        font = f;
        textPaint = new Paint(f.paint);
        textPaint.setColor(color);
    }

    public void translate(int x, int y) {
        tx += x;
        ty += y;
    }

    /** getTranslateX(). */
    public int el() {
        return tx;
    }

    /** getTranslateY(). */
    public int em() {
        return ty;
    }

    /** getClipX(). */
    public int ej() {
        return cx - tx;
    }

    /** getClipY(). */
    public int ek() {
        return cy - ty;
    }

    /** getClipWidth(). */
    public int ei() {
        return cw;
    }

    /** getClipHeight(). */
    public int eh() {
        return ch;
    }

    /** setClip(x, y, w, h): replaces the clip. */
    public void p(int x, int y, int w, int h) {
        cx = x + tx;
        cy = y + ty;
        cw = Math.max(w, 0);
        ch = Math.max(h, 0);
    }

    /** clipRect(x, y, w, h): intersects the clip. */
    public void l(int x, int y, int w, int h) {
        int x1 = Math.max(cx, x + tx);
        int y1 = Math.max(cy, y + ty);
        int x2 = Math.min(cx + cw, x + tx + w);
        int y2 = Math.min(cy + ch, y + ty + h);
        cx = x1;
        cy = y1;
        cw = Math.max(x2 - x1, 0);
        ch = Math.max(y2 - y1, 0);
    }

    private boolean begin() {
        if (cw <= 0 || ch <= 0) {
            return false;
        }
        canvas.save();
        canvas.clipRect(cx, cy, cx + cw, cy + ch);
        return true;
    }

    private void fill(int x, int y, int w, int h) {
        canvas.drawRect(x + tx, y + ty, x + tx + w, y + ty + h, paint);
    }

    /** fillRect(x, y, w, h). */
    public void o(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0 || !begin()) {
            return;
        }
        fill(x, y, w, h);
        canvas.restore();
    }

    /** drawRect(x, y, w, h): the outline covers w+1 by h+1 pixels. */
    public void n(int x, int y, int w, int h) {
        if (w < 0 || h < 0 || !begin()) {
            return;
        }
        fill(x, y, w + 1, 1);
        if (h > 0) {
            fill(x, y + h, w + 1, 1);
            fill(x, y + 1, 1, h - 1);
            if (w > 0) {
                fill(x + w, y + 1, 1, h - 1);
            }
        }
        canvas.restore();
    }

    /** drawLine(x1, y1, x2, y2), both ends included. */
    public void m(int x1, int y1, int x2, int y2) {
        if (!begin()) {
            return;
        }
        if (x1 == x2 || y1 == y2) {
            fill(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
        } else {
            canvas.drawLine(x1 + tx + 0.5f, y1 + ty + 0.5f, x2 + tx + 0.5f, y2 + ty + 0.5f, paint);
            canvas.drawPoint(x2 + tx + 0.5f, y2 + ty + 0.5f, paint);
        }
        canvas.restore();
    }

    private static int anchorX(int x, int w, int anchor) {
        if ((anchor & HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & RIGHT) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        if ((anchor & VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & BOTTOM) != 0 ? y - h : y;
    }

    /** drawImage(img, x, y, anchor). */
    public void a(i img, int x, int y, int anchor) {
        Bitmap bmp = img.getBitmap();
        x = anchorX(x, bmp.getWidth(), anchor);
        y = anchorY(y, bmp.getHeight(), anchor);
        if (begin()) {
            canvas.drawBitmap(bmp, x + tx, y + ty, imagePaint);
            canvas.restore();
        }
    }

    /**
     * drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor) with the
     * MIDP Sprite transforms 0..7; a 90 or 270 degree turn makes the destination height x width.
     */
    public void a(i img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // (u, v) in the region goes to (a*u + b*v + c, d*u + e*v + f)
        float a, b, c, d, e, f;
        switch (transform) {
            case 0: a = 1; b = 0; c = 0; d = 0; e = 1; f = 0; break;   // NONE
            case 1: a = 1; b = 0; c = 0; d = 0; e = -1; f = h; break;  // MIRROR_ROT180
            case 2: a = -1; b = 0; c = w; d = 0; e = 1; f = 0; break;  // MIRROR
            case 3: a = -1; b = 0; c = w; d = 0; e = -1; f = h; break; // ROT180
            case 4: a = 0; b = 1; c = 0; d = 1; e = 0; f = 0; break;   // MIRROR_ROT270
            case 5: a = 0; b = -1; c = h; d = 1; e = 0; f = 0; break;  // ROT90
            case 6: a = 0; b = 1; c = 0; d = -1; e = 0; f = w; break;  // ROT270
            case 7: a = 0; b = -1; c = h; d = -1; e = 0; f = w; break; // MIRROR_ROT90
            default: throw new IllegalArgumentException("transform " + transform);
        }
        int dw = transform >= 4 ? h : w;
        int dh = transform >= 4 ? w : h;
        x = anchorX(x, dw, anchor) + tx;
        y = anchorY(y, dh, anchor) + ty;
        if (!begin()) {
            return;
        }
        values[0] = a; values[1] = b; values[2] = c + x;
        values[3] = d; values[4] = e; values[5] = f + y;
        values[6] = 0; values[7] = 0; values[8] = 1;
        matrix.setValues(values);
        canvas.concat(matrix);
        src.set(sx, sy, sx + w, sy + h);
        dst.set(0, 0, w, h);
        canvas.drawBitmap(img.getBitmap(), src, dst, imagePaint);
        canvas.restore();
    }

    /** drawString(s, x, y, anchor) in the current colour and font. */
    public void b(String s, int x, int y, int anchor) {
        x = anchorX(x, Math.round(textPaint.measureText(s)), anchor);
        if ((anchor & BOTTOM) != 0) {
            y -= font.descent;
        } else if ((anchor & BASELINE) == 0) {
            y += font.ascent;
        }
        if (begin()) {
            canvas.drawText(s, x + tx, y + ty, textPaint);
            canvas.restore();
        }
    }
}
