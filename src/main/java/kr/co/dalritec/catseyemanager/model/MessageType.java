/*
 * Maps integer message type codes to enum values and back. fromCode scans every value and returns
 * NONE for any unknown code, the same result as -1.
 */
package kr.co.dalritec.catseyemanager.model;

public enum MessageType {
    NONE(-1),
    Person(0),
    IoT(1),
    Notice(2),
    File(3);

    private final int code;
    MessageType(int code) { this.code = code; }

    public int getCode() { return code; }

    public static MessageType fromCode(int typeCode) {
        for ( MessageType messageType : MessageType.values() ) {
            if ( messageType.getCode() == typeCode ) return messageType;
        }
        return MessageType.NONE;
    }
}
