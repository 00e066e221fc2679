/*
 * Reads and writes Wi-Fi network records in the SQLite table "wifi", with the mac column as the
 * lookup key. Two static helpers convert a cursor row to an ExtendedWifiBean and a bean to
 * ContentValues, and both write paths store rows through the second. A batch write merges each
 * incoming bean with the stored row from getNetworkWifiByBssid before replacing it, so a read runs
 * inside the write callback. All database access goes through StorageUtil with the MainStorage
 * given to the constructor, and results leave the anonymous DoWithDatabase callbacks through
 * atomic holders, because those callbacks cannot assign the enclosing method's local variables.
 */
package net.miridor.miridorCheckin.io.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.miridor.miridorCheckin.bean.app.Status;
import net.miridor.miridorCheckin.bean.database.ExtendedWifiBean;
import net.miridor.miridorCheckin.bean.database.WifiBean;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;

public class Wifi
{
    /**
     * Passed to every StorageUtil call so each operation opens the database through the same
     * storage object.
     */
    private MainStorage mainStorage;

    public Wifi( MainStorage mainStorage )
    {
        this.mainStorage = mainStorage;
    }

    /**
     * Builds a bean from the row the cursor currently points at, so the caller must have moved the
     * cursor onto a row first. Columns are found by name, so column order does not matter, but the
     * query must return every column read here, as the null-projection queries in
     * getNetworkWifiByBssid do.
     */
    public static ExtendedWifiBean extractExtendedWifiBeanFromCursor( Cursor c )
    {
        WifiBean mWifiBean = new WifiBean();
        mWifiBean.setMac( c.getString( c.getColumnIndex( "mac" ) ) );
        mWifiBean.setSsid( c.getString( c.getColumnIndex( "ssid" ) ) );
        mWifiBean.setStatus( c.getString( c.getColumnIndex( "status" ) ) );
        mWifiBean.setPassword( c.getString( c.getColumnIndex( "password" ) ) );
        mWifiBean.setCrypt_type( c.getString( c.getColumnIndex( "crypt_type" ) ) );
        mWifiBean.setOwner_list( c.getString( c.getColumnIndex( "owner_list" ) ) );
        mWifiBean.setLatitude( c.getDouble( c.getColumnIndex( "latitude" ) ) );
        mWifiBean.setLongitude( c.getDouble( c.getColumnIndex( "longitude" ) ) );

        // The plain network fields go into a WifiBean first, which is then wrapped, and the scan,
        // location and timestamp fields are set on the wrapper.
        ExtendedWifiBean mExtendedWifiBean = new ExtendedWifiBean( mWifiBean );
        mExtendedWifiBean.setAccuracy( c.getDouble(
                c.getColumnIndex( "accuracy" ) ) );
        mExtendedWifiBean.setSpeed( c.getDouble( c.getColumnIndex( "speed" ) ) );
        mExtendedWifiBean.setAltitude( c.getDouble(
                c.getColumnIndex( "altitude" ) ) );
        mExtendedWifiBean.setLink_speed_in_mbps( c.getInt(
                c.getColumnIndex( "link_speed_in_mbps" ) ) );
        mExtendedWifiBean.setPower_in_rssi( c.getInt(
                c.getColumnIndex( "power_in_rssi" ) ) );
        mExtendedWifiBean.setTimes_scanned( c.getLong(
                c.getColumnIndex( "times_scanned" ) ) );
        mExtendedWifiBean.setLast_scanned_timestamp( c.getLong( c
                .getColumnIndex( "last_scanned_timestamp" ) ) );
        mExtendedWifiBean.setNumber_of_invalid_attempts( c.getLong( c
                .getColumnIndex( "number_of_invalid_attempts" ) ) );
        mExtendedWifiBean.setLast_password_update_timestamp( c.getLong( c
                .getColumnIndex( "last_password_update_timestamp" ) ) );
        mExtendedWifiBean.setLast_attempt_timestamp( c.getLong( c
                .getColumnIndex( "last_attempt_timestamp" ) ) );
        mExtendedWifiBean.setLast_valid_connection_timestamp( c.getLong( c
                .getColumnIndex( "last_valid_connection_timestamp" ) ) );
        mExtendedWifiBean.setAlready_sent_to_server( c.getInt( c
                .getColumnIndex( "already_sent_to_server" ) ) );
        mExtendedWifiBean.setExtra_info( c.getString( c
                .getColumnIndex( "extra_info" ) ) );

        return mExtendedWifiBean;
    }

