/*
 * Converts between five time ranges in seconds (180, 600, 1800, 3600, 86400), their indices 0 to
 * 4, and the matching button backgrounds. A seconds value becomes an index in
 * rangeIndexForSeconds, and setRangeBackground turns that index into a drawable. A value with no
 * match gives -1, which leaves the button unchanged and returns false.
 */
package kr.co.dalritec.catseyemanager.recordingbar;

import android.widget.ImageButton;

import kr.co.dalritec.catseyemanager.R;

public class TimeRangeButtons {

    public static boolean setRangeBackground(ImageButton button, int index) {
        switch (index) {
            case 0:
                button.setBackgroundResource(R.drawable.ibtn_time_range_3m);
                return true;
            case 1:
                button.setBackgroundResource(R.drawable.ibtn_time_range_10m);
                return true;
            case 2:
                button.setBackgroundResource(R.drawable.ibtn_time_range_30m);
                return true;
            case 3:
                button.setBackgroundResource(R.drawable.ibtn_time_range_1h);
                return true;
            case 4:
                button.setBackgroundResource(R.drawable.ibtn_time_range_24h);
                return true;
            default:
                return false;
        }
    }

    /**
     * For example, 1800 seconds gives index 2 and the 30m background, so the result is true; 900
     * seconds gives -1, so the result is false.
     */
    public static boolean setRangeBackgroundFromSeconds(ImageButton button, int seconds) {
        int index = rangeIndexForSeconds(seconds);
        return setRangeBackground(button, index);
    }

    public static int rangeIndexForSeconds(int seconds) {
        switch (seconds) {
            case 180:
                return 0;
            case 600:
                return 1;
            case 1800:
                return 2;
            case 3600:
                return 3;
            case 86400:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * The inverse of rangeIndexForSeconds for indices 0 to 4; any other index gives -1, and
     * rangeIndexForSeconds maps -1 back to -1.
     */
    public static int secondsForRangeIndex(int index) {
        switch (index) {
            case 0:
                return 180;
            case 1:
                return 600;
            case 2:
                return 1800;
            case 3:
                return 3600;
            case 4:
                return 86400;
            default:
                return -1;
        }
    }
}
