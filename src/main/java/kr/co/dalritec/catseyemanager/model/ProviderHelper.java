/*
 * Static helpers that reach chat storage through the app's ContentResolver, using URIs built by
 * ChatContentUris. The read helpers turn cursor rows with the same columns as ChatDatabase back
 * into event or file objects. The write helpers pack a message, a message bundle or raw file bytes
 * into ContentValues for insert. Messages come back with their MID converted back from the
 * inverted stored form.
 */
package kr.co.dalritec.catseyemanager.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.utils.PacketParser;

public class ProviderHelper {
    /**
     * Returns null for a null context, and an empty map when the provider returns no cursor.
     * Otherwise the result holds one entry per row.
     */
    public static HashMap<Integer, PacketParser.EventLog> queryMessages(Context context, int gid, long lastMid, int limit) {
        HashMap<Integer, PacketParser.EventLog> messages = new HashMap<>();

        if (null == context) {
            return null;
        }

        String limitStr = "" + limit;
        String midStr = "" + lastMid;
        // There is no selection string. The provider receives lastMid and limit, in that order, as
        // bare selection arguments.
        String[] selectionArgs = { midStr, limitStr };
        Cursor cursor = context.getContentResolver().query(ChatContentUris.selectChattingUri(gid), null, null, selectionArgs, null);

        if (null == cursor) {
            return messages;
        }

        // 메시지 처리
        int i = 0;
        while (cursor.moveToNext()) {
            // Converts the stored inverted MID back to the message id, the reverse of
            // ChatDatabase's Long.MAX_VALUE - mid.
            long mid = (Long.MAX_VALUE - cursor.getLong(cursor.getColumnIndex("MID")));
            int uid = cursor.getInt(cursor.getColumnIndex("UID"));
            String nick = cursor.getString(cursor.getColumnIndex("NICK"));
            int readCount = cursor.getInt(cursor.getColumnIndex("READ_COUNT"));
            int messageType = cursor.getInt(cursor.getColumnIndex("MESSAGE_TYPE"));
            String contents = cursor.getString(cursor.getColumnIndex("CONTENTS"));
            int uts = cursor.getInt(cursor.getColumnIndex("UTS"));

            PacketParser.EventLog message = new PacketParser.EventLog();
            message.mid = mid;
            message.uid = uid;
            message.nick = nick;
            message.readCount = readCount;
            message.type = messageType;
            message.contents = contents;
            message.uts = uts;

            // Keys are row positions counted from 0 in cursor order, so the third row gets key 2.
            messages.put(i++, message);
        }

        cursor.close();

        return messages;
    }

    /**
     * Reads only the first matching row. Returns null when there is no cursor or no row.
     */
    public static CameraInfo queryFile(Context context, int gid, int fid) {
        String fidStr = "" + fid;
        String[] selectionArgs = { fidStr };
        Cursor cursor = context.getContentResolver().query(ChatContentUris.selectFileMessageUri(gid), null, null, selectionArgs, null);

        if (null == cursor) {
            return null;
        }

        CameraInfo fileMessage = null;
        if (cursor.moveToNext()) {
            fileMessage = new CameraInfo(
                    cursor.getInt(cursor.getColumnIndex("FID")),
                    cursor.getInt(cursor.getColumnIndex("GID")),
                    MediaType.fromCode(cursor.getInt(cursor.getColumnIndex("SUBTYPE"))),
                    cursor.getString(cursor.getColumnIndex("MD5")),
                    cursor.getString(cursor.getColumnIndex("PATH"))
            );
        }
        cursor.close();

        if (null != fileMessage) {
            // Casts the context itself to GlobalApplication, so callers must pass the application
            // object and not an activity. The bytes are loaded by the MD5 stored in the row.
            fileMessage.data = ((GlobalApplication) context).fileRead(fileMessage.md5);
        }

        return fileMessage;
    }

    /**
     * The provider returns a URI whose last path segment must be an integer, and that integer is
     * returned. A segment that is not a number throws NumberFormatException.
     */
    public static int insertMessageList(Context context, String messageList) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("messageList", messageList);
        Uri uri = resolver.insert(ChatContentUris.insertChattingMessageBundleUri(), values);
        // If assertions are disabled, a null uri passes this check and fails at
        // getLastPathSegment.
        assert uri != null;
        return Integer.parseInt(uri.getLastPathSegment());
    }

    public static void insertMessage(Context context, PacketParser.ExtendedEvent message) {
        // The URI is chosen by the message's group id, and the values come from toContentValues.
        context.getContentResolver().insert(ChatContentUris.insertChattingMessageUri(message.groupId), ProviderHelper.toContentValues(message));
    }

    /**
     * Sends the raw bytes under "pBuffer" and no MD5. This differs from ChatDatabase.insertFile,
     * which computes and stores the digest itself.
     */
    public static void insertFile(Context context, long fid, int gid, MediaType subType, byte[] buffer, String path) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("FID", fid);
        values.put("GID", gid);
        values.put("SUBTYPE", subType.getCode());
        values.put("pBuffer", buffer);
        values.put("PATH", path);
        resolver.insert(ChatContentUris.insertQuickViewImageUri(), values);
    }

    public static int deleteAllMessages(Context context) {
        Uri uri = ChatContentUris.deleteAllTableUri(0);
        // Returns the row count the provider reports for the delete.
        return context.getContentResolver().delete(uri, null, null);
    }

    public static ContentValues toContentValues(PacketParser.ExtendedEvent message) {
        ContentValues ret = new ContentValues();
        // MID is put in without inversion, the form ChatDatabase.insertMessage(ContentValues)
        // expects before it inverts the value.
        ret.put("MID", message.mid);
        ret.put("UID", message.uid);
        ret.put("NICK", message.nick);
        ret.put("READ_COUNT", message.readCount);
        ret.put("MESSAGE_TYPE", message.type);
        ret.put("CONTENTS", message.contents);
        ret.put("UTS", message.uts);
        return ret;
    }
}
