import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the game, presses the keys of -Dkeys, and writes the screen
 * after the start and after each key to target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void play() throws Exception {
        billing.BillingServer server = billing.BillingServer.start(org.robolectric.RuntimeEnvironment.getApplication());
        try {
            GameRun run = new GameRun();
            run.frames(10);
            run.screenshot(new File("target/screens/00-start.png"));
            String keys = System.getProperty("keys", "");
            int n = 1;
            for (String token : keys.trim().split("\\s+")) {
                if (!token.isEmpty()) {
                    run.keys(token);
                    run.screenshot(new File(String.format("target/screens/%02d-%s.png", n++, token.replace('*', 'x'))));
                }
            }
        } finally {
            server.stop();
        }
    }
}
