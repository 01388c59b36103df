/*
 * Stores and reads the app's persistent settings in Android SharedPreferences, with each setting
 * kept in its own named preference file and key. Every typed getter and setter goes through
 * readPref or writePref, which open the file in MODE_PRIVATE and pick the typed accessor from a
 * SharedPrefType. Writes use apply(), so they reach disk in the background, while reads made
 * afterwards in the same process already see the new value. clearLoginInfo clears several of these
 * files together at logout, and the time range helpers check values against TimeRangeButtons
 * before storing them.
 */
package kr.co.dalritec.catseyemanager.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import kr.co.dalritec.catseyemanager.recordingbar.TimeRangeButtons;
import kr.co.dalritec.catseyemanager.utils.PacketParser;

public class AppPreferences {

    /**
     * The login file holds four keys: login info, login id, user id and nickname. clearLoginInfo
     * removes three of them and leaves the login id in place.
     */
    private static String loginPrefName = "LoginInfo";
    private static String loginInfoKey = "LoginInfo";
    private static String loginIdKey = "LoginId";
    private static String userIdKey = "UserId";
    private static String nicknameKey = "Nickname";

    private static String gcmPrefName = "GCMInfo";
    private static String registrationIdKey = "RegistrationId";

    /**
     * This file has no typed accessor here. It is only ever wiped as a whole, by clearLoginInfo.
     */
    private static String pushAlarmPrefName = "PushAlarmSettingInfo";

    /**
     * There is no fixed key for this file. Each entry is keyed by a member id written as a decimal
     * string.
     */
    private static String memberPermissionPrefName = "MemberPermissionPreferenceName";

    private static String groupListPrefName = "GroupListPref";
    private static String groupListKey = "GroupListKey";

    private static String deviceUuidPrefName = "DeviceUUID";
    private static String uuidKey = "UUIDKey";

    private static String protocolVersionPrefName = "ProtocolVersionPreferenceName";
    private static String localProtocolVersionKey = "LocalProtocolVersionKey";
    private static String serverProtocolVersionKey = "ServerProtocolVersionKey";

    private static String selfIpAddressPrefName = "SelfIPAddressPreferenceName";
    private static String selfIpAddressKey = "SelfIPAddressPrefKeyName";

    private static String deviceScreenSizePrefName = "DeviceScreenSizePreferenceName";
    private static String deviceScreenWidthKey = "DeviceScreenWidthPrefKeyName";
    private static String deviceScreenHeightKey = "DeviceScreenHeightPrefKeyName";

    /**
     * Chooses which typed SharedPreferences getter or putter readPref and writePref call.
     * STRINGSET and NONE have no case in either switch.
     */
    private enum SharedPrefType {
        SP_TYPE_NONE (-1),
        SP_TYPE_BOOLEAN (0),
        SP_TYPE_FLOAT (1),
        SP_TYPE_INT (2),
        SP_TYPE_LONG (3),
        SP_TYPE_STRING (4),
        SP_TYPE_STRINGSET (5);

        private final int _value;

        SharedPrefType (int value) {
            _value = value;
        }
    }

    /**
     * Every read and write opens its preference file through this context.
     */
    Context context;

    public AppPreferences(Context context) {
        this.context = context;
    }

    /**
     * Returns defValue when the key is absent. defValue must be the boxed type that matches the
     * type argument, because it is cast before being passed to the typed getter. For example,
     * SP_TYPE_INT needs an Integer.
     */
    private Object readPref(String prefName, SharedPrefType type, String key, Object defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        Object result = defValue;
        switch (type) {
            case SP_TYPE_BOOLEAN:
                result = prefs.getBoolean(key, (Boolean) defValue);
                break;
            case SP_TYPE_FLOAT:
                result = prefs.getFloat(key, (Float) defValue);
                break;
            case SP_TYPE_INT:
                result = prefs.getInt(key, (Integer) defValue);
                break;
            case SP_TYPE_LONG:
                result = prefs.getLong(key, (Long) defValue);
                break;
            case SP_TYPE_STRING:
                result = prefs.getString(key, (String) defValue);
                break;
            // Types without a case, STRINGSET and NONE, return defValue without reading the file.
            default:
                break;
        }
        return result;
    }

