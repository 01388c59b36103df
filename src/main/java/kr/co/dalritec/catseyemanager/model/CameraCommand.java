/*
 * Camera command codes with fixed integer values, read through getValue. The values are not
 * contiguous: 2, 17 and 18 have no constant. As a result, ordinal() does not track getValue() and
 * cannot stand in for it. Many operations come as a plain command plus _UDP and _RELAY variants.
 * This enum has no reverse lookup from an integer.
 */
package kr.co.dalritec.catseyemanager.model;

public enum CameraCommand {
    NONE(-1),
    RTS_ENABLE_VIDEO(0),
    RTS_ENABLE_AUDIO(1),
    RTS_PAUSE(3),
    RTS_RESUME(4),
    RTS_START(5),
    RTS_STOP(6),
    RTS_GET_STATUS(7),
    JPG_GET(8),
    PTS_SET_TIME(9),
    PTS_PAUSE(10),
    PTS_RESUME(11),
    PTS_START(12),
    PTS_STOP(13),
    PTS_GET_TIME_SYNC(14),
    PTS_GET_PREVIEW_JPG(15),
    PTS_GET_OLDEST_TIMESTAMP(16),
    /**
     * Values jump from 16 to 19 here.
     */
    PUSH_START(19),
    PUSH_STOP(20),
    RTS_QUCK_SAVE_START(21),
    RTS_QUCK_SAVE_STOP(22),
    RTS_LINK_IMDLC(23),
    RTS_UNLINK_IMDLC(24),
    RTS_START_UDP(25),
    RTS_STOP_UDP(26),
    RTS_START_RELAY(27),
    RTS_STOP_RELAY(28),
    RTS_PAUSE_UDP(29),
    RTS_RESUME_UDP(30),
    PTS_START_UDP(31),
    PTS_STOP_UDP(32),
    PTS_SET_TIME_UDP(33),
    PTS_GET_TIME_SYNC_UDP(34),
    PTS_GET_PREVIEW_JPG_UDP(35),
    PTS_GET_OLDEST_TIMESTAMP_UDP(36),
    PTS_PAUSE_UDP(37),
    RTS_PAUSE_RELAY(38),
    RTS_RESUME_RELAY(39),
    PTS_START_RELAY(40),
    PTS_STOP_RELAY(41),
    PTS_SET_TIME_RELAY(42),
    PTS_GET_TIME_SYNC_RELAY(43),
    PTS_GET_PREVIEW_JPG_RELAY(44),
    PTS_GET_OLDEST_TIMESTAMP_RELAY(45),
    PTS_PAUSE_RELAY(46),
    RTS_CONNECT(47),
    RTS_CONNECT_UDP(48),
    RTS_CONNECT_RELAY(49),
    RTS_AUDIO_OUTPUT_START(50),
    RTS_AUDIO_OUTPUT_STOP(51),
    RTS_AUDIO_OUTPUT_DATA(52);
    private final int value;
    private CameraCommand(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
