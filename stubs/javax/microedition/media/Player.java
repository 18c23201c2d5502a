package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the J2ME runtime's Player (javax.microedition.media.Player). Sound is a device,
 * so this player takes its stream and keeps the MIDP states and a volume control, without making
 * sound.
 */
public class Player {

    public static final int CLOSED = 0;
    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;

    private final VolumeControl volume = new VolumeControl();
    private int state = UNREALIZED;

    Player(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no stream");
        }
        in.close();
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    /** prefetch(). */
    public void ep() {
        checkOpen();
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public int getState() {
        return state;
    }

    public void start() {
        checkOpen();
        state = STARTED;
    }

    public void stop() {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    /** Silent, so every loop count plays the same. */
    public void setLoopCount(int count) {
        checkOpen();
    }

    /** Silent, so playback stays at its start. */
    public long setMediaTime(long time) {
        checkOpen();
        return 0;
    }

    public Object getControl(String name) {
        checkOpen();
        return "VolumeControl".equals(name) ? volume : null;
    }
}
