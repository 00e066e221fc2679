// Stand-in for the ResponseHandler class of the Android Market in-app billing (v1) sample: hands
// the answers BillingService gets from the billing service to the registered PurchaseObserver.
package com.android.vending.billing.google;

import android.app.PendingIntent;
import android.content.Intent;

import net.miridor.miridorCheckin.android.services.BillingService;

/**
 * Holds the one registered PurchaseObserver. Answers that come while none is registered are
 * dropped (a purchase is still recorded by BillingService before it gets here).
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    public static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    /** Called once the order is recorded; quantity is how many of the item are now owned. */
    public static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
        }
    }

    public static synchronized void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    public static synchronized void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }
}
