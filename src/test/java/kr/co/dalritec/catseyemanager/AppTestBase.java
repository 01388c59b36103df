/*
 * Sets up Robolectric tests that run the whole app against a local server. Before each test it
 * starts the server from the data folder on disk, boots the app through AppHost and opens a screen
 * tracker. After each test it closes the screens, shuts the host down and stops the server, the
 * reverse of the start order. Its helpers drive launch and login through the real screens and wait
 * on conditions instead of sleeping for fixed times.
 */
package kr.co.dalritec.catseyemanager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import host.AppHost;
import kr.co.dalritec.catseyemanager.view.LoadingActivity;
import kr.co.dalritec.catseyemanager.view.LoginActivity;
import kr.co.dalritec.catseyemanager.view.MainTabActivity;
import standin.StandInServer;

/** Runs each test against a fresh stand-in server, with the app started the way its host does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;
    protected GlobalApplication app;
    protected AppHost.Screens screens;

    @Before
    public void startServerAndHost() throws Exception {
        server = StandInServer.start(Paths.get("stubs/server/data"));
        app = AppHost.boot();
        screens = new AppHost.Screens();
    }

    @After
    public void stopAll() {
        // Screens close first and the server stops last, so activities are torn down while their
        // host and server still exist.
        screens.closeAll();
        AppHost.shutdown();
        server.stop();
    }

    protected static void await(String what, BooleanSupplier condition) {
        // Fails with a message naming what was awaited if the condition is not true within 10000
        // ms.
        assertTrue("timed out waiting for " + what, AppHost.waitFor(condition, 10000));
    }

    /** Starts the launcher and follows its hand-overs. */
    protected Activity startApp() {
        screens.launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return screens.follow(2500, 15000); // LoadingActivity hands over after 2 s
    }

    /** From the login screen: types the account and taps the login button. */
    protected Activity login(Activity loginScreen, String id, String password) {
        ((EditText) loginScreen.findViewById(R.id.etIdField)).setText(id);
        ((EditText) loginScreen.findViewById(R.id.etPasswordField)).setText(password);
        // Waits for the connection before tapping, so the login request goes out on a live
        // connection.
        await("the connection", () -> app.isConnected());
        loginScreen.findViewById(R.id.ibtnLogin).performClick();
        return screens.follow(1500, 15000);
    }

    /** Starts the app and logs in; returns the main tabs. */
    protected MainTabActivity startLoggedIn(String id, String password) {
        Activity first = startApp();
        assertTrue(first instanceof LoginActivity);
        Activity main = login(first, id, password);
        assertTrue("main tabs expected, got " + main, main instanceof MainTabActivity);
        await("the login", () -> app.isLoggedIn());
        return (MainTabActivity) main;
    }
}
