package kr.co.dalritec.catseyemanager.model;

public class DateDividerMessage extends MediaEntry {
    public DateDividerMessage(long uid, int uts) {
        // The uid goes where other entries pass a message id; unread count 0, type NONE.
        super(ChatItemType.DATE_DIVISION, uid, 0, MessageType.NONE, uts);
    }
}
