package com.payment.provider;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import me.gall.totalpay.android.PaymentChannel;
import me.gall.totalpay.android.PaymentItem;
import me.gall.totalpay.android.TotalPayManager;

/**
 * <p>
 * 定义支付接口
 * </p>
 */
public interface PaymentProvider {

	/**
	 * 支付渠道：未设置
	 * 
	 * @see PaymentProvider#getPaymentType()
	 */
	int PAYMENT_TYPE_NOT_SET = 0;
	/**
	 * 支付渠道：LTHJ
	 * 
	 * @see PaymentProvider#getPaymentType()
	 */
	int PAYMENT_TYPE_LTHJ = 1;
	/**
	 * 支付渠道：银联
	 * 
	 * @see PaymentProvider#getPaymentType()
	 */
	int PAYMENT_TYPE_UPPAY = 2;
	/**
	 * 支付渠道：易宝HC
	 * 
	 * @see PaymentProvider#getPaymentType()
	 */
	int PAYMENT_TYPE_YEEPAYHC = 3;
	/**
	 * 支付渠道：易宝CP
	 * 
	 * @see PaymentProvider#getPaymentType()
	 */
	int PAYMENT_TYPE_YEEPAYCP = 4;
	/**
	 * 支付渠道：支付宝WS
	 * 
	 * @see PaymentProvider#getPaymentType()
	 */
	int PAYMENT_TYPE_ALIPAYWS = 5;
	/**
	 * 支付渠道：短代直连
	 * 
	 * @see PaymentProvider#getPaymentType()
	 */
	int PAYMENT_TYPE_CHARGES = 6;
	/**
	 * 支付渠道：短代代理
	 * 
	 * @see PaymentProvider#getPaymentType()
	 */
	int PAYMENT_TYPE_PROXY = 7;

	/**
	 * 提供具体的支付渠道
	 * 
	 * @return 支付渠道
	 * @see #PAYMENT_TYPE_NOT_SET
	 * @see #PAYMENT_TYPE_LTHJ
	 * @see #PAYMENT_TYPE_UPPAY
	 * @see #PAYMENT_TYPE_YEEPAYHC
	 * @see #PAYMENT_TYPE_YEEPAYCP
	 * @see #PAYMENT_TYPE_ALIPAYWS
	 * @see #PAYMENT_TYPE_CHARGES
	 * @see #PAYMENT_TYPE_PROXY
	 */
	int getPaymentType();

	/**
	 * 是否是强制要求联网的支付渠道
	 */
	boolean forceNetwork();

	/**
	 * 支付
	 * 
	 * @param detail
	 *            指定得到要支付的资料
	 * @param listener
	 *            指定支付完成后的处理过程
	 */
	void pay(PaymentChannel context, PaymentItem detail, TotalPayManager.PaymentListener listener);

	/**
	 * 按后退键时通知支付的处理过程
	 */
	boolean onBack();

	/**
	 * Part of the contract, so every provider must implement it even when it has nothing to do.
	 */
	void onResult(Intent data);

	/**
	 * Lifecycle hook; implementations with no state to restore may leave it empty.
	 */
	void onResume();

	void onPause();

	/**
	 * Used for asynchronous billing requests, which report exactly one of the two outcomes.
	 */
	interface BillingCallback {
		/**
		 * May throw JSONException, so callers must handle a parse failure on the success path.
		 */
		void requestBillingComplete(JSONObject success) throws JSONException;

		void requestBillingError(Exception error);
	}
}
