/*
 * Reports connectivity in two ways. isConnected checks the Wi-Fi and mobile network entries
 * directly. getNetworkType looks only at the active network and reduces it to three values, and
 * getNetworkStatusText turns that value into a display string.
 */
package kr.co.dalritec.catseyemanager.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /**
     * Wi-Fi is checked before mobile, and CONNECTING counts as connected. If the service or either
     * network entry is null, the resulting NullPointerException is caught and false is returned.
     */
    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                return true;
            }
            NetworkInfo.State mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            //noinspection SimplifiableIfStatement
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                return true;
            }
        }
        catch (NullPointerException ex) {
            return false;
        }
        return false;
    }

    public enum NetworkType {
        TYPE_WIFI,
        TYPE_MOBILE,
        TYPE_NOT_CONNECTED
    }

    /**
     * An active network of any type other than Wi-Fi or mobile, such as Ethernet, is reported as
     * not connected, the same as having no active network.
     */
    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.TYPE_WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.TYPE_MOBILE;
            } else {
                return NetworkType.TYPE_NOT_CONNECTED;
            }
        } else {
            return NetworkType.TYPE_NOT_CONNECTED;
        }
    }

    /**
     * Each of the three types has its own text, so the result is not null for the current enum
     * values.
     */
    public static String getNetworkStatusText(Context context) {
        String status = null;

        NetworkType nt = getNetworkType(context);
        switch (nt) {
            case TYPE_WIFI:
                status = "Wifi enabled";
                break;
            case TYPE_MOBILE:
                status = "Mobile data enabled";
                break;
            case TYPE_NOT_CONNECTED:
                status = "Not connected to Internet";
                break;
        }

        return status;
    }
}
