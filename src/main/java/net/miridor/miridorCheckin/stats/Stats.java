package net.miridor.miridorCheckin.stats;

/**
 * Tracking backend: GoogleAnalytics sends data, while StatsQueue only buffers it.
 */
public interface Stats {

    void trackEvent(String category, String action, String label, int value);

    void trackPage(String path);

    void start();

    void stop();

    /**
     * Tries to dispatch any data queued.
     *
     * @return {@code true} if dispatching is successful.
     */
    boolean dispatch();

}
