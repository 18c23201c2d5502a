/*
 * Checks ChargesManager's handling of payment results against a local BillingServer. A processed
 * transaction is posted to /result and kept in storage that Pay.results() reads back: it reads "4"
 * with id 101 once sent, but keeps its own code while no server is up. uploadRemainPaymentResults
 * retries kept results and posts saved extra results to /extra, and a non-repeatable item counts
 * as consumed only after a successful result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import billing.BillingServer;
import me.gall.totalpay.android.ChargesManager;
import me.gall.totalpay.android.SdkUtils;

@RunWith(RobolectricTestRunner.class)
public class ChargesManagerTest {

    private final ChargesManager charges = ChargesManager.getInstance(Pay.app());
    private BillingServer server;

    private void startServer() throws Exception {
        server = BillingServer.start(Pay.app());
    }

    @After
    public void tearDown() {
        // Pending tasks are awaited before the server stops, so background uploads do not reach a
        // stopped server.
        Pay.awaitTasks();
        if (server != null)
            server.stop();
    }

    @Test
    public void resultsAreUploadedAndASentOneIsMarkedWithItsId() throws Exception {
        startServer();
        charges.processPaymentTransaction("0", Pay.item(0), new Pay.Channel().billing, null);
        Pay.awaitTasks();

        BillingServer.Request post = server.getRequests().get(0);
        JSONObject body = new JSONObject(post.body);
        assertEquals("/result", post.path);
        // Result "0" is uploaded together with the channel id, the item's fee id, type and price,
        // and the billing keywords, order id and SDK version.
        assertEquals(Arrays.asList("1001", "0", "mmsms", "500", "0", "FAKEKW00", "ORDER-T1", "1.4.0"),
                Arrays.asList(body.getString("cid"), body.getString("tpFid"), body.getString("tpType"),
                        body.getString("tpPrice"), body.getString("result"), body.getString("keywords"),
                        body.getString("orderid"), body.getString("version")));
        // sign is the MD5 of price, uid, version and result concatenated with no separator.
        assertEquals(SdkUtils.getMD5Msg("500" + body.getString("uid") + "1.4.0" + "0"), post.headers.getFirst("sign"));
        List<JSONObject> kept = Pay.results();
        assertEquals("4", kept.get(0).getString("result"));
        assertEquals(101, kept.get(0).getInt("id"));

        charges.uploadRemainPaymentResults(Pay.app());
        // A failed transaction with result "1" follows; afterwards the server has two requests and
        // storage holds a single result.
        charges.processPaymentTransaction("1", Pay.item(1), new Pay.Channel().billing, "未付费");
        Pay.awaitTasks();
        assertEquals(2, server.getRequests().size());
        assertEquals(1, Pay.results().size());
    }

    @Test
    public void uploadRemainRetriesWhatFailedAndSendsExtraResults() throws Exception {
        // No server is running yet, so the upload fails and the kept result stays at "0".
        charges.processPaymentTransaction("0", Pay.item(0), new Pay.Channel().billing, null);
        Pay.awaitTasks();
        assertEquals("0", Pay.results().get(0).getString("result"));

        startServer();
        charges.saveExtraPaymentResult(42L, "{\"extra\":1}");
        charges.uploadRemainPaymentResults(Pay.app());
        Pay.awaitTasks();

        assertEquals("4", Pay.results().get(0).getString("result"));
        assertTrue(charges.getExtraRemainPaymentResults().isEmpty());
        // The retry and the extra upload run as separate tasks whose order is not fixed, so the
        // extra request is found by its path.
        BillingServer.Request extra = server.getRequests().get(server.getRequests().get(0).path.equals("/extra") ? 0 : 1);
        assertEquals(Arrays.asList("POST", "/extra", "{\"extra\":1}"), Arrays.asList(extra.method, extra.path, extra.body));
    }

    @Test
    public void aNonRepeatableItemIsConsumedOnceSent() throws Exception {
        // A failed result leaves item 2 unconsumed; the successful one consumes it, while item 0
        // stays unconsumed even after success.
        charges.processPaymentTransaction("1", Pay.item(2), new Pay.Channel().billing, "失败");
        assertFalse(charges.isPaymentConsumed(Pay.item(2)));
        charges.processPaymentTransaction("0", Pay.item(2), new Pay.Channel().billing, null);
        charges.processPaymentTransaction("0", Pay.item(0), new Pay.Channel().billing, null);
        assertTrue(charges.isPaymentConsumed(Pay.item(2)));
        assertFalse(charges.isPaymentConsumed(Pay.item(0)));
    }
}
