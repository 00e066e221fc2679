package com.drabeza.wifienginev49;

/**
 * Checks the Internet over the joined network. Blocking: the engine calls it from its worker
 * thread.
 */
public interface InternetValidator {

    /**
     * @param ssid the SSID (without quotes) the device should be joined to
     */
    InternetState checkInternet(String ssid);
}
