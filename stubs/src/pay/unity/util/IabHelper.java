/*
 * Stand-in for Google Play billing's IabHelper (a billing service that cannot be had here). Setup
 * succeeds. It answers unpaid: a purchase flow fails as cancelled by the user and the inventory is
 * empty, unless a test's own call to markPaid has marked a product paid. A paid product is owned
 * (in the inventory, and its purchase flow succeeds) until it is consumed. Listeners are called at
 * once, on the calling thread, but for a consume's: as with the real helper, a consume is an async
 * operation whose listener comes later on the main looper, and an async call made before it has
 * ended throws IabAsyncInProgressException.
 */
package pay.unity.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_ERROR_BASE = -1000;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** sku -> item type of each product marked paid and not consumed. */
    private static final Map<String, String> paid = new LinkedHashMap<String, String>();

    private boolean asyncInProgress = false;
    private boolean debug = false;
    private String debugTag = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** For a test only: the user has paid for this product. */
    public static synchronized void markPaid(String sku, String itemType) {
        paid.put(sku, itemType);
    }

    /**
     * Ignores both arguments; the real helper keeps the key and checks each purchase's signature
     * with it.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debug = enable;
        debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        log("Billing service connected.");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Answers at once with no setup check, unlike the real helper, which requires setup and
     * queries on another thread.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNoAsync("queryInventory");
        List<Purchase> owned = new ArrayList<Purchase>();
        synchronized (IabHelper.class) {
            for (Map.Entry<String, String> e : paid.entrySet()) {
                owned.add(new Purchase(e.getValue(), e.getKey()));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(owned));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNoAsync("consume");
        asyncInProgress = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                boolean owned;
                synchronized (IabHelper.class) {
                    owned = paid.remove(purchase.getSku()) != null;
                }
                asyncInProgress = false;
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(IABHELPER_ERROR_BASE - 4, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    private void checkNoAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException(operation + " asked for while an async operation runs");
        }
    }

    /**
     * Never opens a purchase screen or sets the async flag; the real flow does both and ends
     * through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) throws IabAsyncInProgressException {
        purchase(sku, ITEM_TYPE_INAPP, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        purchase(sku, ITEM_TYPE_SUBS, listener);
    }

    private void purchase(String sku, String itemType, OnIabPurchaseFinishedListener listener) {
        boolean owned;
        synchronized (IabHelper.class) {
            owned = itemType.equals(paid.get(sku));
        }
        log("Purchase flow of " + itemType + " " + sku + (owned ? ": paid" : ": not paid"));
        if (owned) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase(itemType, sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."),
                    null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void log(String msg) {
        if (debug) {
            Log.d(debugTag, msg);
        }
    }
}
