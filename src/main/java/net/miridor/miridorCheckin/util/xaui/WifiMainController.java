package net.miridor.miridorCheckin.util.xaui;

import Twofish.Twofish_Algorithm;

import it.sauronsoftware.base64.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.util.Random;

public class WifiMainController
{
    public static Random random = new Random();

    public static String filterTheWifiCodec(String wifiInternationalCode, String code) throws InvalidWifiCodeException, InvalidKeyException
    {
        String encodedCode = null;

        if (code == null)
        {
            return (null);
        }
        
        String superGlue = getSuperGlue(wifiInternationalCode);

        try
        {
            byte[] codeInBytes = code.getBytes("UTF-8");
            int max_size = getNextMultiple(4+4+codeInBytes.length+8, Twofish_Algorithm.blockSize());
            ByteBuffer in = ByteBuffer.allocate(max_size);

            //
            // Put a random seed first.
            //

            in.putInt(random.nextInt());

            //
            // Put the code size to be retrived and the code itself.
            //

            in.putInt(codeInBytes.length);
            in.put(codeInBytes);

            //
            // Put another random seed after the code.
            //

            in.putLong(random.nextLong());

            ByteBuffer out = ByteBuffer.allocate(max_size);
            Object key = Twofish_Algorithm.makeKey(superGlue.getBytes("ASCII"));

            in.position(0);

            while (in.remaining() > 0)
            {
                byte[] buf = new byte[Twofish_Algorithm.blockSize()];
                in.get(buf);
                buf = Twofish_Algorithm.blockEncrypt(buf, 0, key);
                out.put(buf);
            }

            byte[] encryptedData = new byte[max_size];
            
            out.position(0);
            out.get(encryptedData);
            encodedCode = bytesToString(encryptedData);
        }
        catch (Throwable e)
        {
            throw new InvalidWifiCodeException("Invalid data! " + code);
        }

        return (encodedCode);
    }

    private static String getSuperGlue(String wifiInternationalCode) throws InvalidKeyException
    {
        StringBuilder keyInvertedUsedByMiridor = new StringBuilder(wifiInternationalCode);
        String superGlue = null;

        //
        // The reversed key is cleared, so only the fixed glue ends up in the result.
        //

        keyInvertedUsedByMiridor = keyInvertedUsedByMiridor.reverse();
        keyInvertedUsedByMiridor.setLength(0);
        superGlue = "000000000-0000-0000-0000-0000000000000".replaceAll("-", "");

        if (superGlue.length() != 34)
        {
            throw new InvalidKeyException("invalid glue size! " + superGlue.length() + ". It must be in UUID format.");
        }

        superGlue = superGlue.substring(1, 33) + keyInvertedUsedByMiridor;

        return (superGlue);
    }

    private static int getNextMultiple(int max_size, int blockSize)
    {
        if ((max_size % blockSize) == 0)
        {
            return (max_size);
        }
        else
        {
            return (max_size + blockSize - (max_size % blockSize));
        }
    }

    private static String bytesToString(byte[] encryptedData) throws UnsupportedEncodingException
    {
        return (new String(Base64.encode(encryptedData), "UTF-8"));
    }

    public static String cleanWifiCode(String wifiInternationalCode, String code) throws InvalidWifiCodeException, InvalidKeyException
    {
        String cleanCode = null;

        if (code == null || code.equals(""))
        {
            return (null);
        }
        
        String superGlue = getSuperGlue(wifiInternationalCode);

        try
        {
            byte[] id = Base64.decode(code.getBytes("UTF-8"));
            ByteBuffer in = ByteBuffer.allocate(id.length);
            
            in.put(id);
            
            Object key = Twofish_Algorithm.makeKey(superGlue.getBytes("ASCII"));
            ByteBuffer out = ByteBuffer.allocate(id.length);

            in.position(0);
            out.clear();

            while (in.remaining() > 0)
            {
                byte[] buf = new byte[Twofish_Algorithm.blockSize()];
                in.get(buf);
                buf = Twofish_Algorithm.blockDecrypt(buf, 0, key);
                out.put(buf);
            }

            out.position(0);
            
            //
            // Get rid of the random seed.
            //
            
            out.getInt();
            
            int codeLength = out.getInt();
            
            //
            // The max valid code length is 5k.
            //
            
            if (codeLength > 5*1024)
            {
                throw (new InvalidWifiCodeException("Invalid data! '" + code + "' seems to be invalid!"));
            }

            byte[] codeInBytes = new byte[codeLength];
            
            out.get(codeInBytes);

            cleanCode = new String(codeInBytes, "UTF-8");
        }
        catch (Throwable e)
        {
            if (e instanceof InvalidWifiCodeException)
            {
                throw ((InvalidWifiCodeException) e);
            }

            throw new InvalidWifiCodeException("Invalid data! '" + code + "' seems to be invalid!", e);
        }

        return (cleanCode);
    }
}
