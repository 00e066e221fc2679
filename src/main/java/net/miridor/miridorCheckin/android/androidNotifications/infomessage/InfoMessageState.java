/*
 * Three states of the info message, driven by InfoMessage's state machine.
 */
package net.miridor.miridorCheckin.android.androidNotifications.infomessage;

public enum InfoMessageState {
	OPENED, WAITING_TO_BE_OPENED,
	CHECK_SHARED_PREFERENCES
}
