/*
 * A zoomable texture view that owns one video decoder. startStreaming creates the decoder and
 * configures it with the stream size and SPS data, rendering into this view. feedFrame then hands
 * each frame to that decoder, so it must only be called after startStreaming.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import kr.co.dalritec.catseyemanager.adapter.VideoDecoder;

public class RTSPCameraSurfaceView extends ZoomTextureView {

    private VideoDecoder videoStreamer;

    private RTSPCameraSurfaceView(Context context) {
        super(context);

    }
    public RTSPCameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTSPCameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoDecoder getVideoStreamer() {
        return videoStreamer;
    }

    /**
     * Each call replaces any earlier decoder with a new one.
     */
    public void startStreaming(int width, int height, byte[] sps, boolean startCodec) {
        videoStreamer = new VideoDecoder(context);
        videoStreamer.configure(width, height, sps, this, startCodec);
    }

    public boolean feedFrame(byte[] frame, VideoDecoder.VideoCodec codec) {
        return videoStreamer.pushFrame(frame, codec);
    }

    public void showView(boolean show) {

        init(show);

        // GONE rather than INVISIBLE means a hidden view takes no layout space.
        setVisibility( show ? View.VISIBLE : View.GONE );

        setTransform(this.matrix);

        invalidate();

    }

}
