package net.miridor.miridorCheckin.wifi;

import net.miridor.miridorCheckin.statemachine.StateMap;

public final class AccountsSyncValidStates extends StateMap<AccountsSyncState>
{
    private static final long serialVersionUID = -3265789541235485462L;

    public AccountsSyncValidStates()
    {
        super();

        //
        // WAITING_TO_BE_EXECUTED to EXECUTING.
        //

        put(AccountsSyncState.WAITING_TO_BE_EXECUTED, new AccountsSyncState[] {AccountsSyncState.EXECUTING});

        //
        // EXECUTING to COMPLETED.
        //

        put(AccountsSyncState.EXECUTING, new AccountsSyncState[] {AccountsSyncState.COMPLETED});

        //
        // COMPLETED to WAITING_TO_BE_EXECUTED.
        //

        put(AccountsSyncState.COMPLETED, new AccountsSyncState[] {AccountsSyncState.WAITING_TO_BE_EXECUTED});
    }
}
