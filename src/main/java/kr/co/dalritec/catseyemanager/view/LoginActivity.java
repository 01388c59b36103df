/*
 * Login screen that fills in the last used id, checks the server connection and the fields, and
 * sends the credentials through CatsEyeControl as one '\b'-separated string. Replies arrive in
 * onLoginSucceeded and onLoginFailed. Success stores the user id, nickname and the id and
 * password, then opens MainTabActivity. onConnected runs when the link comes up and unregisters
 * the device's registration id when no login info is stored.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.utils.NetworkUtil;
import kr.co.dalritec.catseyemanager.utils.PacketParser;

public class LoginActivity extends CatsEyeActivity {

    EditText idField;
    EditText passwordField;
    RelativeLayout loginButton;
    RelativeLayout joinButton;
    ActionBar actionBar;

    String id;
    String password;

    AppPreferences accountStore;
    MessageDialog dialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scalable_login);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        accountStore = new AppPreferences(this);
        // The screen size is saved again on every creation of this screen.
        accountStore.saveScreenSize(this);

        bindViews();
        restoreSavedId();
        setupListeners();
    }

    private void bindViews() {
        idField = (EditText) findViewById(R.id.etIdField);
        passwordField = (EditText) findViewById(R.id.etPasswordField);
        loginButton = (RelativeLayout) findViewById(R.id.ibtnLogin);
        joinButton = (RelativeLayout) findViewById(R.id.ibtnJoin);
    }

    private void restoreSavedId() {
        actionBar = getSupportActionBar();
        assert(actionBar != null);
        // restoreSavedId also hides the action bar, which it asserts is present.
        actionBar.hide();
        String savedId = accountStore.getLoginId();
        // With a saved id, focus moves straight to the password field.
        if (savedId != null) {
            idField.setText(savedId);
            passwordField.requestFocus();
        }
    }

    private void setupListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The two messages tell apart a device with no network from a network that cannot
                // reach the server; in both cases nothing is sent.
                if( !catsEyeApp.isConnected() ) {
                    if( NetworkUtil.isConnected(LoginActivity.this) ) {
                        dialog = new MessageDialog(LoginActivity.this, getString(R.string.not_connected_to_server));
                        dialog.show();
                    }
                    else {
                        dialog = new MessageDialog(LoginActivity.this, getString(R.string.network_not_connected));
                        dialog.show();
                    }
                    return;
                }

                id = idField.getText().toString();
                password = passwordField.getText().toString();

                // An empty id or password is rejected before anything is stored or sent.
                if ("".equals(id) || "".equals(password)) {
                    dialog = new MessageDialog(LoginActivity.this, getString(R.string.warning_empty_id_pw_field));
                    dialog.show();
                    return;
                }

                // The id is saved before the reply arrives, so it is filled in next time even if
                // the login fails.
                accountStore.setLoginId(id);
                String language = catsEyeApp.getLanguage();
                String currVer = accountStore.getLocalProtocolVersion();
                // Field order is id, password, the literal 1, the local protocol version and the
                // language, joined by '\b'.
                catsEyeApp.CatsEyeControl(ClientRequestType.LOGIN_WITH_IDPW, id + "\b" + password + "\b1\b" + currVer + "\b" + language);

            }
        });
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration happens in an external browser, not inside this app.
                Uri uri = Uri.parse("http://members.example/bbs/register.php?device=mobile");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    private void goToMain() {
        Intent i = new Intent(LoginActivity.this, MainTabActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }



    @Override
    public void onConnected() {

        String info = accountStore.getLoginInfo();

        // Runs only when no login info is saved and a registration id exists.
        if( info == null || info.equals("") ) {
            String registrationId = accountStore.getRegistrationId();
            if (registrationId != null && !"".equals(registrationId)) {
                catsEyeApp.CatsEyeControl(ClientRequestType.UNREGIST_RID, catsEyeApp.getDeviceUUID());
            }
        }
    }

    @Override
    public void onLoginSucceeded(PacketParser.Config config) {
        accountStore.setUserId(config.userId);
        accountStore.setNickname(config.nick);

        // id and password are set only after the login button passes its checks. A success reply
        // without a press here stores the user id and nickname but neither saves login info nor
        // opens the main screen.
        if(id != null && password != null) {
            accountStore.setLoginInfo(id + "\b" + password);
            goToMain();
        }
    }

    @Override
    public void onLoginFailed() {

        // The failure dialog is shown from code posted to the UI thread with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new MessageDialog(LoginActivity.this, getString(R.string.login_fail));
                dialog.show();
            }
        });
    }

}
