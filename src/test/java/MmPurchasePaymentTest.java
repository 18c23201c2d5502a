/*
 * Checks MmPurchasePayment against the mm.purchasesdk.Purchase class on the test classpath, which
 * answers unpaid unless setPaidForTest(true) is called. A Pay.Channel records the UI messages and
 * a Pay.Outcome records the listener calls. Pay.results() reads back the results stored for
 * upload. After each pay the tests idle the main looper so the queued work and its answers run.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.payment.provider.MmPurchasePayment;
import mm.purchasesdk.Purchase;

@RunWith(RobolectricTestRunner.class)
public class MmPurchasePaymentTest {

    private final Pay.Outcome outcome = new Pay.Outcome();
    private Pay.Channel channel;

    @Before
    public void setUp() throws Exception {
        channel = new Pay.Channel();
        // hasInited is a private static flag, so it is cleared by reflection before each test and
        // every test starts on the init path.
        Field inited = MmPurchasePayment.class.getDeclaredField("hasInited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
    }

    @After
    public void tearDown() {
        // Restores the unpaid answer and waits for upload tasks so that the next test starts from
        // the same state.
        Purchase.setPaidForTest(false);
        Pay.awaitTasks();
    }

    @Test
    public void firstPayInitsThenOrdersAndTheStandInAnswersUnpaid() throws Exception {
        new MmPurchasePayment().pay(channel, Pay.item(3), outcome);
        // Before the looper runs, only the init message (type 1) has been sent.
        assertEquals(Arrays.asList("1:正在初始化，请稍候"), channel.ui);
        shadowOf(Looper.getMainLooper()).idle();
        new MmPurchasePayment().pay(channel, Pay.item(3), outcome);
        shadowOf(Looper.getMainLooper()).idle();

        // After both pays there are three type-2 messages with null data and two unpaid failures,
        // one per pay call.
        assertEquals(Arrays.asList("1:正在初始化，请稍候", "2:null", "2:null", "2:null"), channel.ui);
        assertEquals(Arrays.asList("fail:订购结果：未付费", "fail:订购结果：未付费"), outcome.calls);
        JSONObject result = Pay.results().get(0);
        // The stored result has code 1 with the unpaid remark, and takes fid 3, type mmiap and
        // price 700 from item 3 of totalpay.conf.
        assertEquals(Arrays.asList("1", "未付费", "3", "mmiap", "700"), Arrays.asList(result.getString("result"),
                result.getString("tpRemark"), result.getString("tpFid"), result.getString("tpType"),
                result.getString("tpPrice")));
    }

    @Test
    public void paidWhenTheTestSetsTheStandInPaid() throws Exception {
        Purchase.setPaidForTest(true);
        new MmPurchasePayment().pay(channel, Pay.item(8), outcome);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("success:8"), outcome.calls);
        JSONObject result = Pay.results().get(0);
        // A paid MM order is stored with result 3, and its orderid is copied from the channel's
        // billing JSON.
        assertEquals("3", result.getString("result"));
        assertEquals("ORDER-T1", result.getString("orderid"));
    }
}
