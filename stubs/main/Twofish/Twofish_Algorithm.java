/*
 * Stand-in for the Twofish reference implementation (Twofish.Twofish_Algorithm, not served by
 * Maven): the block calls the older code makes, handed on to BouncyCastle's TwofishEngine.
 */
package Twofish;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public final class Twofish_Algorithm {

    private static final int BLOCK_SIZE = 16;

    private Twofish_Algorithm() {
    }

    public static int blockSize() {
        return BLOCK_SIZE;
    }

    /** The session key: the key bytes, checked for a Twofish length (8..32 bytes). */
    public static synchronized Object makeKey(byte[] k) throws InvalidKeyException {
        if (k == null) {
            throw new InvalidKeyException("Empty key");
        }
        if (k.length < 8 || k.length > 32 || k.length % 8 != 0) {
            throw new InvalidKeyException("Incorrect key length");
        }
        return new KeyParameter(k.clone());
    }

    public static byte[] blockEncrypt(byte[] in, int inOffset, Object sessionKey) {
        return process(true, in, inOffset, sessionKey);
    }

    public static byte[] blockDecrypt(byte[] in, int inOffset, Object sessionKey) {
        return process(false, in, inOffset, sessionKey);
    }

    private static byte[] process(boolean encrypt, byte[] in, int inOffset, Object sessionKey) {
        TwofishEngine engine = new TwofishEngine();
        engine.init(encrypt, (KeyParameter) sessionKey);
        byte[] out = new byte[BLOCK_SIZE];
        engine.processBlock(in, inOffset, out, 0);
        return out;
    }
}
