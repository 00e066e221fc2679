/*
 * Keeps a local store of Wi-Fi tokens (MAC and password pairs) filled from paged JSON, first from
 * bundled asset files and then from a server API, and refreshes tokens already stored on a
 * separate, slower interval. Every entry point runs only in RunningMode.SERVICE; it otherwise logs
 * a warning and does nothing. registerSync() starts a self-repeating chain: syncNowIfNeeded()
 * checks the last-sync timestamp and may run doSyncForAddNewTokens(), while syncAfter() waits and
 * then repeats both. Atomic flags keep each sync kind from overlapping, and the page number and
 * last index are persisted so an interrupted sync resumes where it stopped. Registered listeners
 * are told about per-page progress and about completion.
 */
package net.miridor.miridorCheckin.io.server;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.bean.app.Status;
import net.miridor.miridorCheckin.bean.database.ExtendedWifiBean;
import net.miridor.miridorCheckin.bean.database.WifiBean;
import net.miridor.miridorCheckin.bean.server.from.TokenBean;
import net.miridor.miridorCheckin.bean.server.from.TokensBean;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.wifi.WifiState;

import org.apache.commons.io.IOUtils;

/**
 * Owns the scheduling state for one sync chain; the atomic flags and concurrent maps let the
 * background tasks and callers on other threads read and change it together.
 */
public class SyncTokens {

    /**
     * Wait used by syncAfter() when not in service mode; 1000 * 30 gives 30,000 ms.
     */
    private static final long INTERVAL_TO_CHECK_FOREGROUND_IN_MILLIS = 1000 * 30; // 30 seconds
    /**
     * Wait used by syncAfter() in service mode; 1000 * 60 * 30 gives 1,800,000 ms.
     */
    private static final long INTERVAL_TO_CHECK_BACKGROUND_IN_MILLIS = 1000 * 60 * 30; // 30 minutes

    private final AssetManager assetManager;
    private final MainStorage storage;
    /**
     * Passed unchanged to every HTTP call made in retrieveFromServerAndProcessToken().
     */
    private final int timeoutInMillis;
    private final String getTokensApi;
    /**
     * Prefix of the asset file names; the page number is appended to it, so a prefix P and page 3
     * open asset "P3".
     */
    private final String firstSyncPath;
    /**
     * Minutes that must pass since the last new-token sync before syncNowIfNeeded() runs another;
     * the foreground value applies when the mode is not SERVICE.
     */
    private final int oftenSyncIntervalInMinutesForeground;
    private final int oftenSyncIntervalInMinutesBackground;
    /**
     * Minimum minutes between two refreshes of old tokens, compared against a timestamp held by
     * the tokens-control storage.
     */
    private final int syncOfOldTokensIntervalInMinutes;

    /**
     * True between registerSync() and unregisterSync(); syncAfter() and syncNowIfNeeded() queue
     * nothing while it is false, which ends the repeating chain.
     */
    private AtomicBoolean syncIsRegistered = new AtomicBoolean(false);

    /**
     * Guards against two new-token syncs running at once; a second caller finds it true, skips the
     * work and reports not done.
     */
    private AtomicBoolean isDoingSyncForNewTokens = new AtomicBoolean(false);
    private AtomicBoolean isDoingSyncForUpdateOldTokens = new AtomicBoolean(false);

    /**
     * Stays true until a new-token sync completes without error; while it is true
     * doSyncForUpdateOldTokens() refuses to run, so old tokens are only refreshed after new ones
     * arrive.
     */
    private AtomicBoolean beforeFirstSyncForNewTokens = new AtomicBoolean(true);

    /**
     * The one pending wait task of the chain; syncAfter() creates a new one only while this is
     * null, so repeated calls cannot stack several waits.
     */
    private AsyncTask<Void, Void, Void> syncAfterAsyncTask = null;

    /**
     * Used as a concurrent set of listeners; the Boolean value is always TRUE, and iterating the
     * key set while others add or remove does not throw ConcurrentModificationException.
     */
    private ConcurrentHashMap<SyncTokensListener, Boolean> syncTokensListener = new ConcurrentHashMap<SyncTokensListener, Boolean>();

    /**
     * Tasks queued by syncAfter(), syncNowIfNeeded() and forceSyncRightNow(), kept so abort() can
     * cancel them; each removes itself when it finishes or is cancelled.
     */
    private ConcurrentHashMap<AsyncTask, Boolean> asyncTasks = new ConcurrentHashMap<AsyncTask, Boolean>();

