package kr.co.dalritec.catseyemanager.model;

public class IotMessage extends MediaEntry{
    public int userId;
    public String nickname;
    public String contents;
    public String sentAt;

    public IotMessage(long mid, int unreadCount, MessageType messageType, int userId, String nickname, String contents, int uts, String sentAt) {
        // Item type is always IoT; the messageType argument is stored separately and can differ.
        super(ChatItemType.IoT, mid, unreadCount, messageType, uts);
        this.userId = userId;
        this.nickname = nickname;
        this.contents = contents;
        this.sentAt = sentAt;
    }
}
