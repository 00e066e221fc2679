package net.miridor.miridorCheckin.util.xaui;

import java.security.GeneralSecurityException;

public class InvalidWifiCodeException extends GeneralSecurityException
{
    private static final long serialVersionUID = -8346514308144400932L;

    public InvalidWifiCodeException()
    {
        super();
    }

    public InvalidWifiCodeException(String msg)
    {
        super(msg);
    }

    public InvalidWifiCodeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public InvalidWifiCodeException(Throwable cause)
    {
        super(cause);
    }
}
