package kr.co.dalritec.catseyemanager.model;

/**
 * Plain holder for one media item's source, timestamp, size, payload type and flags. Nothing is
 * validated.
 */
public class MediaEntry {
    public MessageType payload;
    public ChatItemType source;
    public long timestamp;
    public int size;
    public int flags;

    public MediaEntry(ChatItemType source, long timestamp, int size, MessageType payload, int flags) {
        this.source = source;
        this.timestamp = timestamp;
        this.size = size;
        this.payload = payload;
        this.flags = flags;
    }
}
