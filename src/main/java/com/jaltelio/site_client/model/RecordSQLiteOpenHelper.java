/*
 * Opens the site_history.db SQLite database at version 1 and creates its records table the first
 * time.
 */
package com.jaltelio.site_client.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordSQLiteOpenHelper extends SQLiteOpenHelper{

    private static final  int DB_VERSION = 1;
    private static final String DB_NAME = "site_history.db";

    public RecordSQLiteOpenHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){

        // _id is AUTOINCREMENT, so a re-added row gets a larger id than any row before it.
        db.execSQL("CREATE TABLE IF NOT EXISTS records (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,content TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }

}
