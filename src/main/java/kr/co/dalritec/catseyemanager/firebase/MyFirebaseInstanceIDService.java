/*
 * Receives a refreshed Firebase instance ID token, saves it through
 * AppPreferences.setRegistrationId, then reports it to the server, but only when login info is
 * stored. The token is saved before the null or empty check in sendTokenToServer, so even a token
 * that is never sent reaches setRegistrationId.
 */
package kr.co.dalritec.catseyemanager.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    AppPreferences store;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
        store = new AppPreferences(this);
        store.setRegistrationId(refreshedToken);

        sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String refreshedToken) {
        // Relies on the store field assigned in onTokenRefresh; if it is called before that, store
        // is still null and this line throws NullPointerException.
        if(store.getLoginInfo() != null) {
            GlobalApplication application = (GlobalApplication) getApplicationContext();
            if (refreshedToken == null || refreshedToken.equals(""))
                return;

            String language = application.getLocale().getLanguage();

            // The REGIST_RID payload is four fields joined by backspace characters: the constant
            // "1", the locale language code, the token and the device UUID, for example
            // "1\ben\b<token>\b<uuid>".
            application.CatsEyeControl(ClientRequestType.REGIST_RID,
                    "1" + "\b" +
                            language + "\b" +
                            refreshedToken + "\b" +
                            application.getDeviceUUID());
            return;
        }
    }
}
