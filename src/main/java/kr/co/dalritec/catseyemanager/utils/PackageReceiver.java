package kr.co.dalritec.catseyemanager.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 패키지가 교체되면 MyGcmListenerService를 다시 실행해 준다.
 */
public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action throws here, because equals is called on it.
        final String action = intent.getAction();
        if (action.equals(Intent.ACTION_PACKAGE_ADDED) ) {
            // 패키지명이 설치됨
        } else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // 패키지 명을 삭제함
        } else if(action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // 패키지 명을 변경함 ( 버전 업 )
            Intent i = new Intent("kr.co.dalritec.catseyemanager.gcm.MyGcmListenerService");
            // Setting the package makes the intent explicit. From Android 5.0, startService with
            // an implicit intent throws IllegalArgumentException.
            i.setPackage("kr.co.dalritec.catseyemanager");
            context.startService(i);
        }
    }
}
