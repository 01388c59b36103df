package kr.co.dalritec.catseyemanager.model;

public class MyMessage extends MediaEntry {
    public String contents;
    public String nickname;

    public MyMessage(long mid, int unreadCount, MessageType messageType, String contents, int uts, String nickname) {
        // Unlike OtherMessage, an own message carries no userId or sentAt.
        super(ChatItemType.MY_MESSAGE, mid, unreadCount, messageType, uts);
        this.contents = contents;
        this.nickname = nickname;
    }
}
