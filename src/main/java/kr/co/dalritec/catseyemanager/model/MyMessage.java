package kr.co.dalritec.catseyemanager.model;

public class MyMessage extends MediaEntry {
    public String contents;
    public String readCount;

    public MyMessage(long mid, int userId, MessageType messageType, String contents, int uts, String readCount) {
        // Unlike OtherMessage, an own message carries no profile image or nickname.
        super(ChatItemType.MY_MESSAGE, mid, userId, messageType, uts);
        this.contents = contents;
        this.readCount = readCount;
    }
}
