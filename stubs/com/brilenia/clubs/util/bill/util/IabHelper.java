// Stand-in for Google Play billing behind the app's IAB helper: setup succeeds, nothing is owned and a
// purchase flow answers unpaid unless a test's own call has marked the sku bought; answers are posted to the main looper.
package com.brilenia.clubs.util.bill.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    private static final int USER_CANCELLED = -1005;
    private static final int ITEM_NOT_OWNED = 8;

    // The Play account's owned, unconsumed purchases and the products' details: only tests fill them.
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static final Map<String, SkuDetails> catalog = new HashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * In this stub the context and key are ignored: unlike the real helper, no billing service is
     * bound and no purchase signature is verified.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook: the user pays for sku (one purchase, owned until consumed). */
    public static synchronized void markPurchasedForTest(String sku) {
        owned.put(sku, new Purchase(sku, "GPA." + UUID.randomUUID()));
    }

    /** Test hook: lists a product with its title and price. */
    public static synchronized void addSkuDetailsForTest(String sku, String title, String price) {
        catalog.put(sku, new SkuDetails(sku, title, price));
    }

    public static synchronized void resetForTest() {
        owned.clear();
        catalog.clear();
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        IabResult result = new IabResult(0, "Setup successful.");
        answer(result, () -> listener.onIabSetupFinished(result));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            inventory.purchases.putAll(owned);
            if (querySkuDetails && skus != null) {
                for (String sku : skus) {
                    if (catalog.containsKey(sku)) {
                        inventory.details.put(sku, catalog.get(sku));
                    }
                }
            }
        }
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        answer(result, () -> listener.onQueryInventoryFinished(result, inventory));
    }

    /**
     * In this stub no purchase screen is started and the request code is unused; the answer comes
     * straight from the owned map, so an unmarked sku always ends as user cancelled.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        Purchase purchase;
        synchronized (IabHelper.class) {
            purchase = owned.get(sku);
        }
        IabResult result = purchase != null ? new IabResult(0, "Success")
                : new IabResult(USER_CANCELLED, "User cancelled: " + sku + " not purchased");
        answer(result, () -> listener.onIabPurchaseFinished(result, purchase));
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean removed;
        synchronized (IabHelper.class) {
            removed = owned.remove(purchase.getSku(), purchase);
        }
        IabResult result = removed ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                : new IabResult(ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        answer(result, () -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Always false in this stub, where the real helper returns true for the result of its own
     * purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void answer(IabResult result, Runnable call) {
        if (debug) {
            Log.d("IabHelper", String.valueOf(result));
        }
        main.post(() -> {
            if (!disposed) {
                call.run();
            }
        });
    }
}
