/*
 * Exercises the app's session lifecycle against the test server started by AppTestBase: login
 * through the UI, losing the server or the network, automatic re-login, logout, the exit on back,
 * return from background and the version comparison. Network state is faked through Robolectric's
 * ConnectivityManager shadow plus a connectivity broadcast. Dialog text is read from the newest
 * dialog's message view. server.command is used to read or change the server's state: its
 * sessions, stored push tokens and advertised version.
 */
package kr.co.dalritec.catseyemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.co.dalritec.catseyemanager.GlobalApplication.VersionStatus;
import kr.co.dalritec.catseyemanager.dialog.MustVersionDialog;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.view.LoginActivity;
import kr.co.dalritec.catseyemanager.view.MainTabActivity;

/** Connect, log in, the main tabs, exit, log out and the store version check. */
public class SessionTest extends AppTestBase {

    /** The message of the dialog on top while it shows, else null. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing, so await keeps polling; assumes the dialog uses the
        // tvAlertMessage layout.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.tvAlertMessage)).getText().toString() : null;
    }

    private void network(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
        // Without this broadcast, receivers never learn of the change even though the shadow's
        // state is set.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void loginWrongThenRightPasswordAndJoin() {
        Activity login = startApp();
        login.findViewById(R.id.ibtnJoin).performClick();
        // Join starts a browser view intent, not one of the app's own activities.
        Intent join = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals("members.example", join.getData().getHost());

        // The login helper returns the current screen; getting the same activity back means a
        // wrong password leaves the app on the login screen.
        assertSame(login, login(login, "alice", "wrong"));
        await("login_fail", () -> app.getString(R.string.login_fail).equals(dialogText()));
        assertFalse(app.isLoggedIn());

        Activity main = login(login, "alice", "alice123");
        assertTrue(main instanceof MainTabActivity);
        AppPreferences prefs = new AppPreferences(app);
        assertEquals("alice", prefs.getLoginId());
        // The user id and nickname come from the server's login answer; the stored login info is
        // the id and password joined by \b, used for the automatic login later.
        assertEquals(101, prefs.getUserId());
        assertEquals("Alice", prefs.getNickname());
        assertEquals("alice\balice123", prefs.getLoginInfo());
    }

    @Test
    public void loginWithoutServerOrNetworkWarns() {
        Activity login = startApp();
        // Waits for the connection first, so the later drop is a real loss of the session.
        await("the connection", () -> app.isConnected());
        server.stop();
        await("the drop", () -> !app.isConnected());
        login.findViewById(R.id.ibtnLogin).performClick();
        assertEquals(app.getString(R.string.not_connected_to_server), dialogText());
        network(false);
        login.findViewById(R.id.ibtnLogin).performClick();
        // With the network off, its message is the one shown, even though the server is still
        // stopped.
        assertEquals(app.getString(R.string.network_not_connected), dialogText());
    }

    /** NetworkChangeReceiver detaches when the network goes and attaches when it comes back; the stored login logs in again. */
    @Test
    public void reconnectLogsInAgainByItself() {
        startLoggedIn("bob", "bob123");
        network(false);
        // Losing the network also clears the login, and the server then drops its session.
        await("the detach", () -> !app.isAttached() && !app.isLoggedIn());
        await("the server's side", () -> server.command("state").startsWith("sessions: 0"));
        AppPreferences prefs = new AppPreferences(app);
        // Cleared, so its return proves that GROUP_LIST was requested after the automatic login.
        prefs.setGroupList(null);
        network(true);
        await("the automatic login and GROUP_LIST", () -> app.isLoggedIn() && prefs.getGroupList() != null);
        assertTrue(server.command("state").startsWith("sessions: 1 [bob]"));
    }

