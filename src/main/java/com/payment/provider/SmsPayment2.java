package com.payment.provider;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.payment.sdk.util.Logger;
import me.gall.totalpay.android.ChargesManager;
import me.gall.totalpay.android.PaymentItem;
import me.gall.totalpay.android.SdkUtils;
import me.gall.totalpay.android.TotalPayManager;

/**
 * Sends SMS through Android's SmsManager and reports each one's outcome, and reports payment
 * outcomes to the listener and to ChargesManager ("0" sent, "1" failed).
 */
public abstract class SmsPayment2 extends AbstractPayment {

	/** How long an SMS may wait for its SENT result. */
	public static final long SMS_TIMEOUT_MS = 15000;

	private static final AtomicInteger requests = new AtomicInteger();

	public interface SmsListener {
		void timeout();

		void sent();

		void error(String errorMsg);
	}

	@Override
	public int getPaymentType() {
		return PaymentProvider.PAYMENT_TYPE_CHARGES;
	}

	@Override
	public boolean forceNetwork() {
		return false;
	}

	/**
	 * Sends one SMS; exactly one of sent(), error() or timeout() follows, on the main thread
	 * unless the send fails at once.
	 */
	protected void sendTextMessage(Context ctx, String address, String content, SmsListener listener) {
		Context app = ctx.getApplicationContext();
		int request = requests.incrementAndGet();
		String action = app.getPackageName() + ".SMS_SENT." + request;
		SentWatch watch = new SentWatch(app, listener);
		try {
			if (Build.VERSION.SDK_INT >= 33)
				app.registerReceiver(watch, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
			else
				app.registerReceiver(watch, new IntentFilter(action));
			watch.handler.postDelayed(watch, SMS_TIMEOUT_MS);
			PendingIntent sent = PendingIntent.getBroadcast(app, request,
					new Intent(action).setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
			SmsManager.getDefault().sendTextMessage(address, null, content, sent, null);
			Logger.d(SdkUtils.getLogName(SmsPayment2.class), "SMS to " + address + ": " + content);
		} catch (RuntimeException e) {
			if (watch.finish())
				listener.error("短信发送失败：" + e);
		}
	}

	protected void smsNotPermitted(Context ctx, JSONObject billing, PaymentItem item,
			TotalPayManager.PaymentListener listener, Exception e) {
		Logger.d(SdkUtils.getLogName(SmsPayment2.class), "SMS not permitted: " + e);
		fail(ctx, billing, listener, item, e.getMessage());
	}

	protected void notifySMSError(Context ctx, JSONObject billing, TotalPayManager.PaymentListener listener,
			PaymentItem item, String errorMsg) {
		Logger.d(SdkUtils.getLogName(SmsPayment2.class), "SMS error: " + errorMsg);
		fail(ctx, billing, listener, item, errorMsg);
	}

	protected void notifySMSSent(Context ctx, JSONObject billing, TotalPayManager.PaymentListener listener,
			PaymentItem item) {
		ChargesManager.getInstance(ctx).processPaymentTransaction("0", item, billing, null);
		if (listener != null)
			listener.onSuccess(item);
	}

	private void fail(Context ctx, JSONObject billing, TotalPayManager.PaymentListener listener,
			PaymentItem item, String reason) {
		ChargesManager.getInstance(ctx).processPaymentTransaction("1", item, billing, reason);
		if (listener != null)
			listener.onFail(reason, item);
	}

	/**
	 * The SENT receiver and the timeout of one SMS; the first of them to finish reports.
	 */
	private static final class SentWatch extends BroadcastReceiver implements Runnable {

		private final Context context;
		private final SmsListener listener;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final AtomicBoolean done = new AtomicBoolean();

		SentWatch(Context context, SmsListener listener) {
			this.context = context;
			this.listener = listener;
		}

		boolean finish() {
			if (!done.compareAndSet(false, true))
				return false;
			handler.removeCallbacks(this);
			try {
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException notRegistered) {
				// the send failed before the receiver was registered
			}
			return true;
		}

		@Override
		public void onReceive(Context c, Intent intent) {
			int code = getResultCode();
			if (!finish())
				return;
			if (code == Activity.RESULT_OK)
				listener.sent();
			else
				listener.error("短信发送失败：" + code);
		}

		@Override
		public void run() {
			if (finish())
				listener.timeout();
		}
	}
}
