package kr.co.dalritec.catseyemanager.model;

public class OtherMessage extends MediaEntry {
    public int profileResId;
    public String nickname;
    public String contents;
    public String readCount;

    public OtherMessage(long mid, int userId, MessageType messageType, int profileResId, String nickname, String contents, int uts, String readCount) {
        // Item type is always OTHER_MESSAGE; readCount is the read count as text, shown as
        // given.
        super(ChatItemType.OTHER_MESSAGE, mid, userId, messageType, uts);
        this.profileResId = profileResId;
        this.nickname = nickname;
        this.contents = contents;
        this.readCount = readCount;
    }
}
