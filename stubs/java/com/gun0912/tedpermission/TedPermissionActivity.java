package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.util.ArrayList;

/** Stand-in part of TedPermission: a transparent activity that asks for the missing permissions. */
public class TedPermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_DENIED_MESSAGE = "denied_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        PermissionListener listener = TedPermission.pendingListener;
        TedPermission.pendingListener = null;
        if (denied.isEmpty()) {
            if (listener != null) listener.onPermissionGranted();
        } else {
            int message = getIntent().getIntExtra(EXTRA_DENIED_MESSAGE, 0);
            // The denied message is shown here as a Toast, whereas the library shows it in a
            // dialog that offers to open the app's settings.
            if (message != 0) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            if (listener != null) listener.onPermissionDenied(denied);
        }
        finish();
    }
}
