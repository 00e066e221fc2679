/*
 * Holds one HTTP parameter as a key/value pair; toString prints ("language","en") as
 * "(language=en)".
 */
package net.miridor.miridorCheckin.io.server;

import android.util.Pair;

/**
 * Parameters to http communications.
 * 
 * pair, key:value
 */
public class PairParam extends Pair<String, String>{

	public PairParam(String key, String value) {
		super(key, value);
	}
	
	@Override
	public String toString(){
		return "("+first+"="+second+")";
	}

}
