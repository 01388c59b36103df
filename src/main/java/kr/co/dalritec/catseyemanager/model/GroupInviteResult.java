/*
 * Turns an invite result code into a constant. 0 means success and 1 through 5 are failure
 * reasons, while fromCode maps any other number to NONE.
 */
package kr.co.dalritec.catseyemanager.model;

public enum GroupInviteResult {
    NONE (-1),
    GROUP_INVITE_SUCCESSED (0),
    GROUP_NOT_EXIST (1),
    GROUP_INVITE_NO_PERMISSION (2),
    USER_NOT_EXIST (3),
    USER_ALREADY_INVITED (4),
    USER_ALREADY_EXIST (5);

    private final int _value;

    GroupInviteResult (int value) {
        _value = value;
    }

    public int getCode() {
        return _value;
    }

    public static GroupInviteResult fromCode(int value) {
        for (GroupInviteResult inviteResult : GroupInviteResult.values()) {
            if (inviteResult.getCode() == value) {
                return inviteResult;
            }
        }

        return GroupInviteResult.NONE;
    }
}
