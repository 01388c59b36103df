package host;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.view.LoadingActivity;
import kr.co.dalritec.catseyemanager.view.LoginActivity;
import standin.StandInServer;

/**
 * The README's start command (mvn test -Dtest=AppStart): starts the stand-in server, runs the app
 * in Robolectric from its launcher and prints the screen it reaches. With -Dstart.login=id:password
 * it then logs in on the login screen, prints the screen after that, and starts the app once more
 * with the login stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Paths.get("stubs/server/data"));
        AppHost.Screens screens = new AppHost.Screens();
        try {
            AppHost.boot();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            screens.launch(LoadingActivity.class, launcher);
            System.out.println(AppHost.describe(screens.current()));
            Activity reached = screens.follow(3000, 15000);
            System.out.println(AppHost.describe(reached));

            String login = System.getProperty("start.login");
            if (login != null && reached instanceof LoginActivity) {
                String[] idAndPassword = login.split(":", 2);
                ((EditText) reached.findViewById(R.id.etIdField)).setText(idAndPassword[0]);
                ((EditText) reached.findViewById(R.id.etPasswordField)).setText(idAndPassword[1]);
                AppHost.waitFor(() -> ((kr.co.dalritec.catseyemanager.GlobalApplication) reached.getApplication()).isConnected(), 10000);
                reached.findViewById(R.id.ibtnLogin).performClick();
                System.out.println(AppHost.describe(screens.follow(3000, 15000)));

                // Started again with the login stored: the session is new, and the app logs in by itself.
                screens.closeAll();
                ((kr.co.dalritec.catseyemanager.GlobalApplication) reached.getApplication()).CatsEyeDetach();
                screens.launch(LoadingActivity.class, launcher);
                System.out.println("Started again with the stored login:");
                System.out.println(AppHost.describe(screens.follow(3000, 15000)));
            }
        } finally {
            screens.closeAll();
            AppHost.shutdown();
            server.stop();
        }
    }
}
