/*
 * Drives a timeline bar for recordings. A RecordingBlockPainter draws the time window and reports
 * seeks, and a RecordingTouchView feeds touches to it. A cursor view marks the current time: its
 * left margin plus half its width is the time x. Setup waits for the first layout, then restores
 * the saved time range and places the cursor. Seek callbacks from the painter move the cursor,
 * switch between RTS and PTS, refresh the time labels and notify the host activity. Picking a
 * range in OptionMenuFragment saves it and animates the window to the new span over 30 steps.
 */
package kr.co.dalritec.catseyemanager.recordingbar;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.adapter.DateHelper;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.utils.SnackbarUtil;

public class RecordingBarFragment extends Fragment implements RecordingBlockPainter.SeekCallback, OptionMenuFragment.SelectionListener {

    /**
     * Argument key for the start time in seconds. A value above 0 opens in PTS mode with that time
     * at the centre; otherwise the bar starts in RTS at the current time.
     */
    private static final String ARG_UTS = "UTS";

    // 문자열로 주어진 시각을 "yyyy-MM-dd-HH-mm" 형식으로 바꾼다
    public String formatFileTimestamp(String timeText) {
        // The painter's parse result is used as epoch seconds, narrowed to int, and formatted
        // through the shared dateHelper, which overwrites that helper's state.
        long seconds = blockPainter.parseSegments(timeText);
        dateHelper.setEpochSeconds((int) seconds);
        return dateHelper.formatAs("yyyy-MM-dd-HH-mm");
    }

    private RecordingBlockPainter blockPainter;
    private RecordingTouchView touchView;
    private View cursor;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private Button gotoLiveButton;
    private ImageButton timeRangeButton;

    private TextView dateText;
    private TextView eventTimeText;

    OptionMenuFragment fragmentOptionMenu;
    /**
     * Set during setup. Each conversion between cursor margin and time x adds or subtracts it, so
     * x always refers to the cursor's centre.
     */
    private int cursorHalfWidth;

