package com.drabeza.wifienginev49;

/**
 * How the configuration used for a join was had: a new one made by the engine, one the device
 * held already, or none (the system refused it, or a secured network had no key).
 */
public enum InstallationState {
    NEW_CONFIGURATION,
    SAVED_CONFIGURATION,
    NOT_INSTALLED
}
