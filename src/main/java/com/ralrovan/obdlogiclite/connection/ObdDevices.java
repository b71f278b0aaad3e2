/*
 * Reads every row of the devices table into a SparseArray keyed by row id. Each row's connection
 * type, name, description, address and port become an ObdDevice. The cursor and the database are
 * closed whether the read succeeds or fails.
 */
package com.ralrovan.obdlogiclite.connection;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.ralrovan.obdlogiclite.db.DBHelper;
import com.ralrovan.obdlogiclite.main.App;

//***********************************************************************************************
class ObdDevices
//***********************************************************************************************
{
	/**
	 * The saved adapters, keyed by their row id. A read error is logged and gives the rows read so
	 * far.
	 */
	static SparseArray<ObdDevice> getDevicesFromDb(Context context)
	{
		SparseArray<ObdDevice> devices = new SparseArray<>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = new DBHelper(context).getReadableDatabase();
			cursor = db.rawQuery("select id, connection, name, description, address, port from devices", null);
			while (cursor.moveToNext())
			{
				// Columns are read by position, so the select list order matters: column 0 is the
				// key and columns 1 to 5 go to the constructor in that order. A second row with
				// the same id would replace the first.
				devices.put(cursor.getInt(0), new ObdDevice(cursor.getInt(1), cursor.getString(2), cursor.getString(3),
				                                            cursor.getString(4), cursor.getInt(5)));
			}
		}
		catch (Exception e)
		{
			App.e(e);
		}
		finally
		{
			// The cursor is closed before its database. Each one is still null only if opening it
			// failed, so an error in getReadableDatabase or rawQuery also reaches this point
			// safely.
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return devices;
	}
}
