package net.miridor.miridorCheckin.util;

public interface LogListener
{
    void log(String text);
}
