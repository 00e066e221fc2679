package com.drabeza.wifienginev49;

/**
 * Outcome of an Internet check on a joined network. NOT_TESTED when the check could not run, for
 * example because the network was not joined or changed during the check.
 */
public enum InternetState {
    NOT_TESTED,
    VALID_INTERNET,
    BAD_INTERNET
}
