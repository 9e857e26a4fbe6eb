/*
 * Opens the SQLite database "feedback" at version 1. When the database is first created, it makes
 * two tables, crash and log, with the same columns: an integer primary key, an integer time and a
 * text info. Feedbacks uses the public name constants to query and write the crash table.
 */
package com.dalladex.feedback;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FeedbackOpenHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "feedback";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_LOG = "log";
    public static final String TABLE_CRASH = "crash";
    /**
     * As an INTEGER PRIMARY KEY this column is the rowid, so SQLite gives a new row one more than
     * the largest existing id; trim and dump in Feedbacks order rows by it.
     */
    public static final String COLUMN_ID = "_ID";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_INFORMATION = "info";

    private static final String CREATE_TABLE_CRASH = "CREATE TABLE crash (_ID INTEGER PRIMARY KEY, time INTEGER, info TEXT);";

    private static final String CREATE_TABLE_LOG = "CREATE TABLE log (_ID INTEGER PRIMARY KEY, time INTEGER, info TEXT);";

    public FeedbackOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CRASH);
        db.execSQL(CREATE_TABLE_LOG);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
