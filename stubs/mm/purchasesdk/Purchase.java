// Stand-in for the MM in-app billing SDK (mm.purchasesdk.Purchase), an outside billing service
// that cannot be had here. It calls back on the main looper like the SDK, and answers every order
// unpaid unless a test's own call, setPaidForTest(true), says the user paid.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Purchase {

    public static final int INIT_OK = 100;
    public static final int ORDER_OK = 102;
    public static final int INIT_FAILED = 400;
    public static final int NOT_PAID = 401;

    private static Purchase purchase;
    private static volatile boolean paidForTest;
    private static String appId;
    private static String appKey;
    private static int orders;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized Purchase getInstance() {
        if (purchase == null)
            purchase = new Purchase();
        return purchase;
    }

    /** Tests only: whether orders answer paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static void setAppInfo(String id, String key) {
        appId = id;
        appKey = key;
    }

    public void init(Context ctx, final OnPurchaseListener listener) {
        final int code = appId == null || appKey == null ? INIT_FAILED : INIT_OK;
        handler.post(new Runnable() {
            public void run() {
                listener.onInitFinish(code);
            }
        });
    }

    /** Returns the order's trade id; the outcome comes through onBillingFinish. */
    public String order(Context ctx, String paycode, final OnPurchaseListener listener) {
        final boolean paid = paidForTest;
        final int n;
        synchronized (Purchase.class) {
            n = ++orders;
        }
        final HashMap<String, String> paydata = new HashMap<String, String>();
        paydata.put("OrderId", "ORDER" + n);
        paydata.put("Paycode", paycode);
        paydata.put("TradeID", "TRADE" + n);
        paydata.put("OrderType", "0");
        handler.post(new Runnable() {
            public void run() {
                listener.onBillingFinish(paid ? ORDER_OK : NOT_PAID, paid ? paydata : null);
            }
        });
        return "TRADE" + n;
    }

    public static String getReason(int code) {
        switch (code) {
        case INIT_OK:
            return "初始化成功";
        case ORDER_OK:
            return "订购成功";
        case INIT_FAILED:
            return "初始化失败：缺少应用信息";
        case NOT_PAID:
            return "未付费";
        default:
            return "未知结果：" + code;
        }
    }
}
