/*
 * Keeps one shared zoomable texture view, remembers the PeerInfo it is tied to, and shows or hides
 * it through setActive.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Context;

import kr.co.dalritec.catseyemanager.model.PeerInfo;

public class CameraView extends ZoomTextureView {

    /**
     * Volatile, so the unlocked first check in getInstance never sees a half-built view.
     */
    private static volatile CameraView instance = null;

    private PeerInfo camera;

    private CameraView(Context context) {
        super(context);
    }

    @Override
    public void setViewSize(int height, int width) {
        super.setViewSize(height, width);
    }

    /**
     * Only the first caller's context builds the view; later contexts are ignored.
     */
    public static CameraView getInstance(Context context) {
        // The double check idiom for singleton implementation.
        if (instance == null) {
            synchronized (CameraView.class) {
                if (instance == null) {
                    instance = new CameraView(context);
                }
            }
        }
        return instance;
    }

    public void setCamera(PeerInfo camera) {
        this.camera = camera;
    }
    public PeerInfo getCamera() {
        return this.camera;
    }
    /**
     * init and matrix come from ZoomTextureView; the transform is applied again after the
     * visibility change.
     */
    public void setActive(boolean active) {
        init(active);
        if (active) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
        setTransform(matrix);
        invalidate();
    }
}
