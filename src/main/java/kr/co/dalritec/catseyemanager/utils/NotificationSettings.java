package kr.co.dalritec.catseyemanager.utils;

import android.media.Ringtone;

/**
 * Plain holder with no defaults of its own. Unset fields are 0, false or null.
 */
public class NotificationSettings {
    public boolean enabled;
    public int volume;
    public boolean vibrate;
    public boolean repeat;
    public boolean autoStop;
    public int intervalSeconds;
    public int durationSeconds;

    public Ringtone ringtone;
    public String ringtoneTitle;
}
