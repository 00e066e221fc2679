/*
 * Holds an event's category, action, label and integer value, all set by the constructor and only
 * read afterwards through the getters. With no setters and final fields, an Event never changes
 * once it is built.
 */
package net.miridor.miridorCheckin.stats;

/**
 * One event waiting to be tracked.
 */
public class Event {

    private final String category;
    private final String action;
    private final String label;
    private final int value;

    public Event(String category, String action, String label, int value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }
}
