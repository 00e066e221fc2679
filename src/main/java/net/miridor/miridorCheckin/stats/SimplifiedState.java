/*
 * Collapses a WifiState and app-level facts into the coarse state that Action appends to stats
 * strings.
 */
package net.miridor.miridorCheckin.stats;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.wifi.WifiState;

public enum SimplifiedState {

    TERMS_NOT_ACCEPTED_YET,

    // any other WifiState
    TRYING_TO_CONNECT,

    // WifiState.WIFI_OFF: //
    WIFI_OFF,

    CONNECTED_BUT_WITHOUT_INTERNET,

    EXTERNAL_DISCONNECTED,

    // WifiState.CONNECTED_NOT_ZG:
    CONNECTED_NOT_ZG,

    // WifiState.CONNECTED_ZG + EXTERNAL PASSWORD:
    CONNECTED_ZG_PASSWORD,

    // WifiState.CONNECTED_ZG + OPEN:
    CONNECTED_ZG_OPEN;

    /**
     * Terms not accepted outranks every Wi-Fi state. WIFI_OFF and CONNECTED_NOT_ZG map directly.
     * CONNECTED_ZG splits by whether the wifi engine reports an open network. Every other
     * WifiState becomes TRYING_TO_CONNECT, so CONNECTED_BUT_WITHOUT_INTERNET and
     * EXTERNAL_DISCONNECTED never come out of this method. With terms accepted, a null
     * currentState throws NullPointerException in the switch.
     */
    public static SimplifiedState simplify(WifiState currentState) {
        SimplifiedState result;

        if (!ZonaGratis.isTermsOfUseAlreadyAccepted()) {
            result = TERMS_NOT_ACCEPTED_YET;
        } else {
            result = TRYING_TO_CONNECT;
            switch (currentState) {
                case WIFI_OFF:
                    result = WIFI_OFF;
                    break;
                case CONNECTED_ZG:
                    if (ZonaGratis.getWifiEngine().isConnectedInOpenNetwork()) {
                        result = CONNECTED_ZG_OPEN;
                    } else {
                        result = CONNECTED_ZG_PASSWORD;
                    }
                    break;
                case CONNECTED_NOT_ZG:
                    result = CONNECTED_NOT_ZG;
                    break;
                default:
                    // already assigned at the top of this method
            }
        }

        return result;
    }
}
