/*
 * Turns touch input into a translate/scale matrix, applied with setTransform, and into local
 * broadcasts for gestures. TouchHandler sends every event to a ScaleGestureDetector first. Its
 * ScaleListener multiplies the shared scale field, sets maxOffsetX/Y and scales the matrix. The
 * handler's own switch then pans the matrix within those limits and counts taps. Delayed messages
 * on WeakHandler come back to handleMessage, which decides whether a long press or a single tap
 * really happened. setViewSize supplies the sizes that the slop and the pan limits come from;
 * until it runs they are 0.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import java.lang.ref.WeakReference;

import kr.co.dalritec.catseyemanager.model.TextureViewAction;

/**
 * TextureView whose content can be zoomed (1x to 5x) and panned through a transform matrix. Taps,
 * long presses, double taps and scale changes are sent as local broadcasts with the action
 * "kr.co.dalritec.catseyeviewer". The constructors call init(false), so touch handling stays off
 * unless init is called again with true.
 */
public class ZoomTextureView extends TextureView {
        // Transform applied to the texture for zooming and panning
        Matrix matrix;


        // The 3 states (events) which the user is trying to perform
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        /**
         * DRAG after the first finger goes down, ZOOM after a second finger or a pinch begins,
         * NONE when any finger lifts; ACTION_MOVE pans only in ZOOM, or in DRAG once scale is
         * above 1.
         */
        int touchMode = NONE;

        /**
         * Overwritten on every ACTION_UP with viewWidth >> 5 before it is read.
         */
        static int touchSlop = 3;

        /**
         * When false, onTouch returns false at once, so no pan, zoom, tap or long-press handling
         * runs and the event is left unconsumed.
         */
        private boolean zoomEnabled;
        /**
         * Message 0 (long-press check) and message 1 (single-tap check) are posted here with
         * delays and come back to handleMessage.
         */
        WeakHandler handler;
        /**
         * Set when a fast down/up/down/up sequence broadcasts a double click; a single-tap check
         * that lands within 500 ms of it is dropped.
         */
        long lastDoubleClickTime;


        PointF lastTouch;
        /**
         * Point of the latest down or pointer-down; ACTION_UP measures from it to decide whether
         * the gesture was a tap.
         */
        PointF downTouch;

        // Remember some things for zooming
        PointF downPoint;
        final float minScale = 1f;
        final float maxScale = 5f;
        long lastClickTime;
        /**
         * 0 after a down and 1 after an up; tapCount only advances while these alternate within
         * 100 ms of each other.
         */
        int tapState = -1 ;
        int tapCount = 0;
        /**
         * The insets are subtracted, doubled and scaled, from the pan limits in onScale; this
         * class never assigns them, so they keep the default 0 here.
         */
        float insetY;
        float insetX;
        /**
         * viewWidth >> 5 is the tap and move slop, e.g. a width of 720 gives 22 px.
         */
        float viewWidth;
        float viewHeight;

        /**
         * The long-press check fires only if downTime is newer than lastMoveTime, the time of the
         * last move beyond slop, pointer-down or up.
         */
        long downTime;
        long lastMoveTime;

        /**
         * setViewSize makes this equal to the view size, so the scaled content is the view size
         * times scale.
         */
        float imageHeight;
        float imageWidth;

        /**
         * Largest leftward and upward translation allowed; the pan code keeps the translation in
         * [-maxOffset, 0]. Only onScale sets these, so they stay 0 until the first pinch.
         */
        float maxOffsetX;
        float maxOffsetY;

        // Context of the view
        Context context;

        ScaleGestureDetector scaleDetector;

        float scale = 1;
        /**
         * Starts at 0, so the first onScale always broadcasts.
         */
        float lastScale;

        /**
         * Scratch buffer for Matrix.getValues; index 2 holds the x translation and index 5 the y
         * translation.
         */
        float[] matrixValues;


