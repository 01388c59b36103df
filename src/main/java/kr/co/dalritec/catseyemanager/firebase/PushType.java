/*
 * Push types keyed by the numeric "type" field of data messages; fromCode returns UNDEFINED for
 * any unknown code instead of throwing.
 */
package kr.co.dalritec.catseyemanager.firebase;

public enum PushType {
    UNDEFINED(-1),
    CHATTING(0),
    GROUP_DETAIL(1),
    INVITED_GROUP(2),
    KICKED(3);

    private final int code;

    private PushType(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
    /**
     * Linear scan over the constants: fromCode(3) returns KICKED, fromCode(7) returns UNDEFINED.
     */
    public static PushType fromCode(int code){
        for (PushType s : PushType.values()) {
            if (s.getCode() == code){
                return s;
            }
        }
        return UNDEFINED;
    }
}