    /**
     * Keys match the column names read in extractExtendedWifiBeanFromCursor, so a bean written
     * here and read back keeps every field. The mac key is included, so the replace calls below
     * write the row for that network.
     */
    public static ContentValues extractContentValuesFromExtendedWifiBean(
            ExtendedWifiBean mExtendedWifiBean )
    {
        ContentValues mContentValues = new ContentValues();
        mContentValues.put( "mac", mExtendedWifiBean.getMac() );
        mContentValues.put( "ssid", mExtendedWifiBean.getSsid() );
        mContentValues.put( "status", mExtendedWifiBean.getStatus() );
        mContentValues.put( "password", mExtendedWifiBean.getPassword() );
        mContentValues.put( "crypt_type", mExtendedWifiBean.getCrypt_type() );
        mContentValues.put( "owner_list", mExtendedWifiBean.getOwner_list() );
        mContentValues.put( "latitude", mExtendedWifiBean.getLatitude() );
        mContentValues.put( "longitude", mExtendedWifiBean.getLongitude() );
        mContentValues.put( "accuracy", mExtendedWifiBean.getAccuracy() );
        mContentValues.put( "speed", mExtendedWifiBean.getSpeed() );
        mContentValues.put( "altitude", mExtendedWifiBean.getAltitude() );
        mContentValues.put( "link_speed_in_mbps",
                mExtendedWifiBean.getLink_speed_in_mbps() );
        mContentValues.put( "power_in_rssi",
                mExtendedWifiBean.getPower_in_rssi() );
        mContentValues.put( "times_scanned",
                mExtendedWifiBean.getTimes_scanned() );
        mContentValues.put( "last_scanned_timestamp",
                mExtendedWifiBean.getLast_scanned_timestamp() );
        mContentValues.put( "number_of_invalid_attempts",
                mExtendedWifiBean.getNumber_of_invalid_attempts() );
        mContentValues.put( "last_password_update_timestamp",
                mExtendedWifiBean.getLast_password_update_timestamp() );
        mContentValues.put( "last_attempt_timestamp",
                mExtendedWifiBean.getLast_attempt_timestamp() );
        mContentValues.put( "last_valid_connection_timestamp",
                mExtendedWifiBean.getLast_valid_connection_timestamp() );
        mContentValues.put( "already_sent_to_server",
                mExtendedWifiBean.getAlready_sent_to_server() );
        mContentValues.put( "extra_info", mExtendedWifiBean.getExtra_info() );

        return mContentValues;
    }

