/*
 * Maps server result codes to constants. 1 means success, 0 means unknown and negative numbers are
 * specific failures. Unrecognised codes also become UNKNOWN, so they cannot be told apart from an
 * actual code 0.
 */
package kr.co.dalritec.catseyemanager.model;

public enum ResultCode {
    SUCCESS (1),
    UNKNOWN (0),
    NO_LOGIN (-1),
    NO_GROUP (-2),
    NO_PERM (-3),
    INVALID_SERIAL_AUTH (-4),
    NO_OWNER (-5),
    ALREADY_EXIST (-6),
    LIMIT_REGIST_COUNT (-7);

    private final int _value;

    ResultCode (int value) {
        _value = value;
    }

    public int getCode() {
        return _value;
    }

    public static ResultCode from(int code) {
        for (ResultCode rc : ResultCode.values()) {
            if (rc.getCode() == code) {
                return rc;
            }
        }

        // default는 UNKNOWN
        return ResultCode.UNKNOWN;
    }
}
