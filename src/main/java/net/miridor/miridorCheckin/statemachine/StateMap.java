/*
 * Maps each state to its allowed next states, plus states that any state may enter.
 */
package net.miridor.miridorCheckin.statemachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class StateMap<T> extends HashMap<T, T[]> {

	// states where all entries are valid
	private List<T> wildcardStates = new ArrayList<T>();

	protected List<T> getWildcardStates() {
		return wildcardStates;
	}

}
