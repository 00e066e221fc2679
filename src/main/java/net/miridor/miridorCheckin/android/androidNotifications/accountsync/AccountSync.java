/*
 * Runs periodic account synchronization while Wi-Fi is connected. start registers a Wi-Fi
 * listener: a connected state requests a sync round, and any other state cancels the running
 * tasks. requestAccountsSync runs a background task that waits until an hour has passed since the
 * stored timestamp, then waits five more seconds, checks the setting and the Wi-Fi state, and
 * calls requestSync to ask ContentResolver to sync each syncable authority of each account. On
 * success it moves the state machine to EXECUTING and starts a second task that polls
 * isSyncFinished every second; when that reports done, the task marks COMPLETED, stores the
 * timestamp and starts the next round. Static fields carry the accounts, their authorities and a
 * summary message between requestSync, isSyncFinished and getMessageTypesOfAccountsSync.
 */
package net.miridor.miridorCheckin.android.androidNotifications.accountsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.AsyncTask;
import android.os.Bundle;

import com.apsalar.sdk.Apsalar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.util.Settings;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.statemachine.EventListener;
import net.miridor.miridorCheckin.statemachine.StateMachine;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.wifi.WifiState;
import net.miridor.miridorCheckin.wifi.WifiUtilities;

public class AccountSync {
	/**
	 * Filled by requestSync and set back to null by isSyncFinished once every sync is done, or
	 * when reading the sync status fails.
	 */
	private static Account[] registeredAccounts = null;
	/**
	 * Set from registeredAccounts in isSyncFinished and sent as the count in the analytics event
	 * once the sync completes.
	 */
	private static int numberOfRegisteredAccounts = 0;
	private static String registeredAccountsListMessage = "";
	/**
	 * Never cleared: requestSync replaces the entry for an account it sees again, so entries for
	 * removed accounts stay in the map.
	 */
	private static HashMap<Account, ArrayList<String>> accountsAuthorities = new HashMap<Account, ArrayList<String>>();
	
	private AsyncTask<Void, Void, Void> accountsSyncTask = null;
	private AsyncTask<Void, Void, Void> checkAccountsSyncTask = null;
	/**
	 * Makes start and stop idempotent, so the listener is added and removed only once per
	 * start/stop pair.
	 */
	private AtomicBoolean accountSyncStarted = new AtomicBoolean(false);
	private Context context;
	private StateMachine<AccountsSyncState> accountsSyncStateMachine;	
	private EventListener<WifiState> accountsSyncInterruptListener;


	public AccountSync(Context context){
		this.context = context;
		// The machine starts in WAITING_TO_BE_EXECUTED, which stopAccountsSync also restores.
		this.accountsSyncStateMachine = new StateMachine<AccountsSyncState>(AccountsSyncState.WAITING_TO_BE_EXECUTED, new AccountsSyncValidStates());
		accountsSyncInterruptListener = new EventListener<WifiState>() {
			@Override
			public void changeState(boolean validTransaction, WifiState previousState, WifiState newState) {
				// Fires on every Wi-Fi transition; repeated connected events are harmless because
				// requestAccountsSync does nothing while a task already exists.
				if (newState.equals(WifiState.CONNECTED_ZG) || newState.equals(WifiState.CONNECTED_NOT_ZG)) {
					requestAccountsSync();
				}else{
					stopAccountsSync();
				}
			}
		};		
	}
	

	public static String getRegisteredAccountsListMessage() {
		return registeredAccountsListMessage;
	}

	
	public static void setRegisteredAccountsListMessage(String registeredAccountsListMessage) {
		AccountSync.registeredAccountsListMessage = registeredAccountsListMessage;
	}


	public void start(){
		if(accountSyncStarted.compareAndSet(false, true)){
			ZonaGratis.getWifiEngine().getStateMachine().addEventListener(accountsSyncInterruptListener);
			requestAccountsSync();
		}
	}


