package com.android.vending.billing.zg;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.android.vending.billing.google.ResponseHandler;
import com.drabeza.freezone.R;

import java.util.ArrayList;
import java.util.Map;

import net.miridor.miridorCheckin.ZgApplication;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.activities.CommonActivity;
import net.miridor.miridorCheckin.android.services.BillingService;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * The class implements methods used to execute all the necessary 
 * management of the In-App Billing service. 
 */
public class ZgInAppBilling {

	private Activity activity = null; 
	private BillingService billingService = null;
	private ZgCatalog zgCatalog;
	private String logText =""; 
	private ZgPurchaseObserver zgPurchaseObserver = null;
	public final static String DB_INITIALIZED = "db_initialized";
	
	/**
	 * Constructor method of the class
	 * @param activity
	 * @param activityHandler
	 */
	public ZgInAppBilling(Activity activity, Handler activityHandler) {
		// This must be a CommonActivity, because dialog handling here and in the observer casts it
		// without checking.
		this.activity = activity;
		
        // The observer is built once, here, so start and stop register and unregister the same
        // instance.
        this.zgPurchaseObserver = new ZgPurchaseObserver(this, activityHandler);
        
	}
	
	/**
	 * Returns the activity which is using the Billing functionality
	 * @return activity
	 */
	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * Call this before start, restoreDatabase, isInAppBillingSupported, requestPurchase or
	 * destroy. They use billingService and zgCatalog without null checks.
	 */
	public void createServiceAndCatalog() { 
		billingService = new BillingService();
		billingService.setContext(activity);
		
        zgCatalog = new ZgCatalog();
	}
	
	public void start() {
		LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] BEFORE start()");

		// Billing responses reach zgPurchaseObserver only while it is registered. stop removes
		// this same object.
		ResponseHandler.register(zgPurchaseObserver);
		
		LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] AFTER start()");
	}
	
	public void stop() { 
		LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] BEFORE stop()");

		ResponseHandler.unregister(zgPurchaseObserver);
		
		LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] AFTER stop()");
	}
	
	public void destroy() { 
		LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] BEFORE destroy()");
		
		((CommonActivity) activity).dismissProcessWaitingDialogForced();
		
		// Unbinds first, then stops the service through the application context, which outlives
		// the activity.
		billingService.unbind();
		
		Intent serviceIntent = new Intent(ZgApplication.getInstance(), BillingService.class);
		ZgApplication.getInstance().stopService(serviceIntent);
		
		LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] AFTER destroy()");
	}
 
	
	/**
	 * The result arrives later in ZgPurchaseObserver.onRestoreTransactionsResponse, which closes
	 * the waiting dialog.
	 */
	public void restoreDatabase() {
		LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] BEFORE restoreDatabase()");
		
        billingService.restoreTransactions();
        LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] restoreTransactions() was EXECUTED!");
		
		LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] AFTER restoreDatabase()");
	}
	
	public void logProductActivity(String product, String activity) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
        
        LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] prependLogEntry() - activity: " + activity);
        LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] prependLogEntry() - product: " + product);
        
        prependLogEntry(contents);
    }

    /**
     * The newest entry goes first: prepending "b: x" to "a: y" gives "b: x\na: y". toString keeps
     * only the text, so the bold span is dropped.
     */
    private void prependLogEntry(CharSequence cs) {
        SpannableStringBuilder contents = new SpannableStringBuilder(cs);
        contents.append('\n');
        contents.append(logText);
        logText = contents.toString();
        LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] prependLogEntry() - logText: " + logText);
    }

    /**
	 * Logs, in the background, all the purchases that have been made and saved within the database through the In-App Billing Service.
	 */
	public void readPurchasedItemsFromDB(){
    	// The database query runs off the UI thread. Results are only logged, never returned.
    	new AsyncTask<Void, Void, Void>()
    	{
        	@Override
            protected Void doInBackground(Void... params) 
    		{
        		LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] BEFORE readPurchasedItemsFromDB()");
    			
    			MainStorage mStorage = ZonaGratis.getMainStorage();
    			
    			// Storage may not be ready yet. Reading is then skipped, and only the closing log
    			// line is written.
    			if (mStorage == null) {
    				LogZg.debug(ZgInAppBilling.class, "[MainStorage] It is not Ready yet! Inside ZgInAppBilling.readPurchasedItemsFromDB(). Skipping getAllPurchasedItems().");
    			} else {
    				
    				try {
    					ArrayList<Map<String, String>> purchasedItems = mStorage.getAppStates().getAllPurchasedItems();
    					
    					LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] readPurchasedItemsFromDB() - purchasedItems.size(): " + purchasedItems.size());
    					for (Map<String, String> purchasedItem : purchasedItems) { 
    						LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] readPurchasedItemsFromDB() - productId: " + purchasedItem.get("_id"));
    						LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] readPurchasedItemsFromDB() - quantity: " + purchasedItem.get("quantity"));
    					}
    				} catch (SQLException e) {
    					e.printStackTrace();
    				}					
        		}
    			
				LogZg.debug(ZgInAppBilling.class, "[BILLING_ZG_IN_APP] AFTER readPurchasedItemsFromDB()");
    			
    			return null;
            }
    	}.execute();
	}
	
	/**
	 * Checks if In-App Billing is supported; shows an error dialog if the check cannot be started.
	 */
	public void isInAppBillingSupported() {			
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_IN_APP] BEFORE isInAppBillingSupported()");
		// runOnUiThread posts the dialog when called off the UI thread, so it may appear after the
		// support check below has been sent.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				((CommonActivity) activity).showProcessWaitingDialog(R.string.in_app_restore_purchase_history_processing_text);
			}
		});
		
		// The support check could not be sent
		if(!billingService.checkBillingSupported()) {
			((CommonActivity) activity).dismissProcessWaitingDialogForced();
			((CommonActivity) activity).showInternalDialog(CommonActivity.GlobalDialog.IN_APP_CANNOT_CONNECT_ID.ordinal());
		}
		
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_IN_APP] AFTER isInAppBillingSupported()");

	}
	
	/**
	 * Requests the purchase of a given product
	 * @param nameId
	 * @param developerPayload
	 */
    public void requestPurchase(int nameId, String developerPayload) {
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_IN_APP] BEFORE requestPurchase()");

		ZgCatalog.CatalogEntry buying = zgCatalog.getCatalogItem(nameId);
        LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_IN_APP] requestPurchase() - buying: " + buying.nameId + " sku: " + buying.sku);
        // False means the request could not be sent. The waiting dialog is closed and the
        // not-supported dialog shown instead.
        if(!billingService.requestPurchase(buying.sku, developerPayload)){
			((CommonActivity) activity).dismissProcessWaitingDialogForced();
			((CommonActivity) activity).showInternalDialog(CommonActivity.GlobalDialog.IN_APP_BILLING_NOT_SUPPORTED_ID.ordinal());
        } else {
        	// Marks a purchase as in progress. The observer clears it with compareAndSet, so only
        	// one callback dismisses the waiting dialog.
        	ZonaGratis.getProcessWaitingIsBeingExecuted().set(true);		        	
        	LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_IN_APP] requestPurchase() - ZonaGratis.getProcessWaitingIsBeingExecuted().set(true);");
        }
        
		LogZg.debug(ZgPurchaseObserver.class, "[BILLING_ZG_IN_APP] AFTER requestPurchase()");

    }
}
