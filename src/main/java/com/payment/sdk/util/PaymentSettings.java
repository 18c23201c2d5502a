package com.payment.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences files. Android keeps one object per file, so each getter gives
 * the same object for the same context.
 */
public final class PaymentSettings {

	private static PaymentSettings paymentSettings;

	private Context context;
	private final int mode;

	private PaymentSettings(Context ctx, int mode) {
		context = ctx;
		this.mode = mode;
	}

	public static PaymentSettings getInstance(Context ctx) {
		if (paymentSettings == null)
			paymentSettings = new PaymentSettings(ctx, Context.MODE_PRIVATE);
		paymentSettings.context = ctx;
		return paymentSettings;
	}

	/**
	 * With reload, the results file is read again if another writer changed it.
	 */
	@SuppressWarnings("deprecation")
	public static PaymentSettings getInstance(Context ctx, boolean reload) {
		return reload ? new PaymentSettings(ctx, Context.MODE_MULTI_PROCESS) : getInstance(ctx);
	}

	/** Results waiting for upload: timestamp key to result JSON. */
	public SharedPreferences getPaymentResults() {
		return context.getSharedPreferences("tp_payment_results", mode);
	}

	/** Extra results waiting for upload: timestamp key to result text. */
	public SharedPreferences getExtraPaymentResults() {
		return context.getSharedPreferences("tp_extra_payment_results", mode);
	}

	/** Consumed one-time items: payment id to true. */
	public SharedPreferences getPaymentRecords() {
		return context.getSharedPreferences("tp_payment_records", mode);
	}

	/** File update timestamps and the daily update counter. */
	public static SharedPreferences getSetting(Context ctx) {
		return ctx.getSharedPreferences("tp_settings", Context.MODE_PRIVATE);
	}

	/** APPID to true once its INIT SMS was sent. */
	public static SharedPreferences getMMSMSInitInfo(Context ctx) {
		return ctx.getSharedPreferences("tp_mmsms_init", Context.MODE_PRIVATE);
	}
}
