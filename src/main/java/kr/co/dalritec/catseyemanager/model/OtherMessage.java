package kr.co.dalritec.catseyemanager.model;

public class OtherMessage extends MediaEntry {
    public int userId;
    public String nickname;
    public String contents;
    public String sentAt;

    public OtherMessage(long mid, int unreadCount, MessageType messageType, int userId, String nickname, String contents, int uts, String sentAt) {
        // Item type is always OTHER_MESSAGE; sentAt is a preformatted string kept beside the
        // numeric uts.
        super(ChatItemType.OTHER_MESSAGE, mid, unreadCount, messageType, uts);
        this.userId = userId;
        this.nickname = nickname;
        this.contents = contents;
        this.sentAt = sentAt;
    }
}
