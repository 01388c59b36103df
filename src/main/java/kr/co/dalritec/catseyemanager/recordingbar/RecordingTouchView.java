package kr.co.dalritec.catseyemanager.recordingbar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class RecordingTouchView extends View {

    public RecordingTouchView(Context context) {
        super(context);
    }

    public RecordingTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordingTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    Context context;
    float lastX;

    final float resetPos = 0.1f;
    final float stepCount = 30;

    float leftThreshold;
    float rightThreshold;

    float currentPos;
    float targetPos;
    float step;

    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Kept so that each handler tick reports the finger x of the most recent event. The x
            // is copied, since the framework recycles the event once this returns.
            lastX = event.getX();

            // 폭의 10% 이내를 터치 -> 왼쪽으로 계속 스크롤
            if (leftThreshold >= event.getX()) {
                // Clearing both before sending keeps a single self-repeating LEFT chain. Otherwise
                // each touch event in the edge zones would start another chain and multiply the
                // scroll rate, or leave the RIGHT chain running beside it.
                handler.removeMessages(LEFT_WHAT);
                handler.removeMessages(RIGHT_WHAT);
                handler.sendEmptyMessage(LEFT_WHAT);
            }

            // 폭의 90% 이상을 터치 -> 오른쪽으로 계속 스크롤
            else if (rightThreshold <= event.getX()) {
                handler.removeMessages(LEFT_WHAT);
                handler.removeMessages(RIGHT_WHAT);
                handler.sendEmptyMessage(RIGHT_WHAT);
            }

            // 0.1~0.9 사이를 터치하고 있으면 스크롤 할 필요 없으니 그동안 보내진 메시지 지우고 스크롤 정지
            else {
                handler.removeMessages(LEFT_WHAT);
                handler.removeMessages(RIGHT_WHAT);

                // 스크롤 값을 초기값으로 되돌린다
                currentPos = resetPos;
            }

            // The zone check above runs for every action, so on ACTION_UP or ACTION_CANCEL it may
            // have just queued a tick. The removals under ACTION_CANCEL, which ACTION_UP falls
            // through to, cancel it again.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    callback.onDown(event.getX(), event.getY());

                    // 30단계에 걸쳐 0.1에서 80까지 증가한다
                    targetPos = 80.0f;
                    // The ramp takes 30 ticks: (80 - 0.1) / 30 ≈ 2.663 per tick, so it reaches 80
                    // after about 300 ms at one tick every 10 ms.
                    step = (targetPos - resetPos) / stepCount;

                    return true;
                case MotionEvent.ACTION_UP:
                    callback.onUp(event.getX(), event.getY());
                    // falls through: a cancelled gesture stops the scroll without a seek
                case MotionEvent.ACTION_CANCEL:
                    // 30단계 애니메이션 중지
                    handler.removeMessages(LEFT_WHAT);
                    handler.removeMessages(RIGHT_WHAT);

                    currentPos = resetPos;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    callback.onMove(event.getX(), event.getY());
                    return true;
                default:
                    return false;
            }

        }
    };
    TouchCallback callback;

    public void attach(TouchCallback callbacks, int width) {
        setOnTouchListener(touchListener);
        this.callback = callbacks;

        setWidth(width);
    }

    /**
     * The edge zones are the outer 10% on each side: a width of 1000 gives 100 and 900. This is
     * called again when the width changes.
     */
    public void setWidth(int width) {
        this.leftThreshold = width * 0.1f;
        this.rightThreshold = width * 0.9f;

        context = getContext();
    }

    private static final long frameDelay = 10;
    private static final int LEFT_WHAT = 0;
    private static final int RIGHT_WHAT = 1;

    WeakHandler handler = new WeakHandler(this);

    // 뷰를 WeakReference로 참조하는 핸들러
    private static class WeakHandler extends Handler {

        /**
         * A queued delayed message holds the view only weakly, so it does not keep the view alive.
         * Once the view is collected, handleMessage drops the message and the chain stops.
         */
        private final WeakReference<RecordingTouchView> viewRef;

        public WeakHandler(RecordingTouchView view) {
            this.viewRef = new WeakReference<RecordingTouchView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordingTouchView view = viewRef.get();
            if (view != null) {
                view.dispatchMessage(msg);
            }
        }
    }

    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case LEFT_WHAT:
                callback.onScrollLeft(currentPos, lastX);
                // The callback gets the value from before the increment. The last increment can
                // overshoot 80 by less than one step for one tick before it is clamped.
                if (currentPos < targetPos) {
                    currentPos += step;
                } else {
                    currentPos = targetPos;
                }
                // Each tick reschedules itself. The chain ends only when onTouch removes the
                // message, the view is detached, or it has been collected.
                handler.sendEmptyMessageDelayed(LEFT_WHAT, frameDelay);
                break;
            case RIGHT_WHAT:
                callback.onScrollRight(currentPos, lastX);
                if (currentPos < targetPos) {
                    currentPos += step;
                } else {
                    currentPos = targetPos;
                }
                handler.sendEmptyMessageDelayed(RIGHT_WHAT, frameDelay);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeMessages(LEFT_WHAT);
        handler.removeMessages(RIGHT_WHAT);
        super.onDetachedFromWindow();
    }

    interface TouchCallback {
        void onDown(float x, float y);
        void onMove(float x, float y);
        void onUp(float x, float y);
        void onScrollLeft(float dx, float x);
        void onScrollRight(float dx, float x);
    }
}
