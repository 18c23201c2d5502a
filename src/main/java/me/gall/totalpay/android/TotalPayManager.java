package me.gall.totalpay.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's settings, read from the application's manifest meta-data: TP_CHANNEL_ID,
 * TP_TEST_MODE, TP_BILLING_HOST and TP_EXTRA_HOST.
 */
public class TotalPayManager {

    private static Context context;

    public interface PaymentListener {
        void onSuccess(PaymentItem item);

        void onFail(String reason, PaymentItem item);
    }

    public static String getChannelId(Context ctx) {
        return getSetting(ctx, "TP_CHANNEL_ID");
    }

    public static boolean isTestMode(Context ctx) {
        return Boolean.parseBoolean(getSetting(ctx, "TP_TEST_MODE"));
    }

    /**
     * The meta-data value as a string, or null when absent. Keeps the application context for
     * the SDK's calls that are given none (SmsWaitPayment.getHost, SdkUtils.getCurrentCarrier).
     */
    public static String getSetting(Context ctx, String key) {
        context = ctx.getApplicationContext();
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The application context the SDK was last given, or null before its first call.
     */
    public static Context getContext() {
        return context;
    }
}