    /**
     * Merges the given network with the stored row (if any) and writes it.
     *
     * @return true if the network was not stored before
     */
    private boolean insertOrUpdateWifiWithoutTransaction( SQLiteDatabase db,
                                                          ExtendedWifiBean mWifi ) throws SQLException
    {
        // Starts as true and becomes false only when a stored row for the same mac exists, which
        // is the value the method returns.
        boolean itsNew = true;

        // This lookup opens its own readable access through StorageUtil while the caller already
        // holds the writable database in db.
        ExtendedWifiBean mOldWifiData =
                getNetworkWifiByBssid( mWifi.getMac() );

        if( mOldWifiData != null )
        {
            itsNew = false;
            // Each field is resolved by MainStorage.chooseTheBestString, with the incoming value
            // as the first argument and the stored one as the second, and the result is written
            // back into mWifi, which is the caller's bean.
            mWifi.setSsid( MainStorage.chooseTheBestString(
                    mWifi.getSsid(), mOldWifiData.getSsid() ) );
            mWifi.setStatus( MainStorage.chooseTheBestString(
                    mWifi.getStatus(), mOldWifiData.getStatus() ) );
            mWifi.setCrypt_type( MainStorage.chooseTheBestString(
                    mWifi.getCrypt_type(), mOldWifiData.getCrypt_type() ) );

            mWifi.setPassword( MainStorage.chooseTheBestString(
                    mWifi.getPassword(), mOldWifiData.getPassword() ) );

            mWifi.setOwner_list( MainStorage.chooseTheBestString(
                    mWifi.getOwner_list(), mOldWifiData.getOwner_list() ) );

            // Numeric fields go through MainStorage.chooseTheBest with a third argument. That
            // argument is 0.0 for the coordinates, NO_LOCALIZATION_INFO for accuracy, speed and
            // altitude, and its int value for link speed and RSSI.
            mWifi.setLatitude( MainStorage.chooseTheBest( mWifi.getLatitude(),
                    mOldWifiData.getLatitude(), 0.0 ) );

            mWifi.setLongitude( MainStorage.chooseTheBest( mWifi.getLongitude(),
                    mOldWifiData.getLongitude(), 0.0 ) );

            mWifi.setAccuracy( MainStorage.chooseTheBest( mWifi.getAccuracy(),
                    mOldWifiData.getAccuracy(),
                    ExtendedWifiBean.NO_LOCALIZATION_INFO ) );

            mWifi.setSpeed( MainStorage.chooseTheBest( mWifi.getSpeed(),
                    mOldWifiData.getSpeed(),
                    ExtendedWifiBean.NO_LOCALIZATION_INFO ) );

            mWifi.setAltitude( MainStorage.chooseTheBest( mWifi.getAltitude(),
                    mOldWifiData.getAltitude(),
                    ExtendedWifiBean.NO_LOCALIZATION_INFO ) );

            mWifi.setLink_speed_in_mbps( MainStorage.chooseTheBest(
                    mWifi.getLink_speed_in_mbps(),
                    mOldWifiData.getLink_speed_in_mbps(),
                    ExtendedWifiBean.NO_LOCALIZATION_INFO.intValue() ) );

            mWifi.setPower_in_rssi( MainStorage.chooseTheBest(
                    mWifi.getPower_in_rssi(),
                    mOldWifiData.getPower_in_rssi(),
                    ExtendedWifiBean.NO_LOCALIZATION_INFO.intValue() ) );

            // Scan counts are added rather than chosen, so a bean scanned 3 times merged with a
            // stored row showing 5 is written with 8.
            mWifi.setTimes_scanned(
                    mWifi.getTimes_scanned()
                            + mOldWifiData.getTimes_scanned() );

            mWifi.setLast_scanned_timestamp(
                    MainStorage.chooseTheBest( mWifi
                            .getLast_scanned_timestamp(),
                            mOldWifiData.getLast_scanned_timestamp(), 0L ) );

            // Invalid attempts accumulate the same way as scan counts, as a sum of the incoming
            // and stored values.
            mWifi.setNumber_of_invalid_attempts(
                    mWifi.getNumber_of_invalid_attempts()
                            + mOldWifiData.getNumber_of_invalid_attempts() );

            mWifi.setLast_attempt_timestamp(
                    MainStorage.chooseTheBest( mWifi
                            .getLast_attempt_timestamp(),
                            mOldWifiData.getLast_attempt_timestamp(), 0L ) );

            // last_password_update_timestamp is not merged here, so the incoming bean's value is
            // the one written for it.
            mWifi.setLast_valid_connection_timestamp(
                    MainStorage.chooseTheBest( mWifi
                                    .getLast_valid_connection_timestamp(),
                            mOldWifiData.getLast_valid_connection_timestamp(),
                            0L ) );

            // A merged row is always written with already_sent_to_server set to 0, whatever the
            // stored or incoming value was.
            mWifi.setAlready_sent_to_server( 0 );
        }

        // replaceOrThrow issues an INSERT OR REPLACE, and when it fails it throws instead of
        // returning -1.
        db.replaceOrThrow( "wifi", null,
                extractContentValuesFromExtendedWifiBean( mWifi ) );

        return itsNew;
    }

