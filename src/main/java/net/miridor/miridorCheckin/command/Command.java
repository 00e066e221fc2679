package net.miridor.miridorCheckin.command;

import android.content.Context;

/**
 * A unit of work run by a CommandHandler on its own thread.
 */
public abstract class Command {

    /**
     * Runs the work on the handler's thread; returns whether it ran successfully.
     */
    public abstract boolean execute(Context context);

    /**
     * Called from another thread when the handler cancels this command.
     */
    public void cancel() {
    }
}
