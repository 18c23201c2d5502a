import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import com.a.a.d.HostActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The game as the host activity starts it, with its loop paused so that tests and the start
 * command drive the frames themselves.
 */
final class GameRun {
    final ActivityController<HostActivity> controller;
    final HostActivity activity;
    final GameCanvas canvas;

    GameRun() {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        canvas = (GameCanvas) com.a.a.d.e.a(activity.getMidlet()).getCurrent();
        canvas.pauseGame();
    }

    BattleScreen2 game() {
        return canvas.game;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.frame();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static int code(String name) {
        switch (name) {
        case "UP": return KeyEvent.KEYCODE_DPAD_UP;
        case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
        case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
        case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
        case "FIRE": return KeyEvent.KEYCODE_DPAD_CENTER;
        case "SOFT1": return KeyEvent.KEYCODE_SOFT_LEFT;
        case "SOFT2": return KeyEvent.KEYCODE_SOFT_RIGHT;
        case "STAR": return KeyEvent.KEYCODE_STAR;
        case "POUND": return KeyEvent.KEYCODE_POUND;
        default: return KeyEvent.KEYCODE_0 + Integer.parseInt(name);
        }
    }

    /** Presses and releases one key, then lets the game run until it has settled. */
    void press(String name, int settle) {
        int code = code(name);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(settle);
    }

    /** Keys such as "DOWN*3 FIRE W20": NAME*n presses n times, Wn waits n frames. */
    void keys(String list) {
        for (String token : list.trim().split("\\s+")) {
            if (token.isEmpty()) {
                continue;
            }
            if (token.matches("W\\d+")) {
                frames(Integer.parseInt(token.substring(1)));
                continue;
            }
            String[] part = token.split("\\*");
            int n = part.length > 1 ? Integer.parseInt(part[1]) : 1;
            for (int i = 0; i < n; i++) {
                press(part[0], 8);
            }
        }
    }

    void screenshot(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap screen = canvas.getBitmap();
        synchronized (screen) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Ends the app as Android would (pause, stop, destroy) and starts it again. */
    GameRun restart() {
        controller.pause().stop().destroy();
        return new GameRun();
    }
}
