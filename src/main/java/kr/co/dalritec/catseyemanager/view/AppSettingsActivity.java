/*
 * Runs the app's settings screen, in which SettingsFragment loads the preference XML and binds
 * each entry to one shared static change listener. That listener writes summaries and also acts on
 * the new value: it starts or stops the beacon service, sets the screen rotation through the
 * application object, and broadcasts notification settings. Binding calls the listener with the
 * stored value, so these actions also run each time the fragment is created, not only when the
 * user changes something. Back presses go first to a registered BackPressHandler, and logout is
 * confirmed through a two-button dialog.
 */
package kr.co.dalritec.catseyemanager.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.dialog.AlertTwoButtonDialog;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.model.ProviderHelper;
import kr.co.dalritec.catseyemanager.utils.Logger;

public class AppSettingsActivity extends PreferenceDelegateActivity {

    /**
     * Static, so bindPreferenceSummary can share it and it can reach appContext and app without an
     * activity instance. Returning true at the end lets every change be saved.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // For a SwitchPreference this is the Boolean's text, "true" or "false", which the
            // switch branches compare against.
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // Looks up the raw value among the entry values and gives -1 when none matches,
                // which clears the summary and falls to the default case below. Example: if the
                // value equals the second entry value, index is 1 and the summary becomes the
                // second entry label.
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(index >= 0 ? listPreference.getEntries()[index]
                        : null);
                // Positions 0 and 1 both start the beacon service and position 2 stops it. Because
                // binding replays the stored value, opening settings applies the saved choice
                // again.
                if("pref_background_task_reader_box_options".equals(preference.getKey()))
                {
                    switch (index)
                    {
                        case 0:
                        case 1:
                            // Ask for location access before starting the beacon service
                            PermissionListener permission = new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                }

                                @Override
                                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                }
                            };
                            // Requests coarse location through TedPermission and shows the
                            // location-access title if it is refused. Both result callbacks are
                            // empty.
                            new TedPermission(appContext)
                                    .setPermissionListener(permission)
                                    .setDeniedMessage(R.string.title_location_access)
                                    .setPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                                    .check();
                            // setPackage makes the service intent explicit to this app, which
                            // startService requires for service intents, and keeps delivery inside
                            // this package.
                            Intent serviceIntent = new Intent("kr.co.dalritec.catseyemanager.BeaconService"); // init service intent and start
                            serviceIntent.setPackage(appContext.getPackageName());
                            appContext.startService(serviceIntent);
                            break;

                        case 2:
                            // The action and package must match the start intent so that
                            // stopService reaches the same service.
                            Intent stopServiceIntent = new Intent("kr.co.dalritec.catseyemanager.BeaconService"); // init service intent and stop
                            stopServiceIntent.setPackage(appContext.getPackageName());
                            appContext.stopService(stopServiceIntent);
                            break;
                        default:
                            break;
                    }
                }
                else if("pref_display_rotation_options".equals(preference.getKey())){
                    // Orientation is applied through the application object, not this activity:
                    // sensor for 0, portrait for 1, landscape for 2. An index of -1 leaves the
                    // current setting unchanged.
                    switch (index)
                    {
                        case 0:
                            ((GlobalApplication) appContext.getApplicationContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            break;

                        case 1:
                            ((GlobalApplication) appContext.getApplicationContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;

                        case 2:
                            ((GlobalApplication) appContext.getApplicationContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;

                        default:
                            break;
                    }
                }
            } else if (preference instanceof RingtonePreference) {
                Logger.logDebug("stringValue : " + stringValue);
                // The broadcast is sent before the summary lookup, so receivers are told even when
                // the value is empty or cannot be resolved.
                app.broadcastChangeNotificationSound(stringValue);
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // An empty URI string means the user picked silent.
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));
                    // getRingtone returns null for a URI it cannot resolve, and the summary is
                    // then cleared.
                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String title = ringtone.getTitle(preference.getContext());
                        preference.setSummary(title);
                    }
                }

            }
            else if(preference instanceof SwitchPreference){
                Logger.logDebug("SwitchPreference changed : " + stringValue);
                // Each of the three switch keys maps to its own broadcast carrying the new
                // boolean. Other switch keys are only logged.
                if("pref_notification_new_message".equals(preference.getKey())){
                    if("true".equals(stringValue)){
                        app.broadcastChangeIsNotification(true);
                    }
                    else{
                        app.broadcastChangeIsNotification(false);
                    }
                }
                else if("pref_notification_vibrate".equals(preference.getKey())){
                    if("true".equals(stringValue)){
                        app.broadcastChangeNotificationVibrate(true);
                    }
                    else{
                        app.broadcastChangeNotificationVibrate(false);
                    }
                }
                else if("pref_notification_alert_setting".equals(preference.getKey())){
                    if("true".equals(stringValue)){
                        app.broadcastChangeIsAlarmSettingNotificationAlways(true);
                    }
                    else{
                        app.broadcastChangeIsAlarmSettingNotificationAlways(false);
                    }
                }

            } else {
                // Any other preference type shows its raw value as the summary.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };
    /**
     * Set by SettingsFragment in its onCreate. While null, back goes straight to the default
     * behaviour.
     */
    private BackPressHandler backPressHandler;
    AppPreferences accountManager;
    /**
     * Static so the static listener can use it. onCreate sets it to the application context, which
     * outlives this activity.
     */
    static Context appContext;
    /**
     * These defaults are shown until onCreate overwrites them. A failed version lookup keeps
     * whatever value was there before.
     */
    public static String appVersion = "0.0.0";
    public static String loggedInId = "unknown";

    public interface BackPressHandler {

        /**
         * React to the user tapping the back button.
         *
         * @return Return whether the event was handled.
         */
        boolean handleBackPress();
    }

