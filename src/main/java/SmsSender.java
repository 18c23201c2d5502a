import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.payment.provider.MmPurchasePayment;
import com.payment.provider.PaymentProvider;
import com.payment.provider.SmsPayment;
import com.payment.sdk.util.Logger;
import me.gall.totalpay.android.ChargesManager;
import me.gall.totalpay.android.DataFileManager;
import me.gall.totalpay.android.PaymentChannel;
import me.gall.totalpay.android.PaymentItem;
import me.gall.totalpay.android.SdkUtils;
import me.gall.totalpay.android.TotalPayManager;

/**
 * The shop's payments: pays for one shop item through the payment SDK and waits for the outcome.
 */
public final class SmsSender implements PaymentChannel {

    /** On the main thread nothing can answer while it waits (the outcomes arrive on it). */
    static final long MAIN_THREAD_WAIT_MS = 3000;
    /** Elsewhere: long enough for the INIT and the order SMS to time out. */
    static final long PAY_WAIT_MS = 2 * SmsPayment.SMS_TIMEOUT_MS + 5000;

    private static final int WAITING = 0, PAID = 1, FAILED = 2, GAVE_UP = 3;

    private static SmsSender smsSender;

    private Context context;
    private JSONObject billing;
    private Toast waiting;

    /** The SDK's start: what was not uploaded is sent again and the configuration refreshed. */
    private SmsSender(Context ctx) {
        context = ctx;
        ChargesManager.getInstance(ctx).uploadRemainPaymentResults(ctx);
        String cid = TotalPayManager.getChannelId(ctx);
        DataFileManager.getInstance(ctx).updateLocalCache(cid, false);
        DataFileManager.getInstance(ctx).updateChargesPayments(cid);
    }

    public static synchronized SmsSender getInstance(Context ctx) {
        if (smsSender == null)
            smsSender = new SmsSender(ctx);
        smsSender.context = ctx;
        return smsSender;
    }

    /**
     * Pays for shop item {@code item} (group and cursor only locate it on the screen).
     *
     * @return true only when the SDK reported it paid
     */
    public boolean sendSms(int group, int cursor, int item) {
        PaymentItem payment = findItem(item);
        PaymentProvider provider = payment == null ? null
                : TYPE_MMSMS.equals(payment.getType()) ? new SmsPayment()
                : TYPE_MMIAP.equals(payment.getType()) ? new MmPurchasePayment() : null;
        if (provider == null) {
            Logger.w(SdkUtils.getLogName(getClass()), "No payment for item " + item);
            return false;
        }
        try {
            billing = new JSONObject().put("orderid", UUID.randomUUID().toString());
        } catch (Exception e) {
            return false;
        }
        final AtomicInteger state = new AtomicInteger(WAITING);
        final CountDownLatch done = new CountDownLatch(1);
        provider.pay(this, payment, new TotalPayManager.PaymentListener() {
            public void onSuccess(PaymentItem paid) {
                if (!state.compareAndSet(WAITING, PAID))
                    Logger.w(SdkUtils.getLogName(SmsSender.class), "Paid after the shop gave up: " + paid.getId());
                done.countDown();
            }

            public void onFail(String reason, PaymentItem failed) {
                Logger.d(SdkUtils.getLogName(SmsSender.class), "Payment failed: " + reason);
                state.compareAndSet(WAITING, FAILED);
                done.countDown();
            }
        });
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        try {
            done.await(onMain ? MAIN_THREAD_WAIT_MS : PAY_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        state.compareAndSet(WAITING, GAVE_UP);
        return state.get() == PAID;
    }

    /** The item with that id in totalpay.conf, or null. */
    private PaymentItem findItem(int item) {
        try {
            InputStream in = DataFileManager.getInstance(context).openFile("totalpay.conf");
            if (in == null)
                return null;
            JSONArray items;
            try {
                items = new JSONArray(SdkUtils.consumeStream(in));
            } catch (JSONException halfWritten) { // the refresh is rewriting it: the shipped copy
                items = new JSONArray(SdkUtils.consumeStream(context.getAssets().open("totalpay.conf")));
            }
            for (int i = 0; i < items.length(); i++)
                if (String.valueOf(item).equals(items.getJSONObject(i).getString("id")))
                    return new PaymentItem(items.getJSONObject(i));
        } catch (Exception e) {
            Logger.w(SdkUtils.getLogName(getClass()), "Bad totalpay.conf: " + e);
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    public JSONObject getBilling() {
        return billing;
    }

    /** 1 shows the waiting text, 2 closes it. */
    public void sendUIMessage(final int type, final String data) {
        Logger.d(SdkUtils.getLogName(getClass()), "UI message " + type + ": " + data);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (waiting != null)
                    waiting.cancel();
                waiting = type == 1 ? Toast.makeText(context, data, Toast.LENGTH_LONG) : null;
                if (waiting != null)
                    waiting.show();
            }
        });
    }
}
