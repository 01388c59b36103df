/*
 * Defines eleven event types with integer codes 0 to 10; fromCode scans them for a matching code
 * and returns NORMAL for any other value, such as 42, so it never returns null.
 */
package kr.co.dalritec.catseyemanager.recordingbar;

// Event types
public enum EventType {
    NORMAL(0),
    MOTION(1),
    UNKNOWN1(2),
    UNKNOWN2(3),
    UNKNOWN3(4),
    UNKNOWN4(5),
    UNKNOWN5(6),
    UNKNOWN6(7),
    UNKNOWN7(8),
    UNKNOWN8(9),
    UNKNOWN9(10);

    private final int code;
    EventType(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }

    public static EventType fromCode(int code) {
        for (EventType type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return NORMAL;
    }
}
