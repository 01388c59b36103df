/*
 * ContentProvider that keeps one ChatDatabase per group id, creates each one on first use with the
 * login id from AppPreferences, and routes work by the URI's last path segment. It handles message
 * and file queries, message and image inserts, and table clearing. Access is serialized by the
 * dbInUse flag guarded by the static dbLock. Each operation calls acquireDatabase, which blocks
 * until the flag is free and takes it, and must later call releaseDatabase. For query,
 * single-message insert and delete, the first path segment holds the group id. update and getType
 * do nothing.
 */
package kr.co.dalritec.catseyemanager.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;

import kr.co.dalritec.catseyemanager.utils.Logger;
import kr.co.dalritec.catseyemanager.utils.PacketParser;
import kr.co.dalritec.catseyemanager.utils.PacketParser.EventList;
import kr.co.dalritec.catseyemanager.utils.PacketParser.EventLog;

public class ChattingDBProvider extends ContentProvider {

    /**
     * Maps a group id to its open database. A null value left by a single-group clear makes
     * acquireDatabase create a fresh ChatDatabase for that group.
     */
    HashMap<Integer, ChatDatabase> databases;
    AppPreferences preferences;
    /**
     * Shared between operations and overwritten by each acquire, so it always refers to the
     * database of the most recent call.
     */
    ChatDatabase currentDb;

    private static final Object dbLock = new Object();

    /**
     * True while some operation holds the databases. It is set only inside acquireDatabase's
     * helper thread and cleared only by releaseDatabase.
     */
    boolean dbInUse = false;

    public ChattingDBProvider() {
        databases = new HashMap<>();
    }

