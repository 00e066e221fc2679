// Stand-in for the PurchaseObserver class of the Android Market in-app billing (v1) sample: the
// activity-side listener that ResponseHandler calls with the answers of the billing service.
package com.android.vending.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import net.miridor.miridorCheckin.android.services.BillingService;

/**
 * Listener of the billing answers for one activity. Purchase state changes arrive on a worker
 * thread and are posted to the activity's handler.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /** Called with the answer to BillingService.checkBillingSupported(). */
    public abstract void onBillingSupported(boolean supported);

    /** Called on the handler when an item changes state; quantity is the count now owned. */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

    /** Called with the response code the service sent for a purchase request. */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    /** Called with the response code the service sent for a restore request. */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    /** Opens the service's buy page for a purchase request. */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            pendingIntent.send(mActivity, 0, intent);
        } catch (CanceledException e) {
            Log.e(TAG, "error starting activity", e);
        }
    }

    /** Posts a purchase state change to the activity's handler. */
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}
