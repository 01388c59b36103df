/*
 * Decodes a buffer holding several JPEG frames into a looping AnimationDrawable. setImageData
 * stores the buffer and calls parseFrames. parseFrames reads the frame count and the per-frame
 * interval from a 20-byte header and copies out each frame's bytes using the little-endian
 * readInt. Each frame is then decoded to a bitmap and added with that interval in milliseconds.
 * startAnimation does nothing until a buffer has yielded at least one frame.
 */
package kr.co.dalritec.catseyemanager.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class MotionJpegViewForDialog extends ImageView {
    private byte[] jpegData;
    private final Object lock = new Object();

    private ArrayList<byte[]> frames;

    private int frameCount;
    private int frameInterval;

    AnimationDrawable animation;

    public MotionJpegViewForDialog(Context context) {
        super(context);
    }

    public MotionJpegViewForDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MotionJpegViewForDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageData(byte[] data) {
        this.jpegData = data;
        // A null buffer returns early, so an animation built from an earlier buffer stays in
        // place.
        if(jpegData == null)
            return;
        parseFrames();
        animation = new AnimationDrawable();
        for(int i = 0; i < frames.size(); i++) {
            BitmapDrawable drawable = new BitmapDrawable(this.getResources(), BitmapFactory.decodeByteArray(frames.get(i), 0, frames.get(i).length));
            animation.addFrame(drawable, frameInterval);
        }
    }

    public void parseFrames() {
        // 이미지 개수
        frameCount = readInt(jpegData, 4);

        frameInterval = readInt(jpegData, 8);

        // frame entries start after the 20-byte header
        int head = 20;

        // each entry takes at least 12 bytes, so the data itself limits the number of frames
        int maxEntries = Math.max(0, (jpegData.length - head) / 12);
        // The smaller of the header count and what the data can hold, so a large count in the
        // header cannot force a large allocation.
        this.frames = new ArrayList<byte[]>(Math.max(0, Math.min(frameCount, maxEntries)));

        for (int i = 0; i < frameCount; i++) {
            // each entry: 4-byte field, 4-byte frame length, 4-byte field, frame data
            if (head < 0 || jpegData.length - head < 12) {
                break;
            }
            readInt(jpegData, head);
            head += 4;
            int frameLength = readInt(jpegData, head);
            head += 4;
            readInt(jpegData, head);
            head += 4;

            // A length with its top bit set reads as negative, and a length running past the
            // buffer end is rejected; either one stops parsing and keeps the frames already read.
            if (frameLength < 0 || frameLength > jpegData.length - head) {
                break;
            }

            byte[] jfif = new byte[frameLength];
            System.arraycopy(jpegData, head, jfif, 0, frameLength);
            frames.add(jfif);
            head += frameLength;
        }
    }

    /**
     * Reads the four bytes at index as little-endian, e.g. 10 00 00 00 gives 16: the highest byte
     * is read first and shifted up by later iterations. When index + 3 is at or past the end, it
     * returns 0.
     */
    public int readInt(byte[] buffer, int index) {
        long result = 0;
        for(int i = 0; i<4; i++) {
            if(i + index + 3 >= buffer.length) {
                break;
            }
            result <<= 8;
            result |= (buffer[3 - i + index] & 0xFF);
        }
        return (int)result;
    }

    /**
     * Starts the looping animation; a click toggles it between running and stopped.
     */
    public void startAnimation() {
        if(frames == null || frames.isEmpty())
            return;

        this.setBackground(animation);
		animation.setOneShot(false);
        animation.start();
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animation.isRunning()) {
					long t = System.currentTimeMillis();
                    animation.stop();
					Log.d("logdinobei", "stop time : " + (System.currentTimeMillis() - t));
                } else {
					long t = System.currentTimeMillis();
                    animation.start();
					Log.d("logdinobei", "start time : " + (System.currentTimeMillis() - t));
                }
            }
        });

    }

    /**
     * This is the count from the header, which can exceed the number of frames parsed when the
     * data ends early.
     */
    public int getFrameCount() {
        return frameCount;
    }

    public int getFrameInterval() {
        return frameInterval;
    }


}
