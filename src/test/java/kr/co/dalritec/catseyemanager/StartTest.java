/*
 * Checks the start path on a fresh install: the launcher ends on LoginActivity with the id and
 * password fields shown. The test waits for the app to connect before tapping login with both
 * fields empty, so the warning dialog about empty fields is what appears; its text is found
 * through host.AppHost.describe of the login screen.
 */
package kr.co.dalritec.catseyemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import kr.co.dalritec.catseyemanager.view.LoginActivity;

/** The README's start path: the launcher on a fresh install ends on the login screen. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherEndsOnLoginScreenWhichRefusesEmptyFields() {
        Activity reached = startApp();

        assertTrue("login screen expected, got " + reached, reached instanceof LoginActivity);
        assertEquals(View.VISIBLE, reached.findViewById(R.id.etIdField).getVisibility());
        assertEquals(View.VISIBLE, reached.findViewById(R.id.etPasswordField).getVisibility());

        await("the connection", () -> app.isConnected());
        reached.findViewById(R.id.ibtnLogin).performClick();
        await("the warning", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.AppHost.describe(reached).contains(app.getString(R.string.warning_empty_id_pw_field)));
    }
}
