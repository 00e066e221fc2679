package com.drabeza.wifienginev49;

/**
 * How a test cycle ended, passed to {@link WifiTestCycleResultCallback#finishedCycle}.
 */
public enum CycleResultCallback {
    CYCLE_COMPLETED_SUCCESSFULLY,
    CYCLE_ALREADY_RUNNING,
    MANUALLY_STOPPED,
    SCAN_TIMEOUT,
    WIFI_OFF,
    INTERNET_VALID_BEFORE_START,
    WIFI_CONNECTION_BEFORE_START
}
