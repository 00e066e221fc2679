package com.drabeza.freezone.util.http;

import android.util.Pair;

/**
 * One parameter (name, value) of an HTTP call.
 */
public class PairParam extends Pair<String, String> {

    public PairParam(String first, String second) {
        super(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + "=" + second + ")";
    }
}
