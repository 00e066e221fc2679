/*
 * Stand-in for the sauronsoftware Base64 library (it.sauronsoftware.base64, not served by Maven):
 * the two byte-array calls, handed on to commons-codec.
 */
package it.sauronsoftware.base64;

public class Base64 {

    public static byte[] encode(byte[] bytes) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(bytes);
    }

    public static byte[] decode(byte[] bytes) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(bytes);
    }
}
