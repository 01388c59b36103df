/*
 * Drives the settings screen, the licence screen, Firebase push delivery and token refresh on a
 * logged-in session, and checks what each one shows, starts or sends. openSettings logs alice in
 * and follows the settings button into AppSettingsActivity. tap clicks a preference row and choose
 * clicks an item in the latest list dialog, and both idle the host afterwards so the app's
 * reactions are done before any assertion. The push tests first create a group with addGroup and
 * then deliver data messages with push. notificationIntent reads back the posted notification's
 * saved intent, and open relaunches it to find the screen it leads to. The app, screens, server
 * and host helpers are inherited from AppTestBase.
 */
package kr.co.dalritec.catseyemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kr.co.dalritec.catseyemanager.firebase.MyFirebaseInstanceIDService;
import kr.co.dalritec.catseyemanager.firebase.MyFirebaseMessagingService;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.view.AppSettingsActivity;
import kr.co.dalritec.catseyemanager.view.GroupDetailViewPagerActivity;
import kr.co.dalritec.catseyemanager.view.InvitedGroupListActivity;
import kr.co.dalritec.catseyemanager.view.LoginActivity;
import kr.co.dalritec.catseyemanager.view.MainTabActivity;
import kr.co.dalritec.catseyemanager.view.OpenSourceLicenseActivity;
import kr.co.dalritec.catseyemanager.view.PreferenceDelegateActivity;
import kr.co.dalritec.catseyemanager.widget.NotificationPopupActivity;

/** App settings, licences, push messages, the notification popup and the deep links they open. */
public class SettingsPushTest extends AppTestBase {
    /**
     * The action the app starts and stops the reader-box service with; the tests compare intents
     * by this action, not by component.
     */
    private static final String BEACON = "kr.co.dalritec.catseyemanager.BeaconService";