    /**
     * value must be the boxed type that matches the type argument. Types without a case still
     * reach apply(), but with an editor that has nothing staged.
     */
    private void writePref(String prefName, SharedPrefType type, String key, Object value) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        switch (type) {
            case SP_TYPE_BOOLEAN:
                editor.putBoolean(key, (Boolean) value);
                break;
            case SP_TYPE_FLOAT:
                editor.putFloat(key, (Float) value);
                break;
            case SP_TYPE_INT:
                editor.putInt(key, (Integer) value);
                break;
            case SP_TYPE_LONG:
                editor.putLong(key, (Long) value);
                break;
            case SP_TYPE_STRING:
                editor.putString(key, (String) value);
                break;
            default:
                break;
        }
        editor.apply();
    }

    /**
     * Removes every key in the named file, not just the keys this class defines.
     */
    public void clearPrefs(String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    public void removePref(String prefName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        prefs.edit().remove(key).apply();
    }

    public void setLoginInfo(String value) {
        writePref(loginPrefName, SharedPrefType.SP_TYPE_STRING, loginInfoKey, value);
    }

    public String getLoginInfo() {
        return (String) readPref(loginPrefName, SharedPrefType.SP_TYPE_STRING, loginInfoKey, null);
    }

    public void setLoginId(String value) {
        writePref(loginPrefName, SharedPrefType.SP_TYPE_STRING, loginIdKey, value);
    }

    public String getLoginId() {
        return (String) readPref(loginPrefName, SharedPrefType.SP_TYPE_STRING, loginIdKey, null);
    }

    /**
     * The int is autoboxed to Integer so that writePref's cast to Integer succeeds.
     */
    public void setUserId(int value) { writePref(loginPrefName, SharedPrefType.SP_TYPE_INT, userIdKey, value); }

    /**
     * Returns -1 when no user id has been stored, for example after clearLoginInfo.
     */
    public int getUserId() {
        return (int) readPref(loginPrefName, SharedPrefType.SP_TYPE_INT, userIdKey, -1);
    }

    public void setNickname(String value) { writePref(loginPrefName, SharedPrefType.SP_TYPE_STRING, nicknameKey, value); }

    public String getNickname() {
        return (String) readPref(loginPrefName, SharedPrefType.SP_TYPE_STRING, nicknameKey, null);
    }

    public void setRegistrationId(String value) {
        writePref(gcmPrefName, SharedPrefType.SP_TYPE_STRING, registrationIdKey, value);
    }

    public String getRegistrationId() {
        return (String) readPref(gcmPrefName, SharedPrefType.SP_TYPE_STRING, registrationIdKey, null);
    }

    /**
     * The key is the member id as text, so member 42 is stored under "42". The value is the
     * level's int code.
     */
    public void setMemberPermission(int memberId, PacketParser.UserLevel level) {
        writePref(memberPermissionPrefName, SharedPrefType.SP_TYPE_INT, "" + memberId, level.getLevel());
    }

    /**
     * A member with no stored entry defaults to GUEST's level code. Stored codes are turned back
     * into a level through UserLevel.fromLevel.
     */
    public PacketParser.UserLevel getMemberPermission(int memberId) {
        return PacketParser.UserLevel.fromLevel((int) readPref(memberPermissionPrefName, SharedPrefType.SP_TYPE_INT, "" + memberId, PacketParser.UserLevel.GUEST.getLevel()));
    }

    public void setGroupList(String value) {
        writePref(groupListPrefName, SharedPrefType.SP_TYPE_STRING, groupListKey, value);
    }

    public String getGroupList() {
        return (String) readPref(groupListPrefName, SharedPrefType.SP_TYPE_STRING, groupListKey, null);
    }

    public void setDeviceUuid(String value) {
        writePref(deviceUuidPrefName, SharedPrefType.SP_TYPE_STRING, uuidKey, value);
    }

    public String getDeviceUuid() {
        return (String) readPref(deviceUuidPrefName, SharedPrefType.SP_TYPE_STRING, uuidKey, null);
    }

    public void setLocalProtocolVersion(String value) {
        writePref(protocolVersionPrefName, SharedPrefType.SP_TYPE_STRING, localProtocolVersionKey, value);
    }

    public String getLocalProtocolVersion() {
        return (String) readPref(protocolVersionPrefName, SharedPrefType.SP_TYPE_STRING, localProtocolVersionKey, null);
    }

    public void setServerProtocolVersion(String value) {
        writePref(protocolVersionPrefName, SharedPrefType.SP_TYPE_STRING, serverProtocolVersionKey, value);
    }

    public void setSelfIpAddress(String value) {
        writePref(selfIpAddressPrefName, SharedPrefType.SP_TYPE_STRING, selfIpAddressKey, value);
    }

    public String getSelfIpAddress() {
        return (String) readPref(selfIpAddressPrefName, SharedPrefType.SP_TYPE_STRING, selfIpAddressKey, null);
    }

    /**
     * Removes only the login info, user id and nickname keys, so the next login can still prefill
     * the login id. It also empties the group list and push alarm files completely.
     */
    public void clearLoginInfo() {
        removePref(loginPrefName, loginInfoKey);
        removePref(loginPrefName, userIdKey);
        removePref(loginPrefName, nicknameKey);
        clearPrefs(groupListPrefName);
        clearPrefs(pushAlarmPrefName);
    }

    /**
     * Records the default display's size in pixels, as width and height, for the given activity's
     * window.
     */
    public void saveScreenSize(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        writePref(deviceScreenSizePrefName, SharedPrefType.SP_TYPE_INT, deviceScreenWidthKey, outMetrics.widthPixels);
        writePref(deviceScreenSizePrefName, SharedPrefType.SP_TYPE_INT, deviceScreenHeightKey, outMetrics.heightPixels);
    }

    /**
     * Returns 0 until saveScreenSize has run at least once. The same holds for getScreenHeight.
     */
    public int getScreenWidth() {
        return (int) readPref(deviceScreenSizePrefName, SharedPrefType.SP_TYPE_INT, deviceScreenWidthKey, 0);
    }

    public int getScreenHeight() {
        return (int) readPref(deviceScreenSizePrefName, SharedPrefType.SP_TYPE_INT, deviceScreenHeightKey, 0);
    }

    /**
     * Uses the seconds for range index 0 as the default when nothing has been stored yet. The
     * value lives in the "cachedData" file under "timeRangeUts".
     */
    public int getTimeRange() {
        int defaultRange = TimeRangeButtons.secondsForRangeIndex(0);
        return (int) readPref("cachedData", SharedPrefType.SP_TYPE_INT, "timeRangeUts", defaultRange);
    }

    /**
     * Returns false and stores nothing when TimeRangeButtons finds no range index for these
     * seconds. Only accepted values reach storage, so getTimeRange returns an accepted value or
     * the index 0 default.
     */
    public boolean setTimeRange(int seconds) {
        if (TimeRangeButtons.rangeIndexForSeconds(seconds) < 0) return false;

        writePref("cachedData", SharedPrefType.SP_TYPE_INT, "timeRangeUts", seconds);
        return true;
    }

}
