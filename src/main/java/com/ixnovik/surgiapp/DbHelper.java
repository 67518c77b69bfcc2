/*
 * SQLiteOpenHelper calls onCreate when "ixnovik.db" does not exist yet, and onUpgrade when its
 * stored version is below DATABASE_VERSION. Both run on the first getWritableDatabase or
 * getReadableDatabase, not in the constructor. The one table holds procedure rows keyed by an
 * AUTOINCREMENT _ID that is separate from the server's procedure id.
 */
package com.ixnovik.surgiapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "ixnovik.db", the local copy of the procedures, creating the DbContract.ProcedureEntry
 * table on first use. DbProceduresManager deletes the whole file before each refill.
 */
public class DbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "ixnovik.db";
    /**
     * Raising this number makes the next open run onUpgrade, which drops and recreates the table
     * on existing installs.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Ids and CPT codes are kept as text, since they are read back with getString and CPT is
     * matched by prefix. The flags are 0 or 1.
     */
    private static final String SQL_CREATE_PROCEDURES =
            "CREATE TABLE " + DbContract.ProcedureEntry.TABLE_NAME + " (" +
                    DbContract.ProcedureEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DbContract.ProcedureEntry.COLUMN_NAME_PROCEDURE_ID + " TEXT, " +
                    DbContract.ProcedureEntry.COLUMN_NAME_NAME + " TEXT, " +
                    DbContract.ProcedureEntry.COLUMN_NAME_CPT + " TEXT, " +
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_ACTIVE + " INTEGER, " +
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_MASTER + " INTEGER, " +
                    DbContract.ProcedureEntry.COLUMN_NAME_IS_MINE + " INTEGER)";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_PROCEDURES);
    }

    /**
     * The table only caches what the server sends, so a new version simply starts it again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the drop succeed even when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.ProcedureEntry.TABLE_NAME);
        onCreate(db);
    }
}
