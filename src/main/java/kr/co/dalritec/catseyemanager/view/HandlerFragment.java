/*
 * Routes Messages through a Handler bound to the main looper into an overridable dispatchMessage,
 * so subclasses handle work sent from any thread on the UI thread.
 */
package kr.co.dalritec.catseyemanager.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * CatsEyeFragment with a Handler on the main looper. Messages sent from any thread (the native
 * callbacks, worker threads) reach dispatchMessage on the main thread, in the order sent.
 */
public class HandlerFragment extends CatsEyeFragment {
    /**
     * Overriding dispatchMessage bypasses Handler's own path through a message's Runnable callback
     * and handleMessage, so every message, even one carrying a callback, goes to the fragment's
     * dispatchMessage instead.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            HandlerFragment.this.dispatchMessage(msg);
        }
    };

    public Message obtainMessage() {
        return handler.obtainMessage();
    }

    public boolean sendMessage(Message msg) {
        return handler.sendMessage(msg);
    }

    public boolean postEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    /**
     * Runs on the main thread for every message sent; subclasses override it and call super.
     */
    public void dispatchMessage(Message msg) {
    }
}
