/*
 * Limits edited text to a byte count in a named charset. filter builds the text as it would read
 * after the edit and measures it in bytes, then accepts, trims or rejects the inserted characters.
 */
package kr.co.dalritec.catseyemanager.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

public class ByteLengthFilter implements InputFilter{

    protected int maxBytes;
    private String charsetName;

    public ByteLengthFilter(int maxByte, String charsetName) {
        super();
        this.maxBytes = maxByte;
        this.charsetName = charsetName;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        String expected = new String();
        expected+=dest.subSequence(0, dstart);
        expected+=source.subSequence(start,end);
        expected+=dest.subSequence(dend, dest.length());

        //only check replaced string
        int allowLen = remainingLength(expected)-(dest.length()-(dend-dstart));

        // allowLen works out to maxBytes minus the new text's bytes plus the inserted length. With
        // maxBytes 10 and 8 kept bytes, inserting "xyz" in UTF-8 gives 11 bytes and allowLen 2, so
        // only "xy" goes in; inserting a 3-byte character gives allowLen 0, so it is dropped.
        if (allowLen <= 0){
            return "";
        } else if (allowLen >= end-start) {
            return null; // Accept original.
        } else {
            return source.subSequence(start, start+allowLen);
        }
    }

    protected int remainingLength(String s) {
        return this.maxBytes - (byteLength(s) - s.length());
    }

    private int byteLength(String s){
        int byteLen = 0;
        try {
            byteLen = s.getBytes(charsetName).length;
        } catch (UnsupportedEncodingException e) {
        }
        return byteLen;
    }

}
