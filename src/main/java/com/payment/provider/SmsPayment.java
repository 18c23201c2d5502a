/*
 * Pays for an item by SMS. pay reads the channel parameters and device IMEI and IMSI and derives a
 * transaction code. sendVerifySMS then sends an INIT message, the first time for an APPID, before
 * the order message. Each body ends in a 16-character check value cut from an MD5 of plaintext
 * fields plus APPKEY and MD5, which are never sent themselves. sendTextMessage pairs every SMS
 * with a SentWatch, so its SmsListener hears exactly one outcome.
 */
package com.payment.provider;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import mm.sms.purchasesdk.fingerprint.IdentifyApp;
import com.payment.sdk.util.Logger;
import com.payment.sdk.util.PaymentSettings;
import me.gall.totalpay.android.Base64;
import me.gall.totalpay.android.ChargesManager;
import me.gall.totalpay.android.PaymentChannel;
import me.gall.totalpay.android.PaymentItem;
import me.gall.totalpay.android.SdkUtils;
import me.gall.totalpay.android.TotalPayManager;

/**
 * Sends a one-time INIT SMS per APPID, then the order SMS, each through Android's SmsManager, and
 * reports the outcome to the listener and to ChargesManager ("0" sent, "1" failed).
 */
public class SmsPayment extends AbstractPayment {

	private PaymentItem detail;
	private String ProgramId;
	private String APPID;
	private String APPKEY;
	private String PAYCODE;
	private String channel;
	/**
	 * Replaced in pay by the ADDRESS parameter whenever ProgramId is present.
	 */
	private String ADDRESS = "1065842410";
	private TotalPayManager.PaymentListener listener;
	private PaymentChannel paymentContext;
	private String MD5;
	/**
	 * Characters 8 to 23 of the IdentifyApp transaction ID, so it is 16 characters long.
	 */
	private String transactionCode;
	private String imsi;
	private String imei;
	private String imsiBase64;
	private String imeiBase64;
	private Context context;
	/**
	 * Shared by the static MD5 helpers, each of which fetches a fresh instance before use.
	 */
	private static MessageDigest messagedigest;

	private static char[] md5Chars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Writes the high nibble first. For example, byte 0xA7 gives "a7", and a negative byte is
	 * masked, so it still maps to indexes 0 to 15.
	 */
	private static void appendHexPair(byte b, StringBuffer buffer) {
		buffer.append(md5Chars[((b & 0xF0) >> 4)]);
		buffer.append(md5Chars[(b & 0xF)]);
	}

	private static String bufferToHex(byte[] bytes) {
		// Uppercased, so a 16-byte MD5 digest becomes 32 uppercase hex characters. check compares
		// case-sensitively, so the expected md5 must be uppercase too.
		return bufferToHex(bytes, 0, bytes.length).toUpperCase();
	}

	private static String bufferToHex(byte[] bytes, int offset, int length) {
		StringBuffer buffer = new StringBuffer(length * 2);
		int end = offset + length;
		for (int index = offset; index < end; index++)
			appendHexPair(bytes[index], buffer);
		return buffer.toString();
	}

	public static boolean check(File file, String md5) throws IOException, NoSuchAlgorithmException {
		return getFileMD5String(file).equals(md5);
	}

	public static boolean check(String text, String md5) throws NoSuchAlgorithmException {
		return getStringMD5String(text).equals(md5);
	}

	public static String getFileMD5String(File file) throws IOException, NoSuchAlgorithmException {
		messagedigest = MessageDigest.getInstance("MD5");
		// Maps the whole file read-only and digests it in one update.
		MappedByteBuffer buffer = new FileInputStream(file).getChannel().map(FileChannel.MapMode.READ_ONLY, 0L,
				file.length());
		messagedigest.update(buffer);
		return bufferToHex(messagedigest.digest());
	}

	public static String getStringMD5String(String text) throws NoSuchAlgorithmException {
		messagedigest = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset, so non-ASCII text hashes according to that
		// charset.
		messagedigest.update(text.getBytes());
		return bufferToHex(messagedigest.digest());
	}

	private String getTimestamp() {
		// Fourteen digits from year to second, in the default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
	}