    TimestampMode mode = TimestampMode.RTS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView, whose posted setup reads the saved range from
        // preferences.
        dateHelper = new DateHelper(getActivity());
        preferences = new AppPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_recording_bar, container, false);

        final int startTime = getArguments().getInt(ARG_UTS);

        blockPainter = (RecordingBlockPainter)rootView.findViewById(R.id.recordingBlockPainter);
        touchView = (RecordingTouchView)rootView.findViewById(R.id.recordingTouchView);
        cursor = rootView.findViewById(R.id.cursor);
        // Posted so it runs after layout, when the root view and cursor have real widths. The
        // painter window, the touch-view edge zones and the cursor position all depend on those
        // widths.
        cursor.post(new Runnable() {
            @Override
            public void run() {
                currentTimeRange = preferences.getTimeRange();
                TimeRangeButtons.setRangeBackgroundFromSeconds(timeRangeButton, currentTimeRange);

                blockPainter.setupWindow(RecordingBarFragment.this, currentTimeRange, getView().getWidth());
                touchView.attach(blockPainter, getView().getWidth());
                cursorHalfWidth = cursor.getWidth() >> 1;
                ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
                if (startTime > 0) {
                    mode = TimestampMode.PTS;
                    // Example: view width 1000 and cursor width 20 give cursorHalfWidth 10 and
                    // leftMargin 490, so the cursor centre and the seek target x are both 500.
                    cursorLayoutParams.leftMargin = getView().getWidth() / 2 - cursorHalfWidth;
                    blockPainter.animateSeekTo(startTime, false, cursorLayoutParams.leftMargin + cursorHalfWidth);

                    applyMode(TimestampMode.PTS, true);
                    updateTimeLabels(startTime);
                } else {
                    mode = TimestampMode.RTS;
                    // In RTS the cursor centre sits at 80% of the width: with width 1000 and half
                    // width 10 the margin is 790.
                    cursorLayoutParams.leftMargin = (int)(getView().getWidth() * 0.8 - cursorHalfWidth);
                    applyMode(TimestampMode.RTS, true);
                    updateTimeLabels(System.currentTimeMillis() / 1000);
                }

                cursor.setLayoutParams(cursorLayoutParams);
                blockPainter.invalidate();
            }
        });

        leftButton = (ImageButton)rootView.findViewById(R.id.ibtnLeft);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a range animation runs, since that animation changes the painter's
                // window and scroll offset on every frame.
                if (blockPainter.scrolling)
                    return;

                ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
                // The painter receives the cursor centre x. A false result means no earlier
                // segment was found, and a message is shown.
                boolean success = blockPainter.jumpToPreviousSegment(cursorHalfWidth + cursorLayoutParams.leftMargin);
                if (!success) {
                    SnackbarUtil.showTextSnackbar(getContext(), getView(), getString(R.string.quick_search_no_prev_event), Snackbar.LENGTH_LONG);
                }
            }
        });
        rightButton = (ImageButton)rootView.findViewById(R.id.ibtnRight);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blockPainter.scrolling)
                    return;

                ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
                final boolean success = blockPainter.jumpToNextSegment(cursorLayoutParams.leftMargin + cursorHalfWidth);
                if (!success) {
                    SnackbarUtil.showTextSnackbar(getContext(), getView(), getString(R.string.quick_search_no_event_goto_live), Snackbar.LENGTH_LONG);
                }
            }
        });
        gotoLiveButton = (Button)rootView.findViewById(R.id.ibtnGotoLive);
        gotoLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blockPainter.scrolling)
                    return;

                ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();

                // Uses the cursor centre as the target x, the same way as the setup seek.
                blockPainter.animateSeekTo(DateHelper.getCurrentSeconds(), false, cursorLayoutParams.leftMargin + cursorHalfWidth);
            }
        });
        timeRangeButton = (ImageButton)rootView.findViewById(R.id.ibtnTimeRange);
        timeRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the menu only when none is showing, so repeated taps don't stack copies.
                // The highlight starts at the index of the current range.
                if (fragmentOptionMenu == null || !fragmentOptionMenu.isAdded()) {
                    if (blockPainter.scrolling)
                        return;

                    fragmentOptionMenu = OptionMenuFragment.newInstance(TimeRangeButtons.rangeIndexForSeconds(currentTimeRange));
                    FragmentTransaction fragmentTransaction =
                            getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.optionsMenuLayout, fragmentOptionMenu);
                    // Put on the back stack so that popBackStack in onItemSelected, or the back
                    // key, removes it.
                    fragmentTransaction.addToBackStack(null);
                    // commit() only schedules the transaction, so the listener assigned next is in
                    // place before the menu's view exists.
                    fragmentTransaction.commit();

                    // 선택된 메뉴를 전달받기 위해 리스너를 지정한다
                    fragmentOptionMenu.listener = RecordingBarFragment.this;
                }
            }
        });

        dateText = (TextView)rootView.findViewById(R.id.tvDate);
        eventTimeText = (TextView)rootView.findViewById(R.id.tvEventTime);

        return rootView;
    }

    // 뷰 폭이 바뀌면 커서 위치를 폭의 비율에 맞춰 옮긴다
    public void scaleCursor(int newWidth, int oldWidth) {
        blockPainter.setViewWidth(newWidth);
        touchView.setWidth(newWidth);

        ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams)cursor.getLayoutParams();
        // Keeps the cursor centre at the same fraction of the width. Centre 500 of 1000 becomes
        // 400 of 800, so with half width 10 leftMargin goes from 490 to 390.
        cursorLayoutParams.leftMargin = (int)((cursorLayoutParams.leftMargin + cursorHalfWidth) * (newWidth / (double)oldWidth)) - cursorHalfWidth;
        cursor.setLayoutParams(cursorLayoutParams);
    }

    public void zoomIn() {
        blockPainter.startRefresh();
    }

    public void zoomOut() {
        blockPainter.stopRefresh();
    }

    // 이벤트 전달용
    public interface OnRecordingBarListener {
        void onTimeChanged(long utsSeconds);
        void onModeChanged(TimestampMode newTimestampMode, long timestampSeconds);
    }

    /**
     * Set in onAttach and cleared in onDetach. The seek callbacks call it, so they are expected
     * only while the fragment is attached.
     */
    public OnRecordingBarListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // 이벤트 전달용
        if (context instanceof OnRecordingBarListener) {
            listener = (OnRecordingBarListener) context;
        }
        else {
            // Fails at attach time when the host activity cannot receive time and mode events.
            throw new RuntimeException(context.toString()
                    + " must implement OnRecordingBarListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d("logdev", "RecordingBarFragment::onDetach()");
        super.onDetach();
        listener = null;
    }


    @Override
    public void onSeekStart(TimestampMode newTimestampMode, long timestampSeconds, int x) {
        ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams)cursor.getLayoutParams();
        // x is the new cursor centre reported by the painter.
        cursorLayoutParams.leftMargin = x - cursorHalfWidth;
        cursor.setLayoutParams(cursorLayoutParams);

        // false leaves the button states as they are. Only onSeekProgress refreshes them.
        applyMode(newTimestampMode, false);
        updateTimeLabels(timestampSeconds);
        listener.onTimeChanged(timestampSeconds);
    }

    @Override
    public void onSeekEnd(TimestampMode newTimestampMode, long timestampSeconds, int x) {
        ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams)cursor.getLayoutParams();
        cursorLayoutParams.leftMargin = x - cursorHalfWidth;
        cursor.setLayoutParams(cursorLayoutParams);

        applyMode(newTimestampMode, false);
        updateTimeLabels(timestampSeconds);
        listener.onTimeChanged(timestampSeconds);
    }

    @Override
    public void onSeekProgress(TimestampMode newTimestampMode, long timestampSeconds, int x, boolean atLive, boolean animated) {
        // At live, the cursor follows the painter's x for the current time instead of the reported
        // x.
        if (atLive) {
            // 현재 시각 위치로 커서를 옮긴다
            int liveMargin = blockPainter.timeToX(DateHelper.getCurrentSeconds()) - cursorHalfWidth;
            ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams)cursor.getLayoutParams();
            cursorLayoutParams.leftMargin = liveMargin;
            cursor.setLayoutParams(cursorLayoutParams);
        } else {
            ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams)cursor.getLayoutParams();
            cursorLayoutParams.leftMargin = x - cursorHalfWidth;
            cursor.setLayoutParams(cursorLayoutParams);
        }

        // Unlike the start and end callbacks, progress refreshes the button states and reports a
        // mode change rather than a time change.
        applyMode(newTimestampMode, true);
        updateTimeLabels(timestampSeconds);
        listener.onModeChanged(newTimestampMode, timestampSeconds);
    }

    private void updateTimeLabels(long timestampSeconds) {
        // setEpochSeconds returns the helper, so each label re-sets the shared dateHelper to the
        // same seconds before formatting.
        final String formattedTime = dateHelper.setEpochSeconds((int)timestampSeconds).formatAs("hh:mm");

        // A non-zero getAmPm selects the afternoon prefix; zero selects the morning one.
        if (dateHelper.setEpochSeconds((int)timestampSeconds).getAmPm() != 0) {
            eventTimeText.setText(getString(R.string.afternoon) + " " + formattedTime);
        } else {
            eventTimeText.setText(getString(R.string.morning) + " " + formattedTime);
        }

        final String curDate = dateText.getText().toString();
        final String newDate = dateHelper.setEpochSeconds((int)timestampSeconds).formatAs("yyyy-MM-dd");
        // The date text is rewritten only when the new date differs from the one shown.
        if (!curDate.equals(newDate)) {
            dateText.setText(newDate);
        }
    }

    // RecordingBar를 라이브 모드로 변경하거나 버튼 활성/비활성 처리한다
    private void applyMode(TimestampMode newTimestampMode, boolean updateControlStates) {
        mode = newTimestampMode;

        switch (newTimestampMode) {
            case RTS:
                cursor.setBackgroundResource(R.drawable.selector_live);
                // In RTS, the live mode, the next-segment and go-live buttons are disabled; PTS
                // enables them again.
                if (updateControlStates) {
                    rightButton.setEnabled(false);
                    gotoLiveButton.setEnabled(false);
                }
                break;
            case PTS:
                cursor.setBackgroundResource(R.drawable.selector_rec);
                if (updateControlStates) {
                    rightButton.setEnabled(true);
                    gotoLiveButton.setEnabled(true);
                }
                break;
        }
    }

    /**
     * 600 ms over 30 steps gives animationStepMs 20, the spacing between frames of the range
     * animation.
     */
    float animationDuration = 600;
    float stepCount = 30;
    float animationStepMs = animationDuration / stepCount;
    /**
     * Start time of the range animation. It is set on the UI thread in onPreExecute and read by
     * the worker loop to pace frames.
     */
    long lastTickTime = 0;

    DateHelper dateHelper;
    AppPreferences preferences;

    /**
     * Range in seconds. It is loaded from preferences during setup and saved again whenever a
     * different range is picked.
     */
    int currentTimeRange;

    @Override
    public void onItemSelected(final int optionIndex) {
        // 100ms 뒤에 옵션 메뉴를 닫는다
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return sleepBriefly((Void[]) params);
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                popBackStackOnProgress((Void[]) values);
            }

            // 100ms delay
            protected Void sleepBriefly(Void... values) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                publishProgress(new Void[0]);
                return null;
            }

            // 실제 전 메뉴로 돌아간다
            protected void popBackStackOnProgress(Void... values) {
                getActivity().getSupportFragmentManager().popBackStack();
                super.onProgressUpdate(values);
            }
        }.execute(new Void[0]);


        // The button background is updated even when the range is unchanged; only the save and the
        // animation are skipped below.
        int timeRangeSeconds = TimeRangeButtons.secondsForRangeIndex(optionIndex);

        TimeRangeButtons.setRangeBackground(timeRangeButton, optionIndex);

        if (currentTimeRange == timeRangeSeconds) {
            return;
        }
        currentTimeRange = timeRangeSeconds;

        preferences.setTimeRange(currentTimeRange);

        // The window changes linearly over 30 steps. Going from 3600 to 600 gives perStep 100, and
        // after the last step window equals the new range.
        final double windowSeconds = blockPainter.windowSeconds;
        // 한 애니메이션 단계에서 줄어드는 양
        final double perStep = (windowSeconds - timeRangeSeconds) / stepCount;
        // ratio is the new window over the old one, so it is below 1 when the range shrinks.
        final double ratio = timeRangeSeconds / windowSeconds;

        final double secondsPerPixel = timeRangeSeconds / (double)getView().getWidth();

        final double viewWidth = getView().getWidth();

        final ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
        double center = cursorHalfWidth + cursorLayoutParams.leftMargin;
        // Equals (viewWidth - center) * (1 - 1 / ratio). Example: width 1000, centre 800, going
        // from 3600 to 600 gives ratio 1/6, so 200 * (1 - 6) = -1000 pixels.
        final double innerMovement = viewWidth - center -  (viewWidth / ratio - center / ratio);
        // At 600 / 1000 = 0.6 seconds per pixel, that is -600 seconds. Split over 30 steps,
        // movePerStep is -20, added to scrollOffset each frame.
        double actualMovement = innerMovement * secondsPerPixel;

        final double movePerStep = actualMovement / stepCount;

        // scrollFlag is fixed here for the whole animation. In the example above with scrollOffset
        // 0, implicitCenter is -600, so the cursor stays still and only the window and offset
        // change.
        final double implicitCenter = actualMovement + blockPainter.scrollOffset;
        // 이동량과 스크롤 오프셋의 합이 시간 범위의 20%를 넘을 때만 커서를 움직인다
        // With a range of 600 the threshold is 120.
        final boolean scrollFlag = (implicitCenter > timeRangeSeconds * 0.2);


        // MOVE the CURSOR
        animatedCursorX = cursorLayoutParams.leftMargin;

        new AsyncTask<Integer, Double, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Set on the UI thread before the worker starts, so from the first frame the
                // buttons ignore clicks and the menu won't reopen.
                blockPainter.scrolling = true;
                lastTickTime = System.currentTimeMillis();
            }

            @Override
            protected String doInBackground(Integer... params) {
                double window = windowSeconds;

                for (int i = 0; i < stepCount; i++) {
                    window -= perStep;

                    // The progress type is Double, so the flag travels as 1.0 or 0.0 alongside
                    // this step's window.
                    publishProgress((scrollFlag ? 1.0 : 0.0), window);

                    // wait animationStepMs, but try to account for drawing time
                    long numberOfDelayedMillis = (int)((i + 1) * animationStepMs);
                    long actualTimeSinceStart = System.currentTimeMillis() - lastTickTime;
                    if (numberOfDelayedMillis > actualTimeSinceStart) {
                        try {
                            Thread.sleep(numberOfDelayedMillis - actualTimeSinceStart);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }

            // Runs on the UI thread for each published step. The painter's window and scrollOffset
            // and the cursor change only here during the animation.
            protected void onProgressUpdate(Double... values) {
                double shouldScroll = values[0];
                double newWindowSeconds = values[1];

                double leftBoundary = 0.2 * newWindowSeconds;
                if (shouldScroll == 1) {
                    double factor = viewWidth / newWindowSeconds;
                    double reverse = newWindowSeconds / viewWidth;
                    // outerdiff is this step's window over the previous one. With it, the margin
                    // formula from onItemSelected gives this step's share of the movement, taking
                    // animatedCursorX as the current position.
                    double outerdiff = newWindowSeconds / (newWindowSeconds + perStep);
                    double vw = viewWidth / outerdiff;
                    ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
                    double center = cursorHalfWidth + (int)animatedCursorX;
                    double innermovement = viewWidth - center -  (vw - center / outerdiff);
                    double actualMovement = innermovement * reverse;

                    // Converts seconds to pixels at this step's scale, so the amount beyond 20% of
                    // the window becomes the cursor shift. Negative results are dropped, so the
                    // cursor only moves right.
                    double movement = ((actualMovement + blockPainter.scrollOffset) - leftBoundary) * factor;
                    if (movement > 0) {
                        // animatedCursorX keeps the fractional pixels that the int leftMargin
                        // loses, so small per-step shifts still add up.
                        animatedCursorX += movement;

                        cursorLayoutParams.leftMargin = (int)animatedCursorX;
                        cursor.setLayoutParams(cursorLayoutParams);
                    }
                }

                // A zero window is never passed to setWindowSeconds.
                if (newWindowSeconds != 0) {
                    blockPainter.setWindowSeconds((float)newWindowSeconds);
                    // Adds one thirtieth of the total offset change per step, capped at the
                    // painter's maxScrollOffset.
                    blockPainter.scrollOffset += movePerStep;
                    // 최대 스크롤 오프셋을 넘지 않게 한다
                    if (blockPainter.maxScrollOffset < blockPainter.scrollOffset) {
                        blockPainter.scrollOffset = blockPainter.maxScrollOffset;
                    }
                    blockPainter.invalidate();
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String s) {
                // Clears the flag set in onPreExecute so the buttons respond again.
                blockPainter.scrolling = false;
                super.onPostExecute(s);
            }
        }.execute();

    }

    /**
     * Cursor left margin as a double during the range animation. It is seeded from the real margin
     * just before the task starts.
     */
    double animatedCursorX;
}
