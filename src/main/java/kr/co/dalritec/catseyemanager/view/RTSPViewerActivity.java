/*
 * Plays one camera's RTSP stream; its address and title come from the launching intent's extras.
 * onStart registers this activity as the app's RTSP listener and starts the stream, and a failed
 * start shows a dialog that closes the screen. onInit then starts the decoder with the stream's
 * SPS and size, and onFrame pushes each H.264 frame. Both onStop and the home button stop the
 * stream and clear the listener. The video area keeps a 16:9 shape, refitted after each
 * configuration change; in landscape the action bar and system bars are hidden.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.adapter.VideoDecoder;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;

public class RTSPViewerActivity extends CatsEyeActivity implements GlobalApplication.RtspViewerListener {

    int screenWidth;
    int screenHeight;
    String rtspAddress;
    String nickname;
    RelativeLayout videoArea;
    RTSPCameraSurfaceView surfaceView;

    /**
     * Stores the display size in pixels. It is called on create and after each configuration
     * change, so the layout maths uses the current orientation.
     */
    private void readScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    ActionBar actionBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtspviewer);

        readScreenSize();

        // Dark status bar icons on a light status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Intent intent = getIntent();
        rtspAddress = intent.getStringExtra("rtspAddress");
        nickname = intent.getStringExtra("nickname");
        actionBar = getSupportActionBar();

        if( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(nickname);
        }

        videoArea = (RelativeLayout)findViewById(R.id.rlRTSPSurfaceViewArea);
        surfaceView = (RTSPCameraSurfaceView)findViewById(R.id.svRTSPCameraSurface);
        surfaceView.showView(true);
        // Both sizes come from the screen width alone; for example, 1080 wide gives 607 and 1080.
        surfaceView.setViewSize(screenWidth * 9 / 16, screenWidth);

        resizeVideoArea();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch( item.getItemId() ) {
            case android.R.id.home:
                // The same teardown as onStop, done here before finish.
                catsEyeApp.mRTSPViewerListener = null;
                catsEyeApp.RTSPStop();
                finish();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered before RTSPStart, so it is in place when the stream begins. A
        // false result shows the dialog, and its OK closes the screen.
        catsEyeApp.mRTSPViewerListener = this;
        if( !catsEyeApp.RTSPStart( rtspAddress) ) {
            // there is some prob.
            new MessageDialog( RTSPViewerActivity.this, getString(R.string.not_connected_to_camera) ).setListener(new MessageDialog.OkListener() {
                @Override
                public void onOk() {
                    finish();
                }
            }).show();
        }
    }

    @Override
    protected void onStop() {
        catsEyeApp.RTSPStop();
        catsEyeApp.mRTSPViewerListener = null;
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        readScreenSize();

        // Width greater than height counts as landscape and is shown full screen without the
        // action bar. Otherwise the bars come back.
        if( screenWidth > screenHeight ) {
            // full screen
            hideSystemUi();
            if( actionBar != null ) {
                actionBar.hide();
            }

        } else {
            showSystemUi();
            if( actionBar != null ) {
                actionBar.show();
            }
        }

        surfaceView.showView(true);
        surfaceView.setViewSize(screenWidth * 9 / 16, screenWidth);
        resizeVideoArea();
    }

    /**
     * Fits a 16:9 box to the screen, limited by width unless the 16:9 height would exceed the
     * screen. For 1080x1920 the box is 1080x607. For 2400x1080 the height of 1350 is too tall, so
     * the box becomes 1920x1080.
     */
    void resizeVideoArea() {

        ViewGroup.LayoutParams params = videoArea.getLayoutParams();

        int videoHeight = 9 * screenWidth / 16;
        if( videoHeight > screenHeight ) {
            params.height = screenHeight;
            params.width = screenHeight * 16 / 9;
        }
        else {
            params.width = screenWidth;
            params.height = screenWidth * 9 / 16;
        }

    }

    private void showSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();

        // Flags are added to the current visibility, so existing flags such as the light status
        // bar stay set. Each flag is added only from the API level that introduced it. Sticky
        // immersion lets bars that are swiped in hide again.
        int uiOptions = decorView.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onInit(byte[] sps, int width, int height) {
        // Receives the stream's SPS and frame size. Passing true for startCodec starts the codec
        // right away.
        surfaceView.startStreaming(width, height, sps, true);
    }

    @Override
    public void onFrame(byte[] frame) {
        // A false result from the decoder ends playback with the same teardown as the home button.
        if( !surfaceView.feedFrame(frame, VideoDecoder.VideoCodec.H264) ) {
            // codec failure
            catsEyeApp.mRTSPViewerListener = null;
            catsEyeApp.RTSPStop();
            finish();
        }
    }

}
