/*
 * Codes for media subtypes, from 0 to 3. ChatDatabase stores the code in its SUBTYPE column, and
 * fromCode maps unknown codes to UNDEFINED.
 */
package kr.co.dalritec.catseyemanager.model;

public enum MediaType {
    UNDEFINED(-1),
    Normal(0),
    Jpeg(1),
    MotionJpeg(2),
    Movie(3);

    private final int _value;

    MediaType(int value) {
        _value = value;
    }

    public int getCode() {
        return _value;
    }

    public static MediaType fromCode(int value) {
        for (MediaType mtype : MediaType.values()) {
            if (mtype.getCode() == value) {
                return mtype;
            }
        }

        return MediaType.UNDEFINED;
    }
}
