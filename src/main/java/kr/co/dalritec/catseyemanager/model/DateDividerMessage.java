/*
 * A chat list entry of type DATE_DIVISION that carries only an id and a timestamp.
 */
package kr.co.dalritec.catseyemanager.model;

public class DateDividerMessage extends MediaEntry {
    public DateDividerMessage(long mid, int uts) {
        // Sender id 0, type NONE.
        super(ChatItemType.DATE_DIVISION, mid, 0, MessageType.NONE, uts);
    }
}
