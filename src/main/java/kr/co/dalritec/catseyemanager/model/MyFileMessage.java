package kr.co.dalritec.catseyemanager.model;

import android.graphics.drawable.Drawable;

public class MyFileMessage extends MediaEntry {
    public String contents;
    public Drawable thumbnail;
    public String readCount;

    public MyFileMessage(long mid, int userId, MessageType messageType, String contents, int uts, String readCount) {
        super(ChatItemType.MY_FILE, mid, userId, messageType, uts);
        this.contents = contents;
        // The thumbnail starts null and is filled in later; readCount is kept as given.
        this.thumbnail = null;
        this.readCount = readCount;
    }
}