	@Override
	public void pay(PaymentChannel context, PaymentItem detail, TotalPayManager.PaymentListener listener) {

		this.paymentContext = context;
		this.context = context.getContext();
		this.detail = detail;
		this.listener = listener;
		// Fails at once, before any parameters are read or SMS is sent, when this package is
		// installed.
		if (SdkUtils.isApplicationInstalled(context.getContext(), "com.lbe.security")) {
			Logger.d(SdkUtils.getLogName(getClass()), "Oooops,lbe is installed.Fail at once." + detail.getId());
			listener.onFail("请先卸载LBE安全大师，该软件会导致支付功能异常", detail);
			return;
		}

		// ProgramId marks a complete parameter set. Without it the item is rejected with a version
		// mismatch message.
		if (detail.containsKey("ProgramId")) {
			ProgramId = detail.getParam("ProgramId");
			APPID = detail.getParam("APPID");
			APPKEY = detail.getParam("APPKEY");
			PAYCODE = detail.getParam("PAYCODE");
			if (detail.containsKey("channel")) {
				channel = detail.getParam("channel");
			} else {
				// Ten zeros when the item has no channel.
				channel = "0000000000";
			}
			ADDRESS = detail.getParam("ADDRESS");
			MD5 = detail.getParam("MD5");

			imei = SdkUtils.getDeviceIMEI(context.getContext());
			imsi = SdkUtils.getDeviceIMSI(context.getContext());
			// Base64 is taken before the empty-string fallback below. The sent body therefore
			// encodes the raw ids, while the hashed plaintext uses "10086" for an empty id.
			imeiBase64 = Base64.encodeBytes(imei.getBytes()).trim();
			imsiBase64 = Base64.encodeBytes(imsi.getBytes()).trim();

			if (imei.equals(""))
				imei = "10086";
			if (imsi.equals(""))
				imsi = "10086";
			// Uses the raw device ids, not the fallback values, and needs a result at least 24
			// characters long for substring(8, 24).
			transactionCode = IdentifyApp.generateTransactionID(APPID, PAYCODE, SdkUtils.getDeviceIMEI(context.getContext()),
					SdkUtils.getDeviceIMSI(context.getContext())).substring(8, 24);

			sendVerifySMS();

		} else {

			listener.onFail("计费数据版本不一致", detail);
		}

	}

