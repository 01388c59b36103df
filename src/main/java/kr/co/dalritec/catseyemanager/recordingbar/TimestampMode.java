/*
 * Two timestamp modes: RTS with code 0 and PTS with code 1.
 */
package kr.co.dalritec.catseyemanager.recordingbar;

// Timestamp types
public enum TimestampMode {
    RTS(0),
    PTS(1);

    private final int code;
    TimestampMode(int code) {
        this.code = code;
    }
}
