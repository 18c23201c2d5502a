package com.payment.provider;

import me.gall.totalpay.android.TotalPayManager;

public final class SmsWaitPayment {

	private SmsWaitPayment() {
	}

	/**
	 * The extra-result URL (TP_EXTRA_HOST) of the application the SDK was last given; one
	 * setting serves both modes. Null before the SDK has a context or when unset.
	 */
	public static String getHost(boolean test) {
		return TotalPayManager.getContext() == null ? null
				: TotalPayManager.getSetting(TotalPayManager.getContext(), "TP_EXTRA_HOST");
	}
}
