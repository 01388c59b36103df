package kr.co.dalritec.catseyemanager.model;

import android.graphics.drawable.AnimationDrawable;

public class OtherFileMessage extends MediaEntry {
    public int fileType;
    public String md5;
    public String thumbnailPath;
    public AnimationDrawable progressAnimation;
    public String filePath;


    public OtherFileMessage(long mid, int unreadCount, MessageType messageType, int fileType, String md5, String thumbnailPath, int uts, String filePath) {
        // Item type is always OTHER_FILE; thumbnailPath and filePath are kept apart, and
        // progressAnimation starts null.
        super(ChatItemType.OTHER_FILE, mid, unreadCount, messageType, uts);
        this.fileType = fileType;
        this.md5 = md5;
        this.thumbnailPath = thumbnailPath;
        this.progressAnimation = null;
        this.filePath = filePath;
    }
}
