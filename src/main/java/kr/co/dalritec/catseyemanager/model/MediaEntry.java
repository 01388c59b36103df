package kr.co.dalritec.catseyemanager.model;

/**
 * Plain holder for one chat item's type, message id, sender id, message type and uts. Nothing is
 * validated.
 */
public class MediaEntry {
    public MessageType messageType;
    public ChatItemType itemType;
    public long mid;
    public int userId;
    public int uts;

    public MediaEntry(ChatItemType itemType, long mid, int userId, MessageType messageType, int uts) {
        this.itemType = itemType;
        this.mid = mid;
        this.userId = userId;
        this.messageType = messageType;
        this.uts = uts;
    }
}
