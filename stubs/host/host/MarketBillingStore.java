/*
 * Stand-in for the Android Market's in-app billing (v1) service, the store the app's
 * BillingService binds to (action com.android.vending.billing.MarketBillingService.BIND). It
 * answers as that service does: requests through IMarketBillingService, and later broadcasts to
 * the app (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED).
 *
 * It answers unpaid: the buy page ends with the order CANCELED (not paid), the user owns
 * nothing and a restore finds nothing. Only a test may set it to paid (setPaid); the app's own
 * code cannot reach this class. install() binds it for the running test's application.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MarketBillingStore extends IMarketBillingService.Stub {

    /** Where the app binds: the Market's package and its billing service. */
    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService");

    /** Response codes of the protocol, by number. */
    private static final int RESULT_OK = 0;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    /** Order states of the protocol, by number. */
    private static final int PURCHASED = 0;
    private static final int CANCELED = 1;

    /** The buy page: a broadcast of the store to itself, opened by the app's PendingIntent. */
    private static final String ACTION_BUY_PAGE = "host.MarketBillingStore.BUY_PAGE";

    /** Whether the buy page ends paid. Set only by tests; install() puts it back to unpaid. */
    private static volatile boolean paid = false;

    private final Context context;
    private final AtomicLong lastId = new AtomicLong(1000);

    /** Orders the app was notified of and has not confirmed, by notification id. */
    private final Map<String, JSONObject> notifications = new LinkedHashMap<String, JSONObject>();

    /** Paid orders: what a restore sends back. */
    private final List<JSONObject> owned = new ArrayList<JSONObject>();

    /** Every request the app sent, by method, in order. */
    private final List<String> requests = new ArrayList<String>();

    private MarketBillingStore(Context context) {
        this.context = context;
    }

    /** Test switch: the buy page ends paid (true) or unpaid (false). */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * Makes a store for the application, unpaid, and binds it to every bindService of the test
     * (the app binds nothing else).
     */
    public static MarketBillingStore install(Application app) {
        paid = false;
        final MarketBillingStore store = new MarketBillingStore(app);
        shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, store);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                store.buyPage(intent);
            }
        }, new IntentFilter(ACTION_BUY_PAGE), Context.RECEIVER_NOT_EXPORTED);
        return store;
    }

    /** The methods of the requests received so far, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        requests.add(method);
        Bundle response = new Bundle();
        if (request.getInt("API_VERSION") != 1 || !context.getPackageName().equals(request.getString("PACKAGE_NAME"))) {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        long requestId = lastId.incrementAndGet();
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putInt("RESPONSE_CODE", RESULT_OK);
            return response;
        } else if ("REQUEST_PURCHASE".equals(method)) {
            Intent page = new Intent(ACTION_BUY_PAGE).setPackage(context.getPackageName());
            page.putExtra("request_id", requestId);
            page.putExtra("item", request.getString("ITEM_ID"));
            page.putExtra("payload", request.getString("DEVELOPER_PAYLOAD"));
            PendingIntent buyPage = PendingIntent.getBroadcast(context, (int) requestId, page,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            response.putParcelable("PURCHASE_INTENT", buyPage);
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            JSONArray orders = new JSONArray();
            String[] ids = request.getStringArray("NOTIFY_IDS");
            for (int i = 0; ids != null && i < ids.length; i++) {
                if (notifications.containsKey(ids[i])) {
                    orders.put(notifications.get(ids[i]));
                }
            }
            sendPurchaseStateChanged(request.getLong("NONCE"), orders);
            sendResponseCode(requestId, RESULT_OK);
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            String[] ids = request.getStringArray("NOTIFY_IDS");
            for (int i = 0; ids != null && i < ids.length; i++) {
                notifications.remove(ids[i]);
            }
            sendResponseCode(requestId, RESULT_OK);
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            if (!owned.isEmpty()) {
                sendPurchaseStateChanged(request.getLong("NONCE"), new JSONArray(owned));
            }
            sendResponseCode(requestId, RESULT_OK);
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putLong("REQUEST_ID", requestId);
        return response;
    }

    /** The user went through the buy page: the order ends paid or not, and the app is told. */
    private synchronized void buyPage(Intent page) {
        long requestId = page.getLongExtra("request_id", -1);
        String notificationId = "notify-" + requestId;
        JSONObject order = new JSONObject();
        try {
            order.put("notificationId", notificationId);
            order.put("orderId", "order-" + requestId);
            order.put("packageName", context.getPackageName());
            order.put("productId", page.getStringExtra("item"));
            order.put("purchaseTime", System.currentTimeMillis());
            order.put("purchaseState", paid ? PURCHASED : CANCELED);
            if (page.getStringExtra("payload") != null) {
                order.put("developerPayload", page.getStringExtra("payload"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (paid) {
            JSONObject kept = new JSONObject();
            try {
                kept = new JSONObject(order.toString());
                kept.remove("notificationId");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.add(kept);
        }
        notifications.put(notificationId, order);
        sendResponseCode(requestId, RESULT_OK);
        context.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                .setPackage(context.getPackageName())
                .putExtra("notification_id", notificationId));
    }

    private void sendResponseCode(long requestId, int responseCode) {
        context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .setPackage(context.getPackageName())
                .putExtra("request_id", requestId)
                .putExtra("response_code", responseCode));
    }

    private void sendPurchaseStateChanged(long nonce, JSONArray orders) {
        JSONObject data = new JSONObject();
        try {
            data.put("nonce", nonce);
            data.put("orders", orders);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The store signs nothing: the app holds no key to check a signature with.
        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .setPackage(context.getPackageName())
                .putExtra("inapp_signed_data", data.toString())
                .putExtra("inapp_signature", ""));
    }
}
