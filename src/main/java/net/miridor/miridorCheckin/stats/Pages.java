/*
 * Holds the page paths passed to Stats.trackPage, grouped by prefix into dialogs, HTML5 screens,
 * native activities and service starts. toString returns the raw path, so a constant can be passed
 * where a path string is expected.
 */
package net.miridor.miridorCheckin.stats;

public enum Pages {

    // Dialogs
    SHARE_DIALOG("/app/network-list/dialog/share/"),
    CONNECT_QUESTION_DIALOG("/app/network-list/dialog/should-connect"),
    UNABLE_TO_CONNECT_DIALOG("/app/network-list/dialog/unable-to-connect"),
    CONNECTED_SUCCESSFUL_DIALOG("/app/network-list/dialog/connected-successful"),
    MAP_USING_3G_DIALOG("/app/main/dialog/using-map-with-3g"),
    RATE_ZG_AT_ANDROID_MARKET_DIALOG("/app/main/dialog/rate-zg-at-android-market"),
    SHARE_SUCCESS_ZG_CONNECTION_ON_FACEBOOK_DIALOG("/app/main/dialog/share-success-zg-connection-on-facebook"),

    // HTML5 pages
    MAIN("/app/html5/main/"),
    NETWORK_LIST("/app/html5/network-list/"),
    TERMS_OF_USE("/app/html5/terms-of-use/"),
    HELP("/app/html5/help/"),
    PORTAL("/app/html5/portal/"),
    MAP("/app/html5/mapweb/"),

    // Native activities
    SPLASH("/app/splash/"),
    SETTINGS("/app/settings/"),
    TUTORIAL("/app/tutorial/"),

    // services
    SERVICE_START_ON_BOOT("/service/start/boot/"),
    SERVICE_START_BY_APP("/service/start/by_app/"),
    SERVICE_NOT_START("/service/not_start/");

    private String path;

    private Pages(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
