package net.miridor.miridorCheckin.statemachine;

/**
 * Notified by StateMachine after each transition it applies, valid or forced.
 */
public interface EventListener<T> {
	/* validTransaction == false: new_state is NOT valid, so maybe a ERROR occurred!
	 */
	void changeState(boolean validTransaction, T old_state, T new_state);
}
