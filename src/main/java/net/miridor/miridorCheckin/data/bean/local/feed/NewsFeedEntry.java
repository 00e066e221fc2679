/*
 * One item of the user's news feed: an ActionType saying what happened, plus an Action payload, an
 * id, and receive and read timestamps. The receive time is fixed when the entry is built. readTime
 * stays 0 until markAsRead stamps the current time.
 */
package net.miridor.miridorCheckin.data.bean.local.feed;

import com.google.gson.annotations.SerializedName;

public class NewsFeedEntry {

    private Action action;

    @SerializedName("action_type")
    private ActionType actionType;

    /**
     * Null until setId is called; the constructor does not assign it.
     */
    private Long id;

    @SerializedName("read_time")
    private Long readTime;

    @SerializedName("received_time")
    private final Long receivedTime;

    public NewsFeedEntry(ActionType actionType, Action action){

        receivedTime = System.currentTimeMillis();
        readTime = 0L;

        this.actionType = actionType;
        this.action = action;

    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Each call overwrites readTime with the current time in milliseconds, so an earlier read time
     * is not kept.
     */
    public void markAsRead() {
        this.readTime = System.currentTimeMillis();
    }

    public Long getReceivedTime() {
        return receivedTime;
    }

    public Long getReadTime() {
        return readTime;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "NewsFeedEntry{" +
                "action=" + action +
                ", actionType=" + actionType +
                ", id=" + id +
                ", readTime=" + readTime +
                ", receivedTime=" + receivedTime +
                '}';
    }
}
