/*
 * Callback run against an SQLiteDatabase by the StorageUtil helpers; it may throw SQLException.
 */
package net.miridor.miridorCheckin.io.storage;

import android.database.sqlite.SQLiteDatabase;

public interface DoWithDatabase{
	public void doWith(SQLiteDatabase db) throws SQLException;
}
