/*
 * Opens a SQLite database that holds one chat message table and a companion file table named after
 * it with "_File" appended. Both tables are created together on first open. Any version change
 * drops both and recreates them, so stored messages and file records do not survive an upgrade.
 */
package kr.co.dalritec.catseyemanager.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.co.dalritec.catseyemanager.utils.Logger;

public class ChatDatabaseHelper extends SQLiteOpenHelper{

    /**
     * This name is concatenated directly into the SQL of both tables, so it must be a valid SQLite
     * table name on its own and with "_File" added.
     */
    String tableName;
    public ChatDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String tableName) {
        super(context, name, factory, version);
        this.tableName = tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.logError("Create " + this.tableName + " Table");
        Logger.logError("Create " + this.tableName +"_File Table");
        db.execSQL("create table " + this.tableName + " (MID integer primary key, UID integer, NICK text, READ_COUNT integer, MESSAGE_TYPE integer, CONTENTS text, UTS integer)");
        db.execSQL("create table " + this.tableName + "_File (FID integer primary key, GID integer, SUBTYPE integer, MD5 text, PATH text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + this.tableName);
        db.execSQL("drop table if exists " + this.tableName + "_File");
        onCreate(db);
    }
}
