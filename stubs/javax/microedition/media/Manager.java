package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the J2ME runtime's media Manager (javax.microedition.media.Manager): makes a
 * Player from a stream.
 */
public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(InputStream in, String type) throws IOException {
        return new Player(in);
    }
}
