/*
 * Buffers events and page paths in memory instead of sending them. start and stop do nothing, and
 * dispatch reports success without draining, so the queues grow until a caller takes entries from
 * the live queues that the getters return.
 */
package net.miridor.miridorCheckin.stats;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StatsQueue implements Stats {

    private Queue<Event> events = new ConcurrentLinkedQueue<Event>();
    private Queue<String> pages = new ConcurrentLinkedQueue<String>();

    @Override
    public void trackEvent(String category, String action, String label, int value) {
        events.offer(new Event(category, action, label, value));
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void trackPage(String path) {
        pages.offer(path);
    }

    @Override
    public boolean dispatch() {
        return true;
    }

    public Queue<Event> getEvents() {
        return events;
    }

    public Queue<String> getPages() {
        return pages;
    }

}
