/*
 * Numbers the events the server reports back to the client, and fromCode maps unknown numbers to
 * NONE. These numbers form a separate series from ClientRequestType: GROUP_ADD is 12 here but 7 as
 * a request. Codes must therefore be mapped by name and not passed from one enum to the other.
 */
package kr.co.dalritec.catseyemanager.model;

public enum ServerEventType {
    NONE(-1),

    ATTACH(0),
    DETACH(1),

    TRYING(2),
    CONNECTED(3),
    DISCONNECTED(4),
    CONNECT_FAILED(5),

    LOGIN_NO(6),
    LOGIN_SUCCEED(7),
    LOGIN_FAILED(8),
    LOGIN_STATUS(9),
    LOGOUT(10),

    REGIST_RID(11),

    GROUP_ADD(12),
    GROUP_DEL(13),
    GROUP_MODIFY(14),
    GROUP_LIST(15),
    GROUP_DETAIL_INFO(16),

    CAM_ADD(17),
    CAM_DEL(18),
    CAM_MODIFY(19),

    BLE_ADD(20),
    BLE_DEL(21),
    BLE_MODIFY(22),

    GROUP_GET_ALARM(23),
    GROUP_SET_ALARM(24),

    ETC_SET_CAMIP(25),

    MESSAGE_RECV_ALL(26),
    MESSAGE_RECV_BUNDLE_FROM_FRONT(27),
    MESSAGE_RECV_EACH(28),
    ETC_SET_CAM_JPEG(29),
    MESSAGE_RECV_BUNDLE_FROM_REAR(30),

    SET_FILE(31),

    UNREGIST_RID(32),

    MESSAGE_REMAIN_COUNT(33),

    GROUP_MEMBER_LIST(34),
    GROUP_INVITE_LIST(35),
    GROUP_INVITE_REQUEST(36),
    GROUP_INVITE_ACCEPT(37),
    GROUP_INVITE_DENY(38),
    GROUP_SET_MAINCAM(39),
    GROUP_MEMBER_KICK(40),
    GROUP_MEMBER_PERM(41),
    GROUP_CAM_INFO(42),
    GROUP_BLE_INFO(43),

    GROUP_MEMBER_LEAVE(44),
    GROUP_INVITE_MESSAGE(45),

    GROUP_BLE_SET(46),


    GROUP_PERSONAL_ALARM(47),
    GROUP_LIST_EACH(48),

    GROUP_RTSP_ADD(49),
    GROUP_RTSP_DEL(50),
    GROUP_RTSP_MODIFY(51);


    private final int _value;

    ServerEventType(int value) {
        _value= value;
    }

    public int getCode() {
        return _value;
    }

    public static ServerEventType fromCode(int value) {
        for (ServerEventType eventType : ServerEventType.values()) {
            if (eventType.getCode() == value) {
                return eventType;
            }
        }

        return ServerEventType.NONE;
    }
}
