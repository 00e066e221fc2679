/*
 * Mutable holder with one private field per stored application-state value, a getter and a setter
 * for each, and a toString that prints all of them. Setters assign without any validation. The
 * class declares no constructor, so a new instance starts with 0 in every int and long field and
 * null in every String field until the caller sets them.
 */
package net.miridor.miridorCheckin.bean.database;

/**
 * AppStates JavaBean.
 */
public class AppStatesBean
{
    /**
     * This is held in an int, so the difference can reach at most Integer.MAX_VALUE, 2147483647
     * ms, which is about 24.8 days, in either direction.
     */
    private int clock_server_difference_in_millis;
    /**
     * Unlike the next_*_timestamp fields, this timestamp is an int, not a long, so a long value
     * must be narrowed with a cast before it is stored here.
     */
    private int last_synchronization_timestamp;
    private String session_id;
    private String extra_info;
    /**
     * Stored as an int rather than a boolean; the bean accepts any int and attaches no meaning to
     * it.
     */
    private int terms_of_use_already_accepted;
    /**
     * The URL version is a String while the apk version below is an int, so the two cannot be
     * compared without a conversion.
     */
    private String current_url_version;
    private int current_apk_version;
    /**
     * This is a long, like the other next_* timestamps, so it holds values beyond the int range
     * that the last_synchronization field is limited to.
     */
    private long next_accounts_sync_timestamp;
    private String last_bssid_used_to_notify_zg_available;
    private String last_bssid_used_to_sync_accounts;
    private int rate_zg_at_android_market;
    private long next_info_message_timestamp;
    private long next_download_apk_timestamp;
    /**
     * Held as a single String; the bean does no splitting or parsing of its content.
     */
    private String zgs_already_connected;
    private String last_downloaded_apk_name;
    private String c2dm_registration_id;
    /**
     * The settings_* ints start at 0 in a new bean. Settings, for comparison, encodes ON as 1 and
     * OFF as 2 and decodes 0 as UNKNOWN.
     */
    private int settings_service;
    private int settings_service_notification_new_connection;
    private int settings_service_notification_info_message;
    private int settings_service_notification_account_sync;
    private int settings_service_notification_download_apk;
    private int settings_accounts_synchronization;
    private int settings_vibrate_notification;
    private int settings_sound_notification;
    private int settings_buy_pro;
    private int settings_show_ads;
    private int settings_restore_transactions;

    public int getClock_server_difference_in_millis()
    {
        return clock_server_difference_in_millis;
    }

    /**
     * Takes an int, so a difference computed as a long must be cast before this call, and any part
     * beyond the int range is lost.
     */
    public void setClock_server_difference_in_millis(int clock_server_difference_in_millis)
    {
        this.clock_server_difference_in_millis = clock_server_difference_in_millis;
    }

    public int getLast_synchronization_timestamp()
    {
        return last_synchronization_timestamp;
    }

    /**
     * Takes an int, unlike the setters for the next_* timestamps, which take a long.
     */
    public void setLast_synchronization_timestamp(int last_synchronization_timestamp)
    {
        this.last_synchronization_timestamp = last_synchronization_timestamp;
    }

    public String getSession_id()
    {
        return session_id;
    }

    public void setSession_id(String session_id)
    {
        this.session_id = session_id;
    }

    public String getExtra_info()
    {
        return extra_info;
    }

    public void setExtra_info(String extra_info)
    {
        this.extra_info = extra_info;
    }

    public int getTerms_of_use_already_accepted()
    {
        return terms_of_use_already_accepted;
    }

    public void setTerms_of_use_already_accepted(int terms_of_use_already_accepted)
    {
        this.terms_of_use_already_accepted = terms_of_use_already_accepted;
    }

    public String getCurrent_url_version()
    {
        return current_url_version;
    }

    public void setCurrent_url_version(String current_url_version)
    {
        this.current_url_version = current_url_version;
    }

