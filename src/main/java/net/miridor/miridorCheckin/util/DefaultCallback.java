package net.miridor.miridorCheckin.util;

public interface DefaultCallback<T>
{
    public abstract void success(T result);

    public abstract void error(Exception e);
}