        /**
         * For what 0, posted 1000 ms after a down, a long click is sent only if nothing since then
         * has set lastMoveTime. A move beyond slop, a second finger or a lift all set it, so
         * lifting within the second cancels the long click. For what 1, posted 200 ms after a
         * tap-sized up, the single click is skipped when a double click went out in the last 500
         * ms.
         */
        public void handleMessage(Message msg) {


                switch(msg.what){
                    case 0 :
                    if (downTime > lastMoveTime) {
                        broadcastLongClick();
                    }
                        break;

                    case 1:
                        if (lastDoubleClickTime > System.currentTimeMillis() - 500) {

                        } else {
                            broadcastSingleClick();
                        }
                        break;
                }

        }

        /**
         * Holds the view only weakly, so delayed messages still in the queue do not keep a
         * discarded view reachable; once it is collected they are ignored.
         */
        private static class WeakHandler extends Handler {
            private final WeakReference<ZoomTextureView> ownerRef;
            public WeakHandler(ZoomTextureView owner) {
                ownerRef = new WeakReference<ZoomTextureView>(owner);
            }

            @Override
            public void handleMessage(Message msg) {
                ZoomTextureView owner = ownerRef.get();
                if (owner != null)
                    owner.handleMessage(msg);
            }
        }

        public ZoomTextureView(Context context) {
            super(context);
            this.context = context;
            this.init(false);
        }