    /**
     * Only stores the settings; no sync starts until registerSync() or forceSyncRightNow() is
     * called.
     */
    public SyncTokens(AssetManager assetManager, MainStorage storage, int timeoutInMillis, String getTokensApi, String firstSyncPath, int oftenSyncIntervalInMinutesForeground, int oftenSyncIntervalInMinutesBackground, int syncOfOldTokensIntervalInMinutes) {
        this.assetManager = assetManager;
        this.storage = storage;
        this.timeoutInMillis = timeoutInMillis;
        this.getTokensApi = getTokensApi;
        this.firstSyncPath = firstSyncPath;
        this.oftenSyncIntervalInMinutesForeground = oftenSyncIntervalInMinutesForeground;
        this.oftenSyncIntervalInMinutesBackground = oftenSyncIntervalInMinutesBackground;
        this.syncOfOldTokensIntervalInMinutes = syncOfOldTokensIntervalInMinutes;
    }

    public void addSyncTokensListener(final SyncTokensListener syncTokensListener) {
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute addSyncTokensListener() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            // A null listener is ignored; adding the same listener twice keeps a single entry
            // because it is a map key.
            if (syncTokensListener != null) {
                try {
                    LogZg.debug(this, "[SyncTokens] Adding an SyncTokensListener: " + syncTokensListener);
                    this.syncTokensListener.put(syncTokensListener, Boolean.TRUE);
                } catch (Exception e) {
                    LogZg.debug(this, "[SyncTokens] Unable to add SyncTokensListener: '" + syncTokensListener.toString() + "' because an exception occur. Exception: " + e);
                }
            }
        }
    }

    private static boolean serviceMode() {
        return ZonaGratis.getInstance().getRunningMode().equals(RunningMode.SERVICE);
    }

    public void removeSyncTokensListener(final SyncTokensListener syncTokensListener) {
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute removeSyncTokensListener() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            if (syncTokensListener != null) {
                try {
                    LogZg.debug(this, "[SyncTokens] Removing an SyncTokensListener: " + syncTokensListener);
                    // Removing a listener that was never added leaves the map unchanged.
                    this.syncTokensListener.remove(syncTokensListener);
                } catch (Exception e) {
                    LogZg.debug(this, "[SyncTokens] Unable to remove SyncTokensListener: '" + syncTokensListener.toString() + "' because an exception occur. Exception: " + e);
                }
            }
        }
    }

    /**
     * Cancels with interruption every tracked task; the page loops in both sync methods check
     * Thread.currentThread().isInterrupted(), so a running sync stops after its current page. The
     * pending wait held in syncAfterAsyncTask is not in asyncTasks, so only unregisterSync()
     * cancels it.
     */
    public void abort() {
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute abort() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            Iterator<AsyncTask> async = asyncTasks.keySet().iterator();
            while (async.hasNext()) {
                async.next().cancel(true);
            }
        }
    }

    /**
     * Schedules the next round: a short-lived task picks the wait length and starts the wait task,
     * which after waiting runs syncNowIfNeeded() and calls syncAfter() again, so the chain repeats
     * until unregistered or cancelled.
     */
    private void syncAfter() {
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute syncAfter() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            if (syncIsRegistered.get()) {
                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The interval is chosen when the task runs, not when it was queued: 3000
                        // ms while the app is not ready, so the first real sync is retried soon.
                        final long interval;
                        if (!ZonaGratis.getInstance().isReady()) {
                            interval = 3000;
                        } else {
                            // In service mode this gives 1,800,000 ms between checks, otherwise
                            // 30,000 ms.
                            if (serviceMode()) {
                                interval = INTERVAL_TO_CHECK_BACKGROUND_IN_MILLIS;
                            } else {
                                interval = INTERVAL_TO_CHECK_FOREGROUND_IN_MILLIS;
                            }
                        }
                        if (!isCancelled()) {
                            // A wait already pending means a round is already scheduled, so this
                            // call adds nothing.
                            if (syncAfterAsyncTask == null) {
                                syncAfterAsyncTask = new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Copied into a mutable local because the captured
                                        // interval is final.
                                        long tempInterval = interval;
                                        // Subtracts what each sleep call returns, so the loop ends
                                        // once those returns add up to the interval; an
                                        // interruption is swallowed and the loop then checks for
                                        // cancellation again.
                                        while (!isCancelled() && tempInterval > 0) {
                                            try {
                                                tempInterval -= ZonaGratis.getSafeSleep().sleep(tempInterval);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        if (!isCancelled()) {
                                            // Cleared before syncAfter() below queues its task, so
                                            // that task can schedule the next wait.
                                            syncAfterAsyncTask = null;
                                            // Only queues a task that compares the elapsed time
                                            // with the sync interval; it does not wait for that
                                            // task to finish.
                                            syncNowIfNeeded();
                                            // Checked again because unregisterSync() may have run
                                            // during the wait or while the check was being queued.
                                            if (!isCancelled() && syncIsRegistered.get()) {
                                                syncAfter();
                                            }
                                        }
                                        return null;
                                    }
                                };

                                syncAfterAsyncTask.execute();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Keeps asyncTasks holding only tasks that can still be cancelled.
                        asyncTasks.remove(this);
                    }

                    @Override
                    protected void onCancelled() {
                        asyncTasks.remove(this);
                    }
                };

                // Registered before execute() so abort() can already reach the task once it
                // starts.
                asyncTasks.put(asyncTask, Boolean.TRUE);

                asyncTask.execute();
            }
        }
    }

    /**
     * Queues one check: if more time has passed since the last successful new-token sync than the
     * interval for the current mode, a new-token sync runs now.
     */
    private void syncNowIfNeeded() {
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute syncNowIfNeeded() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            if (syncIsRegistered.get()) {
                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The mode is read again inside the task because it can change between
                        // queuing and running; NOTHING skips the whole check.
                        RunningMode runningMode = ZonaGratis.getInstance().getRunningMode();
                        try {
                            if (!runningMode.equals(RunningMode.NOTHING)) {
                                if (!isCancelled()) {
                                    long now = System.currentTimeMillis();
                                    long lastTimestamp = storage.getAppStates().getLastSyncTimestamp();
                                    long difference = now - lastTimestamp;
                                    // Minutes are turned into milliseconds with long arithmetic;
                                    // for 60 minutes the limit is 3,600,000 ms, so a last sync two
                                    // hours ago (7,200,000 ms) triggers a sync. A difference equal
                                    // to the limit does not.
                                    if (difference > (runningMode.equals(RunningMode.SERVICE) ? (oftenSyncIntervalInMinutesBackground * 60L * 1000L) : (oftenSyncIntervalInMinutesForeground * 60L * 1000L))) {
                                        LogZg.debug(SyncTokens.class, "[SYNC] " + (runningMode.equals(RunningMode.SERVICE) ? "SERVICE" : "APP") + " need update now because the last sync was " + ZonaGratis.dateFormat(new Date(lastTimestamp)));
                                        // The timestamp is only moved forward when the sync
                                        // reports done, so a failed or skipped sync is tried again
                                        // at the next check.
                                        boolean doneForNewTokens = doSyncForAddNewTokens();
                                        if (doneForNewTokens) {
                                            // Stores the time taken before the sync started, so
                                            // the next interval counts from the start of this
                                            // sync.
                                            storage.getAppStates().updateLastSyncTimestampWhenPossible(now);
                                        }
                                    } else {
                                        LogZg.debug(SyncTokens.class, "[SYNC] " + (runningMode.equals(RunningMode.SERVICE) ? "SERVICE" : "APP") + " don't need to update right now because last sync was " + ZonaGratis.dateFormat(new Date(lastTimestamp)));
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            LogZg.error(SyncTokens.class, "[SYNC] " + (runningMode.equals(RunningMode.SERVICE) ? "SERVICE" : "APP") + " it was not possible to update right now because " + e, e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        asyncTasks.remove(this);
                    }

                    @Override
                    protected void onCancelled() {
                        asyncTasks.remove(this);
                    }
                };

                asyncTasks.put(asyncTask, Boolean.TRUE);

                asyncTask.execute();
            }
        }
    }

    /**
     * Runs a new-token sync and then an old-token refresh right away, without checking the
     * timestamp or the registered flag; the old-token refresh still keeps its own interval and its
     * first-sync condition.
     */
    public void forceSyncRightNow() {
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute forceSyncRightNow() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Mode NOTHING at run time skips both steps.
                    if (!ZonaGratis.getInstance().getRunningMode().equals(RunningMode.NOTHING)) {
                        boolean doneForNewTokens = doSyncForAddNewTokens();
                        if (doneForNewTokens) {
                            storage.getAppStates().updateLastSyncTimestampWhenPossible(System.currentTimeMillis());
                        }
                        // Runs even when the new-token step failed; doSyncForUpdateOldTokens()
                        // then declines by itself if no new-token sync has completed yet.
                        try {
                            doSyncForUpdateOldTokens();
                        } catch (SQLException e) {
                            LogZg.error(SyncTokens.class, "[SYNC] It was not possible to sync old tokens due to " + e, e);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    asyncTasks.remove(this);
                }
            };

            asyncTasks.put(asyncTask, Boolean.TRUE);

            asyncTask.execute();
        }
    }

    /**
     * compareAndSet lets only the first call start the chain; later calls do nothing until
     * unregisterSync() resets the flag.
     */
    public void registerSync() {
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute registerSync() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            // Runs one check at once and also schedules the repeating wait, so the first sync does
            // not wait for a full interval.
            if (syncIsRegistered.compareAndSet(false, true)) {
                LogZg.debug(SyncTokens.class, "[SYNC] registerSync is being EXECUTED!");
                syncNowIfNeeded();
                syncAfter();
                LogZg.debug(SyncTokens.class, "[SYNC] registerSync was EXECUTED!");
            }
        }
    }

    /**
     * Clears the flag first so a wait that is just ending does not schedule another round, then
     * cancels the pending wait.
     */
    public void unregisterSync() {
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute unregisterSync() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            LogZg.debug(SyncTokens.class, "[SYNC] unregisterSync is being EXECUTED!");
            syncIsRegistered.set(false);
            // Tasks already queued by syncNowIfNeeded() are not cancelled here; abort() reaches
            // those.
            if (syncAfterAsyncTask != null) {
                syncAfterAsyncTask.cancel(true);
                syncAfterAsyncTask = null;
            }
            LogZg.debug(SyncTokens.class, "[SYNC] unregisterSync was EXECUTED!");
        }
    }

    /**
     * Refreshes the stored tokens by downloading every server page with last_index -1, at most
     * once per syncOfOldTokensIntervalInMinutes, and returns true when a refresh ran.
     */
    private boolean doSyncForUpdateOldTokens() throws SQLException {
        boolean done = false;
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute doSyncForUpdateOldTokens() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            // A concurrent caller gets false at once; the finally block below resets the flag even
            // when storage throws.
            if (isDoingSyncForUpdateOldTokens.compareAndSet(false, true)) {
                LogZg.debug(SyncTokens.class, "[SYNC] doSyncForUpdateOldTokens() is being EXECUTED!");
                try {
                // All four must hold: a new-token sync has already completed, the mode is still
                // SERVICE, the app is ready and the terms of use are accepted.
                if (!beforeFirstSyncForNewTokens.get() && serviceMode() && ZonaGratis.getInstance().isReady() && ZonaGratis.isTermsOfUseAlreadyAccepted()) {
                    long now = System.currentTimeMillis();
                    long lastTimestamp = storage.getTokensControl().getLastUpdateOfOldTokensTimestamp();
                    long difference = now - lastTimestamp;
                    // Unlike the new-token check, a difference equal to the interval counts as
                    // due.
                    if (difference < (syncOfOldTokensIntervalInMinutes * 60L * 1000L)) {
                        Date lastSyncDate = new Date(lastTimestamp);
                        LogZg.debug(SyncTokens.class, "[SYNC] Don't need to update old tokens because the last update was on " + ZonaGratis.dateFormat(lastSyncDate));
                    } else {
                        LogZg.debug(SyncTokens.class, "[SYNC] Starting the sync for update old tokens...");

                        // totalPage starts at 1 so the first request is sent; each response then
                        // sets the real page count, so a server reporting 4 pages gives requests
                        // for pages 1 to 4.
                        int currentPage = 1;
                        int totalPage = 1;

                        boolean error = false;

                        // A failed page, an interruption from abort(), or passing the last page
                        // ends the loop.
                        while (!error && currentPage <= totalPage && !Thread.currentThread().isInterrupted()) {
                            // The -1 last index is sent as the last_index parameter for every page
                            // of this refresh.
                            TokensBean tokensBean = retrieveFromServerAndProcessToken(currentPage, -1);
                            if (tokensBean == null) {
                                error = true;
                            } else {
                                // Taken from each response, so the page count can change during
                                // the loop.
                                totalPage = tokensBean.getTotal_pages();
                                LogZg.debug(SyncTokens.class, "[SYNC] Updated old passwords from server page " + currentPage + "/" + totalPage);
                                // Listeners get the page just stored and the total, before
                                // currentPage moves on.
                                for (SyncTokensListener syncTokensListener : syncTokensListener.keySet()) {
                                    syncTokensListener.updateOldTokens(currentPage, tokensBean.getTotal_pages());
                                }
                                currentPage++;
                            }
                        }

                        // The timestamp is stored and done is set even when the loop ended early
                        // on a failed page or an interruption.
                        LogZg.debug(SyncTokens.class, "[SYNC] Finishing the sync for update old tokens...");
                        storage.getTokensControl().updateLastUpdateOfOldTokensTimestampWhenPossible(now);
                        done = true;
                    }
                }

                } finally {
                    // In finally so an SQLException thrown while reading the timestamp still
                    // releases the guard before it propagates.
                    isDoingSyncForUpdateOldTokens.set(false);
                }
                LogZg.debug(SyncTokens.class, "[SYNC] doSyncForUpdateOldTokens() was EXECUTED!");
            }
            // Listeners get the final updateAllOldTokens() only when a refresh actually ran.
            if (!done) {
                LogZg.debug(SyncTokens.class, "[SYNC] doSyncForUpdateOldTokens() will not update All Old Tokens..!!!");
            } else {
                LogZg.debug(SyncTokens.class, "[SYNC] doSyncForUpdateOldTokens() is now updating All Old Tokens..!!!");
                for (SyncTokensListener syncTokensListener : syncTokensListener.keySet()) {
                    syncTokensListener.updateAllOldTokens();
                }
            }
        }
        return done;
    }

    /**
     * Downloads new-token pages starting from the persisted page, preferring bundled asset files
     * and falling back to the server, and returns true when the loop ended without error.
     */
    private boolean doSyncForAddNewTokens() {
        boolean done = false;
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute doSyncForAddNewTokens() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            // A concurrent caller skips the work and returns false.
            if (isDoingSyncForNewTokens.compareAndSet(false, true)) {
                LogZg.debug(SyncTokens.class, "[SYNC] doSyncForAddNewTokens() is being EXECUTED!");
                // If the app is not ready nothing is fetched and done stays false.
                if (ZonaGratis.getInstance().isReady()) {
                    LogZg.debug(SyncTokens.class, "[SYNC] Starting the sync for new tokens...");

                    boolean end = false;
                    boolean error = false;

                    // Resumes from the page stored after the last page that succeeded.
                    int currentPage = storage.getTokensControl().getCurrentSyncPage();

                    // Each pass handles one page; a failed page stops the loop and keeps done
                    // false, while an interruption without a failure also ends it and still counts
                    // as done.
                    while (!end && !error && !Thread.currentThread().isInterrupted()) {
                        // Mode NOTHING during the loop counts as an error, so nothing further is
                        // stored.
                        if (ZonaGratis.getInstance().getRunningMode().equals(RunningMode.NOTHING)) {
                            error = true;
                        } else {
                            String fileFirstSyncPath = firstSyncPath + currentPage;

                            String from;

                            boolean exists;
                            TokensBean tokensBean = null;
                            InputStream is = null;
                            try {
                                is = assetManager.open(fileFirstSyncPath, AssetManager.ACCESS_STREAMING);
                                // The asset is used when it opens; a missing file makes
                                // assetManager.open throw FileNotFoundException, caught below.
                                if (exists = (is != null)) {
                                    String json = IOUtils.toString(is);
                                    Gson gson = new Gson();
                                    tokensBean = gson.fromJson(json, TokensBean.class);
                                    // The asset page whose number equals its total page count is
                                    // discarded and treated as missing, so the last page always
                                    // comes from the server; with total 5, pages 1 to 4 are read
                                    // from assets and page 5 from the server.
                                    if (currentPage == tokensBean.getTotal_pages()) {
                                        exists = false;
                                        tokensBean = null;
                                    } else {
                                        processTokens(tokensBean);
                                    }
                                }
                            } catch (JsonParseException e) {
                                // Every failure below only marks the asset as missing, so the same
                                // page is then tried on the server.
                                LogZg.error(SyncTokens.class, "[SYNC] Json error: " + e, e);
                                exists = false;
                            } catch (FileNotFoundException e) {
                                exists = false;
                            } catch (IOException e) {
                                LogZg.error(SyncTokens.class, "[SYNC] IO error: " + e, e);
                                exists = false;
                            } catch (OutOfMemoryError e) {
                                LogZg.error(SyncTokens.class, "[SYNC] OutOfMemoryError error: " + e, e);
                                exists = false;
                            } catch (SQLException e) {
                                LogZg.error(SyncTokens.class, "[SYNC] SQLException: " + e, e);
                                exists = false;
                                // processTokens() failed after parsing, so the parsed page is
                                // dropped and it is fetched again from the server.
                                tokensBean = null;
                            } finally {
                                // closeQuietly accepts a null stream and ignores errors while
                                // closing.
                                IOUtils.closeQuietly(is);
                            }

                            from = "file";
                            // Only pages not taken from an asset go to the server.
                            if (!exists) {
                                RunningMode runningMode = ZonaGratis.getInstance().getRunningMode();
                                boolean allowToContinue = true;
                                // In service mode the server is contacted only while the Wi-Fi
                                // state machine reports a connected state; otherwise tokensBean
                                // stays null and the page counts as failed.
                                if (runningMode.equals(RunningMode.SERVICE)) {
                                    WifiState currentState = ZonaGratis.getWifiEngine().getStateMachine().getCurrentState();
                                    if (!currentState.equals(WifiState.CONNECTED_NOT_ZG) && !currentState.equals(WifiState.CONNECTED_ZG)) {
                                        allowToContinue = false;
                                        LogZg.debug(SyncTokens.class, "[SYNC] Service mode is not connected with wi-fi, so the sync will not be done");
                                    }
                                }

                                if (allowToContinue) {
                                    from = "server";
                                    try {
                                        // The stored last index is sent with the page, as
                                        // retrieveFromServerAndProcessToken() passes it on as the
                                        // last_index parameter.
                                        int lastIndex = storage.getTokensControl().getLastIndexSync();
                                        tokensBean = retrieveFromServerAndProcessToken(currentPage, lastIndex);
                                    } catch (SQLException e) {
                                        LogZg.error(SyncTokens.class, "[SYNC] Something went wrong when trying to get last index sync: " + e, e);
                                    }
                                }
                            }
                            // Null here covers every failure path: asset and server both failed,
                            // Wi-Fi not connected, or the server refused.
                            if (tokensBean == null) {
                                LogZg.error(SyncTokens.class, "[SYNC] Something went wrong when trying to get the page " + currentPage);
                                error = true;
                            } else {
                                LogZg.debug(SyncTokens.class, "[SYNC] Finished the sync for new tokens page " + currentPage + "/" + tokensBean.getTotal_pages() + " from " + from);
                                // At the last page the page number is not increased, so the next
                                // sync starts again on that same page and fetches it from the
                                // server.
                                if (currentPage >= tokensBean.getTotal_pages()) {
                                    end = true;
                                } else {
                                    currentPage = currentPage + 1;
                                }
                                // Listeners receive the page that will be fetched next, or the
                                // last page when the loop has ended.
                                for (SyncTokensListener s : syncTokensListener.keySet()) {
                                    s.updateNewTokens(currentPage, tokensBean.getTotal_pages());
                                }
                                // Stored after every page so a later run resumes here; the last
                                // index comes from the page just fetched.
                                storage.getTokensControl().updateCurrentSyncPage(currentPage);
                                storage.getTokensControl().updateLastIndexSync(tokensBean.getLast_index());
                            }
                        }
                    }
                    // Only a loop with no failed page marks done and unlocks the old-token
                    // refresh.
                    if (!error) {
                        done = true;
                        beforeFirstSyncForNewTokens.set(false);
                    }
                }
                // Reset after the loop so the next scheduled or forced sync can run.
                isDoingSyncForNewTokens.set(false);
                LogZg.debug(SyncTokens.class, "[SYNC] doSyncForAddNewTokens() was EXECUTED!");
            }
            // Callers that lost the compareAndSet race also get this message, since done is still
            // false for them.
            if (!done) {
                LogZg.debug(SyncTokens.class, "[SYNC] doSyncForAddNewTokens() will not update All New Tokens..!!!");
            } else {
                LogZg.debug(SyncTokens.class, "[SYNC] doSyncForAddNewTokens() is now updating All New Tokens..!!!");
                for (SyncTokensListener s : syncTokensListener.keySet()) {
                    s.updateAllNewTokens();
                }
            }
        }
        return done;
    }

    /**
     * Fetches one page from the tokens API, stores its tokens, and returns the parsed page, or
     * null when the terms are not accepted or on a connection, parse, server or storage failure.
     */
    private TokensBean retrieveFromServerAndProcessToken(int currentPage, int lastIndex) {
        TokensBean tokensBean = null;
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute retrieveFromServerAndProcessToken() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            // Without accepted terms no request is made and null is returned, which the callers
            // treat as a failed page.
            if (ZonaGratis.isTermsOfUseAlreadyAccepted()) {
                try {
                    // Sends the page number and last index as string parameters; the meaning of
                    // the two boolean flags is defined in HttpHelper.
                    String json = HttpHelper.makeAnHttpCallToString(getTokensApi, timeoutInMillis, true, true,
                            new PairParam("page", currentPage + ""),
                            new PairParam("last_index", lastIndex + ""));
                    // Only for the log line: under 1000 characters the length is printed as is,
                    // otherwise divided by 1024 with integer division, so 5000 characters log as 4
                    // K.
                    if (json.length() < 1000) {
                        LogZg.debug(SyncTokens.class, "[SYNC] Json read from server: " + json.length() + " B ; lastIndex = " + lastIndex);
                    } else {
                        LogZg.debug(SyncTokens.class, "[SYNC] Json read from server: " + (json.length() / 1024) + " K ; lastIndex = " + lastIndex);
                    }
                    Gson gson = new Gson();
                    tokensBean = gson.fromJson(json, TokensBean.class);
                    // An empty body gives null from Gson; throwing here sends it to the same catch
                    // as malformed JSON.
                    if (tokensBean == null) {
                        throw new JsonParseException("Empty response");
                    }
                    // A parsed response that reports failure is logged with its error and turned
                    // into null, and its tokens are not stored.
                    if (!tokensBean.isSuccess()) {
                        LogZg.error(SyncTokens.class, "[SYNC] Something bad have happened with the server: " + tokensBean.getError());
                        tokensBean = null;
                    } else {
                        processTokens(tokensBean);
                    }
                } catch (ConnectionException e) {
                    LogZg.error(SyncTokens.class, "[SYNC] Connection error: " + e, e);
                } catch (JsonParseException e) {
                    LogZg.error(SyncTokens.class, "[SYNC] Json parse error: " + e, e);
                } catch (OutOfMemoryError e) {
                    LogZg.error(SyncTokens.class, "[SYNC] OutOfMemoryError error: " + e, e);
                } catch (SQLException e) {
                    LogZg.error(SyncTokens.class, "[SYNC] SQLException: " + e, e);
                    tokensBean = null;
                }
            }
        }
        return tokensBean;
    }

    /**
     * Turns each token of a page into a WifiBean holding its MAC, its token as password, and
     * status SHARED_ALL, then writes the whole page to storage in one call.
     */
    private void processTokens(TokensBean tokens) throws SQLException {
        if (!serviceMode()) {
            LogZg.warn(SyncTokens.class, "[SYNC] We can only execute processTokens() during RunningMode.SERVICE! - Actual RunningMode: " + ZonaGratis.getInstance().getRunningMode());
        } else {
            List<ExtendedWifiBean> wifiBeans = new ArrayList<ExtendedWifiBean>();
            // Follows the order of the page's token array; an empty array leads to an insert call
            // with an empty array.
            for (Iterator<TokenBean> iterator = java.util.Arrays.asList(tokens.getTokens()).iterator(); iterator.hasNext(); ) {
                TokenBean token = iterator.next();
                WifiBean wifiBean = new WifiBean();
                wifiBean.setMac(token.getMac());
                wifiBean.setPassword(token.getToken());
                wifiBean.setStatus(Status.SHARED_ALL.name());
                ExtendedWifiBean extendedWifiBean = new ExtendedWifiBean(wifiBean);
                wifiBeans.add(extendedWifiBean);
            }
            // Storage errors are passed up to the caller as SQLException, and both callers then
            // treat the page as failed.
            storage.getWifi().insertOrUpdateWifiList(wifiBeans.toArray(new ExtendedWifiBean[wifiBeans.size()]), true);
        }
    }
}
