/*
 * Numbers each kind of chat list item, and fromCode maps a number back to its constant by scanning
 * every value. Unknown numbers, including 0, map to NONE.
 */
package kr.co.dalritec.catseyemanager.model;

public enum ChatItemType {
    NONE(-1),
    OTHER_MESSAGE(1),
    MY_MESSAGE(2),
    OTHER_FILE(3),
    MY_FILE(4),
    IoT(5),
    NOTICE(6),
    DATE_DIVISION(7);

    private final int _value;

    ChatItemType(int value) {
        _value = value;
    }

    public int getCode() {
        return _value;
    }

    public static ChatItemType fromCode(int value) {
        for (ChatItemType itemType : ChatItemType.values()) {
            if (itemType.getCode() == value) {
                return itemType;
            }
        }

        return ChatItemType.NONE;
    }
}
