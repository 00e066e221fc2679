package net.miridor.miridorCheckin.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public final class SafeSleep
{
    private Handler mainHandler = null;

    public SafeSleep(Handler mainHandler)
    {
        super();

        this.mainHandler = mainHandler;
    }

    public long sleep(long milliSecsToWait) throws InterruptedException
    {
        return sleep(milliSecsToWait, this.mainHandler);
    }

    public long sleep(long milliSecsToWait, Handler mainHandler) throws InterruptedException
    {
        Runnable sleepRunnable = null;
        Timer timer = null;

        if (milliSecsToWait > 5000)
        {
           milliSecsToWait = 5000;
        }

        try
        {
            long beginningTime = SystemClock.elapsedRealtime();
            final Semaphore sleepSemaphore = new Semaphore(0);

            sleepRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    sleepSemaphore.release(1);
                }
            };

            if (!mainHandler.postDelayed(sleepRunnable, milliSecsToWait))
            {
                LogZg.warn(SafeSleep.class, "[SLEEP_ZG] postDelayed did NOT work!");
            }
            else
            {
                timer = new Timer();

                TimerTask timerTask = new TimerTask(){
                    @Override
                    public void run()
                    {
                        sleepSemaphore.release(1);
                    }
                };

                timer.schedule(timerTask, milliSecsToWait);

                sleepSemaphore.acquire(1);

                mainHandler.removeCallbacks(sleepRunnable);

                timer.cancel();
            }

            return SystemClock.elapsedRealtime() - beginningTime;
        }
        catch (InterruptedException e)
        {
            LogZg.warn(SafeSleep.class, "[SLEEP_ZG] InterruptedException! Error: " + e);

            if (sleepRunnable != null)
            {
                mainHandler.removeCallbacks(sleepRunnable);
            }

            if (timer != null)
            {
                timer.cancel();
            }

            throw (e);
        }
    }
}
