/*
 * Creates a GameCanvas, registers it through com.a.a.d.e, calls init, and forwards i, j and k to
 * startGame, pauseGame and exitGame.
 */
import javax.microedition.midlet.MIDlet;

public final class Sword extends MIDlet {

    private GameCanvas app = new GameCanvas(this);

    public Sword() {
        com.a.a.d.e.a(this).a(app);
        app.init();
    }

    @Override
    public final void i() {
        app.startGame();
    }

    @Override
    public final void j() {
        app.pauseGame();
    }

    @Override
    public final void k() {
	app.exitGame();
        er();
    }
}
