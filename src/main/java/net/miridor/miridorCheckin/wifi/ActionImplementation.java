package net.miridor.miridorCheckin.wifi;

public @interface ActionImplementation
{
    Action value();
}
