import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mm.purchasesdk.Purchase;

@RunWith(RobolectricTestRunner.class)
public class SmsSenderTest {

    private final ExecutorService gameThread = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        Purchase.setPaidForTest(false);
        gameThread.shutdownNow();
        Pay.awaitTasks();
    }

    /** sendSms on a game thread while this (main) thread runs the looper and answers each SMS. */
    private boolean sendOnGameThread(int item, boolean deliverSent) throws Exception {
        Future<Boolean> paid = gameThread.submit(() -> SmsSender.getInstance(Pay.app()).sendSms(-1, 0, item));
        while (!paid.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (deliverSent && Pay.lastSms() != null)
                Pay.deliverSent(Activity.RESULT_OK);
            Thread.sleep(5);
        }
        return paid.get();
    }

    @Test
    public void unpaidOnTheMainThreadAfterItsWait() {
        assertFalse(SmsSender.getInstance(Pay.app()).sendSms(-1, 0, 10));
        assertEquals("10650000", Pay.lastSms().getDestinationAddress());
    }

    @Test
    public void paidWhenTheTestDeliversSent() throws Exception {
        assertTrue(sendOnGameThread(10, true));
        JSONObject result = Pay.results().get(0);
        assertEquals("10", result.getString("tpFid"));
        assertEquals(SmsSender.getInstance(Pay.app()).getBilling().getString("orderid"), result.getString("orderid"));
    }

    @Test
    public void mmiapItemsPayThroughTheMmStandIn() throws Exception {
        assertFalse(sendOnGameThread(3, false));
        Purchase.setPaidForTest(true);
        assertTrue(sendOnGameThread(3, false));
    }
}