	// 订购短信内容："SPAY#时间戳#ProgramId#渠道#计费代码#交易流水#IMSI(Base64)#IMEI(Base64)#指纹"
	private String getOrderSmsContent() {
		Logger.d(SdkUtils.getLogName(getClass()), "getOrderSmsContent");
		StringBuffer contentBeforeMD5 = new StringBuffer();
		StringBuffer contentAfterMD5 = new StringBuffer();
		String command = "SPAY";
		String time = getTimestamp();
		String identify = "";
		try {
			contentBeforeMD5.append(command).append("#").append(time).append("#").append(ProgramId).append("#").append(channel).append("#")
					.append(PAYCODE).append("#").append(transactionCode).append("#").append(imsi).append("#").append(imei).append("#")
					.append(APPKEY).append("#").append(MD5);
			// The check value is uppercase hex characters 8 to 23 of the MD5. If hashing throws,
			// contentAfterMD5 is still empty, so an empty body is returned.
			identify = getStringMD5String(contentBeforeMD5.toString()).substring(8, 24);
			// Same fields as the hash input, except that IMSI and IMEI are Base64 and APPKEY and
			// MD5 are replaced by the check value.
			contentAfterMD5.append(command).append("#").append(time).append("#").append(ProgramId).append("#").append(channel)
					.append("#").append(PAYCODE).append("#").append(transactionCode).append("#").append(imsiBase64).append("#")
					.append(imeiBase64).append("#").append(identify);
			Logger.d(SdkUtils.getLogName(SmsPayment.class), "order sms content:" + contentAfterMD5.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return contentAfterMD5.toString();
	}

	private String getInitSmsContent() {

		Logger.d(SdkUtils.getLogName(getClass()), "getInitSmsContent");
		StringBuffer contentBeforeMD5 = new StringBuffer();
		StringBuffer contentAfterMD5 = new StringBuffer();
		String command = "INIT";
		String time = getTimestamp();
		String identify = "";
		try {
			contentBeforeMD5.append(command).append("#").append(time).append("#").append(ProgramId).append("#").append(channel).append("#")
					.append(imsi).append("#").append(imei).append("#").append(APPKEY).append("#").append(MD5);
			// Unlike the order message, the INIT hash has no PAYCODE or transaction code, and the
			// sent body adds the SDK level and device model after the check value.
			identify = getStringMD5String(contentBeforeMD5.toString()).substring(8, 24);
			contentAfterMD5.append(command).append("#").append(time).append("#").append(ProgramId).append("#").append(channel)
					.append("#").append(imsiBase64).append("#").append(imeiBase64).append("#").append(identify).append("#")
					.append(String.valueOf(Build.VERSION.SDK_INT)).append("#").append(Build.MODEL);
			Logger.d(SdkUtils.getLogName(SmsPayment.class), "init sms content:" + contentAfterMD5.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return contentAfterMD5.toString();
	}

	private boolean isAppIdInitilized() {
		SharedPreferences initInfo = PaymentSettings.getMMSMSInitInfo(context);
		// One boolean per APPID, false until an INIT SMS for it is reported sent.
		return initInfo.getBoolean(this.APPID, false);
	}

	// 发送短信
	private void sendVerifySMS() {

		if (isAppIdInitilized()) {
			sendOrderSMS();
		} else {

			sendTextMessage(paymentContext.getContext(), ADDRESS, getInitSmsContent(), new SmsListener() {

				@Override
				public void timeout() {
					smsNotPermitted(paymentContext.getContext(), paymentContext.getBilling(), detail, listener, new TimeoutException(
							"发送短信超时"));

				}

				@Override
				public void sent() {
					SharedPreferences initInfo = PaymentSettings.getMMSMSInitInfo(context);
					// Recorded only on sent. After a timeout or error the next pay sends INIT
					// again.
					initInfo.edit().putBoolean(SmsPayment.this.APPID, true).commit();
					sendOrderSMS();

				}

				@Override
				public void error(String errorMsg) {
					notifySMSError(paymentContext.getContext(), paymentContext.getBilling(), listener, detail, errorMsg);

				}
			});
		}

	}

	private void sendOrderSMS() {
		Logger.d(SdkUtils.getLogName(getClass()), "sendOrderSMS");
		sendTextMessage(paymentContext.getContext(), ADDRESS, getOrderSmsContent(), new SmsListener() {

			@Override
			public void timeout() {
				smsNotPermitted(paymentContext.getContext(), paymentContext.getBilling(), detail, listener, new TimeoutException("发送短信超时"));
			}

			@Override
			public void sent() {
				notifySMSSent(paymentContext.getContext(), paymentContext.getBilling(), listener, detail);

			}

			@Override
			public void error(String errorMsg) {
				notifySMSError(paymentContext.getContext(), paymentContext.getBilling(), listener, detail, errorMsg);

			}
		});
	}

	/** How long an SMS may wait for its SENT result. */
	public static final long SMS_TIMEOUT_MS = 15000;

	/**
	 * Makes every action string and PendingIntent request code unique, so the broadcasts of
	 * overlapping sends do not reach each other's receivers.
	 */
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
		// The receiver is registered and later unregistered on this same application context.
		Context app = ctx.getApplicationContext();
		int request = requests.incrementAndGet();
		String action = app.getPackageName() + ".SMS_SENT." + request;
		SentWatch watch = new SentWatch(app, listener);
		try {
			// The RECEIVER_NOT_EXPORTED flag exists only from API 33, so older versions register
			// without it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				app.registerReceiver(watch, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
			else
				app.registerReceiver(watch, new IntentFilter(action));
			// Armed before sending, so a missing SENT broadcast still ends in timeout() after
			// 15000 ms.
			watch.handler.postDelayed(watch, SMS_TIMEOUT_MS);
			// An explicit package and a per-send request code keep this broadcast tied to the one
			// receiver above.
			PendingIntent sent = PendingIntent.getBroadcast(app, request,
					new Intent(action).setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
			// No delivery intent is given, so only the SENT result is watched.
			SmsManager.getDefault().sendTextMessage(address, null, content, sent, null);
			Logger.d(SdkUtils.getLogName(SmsPayment.class), "SMS to " + address + ": " + content);
		} catch (RuntimeException e) {
			// If the receiver or timeout has not already reported, error is called here on the
			// caller's thread, not the main thread.
			if (watch.finish())
				listener.error("短信发送失败：" + e);
		}
	}

	protected void smsNotPermitted(Context ctx, JSONObject billing, PaymentItem item,
			TotalPayManager.PaymentListener listener, Exception e) {
		Logger.d(SdkUtils.getLogName(SmsPayment.class), "SMS not permitted: " + e);
		fail(ctx, billing, listener, item, e.getMessage());
	}

	protected void notifySMSError(Context ctx, JSONObject billing, TotalPayManager.PaymentListener listener,
			PaymentItem item, String errorMsg) {
		Logger.d(SdkUtils.getLogName(SmsPayment.class), "SMS error: " + errorMsg);
		fail(ctx, billing, listener, item, errorMsg);
	}

	protected void notifySMSSent(Context ctx, JSONObject billing, TotalPayManager.PaymentListener listener,
			PaymentItem item) {
		// Status "0" marks a sent order SMS. The listener is told after ChargesManager.
		ChargesManager.getInstance(ctx).processPaymentTransaction("0", item, billing, null);
		if (listener != null)
			listener.onSuccess(item);
	}

	private void fail(Context ctx, JSONObject billing, TotalPayManager.PaymentListener listener,
			PaymentItem item, String reason) {
		// Status "1" with the reason text as the last argument, for timeouts and send errors
		// alike.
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
		/**
		 * Runs the timeout on the main thread, which is also where registered receivers get
		 * broadcasts.
		 */
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final AtomicBoolean done = new AtomicBoolean();

		SentWatch(Context context, SmsListener listener) {
			this.context = context;
			this.listener = listener;
		}

		boolean finish() {
			// compareAndSet lets only the first of receiver, timeout or send failure report. Later
			// callers get false and do nothing.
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
			// Read before finish, while the broadcast is still being handled.
			int code = getResultCode();
			if (!finish())
				return;
			// Any code other than RESULT_OK, such as a radio-off or generic failure code, is
			// passed to error as a number.
			if (code == Activity.RESULT_OK)
				listener.sent();
			else
				listener.error("短信发送失败：" + code);
		}

		@Override
		public void run() {
			// Fires only if no SENT broadcast or send failure finished first.
			if (finish())
				listener.timeout();
		}
	}
}
