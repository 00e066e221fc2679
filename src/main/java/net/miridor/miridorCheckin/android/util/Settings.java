/*
 * Keeps eleven on/off options in memory and mirrors them to the app-state storage returned by
 * ZonaGratis.getMainStorage(). The constructor fills a list with one Option per TYPE and its
 * default value. getOptionValue and setOptionValue scan that list and touch memory only.
 * loadSettingsFromDB overwrites the list by position from storage, and saveOptionIntoDB sets one
 * value in memory and then calls the matching storage update. Storage holds each value as an int
 * (1 for ON, 2 for OFF, 0 otherwise), and both storage methods do nothing while the storage is
 * still null.
 */
package net.miridor.miridorCheckin.android.util;

import java.util.ArrayList;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * Class for storing settings values.
 */
public class Settings
{
    /**
     * The order is fixed: loadSettingsFromDB addresses entries by index 0 to 10, so the position
     * of each TYPE here must match the storage getter used for that index.
     */
    private ArrayList<Option> options = null;


    /**
     * Defaults are ON for every option except download-apk notification, sound, buy-pro and
     * restore-transactions, which start OFF. Adding, removing or reordering entries shifts the
     * indices loadSettingsFromDB writes to. A second entry for the same TYPE would never be
     * reached, because both lookups stop at the first match.
     */
    public Settings()
    {
        options = new ArrayList<Option>();

        options.add(new Option(TYPE.SERVICE, VALUE.ON));
        options.add(new Option(TYPE.SERVICE_NOTIFICATION_NEW_CONNECTION, VALUE.ON));
        options.add(new Option(TYPE.SERVICE_NOTIFICATION_INFO_MESSAGE, VALUE.ON));
        options.add(new Option(TYPE.SERVICE_NOTIFICATION_ACCOUNT_SYNC, VALUE.ON));
        options.add(new Option(TYPE.SERVICE_NOTIFICATION_DOWNLOAD_APK, VALUE.OFF));
        options.add(new Option(TYPE.ACCOUNTS_SYNCHRONIZATION, VALUE.ON));
        options.add(new Option(TYPE.VIBRATE_NOTIFICATION, VALUE.ON));
        options.add(new Option(TYPE.SOUND_NOTIFICATION, VALUE.OFF));
        options.add(new Option(TYPE.BUY_PRO, VALUE.OFF));
        options.add(new Option(TYPE.SHOW_ADS, VALUE.ON));
        options.add(new Option(TYPE.RESTORE_TRANSACTIONS, VALUE.OFF));
    }


    /**
     * Linear search that returns the value of the first Option whose type equals optionType. If
     * none matches, including when optionType is null, it returns UNKNOWN instead of throwing.
     */
    public VALUE getOptionValue(TYPE optionType)
    {
        VALUE result;
        for (Option tmp : options)
        {
            if (tmp.type.equals(optionType))
            {
                 LogZg.debug(Settings.class, "[SETTINGS] Getting " + tmp.type + " value: " + tmp.value);
                 result = tmp.value;
                 return result;
            }
        }

        // The constructor adds every TYPE constant and the list never shrinks, so this is reached
        // only for a null argument.
        result = VALUE.UNKNOWN;
        return result;
    }


    /**
     * Changes only the in-memory value of the first matching Option and writes nothing to storage;
     * saveOptionIntoDB does both. A type that is not in the list, such as null, is ignored and
     * nothing is logged.
     */
    public void setOptionValue(TYPE optionType, VALUE optionValue)
    {
        for (Option tmp : options)
        {
            if (tmp.type.equals(optionType))
            {
                tmp.value = optionValue;
                LogZg.debug(Settings.class, "[SETTINGS] Setting " + tmp.type + " value: " + tmp.value);
                return;
            }
        }
    }


