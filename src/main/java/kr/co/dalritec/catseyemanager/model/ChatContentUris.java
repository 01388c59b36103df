/*
 * Builds the content URIs for the chat content provider under one authority. Operations scoped to
 * a group put the group id as a path segment before the operation name. For example, group 7's
 * chat select becomes BASE_URI/7/SelectChattingDB. The bundle insert and the quick-view image
 * insert carry no group.
 */
package kr.co.dalritec.catseyemanager.model;

import android.net.Uri;

public class ChatContentUris {
    public static final Uri BASE_URI = Uri.parse("content://kr.co.dalritec.database.cp");

    public static Uri selectChattingUri(int groupId) {
        // Concatenating with an empty string turns the id into its decimal text, so a negative id
        // gives a segment such as -1.
        return Uri.withAppendedPath(Uri.withAppendedPath(BASE_URI,""+groupId),"SelectChattingDB");
    }

    public static Uri selectFileMessageUri(int groupId) {
        return Uri.withAppendedPath(Uri.withAppendedPath(BASE_URI,""+groupId),"SelectFileMessage");
    }

    public static Uri insertChattingMessageBundleUri() {
        return Uri.withAppendedPath(BASE_URI,"InsertChattingMessageBundle");
    }

    public static Uri insertChattingMessageUri(int groupId) {
        return Uri.withAppendedPath(Uri.withAppendedPath(BASE_URI,""+groupId),"InsertChattingMessage");
    }

    public static Uri insertQuickViewImageUri() {
        return Uri.withAppendedPath(BASE_URI,"InsertQuickViewImage");
    }

    public static Uri deleteAllTableUri(int groupId) {
        return Uri.withAppendedPath(Uri.withAppendedPath(BASE_URI,""+groupId),"RequestCodeDeleteAllTable");
    }
}
