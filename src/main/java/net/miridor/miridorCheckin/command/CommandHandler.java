package net.miridor.miridorCheckin.command;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

import net.miridor.miridorCheckin.util.LogUtils;

/**
 * Runs commands one after the other on a named thread. Each start returns a new id; a command
 * counts as running from its start until its execute returns or it is cancelled.
 */
public class CommandHandler {
    private final Context context;
    private final HandlerThread thread;
    private final Handler handler;
    private final Map<Integer, Command> running = new HashMap<Integer, Command>();
    private int lastId;

    public CommandHandler(Context context, String name) {
        this.context = context;
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Queues the command to run after delayMillis and answers its id.
     */
    public int start(final Command command, int delayMillis) {
        final int id;
        synchronized (running) {
            id = ++lastId;
            running.put(id, command);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (running) {
                    if (running.get(id) != command) {
                        // cancelled before it ran
                        return;
                    }
                }
                boolean result = command.execute(context);
                LogUtils.debug(CommandHandler.this, String.format("command %d executed: %s", id, result));
                synchronized (running) {
                    running.remove(id);
                }
            }
        }, delayMillis);
        return id;
    }

    public boolean isRunning(int id) {
        synchronized (running) {
            return running.containsKey(id);
        }
    }

    /**
     * Takes the command out of the running ones and asks it to stop. Unknown ids are ignored.
     */
    public void cancel(int id) {
        Command command;
        synchronized (running) {
            command = running.remove(id);
        }
        if (command != null) {
            command.cancel();
        }
    }

    /**
     * Cancels every running command and ends the thread once the current one returns.
     */
    public void release() {
        Integer[] ids;
        synchronized (running) {
            ids = running.keySet().toArray(new Integer[running.size()]);
        }
        for (Integer id : ids) {
            cancel(id);
        }
        thread.quitSafely();
    }
}
