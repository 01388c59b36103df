package kr.co.dalritec.catseyemanager.model;

public class NoticeMessage extends MediaEntry {
    public int userId;
    public String nickname;
    public String contents;
    public String sentAt;

    public NoticeMessage(long mid, int unreadCount, MessageType messageType, int userId, String nickname, String contents, int uts, String sentAt) {
        // Item type is always NOTICE; the messageType argument is stored separately and can
        // differ.
        super(ChatItemType.NOTICE, mid, unreadCount, messageType, uts);
        this.userId = userId;
        this.nickname = nickname;
        this.contents = contents;
        this.sentAt = sentAt;
    }
}
