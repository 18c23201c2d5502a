import com.a.a.d.h;
import com.a.a.d.i;

public final class Painter {

    /**
     * Static, so each new Painter replaces the target of every static call.
     */
    private static h graphics;

    public Painter(h g) {
	graphics = g;
    }

    public static void setColor(int colorID) {
	graphics.setColor(colorID);
    }

    // Maps the game's transform index to the value passed to the region draw call
    private static int[] transforms = {0, 6, 3, 5, 2, 7, 1, 4};

    public static void drawTransformed(i image, int x, int y, int anchor, int transform) {
	// Draws the whole image; transform must be 0 to 7.
	graphics.a(image, 0, 0, image.getWidth(), image.getHeight(), transforms[transform], x, y, anchor);
    }
}
