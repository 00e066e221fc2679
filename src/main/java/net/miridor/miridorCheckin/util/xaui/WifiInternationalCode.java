package net.miridor.miridorCheckin.util.xaui;

public class WifiInternationalCode
{
    public static String getWifiCode()
    {
        return "00000000-0000-0000-0000-000000000000";
    }
}
