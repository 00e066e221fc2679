package net.miridor.miridorCheckin.android.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.google.Consts;
import com.android.vending.billing.google.Consts.PurchaseState;
import com.android.vending.billing.google.Consts.ResponseCode;
import com.android.vending.billing.google.ResponseHandler;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Market in-app billing (v1) service. Activities create one with new + setContext
 * and send requests through it; the Market answers later with broadcasts that CustomReceiver
 * forwards here as service starts (PURCHASE_STATE_CHANGED, GET_PURCHASE_INFORMATION,
 * RESPONSE_CODE). Purchases are recorded with AppStates.updatePurchase and then handed to
 * ResponseHandler.
 */
public class BillingService extends Service implements ServiceConnection {

	/** Started by CustomReceiver for the Market's IN_APP_NOTIFY broadcast. */
	public static final String ACTION_GET_PURCHASE_INFORMATION = "net.miridor.miridorCheckin.android.services.GET_PURCHASE_INFORMATION";

	/**
	 * The connection, the queue and the sent requests are shared by every instance: the instance
	 * an activity made sends a request, and the instance started for the answer finds it here.
	 */
	private static IMarketBillingService mService;
	private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/** Nonces of the requests sent and not yet answered; an answer with another nonce is dropped. */
	private static final HashSet<Long> knownNonces = new HashSet<Long>();
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * One request to the billing service. It runs at once when connected, else it waits in
	 * mPendingRequests until the connection is made.
	 */
	abstract class BillingRequest {
		private final int mStartId;
		protected long mRequestId;

		public BillingRequest(int startId) {
			mStartId = startId;
		}

		public int getStartId() {
			return mStartId;
		}

		/**
		 * @return false only when the request could not be sent nor queued for a connection
		 */
		public boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}

			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		public boolean runIfConnected() {
			LogZg.debug(BillingService.class, "[BILLING_SERVICE] runIfConnected() - " + getClass().getSimpleName());
			if (mService != null) {
				try {
					mRequestId = run();
					LogZg.debug(BillingService.class, "[BILLING_SERVICE] request id: " + mRequestId);
					if (mRequestId >= 0) {
						mSentRequests.put(mRequestId, this);
					}
					return true;
				} catch (RemoteException e) {
					onRemoteException(e);
				}
			}
			return false;
		}

		protected void onRemoteException(RemoteException e) {
			LogZg.warn(BillingService.class, "[BILLING_SERVICE] remote billing service crashed: " + e);
			mService = null;
		}

		/**
		 * Sends the request.
		 * @return the request id the service gave, or Consts.BILLING_RESPONSE_INVALID_REQUEST_ID
		 */
		abstract protected long run() throws RemoteException;

		/** Called with the RESPONSE_CODE the service sends later for this request. */
		protected void responseCodeReceived(ResponseCode responseCode) {
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		protected void logResponseCode(String method, Bundle response) {
			ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
			LogZg.debug(BillingService.class, "[BILLING_SERVICE] " + method + " received " + responseCode);
		}
	}

	/** Asks the service whether in-app billing is supported; the answer goes to ResponseHandler. */
	class CheckBillingSupported extends BillingRequest {
		public CheckBillingSupported() {
			// Not started by a service start, so there is no start id to stop.
			super(-1);
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			Bundle response = mService.sendBillingRequest(request);
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			LogZg.debug(BillingService.class, "[BILLING_SERVICE] CheckBillingSupported response code: " + ResponseCode.valueOf(responseCode));
			boolean billingSupported = (responseCode == ResponseCode.RESULT_OK.ordinal());
			ResponseHandler.checkBillingSupportedResponse(billingSupported);
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/** Asks for the purchase of one item; the service answers with its buy page. */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			super(-1);
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			// The payload is sent only when there is one; the order carries it back.
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				LogZg.error(BillingService.class, "[BILLING_SERVICE] Error with requestPurchase");
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}

			Intent intent = new Intent();
			ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}

