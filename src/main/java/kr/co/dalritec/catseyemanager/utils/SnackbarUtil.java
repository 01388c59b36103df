/*
 * Shows a snackbar with the notification background colour and plays a short sound each time one
 * is shown. Both methods share one static SoundPool and sound id, which are built on the first
 * call from either method.
 */
package kr.co.dalritec.catseyemanager.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.view.View;

import kr.co.dalritec.catseyemanager.R;

public class SnackbarUtil {
    private static SoundPool soundPool;
    private static int soundId;
    public static void showResourceSnackbar(Context context, View view, int resId, int duration) {
        // Lollipop and above use the builder with its defaults; older versions use the constructor
        // with up to 10 streams on the notification stream.
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                soundPool = builder.build();
            } else {
                soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 1);
            }
            // The context is used only on this first call, to load the sound; later calls ignore
            // it.
            soundId = soundPool.load(context, R.raw.snackbar_sound, 1);
        }
        Snackbar bar = Snackbar.make(view, resId,duration);
        bar.getView().setBackgroundResource(R.color.colorPrimaryNotification);
        bar.show();
        
        // Plays at full volume on the left and right channels, with priority 1, no loop and normal
        // rate.
        soundPool.play(soundId, 1, 1, 1, 0, 1);
    }

    public static void showTextSnackbar(Context context, View view, String text, int duration) {
        // Same lazy setup as showResourceSnackbar, so whichever method runs first creates the pool
        // that both methods use.
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                soundPool = builder.build();
            } else {
                soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 1);
            }
            soundId = soundPool.load(context, R.raw.snackbar_sound, 1);
        }
        
        Snackbar bar = Snackbar.make(view, text, duration);
        bar.getView().setBackgroundResource(R.color.colorPrimaryNotification);
        bar.show();

        soundPool.play(soundId, 1, 1, 1, 0, 1);
    }
}
