import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import me.gall.totalpay.android.ChargesManager;
import me.gall.totalpay.android.PaymentChannel;
import me.gall.totalpay.android.PaymentItem;
import me.gall.totalpay.android.SdkUtils;
import me.gall.totalpay.android.TotalPayManager;

/** Shared pieces of the payment tests. */
final class Pay {

    private Pay() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Item {@code id} of the shipped totalpay.conf. */
    static PaymentItem item(int id) throws Exception {
        JSONArray items = new JSONArray(SdkUtils.consumeStream(app().getAssets().open("totalpay.conf")));
        return new PaymentItem(items.getJSONObject(id));
    }

    /** The last SMS sent, or null. */
    static TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The phone's answer to the last SMS (Activity.RESULT_OK or an SmsManager error). */
    static void deliverSent(int resultCode) throws Exception {
        TextSmsParams sms = lastSms();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        sms.getSentIntent().send(app(), resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the SDK's background tasks (uploads, downloads). */
    static void awaitTasks() {
        ForkJoinPool.commonPool().awaitQuiescence(20, TimeUnit.SECONDS);
    }

    /** The stored results waiting for upload. */
    static List<JSONObject> results() throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String value : ChargesManager.getInstance(app()).getRemainPaymentResults().values())
            list.add(new JSONObject(value));
        return list;
    }

    /** A PaymentChannel that records its UI messages. */
    static final class Channel implements PaymentChannel {
        final List<String> ui = new ArrayList<String>();
        final JSONObject billing;

        Channel() throws Exception {
            billing = new JSONObject().put("orderid", "ORDER-T1");
        }

        public Context getContext() {
            return app();
        }

        public JSONObject getBilling() {
            return billing;
        }

        public void sendUIMessage(int type, String data) {
            ui.add(type + ":" + data);
        }
    }

    /** A listener that records "success:id" and "fail:reason". */
    static final class Outcome implements TotalPayManager.PaymentListener {
        final List<String> calls = new ArrayList<String>();

        public void onSuccess(PaymentItem item) {
            calls.add("success:" + item.getId());
        }

        public void onFail(String reason, PaymentItem item) {
            calls.add("fail:" + reason);
        }
    }
}
