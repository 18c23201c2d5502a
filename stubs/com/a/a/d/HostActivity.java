package com.a.a.d;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the J2ME runtime's host activity: creates the MIDlet named by the activity's
 * "MIDlet" meta-data, shows the Display's current canvas scaled to fit, turns Android keys into
 * MIDP key codes for it, and runs the MIDlet's lifecycle (i on resume, j on pause, k on destroy).
 */
public class HostActivity extends Activity {

    private MIDlet midlet;
    private e display;
    private View screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MIDlet.setHost(this, this::appProperty, () -> runOnUiThread(this::finish));
        try {
            midlet = (MIDlet) Class.forName(appProperty("MIDlet")).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            throw new RuntimeException("cannot start the MIDlet", ex);
        }
        display = e.a(midlet);
        screen = new Screen(this);
        screen.setFocusable(true);
        setContentView(screen);
        display.setView(screen);
    }

    /** The activity's manifest meta-data for key, else the application's; null when absent. */
    private String appProperty(String key) {
        PackageManager pm = getPackageManager();
        Object value = null;
        try {
            Bundle md = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            if (md != null) {
                value = md.get(key);
            }
            if (value == null) {
                md = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
                if (md != null) {
                    value = md.get(key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return value == null ? null : String.valueOf(value);
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!midlet.isDestroyed()) {
            midlet.i();
        }
    }

    @Override
    protected void onPause() {
        if (!midlet.isDestroyed()) {
            midlet.j();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (!midlet.isDestroyed()) {
            midlet.k();
        }
        display.setView(null);
        super.onDestroy();
    }

    /** The MIDP key code of an Android key, 0 for none. */
    static int midpKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: return -5;
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_MENU: return -6;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_BACK: return -7;
            case KeyEvent.KEYCODE_STAR: return 42;
            case KeyEvent.KEYCODE_POUND: return 35;
            default:
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    return 48 + keyCode - KeyEvent.KEYCODE_0;
                }
                return 0;
        }
    }

    /** Mapped keys go to the current canvas: keyPressed on the first down, keyReleased on up. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The Back key maps to -7 and is consumed here like every mapped key, so it goes only to
        // the canvas and never gets Activity's default handling, which would finish the activity;
        // with no current canvas it is still consumed and does nothing.
        int code = midpKey(event.getKeyCode());
        if (code == 0) {
            return super.dispatchKeyEvent(event);
        }
        b canvas = display.getCurrent();
        if (canvas != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    canvas.keyPressed(code);
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                canvas.keyReleased(code);
            }
        }
        return true;
    }

    /** Draws the current canvas's bitmap, scaled to fit and centred, on black. */
    private final class Screen extends View {

        private final Paint paint = new Paint();
        private final Rect dst = new Rect();

        Screen(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas c) {
            c.drawColor(0xFF000000);
            b canvas = display.getCurrent();
            if (canvas == null) {
                return;
            }
            Bitmap bmp = canvas.getBitmap();
            float scale = Math.min(getWidth() / (float) bmp.getWidth(), getHeight() / (float) bmp.getHeight());
            int w = Math.round(bmp.getWidth() * scale);
            int h = Math.round(bmp.getHeight() * scale);
            int x = (getWidth() - w) / 2;
            int y = (getHeight() - h) / 2;
            dst.set(x, y, x + w, y + h);
            synchronized (bmp) {
                c.drawBitmap(bmp, null, dst, paint);
            }
        }
    }
}
