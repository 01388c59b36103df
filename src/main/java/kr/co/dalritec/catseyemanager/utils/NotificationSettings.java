/*
 * A plain mutable holder for notification and display preferences; it keeps the chosen ringtone
 * both as a Ringtone object and as a URI string.
 */
package kr.co.dalritec.catseyemanager.utils;

import android.media.Ringtone;

public class NotificationSettings {
    public boolean enabled;
    public int fontSize;
    public boolean vibrate;
    public boolean keepScreenOn;
    public boolean alarmSettingAlways;
    public int readerBoxOption;
    public int rotationOption;

    public Ringtone ringtone;
    public String ringtoneUri;
}
