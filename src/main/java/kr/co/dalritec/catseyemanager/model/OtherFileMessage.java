/*
 * Holds a file message from another user, with a profile image resource, nickname, text and read
 * count. Its thumbnail is an AnimationDrawable rather than the plain Drawable that MyFileMessage
 * uses, and the caller assigns it after construction.
 */
package kr.co.dalritec.catseyemanager.model;

import android.graphics.drawable.AnimationDrawable;

public class OtherFileMessage extends MediaEntry {
    public int profileResId;
    public String nickname;
    public String contents;
    public AnimationDrawable thumbnail;
    public String readCount;


    public OtherFileMessage(long mid, int userId, MessageType messageType, int profileResId, String nickname, String contents, int uts, String readCount) {
        // Item type is always OTHER_FILE; contents and readCount are kept apart, and
        // thumbnail starts null.
        super(ChatItemType.OTHER_FILE, mid, userId, messageType, uts);
        this.profileResId = profileResId;
        this.nickname = nickname;
        this.contents = contents;
        this.thumbnail = null;
        this.readCount = readCount;
    }
}