    /** Settings tab: title, login id, version; log out clears the login and the push token and returns to the login screen. */
    @Test
    public void logoutFromSettingsTab() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e551011d0000001"); // a device has one
        // Stored before login, so the login registers this token with the server.
        new AppPreferences(app).setRegistrationId("token-1");
        MainTabActivity main = startLoggedIn("carol", "carol123");
        AppPreferences prefs = new AppPreferences(app);
        await("REGIST_RID and GROUP_LIST", () -> server.command("rids carol").contains("token-1") && prefs.getGroupList() != null);
        ViewGroup tabBar = main.findViewById(R.id.ntb_horizontal);
        // The third tab of the bar is Settings.
        tabBar.getChildAt(2).performClick();
        assertEquals("Settings", main.getSupportActionBar().getTitle().toString());
        assertEquals("Login ID : carol", ((TextView) main.findViewById(R.id.tvLoginId)).getText().toString());
        // Waits for the store version answer; without it the version dialog would show a different
        // message.
        await("the store version", () -> app.mLatestVersionNotice != null);
        main.findViewById(R.id.btnVersionInfo).performClick();
        // Version 1.0.0 with the latest-version message, since the server advertises nothing newer
        // here.
        assertEquals("CatsEyeManager v1.0.0\n" + app.getString(R.string.message_latest_version), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        main.findViewById(R.id.btnLogout).performClick();
        assertEquals(app.getString(R.string.notice_logout), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog shows while the logout runs and is closed once the login screen is
        // reached.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Activity next = screens.follow(1500, 15000);
        assertTrue("login screen expected, got " + next, next instanceof LoginActivity);
        assertFalse(progress.isShowing());
        assertNull(prefs.getLoginInfo());
        assertNull(prefs.getGroupList());
        // The login info and group list are cleared, but the login id is kept.
        assertEquals("carol", prefs.getLoginId());
        network(false); // a reconnect on the login screen, so that its onConnected surely runs
        network(true);
        // The token is unregistered only after the login screen connects again, which the toggle
        // above forces.
        await("UNREGIST_RID", () -> server.command("rids carol").startsWith("no rids"));
    }

    /** The first back press only warns; a second within 2 s finishes. */
    @Test
    public void backTwiceExits() {
        MainTabActivity main = startLoggedIn("dave", "dave123");
        ViewGroup tabBar = main.findViewById(R.id.ntb_horizontal);
        // The second tab is Chats, so the exit is checked from a tab other than the first.
        tabBar.getChildAt(1).performClick();
        assertEquals("Chats", main.getSupportActionBar().getTitle().toString());
        main.onBackPressed();
        assertEquals(app.getString(R.string.notice_press_backkey_to_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Back after 5 s in the background: detached meanwhile, attaches, logs in again and checks the store. */
    @Test
    public void returnFromBackgroundReattachesAndChecksStore() throws Exception {
        startLoggedIn("alice", "alice123");
        // The server now advertises 1.1.0; against the app's 1.0.0 a newer minor version means
        // MUST_UPDATE, as versionCompareRules shows.
        server.command("version 1.1.0");
        // Closing every screen puts the app in the background, which detaches it after 5 s.
        screens.closeAll();
        await("the detach after 5 s", () -> !app.isAttached());
        MainTabActivity main = screens.launch(MainTabActivity.class, new Intent());
        await("the automatic login", () -> app.isLoggedIn());
        await("the must-update dialog", () -> ShadowDialog.getLatestDialog() instanceof MustVersionDialog
            && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.message_available_new_version) + " (v1.1.0)", app.mLatestVersionNotice);
        // The negative button of the must-update dialog finishes the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
        assertTrue(main.isFinishing());
    }

    /** A stored file read back is closed again. */
    @Test
    public void fileReadClosesTheFile() throws Exception {
        app.fileWrite("clip", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, app.fileRead("clip"));
        String path = app.getFileStreamPath("clip").getCanonicalPath();
        // /proc/self/fd lists the descriptors the process holds open; none may still resolve to
        // the file.
        for (File fd : new File("/proc/self/fd").listFiles()) assertNotEquals(path, fd.getCanonicalPath());
    }

    @Test
    public void versionCompareRules() {
        // The first argument is the running version and the second the store's. A newer patch only
        // recommends an update, a newer minor or major forces one, and an equal or older store
        // version or a null is compatible.
        assertEquals(VersionStatus.RECOMMAND_UPDATE, app.isLibraryVersionCompatible("1.2.3", "1.2.5"));
        assertEquals(VersionStatus.MUST_UPDATE, app.isLibraryVersionCompatible("1.1.9", "1.2.0"));
        assertEquals(VersionStatus.MUST_UPDATE, app.isLibraryVersionCompatible("1.9.9", "2.0.0"));
        assertEquals(VersionStatus.COMPATIBLE, app.isLibraryVersionCompatible("2.0.0", "1.9.9"));
        assertEquals(VersionStatus.COMPATIBLE, app.isLibraryVersionCompatible("1.3.0", "1.2.9"));
        assertEquals(VersionStatus.COMPATIBLE, app.isLibraryVersionCompatible("1.2.3", "1.2.3"));
        assertEquals(VersionStatus.COMPATIBLE, app.isLibraryVersionCompatible("1.2.3", null));
    }
}
