/*
 * Pairs each info message state with the other two states; InfoMessage passes a new instance to
 * its StateMachine, which starts at WAITING_TO_BE_OPENED.
 */
package net.miridor.miridorCheckin.android.androidNotifications.infomessage;

import net.miridor.miridorCheckin.statemachine.StateMap;

public final class InfoMessageValidStates extends StateMap<InfoMessageState> {
	{

		put(InfoMessageState.WAITING_TO_BE_OPENED, new InfoMessageState[] {
				InfoMessageState.OPENED,
				InfoMessageState.CHECK_SHARED_PREFERENCES });

		put(InfoMessageState.OPENED, new InfoMessageState[] {
				InfoMessageState.WAITING_TO_BE_OPENED,
				InfoMessageState.CHECK_SHARED_PREFERENCES });

		// The polling loop sets CHECK_SHARED_PREFERENCES every 15 minutes while waiting.
		put(InfoMessageState.CHECK_SHARED_PREFERENCES, new InfoMessageState[] {
				InfoMessageState.OPENED,
				InfoMessageState.WAITING_TO_BE_OPENED });

	}
}
