package net.miridor.miridorCheckin.io.http;

import android.util.Pair;

public class PairParam extends Pair<String, String> {

	public PairParam(String first, String second) {
		super(first, second);
	}

	@Override
	public String toString() {
		// Renders as (name=value) for logs; a null part prints as "null".
		return "(" + first + "=" + second + ")";
	}

}
