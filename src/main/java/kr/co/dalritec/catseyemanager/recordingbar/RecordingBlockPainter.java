/*
 * setupWindow must be called before drawing, parsing or touch handling, because it sets the
 * listener, window length, scale factors and the date pattern that parseSegments relies on.
 * parseSegments fills one start-to-stop map per event type under the shared static LOCK and merges
 * overlaps. onDraw rebuilds the window from the clock and scrollOffset on every frame.
 * startRefresh drives a redraw every second through RefreshHandler, while touches and scrolls move
 * scrollOffset and report times to the SeekCallback. animateSeekTo and the jump methods scroll the
 * window so a chosen time lands under the pointer.
 */
package kr.co.dalritec.catseyemanager.recordingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.adapter.DateHelper;

/**
 * Draws recorded segments per event type on a time window that slides with the clock, plus tick
 * marks and labels. Touches map x to a time and report seeks. Times are epoch seconds; the tick
 * comments read 390 as 6.5 min.
 */
public class RecordingBlockPainter extends View implements RecordingTouchView.TouchCallback {

    /**
     * Static, so every instance of this view shares it; it guards segmentsByType during parsing,
     * drawing and segment jumps.
     */
    static final Object LOCK = new Object();
    /**
     * The list index is the event type code, and each map goes from a start second to a stop
     * second. LongSparseArray keeps keys in ascending order, which trimSegments and both jump
     * scans depend on.
     */
    ArrayList<LongSparseArray<Long>> segmentsByType = new ArrayList<>();
    /**
     * Seconds added to now - windowSeconds to get windowStart. Positive values let the window run
     * past now; negative values scroll into the past.
     */
    double scrollOffset;
    /**
     * One fifth of windowSeconds. With a 300 s window, the view can show at most 60 s beyond now.
     */
    double maxScrollOffset;
    /**
     * secondsPerPixel and pixelsPerSecond are reciprocal scale factors, recomputed whenever the
     * width or the window length changes.
     */
    float secondsPerPixel;
    float windowSeconds;
    /**
     * Only onDraw and setupWindow update this, so touch and jump conversions use the window as of
     * the last draw.
     */
    long windowStart;
    long windowEnd;
    int majorTickStep;
    int minorTickStep;
    float pixelsPerSecond;
    float viewWidth;
    float viewHeight;
    /**
     * Field initializers run after the View constructor, so getContext() already returns the
     * context here.
     */
    DateHelper timeFormatter = new DateHelper(getContext());
    Paint paint;
    private int textSize;
    SeekCallback listener;

    boolean scrolling;
    long scrollStartTime = 0;

    /**
     * Each animated seek takes 30 steps over 500 ms, about 16.7 ms per step.
     */
    float animationSteps = 30, animationDuration = 500;
    final float animationStepMs = animationDuration / animationSteps;
    /**
     * Created together with the view, so its messages run on the thread that constructed the view.
     */
    RefreshHandler handler = new RefreshHandler(this);

    public RecordingBlockPainter(Context context) {
        super(context);
        paint = new Paint();
    }

    public RecordingBlockPainter(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    public RecordingBlockPainter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
    }

    public void setupWindow(final SeekCallback listener, float windowSeconds, int w) {

        this.listener = listener;
        this.windowSeconds = windowSeconds;
        // Starting at the maximum offset puts now at 80% of the width. With 300 s over 600 px,
        // windowStart is now - 240 and now sits at x = 480.
        this.maxScrollOffset = this.windowSeconds * 0.2f;

        scrollOffset = maxScrollOffset;
        // Must follow the windowSeconds assignment above, since both scale factors divide by or
        // into it.
        setViewWidth(w);
        // Replaces any earlier segments with two empty maps.
        resetSegments(2);
        // parseSegments reads its date strings with this pattern.
        timeFormatter.setPattern("yyyy-MM-dd-HH-mm-ss");
        windowStart = DateHelper.getCurrentSeconds() - (long)this.windowSeconds + (long)scrollOffset;
    }

