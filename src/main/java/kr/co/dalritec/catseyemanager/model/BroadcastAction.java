/*
 * Broadcast action codes, each paired with an integer that getValue returns. No constant has the
 * value 7. There is no lookup from an integer back to a constant.
 */
package kr.co.dalritec.catseyemanager.model;

public enum BroadcastAction {
    NONE(-1),
    BROADCAST_ATTACH(0),
    BROADCAST_CONTROL(1),
    BROADCAST_DETACH(2),
    BROADCAST_VIEWER_ATTACH(3),
    BROADCAST_VIEWER_CONTROL(4),
    BROADCAST_VIEWER_DETACH(5),
    BROADCAST_PUSH_MESSAGE(6),
    BROADCAST_CHANGED_IS_NOTIFICATION(8),
    BROADCAST_CHANGED_NOTIFICATION_SOUND(9),
    BROADCAST_CHANGED_NOTIFICATION_VIBRATE(10),
    BROADCAST_CHANGED_NOTIFICATION_ALARM_ALWAYS(11);
    private final int value;

    private BroadcastAction(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }
}
