public final class BuilderFactory {

    /**
     * Painter's static calls then draw on g.
     */
    static Painter createBuilder(com.a.a.d.h g) {
        return new Painter(g);
    }
}
