/*
 * Charges an item through the Purchase SDK. pay stores the channel, context, item and listener in
 * fields, then either initializes the SDK and places the order from onInitFinish, or orders at
 * once when the static hasInited flag is already set. The SDK then calls onBillingFinish, which
 * treats codes 102 and 104 as success. It reports the result to the listener and passes a status
 * code, the item, the billing object and the order id or reason to ChargesManager. The callbacks
 * read the fields that pay set, so pay must run before any order.
 */
package com.payment.provider;

import android.content.Context;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;
import com.payment.sdk.util.Logger;
import me.gall.totalpay.android.ChargesManager;
import me.gall.totalpay.android.PaymentChannel;
import me.gall.totalpay.android.PaymentItem;
import me.gall.totalpay.android.SdkUtils;
import me.gall.totalpay.android.TotalPayManager;

public final class MmPurchasePayment extends AbstractPayment implements
		OnPurchaseListener {

	/**
	 * Static, so initialization happens once per process for all instances. It is set in
	 * onInitFinish whatever the result code, so init is not attempted again even after a failing
	 * code.
	 */
	private static boolean hasInited = false;

	private PaymentChannel paymentContext;
	private Context context;
	private PaymentItem paymentDetail;
	private TotalPayManager.PaymentListener listener;

	@Override
	public final int getPaymentType() {
		return PaymentProvider.PAYMENT_TYPE_CHARGES;
	}

	@Override
	public final boolean forceNetwork() {
		return false;
	}

	public final void onBeforeDownload() {
	}

	@Override
	public final void onBeforeApply() {
	}

	@Override
	public final void onAfterApply() {
	}

	public final void onAfterDownload() {
	}

	@Override
	public final void pay(PaymentChannel context, PaymentItem detail,
			TotalPayManager.PaymentListener listener) {
		// The SDK callbacks below read these fields, so they are assigned before init or order can
		// call back.
		paymentContext = context;
		this.context = context.getContext();
		paymentDetail = detail;
		this.listener = listener;
		Purchase purchase = Purchase.getInstance();
		// On first use the order is not placed here: init calls back onInitFinish, which orders
		// the same PAYCODE. Exceptions from the SDK are only printed.
		if (!hasInited) {
			context.sendUIMessage(1, "正在初始化，请稍候");
			try {
				Purchase
						.setAppInfo(detail.getParam("APPID"), detail.getParam("APPKEY"));
				purchase.init(context.getContext(), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				purchase.order(context.getContext(), detail
						.getParam("PAYCODE"), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public final void onInitFinish(int code) {

		Logger.d(SdkUtils.getLogName(getClass()), "初始化结果："
				+ Purchase.getReason(code));
		// Set before ordering, so a pay call made after this orders directly.
		hasInited = true;
		paymentContext.sendUIMessage(2, null);

		try {
			// Uses the context and item stored by the pay call that triggered init.
			Purchase.getInstance()
					.order(context, paymentDetail.getParam("PAYCODE"), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public final void onQueryFinish(int code, HashMap paydata) {
		Logger.d(SdkUtils.getLogName(getClass()), "license finish, status code = " + code);
		String result = "查询成功,该商品已购买";
		// 101：查询成功
		if (code != 101) {
			result = "查询结果：" + Purchase.getReason(code);
		} else {
			String leftDay = (String) paydata.get("LeftDay");
			if (leftDay != null && leftDay.trim().length() != 0) {
				result += ",剩余时间 ： " + leftDay;
			}

			String orderID = (String) paydata
					.get("OrderId");
			if (orderID != null && orderID.trim().length() != 0) {
				result += ",OrderID ： " + orderID;
			}
		}
		Logger.d(SdkUtils.getLogName(getClass()), result);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public final void onBillingFinish(int code, HashMap paydata) {
		Logger.d(SdkUtils.getLogName(getClass()), "billing finish, status code = " + code);
		String result;
		// 失败时为失败原因，成功时为订单号
		String orderInfo;
		String sendToServerCode;
		// 102、104：订购成功
		if (code != 102 && code != 104) {
			// On failure the listener gets the reason text, and ChargesManager gets code "1" with
			// that reason as orderInfo.
			paymentContext.sendUIMessage(2, null);
			orderInfo = Purchase.getReason(code);
			result = "订购结果：" + orderInfo;
			if (listener != null) {
				listener.onFail(result, paymentDetail);
			}
			sendToServerCode = "1";
		} else {
			result = "订购结果：订购成功。";
			if (paydata != null) {
				String leftDay = (String) paydata.get("LeftDay");
				if (leftDay != null && leftDay.trim().length() != 0)
					result += ",剩余时间 :" + leftDay;
				// A blank order id becomes null. For example, an OrderId of " " is passed to
				// ChargesManager as null, not as whitespace.
				orderInfo = (String) paydata.get("OrderId");
				if (orderInfo != null && orderInfo.trim().length() != 0)
					result += ",OrderID:" + orderInfo;
				else
					orderInfo = null;

				String cpCode = (String) paydata.get("Paycode");
				if (cpCode != null && cpCode.trim().length() != 0)
					result += ",Paycode:" + cpCode;

				String tradeID = (String) paydata.get("TradeID");
				if (tradeID != null && tradeID.trim().length() != 0)
					result += ",tradeID:" + tradeID;

				String orderType = (String) paydata.get("OrderType");
				if (orderType != null && orderType.trim().length() != 0)
					result += ",ORDERTYPE:" + orderType;
			} else {
				orderInfo = null;
			}

			// Success is reported only when both listener and item are present, and ChargesManager
			// then gets code "3".
			if (null != listener && null != paymentDetail) {
				listener.onSuccess(paymentDetail);
			}
			sendToServerCode = "3";
		}

		// Runs for both outcomes after the listener is told, so ChargesManager sees the reason
		// text on failure and the order id or null on success.
		ChargesManager.getInstance(context).processPaymentTransaction(
				sendToServerCode, paymentDetail,
				paymentContext.getBilling(), orderInfo);

		Logger.d(SdkUtils.getLogName(getClass()), result);
	}

	@Override
	public final boolean onBack() {
		// 不支持后退
		return false;
	}

	@Override
	public final void onUnsubscribeFinish(int code) {
		// 未实现的回调
	}
}
