package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the J2ME runtime's MIDPHelper (javax.microedition.enhance.MIDPHelper): opens a
 * class-path resource, as Class.getResourceAsStream does in a MIDlet jar.
 */
public final class MIDPHelper {

    private MIDPHelper() {
    }

    /** The resource at path ("/data/..."), read whole so available() gives its length; null when missing. */
    public static InputStream A(String path) throws IOException {
        String name = path.startsWith("/") ? path.substring(1) : path;
        InputStream in = MIDPHelper.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; ) {
                out.write(buf, 0, r);
            }
            return new ByteArrayInputStream(out.toByteArray());
        } finally {
            in.close();
        }
    }
}
