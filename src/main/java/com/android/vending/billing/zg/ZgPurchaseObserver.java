package com.android.vending.billing.zg;

import android.os.Handler;

import com.android.vending.billing.google.Consts;
import com.android.vending.billing.google.PurchaseObserver;
import com.apsalar.sdk.Apsalar;
import com.drabeza.freezone.R;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.activities.CommonActivity;
import net.miridor.miridorCheckin.android.activities.SettingsActivity;
import net.miridor.miridorCheckin.android.services.BillingService;
import net.miridor.miridorCheckin.android.util.Settings;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * A PurchaseObserver that reacts to the billing responses for the activity using ZgInAppBilling.
 */
public class ZgPurchaseObserver extends PurchaseObserver {
	private ZgInAppBilling zgInAppBilling  = null;
	private Handler        handler 			 = null;
	
	/**
	 * Constructor method of the class
	 * @param zgInAppBilling
	 * @param handler
	 */
	public ZgPurchaseObserver(ZgInAppBilling zgInAppBilling, Handler handler) {
		// The activity is read from zgInAppBilling before the fields are set. This works because
		// ZgInAppBilling assigns its activity before it creates this observer.
		super(zgInAppBilling.getActivity(), handler);		
				
		this.zgInAppBilling = zgInAppBilling;
		this.handler = handler;
	}

