/**
 * Abstract base whose static initializer sets the shared GameCanvas.font once; the drawing
 * override is empty.
 */
public abstract class BaseMenu extends com.a.a.d.b {
   static {
      GameCanvas.font = com.a.a.d.g.r(0, 0, 8);
   }

   protected BaseMenu() {
   }

   @Override
   protected void a(com.a.a.d.h graphics) {
   }
}