    public void setViewWidth(int w) {
        viewWidth = w;
        viewHeight = getResources().getDimensionPixelSize(R.dimen.recording_bar_painter_height);
        // windowSeconds must already be nonzero; at 0 pixelsPerSecond becomes infinite and
        // secondsPerPixel becomes 0.
        pixelsPerSecond = viewWidth / windowSeconds;
        secondsPerPixel = windowSeconds / viewWidth;
        // Text size is a quarter of the bar height. The cast applies before the shift, so a 120 px
        // height gives 30.
        textSize = (int)viewHeight>>2;
        paint.setTextSize(textSize);
    }

    public void startRefresh() {
        // Removing pending messages first keeps repeated calls from running more than one
        // one-second redraw loop.
        handler.removeMessages(REFRESH);
        handler.sendEmptyMessage(REFRESH);
    }

    public void stopRefresh() {
        // Only REFRESH is cancelled; a pending one-shot redraw (what 0) still runs.
        handler.removeMessages(REFRESH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = DateHelper.getCurrentSeconds();
        // The window is rebuilt from the clock on every frame, so it slides forward on its own.
        // When scrollOffset is not negative, the drawn range ends at now instead of the window's
        // right edge.
        windowStart = now - (long)windowSeconds + (long)scrollOffset;
        windowEnd = scrollOffset < 0 ? windowStart + (long)windowSeconds : now;

        // draw stored records
        synchronized (LOCK) {
            LongSparseArray<Long> segmentsArray;
            int arrayCount = segmentsByType.size();

            for (int i = 0; i < arrayCount; ++i) {
                EventType type = EventType.fromCode(i);
                segmentsArray = segmentsByType.get(i);

                float start, stop, top, height;
                for (int j = 0; j < segmentsArray.size(); ++j) {
                    long segStart = segmentsArray.keyAt(j);
                    if (segStart == 0) continue;

                    long segStop = segmentsArray.get(segStart);
                    // A segment is skipped unless it spans windowStart or starts inside
                    // windowStart..windowEnd, so one that ended before the window is never drawn.
                    if ((!(windowStart > segStart && segStop > windowStart)) && (windowStart > segStart || segStart > windowEnd)) {
                        continue;
                    }

                    // Clips the segment to seconds from windowStart. With windowStart 1000, a
                    // 990-1030 segment becomes 0-30 and is drawn from x 0 to 30 * pixelsPerSecond.
                    segStart = segStart - windowStart < 0 ? 0 : segStart - windowStart;
                    segStop = segStop - windowStart > (long) windowSeconds ? (long) windowSeconds : segStop - windowStart;


                    start = segStart * pixelsPerSecond;

                    // stop holds the width of the rectangle, not its right edge.
                    stop = (segStop - segStart) * pixelsPerSecond;
                    // NORMAL draws a thin cyan strip on the bottom sixth. MOTION and every other
                    // type share a taller band that starts at 1/8 of the height and covers 7/12 of
                    // it, told apart only by color.
                    switch (type) {
                        case NORMAL:
                            height = viewHeight * 0.16666667f;
                            top = viewHeight - viewHeight / 6f;
                            paint.setColor(Color.CYAN);
                            break;
                        case MOTION:
                            height = viewHeight * 0.5833333f;
                            top = viewHeight * 0.125f;
                            paint.setColor(Color.rgb(110, 140, 223));
                            break;
                        default:
                            height = viewHeight * 0.5833333f;
                            top = viewHeight * 0.125f;
                            paint.setColor(Color.YELLOW);
                            break;
                    }

                    // Draw segment
                    canvas.drawRect(start, top, start + stop, top + height, paint);

                }
            }
        }
        // draw timeline markers

        // Default, up to 6.5min(390)
        if( windowSeconds <= 390 )
        {
            minorTickStep = 10;
            majorTickStep = 60;
        }
        // up to 20min(1200)
        else if( windowSeconds <= 1200 )
        {
            minorTickStep = 60;
            majorTickStep = 300;
        }
        // up to 45min(2700)
        else if( windowSeconds <= 2700 )
        {
            minorTickStep = 120;
            majorTickStep = 600;
        }
        // up to 12.5 hour(45000)
        else if( windowSeconds <= 45000 )
        {
            minorTickStep = 300;
            majorTickStep = 1800;
        }
        // over 12.5hour(45000)
        else
        {
            minorTickStep = 3600;
            majorTickStep = 12*3600;
        }

        float tickHeight, tickTop;
        float xPos;
        // Rounds down to a multiple of the minor step, so ticks fall on whole multiples counted
        // from the epoch. With windowStart 1005 and a step of 10, the first tick is 1000 at a
        // negative x, just past the left edge.
        int windowStartTick = (int) windowStart;
        int startTick = windowStartTick;
        if ( startTick % minorTickStep != 0 ) {
            startTick = startTick - (startTick % minorTickStep);
        }

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2f);
        // Ticks stop at windowEnd, so while the window runs past now the area to the right of now
        // has no ticks.
        for (int i = startTick; i <= windowEnd; i += minorTickStep) {
            xPos = (i - windowStartTick) * pixelsPerSecond;

            // Major ticks are 1/6 of the height and minor ticks 1/8; only major ticks get a label.
            if ( i % majorTickStep == 0 ) {
                tickHeight = viewHeight / 6f;
            } else {
                tickHeight = viewHeight * 3f / 24f;
            }
            tickTop = viewHeight - tickHeight;
            canvas.drawLine(xPos, viewHeight, xPos, tickTop, paint);

            // Draw major tick labels
            if ( i % majorTickStep == 0 ) {
                timeFormatter.setEpochSeconds(i);
                // The label is shifted left by 1.2 text sizes to sit roughly over its tick, with
                // its baseline 2/5 of the height above the bottom.
                canvas.drawText(timeFormatter.formatAs("aa hh:mm"), xPos - (textSize*1.2f), viewHeight - (viewHeight*2f/5f), paint);
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Replaces the per-type maps with the given number of empty ones under LOCK. A negative count
     * changes nothing and returns false; zero leaves the list empty, so addSegment then ignores
     * every segment.
     */
    private boolean resetSegments(int types) {
        if (types < 0) return false;
        synchronized (LOCK) {
            segmentsByType.clear();
            for (int i = 0; i < types; ++i) {
                segmentsByType.add(new LongSparseArray<Long>());
            }
        }
        return true;
    }

    /**
     * Reads groups separated by ';', where group index i is the event type code and each group
     * holds ','-separated "date:duration" pairs. Dates follow the pattern set in setupWindow, and
     * durations are whole seconds. Pairs without exactly one ':' or with a duration of 0 or less
     * are skipped, and a non-numeric duration throws NumberFormatException.
     */
    long parseSegments(String dataString) {
        String[] typeStrings = dataString.split(";");
        EventType type;
        long timeStarted, timeStopped, timeDuration;
        for (int i = 0, len0 = typeStrings.length; i < len0; ++i) {
            String[] timePairs = typeStrings[i].split(",");
            for (String timePair : timePairs) {
                String[] dateAndDuration = timePair.split(":");
                if (dateAndDuration.length != 2) {
                    continue;
                }
                String dateString = dateAndDuration[0];
                timeDuration = Long.parseLong(dateAndDuration[1], 10);
                if (timeDuration > 0) {
                    timeFormatter.setDateString(dateString);
                    timeStarted = timeFormatter.getEpochSeconds();
                    timeStopped = timeStarted + timeDuration;

                    type = EventType.fromCode(i);
                    addSegment(type, timeStarted, timeStopped);
                }
            }
        }
        // Overlaps are merged before the redraw. Message 0 makes the invalidate run on the
        // handler's thread, and the return value is whatever trimSegments gives.
        long maximumDateValue = trimSegments();
        handler.sendEmptyMessage(0);
        return maximumDateValue;
    }

    /**
     * Keeps one stop per start: a duplicate start only replaces the stored stop when the new stop
     * is later. Starts of 0 or less are dropped, which is why onDraw can skip key 0.
     */
    void addSegment(EventType type, long timeRecordStarted, long timeRecordStopped) {
        synchronized (LOCK) {
            if( segmentsByType.size() == 0 ) {
                return;
            }

            if ( timeRecordStarted <= 0 )
            {
                return;
            }

            LongSparseArray<Long> segments = segmentsByType.get(type.getCode());
            Long startKey = segments.get(timeRecordStarted, null);

            if (startKey != null) {
                if (startKey < timeRecordStopped) {
                    segments.put(timeRecordStarted, timeRecordStopped);
                }
            } else {
                segments.put(timeRecordStarted, timeRecordStopped);
            }
        }
    }

    /**
     * For each type, merges a segment into the previously kept one when it starts at or before
     * that one's stop, relying on ascending keys. Returns the largest stop read during the scan
     * minus 60, or -60 when no type has two segments.
     */
    long trimSegments() {
        synchronized (LOCK) {
            int typeCount = segmentsByType.size();
            LongSparseArray<Long> segments;
            int segmentCount;
            long maxDate = 0;
            long currentStop, mergedStop, nextStart, nextStop;

            for( int i = 0; i < typeCount; i++ ) {
                segments = segmentsByType.get(i);
                segmentCount = segments.size();

                // k is the index of the last kept segment. After a merge, j is reset to k, so the
                // loop's j++ re-checks the new neighbor. For example, 10-20, 15-30, 40-50 becomes
                // 10-30, 40-50.
                for( int j = 1, k = 0; j < segmentCount; j++ ) {
                    currentStop = segments.valueAt(k);
                    nextStart = segments.keyAt(j);
                    if ( maxDate < currentStop ) maxDate = currentStop;

                    if ( currentStop >= nextStart )
                    {
                        nextStop = segments.valueAt(j);

                        if ( maxDate < nextStop ) maxDate = nextStop;

                        mergedStop = Math.max(currentStop, nextStop);


                        // Only widens the kept stop, so a next segment that lies fully inside it
                        // leaves the stop unchanged.
                        if ( currentStop < nextStop ) segments.setValueAt(k, mergedStop);
                        segments.removeAt(j);

                        segmentCount--;
                        j = k;
                    } else {
                        k = j;
                    }
                }
            }

            return maxDate - 60;
        }
    }

    @Override
    public void onDown(float x, float y) {
        long now = DateHelper.getCurrentSeconds();

        // x to time: windowStart + x * secondsPerPixel. Times past now are clamped to now and reported
        // as RTS, otherwise PTS.
        long startTime = windowStart + (long)(secondsPerPixel * x);
        TimestampMode timeMode = TimestampMode.PTS;

        if ( startTime > now ) {
            startTime = now;
            timeMode = TimestampMode.RTS;
        }

        // Reported as a seek start.
        listener.onSeekStart(timeMode, startTime, (int)x);
    }

    /**
     * Uses the same mapping and clamp as onDown, reported as onSeekEnd while dragging.
     */
    @Override
    public void onMove(float x, float y) {
        long now = DateHelper.getCurrentSeconds();
        long endTime = windowStart + (long)(secondsPerPixel * x);
        TimestampMode timeMode = TimestampMode.PTS;

        if ( endTime > now ) {
            endTime = now;
            timeMode = TimestampMode.RTS;
        }

        listener.onSeekEnd(timeMode, endTime, (int)x);
    }

    /**
     * Uses the same mapping, reported as onSeekProgress with smooth true; isRealTime marks a
     * release past now.
     */
    @Override
    public void onUp(float x, float y) {
        long now = DateHelper.getCurrentSeconds();

        long seekTime = windowStart + (long)(secondsPerPixel * x);
        TimestampMode timeMode = TimestampMode.PTS;

        boolean isRealTime = false;
        if ( seekTime > now ) {
            seekTime = now;
            timeMode = TimestampMode.RTS;
            isRealTime = true;
        }

        listener.onSeekProgress(timeMode, seekTime, (int)x, isRealTime, true);
    }

    @Override
    public void onScrollLeft(float dx, float x) {
        // Moves the window back by the drag distance in seconds, with no lower bound. Dragging 100
        // px at 0.5 s per px moves it 50 s.
        scrollOffset -= (dx * secondsPerPixel);

        // windowStart only changes on the next draw, so the time reported here comes from the
        // window before this scroll.
        onMove(x,0);
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onScrollRight(float dx, float x) {
        // Moves toward now, clamped at maxScrollOffset so the view never shows more than 20% of
        // its width past now.
        scrollOffset += (dx * secondsPerPixel);
        if ( scrollOffset > maxScrollOffset ) {
            scrollOffset = maxScrollOffset;
        }

        onMove(x,0);
        handler.sendEmptyMessage(0);
    }

    /**
     * Scrolls so that seekTo ends up under pointerXPos, reports the seek at once, and then
     * animates the scroll in the background.
     */
    void animateSeekTo(final long seekTo, boolean smooth, float pointerXPos) {
        long now = DateHelper.getCurrentSeconds();
        TimestampMode timeMode = TimestampMode.PTS;

        if ( seekTo >= now) {
            timeMode = TimestampMode.RTS;
        }

        long seekDistance = seekTo - windowStart;
        // Finds the seconds of scroll that bring seekTo under the pointer. With a 300 s window
        // over 600 px, windowStart 1000, seekTo 1100 and pointer 100: 200 px - 100 px = 100 px,
        // which is 50 s, so the new window starts at 1050 and seekTo sits at x 100.
        double offsetDistance = ((long)(seekDistance * pixelsPerSecond) - pointerXPos) * secondsPerPixel;
        boolean newPointerX = false;

        // If the scroll would pass the future limit, it stops at the limit and reports the pointer
        // where seekTo will sit in the new window.
        if ( scrollOffset + offsetDistance > maxScrollOffset) {
            offsetDistance = maxScrollOffset - scrollOffset;
            newPointerX = true;
        }

        final double stepOffset = offsetDistance / animationSteps;
        long newWindowStart = now - (long)(windowSeconds) + (long)scrollOffset + (long)offsetDistance;
        long pointerXPosition = newPointerX ? (long)((seekTo - newWindowStart) * pixelsPerSecond) : (long)pointerXPos;
        // isRealtimeZone uses seekTo > now while timeMode uses >=, so a seekTo equal to now gives
        // RTS with isRealtimeZone false.
        listener.onSeekProgress(timeMode, seekTo, (int)pointerXPosition, seekTo > now, smooth);

        final double newScrollOffset = scrollOffset + offsetDistance;

        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                scrolling = true;
                scrollStartTime = System.currentTimeMillis();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                int step = -1;

                // Runs 29 equal steps, sleeping so that step n ends about n * 16.7 ms after the
                // start; a step that is already late does not sleep.
                while (++step < animationSteps - 1) {
                    scrollOffset += stepOffset;
                    publishProgress();

                    long msElapsed = System.currentTimeMillis() - scrollStartTime;
                    long msRequired = (int)(animationStepMs * (step + 1));

                    if (msRequired > msElapsed) {
                        try {
                            Thread.sleep(msRequired - msElapsed);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Setting the exact target as the 30th step removes rounding drift from the
                // repeated additions.
                scrollOffset = newScrollOffset;

                publishProgress();

                return null;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                // Runs on the UI thread, where invalidate has to be called.
                RecordingBlockPainter.this.invalidate();

                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                scrolling = false;
            }
        }.execute();
    }

    /**
     * Looks through list indexes 1 and up for the latest segment that both starts and stops before
     * the time under xPos, then seeks to one second before its start. Returns false without
     * seeking when there is none.
     */
    boolean jumpToPreviousSegment(float xPos) {
        LongSparseArray<Long> segmentsArray;
        long segStart, segStop;
        long seekTo = -1L;

        long xPosTime = (long)(windowStart + ((double) xPos * secondsPerPixel));

        synchronized ( LOCK ) {
            for (int i = 1, len = segmentsByType.size(); i < len; i++) {
                segmentsArray = segmentsByType.get(i);

                for (int j = segmentsArray.size() - 1; j >= 0; j--) {
                    segStart = segmentsArray.keyAt(j);
                    if (segStart == 0) continue;

                    segStop = segmentsArray.get(segStart);

                    if (segStart < xPosTime && segStop < xPosTime) {
                        // Scanning backward, the first match in each type is its latest; across
                        // types, the larger start wins.
                        if ((seekTo < 0 || seekTo < segStart)) {
                            seekTo = segStart;
                            break;
                        }
                    }
                }
            }

            if ( seekTo > 0 ) {
                animateSeekTo(seekTo-1, false, xPos);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Looks through list indexes 1 and up for the earliest start more than 3 s after the time
     * under xPos, then seeks to one second before it. Because jumps land one second before a
     * start, the 3 s margin keeps a repeated call from picking the same segment. With no later
     * segment, it seeks to now at x 0 and returns false.
     */
    boolean jumpToNextSegment(float xPos) {
        long xPosTime = (long)(windowStart + ((double) xPos * secondsPerPixel));
        LongSparseArray<Long> segmentsArray;
        long segStart;
        long seekTo = -1;

        synchronized (LOCK) {
            for (int i = 1, len = segmentsByType.size(); i < len; i++) {
                segmentsArray = segmentsByType.get(i);

                for (int j = 0, len2 = segmentsArray.size(); j < len2; j++) {
                    segStart = segmentsArray.keyAt(j);

                    if (segStart > xPosTime + 3) {
                        if (seekTo < 0 || seekTo > segStart) {
                            seekTo = segStart;
                            break;
                        }
                    }
                }
            }
        }

        if ( seekTo > 0) {
            animateSeekTo(seekTo-1, false, xPos);
        } else {
            long now = DateHelper.getCurrentSeconds();
            animateSeekTo(now, false, 0);
            return false;
        }

        return true;
    }

    /**
     * Inverse of the touch mapping. With windowStart 1000 and 0.5 s per px, time 1100 gives x 200.
     */
    int timeToX(long time) {
        return (int)((time - windowStart) / secondsPerPixel);
    }

    /**
     * Message 0 is a one-shot redraw; REFRESH redraws and reposts itself every second until
     * stopRefresh.
     */
    final static int REFRESH = 1;

    /**
     * Holds the view weakly so pending delayed REFRESH messages do not keep a detached view alive;
     * messages that arrive after the view is collected are dropped.
     */
    private static class RefreshHandler extends Handler {
        private final WeakReference<RecordingBlockPainter> recordingBlockPainter;

        public RefreshHandler(RecordingBlockPainter recordingBlockPainter) {
            this.recordingBlockPainter = new WeakReference<>(recordingBlockPainter);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordingBlockPainter view = this.recordingBlockPainter.get();
            if ( view != null ) {
                view.dispatchMessage(msg);
            }
        }
    }

    /**
     * Recomputes the scale and the future limit for a new window length without touching
     * scrollOffset or redrawing. An offset above the new limit stays until the next clamp in
     * onScrollRight or animateSeekTo.
     */
    void setWindowSeconds(float val) {
        windowSeconds = val;
        maxScrollOffset = windowSeconds * 0.2f;
        pixelsPerSecond = viewWidth / windowSeconds;
        secondsPerPixel = windowSeconds / viewWidth;
    }

    public void dispatchMessage(Message msg) {
        switch( msg.what ) {
            case 0:
                this.invalidate();
                break;
            case REFRESH:
                this.invalidate();
                handler.sendEmptyMessageDelayed(REFRESH, 1000);
                break;
            default:break;
        }
    }

    /**
     * onSeekStart comes from onDown, onSeekEnd from onMove and both scrolls, and onSeekProgress
     * from onUp and animateSeekTo. position_abs is in epoch seconds and position_x is the
     * pointer's pixel.
     */
    interface SeekCallback {
        void onSeekStart(TimestampMode timestampMode, long position_abs, int position_x);
        void onSeekProgress(TimestampMode timestampMode, long position_abs, int position_x, boolean isRealtimeZone, boolean smooth);
        void onSeekEnd(TimestampMode timestampMode, long position_abs, int position_x);
    }
}
