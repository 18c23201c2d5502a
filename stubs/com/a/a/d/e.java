package com.a.a.d;

import android.view.View;
import java.util.WeakHashMap;
import java.util.Map;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the J2ME runtime's Display (javax.microedition.lcdui.Display): one per MIDlet,
 * holding the current canvas, which the host activity's view shows.
 */
public class e {

    private static final Map<MIDlet, e> displays = new WeakHashMap<>();

    private b current;
    private View view;

    private e() {
    }

    /** getDisplay(MIDlet). */
    public static synchronized e a(MIDlet m) {
        e d = displays.get(m);
        if (d == null) {
            d = new e();
            displays.put(m, d);
        }
        return d;
    }

    /** setCurrent(Displayable). */
    public synchronized void a(b canvas) {
        if (current != null && current != canvas) {
            current.view = null;
        }
        current = canvas;
        if (canvas != null) {
            canvas.view = view;
        }
        if (view != null) {
            view.postInvalidate();
        }
    }

    public synchronized b getCurrent() {
        return current;
    }

    /** The host's view that shows the current canvas (null when the host goes away). */
    synchronized void setView(View v) {
        view = v;
        if (current != null) {
            current.view = v;
        }
    }
}
