/*
 * Reversible string scrambling plus conversion of whole numbers between digit alphabets. encode
 * draws three random characters with codes 1 to 32 as a key, XORs each input character with key[i
 * % 3], prefixes the key and Base64-encodes the bytes. decode undoes this by reading the first
 * three decoded characters back as the key. convertBase parses a number written in one alphabet
 * into a BigInteger and writes it out in another.
 */
package net.miridor.miridorCheckin.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.miridor.miridorCheckin.LogWifiPass;

import org.apache.commons.codec.binary.Base64;

public final class PassEncoder {

	private PassEncoder() {}
	
	public static final String DECIMAL_BASE 	= "0123456789";
	/**
	 * 28 symbols (8 digits and 20 letters), so a value written with this alphabet is in base 28.
	 */
	public static final String PASSCODE_BASE 	= "23456789" + "abcdefghmnpqrstxzkwy";
	
	/**
	 * Shared generator for encode's per-call key, so encoding the same text twice usually gives
	 * different output.
	 */
	private static final Random random = new Random();
	
	public static String encode(String text) {
		String result;
		
		if (text == null) {
			result = null;
		} else {
			StringBuilder wrapper = new StringBuilder();
			StringBuilder key = new StringBuilder();
			
			for(int i = 0; i < 3; i++) {
				key.append((char) (random.nextInt(32) + 1));
			}
			wrapper.append(key);
			
			for (int i = 0; i < text.length(); i++) {
				char value = text.charAt(i);
				// The key repeats every three characters: input index 4 uses key[1].
				char convertedChar = (char) (value ^ key.charAt(i % key.length()));
				wrapper.append(convertedChar);
			}
			
			result = new String(Base64.encodeBase64(wrapper.toString().getBytes()));
		}
		return result;
	}
	
	public static String decode(String text) {
		String result;
		
		if (text == null) {
			result = null;
		} else {
			StringBuilder wrapper = new StringBuilder();
			// Expects at least three characters after Base64 decoding, because the key is read
			// from positions 0 to 2.
			String wrapperEncoded = new String(Base64.decodeBase64(text.getBytes()));
			
			StringBuilder key = new StringBuilder();
			
			for(int i = 0; i < 3; i++) {
				key.append(wrapperEncoded.charAt(i));
			}			
			
			for(int i = 3; i < wrapperEncoded.length(); i++) {
				char value = wrapperEncoded.charAt(i);
				// Payload index i lines up with key position (i - 3) % 3, which matches encode's i
				// % 3.
				char convertedChar = (char) (value ^ key.charAt((i - 3) % key.length()));
				wrapper.append(convertedChar);
			}
			
			result = wrapper.toString();
		}
		return result;
	}
	
	/**
	 * Each character's value is its index in base1, summed with powers of base1's length starting
	 * from the rightmost digit. The number is then split by repeated division by base2's length.
	 * For example, decimal "100" becomes 100 = 3 × 28 + 16, which gives the passcode symbols '5'
	 * and 'm', so the result is "5m".
	 */
	private static String convertBase(String integer, String base1, String base2) {
		StringBuilder result = new StringBuilder();
		
		try {
			if ((integer != null) && (!integer.isEmpty())) {
				boolean minus = integer.startsWith("-");
				
				BigInteger base1BigInt = new BigInteger(String.valueOf(base1.length()));
				BigInteger base2BigInt = new BigInteger(String.valueOf(base2.length()));
				
				BigInteger number = new BigInteger("0");
				
				int c = 0;
				// A leading minus is skipped during parsing and put back in front of the converted
				// digits.
				int end = minus ? 1 : 0;
				
				for (int i = integer.length() - 1; i >= end; i--) {
					BigInteger power = base1BigInt;
					power = power.pow(c);
					c++;

					int intCharValue = base1.indexOf(integer.charAt(i));
					
					number = number.add(power.multiply(new BigInteger(String.valueOf(intCharValue))));
				}
				
				
				List<Integer> calcList = new ArrayList<Integer>();
				
				boolean end1;
				// do-while, so a value of zero still yields one digit, base2's first symbol.
				do {
					BigInteger[] divRes = number.divideAndRemainder(base2BigInt);
					number = divRes[0];
					
					int remainder = divRes[1].intValue();
					calcList.add(remainder);				
					
					end1 = number.equals(new BigInteger("0"));
				} while(!end1);
				
				for (int i = calcList.size() - 1; i >= 0; i--) {
					result.append(base2.charAt(calcList.get(i)));
				}
				
				if (minus) {
					result.insert(0, "-");
				}
			} else {
				// Null or empty input is appended unchanged instead of being converted.
				result.append(integer);
			}
		} catch (Exception e) {
			LogWifiPass.error(PassEncoder.class, e);
		}
			
		return result.toString();
	}
	
	/**
	 * Prints an encode/decode round trip, and a hash converted to a passcode and back to decimal.
	 */
	public static void main (String args[]) {
		String clear = "";
		System.out.println("encoded: '" + encode(clear) + "'");
		System.out.println("decoded: '" + decode(encode(clear)) + "'");
		
		System.out.println(".........");
		
		String hash = String.valueOf(Math.abs(encode("").hashCode()));
		System.out.println("hash: " + hash);
		System.out.println("passcode: " + convertBase(hash, DECIMAL_BASE, PASSCODE_BASE));
		
		System.out.println("hash: " + convertBase(convertBase(hash, DECIMAL_BASE, PASSCODE_BASE), PASSCODE_BASE, DECIMAL_BASE));
	}
}
