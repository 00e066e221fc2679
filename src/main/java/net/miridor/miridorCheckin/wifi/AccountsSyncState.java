package net.miridor.miridorCheckin.wifi;

public enum AccountsSyncState
{
    EXECUTING,
    COMPLETED,
    WAITING_TO_BE_EXECUTED
}
