package net.miridor.miridorCheckin.android.androidNotifications.accountsync;

/**
 * Lifecycle of one accounts sync round, as driven by AccountSync.
 */
public enum AccountsSyncState {

	/** Running state. */
	EXECUTING,
	/** Job complete state. */
	COMPLETED,
	/** Default state. */
	WAITING_TO_BE_EXECUTED

}
