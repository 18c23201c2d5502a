/*
 * Holds the static helpers the SDK shares: log tags, a stable device id, background execution, MD5
 * hex digests, stream reading and copying, network and package checks, and SIM-based carrier, IMEI
 * and IMSI lookups. getCurrentCarrier takes no context and reads the one TotalPayManager kept from
 * its last getSetting call, so it returns CARRIER_UNKNOWN until such a call has happened.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;

import com.payment.sdk.util.PaymentSettings;

public final class SdkUtils {

    /** Carrier codes, as in PaymentItem.getCarrier(): 0 unknown. */
    public static final int CARRIER_UNKNOWN = 0, CARRIER_MOBILE = 1, CARRIER_UNICOM = 2, CARRIER_TELECOM = 3;

    /**
     * The private constructor keeps the class from being instantiated outside itself.
     */
    private SdkUtils() {
    }

    /**
     * "TP_" and the simple name, or the full name for anonymous classes.
     */
    public static String getLogName(Class<?> c) {
        // getSimpleName is empty for anonymous classes, hence the fallback to the binary name,
        // such as "Outer$1".
        String name = c.getSimpleName();
        return "TP_" + (name.length() > 0 ? name : c.getName());
    }

    /**
     * ANDROID_ID, else a random id kept in the settings.
     */
    public static String getDeviceUniqueID(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A non-empty ANDROID_ID wins. Otherwise a random UUID is created once and stored under
        // "TP_UID", so later calls on the same install return that same value.
        if (!StringUtils.isEmpty(id))
            return id;
        SharedPreferences setting = PaymentSettings.getSetting(ctx);
        id = setting.getString("TP_UID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is persisted before it is returned.
            setting.edit().putString("TP_UID", id).commit();
        }
        return id;
    }

    /**
     * Runs the task on the common pool (ForkJoinPool.commonPool().awaitQuiescence waits for it).
     */
    public static void executeTask(Runnable task) {
        // No Future is returned, so callers cannot join the task directly; any waiting has to go
        // through the common pool.
        ForkJoinPool.commonPool().execute(task);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String getMD5Msg(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (Exception e) {
            // The Java platform must provide both MD5 and UTF-8, so a failure here is turned into
            // an unchecked exception rather than a checked one that callers must handle.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isConnectedOrConnecting(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public static String consumeStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The input is closed once it has been read to its end, and the collected bytes are
        // decoded as UTF-8.
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * The carrier of the SIM in the phone the SDK was last given (TotalPayManager.getContext()).
     */
    public static int getCurrentCarrier() {
        Context ctx = TotalPayManager.getContext();
        if (ctx == null)
            return CARRIER_UNKNOWN;
        TelephonyManager tm = telephony(ctx);
        // A null operator, from a missing service or no SIM, ends at CARRIER_UNKNOWN; an empty
        // string falls through every comparison below to the same result.
        String operator = tm == null ? null : tm.getSimOperator();
        if (operator == null)
            return CARRIER_UNKNOWN;
        // Three operator codes map to CARRIER_MOBILE and one each to CARRIER_UNICOM and
        // CARRIER_TELECOM; any other code gives CARRIER_UNKNOWN.
        if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007"))
            return CARRIER_MOBILE;
        if (operator.equals("46001"))
            return CARRIER_UNICOM;
        if (operator.equals("46003"))
            return CARRIER_TELECOM;
        return CARRIER_UNKNOWN;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        // read returns -1 only at end of stream. Each pass writes exactly the n bytes read, which
        // may be fewer than the 4096-byte buffer, and neither stream is closed here.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
    }

    public static boolean isApplicationInstalled(Context ctx, String pkg) {
        try {
            // Flags 0 only ask whether the package exists; NameNotFoundException is the
            // not-installed answer.
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The IMEI, or "" when unknown or not permitted.
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceIMEI(Context ctx) {
        try {
            // A missing permission surfaces as SecurityException and a null service as
            // NullPointerException; both are RuntimeExceptions and are answered with "".
            String imei = telephony(ctx).getDeviceId();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The IMSI, or "" when unknown or not permitted.
     */
    public static String getDeviceIMSI(Context ctx) {
        try {
            String imsi = telephony(ctx).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context ctx) {
        return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
