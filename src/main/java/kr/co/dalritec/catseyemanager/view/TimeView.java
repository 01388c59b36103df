/*
 * Turns touches into seek positions over a TimeRenderer. A selector view follows the finger, its x
 * position becomes seconds behind now, and the result goes to a TimeViewListener: onSeek while
 * moving, onStateChanged on release. Holding in the outer 15% on either side starts a 33 ms
 * handler loop that shifts the renderer's scewTime to scroll the timeline, while message 0 slides
 * the selector back toward the live spot. renderer, selector, selectorWidth and listener must be
 * assigned, and touchListener attached to a view, before any event arrives, since every path uses
 * them.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Date;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.adapter.DateHelper;

public class TimeView extends RelativeLayout {
    public interface TimeViewListener {
        void onStateChanged(int mode, DateHelper time);
        void onSeek(DateHelper time, int scewTime, boolean realtime);
        void onDragChanged(boolean dragging);
    }

    /**
     * Message 0 slides the selector back to live; dirLeft and dirRight are also used as message
     * codes for edge scrolling.
     */
    TimeViewHandler handler;
    View selector;
    int selectorWidth;
    TimeRenderer renderer;
    public boolean enabled;
    TimeViewListener listener;
    /**
     * Seconds behind live from the last move, kept at 0 for live; getLatestSelectorTime reads it.
     */
    private int selectorOffset;
    private int width;
    final int dirNone = 0;
    final int dirLeft = 1;
    final int dirRight = 2;

    private int searchSpeed;
    private int searchStep;
    private DateHelper clock = new DateHelper(getContext());
    /**
     * True while an edge-scroll message is pending or looping; it stops each move from posting
     * another.
     */
    boolean dragging;

    public void setCallback(TimeViewListener listener) {
        this.listener = listener;
    }

    private static class TimeViewHandler extends Handler {
        private final WeakReference<TimeView> viewRef;
        public TimeViewHandler(TimeView view) {
            viewRef = new WeakReference<TimeView>(view);
        }
        @Override
        public void handleMessage(Message msg) {
            TimeView view = viewRef.get();
            if (view != null) {
                view.onTimerMessage(msg);
            }
        }
    }

    public TimeView(Context context) {
        super(context);
        handler = new TimeViewHandler(this);
    }

    public TimeView(Context context, AttributeSet attr) {
        super(context, attr);
        handler = new TimeViewHandler(this);
    }

    public TimeView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        handler = new TimeViewHandler(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
    }

    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int leftMargin, uts;
            int x;
            if (renderer.getMode() == renderer.modeOff) {
                return false;
            }
            // x is a raw screen coordinate compared with this view's width, so the edge zones line
            // up only when the view starts at the screen's left edge. leftMargin centres the
            // selector on the finger.
            leftMargin = (int) event.getRawX() - (selectorWidth>>1);
            x = (int) event.getRawX();

            switch (event.getAction()) {
                // A cancelled gesture ends like a lift, so the auto-scroll stops.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    handler.removeMessages(dirLeft);
                    handler.removeMessages(dirRight);
                    dragging = false;
                    listener.onDragChanged(false);
                    // When selectorOffset is 0, getLatestSelectorTime equals uts, so the selector
                    // counts as live and message 0 slides it home. Otherwise the clock that call
                    // just set, now minus the offset, goes out with modeRec.
                    uts = (int) (System.currentTimeMillis() / 1000) - renderer.getTimeSync();

                    if (getLatestSelectorTime() >= uts) {
                        handler.sendEmptyMessage(0);
                        listener.onStateChanged(renderer.modeLive, null);
                    } else {
                        listener.onStateChanged(renderer.modeRec, clock);
                    }
                    return true;
                case MotionEvent.ACTION_DOWN:
                    listener.onDragChanged(true);
                    // Stops any slide back to live so it does not move the selector under the
                    // finger.
                    handler.removeMessages(0);
                    // falls through to ACTION_MOVE
                case MotionEvent.ACTION_MOVE:
                    // start or stop auto-scrolling near the edges
                    if (!dragging && x <= width * 0.15) {
                        // start dragging
                        handler.sendEmptyMessageDelayed(dirLeft, 300);
                        // The 300 ms delay means a brief touch near an edge does not scroll;
                        // setting dragging keeps later moves from posting again.
                        dragging = true;
                    } else if (!dragging && x >= width * 0.85) {
                        // start dragging
                        handler.sendEmptyMessageDelayed(dirRight, 300);
                        dragging = true;
                    } else if (x > width * 0.15 && x < width * 0.85) {
                        // end dragging
                        handler.removeMessages(dirRight);
                        handler.removeMessages(dirLeft);
                        // Returning to the middle 70% cancels both directions, so scrolling stops
                        // without lifting the finger.
                        dragging = false;
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selector.getLayoutParams();
                    params.leftMargin = leftMargin;
                    selector.setLayoutParams(params);

                    // report the selected time to the listener
                    uts = (int) (System.currentTimeMillis() / 1000) - renderer.getTimeSync();
                    // Example: width 1080, range 180, skew 36 (6 px/s). x 864 gives 180-144-36 =
                    // 0, which is live; x 540 gives 54 s back; x 1000 gives -22, which is clamped
                    // to live.
                    selectorOffset = renderer.getTimeRange() - renderer.pixelsToTime(x) - renderer.getScewTime();
                    if (selectorOffset < 0) {
                        clock.setEpochSeconds(uts);

                        // Live seeks pass offset 0, and the enabled flag as realtime.
                        listener.onSeek(clock, 0, enabled);
                        selector.setBackgroundResource(R.drawable.selector_live);
                        renderer.setMode(renderer.modeLive);
                        selectorOffset = 0;
                    } else {
                        clock.setEpochSeconds(uts - selectorOffset);

                        listener.onSeek(clock, selectorOffset, enabled);
                        selector.setBackgroundResource(R.drawable.selector_rec);
                        renderer.setMode(renderer.modeRec);
                    }
                    return true;
                default:
                    break;
            }
            return false;
        }
    };

    public void onTimerMessage(Message msg) {
        int leftMargin, scewTime;
        int maxScew, newScew;
        scewTime = renderer.getScewTime();
        switch(msg.what) {
            case 0:
                // move the selector back to the live position
                leftMargin = (width - renderer.timeToPixels(scewTime)) - (selectorWidth >> 1);
                RelativeLayout.LayoutParams selectorParams = (RelativeLayout.LayoutParams) selector.getLayoutParams();
                selectorParams.leftMargin -= (width >> 6);
                selector.setLayoutParams(selectorParams);
                if (selectorParams.leftMargin >= leftMargin) {
                    handler.sendEmptyMessage(0);
                }
                break;
            case dirLeft:
                // move left
                newScew = scewTime - searchStep;
                renderer.setScewTime(newScew);
                handler.sendEmptyMessageDelayed(dirLeft, 33);
                renderer.invalidate();
                syncClock();
                break;
            case dirRight:
                // move right
                maxScew = renderer.getMaxScewTime();
                newScew = scewTime + searchStep;
                // Raising the skew moves back toward live, capped at maxScewTime.
                if (newScew > maxScew) {
                    newScew = maxScew;
                }
                renderer.setScewTime(newScew);
                handler.sendEmptyMessageDelayed(dirRight, 33);
                renderer.invalidate();
                syncClock();
                break;
        }
    }

    /**
     * Built from selectorOffset and timeSync, not from the selector's layout. It also overwrites
     * the shared clock that onStateChanged receives.
     */
    public int getLatestSelectorTime() {
        this.clock.setDate(new Date());
        if (selectorOffset != 0) {
            this.clock.addSeconds(-selectorOffset);
        }
        if (renderer.getTimeSync() != 0) {
            this.clock.addSeconds(-renderer.getTimeSync());
        }
        return (int) this.clock.getEpochSeconds();
    }

    /**
     * Reads the selector's current centre instead, so it reflects edge scrolling; a negative
     * result is not clamped to live here.
     */
    public int getEstimatedSelectorTime() {
        ViewGroup.MarginLayoutParams selectorParams = (ViewGroup.MarginLayoutParams) selector.getLayoutParams();
        int leftMargin = selectorParams.leftMargin;
        leftMargin += (selectorWidth >> 1);
        int uts = (int) (System.currentTimeMillis() / 1000) - renderer.getTimeSync();
        int selectorTime = renderer.getTimeRange() - renderer.pixelsToTime(leftMargin) - renderer.getScewTime();
        this.clock.setEpochSeconds(uts - selectorTime);
        return (int) this.clock.getEpochSeconds();
    }

    public void syncClock() {
        int secondsBehind;
        ViewGroup.MarginLayoutParams selectorParams = (ViewGroup.MarginLayoutParams) selector.getLayoutParams();
        int leftMargin = selectorParams.leftMargin;
        leftMargin += (selectorWidth >> 1);
        int uts = (int) (System.currentTimeMillis() / 1000) - renderer.getTimeSync();
        secondsBehind = renderer.getTimeRange() - renderer.pixelsToTime(leftMargin) - renderer.getScewTime();
        // Nothing is reported while the selector sits at or right of live, and reports always pass
        // realtime false.
        if (secondsBehind <= 0) {
            return;
        }
        clock.setEpochSeconds(uts - secondsBehind);
        listener.onSeek(clock, secondsBehind, false);
     }

    /**
     * searchStep is the time span of a fraction of the width at the renderer's current scale, so
     * call this after setTimeRange. For example, with width 1080 and range 180, speed 1 gives 13
     * px (2 s) and speed 5 gives 54 px (9 s). Other values leave the step unchanged.
     */
    public void setSearchSpeed(int searchSpeed) {
        this.searchSpeed = searchSpeed;
        switch (this.searchSpeed) {
            case 1:
                this.searchStep = this.renderer.pixelsToTime(width/80);
                break;
            case 2:
                this.searchStep = this.renderer.pixelsToTime(width/60);
                break;
            case 3:
                this.searchStep = this.renderer.pixelsToTime(width/40);
                break;
            case 4:
                this.searchStep = this.renderer.pixelsToTime(width/30);
                break;
            case 5:
                this.searchStep = this.renderer.pixelsToTime(width/20);
                break;
        }
    }
}
