/*
 * Contract a payment channel implements: it exposes its Android context and billing JSON and
 * accepts UI messages as an integer type with string data, alongside channel type name constants.
 */
package me.gall.totalpay.android;

import android.content.Context;

import org.json.JSONObject;

public interface PaymentChannel {

	static final String TYPE_SMS = "sms";
	static final String TYPE_MMSMS = "mmsms";
	static final String TYPE_LINKPAY = "linkpay";
	static final String TYPE_MMIAP = "mmiap";
	static final String TYPE_ALIPAYWS = "alipayws";
	static final String TYPE_CMBILLING = "cmbilling";
	static final String TYPE_LTHJ = "lthj";
	static final String TYPE_VACSMS = "vacsms";
	static final String TYPE_YEEPAYCP = "yeepaycp";

	Context getContext();

	JSONObject getBilling();

	void sendUIMessage(int type, String data);
}
