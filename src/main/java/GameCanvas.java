import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.midlet.MIDlet;

import android.content.Context;
import android.os.Vibrator;

/**
 * The game's canvas and loop. One frame hands the pending key to the game, runs the current
 * phase's update and repaints. The font is set by BaseMenu's static initializer.
 */
public class GameCanvas extends BaseMenu implements Runnable {
    static com.a.a.d.g font;
    static int keyState;
    static boolean keyPressed;
    static boolean keyHeld;
    static int lastKey;
    static byte dialogBusy;
    private static Vibrator vibrator;

    Context context;
    byte loadProgress;
    BattleScreen2 game;
    MusicPlayer music = new MusicPlayer();
    private byte areaTrack = -1;
    private Thread loop;
    private volatile boolean running;

    GameCanvas(MIDlet midlet) {
        context = midlet.getContext();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    final void init() {
        game = new BattleScreen2(this);
    }

    final synchronized void startGame() {
        music.resume();
        if (!running) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    final void pauseGame() {
        Thread t;
        synchronized (this) {
            running = false;
            t = loop;
            loop = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
        boolean on = music.enabled;
        music.stop();
        music.enabled = on;
    }

    final void exitGame() {
        pauseGame();
        game.battleSystem.closeStore();
        if (music.player != null) {
            music.player.close();
        }
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            long left = 60 - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * One frame: a new press is handed on once; a held arrow key repeats, so the hero keeps
     * walking until it is released or a consumer clears the latch.
     */
    final synchronized void frame() {
        int key = 0;
        if (keyPressed) {
            key = lastKey;
            keyPressed = false;
        } else if (keyHeld && lastKey <= -1 && lastKey >= -4) {
            key = lastKey;
        }
        game.keyCode = key;
        game.update();
        repaint();
    }

    @Override
    protected void a(com.a.a.d.h g) {
        BattleScreen.graphics = g;
        g.setFont(font);
        if (game != null) {
            game.paint();
        }
    }

    @Override
    protected void keyPressed(int code) {
        lastKey = code;
        keyState = code;
        keyPressed = true;
        keyHeld = true;
    }

    @Override
    protected void keyReleased(int code) {
        keyHeld = false;
    }

    final void flushScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * Reads a PNG resource; a missing or broken file gives null, and callers load it again.
     */
    final com.a.a.d.i loadImage(String path) {
        try {
            InputStream in = MIDPHelper.A(path);
            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            return com.a.a.d.i.f(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Plays the area's track, unless music was switched off; the track is kept for when it is
     * switched on again.
     */
    final void setAreaTheme(int theme) {
        areaTrack = (byte) theme;
        if (music.enabled) {
            music.playTrack(theme);
        }
    }

    final void setMusic(boolean on) {
        if (on) {
            music.playTrack(areaTrack);
        } else {
            music.stop();
        }
    }

    static void vibrate(int ms) {
        if (vibrator != null) {
            vibrator.vibrate(ms);
        }
    }

    /**
     * Keys pressed while a payment was waiting are dropped.
     */
    final void onPurchaseComplete() {
        BattleScreen2.clearKeys();
    }

    /**
     * Starts a new game: the save is deleted and the game state built again, between frames.
     */
    final synchronized void resetState() {
        game.accessRecord(0, null, 3);
        game.initGame();
    }
}
