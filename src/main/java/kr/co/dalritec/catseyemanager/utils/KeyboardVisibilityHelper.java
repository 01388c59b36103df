/*
 * Tracks the keyboard around an edit by watching where the container's bottom edge sits on screen.
 * Every EditText under the container gets this focus listener. A focus gain records the bottom y,
 * sets animating and wakes a background watcher thread. The watcher reports onStarted once the
 * bottom moves, then waits for it to return to the recorded y and reports onSettled. It then posts
 * a message, and the handler clears the focused view's focus on its own thread.
 */
package kr.co.dalritec.catseyemanager.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class KeyboardVisibilityHelper implements View.OnFocusChangeListener {

    private InputMethodManager inputMethodManager;
    private ViewGroup container;
    private List<EditText> editTexts;

    private View focusedView;
    private int[] location;
    /**
     * Screen y of the container's bottom when the current cycle began; the watcher compares each
     * new reading against it.
     */
    private int focusBottomY;
    /**
     * Read and written by both the UI thread and the watcher, hence volatile. It stays true until
     * the watcher finishes a cycle, and while it is true, focus gains only update focusedView.
     */
    private volatile boolean animating;

    private KeyboardWatcher watcher;

    /**
     * The watcher thread starts right away and sleeps until a focus gain. The handler field is
     * created on this constructor's thread, so the constructor must run on a thread with a looper,
     * such as the main thread.
     */
    public KeyboardVisibilityHelper(ViewGroup container, InputMethodManager inputMethodManager) {
        this.container = container;
        makeFocusable();
        attachFocusListeners(container);
        this.inputMethodManager = inputMethodManager;
        location = new int[2];
        animating = false;
        watcher = new KeyboardWatcher();
        watcher.start();
    }

    /**
     * Must be set before any EditText gains focus, because the watcher calls the callback without
     * a null check.
     */
    public void setCallback(KeyboardCallback callback) {
        watcher.setCallback(callback);
    }

    /**
     * Ends the watcher thread. The screen calls it when it stops; the helper is not used again.
     */
    public void release() {
        watcher.running.set(false);
        watcher.wakeUp();
    }

    /**
     * Writes into the shared location array and returns the screen y of the container's bottom
     * edge; for example, a top at 100 with height 800 gives 900.
     */
    private int getViewBottom() {
        container.getLocationOnScreen(location);
        return location[1] + container.getHeight();
    }

    private void makeFocusable() {
        container.setFocusable(true);
        container.setFocusableInTouchMode(true);
    }

    /**
     * Recurses into each nested group before the EditText check, so EditTexts at any depth get the
     * listener and land in editTexts.
     */
    private void attachFocusListeners(ViewGroup container) {
        if (editTexts == null) {
            editTexts = new ArrayList<>();
        }

        final int childCount = container.getChildCount();
        for (int i = 0; i <= childCount - 1; i++) {
            View view = container.getChildAt(i);
            if (view instanceof ViewGroup) {
                attachFocusListeners((ViewGroup)view);
            }
            if (view instanceof EditText) {
                EditText editText = (EditText)view;
                editText.setOnFocusChangeListener(this);
                editText.setCursorVisible(true);
                editTexts.add(editText);
            }
        }
    }

    private class KeyboardWatcher extends Thread {
        private AtomicBoolean running;

        private KeyboardCallback callback;

        public KeyboardWatcher() {
            this.running = new AtomicBoolean(true);
        }

        public void setCallback(KeyboardCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            while (running.get()) {
                synchronized (this) {
                    try {
                        // A focus that came before this wait has already set animating, so its
                        // wake-up is not lost.
                        while (!animating && running.get()) {
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Busy-polls without sleeping until the bottom moves away from the recorded y.
                int currentLocation = getViewBottom();
                while (currentLocation == focusBottomY && running.get()) {
                    currentLocation = getViewBottom();
                }
                if (running.get()) {
                    callback.onStarted();
                }

                // Keeps polling until the bottom sits above the recorded y, meaning the container
                // has shrunk.
                while (currentLocation >= focusBottomY && running.get()) {
                    currentLocation = getViewBottom();
                }

                // Then polls every 500 ms, or sooner when woken, until the bottom is back at the
                // recorded y.
                while (currentLocation != focusBottomY && running.get()) {
                    synchronized (this) {
                        try {
                            this.wait(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    currentLocation = getViewBottom();
                }

                if (running.get()) {
                    callback.onSettled();
                }

                // Clearing animating lets the next focus gain start a new cycle.
                if (animating && running.get()) {
                    animating = false;
                }

                // Focus is cleared through the handler rather than here, so that clearFocus runs
                // on the handler's thread and not on the watcher.
                if (running.get()) {
                    handler.obtainMessage(0).sendToTarget();
                }
            }
        }

        public void wakeUp() {
            synchronized (this) {
                this.notify();
            }
        }
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (focusedView != null) {
                    focusedView.clearFocus();
                    focusedView = null;
                }
            }
        }
    };

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            focusedView = view;
            // A focus gain in the middle of a cycle only swaps focusedView, so the view cleared at
            // the end is the last one focused.
            if (!animating) {
                focusBottomY = getViewBottom();
                animating = true;
                watcher.wakeUp();
            }
        }
    }

    public interface KeyboardCallback {
        void onStarted();
        void onSettled();
    }
}
