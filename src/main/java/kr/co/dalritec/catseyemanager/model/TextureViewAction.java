/*
 * Encodes texture view gestures as the integer codes 0 to 4 and maps codes back to gestures.
 * fromCode scans every value and falls back to ACTION_NONE for any code outside that range, the
 * same result as code 0.
 */
package kr.co.dalritec.catseyemanager.model;

public enum TextureViewAction{
    ACTION_NONE(0),
    ACTION_TEXTUREVIEW_SINGLE_CLICKED(1),
    ACTION_TEXTUREVIEW_DOUBLE_CLICKED(2),
    ACTION_TEXTUREVIEW_SCALE_CHANGED(3),
    ACTION_TEXTUREVIEW_LONG_CLICKED(4);


    private final int code;
    TextureViewAction(int code) { this.code = code; }

    public int getCode() { return code; }

    public static TextureViewAction fromCode(int typeCode) {
        for ( TextureViewAction actionType : TextureViewAction.values() ) {
            if ( actionType.getCode() == typeCode ) return actionType;
        }
        return TextureViewAction.ACTION_NONE;
    }
}
