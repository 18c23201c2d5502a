package javax.microedition.midlet;

import java.util.function.Function;

/**
 * Stand-in for the J2ME runtime's MIDlet (javax.microedition.midlet.MIDlet): the application
 * base class, run by the host activity (com.a.a.d.HostActivity).
 *
 * This class names no Android type: under Robolectric every javax.* class is loaded outside the
 * Android sandbox, where android.* classes are other classes than the app's. So the host hands
 * over its Context as an Object, and its manifest lookup and its finish as JDK functions, all
 * through setHost before it creates the MIDlet; the constructor captures them.
 */
public abstract class MIDlet {

    private static Object hostContext;
    private static Function<String, String> hostProperties;
    private static Runnable hostExit;

    private final Object context;
    private final Function<String, String> properties;
    private final Runnable exit;
    private volatile boolean destroyed;

    protected MIDlet() {
        context = hostContext;
        properties = hostProperties;
        exit = hostExit;
    }

    /**
     * Called by the host before it creates the MIDlet: its android.content.Context, the lookup
     * behind getAppProperty, and what notifyDestroyed does (both may be null).
     */
    public static void setHost(Object context, Function<String, String> appProperties, Runnable onDestroyed) {
        hostContext = context;
        hostProperties = appProperties;
        hostExit = onDestroyed;
    }

    /** The android.content.Context the host gave the runtime, for the runtime's own files. */
    public static Object getHostContext() {
        return hostContext;
    }

    /** startApp(). */
    public abstract void i();

    /** pauseApp(). */
    public abstract void j();

    /** destroyApp(). */
    public abstract void k();

    /** notifyDestroyed(): the host finishes. */
    public final void er() {
        destroyed = true;
        if (exit != null) {
            exit.run();
        }
    }

    /** Whether er() was called. */
    public final boolean isDestroyed() {
        return destroyed;
    }

    /** The host's manifest meta-data for key; null when absent. */
    public String getAppProperty(String key) {
        return properties == null ? null : properties.apply(key);
    }

    /**
     * The android.content.Context the host gave the runtime, typed by the caller
     * (Context c = midlet.getContext()), as Android's own findViewById does.
     */
    @SuppressWarnings("unchecked")
    public final <T> T getContext() {
        return (T) context;
    }
}