	/**
	 * Called with the result of the billing support check.
	 */
	@Override
	public void onBillingSupported(boolean supported) {
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] BEFORE onBillingSupported() - supported: " + supported);
		// When billing is supported, a restore follows, and the waiting dialog stays open until
		// onRestoreTransactionsResponse.
		if (supported) {
        	zgInAppBilling.restoreDatabase();
		} else {
			((CommonActivity) zgInAppBilling.getActivity()).dismissProcessWaitingDialogForced();
			((CommonActivity) zgInAppBilling.getActivity()).showInternalDialog(CommonActivity.GlobalDialog.IN_APP_BILLING_NOT_SUPPORTED_ID.ordinal());
		}
		
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] AFTER onBillingSupported() - supported: " + supported);
	}

	/**
	 * We receive purchase state updates for in-app items and subscriptions
	 */
	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] BEFORE onPurchaseStateChange()");
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] purchaseState: " + purchaseState);
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] itemId: " + itemId);
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] quantity: " + quantity);
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] purchaseTime: " + purchaseTime);
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] developerPayload: " + developerPayload);
		
		// Just add the response to the activity log
		if(developerPayload == null) {
			zgInAppBilling.logProductActivity(itemId, purchaseState.toString());
		} else {
			zgInAppBilling.logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
		}

        LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onPurchaseStateChange() - dismissProcessWaitingDialog();");
        
        // Only the first callback after a requestPurchase finds the flag true and shows the
        // success dialog. Restored transactions and repeated notifications find it false and leave
        // the dialogs alone.
        if(ZonaGratis.getProcessWaitingIsBeingExecuted().compareAndSet(true, false)) {
			((CommonActivity) zgInAppBilling.getActivity()).dismissProcessWaitingDialog(
					R.string.in_app_purchase_waiting_dialog_concluding_text, 
					CommonActivity.GlobalDialog.IN_APP_PURCHASE_PROCESS_SUCCESS);
        }
        
        
        // Compares against the text of the pro-version string resource, so that text must equal
        // the SKU used in ZgCatalog.
        if(itemId.equals(zgInAppBilling.getActivity().getString(R.string.in_app_item_pro_version))) {
			if(purchaseState.equals(Consts.PurchaseState.PURCHASED)) {
				Apsalar.event("View Settings BuyPro Success");
				
				// The BUY_PRO option is saved only when the current activity is SettingsActivity.
				// Elsewhere a PURCHASED state only logs and sends the analytics event.
				if(zgInAppBilling.getActivity() instanceof SettingsActivity) {
					LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onPurchaseStateChange() - Executing changes at SettingsActivity();");
					ZonaGratis.getSettings().saveOptionIntoDB(Settings.TYPE.BUY_PRO, Settings.VALUE.ON);		
					((SettingsActivity) zgInAppBilling.getActivity()).removeItemFromSettingList(R.string.settingsBuyProTitle);
				}
			} else if(purchaseState.equals(Consts.PurchaseState.CANCELED)) {
				// CANCELED sends the error event. Any other state sends no event.
				Apsalar.event("View Settings BuyPro Error");
			}
        }
		
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] AFTER onPurchaseStateChange()");
	}

	/**
	 * This is called when we receive a response code to our
     * requestPurchase request.
	 */
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] BEFORE onRequestPurchaseResponse()");
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onRequestPurchaseResponse(request.mProductId: " + request.mProductId + " responseCode: " + responseCode);
		
		// RESULT_OK only means the request reached the server. The waiting dialog stays until
		// onPurchaseStateChange.
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onRequestPurchaseResponse() - purchase was successfully sent to server");
			zgInAppBilling.logProductActivity(request.mProductId, "sending purchase request: " + request);
		} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onRequestPurchaseResponse() - user canceled purchase");
			zgInAppBilling.logProductActivity(request.mProductId, "dismissed purchase dialog");
			LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onRequestPurchaseResponse() - dismissProcessWaitingDialog();");
			
			// A user cancel closes the dialog without an error dialog or analytics event, and only
			// if a purchase was marked in progress.
			if(ZonaGratis.getProcessWaitingIsBeingExecuted().compareAndSet(true, false)) {
				((CommonActivity) zgInAppBilling.getActivity()).dismissProcessWaitingDialogForced();
			}
		} else {
			LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onRequestPurchaseResponse() - purchase failed");
			zgInAppBilling.logProductActivity(request.mProductId, "request purchase returned " + responseCode);
			
			LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onRequestPurchaseResponse() - dismissProcessWaitingDialog();");
			// Any other code shows the error dialog and sends the event, but only once, while the
			// flag was still set.
			if(ZonaGratis.getProcessWaitingIsBeingExecuted().compareAndSet(true, false)) {
				((CommonActivity) zgInAppBilling.getActivity()).dismissProcessWaitingDialog(
						R.string.in_app_purchase_waiting_dialog_canceling_text, 
						CommonActivity.GlobalDialog.IN_APP_PURCHASE_PROCESS_ERROR);
				Apsalar.event("View Settings Purchased Failed");
			}
		}
		
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] AFTER onRequestPurchaseResponse()");
	}
	
	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] BEFORE onRestoreTransactionsResponse()");
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onRestoreTransactionsResponse(request.mNonce: " + request.mNonce + " responseCode: " + responseCode);
		
		// Restore responses ignore the in-progress flag and always dismiss the waiting dialog.
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onRestoreTransactionsResponse() - COMPLETED RestoreTransactions request: " + request);
			((CommonActivity) zgInAppBilling.getActivity()).dismissProcessWaitingDialog(
					R.string.in_app_restore_purchase_history_concluding_text, 
					CommonActivity.GlobalDialog.IN_APP_RESTORE_PROCESS_SUCCESS);

			LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] onRestoreTransactionsResponse() - Executing changes at SettingsActivity();");
			// Restore is recorded as done only on RESULT_OK, so a failed restore leaves the
			// setting as it was.
			ZonaGratis.getSettings().saveOptionIntoDB(Settings.TYPE.RESTORE_TRANSACTIONS, Settings.VALUE.ON);		

		} else {
			LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] RestoreTransactions error: " + responseCode);
			
			((CommonActivity) zgInAppBilling.getActivity()).dismissProcessWaitingDialog(
					R.string.in_app_restore_purchase_history_canceling_text, 
					CommonActivity.GlobalDialog.IN_APP_RESTORE_PROCESS_ERROR);
		}
		
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_PURCHASE_OBSERVER] AFTER onRestoreTransactionsResponse()");
	}
	
}
