/*
 * Exercises SmsPayment with Robolectric's shadow SmsManager. Each sent SMS is read with
 * Pay.lastSms and answered with Pay.deliverSent, which fires its sent intent with a chosen result
 * code. A first payment sends INIT, and the SPAY order follows only after INIT's SENT result. The
 * outcome comes from the order's SENT result, an error result or a timeout. The fixed IMEI and
 * IMSI set on the TelephonyManager shadow let the tests rebuild the expected fields, including the
 * transaction ID and MD5 signature.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.payment.provider.SmsPayment;
import me.gall.totalpay.android.Base64;
import me.gall.totalpay.android.PaymentItem;
import mm.sms.purchasesdk.fingerprint.IdentifyApp;

@RunWith(RobolectricTestRunner.class)
public class SmsPaymentTest {

    private static final String IMEI = "860000000000001", IMSI = "460001234567890";

    private final Pay.Outcome outcome = new Pay.Outcome();
    private Pay.Channel channel;

    @Before
    public void setUp() throws Exception {
        channel = new Pay.Channel();
        TelephonyManager tm = (TelephonyManager) Pay.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setSubscriberId(IMSI);
    }

    @After
    public void tearDown() {
        Pay.awaitTasks();
    }

    @Test
    public void sendsInitOncePerAppIdThenTheOrder() throws Exception {
        new SmsPayment().pay(channel, Pay.item(0), outcome);
        assertEquals("10650000", Pay.lastSms().getDestinationAddress());
        String[] init = Pay.lastSms().getText().split("#");
        // INIT fields 0, 2, 3, 4, 5 and 7 are compared; the IMSI and IMEI travel Base64-encoded.
        assertEquals(Arrays.asList("INIT", "FAKE-PROGRAM", "0000000000", Base64.encodeBytes(IMSI.getBytes()),
                Base64.encodeBytes(IMEI.getBytes()), "35"),
                Arrays.asList(init[0], init[2], init[3], init[4], init[5], init[7]));

        Pay.deliverSent(Activity.RESULT_OK);
        String[] order = Pay.lastSms().getText().split("#");
        // The transaction ID comes from app id, pay code, IMEI and IMSI, and the message carries
        // its characters 8 to 23.
        String txn = IdentifyApp.generateTransactionID("FAKE-SMS-APPID", "FAKE-SMS-00", IMEI, IMSI).substring(8, 24);
        // The signature is the MD5 of the order fields plus app key and MD5 string joined by '#',
        // of which characters 8 to 23 are sent; order[1] is taken from the message itself.
        String signed = String.join("#", "SPAY", order[1], "FAKE-PROGRAM", "0000000000", "FAKE-SMS-00", txn, IMSI, IMEI,
                "FAKE-SMS-APPKEY", "FAKE-MD5");
        assertEquals(Arrays.asList("SPAY", "FAKE-PROGRAM", "0000000000", "FAKE-SMS-00", txn, init[4], init[5],
                SmsPayment.getStringMD5String(signed).substring(8, 24)),
                Arrays.asList(order[0], order[2], order[3], order[4], order[5], order[6], order[7], order[8]));
        // No outcome yet, because success waits for the order SMS's own SENT result.
        assertTrue(outcome.calls.isEmpty());

        Pay.deliverSent(Activity.RESULT_OK);
        assertEquals(Arrays.asList("success:0"), outcome.calls);
        JSONObject result = Pay.results().get(0);
        // A sent SMS order is stored with result 0 and the channel's orderid.
        assertEquals("0", result.getString("result"));
        assertEquals("ORDER-T1", result.getString("orderid"));

        // A second item goes straight to SPAY with no new INIT, as init is sent once per app id.
        new SmsPayment().pay(channel, Pay.item(1), outcome);
        assertEquals("SPAY", Pay.lastSms().getText().split("#")[0]);
    }

    @Test
    public void failsAtOnceWithLbeInstalledOrWithoutProgramId() throws Exception {
        // This item has no PROGRAM parameter and fails with the version-mismatch message before
        // any SMS is sent.
        PaymentItem noProgram = new PaymentItem(new JSONObject(
                "{id:'x', type:'mmsms', params:{APPID:'A', PAYCODE:'P', ADDRESS:'10650000'}}"));
        new SmsPayment().pay(channel, noProgram, outcome);

        // With com.lbe.security installed, even a valid item fails at once with the uninstall
        // message, and no SMS is sent either.
        PackageInfo lbe = new PackageInfo();
        lbe.packageName = "com.lbe.security";
        shadowOf(Pay.app().getPackageManager()).installPackage(lbe);
        new SmsPayment().pay(channel, Pay.item(0), outcome);

        assertEquals(Arrays.asList("fail:计费数据版本不一致", "fail:请先卸载LBE安全大师，该软件会导致支付功能异常"), outcome.calls);
        assertNull(Pay.lastSms());
    }

    @Test
    public void errorAndTimeoutReachOnFailOnceEach() throws Exception {
        new SmsPayment().pay(channel, Pay.item(0), outcome);
        // An error result on INIT fails the first payment with the SmsManager code appended to the
        // reason.
        Pay.deliverSent(SmsManager.RESULT_ERROR_NO_SERVICE);
        Thread.sleep(2); // results are stored by the millisecond

        new SmsPayment().pay(channel, Pay.item(0), outcome);
        // The failed init is not remembered, so the next payment sends INIT again.
        assertEquals("INIT", Pay.lastSms().getText().split("#")[0]);
        // Advancing the looper by SMS_TIMEOUT_MS fires the timeout failure, and the SENT delivered
        // afterwards adds no further call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SmsPayment.SMS_TIMEOUT_MS));
        Pay.deliverSent(Activity.RESULT_OK);

        assertEquals(Arrays.asList("fail:短信发送失败：" + SmsManager.RESULT_ERROR_NO_SERVICE, "fail:发送短信超时"),
                outcome.calls);
        // Each failure is stored as its own result, and the first has result code 1.
        assertEquals(2, Pay.results().size());
        assertEquals("1", Pay.results().get(0).getString("result"));
    }
}
