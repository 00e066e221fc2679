/*
 * Lists every trackable action, each pairing a Category with a description phrase. The strings are
 * built by joining the category text, the description and, optionally, a SimplifiedState name with
 * single spaces. Several actions in different categories share the same description, so the
 * category prefix is what tells them apart. For example, NOTIFICATION_CLICKED and
 * ACCOUNTS_SYNC_NOTIFICATION_CLICKED both end in "was clicked".
 */
package net.miridor.miridorCheckin.stats;

public enum Action {

    CONNECTION_STATUS_CHANGED_BY_SYSTEM(Category.CONNECTION_STATUS, "changed by system to"),
    CONNECTION_STATUS_TIME(Category.CONNECTION_STATUS, "time"),

    CLICK(Category.CLICKS, "Click"),

    INSTALL_APP(Category.GENERAL_EVENTS, "install app"),
    SERVICE_IS_RUNNING(Category.RUNNING_TIME, "Service is running"),
    APP_IS_RUNNING(Category.RUNNING_TIME, "App is running"),
    UPGRADE(Category.GENERAL_EVENTS, "upgrade version"),

    NOTIFICATION_SHOWN(Category.NOTIFICATION, "was automatically shown"),
    NOTIFICATION_HIDDEN(Category.NOTIFICATION, "was automatically hidden"),
    NOTIFICATION_CLICKED(Category.NOTIFICATION, "was clicked"),

    ACCOUNTS_SYNC_NOTIFICATION_SHOWN(Category.ACCOUNTS_SYNC_NOTIFICATION, "was automatically shown"),
    ACCOUNTS_SYNC_NOTIFICATION_HIDDEN(Category.ACCOUNTS_SYNC_NOTIFICATION, "was automatically hidden"),
    ACCOUNTS_SYNC_NOTIFICATION_CLICKED(Category.ACCOUNTS_SYNC_NOTIFICATION, "was clicked"),

    INFO_MESSAGE_NOTIFICATION_SHOWN(Category.INFO_MESSAGE_NOTIFICATION, "was automatically shown"),
    INFO_MESSAGE_NOTIFICATION_HIDDEN(Category.INFO_MESSAGE_NOTIFICATION, "was automatically hidden"),
    INFO_MESSAGE_NOTIFICATION_CLICKED(Category.INFO_MESSAGE_NOTIFICATION, "was clicked"),

    DOWNLOAD_APK_NOTIFICATION_SHOWN(Category.DOWNLOAD_APK_NOTIFICATION, "was automatically shown"),
    DOWNLOAD_APK_NOTIFICATION_HIDDEN(Category.DOWNLOAD_APK_NOTIFICATION, "was automatically hidden"),
    DOWNLOAD_APK_NOTIFICATION_CLICKED(Category.DOWNLOAD_APK_NOTIFICATION, "was clicked"),

    SERVICE_STARTED_BY_APP(Category.SERVICE, "was started by application"),
    SERVICE_STARTED_ON_BOOT(Category.SERVICE, "was started on BOOT"),
    SERVICE_NOT_STARTED(Category.SERVICE, "was NOT started because user did not accept the terms yet");

    private Category category;

    private String description;

    private Action(Category category, String description) {
        this.category = category;
        this.description = description;
    }

    /**
     * Example: NOTIFICATION_CLICKED with WIFI_OFF gives "Notification was clicked WIFI_OFF". It
     * uses the constant's name(), and a null currentState throws NullPointerException.
     */
    public String makeStringWithCurrentState(SimplifiedState currentState) {
        return category.makeStringToStats() + " " + description + " " + currentState.name();
    }

    public Category getCategory() {
        return category;
    }

    public String makeStringWithCategoryAndDescription() {
        return category.makeStringToStats() + " " + description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Overridden so that logging an Action, or joining it into a string, produces text such as
     * "Service was started on BOOT"; use name() to get the constant's identifier.
     */
    @Override
    public String toString() {
        return makeStringWithCategoryAndDescription();
    }

}
