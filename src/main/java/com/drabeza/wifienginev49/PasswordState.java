package com.drabeza.wifienginev49;

/**
 * Outcome of a join: the network accepted the key (or needed none), or refused it. Stays null on a
 * NetworkState when the join gave no answer.
 */
public enum PasswordState {
    VALID_PASSWORD,
    WRONG_PASSWORD
}