        public ZoomTextureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            this.init(false);
        }

        public ZoomTextureView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.context = context;
            this.init(false);
        }

        /**
         * Resets scale to 1 with a fresh identity matrix and creates a new handler. The
         * TouchHandler built here creates matrixValues and scaleDetector, which onTouch needs. The
         * new matrix reaches the view only on the next touch event, when onTouch calls
         * setTransform.
         */
        protected void init(boolean zoomEnabled) {
            this.scale = 1f;
            matrix = new Matrix();
            lastTouch = new PointF();
            downTouch = new PointF();

            setOnTouchListener(new TouchHandler());
            this.zoomEnabled = zoomEnabled;

            handler = new WeakHandler(this);
        }

        /**
         * Parameters come height first, then width. With a width of 0 the slop is 0, so no up ever
         * counts as a tap.
         */
        public void setViewSize(int viewHeight, int viewWidth) {
            this.viewHeight = viewHeight;
            this.viewWidth = viewWidth;

            // 이미지뷰 가로/세로 기준으로 계산한다.
            this.imageHeight = viewHeight;
            this.imageWidth = viewWidth;


        }

        /**
         * Every broadcast uses the same action string; receivers tell events apart by the "action"
         * extra from TextureViewAction, and scale events also carry a float "scale".
         */
        public void broadcastScale(float scale) {
            Intent i = new Intent("kr.co.dalritec.catseyeviewer");
            i.putExtra("action", TextureViewAction.ACTION_TEXTUREVIEW_SCALE_CHANGED.getCode());
            i.putExtra("scale", scale);

            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }

        public void broadcastDoubleClick() {
            Intent i = new Intent("kr.co.dalritec.catseyeviewer");
            i.putExtra("action", TextureViewAction.ACTION_TEXTUREVIEW_DOUBLE_CLICKED.getCode());

            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }

        public void broadcastSingleClick() {
            Intent i = new Intent("kr.co.dalritec.catseyeviewer");
            i.putExtra("action", TextureViewAction.ACTION_TEXTUREVIEW_SINGLE_CLICKED.getCode());

            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }

        public void broadcastLongClick() {
            Intent i = new Intent("kr.co.dalritec.catseyeviewer");
            i.putExtra("action", TextureViewAction.ACTION_TEXTUREVIEW_LONG_CLICKED.getCode());

            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }


        private class TouchHandler implements OnTouchListener {
            public TouchHandler() {
                matrixValues = new float[9];
                scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(!zoomEnabled) {
                    return false;
                }

                // The detector sees the event first, so onScale may already have changed scale,
                // the pan limits and the matrix before the translation is read below.
                scaleDetector.onTouchEvent(event);
                matrix.getValues(matrixValues);
                float x = matrixValues[2];
                float y = matrixValues[5];
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        downTouch.set(lastTouch);
                        touchMode = DRAG;



                        // A down counts toward a multi-tap only if it comes within 100 ms of the
                        // previous up (tapState 1); otherwise it starts a new count at 1.
                        if (lastClickTime+100 > System.currentTimeMillis()
                                && tapState == 1) {
                            tapCount++;
                        } else {
                            tapCount = 1;
                        }

                        tapState = 0;

                        lastClickTime = System.currentTimeMillis();
                        downTime = System.currentTimeMillis();
                        downPoint = new PointF(event.getX(), event.getY());

                        // Replaces any pending long-press check with one due 1000 ms from now.
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 1000);

                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        downTouch.set(lastTouch);
                        // A second finger switches to ZOOM and stamps lastMoveTime, which cancels
                        // the pending long press; getX and getY give the first pointer's position.
                        touchMode = ZOOM;

                        lastMoveTime = System.currentTimeMillis();
                        // The same event object is relabelled ACTION_UP and handed to the view's
                        // own onTouchEvent, after the detector has seen it and after this switch
                        // has already picked its case.
                        event.setAction(MotionEvent.ACTION_UP);
                        onTouchEvent(event);

                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = NONE;
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = NONE;

                        int xDiff = (int) Math.abs(curr.x - downTouch.x);
                        int yDiff = (int) Math.abs(curr.y - downTouch.y);


                        // E.g. a width of 720 gives a slop of 22, so an up within 21 px of the
                        // down on both axes is a tap; the single-tap check is then reposted for
                        // 200 ms later, replacing any earlier one.
                        touchSlop = (int)viewWidth >> 5;
                        if (xDiff < touchSlop && yDiff < touchSlop) {
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 200);

                        }

                        // An up within 100 ms of a down (tapState 0) advances the count. Down at
                        // t=0, up at 60, down at 120 and up at 180 give counts 1, 2, 3 and 4,
                        // which is a double tap; a slower up resets the count to 0.
                        if (lastClickTime+100 > System.currentTimeMillis()
                                && tapState == 0) {
                            tapCount++;
                            if (tapCount >= 4) {

                                // Broadcasts a double click and a scale of 1 only when zoomed; the
                                // matrix and the scale field are left unchanged here.
                                if (scale != 1f) {
                                    lastDoubleClickTime = System.currentTimeMillis();
                                    broadcastDoubleClick();

                                    broadcastScale(1f);
                                }
                                tapCount = 0;

                                tapState = 3;
                            }
                        } else {
                            tapCount = 0;
                        }


                        tapState = 1;

                        lastClickTime = System.currentTimeMillis();
                        // Treating the up as a move cancels any pending long press.
                        lastMoveTime = System.currentTimeMillis();

                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Movement beyond viewWidth/32 from the down point updates lastMoveTime,
                        // which cancels the pending long press.
                        float xD = Math.abs(downPoint.x - curr.x);
                        float yD = Math.abs(downPoint.y - curr.y);

                        int moveSlop = (int)viewWidth >> 5;

                        if (xD > moveSlop || yD > moveSlop) {
                            lastMoveTime = System.currentTimeMillis();
                        }

                        // At scale 1, a one-finger drag only updates the long-press timing.
                        if (touchMode == ZOOM || (touchMode == DRAG && scale > 1)) {
                            float dx = curr.x - lastTouch.x;
                            float dy = curr.y - lastTouch.y;

                            // The scaled content size decides which axes may move: only y when the
                            // content is narrower than the view, only x when it is shorter, and
                            // both otherwise.
                            float fw = Math.round(imageWidth * scale);
                            float fh = Math.round(imageHeight * scale);


                            if (fw < viewWidth) {

                                float newY = y + dy;

                                if (newY > 0) {
                                    dy = -y;
                                } else if (newY < -maxOffsetY){
                                    dy = -(maxOffsetY + y);
                                }


                                dx = 0;

                            } else if (fh < viewHeight) {

                                float newX = x + dx;

                                if (newX > 0) {
                                    dx = -x;
                                } else if (newX < -maxOffsetX){
                                    dx = -(maxOffsetX + x);
                                }

                                dy = 0;

                            } else {

                                // Each step is clipped so the translation stays in [-maxOffset,
                                // 0]. With maxOffsetX 720, x -700 and dx -50, newX -750 is past
                                // the limit, so dx becomes -20 and x lands on -720; x -100 with dx
                                // 150 gives dx 100 and x 0.
                                float newX = x + dx;

                                if (newX > 0) {
                                    dx = -x;
                                } else if (newX < -maxOffsetX){
                                    dx = -(maxOffsetX + x);
                                }

                                float newY = y + dy;

                                if (newY > 0) {
                                    dy = -y;
                                } else if (newY < -maxOffsetY){
                                    dy = -(maxOffsetY + y);
                                }

                            }


                            matrix.postTranslate(dx, dy);

                            lastTouch.set(curr.x, curr.y);
                        }

                        break;
                }

                setTransform(matrix);
                invalidate();
                return true;   // indicate event was handled
            }

            public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Setting ZOOM here lets the next ACTION_MOVE pan even if no
                    // ACTION_POINTER_DOWN set it.
                    touchMode = ZOOM;
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Because this method returns true, getScaleFactor is relative to the previous
                    // call, so multiplying it into scale tracks the total zoom. At a bound the
                    // factor is recomputed so the matrix agrees with scale: 4.5 × 1.2 = 5.4 is
                    // clamped to 5, with factor 5/4.5 ≈ 1.11.
                    float mScaleFactor = detector.getScaleFactor();
                    float origScale = scale;
                    scale *= mScaleFactor;
                    if (scale > maxScale) {
                        scale = maxScale;
                        mScaleFactor = maxScale / origScale;
                    } else if (scale < minScale) {
                        scale = minScale;
                        mScaleFactor = minScale / origScale;

                    }

                    // 0.1 배율 단위로 방송.
                    float s = (int) Math.ceil(scale * 10f) / 10f;

                    // Rounding up to one decimal, 1.23 becomes ceil(12.3)/10 = 1.3, so changes
                    // inside the same step send nothing.
                    if (s != lastScale) {
                        lastScale = s;

                        // Each step sends two intents: this one carries only "scale" with no
                        // "action" extra, then broadcastScale sends the coded one.
                        Intent i = new Intent("kr.co.dalritec.catseyeviewer");
                        i.putExtra("scale", s);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                        broadcastScale(lastScale);
                    }


                    // How far the content may shift. For example, viewWidth 720, scale 2 and
                    // insetX 0 give 720.
                    maxOffsetX = viewWidth * scale - viewWidth - insetX * 2 * scale;
                    maxOffsetY = viewHeight * scale - viewHeight - insetY * 2 * scale;

                    // With content and view of equal size, this holds only at scale 1. The content
                    // is then scaled about the view center; otherwise it is scaled about the
                    // gesture focus.
                    if (imageWidth * scale <= viewWidth || imageHeight * scale <= viewHeight) {
                        matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);

                        // 센터 고정 위치 조정(패닝제외)
                        if (mScaleFactor < 1) {
                            matrix.getValues(matrixValues);
                            float x = matrixValues[2];
                            float y = matrixValues[5];

                            if (mScaleFactor < 1) {

                                // When shrinking, one offset is pulled back into [-maxOffset, 0]:
                                // y if the scaled width is below the view width, x otherwise.
                                float fw = Math.round(imageWidth * scale);

                                if (fw < viewWidth) {

                                    if (y < -maxOffsetY) {
                                        matrix.postTranslate(0, -(y + maxOffsetY));
                                    } else if (y > 0) {
                                        matrix.postTranslate(0, -y);
                                    }

                                } else {

                                    if (x < -maxOffsetX) {
                                        matrix.postTranslate(-(x + maxOffsetX), 0);
                                    } else if (x > 0) {
                                        matrix.postTranslate(-x, 0);
                                    }
                                }

                            }
                        }


                    } else{
                        matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

                        matrix.getValues(matrixValues);
                        float x = matrixValues[2];
                        float y = matrixValues[5];

                        // Zooming out about the focus can leave an edge inside the view, so while
                        // shrinking both offsets are pulled back into [-maxOffset, 0].
                        if (mScaleFactor < 1) {
                            if (x < -maxOffsetX) {
                                matrix.postTranslate(-(x + maxOffsetX), 0);
                            } else if (x > 0) {
                                matrix.postTranslate(-x, 0);
                            }

                            if (y < -maxOffsetY) {
                                matrix.postTranslate(0, -(y + maxOffsetY));
                            } else if (y > 0) {
                                matrix.postTranslate(0, -y);
                            }
                        }

                    }


                    return true;
                }
            }
        }
    }
