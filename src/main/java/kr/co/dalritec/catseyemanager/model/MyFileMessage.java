package kr.co.dalritec.catseyemanager.model;

import android.graphics.drawable.Drawable;

public class MyFileMessage extends MediaEntry {
    public String fileName;
    public Drawable thumbnail;
    public String filePath;

    public MyFileMessage(long mid, int unreadCount, MessageType messageType, String fileName, int uts, String filePath) {
        super(ChatItemType.MY_FILE, mid, unreadCount, messageType, uts);
        this.fileName = fileName;
        // The thumbnail starts null and is filled in later; filePath is kept as given.
        this.thumbnail = null;
        this.filePath = filePath;
    }
}
