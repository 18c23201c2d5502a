// Stand-in for the MM in-app billing SDK's callback interface (mm.purchasesdk.OnPurchaseListener),
// an outside library that cannot be had here. Codes and paydata keys are those the callers use.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {

    void onBeforeApply();

    void onAfterApply();

    void onBeforeDownload();

    void onAfterDownload();

    void onInitFinish(int code);

    @SuppressWarnings("rawtypes")
    void onQueryFinish(int code, HashMap paydata);

    @SuppressWarnings("rawtypes")
    void onBillingFinish(int code, HashMap paydata);

    void onUnsubscribeFinish(int code);
}
