import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.gall.totalpay.android.SdkUtils;
import mm.purchasesdk.Purchase;

/**
 * The shop through the game's keys: the right soft key opens it,
 * SOFT1 confirms and buys, SOFT2 goes back. A purchase is paid only when the test itself delivers
 * the SMS's SENT result or sets the MM stand-in paid.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    private final ExecutorService gameThread = Executors.newSingleThreadExecutor();
    private GameRun run;

    @Before
    public void setUp() {
        run = new GameRun();
        run.frames(10);
    }

    @After
    public void tearDown() {
        Purchase.setPaidForTest(false);
        gameThread.shutdownNow();
        Pay.awaitTasks();
    }

    private BattleScreen2 game() {
        return run.game();
    }

    /** PurchaseMenu's status: 0 browse, 1 confirm, 2 success, 3 failed. */
    private int status() throws Exception {
        Field status = PurchaseMenu.class.getDeclaredField("status");
        status.setAccessible(true);
        return status.getByte(game().battleSystem);
    }

    /**
     * SOFT1 on the confirm screen. Its frame (the blocking sendSms) runs on a game thread while
     * this thread runs the main looper, and answers each SMS with SENT when sent is true.
     */
    private void buy(boolean sent) throws Exception {
        int soft1 = GameRun.code("SOFT1");
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, soft1));
        Future<?> frame = gameThread.submit(() -> run.canvas.frame());
        while (!frame.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (sent && Pay.lastSms() != null)
                Pay.deliverSent(Activity.RESULT_OK);
            Thread.sleep(5);
        }
        frame.get();
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, soft1));
        run.frames(2);
    }

    // ------------------------------------------------------------------ purchases

    @Test
    public void unpaidPurchaseSendsTheSmsFailsAndGrantsNothing() throws Exception {
        // the start's refresh has written half of totalpay.conf so far
        String conf = SdkUtils.consumeStream(Pay.app().getAssets().open("totalpay.conf"));
        OutputStream half = Pay.app().openFileOutput("totalpay.conf", 0);
        half.write(conf.substring(0, conf.length() / 2).getBytes("UTF-8"));
        half.close();
        run.keys("SOFT2");
        assertEquals(120, game().phase);
        run.keys("SOFT1");
        assertEquals(1, status());
        run.keys("SOFT1"); // on the main thread: nothing answers the SMS within SmsSender's wait
        assertEquals(3, status());
        assertEquals("10650000", Pay.lastSms().getDestinationAddress());
        assertEquals(0, game().gold);
        assertFalse(game().battleSystem.hasItem(1));
        run.keys("SOFT1");
        assertEquals(0, status());
    }

    @Test
    public void paidSmsPurchaseGrantsGoldAndBothSurviveARestart() throws Exception {
        run.keys("SOFT2 SOFT1");
        buy(true);
        assertEquals(2, status());
        assertEquals(5000, game().gold);
        assertEquals(SmsSender.getInstance(Pay.app()).getBilling().getString("orderid"),
                Pay.results().get(0).getString("orderid"));
        run = run.restart();
        run.frames(10);
        assertEquals(5000, game().gold);
        assertTrue(game().battleSystem.hasItem(1));
    }

    @Test
    public void itemTenOpensTheStoryGate() throws Exception {
        run.keys("RIGHT*9 UP FIRE W20");
        assertEquals("守门人", game().title);
        run.keys("FIRE");
        assertEquals(120, game().phase); // the gate's shop, at 正版验证
        run.keys("SOFT2 FIRE W20 FIRE"); // left unbought, the gate stays locked
        assertEquals(120, game().phase);
        run.keys("SOFT1");
        buy(true);
        assertTrue(game().battleSystem.hasItem(10));
        assertEquals(5, game().countInBag(6));
        assertEquals(-10, game().phase);
        run.keys("FIRE W20 FIRE W20"); // script 5 goes on past the gate
        assertEquals("旁白", game().title);
    }

    @Test
    public void itemThreeLetsKeyNineRide() throws Exception {
        run.keys("RIGHT*3 UP FIRE W20 FIRE W20"); // the hunter unlocks the '9' key
        run.keys("9");
        assertEquals(120, game().phase); // the shop, at 御剑飞行
        run.keys("SOFT1");
        buy(false); // the MM stand-in answers unpaid
        assertEquals(3, status());
        assertFalse(game().battleSystem.hasItem(3));
        Purchase.setPaidForTest(true);
        run.keys("SOFT1 SOFT1");
        buy(false);
        assertTrue(game().battleSystem.hasItem(3));
        assertEquals(-10, game().phase);
        run.keys("9 DOWN");
        int y = game().mapScene.heroPixelY;
        run.press("DOWN", 1);
        assertEquals(16, game().mapScene.heroPixelY - y); // riding: a tile in 2 frames, walking takes 4
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void freeGiftsUnlockAtTheirSpentTotalAndOnlyOnce() throws Exception {
        byte[] counts = new byte[26];
        counts[25] = 12; // 12 yuan spent
        com.a.a.f.b.a("sword2Sms", true).b(1, counts, 0, counts.length);
        run = run.restart();
        run.frames(10);
        run.keys("SOFT2 DOWN*4 SOFT1 SOFT1"); // the gifts' group; 神兵礼包 needs 12
        assertTrue(game().battleSystem.hasItem(6));
        assertEquals(1, game().countInBag(13));
        assertEquals(1, game().countInBag(17));
        run.keys("W10 SOFT1 W10"); // claimed already
        assertEquals(1, game().countInBag(13));
        run.keys("DOWN SOFT1"); // 神兽礼包 needs 14
        assertFalse(game().battleSystem.hasItem(7));
        assertEquals(0, game().petCount);
        assertNull(Pay.lastSms());
    }

    @Test
    public void backLeavesGroupThenShopThenReturnsWhereItWasOpened() throws Exception {
        run.keys("SOFT2 DOWN*4 SOFT1 SOFT2");
        assertEquals(120, game().phase);
        run.keys("SOFT2");
        assertEquals(-10, game().phase);
        game().battleSystem.setMode(0); // as the heal prompt does when gold is short
        run.keys("W2 SOFT2");
        assertEquals(-10, game().phase);
        assertNull(game().menuLayout); // no shop text left as a map message
    }
}
