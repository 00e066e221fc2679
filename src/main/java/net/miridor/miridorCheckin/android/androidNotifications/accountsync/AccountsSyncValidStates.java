/*
 * Defines the allowed transitions of the accounts sync state machine as one cycle:
 * WAITING_TO_BE_EXECUTED to EXECUTING, EXECUTING to COMPLETED, and COMPLETED back to
 * WAITING_TO_BE_EXECUTED.
 */
package net.miridor.miridorCheckin.android.androidNotifications.accountsync;

import net.miridor.miridorCheckin.statemachine.StateMap;

public final class AccountsSyncValidStates extends StateMap<AccountsSyncState> {

	public AccountsSyncValidStates(){
		put(AccountsSyncState.WAITING_TO_BE_EXECUTED, new AccountsSyncState[]{AccountsSyncState.EXECUTING});
		put(AccountsSyncState.EXECUTING, new AccountsSyncState[]{AccountsSyncState.COMPLETED});
		put(AccountsSyncState.COMPLETED, new AccountsSyncState[]{AccountsSyncState.WAITING_TO_BE_EXECUTED});
	}

}