    public void setBackPressHandler(BackPressHandler handler) {
        this.backPressHandler = handler;
    }

    @Override
    public void onBackPressed() {
        // Copied to a local so that the null check and the call see the same handler.
        BackPressHandler handler = backPressHandler;
        if (handler != null) {
            // A true return consumes the press. SettingsFragment always returns false, so the
            // activity's default back behaviour runs.
            if (handler.handleBackPress()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow takes the same path as the back key, including the handler
        // check.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static boolean isXLargeScreen(Context context) {
        // Masks out the size bits of screenLayout. The size constants rise from small to xlarge,
        // so >= matches the xlarge bucket or any larger one.
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    /**
     * Attaches the shared listener, then calls it once with the stored value. This makes
     * summaries, and the listener's side effects, reflect saved state immediately.
     */
    private static void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        if (preference instanceof SwitchPreference) {
            // A switch with no stored value reads as true.
            preferenceChangeListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), true));
        } else if (preference.getKey().equals("pref_general_version")) {
            // Version and login ID come from the static fields rather than from stored
            // preferences. The listener is not called for them.
            preference.setSummary(appVersion);
        } else if (preference.getKey().equals("pref_general_logged_in_id")) {
            preference.setSummary(loggedInId);
        } else {
            // Other keys are read as strings, giving an empty string when nothing is stored.
            preferenceChangeListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate: on a restore after the process was killed, the restored
        // fragment binds its preferences inside super.onCreate, and the listener needs both.
        appContext = getApplicationContext();
        // The static listener uses app for every broadcast, and the logout dialog uses it to send
        // the logout request.
        app = (GlobalApplication) appContext;
        super.onCreate(savedInstanceState);

        setupActionBar();
        // Used below to read the login ID shown in settings, and by onLogout to clear it.
        accountManager = new AppPreferences(this);
        // commit() only schedules the transaction. On a fresh start, appVersion and loggedInId
        // below are therefore set before SettingsFragment.onCreate binds the summaries.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        try{
            // On NameNotFoundException the version summary keeps its previous static value.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e){
            Log.d("PREF", "Get version error!");
        }
        loggedInId = accountManager.getLoginId();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupActionBar() {
        // getSupportActionBar can return null when the theme has no action bar, so up navigation
        // is enabled only if one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Uses a two-pane layout only on xlarge screens.
        return isXLargeScreen(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment classes may be instantiated by name through this activity; any
        // other name is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || SettingsFragment.class.getName().equals(fragmentName);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment implements AppSettingsActivity.BackPressHandler {

        /**
         * Replaced by a new dialog each time logout is clicked.
         */
        AlertTwoButtonDialog logoutDialog;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every key looked up below must exist in this XML, since findPreference returns null
            // for a missing key and binding would then throw. The host must be an
            // AppSettingsActivity for the back-handler cast to succeed.
            addPreferencesFromResource(R.xml.preferences_app_settings);
            setHasOptionsMenu(true);
            ((AppSettingsActivity) getActivity()).setBackPressHandler(this);
            bindPreferenceSummary(findPreference("pref_notification_ringtone"));
            bindPreferenceSummary(findPreference("pref_display_font_size"));
            bindPreferenceSummary(findPreference("pref_display_rotation_options"));
            bindPreferenceSummary(findPreference("pref_background_task_reader_box_options"));
            bindPreferenceSummary(findPreference("pref_general_version"));
            bindPreferenceSummary(findPreference("pref_general_logged_in_id"));
            SwitchPreference switchPreference = (SwitchPreference)findPreference("pref_notification_new_message");
            // The three notification switches are shown disabled so the user cannot toggle them.
            // Binding still broadcasts their stored values.
            switchPreference.setEnabled(false);
            bindPreferenceSummary(switchPreference);

            switchPreference = (SwitchPreference)findPreference("pref_notification_vibrate");
            switchPreference.setEnabled(false);
            bindPreferenceSummary(switchPreference);

            switchPreference = (SwitchPreference)findPreference("pref_notification_alert_setting");
            switchPreference.setEnabled(false);
            bindPreferenceSummary(switchPreference);

            findPreference("pref_general_logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    logoutDialog = new AlertTwoButtonDialog(getActivity(), getString(R.string.notice_logout));
                    // On confirm, tells the server about the logout, clears the stored login and
                    // group list, and deletes all local messages. This dialog does not navigate
                    // away itself.
                    logoutDialog.setConfirmListener(new AlertTwoButtonDialog.ConfirmListener() {
                        @Override
                        public void onAction() {
                            //App + Logout
                            app.CatsEyeControl(ClientRequestType.LOGOUT, null);
                            AppPreferences accountManager = new AppPreferences(appContext);
                            accountManager.setLoginInfo(null);
                            accountManager.setLoginInfo(null);
                            accountManager.setGroupList(null);
                            //Db delete
                            ProviderHelper.deleteAllMessages(getActivity().getApplicationContext());
                        }
                    });
                    logoutDialog.show();
                    return true;
                }
            });

            // Opens the open-source license screen.
            findPreference("pref_general_notice_opensource").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), OpenSourceLicenseActivity.class);
                    startActivity(intent);
                    return true;
                }

            });

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // For the up button, starts a new AppSettingsActivity instead of finishing this
                // one.
                startActivity(new Intent(getActivity(), AppSettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean handleBackPress() {
            // Always declines, so back presses fall through to the activity.
            return false;
        }
    }

    @Override
    public void onLogout() {
        // Clears the stored login, then starts LoginActivity as the root of a fresh task.
        // CLEAR_TASK with NEW_TASK removes the task's existing activities, so back cannot return
        // to settings.
        accountManager.clearLoginInfo();
        Intent intent = new Intent(AppSettingsActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