    /**
     * Replaces every in-memory value with the one read from storage, in list order. When storage
     * is null nothing changes and the current values stay in effect.
     */
    public void loadSettingsFromDB()
    {
        LogZg.debug(Settings.class, "[SETTINGS] BEFORE loadSettingsFromDB()");

        MainStorage mStorage = ZonaGratis.getMainStorage();
        if (mStorage == null)
        {
            LogZg.debug(Settings.class, "[MainStorage] It is not Ready yet! Inside Settings.loadSettingsFromDB(). Skipping loadSettingsFromDB().");
        }
        else
        {
            // The buffer is seeded with the current values encoded as ints, so if a read throws
            // partway, the entries not yet read keep their current value. For example, a failure
            // at index 5 leaves 0 to 4 from storage and 5 to 10 as before.
            ArrayList<Integer> optionsFromDB = new ArrayList<Integer>();
            for (Option tmp : options)
            {
                optionsFromDB.add(Value2Int(tmp.value));
            }

            try
            {
                LogZg.debug(Settings.class, "[SETTINGS] Reading data from DB...");

                // Each index must line up with the constructor order: 0 is SERVICE, 4 is
                // SERVICE_NOTIFICATION_DOWNLOAD_APK and 10 is RESTORE_TRANSACTIONS.
                optionsFromDB.set(0, mStorage.getAppStates().getSettingsService());
                optionsFromDB.set(1, mStorage.getAppStates().getSettingsServiceNotificationNewConnection());
                optionsFromDB.set(2, mStorage.getAppStates().getSettingsServiceNotificationInfoMessage());
                optionsFromDB.set(3, mStorage.getAppStates().getSettingsServiceNotificationAccountSync());
                optionsFromDB.set(4, mStorage.getAppStates().getSettingsServiceNotificationDownloadApk());
                optionsFromDB.set(5, mStorage.getAppStates().getSettingsAccountsSynchronization());
                optionsFromDB.set(6, mStorage.getAppStates().getSettingsVibrateNotification());
                optionsFromDB.set(7, mStorage.getAppStates().getSettingsSoundNotification());
                optionsFromDB.set(8, mStorage.getAppStates().getSettingsBuyPro());
                optionsFromDB.set(9, mStorage.getAppStates().getSettingsShowAds());
                optionsFromDB.set(10, mStorage.getAppStates().getSettingsRestoreTransactions());

                LogZg.debug(Settings.class, "[SETTINGS] Data was READ!");
            }
            catch (SQLException e)
            {
                LogZg.error(Settings.class, "[SETTINGS] Data reading was interrupted, settings default values! e: " + e, e);
            }

            // Decoding runs even after an SQLException. Any stored int other than 1 or 2, for
            // example 0 or 3, becomes UNKNOWN.
            for (int i=0; i<optionsFromDB.size(); i++)
            {
                options.get(i).value = this.Int2Value(optionsFromDB.get(i));
                LogZg.debug(Settings.class, "[SETTINGS] Type: " + options.get(i).type + ", Value: " + options.get(i).value);
            }
        }

        LogZg.debug(Settings.class, "[SETTINGS] AFTER loadSettingsFromDB()");
    }


