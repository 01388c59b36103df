/*
 * Converts dp to pixels with the display's density and truncates the float result, so 1 dp at
 * density 1.5 gives 1 pixel, not 2.
 */
package kr.co.dalritec.catseyemanager.utils;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtils {
    /**
     * Density-independent pixels to whole pixels for the context's display.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
