/*
 * Keeps one current enum state and checks each requested transition against a StateMap of allowed
 * exits before applying it. Methods that read and then change the state are synchronized on the
 * machine, so a check and the change that follows it cannot interleave with another synchronized
 * call. Event listeners are told about every applied change, and log listeners get messages only
 * for unexpected or invalid transitions. Debug traces go to LogZg separately.
 */
package net.miridor.miridorCheckin.statemachine;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.miridor.miridorCheckin.util.LogListener;
import net.miridor.miridorCheckin.util.LogZg;

public class StateMachine<T extends Enum<T>> {

	/**
	 * An AtomicReference lets the unsynchronized readers currentStateIs and getCurrentState see
	 * the value last set inside a synchronized change.
	 */
	private final AtomicReference<T> state = new AtomicReference<T>();
	/**
	 * Used as a set: only the keys matter and each value is true, so adding the same listener
	 * twice keeps one entry. ConcurrentHashMap allows listeners to be added or removed while
	 * changeState is iterating.
	 */
	private ConcurrentHashMap<EventListener<T>, Boolean> eventListenerList = new ConcurrentHashMap<EventListener<T>, Boolean>();
	private ConcurrentHashMap<LogListener, Boolean> logListener = new ConcurrentHashMap<LogListener, Boolean>();
	/**
	 * Maps a state to the states it may exit to; a state missing from the map may exit anywhere.
	 */
	private StateMap<T> validExits;

	public StateMachine(T first_state, StateMap<T> validExits) {
		this.state.set(first_state);
		this.validExits = validExits;
	}

	public void addEventListener(EventListener<T> eventListener) {
		if (eventListener == null) {
			return;
		}

		try {
			LogZg.debug(this, "[StateMachine] Adding an EventListener: " + eventListener);
			eventListenerList.put(eventListener, true);
		} catch (Exception e) {
			LogZg.debug(this, "[StateMachine] Unable to add EventListener: '" + eventListener
					+ "' because an exception occur. Exception: " + e);
		}
	}

	public void removeEventListener(EventListener<T> eventListener) {
		if (eventListener == null) {
			return;
		}

		try {
			LogZg.debug(this, "[StateMachine] Removing an EventListener: " + eventListener);
			eventListenerList.remove(eventListener);
		} catch (Exception e) {
			LogZg.debug(this, "[StateMachine] Unable to remove EventListener: '" + eventListener
					+ "' because an exception occur. Exception: " + e);
		}
	}

	public void addLogListener(LogListener logListener) {
		if (logListener == null) {
			return;
		}

		try {
			LogZg.debug(this, "[StateMachine] Adding an LogListener: " + logListener);
			this.logListener.put(logListener, true);
		} catch (Exception e) {
			LogZg.debug(this, "[StateMachine] Unable to add LogListener: '" + logListener
					+ "' because an exception occur. Exception: " + e);
		}
	}

	public void removeLogListener(LogListener logListener) {
		if (logListener == null) {
			return;
		}

		try {
			LogZg.debug(this, "[StateMachine] Removing an LogListener: " + logListener);
			this.logListener.remove(logListener);
		} catch (Exception e) {
			LogZg.debug(this, "[StateMachine] Unable to remove LogListener: '" + logListener
					+ "' because an exception occur. Exception: " + e);
		}
	}

	/**
	 * Only checks the state and never changes it. A mismatch returns false and sends a log message
	 * naming a frame from the call stack. An empty argument list throws IllegalArgumentException.
	 */
	public synchronized boolean startAChangeStateBlockOnlyIf(T... possibleCurrentStates) {
		if (possibleCurrentStates.length == 0) {
			throw new IllegalArgumentException("INTERNAL ERROR: Use startAChangeStateBlockInAnyState instead this one!");
		}

		T state = this.state.get();

		List<T> states = Arrays.asList(possibleCurrentStates);
		boolean expectedState = states.contains(state);

		if (!expectedState) {
			StackTraceElement[] stes = Thread.currentThread().getStackTrace();
			if (stes.length >= 3) {
				StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
				log("The state " + state + " is not expected here! " + ste.getFileName() + "." + ste.getMethodName()
						+ ":" + ste.getLineNumber());
			}
		}
		return expectedState;
	}

	/**
	 * An empty list always returns false. True means a change was attempted, not that it was
	 * valid: from A with forceChange false and an invalid target, this returns true while the
	 * state stays A.
	 */
	public synchronized boolean changeStateOnlyIf(T newState, boolean forceChange, T... possibleCurrentStates) {
		if (possibleCurrentStates.length > 0) {
			final T currentState = state.get();
			List<T> allowedStates = Arrays.asList(possibleCurrentStates);
			if (allowedStates.contains(currentState)) {
				// All ok, go on!
				changeState(newState, forceChange);
				return true;
			}
		}
		return false;
	}

	/**
	 * Forced, so the state always changes; the return value only reports whether the transition
	 * was valid.
	 */
	public synchronized boolean changeState(T newState) {
		return changeState(newState, true);
	}

	/**
	 * Validity is decided in order: a wildcard target is valid from anywhere, then a source with
	 * no map entry is unrestricted, else the target must be in the source's exit list. With A
	 * mapped to [B], A to C is invalid: unforced it keeps A and notifies nobody; forced it sets C
	 * and notifies with validTransaction false.
	 */
	public synchronized boolean changeState(T newState, boolean forceChange) {
		LogZg.debug(StateMachine.class, "[StateMachine] changeState() is being EXECUTED! newState: " + newState
				+ " - forced: " + forceChange);
		T old = state.get();
		boolean validTransaction;

		if (validExits.getWildcardStates().contains(newState)) {
			// all entries into newState are valid
			validTransaction = true;
		} else if (!validExits.containsKey(old)) {
			// there is no restriction on this state
			validTransaction = true;
		} else {
			List<T> validExits = Arrays.asList(this.validExits.get(old));
			validTransaction = validExits.contains(newState);
		}

		// The state is set before the listeners run, so a listener reading getCurrentState sees
		// the new value. Listeners run on this thread while the lock is held; synchronized is
		// reentrant, so a listener that calls changeState starts a nested change.
		if (validTransaction || forceChange) {
			state.set(newState);
			LogZg.debug(StateMachine.class, "[StateMachine] For each event registered:");
			int i = 1;
			for (EventListener<T> eventListener : eventListenerList.keySet()) {
				eventListener.changeState(validTransaction, old, newState);
				LogZg.debug(StateMachine.class, "[StateMachine] Event(" + (i++) + "): " + eventListener);
			}
		}

		if (!validTransaction) {
			if (forceChange) {
				log("INVALID STATE: " + old + " -> " + newState + " - but it will change anyway!");
			} else {
				log("INVALID STATE: " + old + " -> " + newState + " - but the " + state + " will be kept!");
			}
		}

		LogZg.debug(StateMachine.class, "[StateMachine] changeState() was EXECUTED! newState: " + newState
				+ " - forced: " + forceChange);

		return validTransaction;
	}

	/**
	 * With no log listeners registered, the message is dropped.
	 */
	private void log(String message) {
		for (LogListener log : logListener.keySet()) {
			log.log(message);
		}
	}

	/**
	 * No arguments means false. The read is unsynchronized and may be stale by the time the caller
	 * acts on it.
	 */
	public boolean currentStateIs(T... state) {
		return Arrays.asList(state).contains(this.state.get());
	}

	public T getCurrentState() {
		return state.get();
	}

}