    /**
     * Writes every bean in wifiList, counting new rows, replaced rows and failures. With
     * blockUntilEnd the work runs through doWithDatabase and only a failure is logged. Otherwise
     * it goes to doWithDatabaseWhenPossible, and the callback logs the three counts.
     */
    public void insertOrUpdateWifiList( final ExtendedWifiBean[] wifiList,
                                        boolean blockUntilEnd )
    {
        // The counters are atomic holders so the callback can update them and the completion
        // callback can read them later.
        final AtomicInteger newOnes = new AtomicInteger( 0 );
        final AtomicInteger oldOnes = new AtomicInteger( 0 );
        final AtomicInteger error = new AtomicInteger( 0 );

        DoWithDatabase inserter = new DoWithDatabase()
        {
            @Override
            public void doWith( SQLiteDatabase db )
            {
                // Counts successful writes since the last yield point.
                int yieldCount = 0;

                for( ExtendedWifiBean mWifiBean : wifiList )
                {
                    // A failure on one network is counted and logged, and the loop carries on with
                    // the next bean.
                    try
                    {
                        if( insertOrUpdateWifiWithoutTransaction( db, mWifiBean ) )
                            newOnes.getAndIncrement();
                        else
                            oldOnes.getAndIncrement();

                        // The counter only advances after a successful write, so an error does not
                        // move the next yield point.
                        ++yieldCount;
                        // The check passes on the eleventh successful write.
                        // yieldIfContendedSafely then lets other threads waiting on the database
                        // run between transactions, waiting up to 100 ms before resuming.
                        if( yieldCount > 10 )
                        {
                            db.yieldIfContendedSafely( 100 );
                            yieldCount = 0;
                        }
                    }
                    catch( SQLException e )
                    {
                        error.incrementAndGet();
                        LogZg.error( Wifi.class, "[DB] It was not possible to update network "
                                + mWifiBean.getMac(), e );
                    }
                }
            }
        };

        // In blocking mode the counts are never logged, and a failure of the whole operation is
        // caught and logged here.
        if( blockUntilEnd )
        {
            try
            {
                StorageUtil.doWithDatabase(
                        mainStorage, StorageUtil.Type.WRITABLE, inserter );
            }
            catch( SQLException e )
            {
                LogZg.error( Wifi.class, "[DB] It was not possible to update " +
                        wifiList.length + " networks!", e );
            }
        }
        else
        {
            StorageUtil.doWithDatabaseWhenPossible(
                    mainStorage, StorageUtil.Type.WRITABLE, inserter, new DefaultCallback<Boolean>()
                    {
                        @Override
                        public void success( Boolean result )
                        {
                            LogZg.debug( this, "[DB] New: " + newOnes.get()
                                    + "; Old: " + oldOnes.get() + "; Errors: "
                                    + error.get() );
                        }

                        @Override
                        public void error( Exception e )
                        {
                            LogZg.error( Wifi.class, "[DB] It was not possible to update " +
                                    wifiList.length + " networks!", e );
                        }
                    } );
        }
    }

    /**
     * Stores an encrypted password for a network and marks it SHARED_ALL. If no row exists for
     * bssid, a fresh ExtendedWifiBean built from that bssid is stored instead.
     * already_sent_to_server is reset to 0 either way.
     */
    public void updateWifiSharedPasswordWhenPossible( final String bssid,
                                                      final long timestamp, final String encryptedPassword )
    {
        StorageUtil.doWithDatabaseWhenPossible(
                mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
                {
                    @Override
                    public void doWith( SQLiteDatabase db ) throws SQLException
                    {
                        ExtendedWifiBean mOldWifiData =
                                getNetworkWifiByBssid( bssid );

                        // A missing row is not an error here, because a new bean keyed by bssid
                        // takes its place.
                        if( mOldWifiData == null )
                        {
                            mOldWifiData = new ExtendedWifiBean( bssid );
                        }

                        mOldWifiData.setPassword( encryptedPassword );
                        mOldWifiData.setLast_password_update_timestamp( timestamp );
                        mOldWifiData.setStatus( Status.SHARED_ALL.name() );
                        mOldWifiData.setAlready_sent_to_server( 0 );

                        db.replaceOrThrow( "wifi", null,
                                extractContentValuesFromExtendedWifiBean( mOldWifiData ) );
                    }
                } );
    }