		@Override
		public String toString() {
			return "RequestPurchase(" + mProductId + ")";
		}
	}

	/** Tells the service that the given notifications were received, so it stops sending them. */
	class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;

		public ConfirmNotifications(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			logResponseCode("confirmNotifications", response);
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/** Asks for the orders behind notifications; they come back as PURCHASE_STATE_CHANGED. */
	class GetPurchaseInformation extends BillingRequest {
		long mNonce;
		final String[] mNotifyIds;

		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			mNonce = generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			removeNonce(mNonce);
		}
	}

	/** Asks for every managed item the user owns; they come back as PURCHASE_STATE_CHANGED. */
	public class RestoreTransactions extends BillingRequest {
		public long mNonce;

		public RestoreTransactions() {
			super(-1);
		}

		@Override
		protected long run() throws RemoteException {
			mNonce = generateNonce();
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			Bundle response = mService.sendBillingRequest(request);
			logResponseCode("restoreTransactions", response);
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			removeNonce(mNonce);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}

		@Override
		public String toString() {
			return "RestoreTransactions(" + mNonce + ")";
		}
	}

	public BillingService() {
		super();
	}

	/** Used when an activity makes the service with new: requests then run in that context. */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		return START_NOT_STICKY;
	}

	/**
	 * The actions CustomReceiver forwards from the Market's broadcasts.
	 */
	public void handleCommand(Intent intent, int startId) {
		String action = intent == null ? null : intent.getAction();
		LogZg.debug(BillingService.class, "[BILLING_SERVICE] handleCommand() action: " + action);

		if (ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
			String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
			getPurchaseInformation(startId, new String[] { notifyId });
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			String signedData = intent.getStringExtra(Consts.INAPP_SIGNED_DATA);
			String signature = intent.getStringExtra(Consts.INAPP_SIGNATURE);
			purchaseStateChanged(startId, signedData, signature);
		} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1);
			int responseCodeIndex = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
			ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
			checkResponseCode(requestId, responseCode);
		}
	}

	private boolean bindToMarketBillingService() {
		try {
			LogZg.debug(BillingService.class, "[BILLING_SERVICE] binding to Market billing service");
			// The package is named: since Android 5 a service can only be bound by an explicit
			// intent.
			Intent bindIntent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			bindIntent.setPackage(Consts.MARKET_PACKAGE);
			boolean bindResult = bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
			if (bindResult) {
				return true;
			} else {
				LogZg.error(BillingService.class, "[BILLING_SERVICE] Could not bind to service.");
			}
		} catch (SecurityException e) {
			LogZg.error(BillingService.class, "[BILLING_SERVICE] Security exception: " + e, e);
		}
		return false;
	}

	/**
	 * @return false when the question could not be sent; the answer comes through ResponseHandler
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	/**
	 * @return false when the request could not be sent
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	private boolean confirmNotifications(int startId, String[] notifyIds) {
		return new ConfirmNotifications(startId, notifyIds).runRequest();
	}

	private boolean getPurchaseInformation(int startId, String[] notifyIds) {
		return new GetPurchaseInformation(startId, notifyIds).runRequest();
	}

	/**
	 * Reads the orders the service sent, records each one, and confirms their notifications.
	 * Data without a nonce this app sent is dropped. The signature is not checked: the app holds
	 * no key of the service.
	 */
	private void purchaseStateChanged(int startId, String signedData, String signature) {
		LogZg.debug(BillingService.class, "[BILLING_SERVICE] purchaseStateChanged() signedData: " + signedData);
		if (signedData == null) {
			LogZg.error(BillingService.class, "[BILLING_SERVICE] data is null");
			return;
		}

		JSONArray jOrders;
		long nonce;
		try {
			JSONObject jObject = new JSONObject(signedData);
			nonce = jObject.optLong("nonce");
			jOrders = jObject.optJSONArray("orders");
		} catch (JSONException e) {
			LogZg.error(BillingService.class, "[BILLING_SERVICE] bad data: " + e);
			return;
		}

		if (!isNonceKnown(nonce)) {
			LogZg.warn(BillingService.class, "[BILLING_SERVICE] Nonce not found: " + nonce);
			return;
		}
		removeNonce(nonce);

		ArrayList<String> notifyList = new ArrayList<String>();
		int numOrders = jOrders == null ? 0 : jOrders.length();
		try {
			for (int i = 0; i < numOrders; i++) {
				JSONObject jElement = jOrders.getJSONObject(i);
				PurchaseState purchaseState = PurchaseState.valueOf(jElement.getInt("purchaseState"));
				String productId = jElement.getString("productId");
				long purchaseTime = jElement.getLong("purchaseTime");
				String orderId = jElement.optString("orderId", "");
				String developerPayload = jElement.optString("developerPayload", null);
				if (jElement.has("notificationId")) {
					notifyList.add(jElement.getString("notificationId"));
				}
				recordPurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
			}
		} catch (JSONException e) {
			LogZg.error(BillingService.class, "[BILLING_SERVICE] JSON exception: " + e);
			return;
		}

		if (!notifyList.isEmpty()) {
			confirmNotifications(startId, notifyList.toArray(new String[notifyList.size()]));
		}
	}

	/**
	 * Records the order in AppStates; once recorded, the new quantity goes to ResponseHandler.
	 */
	private void recordPurchase(final String orderId, final String productId, final PurchaseState purchaseState,
			final long purchaseTime, final String developerPayload) {
		MainStorage mStorage = ZonaGratis.getMainStorage();
		if (mStorage == null) {
			LogZg.debug(BillingService.class, "[MainStorage] It is not Ready yet! Inside BillingService.recordPurchase(). Skipping updatePurchase().");
			return;
		}

		mStorage.getAppStates().updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload, new DefaultCallback<Integer>() {
			@Override
			public void success(Integer quantity) {
				LogZg.debug(BillingService.class, "[BILLING_SERVICE] order " + orderId + " of " + productId + " recorded, quantity: " + quantity);
				ResponseHandler.purchaseResponse(purchaseState, productId, quantity, purchaseTime, developerPayload);
			}

			@Override
			public void error(Exception e) {
				LogZg.error(BillingService.class, "[BILLING_SERVICE] order " + orderId + " was not recorded: " + e, e);
			}
		});
	}

	/**
	 * Hands the response code to the request that had the id, once.
	 */
	private void checkResponseCode(long requestId, ResponseCode responseCode) {
		BillingRequest request = mSentRequests.get(requestId);
		if (request != null) {
			LogZg.debug(BillingService.class, "[BILLING_SERVICE] " + request.getClass().getSimpleName() + ": " + responseCode);
			request.responseCodeReceived(responseCode);
		}
		mSentRequests.remove(requestId);
	}

	/**
	 * Runs the queued requests in order. Stops at the first that cannot run, leaving it and the
	 * rest queued for the next connection.
	 */
	private void runPendingRequests() {
		int maxStartId = -1;
		BillingRequest request;
		while ((request = mPendingRequests.peek()) != null) {
			if (request.runIfConnected()) {
				mPendingRequests.remove();
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
			} else {
				LogZg.warn(BillingService.class, "[BILLING_SERVICE] not connected, " + mPendingRequests.size() + " request(s) wait");
				return;
			}
		}

		// The service was started for these requests; the last start id stops it.
		if (maxStartId >= 0) {
			stopSelf(maxStartId);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		LogZg.debug(BillingService.class, "[BILLING_SERVICE] Billing service connected");
		mService = IMarketBillingService.Stub.asInterface(service);
		runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		LogZg.warn(BillingService.class, "[BILLING_SERVICE] Billing service disconnected");
		mService = null;
	}

	public void unbind() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// This might happen if the service was disconnected
		}
	}

	private static long generateNonce() {
		long nonce = RANDOM.nextLong();
		synchronized (knownNonces) {
			knownNonces.add(nonce);
		}
		return nonce;
	}

	private static void removeNonce(long nonce) {
		synchronized (knownNonces) {
			knownNonces.remove(nonce);
		}
	}

	private static boolean isNonceKnown(long nonce) {
		synchronized (knownNonces) {
			return knownNonces.contains(nonce);
		}
	}
}
