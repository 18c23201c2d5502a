package com.payment.provider;

import android.content.Intent;

/**
 * Empty lifecycle hooks for providers that have none.
 */
public abstract class AbstractPayment implements PaymentProvider {

	@Override
	public void onResult(Intent data) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public boolean onBack() {
		return false;
	}
}
