/*
 * Shows a splash for at least two seconds, then opens MainTabActivity and finishes itself. A
 * background thread sleeps and then waits on the activity's monitor while stopped is set. onStart
 * clears the flag and notifies, onStop sets it, and onDestroy notifies so a waiting thread wakes
 * and sees the closed state. The main screen is therefore never opened while the splash is out of
 * sight or after it has closed.
 */
package kr.co.dalritec.catseyemanager.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;

import kr.co.dalritec.catseyemanager.R;

public class LoadingActivity extends Activity {

    // Set while the splash is out of sight (home, another app); the main screen waits for its return.
    private boolean stopped;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    // The condition is checked again after every wake-up. wait releases the
                    // monitor, so onStart and onDestroy can enter and notify.
                    synchronized (LoadingActivity.this) {
                        while (stopped && !isFinishing() && !isDestroyed()) LoadingActivity.this.wait();
                    }
                    // The user left with back during the splash, or it was destroyed: open nothing.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    Intent intent = new Intent(LoadingActivity.this, MainTabActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        synchronized (this) {
            stopped = false;
            // Wakes the splash thread if it is waiting, so it goes on to open the main screen.
            notifyAll();
        }
    }

    @Override
    protected void onStop() {
        synchronized (this) {
            // The flag is set under the same monitor the splash thread waits on, before
            // super.onStop runs.
            stopped = true;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            notifyAll();
        }
    }

}
