/*
 * Stream modes with integer values. fromValue falls back to STREAM_MODE_NONE for unknown input, so
 * fromValue(6) and fromValue(-1) both give the same result as fromValue(0).
 */
package kr.co.dalritec.catseyemanager.model;

public enum StreamMode {
    STREAM_MODE_NONE(0),
    STREAM_MODE_INT_TCP(1),
    STREAM_MODE_INT_UDP(2),
    STREAM_MODE_EXT_TCP(3),
    STREAM_MODE_EXT_UDP(4),
    STREAM_MODE_RELAY(5);

    private final int value;
    private StreamMode(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    public static StreamMode fromValue(int value){
        for(StreamMode s : StreamMode.values()){
            if(s.getValue() == value){
                return s;
            }
        }
        return STREAM_MODE_NONE;
    }
}