    /**
     * Returns true only when a row exists for bssid whose status is HAS_ACCESS_DEPRECATED,
     * SHARED_ALL or SHARED_IS_FRIEND. Any other status, or no row at all, gives false.
     */
    public boolean isThisNetworkZonaGratis( final String bssid )
            throws SQLException
    {
        final AtomicBoolean foundResult = new AtomicBoolean( false );

        StorageUtil.doWithDatabase(
                mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
                {
                    @Override
                    public void doWith( SQLiteDatabase db )
                    {
                        Cursor c = db.query( "wifi",
                                null,
                                "mac = ? AND (status = ? OR status = ? OR status = ?)",
                                new String[]{ bssid, Status.HAS_ACCESS_DEPRECATED.name(),
                                        Status.SHARED_ALL.name(), Status.SHARED_IS_FRIEND.name() },
                                null, null, null );

                        try
                        {
                            // On a fresh cursor, moveToNext moves to the first row, so its result
                            // tells whether at least one row matched.
                            foundResult.set( c.moveToNext() );
                        }
                        finally
                        {
                            // The cursor is closed in finally so it is released even when reading
                            // it throws.
                            c.close();
                        }
                    }
                } );

        return foundResult.get();
    }

    /**
     * Returns the stored record for bssid, or null when no row has that mac. If several rows
     * matched, only the first one would be returned.
     */
    public ExtendedWifiBean getNetworkWifiByBssid( final String bssid )
            throws SQLException
    {
        final AtomicReference<ExtendedWifiBean> result =
                new AtomicReference<ExtendedWifiBean>();

        StorageUtil.doWithDatabase(
                mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
                {
                    @Override
                    public void doWith( SQLiteDatabase db )
                    {
                        Cursor c = db.query( "wifi", null,
                                "mac = ?", new String[]{ bssid }, null, null,
                                null );

                        try
                        {
                            // An empty result leaves null in the holder, which callers such as the
                            // merge logic treat as a network that is not stored yet.
                            if( !c.moveToNext() )
                            {
                                result.set( null );
                            }
                            else
                            {
                                result.set(
                                        extractExtendedWifiBeanFromCursor( c ) );
                            }
                        }
                        finally
                        {
                            c.close();
                        }
                    }
                } );

        return result.get();
    }

    /**
     * Returns the stored password only for networks whose status is one of the three accepted by
     * isThisNetworkZonaGratis. The result is null when bssid is null, when no such row exists, or
     * when the stored password is null.
     */
    public String getPassword( final String bssid ) throws SQLException
    {
        final AtomicReference<String> result =
                new AtomicReference<String>();

        // A null bssid returns null without touching the database.
        if( bssid == null )
        {
            result.set( null );
        }
        else
        {
            StorageUtil.doWithDatabase(
                    mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
                    {
                        @Override
                        public void doWith( SQLiteDatabase db )
                        {
                            // Only the password column is selected, and the filter matches the
                            // status set used by isThisNetworkZonaGratis.
                            Cursor c = db.query( "wifi",
                                    new String[]{ "password" },
                                    "mac = ? AND (status = ? OR status = ? OR status = ?)",
                                    new String[]{ bssid, Status.HAS_ACCESS_DEPRECATED.name(),
                                            Status.SHARED_ALL.name(), Status.SHARED_IS_FRIEND.name() },
                                    null, null, null );

                            try
                            {
                                if( !c.moveToNext() )
                                {
                                    result.set( null );
                                }
                                else
                                {
                                    result.set( c.getString(
                                            c.getColumnIndex( "password" ) ) );
                                }
                            }
                            finally
                            {
                                c.close();
                            }
                        }
                    } );
        }

        return result.get();
    }

}