    public int getCurrent_apk_version()
    {
        return current_apk_version;
    }

    public void setCurrent_apk_version(int current_apk_version)
    {
        this.current_apk_version = current_apk_version;
    }

    public long getNext_accounts_sync_timestamp()
    {
        return next_accounts_sync_timestamp;
    }

    public void setNext_accounts_sync_timestamp(long next_accounts_sync_timestamp)
    {
        this.next_accounts_sync_timestamp = next_accounts_sync_timestamp;
    }

    public String getLast_bssid_used_to_notify_zg_available()
    {
        return last_bssid_used_to_notify_zg_available;
    }

    public void setLast_bssid_used_to_notify_zg_available(String last_bssid_used_to_notify_zg_available)
    {
        this.last_bssid_used_to_notify_zg_available = last_bssid_used_to_notify_zg_available;
    }

    public String getLast_bssid_used_to_sync_accounts()
    {
        return last_bssid_used_to_sync_accounts;
    }

    public void setLast_bssid_used_to_sync_accounts(String last_bssid_used_to_sync_accounts)
    {
        this.last_bssid_used_to_sync_accounts = last_bssid_used_to_sync_accounts;
    }

    public int getRate_zg_at_android_market()
    {
        return rate_zg_at_android_market;
    }

    public void setRate_zg_at_android_market(int rate_zg_at_android_market)
    {
        this.rate_zg_at_android_market = rate_zg_at_android_market;
    }

    public long getNext_info_message_timestamp()
    {
        return next_info_message_timestamp;
    }

    public void setNext_info_message_timestamp(long next_info_message_timestamp)
    {
        this.next_info_message_timestamp = next_info_message_timestamp;
    }

    public long getNext_download_apk_timestamp()
    {
        return next_download_apk_timestamp;
    }

    public void setNext_download_apk_timestamp(long next_download_apk_timestamp)
    {
        this.next_download_apk_timestamp = next_download_apk_timestamp;
    }

    public String getZgs_already_connected()
    {
        return zgs_already_connected;
    }

    public void setZgs_already_connected(String zgs_already_connected)
    {
        this.zgs_already_connected = zgs_already_connected;
    }

    public String getLast_downloaded_apk_name()
    {
        return last_downloaded_apk_name;
    }

    public void setLast_downloaded_apk_name(String last_downloaded_apk_name)
    {
        this.last_downloaded_apk_name = last_downloaded_apk_name;
    }

    public String getC2dm_registration_id()
    {
        return c2dm_registration_id;
    }

    public void setC2dm_registration_id(String c2dm_registration_id)
    {
        this.c2dm_registration_id = c2dm_registration_id;
    }

    public int getSettings_service()
    {
        return settings_service;
    }

    /**
     * Accepts any int, with no check that it is one of the codes other classes use.
     */
    public void setSettings_service(int settings_service)
    {
        this.settings_service = settings_service;
    }

    public int getSettings_service_notification_new_connection()
    {
        return settings_service_notification_new_connection;
    }

    public void setSettings_service_notification_new_connection(int settings_service_notification_new_connection)
    {
        this.settings_service_notification_new_connection = settings_service_notification_new_connection;
    }

    public int getSettings_service_notification_info_message()
    {
        return settings_service_notification_info_message;
    }

    public void setSettings_service_notification_info_message(int settings_service_notification_info_message)
    {
        this.settings_service_notification_info_message = settings_service_notification_info_message;
    }

    public int getSettings_service_notification_account_sync()
    {
        return settings_service_notification_account_sync;
    }

    public void setSettings_service_notification_account_sync(int settings_service_notification_account_sync)
    {
        this.settings_service_notification_account_sync = settings_service_notification_account_sync;
    }

    public int getSettings_service_notification_download_apk()
    {
        return settings_service_notification_download_apk;
    }

