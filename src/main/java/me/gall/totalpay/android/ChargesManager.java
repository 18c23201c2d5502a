/*
 * Tracks carrier charge results on the device and reports them to the billing server.
 * processPaymentTransaction builds a JSON result for mode-0 items and passes it to
 * uploadChargesPaymentResult. That method stores the result in the payment-results preferences
 * under a millisecond timestamp, then posts it on a background task. A server acknowledgement goes
 * through uploadPaymentResultSuccess, which either removes the stored entry or rewrites a "0"
 * result as "4" so it is not posted again. Entries that get no acknowledgement stay stored, and
 * uploadRemainPaymentResults posts them again. A separate extra-results store follows the same
 * save, post and remove cycle, and a records store flags the ids of consumed non-repeatable items.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.payment.sdk.util.Logger;
import com.payment.sdk.util.PaymentSettings;
import com.payment.provider.SmsWaitPayment;

public class ChargesManager {

    private Context context;
    /**
     * Shared instance. getInstance creates it on the first call and swaps in the latest context on
     * every call, so each method uses the context most recently passed in.
     */
    private static ChargesManager chargesManager;

    private ChargesManager(Context ctx) {
        context = ctx;
    }

    public static ChargesManager getInstance(Context ctx) {
        if (chargesManager == null)
            chargesManager = new ChargesManager(ctx);
        chargesManager.context = ctx;
        return chargesManager;
    }

    /**
     * Snapshot of the extra-results preferences, keyed by a decimal timestamp string with JSON
     * text as the value. The unchecked cast relies on only strings being stored there, as
     * saveExtraPaymentResult does.
     */
    public Map<String, String> getExtraRemainPaymentResults() {
        return (Map<String, String>) PaymentSettings.getInstance(context)
                .getExtraPaymentResults().getAll();
    }

    /**
     * Snapshot of the stored charge results, in the same key and value form as the extra results.
     */
    public Map<String, String> getRemainPaymentResults() {
        return (Map<String, String>) PaymentSettings.getInstance(context)
                .getPaymentResults().getAll();
    }

    /**
     * Returns true when no result is stored under key, meaning it was never saved or has already
     * been removed after upload.
     */
    public boolean hasPaymentSent(long key) {
        return !PaymentSettings.getInstance(context).getPaymentResults().contains(String.valueOf(key));
    }

    /**
     * @param item
     * @return true for completed
     */
    public boolean isPaymentConsumed(PaymentItem item) {
        // Repeatable items are never consumed. A non-repeatable item counts as consumed once
        // recordIdOfPayment has flagged its id.
        return !item.isRepeatable() && isPaymentRecordedById(item.getId());
    }

    /**
     * Defaults to false for an id that was never recorded.
     */
    public boolean isPaymentRecordedById(String paymentId) {
        return PaymentSettings.getInstance(context).getPaymentRecords().getBoolean(paymentId, false);
    }

    public void processPaymentTransaction(String result, PaymentItem item, JSONObject orderData, String remark) {
        // Only mode 0 is handled. Any other mode only logs a warning, and nothing is stored or
        // uploaded.
        if (item.getMode() == 0) {
            JSONObject chargesRequest = null;
            // A non-repeatable item is marked consumed for every result except "1", and this
            // happens before the upload is attempted.
            if (!item.isRepeatable() && !"1".equals(result)) {
                recordIdOfPayment(item.getId());
                Logger.d(SdkUtils.getLogName(getClass()), "Success transaction complete.");
            }
            try {
                chargesRequest = new JSONObject();
                chargesRequest.put("cid", TotalPayManager.getChannelId(context));
                chargesRequest.put("tpFid", item.getId());
                chargesRequest.put("tpCarrier", String.valueOf(item.getCarrier()));
                chargesRequest.put("tpType", item.getType());
                chargesRequest.put("tpPrice", String.valueOf(item.getPrice()));
                // An explicit remark overrides the item's own remark.
                chargesRequest.put("tpRemark", remark == null ? item.getRemark() : remark);
                chargesRequest.put("uid", SdkUtils.getDeviceUniqueID(this.context));
                chargesRequest.put("result", result);
                String keywords = item.getParam("TP_keyword");
                if (keywords != null && keywords.length() > 0) {
                    chargesRequest.put("keywords", keywords);
                }
                // orderid is required. A null orderData or a missing key throws, and the catch
                // below drops the whole upload, while the consumed flag set above stays saved.
                chargesRequest.put("orderid", orderData.get("orderid"));
                chargesRequest.put("version", "1.4.0");
                // The current time in milliseconds becomes both the storage key and the Timestamp
                // header, so two calls in the same millisecond would share one entry.
                uploadChargesPaymentResult(System.currentTimeMillis(), chargesRequest.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.w(SdkUtils.getLogName(getClass()), "Not a charges transaction.");
        }
    }

    public void recordIdOfPayment(String paymentId) {
        // commit writes synchronously, so the flag is persisted before the method returns.
        PaymentSettings.getInstance(context).getPaymentRecords().edit().putBoolean(paymentId, true).commit();
    }

    /**
     * Stored under the decimal key. A later uploadExtraChargesPaymentResult for the same key
     * removes it when the server answers 200 or 500.
     */
    public void saveExtraPaymentResult(long key, String result) {
        PaymentSettings.getInstance(context).getExtraPaymentResults().edit().putString(String.valueOf(key), result)
                .commit();
    }

    /**
     * Uses ctx rather than the shared context. A null result is ignored; otherwise result ends up
     * stored under key, replacing any earlier value, and any exception is only printed.
     */
    public void savePaymentResult(Context ctx, long key, String result) {
        try {
            if (result != null)
                synchronized (PaymentSettings.getInstance(ctx)
                        .getPaymentResults()) {
                    SharedPreferences.Editor edit = PaymentSettings.getInstance(ctx)
                            .getPaymentResults().edit();
                    if (PaymentSettings.getInstance(ctx).getPaymentResults()
                            .contains(String.valueOf(key))) {
                        edit.remove(String.valueOf(key));
                    }
                    edit.putString(String.valueOf(key), result);
                    edit.commit();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param key    timestamp the result is stored under
     * @param result JSON result to upload
     */
    public void uploadChargesPaymentResult(final long key, final String result) {
        Logger.d(SdkUtils.getLogName(getClass()),
                "uploadChargesPaymentResult." + result);



        // Result "4" marks an entry that was already acknowledged, so the method returns without
        // saving or posting.
        try {
            JSONObject chargeJSON = new JSONObject(result);
            String rt = chargeJSON.getString("result");
            String id = chargeJSON.has("id") ? chargeJSON.getString("id") : null;
            if(rt.equals("4")){
                Logger.d(SdkUtils.getLogName(getClass()), "Skipped because has been notified once." + result);
                return;
            }
            // While the result is "3" and carries no id, the code polls the stored copy once a
            // second. With a 3000 ms budget and 1000 ms per pass, that gives at most three passes.
            // It leaves early on "4", on a missing entry, or once an id or another result code
            // appears.
            int timeout = 3000;
            while (rt.equals("3") && (id == null || id.equals("")) && timeout > 0) {
                try {
                    Thread.sleep(1000);
                    timeout -= 1000;
                    Logger.d(SdkUtils.getLogName(getClass()), "shangxing result not back,wait...");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The stored copy is re-read on each pass, so a value written under the same key
                // elsewhere is picked up.
                String content = PaymentSettings.getInstance(context, true)
                        .getPaymentResults().getString(String.valueOf(key), null);
                if(content==null){
                    Logger.e(SdkUtils.getLogName(getClass()), "Something maybe wrong!!");
                    break;
                }
                chargeJSON = new JSONObject(content);
                Logger.d(SdkUtils.getLogName(getClass()),"refresh content:"+content);
                rt = chargeJSON.getString("result");
                id = chargeJSON.has("id") ? chargeJSON.getString("id") : null;
                if(rt.equals("4")){
                    Logger.d(SdkUtils.getLogName(getClass()), "Skipped because has been notified once." + chargeJSON);
                    return;
                }
            }
        } catch (JSONException e) {
            // Unparseable JSON or a missing result field skips the wait and falls through to the
            // save and the post.
            e.printStackTrace();
        }

        // Save the result first.
        Logger.d(SdkUtils.getLogName(getClass()),
                "Save first." + key);
        // The passed-in result string is what gets stored and posted, not the copy re-read during
        // the wait. Saving before the post keeps the entry available to uploadRemainPaymentResults
        // if the post fails.
        savePaymentResult(context, key, result);
        SdkUtils.executeTask(new Thread() {

            @Override
            public final void run() {
                HttpURLConnection urlConn = null;
                // Stays empty when any signed field is missing from the JSON, and the request is
                // still sent.
                String sign = "";
                try {
                    JSONObject chargeInfo;
                    chargeInfo = new JSONObject(result);
                    String tpPrice = chargeInfo.getString("tpPrice");
                    String uid = chargeInfo.getString("uid");
                    String version = chargeInfo.getString("version");
                    String rt = chargeInfo.getString("result");
                    StringBuilder signBuilder = new StringBuilder();
                    // The sign input is the plain concatenation of tpPrice, uid, version and
                    // result with no separators, for example "600" + uid + "1.4.0" + "0". Its MD5
                    // goes in the sign header.
                    signBuilder.append(tpPrice).append(uid).append(version).append(rt);
                    sign = SdkUtils.getMD5Msg(signBuilder.toString());
                    Logger.d(SdkUtils.getLogName(ChargesManager.class), "sign:" + sign);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Network dependence
                    if (!SdkUtils.isConnectedOrConnecting(context)) {
                        // Throwing here lands in the catch below, so the stored entry stays for a
                        // later retry.
                        throw new Exception("Network disable now.");
                    }
                    URL path = new URL(BillingManager.getBillingHost(context) + "result");
                    Logger.d(SdkUtils.getLogName(getClass()),
                            "NOTIFY:" + path.toString());
                    urlConn = (HttpURLConnection) path.openConnection();
                    urlConn.setConnectTimeout(10 * 1000);
                    urlConn.setRequestMethod("POST");
                    // The Timestamp header carries the storage key, so the server sees the same
                    // value on every retry of this entry.
                    urlConn.setRequestProperty("Timestamp", String.valueOf(key));

                    urlConn.setRequestProperty("sign", sign);
                    urlConn.setRequestProperty("Content-Type", "application/json");
                    urlConn.setDoInput(true);
                    urlConn.setDoOutput(true);

                    // The body is written before connect(). getOutputStream already opens the
                    // connection, so the later connect() call has no further effect.
                    OutputStream os = urlConn.getOutputStream();
                    os.write(result.getBytes("utf-8"));
                    os.flush();
                    os.close();

                    urlConn.connect();
                    int responseCode = urlConn.getResponseCode();
                    Logger.d(SdkUtils.getLogName(ChargesManager.class), "ResponseCode:" + responseCode);
                    // Only 201 Created counts as accepted. Any other code leaves the stored entry
                    // for the next retry.
                    if (responseCode == HttpURLConnection.HTTP_CREATED) {
                        Logger.d(SdkUtils.getLogName(ChargesManager.class), "Result is uploaded.");
                        try {
                            JSONObject json = new JSONObject(result);
                            // For result "0" the response body is read as a numeric id. A blank
                            // body or "1" leaves the entry unacknowledged, and a non-numeric body
                            // throws NumberFormatException into the outer catch. Any other result
                            // is acknowledged directly, which removes it.
                            if (json.getString("result").equals("0")) {
                                String resultId = SdkUtils.consumeStream(urlConn.getInputStream());
                                Logger.d(SdkUtils.getLogName(ChargesManager.class), "resultId:" + resultId);
                                if (resultId != null && !resultId.trim().equals("") && !resultId.trim().equals("1")) {
                                    // The id is kept in the JSON that uploadPaymentResultSuccess
                                    // stores back with result "4".
                                    json.put("id", Integer.parseInt(resultId));
                                    uploadPaymentResultSuccess(key, json.toString());
                                }
                            } else {
                                uploadPaymentResultSuccess(key, result);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }


                    } else {
                        Logger.w(SdkUtils.getLogName(ChargesManager.class),
                                "Upload fail. Will try it next launch.");
                    }
                } catch (Exception e) {
                    // Connection, write and parse failures are only logged, and the stored entry
                    // is left as it was.
                    Logger.d(SdkUtils.getLogName(ChargesManager.class),
                            "Network problem:" + e + ". Will try it next launch.");
                } finally {
                    if (urlConn != null)
                        urlConn.disconnect();
                }

            }
        });

    }

    public void uploadExtraChargesPaymentResult(final long key, final String result) {
        // Posts result on a background task to the SmsWaitPayment host chosen by test mode. It
        // does not save the result first, so only an entry saved beforehand with
        // saveExtraPaymentResult survives a failure.
        SdkUtils.executeTask(new Thread() {

            @Override
            public final void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(SmsWaitPayment
                            .getHost(TotalPayManager.isTestMode(context)));
                    Logger.d(SdkUtils.getLogName(getClass()), "POST:" + url);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.addRequestProperty("content-type",
                            "application/json;charset=utf-8");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    Logger.d(SdkUtils.getLogName(getClass()), "DATA:" + result);
                    conn.getOutputStream().write(result.getBytes("UTF-8"));
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    Logger.d(SdkUtils.getLogName(getClass()), "RESPONSE:"
                            + responseCode);
                    // Both 200 and 500 remove the stored entry, so a server error is not retried.
                    // Every other code throws into the catch and the entry is kept.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        uploadExtraPaymentResultSuccess(key, result);
                        Logger.d(SdkUtils.getLogName(getClass()),
                                "Woow, send complete.");
                    } else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        uploadExtraPaymentResultSuccess(key, result);
                        Logger.d(SdkUtils.getLogName(getClass()),
                                "Woow, send error but always complete.");
                    } else
                        throw new Exception("ResponseCode:" + responseCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.d(SdkUtils.getLogName(getClass()),
                            "Woow, send error." + e);
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        });
    }

    /**
     * Upload complete, so remove the cache.
     */
    public void uploadExtraPaymentResultSuccess(long key, String result) {
        // Upload complete, so remove the record.
        if (PaymentSettings.getInstance(context).getExtraPaymentResults()
                .contains(String.valueOf(key))) {
            Logger.d(SdkUtils.getLogName(getClass()),
                    "This is an extra remain result. Time to remove it."
                            + result);
            // Upload complete, so remove the record.
            PaymentSettings.getInstance(context).getExtraPaymentResults()
                    .edit().remove(String.valueOf(key)).commit();
        }
    }

    /**
     * Upload complete, so remove the cache. Or, was notified once, keep it.
     */
    public void uploadPaymentResultSuccess(long key, String result) {
        // Upload complete, so remove the record.
        if (PaymentSettings.getInstance(context).getPaymentResults()
                .contains(String.valueOf(key))) {
            Logger.d(SdkUtils.getLogName(getClass()),
                    "uploadPaymentResultSuccess,This is a remain result. Time to deal with it.");
            try {
                JSONObject json = new JSONObject(result);
                // A "0" result is kept but rewritten as "4". Retries then return early in
                // uploadChargesPaymentResult, and hasPaymentSent stays false for that key. Any
                // other result is removed, and nothing happens when key is not stored.
                if (json.getString("result").equals("0")) {
                    if (json.has("id")) {
                        Logger.d(SdkUtils.getLogName(getClass()),
                                "SMS_RESULT_SEND_SUCCESS,id is :" + json.getString("id"));
                    }
                    json.put("result", "4");//send only once
                    PaymentSettings.getInstance(context).getPaymentResults()
                            .edit().putString(String.valueOf(key), json.toString())
                            .commit();
                } else {
                    // Upload complete, so remove the record.
                    Logger.d(SdkUtils.getLogName(getClass()),
                            "remove it.");
                    PaymentSettings.getInstance(context).getPaymentResults()
                            .edit().remove(String.valueOf(key)).commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Retry
     */
    public void uploadRemainPaymentResults(Context context) {
        // Iterates snapshots from getAll, so entries removed by the uploads do not disturb the
        // loop. Every key must parse as a long, or the loop throws. Each charge upload may sleep
        // up to three seconds on the calling thread while waiting on a "3" result, before its
        // background post starts.
        for (Iterator<?> iter = getRemainPaymentResults()
                .entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry element = (Map.Entry) iter.next();
            Logger.d(SdkUtils.getLogName(getClass()),
                    "Find a remain result. " + element.getKey()
                            + ".Try to upload again." + element.getValue());
            uploadChargesPaymentResult(Long.parseLong((String) element.getKey()),
                    (String) element.getValue());
        }
        // Extra results are posted again only after every charge result has been handed to its
        // upload task.
        for (Iterator<?> iter = getExtraRemainPaymentResults()
                .entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry element = (Map.Entry) iter.next();
            Logger.d(SdkUtils.getLogName(getClass()),
                    "Find an extra remain result. Try to upload again."
                            + element.getValue());
            uploadExtraChargesPaymentResult(
                    Long.parseLong((String) element.getKey()),
                    (String) element.getValue());
        }
    }

}