	public void stop(){
		if(accountSyncStarted.compareAndSet(true, false)){
			stopAccountsSync();
			ZonaGratis.getWifiEngine().getStateMachine().removeEventListener(accountsSyncInterruptListener);
		}
	}


	public StateMachine<AccountsSyncState> getStateMachine(){
		return this.accountsSyncStateMachine;
	}


	public void log(String msg){
		LogZg.debug(AccountSync.class, "[ACCOUNTS SYNC] "+msg);
	}


	/**
	 * Synchronized with setAccountsSyncComplete and stopAccountsSync so the two task fields are
	 * swapped by one thread at a time; a call while accountsSyncTask is non-null is ignored.
	 */
	public synchronized void requestAccountsSync(){
		if(accountsSyncTask == null){
			accountsSyncTask = new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					try{
						MainStorage mStorage = ZonaGratis.getMainStorage();

						if(mStorage == null){
							LogZg.debug(AccountSync.class, "[MainStorage] It is not Ready yet! Inside AccountSync.requestAccountsSync()."+
							  " Skipping requestAccountsSync().");
						}else{

							//The next condition will avoid the methods of this syncTask to be called more them once in a fixed period of time.
							long accountsSyncTimestamp = mStorage.getAppStates().getNextAccountsSyncTimestamp();
							// The timestamp is read only once, so a round started just after a
							// sync waits until 3600000 ms (one hour) after it, rechecking
							// cancellation every five seconds. An interruption ends only the inner
							// sleep, and this loop keeps going unless the task was cancelled.
							while((isCancelled() == false) && (System.currentTimeMillis() - accountsSyncTimestamp) < 3600000){
								//If that time wasn't complete, this thread have to wait that to execute this method again!
								//Let's wait 5 secs before updating and testing everything again!
								long waitingTime = 5000; 
								while (waitingTime > 0){
									try {
										// Subtracts the time each sleep call returns, so a partial
										// sleep is topped up until the full 5000 ms are used.
										waitingTime = waitingTime - ZonaGratis.getSafeSleep().sleep(waitingTime);
									} catch (InterruptedException e) {
										log("Interrupted while 'Sleeping 60 minutes to be able to SYNC again in the next valid connection!");
										//Let's go out of the while loop!
										break;
									}
								}
							}

							//Before requesting SYNC, I have to wait some seconds to ensure the connection is still valid.
							if(!isCancelled()){
								// This second five-second wait lets a short-lived connection drop,
								// so that the Wi-Fi check below sees the state that follows.
								long waitingTime = 5000; 
								while (waitingTime > 0){
									try {
										waitingTime = waitingTime - ZonaGratis.getSafeSleep().sleep(waitingTime);
									} catch (InterruptedException e) {
										log("Interrupted while 'Sleeping 5 secs to check if connection is still available!'");
										//Let's go out of the while loop!
										break;
									}
								}
							}

							if(!isCancelled()){
								//Execute only if Settings option is ON
								Settings.VALUE value = ZonaGratis.getSettings().getOptionValue(Settings.TYPE.ACCOUNTS_SYNCHRONIZATION);
								if(value.equals(Settings.VALUE.ON)){
									LogZg.debug(AccountSync.class, "[SETTINGS] Executing AccountSync.requestSync() because "+
											"Settings.TYPE.ACCOUNTS_SYNCHRONIZATION = "+value);
									WifiState state = ZonaGratis.getWifiEngine().getStateMachine().getCurrentState();
									//Only request a SYNC while Wifi is connected.
									if(state.equals(WifiState.CONNECTED_ZG) || state.equals(WifiState.CONNECTED_NOT_ZG)){
										// requestSync returns true only if at least one authority
										// was actually asked to sync; otherwise the state stays as
										// it is and this task just ends.
										if(requestSync(context)){
											log("Executing accounts SYNC!");
											accountsSyncStateMachine.changeState(AccountsSyncState.EXECUTING);
											if(!this.isCancelled()){
												// Skipped when stopAccountsSync cancelled this task
												// in the meantime, so no poller is started for an
												// abandoned round.
												setAccountsSyncComplete();
											}
										}
									}else{
										log("We lost connection before we could request a SYNC!");
									}
								}else{								
									LogZg.debug(AccountSync.class, "[SETTINGS] NOT executing AccountSync.requestSync() because "+
											"Settings.TYPE.ACCOUNTS_SYNCHRONIZATION = "+value);
									// With the setting off, the timestamp is moved to now and a
									// fresh task is started, so the setting is checked again an
									// hour later instead of in a tight loop.
									mStorage.getAppStates().updateNextAccountsSyncTimestampWhenPossible(System.currentTimeMillis());
									stopAccountsSync();
									requestAccountsSync();
								}
							}
						}
						// Clears the field only if it still points to this task; in the
						// setting-off branch a new task has already replaced it and must keep
						// running.
						if(accountsSyncTask == this){
							accountsSyncTask = null;
						}

					}catch (SQLException e) {
						LogZg.error(AccountSync.class, "[ACCOUNTS SYNC] Not possible to sync due to "+e, e);
						// The field is cleared so the next connection event can start a new round
						// after a storage error.
						accountsSyncTask = null;
					}
					return null;
				}
			};
			accountsSyncTask.execute();
		}
	}


	private static String getMessageTypesOfAccountsSync(Context context){
		String message = "";
		if(registeredAccounts != null){
			boolean gmailAccountUsed = false;
			boolean facebookAccountUsed = false;
			boolean twitterAccountUsed = false;
			boolean orkutAccountUsed = false;
			boolean myspaceAccountUsed = false;
			boolean viberAccountUsed = false;
			int otherAccounts = 0;
			for(Account account : registeredAccounts){
				// The order of checks matters: a type that contains more than one keyword is
				// counted under the first match. Each known service is listed at most once,
				// however many accounts it has.
				if (account.type.contains("com.google")){ 
					if(!gmailAccountUsed){
						gmailAccountUsed = true;
						message += "<br/> - GMail;"; 
					}
				}else if (account.type.contains("facebook")){
					if(!facebookAccountUsed){
						facebookAccountUsed = true;
						message += "<br/> - Facebook;"; 
					}
				}else if (account.type.contains("twitter")){
					if(!twitterAccountUsed){
						twitterAccountUsed = true;
						message += "<br/> - Twitter;";
					}
				}else if (account.type.contains("orkut")){
					if(!orkutAccountUsed){
						orkutAccountUsed = true;
						message += "<br/> - Orkut;"; 
					}
				}else if (account.type.contains("myspace")){ 
					if(!myspaceAccountUsed){
						myspaceAccountUsed = true;
						message += "<br/> - MySpace;";
					}
				}else if (account.type.contains("com.viber")){ 
					if(!viberAccountUsed){
						viberAccountUsed = true;
						message += "<br/> - Viber;";
					}
				}else{
					otherAccounts++;
				}
			}

			// Example: two Google accounts and three unknown types give one GMail line plus the
			// plural text formatted with 3.
			if(otherAccounts == 1){
				message += "<br/> " + context.getString(R.string.internalNotificationAnotherAccountText);
			}else if(otherAccounts >= 2){
				message += "<br/> " + context.getString(R.string.internalNotificationAnotherAccountsText, otherAccounts);
			}
		}

		return message;
	}


	public static boolean isSyncFinished(Context context){
		// Stays true when a call throws. If registeredAccounts is null or an account has no stored
		// authority list, the loop throws, the catch clears the message, and the method reports
		// finished.
		boolean syncIsFinished = true; //Assume Sync as finished until proved otherwise!
		try {
			if(registeredAccounts != null){
				numberOfRegisteredAccounts = registeredAccounts.length;
			}
			for(Account account : registeredAccounts){
				ArrayList<String> authorities = accountsAuthorities.get(account);
				for (String authority : authorities) {
					// Any authority that is still active, pending or not, keeps the sync
					// unfinished for this poll.
					if(ContentResolver.isSyncActive(account, authority) && 
							ContentResolver.isSyncPending(account, authority)) { 
						syncIsFinished = false;
					}
					else if(ContentResolver.isSyncActive(account, authority) && 
							!ContentResolver.isSyncPending(account, authority)){ 
						syncIsFinished = false;
					}
					else if(!ContentResolver.isSyncActive(account, authority) && 
							!ContentResolver.isSyncPending(account, authority)) { 
					}
					else if(!ContentResolver.isSyncActive(account, authority) && 
							ContentResolver.isSyncPending(account, authority)) {
						//Cancel syncs that are pending but not running.
						ContentResolver.cancelSync(account, authority);
					}
				}
			}
			if(syncIsFinished){
				// The summary is built before registeredAccounts is cleared, because the message
				// is derived from that array.
				registeredAccountsListMessage = AccountSync.getMessageTypesOfAccountsSync(context);
				registeredAccounts = null;
			}
		} catch (Exception e) {
			LogZg.error(WifiUtilities.class, "[ZG][WIFI UTILITY] - Error during SYNC status reading: "+e);
			registeredAccountsListMessage = "";
			registeredAccounts = null;
		}
		return syncIsFinished;
	}


	private synchronized void setAccountsSyncComplete(){
		if(checkAccountsSyncTask != null){
			// Only one poller runs at a time: any earlier one is cancelled first.
			checkAccountsSyncTask.cancel(true);
		}

		checkAccountsSyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				//cancelled or finished task flag
				boolean syncFinished = false;
				// Checks once per second. An InterruptedException skips this check and the loop
				// tests isCancelled again, so stopAccountsSync's cancel(true) ends it.
				while (!this.isCancelled() && !syncFinished){
					//Let's wait 1 sec before testing everything again!
					long waitingTime = 1000; 
					try {
						while (waitingTime > 0){
							waitingTime = waitingTime - ZonaGratis.getSafeSleep().sleep(waitingTime);
						}
						syncFinished = isSyncFinished(context);
					} catch (InterruptedException e) {
						log("[CHECK ACCOUNTS SYNC] - Interrupted while 'waiting 1 sec to check if accounts SYNC was finished!'");
					}
				}

				if(syncFinished){
					try{
						// The analytics event is sent only in APP running mode, and any exception
						// from it is ignored so completion still proceeds.
						if(ZonaGratis.getInstance().getRunningMode().equals(RunningMode.APP)){
							Apsalar.event("Accounts were Sync", "Number", numberOfRegisteredAccounts);
						}
					}catch(Exception e){
						
					}

					log("SYNC is complete!");
					accountsSyncStateMachine.changeState(AccountsSyncState.COMPLETED);
					MainStorage mStorage = ZonaGratis.getMainStorage();
					if(mStorage == null){
						LogZg.debug(AccountSync.class, "[MainStorage] It is not Ready yet! Inside AccountSync.setAccountsSyncComplete()."+
                         " Skipping updateNextAccountsSyncTimestampWhenPossible("+System.currentTimeMillis()+").");
					}else{
						if(!this.isCancelled()){
							// This stored time is what the hour-long wait in the next round's task
							// measures from.
							mStorage.getAppStates().updateNextAccountsSyncTimestampWhenPossible(System.currentTimeMillis());
						}
					}
					if(!this.isCancelled()){
						log("Make sure all AsyncTasks are stopped...");
						// stopAccountsSync also cancels this poller and resets the state to
						// WAITING_TO_BE_EXECUTED, so the new round requested next starts from the
						// initial state.
						stopAccountsSync();
						log("Auto request accounts SYNC! (60 minutes)");
						requestAccountsSync();
					}
				}

				checkAccountsSyncTask = null;
				return null;
			}		
		};
		checkAccountsSyncTask.execute();
	}


	private synchronized void stopAccountsSync(){
		if(accountsSyncTask != null){
			log("[STOP ACCOUNTS SYNC] - Stoping accountsSyncTask!");
			accountsSyncTask.cancel(true);
			accountsSyncTask = null;
		}

		if(checkAccountsSyncTask != null){
			log("[STOP ACCOUNTS SYNC] - Stoping checkAccountsSyncTask!");
			checkAccountsSyncTask.cancel(true);
			checkAccountsSyncTask = null;
		}

		// Checking first avoids asking the state machine for a transition to the state it is
		// already in.
		if(accountsSyncStateMachine.getCurrentState() != AccountsSyncState.WAITING_TO_BE_EXECUTED){
			log("[STOP ACCOUNTS SYNC] - changeState(WAITING_TO_BE_OPENED)");
			accountsSyncStateMachine.changeState(AccountsSyncState.WAITING_TO_BE_EXECUTED);
		}
	}


	public static boolean requestSync(Context context){
		boolean requestExecuted = false;
		try {
			AccountManager accountManager = AccountManager.get(context);
			// Stores the accounts in the static field that isSyncFinished and the summary message
			// read later.
			registeredAccounts = accountManager.getAccounts();
			SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();

			if(registeredAccounts.length <= 0){
				LogZg.debug(WifiUtilities.class, "[ZG][WIFI UTILITY] - There is no account set, so we have NOTHING to SYNC!");
			}

			//Loop through accounts
			for(Account account : registeredAccounts){
				LogZg.debug(WifiUtilities.class, "[ZG][WIFI UTILITY] - "+
						"AccountName: "+account.name+
						" AccountType: "+account.type);					
				ArrayList<String> authorities = new ArrayList<String>();
				//Fill one array with all Authorities that belongs to this account
				for (SyncAdapterType syncAdapter : syncAdapters) {
					// An authority belongs to an account when its sync adapter declares the same
					// account type. Several adapters can match one type, so an account may get
					// many authorities.
					if(account.type.equals(syncAdapter.accountType)){
						authorities.add(syncAdapter.authority);
					}					
				}
				//Account -> list of its sync authorities
				accountsAuthorities.put(account, authorities);

				if(authorities.size() <= 0){
					LogZg.debug(WifiUtilities.class, "[ZG][WIFI UTILITY] - We could'n find any "+
							"AdapterType for this AccountType: "+account.type);
				}
				//Loop throug authorities for this account
				for (String authority : authorities) {
					// getIsSyncable returns zero for not syncable and a negative value for
					// unknown, so only positive values go on to a request.
					if(ContentResolver.getIsSyncable(account,authority) <= 0){
						LogZg.debug(WifiUtilities.class, "[ZG][WIFI UTILITY] - The "+
								"Authority: "+authority+", is NOT SYNCable!");
						continue;
					}
					// SYNC_EXTRAS_MANUAL marks this as a user-requested sync.
					Bundle extras = new Bundle();
					extras.putBoolean(
							ContentResolver.SYNC_EXTRAS_MANUAL, true);

					// Restart the sync for this authority
					ContentResolver.cancelSync(account, authority);
					ContentResolver.requestSync(account, authority, extras);
					requestExecuted = true;

					LogZg.debug(WifiUtilities.class, "[ZG][WIFI UTILITY] - "+
							"The SYNC was started for Authority: "+authority);
				}
			}
		} catch (Exception e) {
			// An exception part-way keeps the true result if any request was already made, and
			// registeredAccounts keeps whatever was loaded.
			LogZg.error(WifiUtilities.class, "[ZG][WIFI UTILITY] - Error during SYNC process: "+e);
		}
		return requestExecuted;
	}



}
