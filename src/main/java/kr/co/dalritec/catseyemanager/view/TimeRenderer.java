/*
 * Draws a scrolling time bar: coloured bars per lane for recorded TimeSegments, plus black minor
 * and major ticks with hh:mm labels. A handler loop repaints it once a second while the mode is
 * not off. setTimeRange must run after layout to set the pixel scale and tick spacing. The visible
 * window ends at now plus scewTime minus timeSync, so a positive skew leaves room to the right of
 * live. TimeView drives scewTime, mode and the time conversions from touch input.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.dalritec.catseyemanager.adapter.DateHelper;
import kr.co.dalritec.catseyemanager.model.TimeRange;

public class TimeRenderer extends View {
    public static interface RenderListener {
    }

	/**
	 * modeReset shares the value 0 with modeOff, so onDraw treats it as off.
	 */
	final int modeOff = 0;
	final int modeReset = modeOff;
	final int modeLive = 1;
	final int modeRec = 2;
	final int modeSeek = 3;
	final int modeFast = 4;
	final int modeMax = 5;

	private int timeSync;
	
	class Lane {
		int top;
		int bottom;
	}
	/**
	 * Start and end are epoch seconds; toString prints only the last five digits of each.
	 */
	class TimeSegment {
		int startUts;
		int endUts;
		@Override
		public String toString() {
			return "startUts: "+startUts%100000+", endUts: "+endUts%100000;
		}
	}

	private int labelOffset;
	private ArrayList<ArrayList<TimeSegment>> renderTuples;
	private float timeRange;

	int width, height;
	Paint paint = new Paint();
	private int scewTime;
	private int maxScewTime;
	DateHelper clock = new DateHelper(getContext());
	RenderListener callback;
	float pixelsPerSecond;
	float secondsPerPixel;
	private int mode = modeOff;
	ArrayList<Integer> colors = new ArrayList<>();
	ArrayList<Lane> lanes = new ArrayList<>();
	TimeUnit unit = TimeUnit.UNIT_180;
	int majorTick = 60;
	int minorTick = 10;
	RenderHandler handler = new RenderHandler(this);
	private static final Object LOCK = new Object();

	enum TimeUnit {
		UNIT_180(0), UNIT_600(1), UNIT_1800(2), UNIT_3600(3), UNIT_86400(4);

		private final int index;

		TimeUnit(int index) {
			this.index = index;
		}
	}

	/**
	 * The weak reference lets a delayed tick fire after the view is gone without keeping it alive.
	 * The handler runs on the thread that built the view.
	 */
	private static class RenderHandler extends Handler {
		private final WeakReference<TimeRenderer> rendererRef;
		public RenderHandler(TimeRenderer renderer) {
			rendererRef = new WeakReference<TimeRenderer>(renderer);
		}
		@Override
		public void handleMessage(Message msg) {
			TimeRenderer renderer = rendererRef.get();
			if(renderer != null) {
				renderer.onTick(msg);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
	}

	public void setCallback(RenderListener callback) {
		this.callback = callback;
	}

	protected void onDraw(Canvas canvas) {
		if(mode == modeOff) {
			return;
		}
		// Example: range 180, skew 36, timeSync 0 and now N give leftUts N-144 and rightUts N+10.
		// Ticks stop just past live, and the part to the right stays blank.
		clock.setEpochSeconds((int) (System.currentTimeMillis() / 1000) - (int)timeRange + scewTime - timeSync);
		int leftUts = (int) clock.getEpochSeconds();
		int rightUts = leftUts + (int)timeRange - (scewTime > 0 ? scewTime : 0) + 10;

		// draw video existence
		for (int i = 0; renderTuples != null && i < renderTuples.size(); i++) {
			ArrayList<TimeSegment> segments = renderTuples.get(i);
			// lanes and colors need an entry for every list in renderTuples, or this throws
			// IndexOutOfBoundsException.
			int t = lanes.get(i).top;
			int b = lanes.get(i).bottom;
			paint.setColor(colors.get(i));

			for (int j = 0; j < segments.size(); j++) {
			    int start = segments.get(j).startUts;
			    int end = segments.get(j).endUts;

				if (leftUts <= start && start < rightUts) {
					// segment starts inside the visible range
					long startLine = start - leftUts;
					// Ends past the window are clamped to timeRange so the bar stops at the right
					// edge. Segments ending at or before leftUts, or starting at or after
					// rightUts, are skipped.
					long endLine = (end-leftUts >= (int)timeRange) ? (long)timeRange : end-leftUts;
					canvas.drawRect(timeToPixels(startLine), t, timeToPixels(endLine), b, paint);
				} else if (start < leftUts && end > leftUts) {
					// segment started before the left edge
					long startLine = 0;
					long endLine = (end-leftUts >= (int)timeRange) ? (long)timeRange : end-leftUts;
					canvas.drawRect(timeToPixels(startLine), t, timeToPixels(endLine), b, paint);
				}
			}
		}

		int x = 0;
		int nextUts = leftUts;

		// align to the next minor tick
		if (nextUts % minorTick != 0) {
			int offset = minorTick - (nextUts % minorTick);
			x += timeToPixels(offset);
			nextUts += offset;
		}

		x -= timeToPixels(minorTick);
		nextUts -= minorTick;

		while (nextUts <= rightUts) {
			// Major ticks are taller and thicker and carry a label drawn to their left; other
			// multiples of minorTick get only a short line.
			if ((nextUts % majorTick) % majorTick == 0) {
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(3.0f);
				canvas.drawLine(x, height - (height/7), x, height, paint);
				canvas.drawText(String.format("%02d:%02d", (nextUts / 3600+9) % 24, (nextUts / 60) % 60), x - (int)(labelOffset * 1.2), height - (height*2/5), paint);
			} else if ((nextUts % majorTick) % minorTick == 0) {
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(2.0f);
				canvas.drawLine(x, height - (height/10), x, height, paint);
			}
			nextUts += minorTick;
			x += timeToPixels(minorTick);
		}

		super.onDraw(canvas);
	}

	public int getScewTime() {
		return scewTime;
	}
	public int getMaxScewTime() {
		return maxScewTime;
	}
	public void setScewTime(int t) {
		scewTime = t;
		invalidate();
	}

	public int getTimeRange() {
		return (int) timeRange;
	}

	/**
	 * Needs the view laid out first, for its width. Example: width 1080, range 180 gives 6 px/s
	 * and a max skew of 36 s, so live sits at 80% of the width. Also resets scewTime to that
	 * maximum.
	 */
	public void setTimeRange(TimeRange timeRange) {
	    this.timeRange = timeRange.getValue();
		pixelsPerSecond = (float) width / this.timeRange;
		secondsPerPixel = this.timeRange / (float) width;
		maxScewTime = scewTime = this.pixelsToTime((int) (width * 0.2));

		// Tick spacing is in seconds per range; for example, 30 min draws a label every 600 s and
		// a short tick every 120 s. A range not listed keeps the previous unit and ticks.
		switch (timeRange) {
			case TIME_RANGE_1HOUR:
				unit = TimeUnit.UNIT_3600;
				majorTick = 20 * 60;
				minorTick = 5 * 60;
				break;
			case TIME_RANGE_24HOUR:
				unit = TimeUnit.UNIT_86400;
				majorTick = 8 * 60 * 60;
				minorTick = 60 * 60;
				break;
			case TIME_RANGE_30MIN:
				unit = TimeUnit.UNIT_1800;
				majorTick = 600;
				minorTick = 120;
				break;
            case TIME_RANGE_10MIN:
                unit = TimeUnit.UNIT_600;
                majorTick = 180;
                minorTick = 30;
                break;
			case TIME_RANGE_3MIN:
				unit = TimeUnit.UNIT_180;
				majorTick = 60;
				minorTick = 10;
				break;
			default:
				break;
		}
	}

	/**
	 * Both conversions truncate toward zero: at 6 px/s, pixelsToTime(5) is 0 and
	 * timeToPixels(0.5f) is 3.
	 */
	public int timeToPixels(float seconds) {
		return (int) (seconds * pixelsPerSecond);
	}

	public int pixelsToTime(int pixels) {
		return (int) (pixels * secondsPerPixel);
	}

	/**
	 * Message 0 redraws and posts itself again one second later, forming a 1 Hz loop; onDraw
	 * returns early while the mode is off.
	 */
	public void onTick(Message message) {
		switch (message.what) {
			case 0:
				invalidate();
				handler.sendEmptyMessageDelayed(0, 1000);
				break;
		}
	}

	public TimeRenderer(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}
	public TimeRenderer(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public TimeRenderer(Context context) {
		super(context);
	}
	/**
	 * Posts the first tick only when leaving the off state, removing any queued tick first so that
	 * only one loop runs. Switching between other modes just changes the value.
	 */
	public void setMode(int _mode) {
		if (mode == modeOff) {
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
		}
		mode = _mode;
	}
	public int getMode() {
		return mode;
	}
	public void setTimeSync(int timeSync) {
		this.timeSync = timeSync;
	}
	public int getTimeSync() {
		return this.timeSync;
	}
	/**
	 * Uses the end of the last segment in lane 0. Falls back to the device clock, without
	 * timeSync, when there is no data.
	 */
	public int getLatestUTS() {
		if (renderTuples == null || renderTuples.size() <= 0) {
			return (int) (System.currentTimeMillis() / 1000);
		}
		ArrayList<TimeSegment> segments = renderTuples.get(0);
		if (segments.size() == 0) {
			return (int) (System.currentTimeMillis() / 1000);
		}
		return segments.get(segments.size() - 1).endUts;
	}
	public int getRenderTupleSize() {
		if (null == renderTuples) {
			return 0;
		} else {
			return renderTuples.get(0).size();
		}
	}
}
