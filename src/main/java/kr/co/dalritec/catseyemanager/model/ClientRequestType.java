/*
 * Numbers the requests the client can issue. ATTACH and DETACH use -2 and -3, and the remaining
 * requests run without gaps from 0 to 48. fromCode finds a constant by a linear scan and returns
 * NONE for any number outside that set, such as 49.
 */
package kr.co.dalritec.catseyemanager.model;

public enum ClientRequestType {
    DETACH(-3),
    ATTACH(-2),
    NONE(-1),
    START(0),
    STOP(1),
    LOGIN_WITH_IDPW(2),
    LOGIN_WITH_SKEY(3),
    LOGIN_STATUS(4),
    LOGOUT(5),
    REGIST_RID(6),
    GROUP_ADD(7),
    GROUP_DEL(8),
    GROUP_MODIFY(9),
    GROUP_LIST(10),
    GROUP_DETAIL_INFO(11),
    CAM_ADD(12),
    CAM_DEL(13),
    CAM_MODIFY(14),
    BLE_ADD(15),
    BLE_DEL(16),
    BLE_MODIFY(17),
    GROUP_ALARM_STATUS(18),
    GROUP_ALARM_ENABLE(19),
    GROUP_ALARM_DISABLE(20),
    ETC_GET_CAMIP(21),
    MESSAGE_SEND(22),
    MESSAGE_RECV_ALL(23),
    ETC_GET_CAM_JPEG(24),
    MESSAGE_RECV_BUNDLE_FROM_FRONT(25),
    MESSAGE_RECV_BUNDLE_FROM_REAR(26),
    GET_FILE(27),
    UNREGIST_RID(28),
    MESSAGE_FILE_SEND(29),

    MESSAGE_REMAIN_COUNT(30),
    GROUP_MEMBER_LIST(31),
    GROUP_INVITE_LIST(32),
    GROUP_INVITE_REQUEST(33),
    GROUP_INVITE_ACCEPT(34),
    GROUP_INVITE_DENY(35),
    GROUP_SET_MAINCAM(36),
    GROUP_MEMBER_KICK(37),
    GROUP_MEMBER_PERM(38),
    PROTOCOL_VERSION(39),
    GROUP_CAM_INFO(40),
    GROUP_BLE_INFO(41),

    GROUP_ALARM_TOGGLE(42),
    GROUP_BLE_SET(43),

    GROUP_PERSONAL_ALARM(44),
    GROUP_LIST_EACH(45),

    GROUP_RTSP_ADD(46),
    GROUP_RTSP_DEL(47),
    GROUP_RTSP_MODIFY(48);


    private final int _value;

    ClientRequestType(int value) {
        _value = value;
    }

    public int getCode() {
        return _value;
    }

    public static ClientRequestType fromCode(int value) {
        for (ClientRequestType requestType : ClientRequestType.values()) {
            if (requestType.getCode() == value) {
                return requestType;
            }
        }

        return ClientRequestType.NONE;
    }
}
