/*
 * On each broadcast, works out the active network type. On Wi-Fi or mobile it attaches the app's
 * connection, and when not connected it detaches it; it then logs the status text.
 */
package kr.co.dalritec.catseyemanager.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.dalritec.catseyemanager.GlobalApplication;

/**
 * 값이 변할때마다 체크를 해줘야 할경우 이것을 사용한다.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String statusText = NetworkUtil.getNetworkStatusText(context);
        NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType(context);

        GlobalApplication app = (GlobalApplication) context.getApplicationContext();
        // Every NetworkType value leads to either CatsEyeAttach or CatsEyeDetach, so each
        // broadcast makes exactly one of those calls.
        switch (networkType) {
            case TYPE_MOBILE:
            case TYPE_WIFI:
                app.CatsEyeAttach();
                break;
            case TYPE_NOT_CONNECTED:    // 네트워크가 연결이 끊긴 경우..
                app.CatsEyeDetach();
                break;
        }

        Logger.logDebug("Network State : " + statusText);
    }
}
