/*
 * Reads the billing server's URL from the SDK settings and logs a warning when it is missing.
 */
package me.gall.totalpay.android;

import android.content.Context;

import com.payment.sdk.util.Logger;

public class BillingManager {

    /**
     * The billing server's base URL (TP_BILLING_HOST), ending in '/'; "" when unset.
     */
    public static String getBillingHost(Context ctx) {
        String host = TotalPayManager.getSetting(ctx, "TP_BILLING_HOST");
        if (host == null) {
            Logger.w(SdkUtils.getLogName(BillingManager.class), "TP_BILLING_HOST is not set.");
            return "";
        }
        // The slash is added only when absent, so "host/api" becomes "host/api/" and request paths
        // can be appended directly.
        return host.endsWith("/") ? host : host + "/";
    }
}