    public void setSettings_service_notification_download_apk(int settings_service_notification_download_apk)
    {
        this.settings_service_notification_download_apk = settings_service_notification_download_apk;
    }

    public int getSettings_accounts_synchronization()
    {
        return settings_accounts_synchronization;
    }

    public void setSettings_accounts_synchronization(int settings_accounts_synchronization)
    {
        this.settings_accounts_synchronization = settings_accounts_synchronization;
    }

    public int getSettings_vibrate_notification()
    {
        return settings_vibrate_notification;
    }

    public void setSettings_vibrate_notification(int settings_vibrate_notification)
    {
        this.settings_vibrate_notification = settings_vibrate_notification;
    }

    public int getSettings_sound_notification()
    {
        return settings_sound_notification;
    }

    public void setSettings_sound_notification(int settings_sound_notification)
    {
        this.settings_sound_notification = settings_sound_notification;
    }

    public int getSettings_buy_pro()
    {
        return settings_buy_pro;
    }

    public void setSettings_buy_pro(int settings_buy_pro)
    {
        this.settings_buy_pro = settings_buy_pro;
    }

    public int getSettings_show_ads()
    {
        return settings_show_ads;
    }

    public void setSettings_show_ads(int settings_show_ads)
    {
        this.settings_show_ads = settings_show_ads;
    }

    public int getSettings_restore_transactions()
    {
        return settings_restore_transactions;
    }

    public void setSettings_restore_transactions(int settings_restore_transactions)
    {
        this.settings_restore_transactions = settings_restore_transactions;
    }

    /**
     * Overrides Object.toString with a one-line dump of every field in declaration order. String
     * fields are wrapped in single quotes, and a null one prints as 'null'; numbers print bare. A
     * fresh bean therefore starts as AppStatesBean{clock_server_difference_in_millis=0,
     * last_synchronization_timestamp=0, session_id='null', ...}.
     */
    @Override
    public String toString()
    {
        return "AppStatesBean{" +
                "clock_server_difference_in_millis=" + clock_server_difference_in_millis +
                ", last_synchronization_timestamp=" + last_synchronization_timestamp +
                ", session_id='" + session_id + '\'' +
                ", extra_info='" + extra_info + '\'' +
                ", terms_of_use_already_accepted=" + terms_of_use_already_accepted +
                ", current_url_version='" + current_url_version + '\'' +
                ", current_apk_version=" + current_apk_version +
                ", next_accounts_sync_timestamp=" + next_accounts_sync_timestamp +
                ", last_bssid_used_to_notify_zg_available='" + last_bssid_used_to_notify_zg_available + '\'' +
                ", last_bssid_used_to_sync_accounts='" + last_bssid_used_to_sync_accounts + '\'' +
                ", rate_zg_at_android_market=" + rate_zg_at_android_market +
                ", next_info_message_timestamp=" + next_info_message_timestamp +
                ", next_download_apk_timestamp=" + next_download_apk_timestamp +
                ", zgs_already_connected='" + zgs_already_connected + '\'' +
                ", last_downloaded_apk_name='" + last_downloaded_apk_name + '\'' +
                ", c2dm_registration_id='" + c2dm_registration_id + '\'' +
                ", settings_service=" + settings_service +
                ", settings_service_notification_new_connection=" + settings_service_notification_new_connection +
                ", settings_service_notification_info_message=" + settings_service_notification_info_message +
                ", settings_service_notification_account_sync=" + settings_service_notification_account_sync +
                ", settings_service_notification_download_apk=" + settings_service_notification_download_apk +
                ", settings_accounts_synchronization=" + settings_accounts_synchronization +
                ", settings_vibrate_notification=" + settings_vibrate_notification +
                ", settings_sound_notification=" + settings_sound_notification +
                ", settings_buy_pro=" + settings_buy_pro +
                ", settings_show_ads=" + settings_show_ads +
                ", settings_restore_transactions=" + settings_restore_transactions +
                '}';
    }
}
