package com.gun0912.tedpermission;

import java.util.ArrayList;

/** Stand-in for the 1.x TedPermission listener (see TedPermission). */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
