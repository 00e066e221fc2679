package net.miridor.miridorCheckin.util;

public class EmptyCallback<T> implements DefaultCallback<T>
{
    @Override
    public void success(T result)
    {
    }

    @Override
    public void error(Exception e)
    {
    }
}