    /**
     * Updates one option first in memory and then in storage. When storage is null the method
     * returns without touching either, so the in-memory value also stays unchanged.
     */
    public void saveOptionIntoDB(TYPE optionType, VALUE optionValue)
    {
        MainStorage mStorage = ZonaGratis.getMainStorage();
        if (mStorage == null)
        {
            LogZg.debug(Settings.class, "[MainStorage] It is not Ready yet! Inside Settings.saveOptionIntoDB(). Skipping saveOptionIntoDB().");
        }
        else
        {
            this.setOptionValue(optionType, optionValue);

            LogZg.debug(Settings.class, "[SETTINGS] Saving " + optionType + "(Value: " + optionValue + ") into DB...");

            // There is one branch per TYPE, and each passes the int code (OFF is sent as 2). A
            // TYPE matching none of the branches changes memory only.
            if (optionType.equals(TYPE.SERVICE))
            {
                mStorage.getAppStates().updateSettingsServiceWhenPossible(Value2Int(optionValue));
            }
            else if (optionType.equals(TYPE.SERVICE_NOTIFICATION_NEW_CONNECTION))
            {
                mStorage.getAppStates().updateSettingsServiceNotificationNewConnectionWhenPossible(Value2Int(optionValue));
            }
            else if (optionType.equals(TYPE.SERVICE_NOTIFICATION_INFO_MESSAGE))
            {
                mStorage.getAppStates().updateSettingsServiceNotificationInfoMessageWhenPossible(Value2Int(optionValue));
            }
            else if (optionType.equals(TYPE.SERVICE_NOTIFICATION_ACCOUNT_SYNC))
            {
                mStorage.getAppStates().updateSettingsServiceNotificationAccountSyncWhenPossible(Value2Int(optionValue));
            }
            else if (optionType.equals(TYPE.SERVICE_NOTIFICATION_DOWNLOAD_APK))
            {
                mStorage.getAppStates().updateSettingsServiceNotificationDownloadApkWhenPossible(Value2Int(optionValue));
            }
            else if (optionType.equals(TYPE.ACCOUNTS_SYNCHRONIZATION))
            {
                mStorage.getAppStates().updateSettingsAccountsSynchronizationWhenPossible(Value2Int(optionValue));
            }
            else if (optionType.equals(TYPE.VIBRATE_NOTIFICATION))
            {
                mStorage.getAppStates().updateSettingsVibrateNotificationWhenPossible(Value2Int(optionValue));
            }
            else if (optionType.equals(TYPE.SOUND_NOTIFICATION))
            {
                mStorage.getAppStates().updateSettingsSoundNotificationWhenPossible(Value2Int(optionValue));
            }
            else if (optionType.equals(TYPE.BUY_PRO))
            {
                mStorage.getAppStates().updateSettingsBuyProWhenPossible(Value2Int(optionValue));
            }
            else if (optionType.equals(TYPE.SHOW_ADS))
            {
                mStorage.getAppStates().updateSettingsShowAdsWhenPossible(Value2Int(optionValue));
            }
            else if (optionType.equals(TYPE.RESTORE_TRANSACTIONS))
            {
                mStorage.getAppStates().updateSettingsRestoreTransactionsWhenPossible(Value2Int(optionValue));
            }

            LogZg.debug(Settings.class, "[SETTINGS] " + optionType + "(Value: " + optionValue + ") was SAVED...");
        }
    }


    /**
     * Encodes ON as 1, OFF as 2 and UNKNOWN as 0. A null value throws NullPointerException from
     * the equals call.
     */
    private int Value2Int(VALUE value)
    {
        return value.equals(VALUE.ON) ? 1 : value.equals(VALUE.OFF) ? 2 : 0;
    }


    /**
     * Inverse of Value2Int for 1 and 2; every other int maps to UNKNOWN. So ON survives a round
     * trip as ON, but a stored 0 or -1 reads back as UNKNOWN.
     */
    private VALUE Int2Value(int value)
    {
        return value == 1 ? VALUE.ON : value == 2 ? VALUE.OFF : VALUE.UNKNOWN;
    }


    // INNER CLASSES

    private class Option
    {
        /**
         * These fields are public and mutable: loadSettingsFromDB and setOptionValue assign value
         * directly, while type is set only in the constructor.
         */
        public TYPE type;
        public VALUE value;

        private Option(TYPE type, VALUE value)
        {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * UNKNOWN is the fallback both for lookups that find no match and for stored ints other than 1
     * and 2.
     */
    public enum VALUE
    {
        UNKNOWN, 
        ON, 
        OFF 
    };

    /**
     * Every constant has exactly one entry in the options list. Its storage accessor is chosen by
     * the if-chain in saveOptionIntoDB and by list index in loadSettingsFromDB, never by
     * ordinal().
     */
    public enum TYPE
    {
        SERVICE,
        SERVICE_NOTIFICATION_NEW_CONNECTION,
        SERVICE_NOTIFICATION_INFO_MESSAGE,
        SERVICE_NOTIFICATION_ACCOUNT_SYNC,
        SERVICE_NOTIFICATION_DOWNLOAD_APK,
        ACCOUNTS_SYNCHRONIZATION, 
        VIBRATE_NOTIFICATION,
        SOUND_NOTIFICATION,
        BUY_PRO,
        SHOW_ADS,
        RESTORE_TRANSACTIONS
    };
}
