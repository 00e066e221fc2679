/*
 * Turns passwords into a reversible text form and back. encode puts a three-character random key
 * in front, XORs each password character with the key character at its position modulo three, and
 * Base64-encodes the result. decode splits the key off and applies the same XOR to the rest. A
 * private helper rewrites an integer string from one digit alphabet to another, where each
 * character's index is its digit value and the alphabet length is the radix; only the main demo
 * calls it.
 */
package net.miridor.miridorCheckin.tools;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.miridor.miridorCheckin.LogWifiPass;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility to encode / decode passwords with a random XOR key and Base64.
 */
public final class PasswordTools
{
	/**
	 * Base-ten digit alphabet for convertBase, where a character's index in the string is its
	 * digit value.
	 */
	public final static String DECIMAL_BASE = "0123456789";

	/**
	 * Output alphabet for convertBase; its length sets the radix of the converted number.
	 */
	public final static String PASSCODE_BASE = "23456789abcdefghmnpqrstxzkwy";

	private static final Random random = new Random();

	private PasswordTools()
	{
	}

	/**
	 * @param password
	 *            Password to be encoded. If it's null will return null.
	 * @return Encoded password or null if the param is null.
	 */
	public static String encode(final String password)
	{
		if (password == null)
		{
			return null;
		}

		final StringBuilder encodedPassword = new StringBuilder();
		final StringBuilder key = new StringBuilder();
		int i;
		for (i = 0; i < 3; i++)
		{
			// nextInt(32) gives 0 to 31, so each key character has a value from 1 to 32 and none
			// is zero. A fresh key is drawn on every call, so encoding the same password twice
			// gives different output.
			key.append((char) (random.nextInt(32) + 1));
		}
		encodedPassword.append(key);

		char c;
		char newChar;
		for (i = 0; i < password.length(); i++)
		{
			c = password.charAt(i);
			// Example: with key values (5, 1, 2), 'a' (97) becomes 97^5 = 100, which is 'd', and
			// 'b' (98) becomes 98^1 = 99, which is 'c'.
			newChar = (char) (c ^ key.charAt(i % key.length()));
			encodedPassword.append(newChar);
		}

		// The bytes come from the platform default charset, and decode turns them back into a
		// String the same way.
		return new String(Base64.encodeBase64(encodedPassword.toString().getBytes()));
	}

	/**
	 * Reverses the operation from {@link #encode(String)}.
	 * 
	 * @param encodedPassword
	 *            Encoded password. If this param is null will return null.
	 * @return Decoded password.
	 */
	public static String decode(final String encodedPassword)
	{
		if (encodedPassword == null)
		{
			return null;
		}

		final StringBuilder password = new StringBuilder();
		final String decodedPassword = new String(Base64.decodeBase64(encodedPassword.getBytes()));
		final StringBuilder key = new StringBuilder();
		int i;
		for (i = 0; i < 3; i++)
		{
			// The decoded text must hold at least the three key characters or charAt throws;
			// encode always writes them, even for an empty password.
			key.append(decodedPassword.charAt(i));
		}

		char c;
		char newChar;
		for (i = 3; i < decodedPassword.length(); i++)
		{
			c = decodedPassword.charAt(i);
			// Index i - 3 lines up with encode, where password index 0 used key character 0; XOR
			// with the same value restores the original character.
			newChar = (char) (c ^ key.charAt((i - 3) % key.length()));
			password.append(newChar);
		}

		return password.toString();
	}

	/**
	 * Convert an integer written in a given base to another using BigInteger arithmetic.
	 */
	@SuppressWarnings("unchecked")
	private static String convertBase(final String integer, final String fromBase, final String toBase)
	{
		final StringBuilder result = new StringBuilder();

		try
		{
			// Null or empty input goes back out through append, so an empty string stays empty and
			// a null becomes the text "null".
			if ((integer == null) || integer.isEmpty())
			{
				result.append(integer);
			}
			else
			{
				final boolean negative = integer.startsWith("-");
				final BigInteger fromBaseValue = new BigInteger(
						String.valueOf(fromBase.length()));
				final BigInteger toBaseValue = new BigInteger(String.valueOf(toBase.length()));
				BigInteger pureNumber = new BigInteger("0");

				int c = 0;
				int endAt;

				if (negative)
				{
					endAt = 1;
				}
				else
				{
					endAt = 0;
				}

				// Reads digits from right to left, so the c-th digit from the right is weighted by
				// fromBase^c; stopping at endAt skips a leading minus sign.
				for (int i = integer.length() - 1; i >= endAt; i--)
				{
					BigInteger multiplicand = fromBaseValue;
					multiplicand = multiplicand.pow(c);
					c++;

					final int digitValue = fromBase.indexOf(integer.charAt(i));
					pureNumber = pureNumber.add(multiplicand.multiply(new BigInteger(String.valueOf(digitValue))));
				}

				final List remainders = new ArrayList();

				// The do-while emits at least one digit, so an input of zero gives
				// toBase.charAt(0) and never an empty string. Example: 255 into a 28-character
				// alphabet gives remainders 3 then 9, which are written in reverse as the
				// characters at indices 9 and 3.
				do
				{
					final BigInteger[] quotientAndRemainder = pureNumber.divideAndRemainder(toBaseValue);
					pureNumber = quotientAndRemainder[0];
					final int remainder = quotientAndRemainder[1].intValue();
					remainders.add(remainder);
				} while (!pureNumber.equals(new BigInteger("0")));

				for (int i = remainders.size() - 1; i >= 0; i--)
				{
					final int remainder = (Integer) remainders.get(i);
					result.append(toBase.charAt(remainder));
				}

				if (negative)
				{
					result.insert(0, "-");
				}
			}
		}
		catch (final Exception e)
		{
			// Any exception is logged, and whatever result was built before it is returned.
			LogWifiPass.error(PasswordTools.class, e);
		}

		return result.toString();
	}

	public static void main(final String[] args)
	{
		final String pass = "";
		System.out.println("encoded: '" + PasswordTools.encode(pass) + "'");
		System.out.println("decoded: '" + PasswordTools.decode(PasswordTools.encode(pass)) + "'");
		System.out.println(".........");
		// encode is random, so this hash and the passcodes below change on each run; the second
		// conversion maps the passcode back to decimal and prints it.
		final String hash = String.valueOf(Math.abs(PasswordTools.encode("").hashCode()));
		System.out.println("hash: " + hash);
		System.out.println("passcode: "
				+ convertBase(hash, PasswordTools.DECIMAL_BASE, PasswordTools.PASSCODE_BASE));
		System.out.println("hash: "
				+ convertBase(convertBase(hash, PasswordTools.DECIMAL_BASE, PasswordTools.PASSCODE_BASE),
						PasswordTools.PASSCODE_BASE, PasswordTools.DECIMAL_BASE));
	}
}