    /**
     * With locationGranted false, the settings screen has to ask for coarse location itself, which
     * readerBoxModeAsksLocationThenStartsOrStopsTheService checks. Robolectric only records the
     * start intent, so the settings activity is built here from the next started activity.
     */
    private AppSettingsActivity openSettings(boolean locationGranted) {
        if (locationGranted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainTabActivity main = startLoggedIn("alice", "alice123");
        main.findViewById(R.id.btnAppSetting).performClick();
        AppSettingsActivity settings = screens.launch(AppSettingsActivity.class, shadowOf(app).getNextStartedActivity());
        screens.follow(500, 5000);
        return settings;
    }

    /** Taps the preference row with that key in the settings list. */
    private static void tap(AppSettingsActivity settings, String key) {
        // Assumes the settings are shown as a fragment in android.R.id.content that holds a
        // standard preference ListView. Adapter positions count every row, so the click uses the
        // index found, not an order of keys.
        ListView list = settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The view is null; the position and the id are both the adapter index.
                list.performItemClick(null, i, i);
                host.AppHost.idle();
                return;
            }
        }
        // An unknown key fails the test instead of doing nothing silently.
        throw new AssertionError("no preference " + key);
    }

    /**
     * Clicks an item by index in the latest dialog's list. The latest dialog must be an
     * AlertDialog, otherwise the cast throws.
     */
    private static void choose(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        host.AppHost.idle();
    }

    @Test
    public void settingsShowSummariesAndApplyTheRotationAtOnceAndOnEveryStart() {
        AppSettingsActivity settings = openSettings(true);
        PreferenceFragment list = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("alice", list.findPreference("pref_general_logged_in_id").getSummary());
        assertEquals("1.0.0", list.findPreference("pref_general_version").getSummary());
        assertEquals(settings.getString(R.string.pref_ringtone_silent), list.findPreference("pref_notification_ringtone").getSummary());
        assertFalse(list.findPreference("pref_notification_new_message").isEnabled());
        tap(settings, "pref_display_rotation_options");
        // Index 2 in the rotation list is the Landscape entry. The summary and the current
        // screen's orientation change right away, without a restart.
        choose(2);
        assertEquals("Landscape", list.findPreference("pref_display_rotation_options").getSummary());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
        tap(settings, "pref_general_notice_opensource");
        Activity licences = screens.follow(500, 5000);
        assertTrue(licences instanceof OpenSourceLicenseActivity);
        // The next screen started, the licence list, also opens in landscape; this is the "on
        // every start" half of the test's name.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, licences.getRequestedOrientation());
    }

    /** Restored in a new process (its statics not yet set), the settings screen binds its preferences again. */
    @Test
    public void settingsRestoredInANewProcess() throws Exception {
        openSettings(true);
        // Clearing both static fields reproduces a cold process, so the recreated activity has to
        // bind its preferences again from scratch.
        for (Field f : new Field[] {AppSettingsActivity.class.getDeclaredField("appContext"),
                PreferenceDelegateActivity.class.getDeclaredField("app")}) {
            f.setAccessible(true);
            f.set(null, null); // what a new process starts with
        }
        // Changing the qualifier to landscape recreates the activity, which is returned here.
        AppSettingsActivity restored = (AppSettingsActivity) screens.configurationChange("+land");
        PreferenceFragment list = (PreferenceFragment) restored.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("alice", list.findPreference("pref_general_logged_in_id").getSummary());
    }

    @Test
    public void logoutFromSettingsReturnsToLogin() {
        AppSettingsActivity settings = openSettings(true);
        tap(settings, "pref_general_logout");
        // Confirms the logout in the app's own dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // Logout completes only once the app reports it is no longer logged in, so the test waits
        // for that before following to the next screen.
        await("the logout", () -> !app.isLoggedIn());
        Activity login = screens.follow(500, 5000);
        assertTrue("login expected, got " + login, login instanceof LoginActivity);
        // Logout also clears the stored login info, not just the session.
        assertNull(new AppPreferences(app).getLoginInfo());
    }

    @Test
    public void readerBoxModeAsksLocationThenStartsOrStopsTheService() {
        // Without the permission, the current screen asks for coarse location, yet the beacon
        // service is started anyway.
        AppSettingsActivity settings = openSettings(false);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(screens.current()).getLastRequestedPermission().requestedPermissions[0]);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BEACON, start.getAction());
        tap(settings, "pref_background_task_reader_box_options");
        // Index 2 of the reader-box options stops the service that was started when the screen
        // opened.
        choose(2);
        assertEquals(BEACON, shadowOf(app).getNextStoppedService().getAction());
    }

    @Test
    public void licenceScreenShowsTheTextsAndMailsSupport() {
        MainTabActivity main = startLoggedIn("alice", "alice123");
        main.findViewById(R.id.btnOpenSourceLicense).performClick();
        Activity licences = screens.follow(500, 5000);
        String text = ((TextView) licences.findViewById(R.id.tvLicense)).getText().toString();
        for (String name : new String[]{"Android-PullRefreshLayout", "FloatingActionButton", "NavigationTabBar",
                "ScalableLayout", "SelectableRoundedImageView"}) {
            assertTrue(name, text.contains(name));
        }
        // The floating button starts an ACTION_SEND mail whose first EXTRA_EMAIL recipient is the
        // support address.
        licences.findViewById(R.id.fab).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Adds alice's first group; a fresh stand-in server numbers it 1. */
    private int addGroup() {
        app.CatsEyeControl(ClientRequestType.GROUP_ADD, "Home");
        app.CatsEyeControl(ClientRequestType.GROUP_LIST, null);
        await("the group", () -> new AppPreferences(app).getGroupList() != null && new AppPreferences(app).getGroupList().contains("Home"));
        return 1;
    }

    /** Delivers a data push the way the Firebase SDK (the host) does. */
    private void push(int type, int gid) {
        // Uses a fresh service for every push and calls onMessageReceived directly. Title and text
        // carry the type, for example type 2 gives "T2" and "M2", so assertions can tell the
        // pushes apart.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("type", "" + type)
                .addData("title", "T" + type).addData("text", "M" + type).addData("groupID", "" + gid)
                .addData("groupName", "Home").build());
        // Idles so that toasts, notifications and started screens posted by the service are in
        // place before assertions.
        host.AppHost.idle();
    }

    private Intent notificationIntent() {
        // Always reads notification id 0, so a later push replaces the earlier one and the test
        // sees the newest.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull(n);
        // The intent is taken from the PendingIntent's saved intent and relaunched by hand instead
        // of firing the PendingIntent.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Launches the intent as MainTabActivity and returns whatever screen the follow lands on, so
     * redirects from the main tabs are included.
     */
    private Activity open(Intent intent) {
        screens.launch(MainTabActivity.class, intent);
        return screens.follow(500, 5000);
    }

    @Test
    public void pushOfEachTypeGivesANotificationOpeningItsScreen() {
        startLoggedIn("alice", "alice123");
        int gid = addGroup();
        List<Intent> heard = new ArrayList<>();
        // Counts the app's local "ordinary" broadcasts so the type-3 push can be checked both on
        // arrival and when its notification is opened.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("kr.co.dalritec.catseyemanager.ordinary"));

        // Type 0 shows a custom toast and opens the group detail on page 1.
        push(0, gid);
        TextView toastTitle = ShadowToast.getLatestToast().getView().findViewById(R.id.tvTitle);
        assertEquals("T0", toastTitle.getText().toString());
        Activity chat = open(notificationIntent());
        assertTrue(chat instanceof GroupDetailViewPagerActivity);
        assertEquals(1, ((ViewPager) chat.findViewById(R.id.vp)).getCurrentItem());

        // Type 1 opens the same screen for that groupID on page 0.
        push(1, gid);
        Activity group = open(notificationIntent());
        assertTrue(group instanceof GroupDetailViewPagerActivity);
        assertEquals(gid, group.getIntent().getIntExtra("groupID", -1));
        assertEquals(0, ((ViewPager) group.findViewById(R.id.vp)).getCurrentItem());

        push(2, gid);
        assertTrue(open(notificationIntent()) instanceof InvitedGroupListActivity);

        // Type 3 broadcasts once on arrival and once more when its notification is opened; both
        // broadcasts carry the groupID.
        push(3, gid);
        assertEquals(1, heard.size());
        assertEquals(gid, heard.get(0).getIntExtra("groupID", -1));
        assertTrue(open(notificationIntent()) instanceof MainTabActivity);
        assertEquals(2, heard.size());
        assertEquals(gid, heard.get(1).getIntExtra("groupID", -1));
    }

    @Test
    public void pushWithScreenOffShowsThePopupWhoseDetailOpensTheMainTabs() {
        startLoggedIn("alice", "alice123");
        int gid = addGroup();
        // With the device not interactive, a push opens NotificationPopupActivity instead of only
        // notifying. The first popup is closed so the second push has to open a new one.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        push(2, gid);
        Activity first = screens.follow(500, 5000);
        assertTrue(first instanceof NotificationPopupActivity);
        first.findViewById(R.id.btnClose).performClick();
        assertTrue(first.isFinishing());
        push(1, gid);
        Activity popup = screens.follow(500, 5000);
        assertTrue(popup instanceof NotificationPopupActivity);
        assertEquals("T1", ((TextView) popup.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("M1", ((TextView) popup.findViewById(R.id.tvMessage)).getText().toString());
        // The popup window sets FLAG_SHOW_WHEN_LOCKED, so it shows over the lock screen.
        assertTrue((popup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // For a type-1 push, Detail opens the group detail screen for that groupID.
        popup.findViewById(R.id.btnDetail).performClick();
        Activity next = screens.follow(500, 5000);
        assertTrue("got " + next, next instanceof GroupDetailViewPagerActivity);
        assertEquals(gid, next.getIntent().getIntExtra("groupID", -1));
    }

    @Test
    public void tokenRefreshReachesTheServer() {
        // The host's part: a device has an ANDROID_ID, and Firebase keeps the token it fetched in its store.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        startLoggedIn("alice", "alice123");
        // Puts a stored token entry where the token service will look for it. The JSON timestamp
        // is now, so the entry is current.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|1234567890|*", "{\"token\":\"tok-1\",\"appVersion\":\"10000\",\"timestamp\":"
                        + System.currentTimeMillis() + "}").commit();
        // onTokenRefresh is called directly; the test then polls the server's "rids alice" reply
        // until it lists the token.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        await("the token", () -> server.command("rids alice").contains("tok-1"));
    }
}
