/*
 * Holds the stats categories and the label each contributes as the prefix of every Action string.
 * For example, SERVICE contributes "Service" to "Service was started on BOOT".
 */
package net.miridor.miridorCheckin.stats;

public enum Category {
    CONNECTION_STATUS("Connection status"),
    CLICKS("Clicks"),
    GENERAL_EVENTS("General events"),
    RUNNING_TIME("Running time"),
    NOTIFICATION("Notification"),
    ACCOUNTS_SYNC_NOTIFICATION("AccountsSyncNotification"),
    INFO_MESSAGE_NOTIFICATION("InfoMessageNotification"),
    DOWNLOAD_APK_NOTIFICATION("DownloadApkNotification"),
    SERVICE("Service");

    private String description;

    private Category(String description) {
        this.description = description;
    }

    public String makeStringToStats() {
        return description;
    }
}
