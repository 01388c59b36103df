/*
 * Maps device codes to device kinds. CAMERA is 1, BUTTON and KEYPAD use 0x10 and 0x11, and DOOR
 * through GASLOCK use 0x20 to 0x24. from() returns UNDEFINED for any other code, such as 0x12.
 */
package kr.co.dalritec.catseyemanager.model;

public enum DeviceType {
    UNDEFINED(-1),
    CAMERA(1),
    BUTTON(0x10),
    KEYPAD(0x11),
    DOOR(0x20),
    READERBOX(0x21),
    PIR(0x22),
    SOCKET(0x23),
    GASLOCK(0x24);

    private final int _value;

    DeviceType (int value) {
        _value = value;
    }

    public int getCode() {
        return _value;
    }

    public static DeviceType from(int code) {
        for (DeviceType type : DeviceType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return DeviceType.UNDEFINED;
    }
}
