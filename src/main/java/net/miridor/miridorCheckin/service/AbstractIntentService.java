package net.miridor.miridorCheckin.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Like IntentService, it hands each start intent to onHandleIntent on one worker thread, in
 * order. Unlike IntentService it does not stop itself once the queue is empty: the subclass starts
 * work that outlives onHandleIntent and calls stopSelf when that work is over.
 */
public abstract class AbstractIntentService extends Service {
    private final String name;
    private volatile Looper serviceLooper;
    private volatile Handler serviceHandler;

    public AbstractIntentService(String name) {
        super();
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + name + "]");
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new Handler(serviceLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        serviceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called on the worker thread with each intent given to startService, one at a time.
     */
    protected abstract void onHandleIntent(Intent intent);
}
