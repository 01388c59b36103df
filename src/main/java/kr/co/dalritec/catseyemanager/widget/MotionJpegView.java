/*
 * Shows an AnimationDrawable as an ImageView background. setDrawable stores and displays it
 * without starting it. A message with what 0 sent to handler clears any image bitmap so that the
 * background can show, sets the animation as the background again and starts it. This runs on the
 * looper of the thread that built the view.
 */
package kr.co.dalritec.catseyemanager.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import kr.co.dalritec.catseyemanager.utils.Logger;

public class MotionJpegView extends ImageView {

    /**
     * handleMessage acts only on this code and ignores all others.
     */
    private final int startWhat = 0x0;
    AnimationDrawable animation;
    RenderHandler handler;

    public MotionJpegView(Context context) {
        super(context);
        handler = new RenderHandler(this);
    }

    public MotionJpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new RenderHandler(this);

    }

    public MotionJpegView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new RenderHandler(this);
    }

    /**
     * The weak reference keeps queued messages from holding the view alive; messages that arrive
     * after it is collected are dropped.
     */
    private static class RenderHandler extends Handler {
        private final WeakReference<MotionJpegView> ownerRef;

        public RenderHandler(MotionJpegView owner) {
            ownerRef = new WeakReference<MotionJpegView>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MotionJpegView owner = ownerRef.get();
            if (owner != null)
                owner.handleMessage(msg);
        }
    }

    public void setDrawable(AnimationDrawable drawable) {
        animation = drawable;

        this.setBackground(drawable);
    }

    public void handleMessage(Message msg) {
        if (msg.what == startWhat) {
            try {
                Logger.logError("MSG_START_RENDERING");

                this.setImageBitmap(null);
                this.setBackground(animation);
                animation.start();

            } catch (ArrayIndexOutOfBoundsException exception) {
                exception.printStackTrace();
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }
    }
}
