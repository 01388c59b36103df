/*
 * Camera event codes with fixed integer values. fromValue turns an integer back into a constant by
 * scanning every constant in order and returns NONE when nothing matches. The values skip 30
 * through 37, so fromValue(35) returns NONE, just as fromValue(-1) does.
 */
package kr.co.dalritec.catseyemanager.model;

public enum CameraEvent {
    NONE(-1),
    ATTACH(0),
    DETACH(1),
    RTS_TRYING(2),
    RTS_CONNECTED(3),
    RTS_DISCONNECTED(4),
    RTS_CONNECT_FAILED(5),
    RTS_SET_VINIT(6),
    RTS_SET_VFRAME(7),
    RTS_SET_AINIT(8),
    RTS_SET_AFRAME(9),
    JPG_SET(10),
    BLE_SET(11),
    PTS_TRYING(12),
    PTS_CONNECTED(13),
    PTS_DISCONNECTED(14),
    PTS_CONNECT_FAILED(15),
    PTS_SET_VINIT(16),
    PTS_SET_VFRAME(17),
    PTS_SET_AINIT(18),
    PTS_SET_AFRAME(19),
    PTS_SET_TIMELIST(20),
    PTS_SET_EOF(21),
    PTS_NO_SUPPORT(22),
    PTS_SET_TIME_SYNC(23),
    PTS_SET_PREVIEW_JPG(24),
    RTS_ALREADY_START(25),
    RTS_ALREADY_STOP(26),
    PTS_ALREADY_START(27),
    PTS_ALREADY_STOP(28),
    PTS_SET_OLDEST_TIMESTAMP(29),
    /**
     * Values jump from 29 to 38 here; 30 through 37 have no constant.
     */
    PUSH_START(38),
    PUSH_STOP(39),
    PUSH_ALARM(40),
    RTS_QUICK_SAVE_START(41),
    RTS_QUICK_SAVE_STOP(42),
    RTS_QUICK_SAVE_FAIL(43),
    RTS_UDP_TIMEOUT(44),
    RTS_RELAY_TIMEOUT(45),
    RTS_AUDIO_OUTPUT_START(46),
    RTS_AUDIO_OUTPUT_STOP(47),
    RTS_AUDIO_OUTPUT_FAILED(48);
    private final int value;
    private CameraEvent(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    /**
     * Unknown values and -1 both give NONE, so the caller cannot tell an unmapped code from an
     * explicit NONE.
     */
    public static CameraEvent fromValue(int value){
        for(CameraEvent s : CameraEvent.values()){
            if(s.getValue() == value){
                return s;
            }
        }
        return NONE;
    }
}
