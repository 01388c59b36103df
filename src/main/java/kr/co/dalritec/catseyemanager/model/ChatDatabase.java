/*
 * Keeps a chat group's messages and file records in a SQLite database of their own, opened through
 * ChatDatabaseHelper. The file name is built from a table prefix and the group id. Each operation
 * fetches a writable or readable database from the helper and stores it in the shared database
 * field, which close and the transaction methods then use. Message ids are stored inverted, as
 * Long.MAX_VALUE minus the id, both when messages are inserted and when queries set their bounds.
 */
package kr.co.dalritec.catseyemanager.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.utils.PacketParser;

public class ChatDatabase {
    Context context;
    public String messageTableName;
    public String fileTableName;
    GlobalApplication app;
    /**
     * Reassigned by every operation, so close and markTransactionSuccessful act on whichever
     * database was obtained last. Calling either one before any other operation finds this field
     * null.
     */
    SQLiteDatabase database;
    ChatDatabaseHelper helper;

    public ChatDatabase(Context ctx, String tablePrefix, int gid) {
        this.context = ctx;
        app = (GlobalApplication) context.getApplicationContext();
        // With prefix "chat" and gid 7 this gives table "chat_7", file table "chat_7_File" and
        // database file "chat_7.db". The number is formatted with the app's locale.
        messageTableName = String.format(app.getLocale(), "%s_%d", tablePrefix, gid);
        fileTableName = messageTableName + "_File";
        helper = new ChatDatabaseHelper(this.context, messageTableName + ".db", null, 1, messageTableName);
    }

    public void clearTables() {
        database = helper.getWritableDatabase();
        String sql = "DELETE FROM " + messageTableName;
        database.execSQL(sql);
        sql = "DELETE FROM " + fileTableName;
        database.execSQL(sql);
    }

    public  void close() {
        database.close();
    }

    public void beginTransaction()
    {
        database = helper.getWritableDatabase();
        database.beginTransaction();
    }
    public void markTransactionSuccessful() {database.setTransactionSuccessful();}
    /**
     * An IllegalStateException, for example when no transaction is open, is printed and swallowed
     * instead of being passed to the caller.
     */
    public void endTransaction()
    {
        try {
            database.endTransaction();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

      /**
       * Changes the caller's ContentValues in place. "MID" must hold a Long and is replaced by its
       * inverted form, so passing the same values twice would invert it back.
       */
      public void insertMessage(ContentValues values) {
        database = helper.getWritableDatabase();
        values.put("MID", Long.MAX_VALUE - (long) values.get("MID"));
        database.insert(messageTableName, null, values);
    }

    public void insertMessage(PacketParser.EventLog message) {
        insertMessage(message.mid, message.uid, message.nick, message.readCount, message.type, message.contents, message.uts);
    }

    /**
     * Message 100 is stored with MID Long.MAX_VALUE - 100. This is the form queryMessagesBefore
     * and ProviderHelper expect to find.
     */
    public void insertMessage(long mid, int uid, String nick, int readCount, int type, String message, int uts) {
        database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("MID", Long.MAX_VALUE - mid);
        values.put("UID", uid);
        values.put("NICK", nick);
        values.put("READ_COUNT", readCount);
        values.put("MESSAGE_TYPE", type);
        values.put("CONTENTS", message);
        values.put("UTS", uts);
        database.insert(messageTableName, null, values);
    }

    /**
     * The file bytes are not kept in the row. The row stores the MD5 string, and the app writes
     * the bytes under that digest after the insert.
     */
    public void insertFile(long fid, int gid, MediaType subType, byte[] buffer, String path) {
        database = helper.getWritableDatabase();
        String md5String = app.digestMD5(buffer);
        ContentValues values = new ContentValues();
        values.put("FID", fid);
        values.put("GID", gid);
        values.put("SUBTYPE", subType.getCode());
        values.put("MD5", md5String);
        values.put("PATH", path);
        database.insert(fileTableName, null, values);
        app.fileWrite(md5String, buffer);
    }

    public Cursor queryFilesByFid(int fid) {
        // fid is an int, so it is joined directly into the SQL text.
        String sql = "SELECT * FROM " + fileTableName + " WHERE FID = " + fid;
        database = helper.getReadableDatabase();
        return database.rawQuery(sql, null);
    }

    /**
     * Stored MID > MAX - midLimit means original mid < midLimit, e.g. midLimit 100 returns ids
     * below 100. limit is a row count: "LIMIT 0, n" returns at most n rows.
     */
    public Cursor queryMessagesBefore(long midLimit, int limit) {
        String sql = "SELECT * FROM " + messageTableName + " WHERE MID > " + (Long.MAX_VALUE - midLimit) + " LIMIT 0, " + limit;
        database = helper.getReadableDatabase();
        return database.rawQuery(sql, null);
    }
}
