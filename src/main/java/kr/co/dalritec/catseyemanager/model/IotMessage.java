/*
 * Holds one chat list entry whose item type is fixed to IoT. It carries a profile image resource,
 * a nickname, text, and a read count stored as a string.
 */
package kr.co.dalritec.catseyemanager.model;

public class IotMessage extends MediaEntry{
    public int profileResId;
    public String nickname;
    public String contents;
    public String readCount;

    public IotMessage(long mid, int userId, MessageType messageType, int profileResId, String nickname, String contents, int uts, String readCount) {
        super(ChatItemType.IoT, mid, userId, messageType, uts);
        this.profileResId = profileResId;
        this.nickname = nickname;
        this.contents = contents;
        this.readCount = readCount;
    }
}