    @Override
    public boolean onCreate() {
        preferences = new AppPreferences(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor retCursor=null;
        // Path segment 0 must be a numeric group id, otherwise NumberFormatException escapes. For
        // example, a path of /12/SelectChattingDB selects group 12 and the message query.
        int rawGroupId = Integer.parseInt(uri.getPathSegments().get(0));

        currentDb = acquireDatabase(rawGroupId);
        try {
            switch(uri.getLastPathSegment()){
                case "SelectFileMessage":
                    // For SelectFileMessage, selectionArgs[0] holds the file id.
                    int fid = Integer.parseInt(selectionArgs[0]);
                    retCursor = currentDb.queryFilesByFid(fid);
                    break;
                case "SelectChattingDB":
                    // SelectChattingDB expects selectionArgs as [mid, limit].
                    long mid = Long.parseLong(selectionArgs[0]);
                    int limit = Integer.parseInt(selectionArgs[1]);
                    retCursor = currentDb.queryMessagesBefore(mid, limit);
                    break;
                default:
                    Logger.logDebug("ChattingDBProvider : not match, uri"  + uri.toString());
                    break;
            }
        } finally {
            // The flag is released before the cursor is returned, so the caller reads the cursor
            // without holding it. For an unmatched segment the result is null.
            releaseDatabase();
        }
        return retCursor;
    }


    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> segments = uri.getPathSegments();

        switch(uri.getLastPathSegment()){
            case "InsertQuickViewImage":
            {
                // InsertQuickViewImage takes its group from the "GID" value, not the path. A
                // missing integer key makes unboxing throw NullPointerException. Its break leads
                // to the shared release below.
                int fid = values.getAsInteger("FID");
                int gid = values.getAsInteger("GID");
                MediaType subtype = MediaType.fromCode(values.getAsInteger("SUBTYPE"));
                byte[] image = values.getAsByteArray("pBuffer");
                String path = values.getAsString("PATH");

                currentDb = acquireDatabase(gid);
                currentDb.insertFile(fid, gid, subtype, image, path);
                break;
            }
            case "InsertChattingMessage":
            {
                int GID = Integer.parseInt(segments.get(0));
                currentDb = acquireDatabase(GID);
                currentDb.insertMessage(values);
                releaseDatabase();
                // For example, group 12 yields ChatContentUris.BASE_URI with "12" appended.
                return Uri.withAppendedPath(ChatContentUris.BASE_URI, GID + "");
            }
            case "InsertChattingMessageBundle":
            {
                String bundled = values.getAsString("messageList");
                EventList eventList = PacketParser.parseEventList(bundled);
                // An unparsable bundle breaks out before any database is acquired and reaches the
                // shared exit below.
                if(eventList == null)
                    break;

                currentDb = acquireDatabase(eventList.id);
                try {
                    int sz = eventList.events.size();
                    // An empty event list skips the transaction but still returns the group URI.
                    if(sz != 0) {
                        currentDb.beginTransaction();
                        try {
                            for (int i = 0; i < sz; i++) {
                                EventLog eventLog = eventList.events.get(i);
                                currentDb.insertMessage(eventLog);
                            }
                            // Marked successful only after every event is inserted. An
                            // IllegalStateException from any insert is caught and logged, so
                            // endTransaction runs without the success mark.
                            currentDb.markTransactionSuccessful();
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        } finally {
                            currentDb.endTransaction();
                        }
                    }
                } finally {
                    releaseDatabase();
                }
                return Uri.withAppendedPath(ChatContentUris.BASE_URI, eventList.id + "");
            }
        }
        // Shared exit for InsertQuickViewImage, an unparsable bundle and unknown segments; all
        // three return null.
        releaseDatabase();
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int groupId = Integer.parseInt(uri.getPathSegments().get(0));

        switch(uri.getLastPathSegment()){
            case "RequestCodeDeleteAllTable":
                // A group id above 0 clears that one group. Zero or a negative id clears every
                // group in the map.
                if(groupId > 0) {
                    currentDb = acquireDatabase(groupId);
                    currentDb.clearTables();
                    currentDb.close();
                    // Leaves a null entry, so the next acquire for this group opens a new
                    // ChatDatabase.
                    databases.put(groupId, null);
                    releaseDatabase();
                }else{
                    // Entries left null by an earlier single-group clear are reopened by
                    // acquireDatabase just to be cleared. Replacing an existing key's value is not
                    // a structural change, so iterating keySet continues normally.
                    for(int gid : databases.keySet()) {
                        ChatDatabase db = acquireDatabase(gid);
                        db.clearTables();
                        db.close();
                        releaseDatabase();
                    }
                    databases.clear();
                }
                break;
            default:
                // Returns -1 for any other segment; 0 above only means success and is not a row
                // count.
                return -1;
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Starts a helper thread that polls the flag every 10 ms until it can take it, and the caller
     * joins that thread, so this call blocks until the flag is held. Only then does it look up the
     * group's database, or create and store one. Each call must be paired with releaseDatabase;
     * otherwise every later caller waits forever.
     */
    public ChatDatabase acquireDatabase(int gid){

        // Wait until no other caller holds the database
        Thread wait = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        while (true) {
                            synchronized (dbLock) {
                                // Checked and taken in one step, so two callers never both pass.
                                if (!dbInUse) {
                                    dbInUse = true;
                                    return;
                                }
                            }
                            Thread.sleep(10, 0);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep is only logged and polling restarts, so
                        // the helper never gives up without taking the flag.
                        e.printStackTrace();
                    }
                }
            }
        });

        wait.start();
        // The caller waits too until the flag is taken: going on without it would leave the
        // flag set by the helper thread with no one to release it.
        while (wait.isAlive()) {
            try {
                wait.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        ChatDatabase db = databases.get(gid);
        if(db == null) {
            // The database is keyed by the stored login id and the group id.
            db = new ChatDatabase(getContext(), preferences.getLoginId(), gid);
            databases.put(gid, db);
        }


        return db;
    }

    /**
     * Clears the flag unconditionally, whoever set it; the next waiting acquireDatabase can take
     * it within one 10 ms poll.
     */
    public void releaseDatabase(){
        synchronized (dbLock) {
            dbInUse = false;
        }
    }

}
