/*
 * Opens the app's SQLite database through SQLiteOpenHelper and defines the devices, codes and
 * vehicles tables, each keyed by an autoincrement id. Callers in this code open a writable
 * database for each use and close it themselves when done.
 */
package com.ralrovan.obdlogiclite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "ralrovan.db" and creates all three tables on first open. Any schema change needs
 * DATABASE_VERSION raised, or SQLiteOpenHelper never calls onUpgrade.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    /**
     * These are the values stored in devices.connection. The column default of 1 makes a row saved
     * without a connection a Wi-Fi device, and LoadDevices switches the icon only for 2.
     */
    public static final int CONNECTION_WIFI = 1;
    public static final int CONNECTION_BLUETOOTH = 2;


    public DBHelper(Context context) {
        super(context, "ralrovan.db", null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table if not exists devices (id integer primary key autoincrement, " +
                "connection integer default 1, name text, description text, address text, port integer)");
        database.execSQL("create table if not exists codes (id integer primary key autoincrement, " +
                "vendor integer default 0, language integer default 1, code text, name text, description text)");
        database.execSQL("create table if not exists vehicles (id integer primary key autoincrement, " +
                "vendor integer default 0, model text, name text, year int default 0, vin text, calid text, cvn text, protocol text)");
    }

    /**
     * Does nothing on a version change, so existing tables keep their old columns. onCreate runs
     * only when the database file is first created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

}
