public final class PainterFactory {

    /**
     * Painter's static calls then draw on g.
     */
    static Painter createPainter(com.a.a.d.h g) {
        return new Painter(g);
    }
}
