package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the J2ME runtime's Player (javax.microedition.media.Player). Sound is a device,
 * so this player reads its whole stream and keeps the MIDP states, loop count, media time and a
 * volume control, without making sound.
 */
public class Player {

    public static final int CLOSED = 0;
    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;

    private final String contentType;
    private final long contentLength;
    private final VolumeControl volume = new VolumeControl();
    private int state = UNREALIZED;
    private int loopCount = 1;
    private long mediaTime;

    Player(InputStream in, String type) throws IOException {
        if (in == null) {
            throw new IOException("no stream");
        }
        long n = 0;
        byte[] buf = new byte[4096];
        try {
            for (int r; (r = in.read(buf)) > 0; ) {
                n += r;
            }
        } finally {
            in.close();
        }
        contentLength = n;
        contentType = type;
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

    public void setLoopCount(int count) {
        checkOpen();
        loopCount = count;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public long setMediaTime(long time) {
        checkOpen();
        mediaTime = Math.max(time, 0);
        return mediaTime;
    }

    public long getMediaTime() {
        return mediaTime;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public Object getControl(String name) {
        checkOpen();
        return "VolumeControl".equals(name) ? volume : null;
    }
}
