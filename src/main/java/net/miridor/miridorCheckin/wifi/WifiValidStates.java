/*
 * Fills a StateMap so that each WifiState key holds an array of WifiState values, then adds five
 * states to the map's wildcard set; the constructor does all the filling, so every new instance
 * holds the same table.
 */
package net.miridor.miridorCheckin.wifi;

import static net.miridor.miridorCheckin.wifi.WifiState.*;

import net.miridor.miridorCheckin.statemachine.StateMap;

/**
 * This class contains Wifi Valid States from the State Machine Map Pattern.
 * 
 */
public final class WifiValidStates extends StateMap<WifiState> {
	private static final long serialVersionUID = -6946542965737576048L;

	public WifiValidStates() {
		super();
        // The entries from WIFI_UNKNOWN through IDLE each list their own key among their values,
        // while the entries from CONNECTED_UNKNOWN_YET onward never do.
        put(WIFI_UNKNOWN, new WifiState[] { WIFI_ON, WIFI_OFF, WIFI_UNKNOWN });
        put(WIFI_OFF, new WifiState[] { WIFI_ON, WIFI_UNKNOWN, WIFI_OFF });
        put(WIFI_ON, new WifiState[] { TESTING_EACH_WIFI, WIFI_ON });
        put(TESTING_EACH_WIFI, new WifiState[] { IDLE, TRYING_TO_CONNECT, TESTING_EACH_WIFI });
        put(IDLE, new WifiState[] { IDLE, TESTING_EACH_WIFI });
        
        put(CONNECTED_UNKNOWN_YET, new WifiState[] { VALIDATING });
        // TODO Validating does not imply CONNECTED_NOT_ZG - think about it better.
        put(VALIDATING, new WifiState[] { CONNECTED_BUT_WITHOUT_INTERNET, CONNECTED_NOT_ZG, CONNECTED_ZG });
        put(CONNECTED_NOT_ZG, new WifiState[] { CONNECTED_ZG });
        put(TRYING_TO_CONNECT, new WifiState[] { TESTING_EACH_WIFI });
        
        put(EXTERNAL_DISCONNECTED, new WifiState[] { TESTING_EACH_WIFI });
        put(CONNECTED_BUT_WITHOUT_INTERNET, new WifiState[] { TESTING_EACH_WIFI });

        // Each of these five wildcard states also has its own entry above.
        getWildcardStates().add(WIFI_UNKNOWN);
        getWildcardStates().add(WIFI_ON);
        getWildcardStates().add(WIFI_OFF);
        getWildcardStates().add(CONNECTED_UNKNOWN_YET);
        getWildcardStates().add(EXTERNAL_DISCONNECTED);
	}
}
