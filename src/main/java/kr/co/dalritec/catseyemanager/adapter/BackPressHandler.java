/*
 * Exits the activity only on a second back press within 2000 ms of the first; the first press
 * records its time and shows a notice toast.
 */
package kr.co.dalritec.catseyemanager.adapter;

import android.app.Activity;
import android.widget.Toast;

import kr.co.dalritec.catseyemanager.R;

public class BackPressHandler {
    private long lastBackPressTime = 0;

    private Toast toast;

    private Activity activity;

    public BackPressHandler(Activity context) {
        activity = context;
    }

    /**
     * 2초 내로 2회 실행할 경우 앱 종료
     */
    public void handleBackPress() {
        // Example: a press at 10000 ms opens a window until 12000; a press at 11500 finishes,
        // while one at 12500 opens a new window.
        if (System.currentTimeMillis() > lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();
            showToast();
            return;
        }
        if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
            activity.finish();
            // toast is set here because the first call always takes the first branch, as
            // lastBackPressTime starts at 0.
            toast.cancel();
        }
    }

    /**
     * 앱 종료 안내 메세지
     */
    public void showToast() {
        toast = Toast.makeText(activity, R.string.notice_press_backkey_to_finish, Toast.LENGTH_SHORT);
        toast.show();
    }
}
