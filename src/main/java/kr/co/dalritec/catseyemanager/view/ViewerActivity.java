/*
 * Shows one camera's live or recorded video, sends the phone's microphone audio to the camera
 * speaker, and lets the user seek through recordings with a recording bar. onCreate reads the
 * camera's address, port, channel, start time and group from the launching intent into viewerInfo,
 * then builds the video surface, loading icon, mic button and recording bar. onStart and onStop
 * attach and detach the viewer through the shared GlobalApplication, which answers through the
 * listener methods here. On attach the viewer enables video and connects. An SPS configures the
 * decoder, frames are pushed to it, and a ready preview triggers PTS queries and an optional seek.
 * The UDP and relay timeouts record a stream state and detach, and onDetached uses that state to
 * either reattach or offer a retry.
 */
package kr.co.dalritec.catseyemanager.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import kr.co.dalritec.catseyemanager.CatsEyeReceiver;
import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.adapter.DateHelper;
import kr.co.dalritec.catseyemanager.adapter.VideoDecoder;
import kr.co.dalritec.catseyemanager.dialog.AlertTwoButtonDialog;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.CameraCommand;
import kr.co.dalritec.catseyemanager.model.PeerInfo;
import kr.co.dalritec.catseyemanager.model.StreamMode;
import kr.co.dalritec.catseyemanager.model.TextureViewAction;
import kr.co.dalritec.catseyemanager.recordingbar.RecordingBarFragment;
import kr.co.dalritec.catseyemanager.recordingbar.TimestampMode;
import kr.co.dalritec.catseyemanager.utils.Logger;
import kr.co.dalritec.catseyemanager.utils.SnackbarUtil;

public class ViewerActivity extends AppCompatActivity
        implements TextureView.SurfaceTextureListener, GlobalApplication.ViewerListener, RecordingBarFragment.OnRecordingBarListener {
    /**
     * A one-permit semaphore held around the state change in resumeRecording. Because it is
     * static, every instance of this activity shares it.
     */
    private final static Semaphore audioLock = new Semaphore(1);

    /**
     * Written into viewerInfo.index in onCreate and onStart. onAttached, onDetached and
     * onOldestTimestamp drop callbacks whose index differs from viewerInfo.index.
     */
    final int viewerType = 1000;

    GlobalApplication app;
    CameraView videoView; // Surface for decoding
    private VideoDecoder decoder;

    /**
     * The connection record passed to every app.Viewer* call. Its state field carries the stream
     * mode from the timeout callbacks to onDetached, and its detail field picks the mode letter
     * shown in onAttached.
     */
    PeerInfo viewerInfo = new PeerInfo();
    /**
     * Holds the time last reported by the recording bar through onTimeChanged.
     */
    DateHelper selectedTime;
    AppPreferences preferences;
    Animation fadeOutAnimation;

    // Views and Fragments
    ActionBar actionBar = null;
    RelativeLayout videoContainer;
    ImageView micButton, loadingIcon;
    TextView scaleText, selectedTimeText;
    RecordingBarFragment recordingBar;
    AlertTwoButtonDialog retryDialog;
    /**
     * Copy of the SPS most recently passed to configure. It is null after a failed configure or a
     * disconnect, so the next SPS is treated as new.
     */
    byte[] lastSps = null;

    // Variables
    int uts, groupId, screenWidth, screenHeight;
    /**
     * Tracks what the mic button last asked for. It becomes true before the camera confirms, and
     * is cleared by a stop tap or by onAudioOutputFailed.
     */
    boolean audioOutputOn = false;
    /**
     * Read from preferences in onCreate and passed with viewerInfo to every ViewerAttach call.
     */
    String selfIpAddress;

    ////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle Methods

    @Override
    public void onBackPressed() {
        // Clear listener and detach viewer
        app.mViewerListener = null;
        // Same teardown as the home button. The application's listener field is cleared, then the
        // viewer is detached before the default back handling finishes the activity.
        app.ViewerDetach(viewerInfo);

        // Super back
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        // Store initialize
        preferences = new AppPreferences(this);
        // The cast throws ClassCastException unless the application object is a GlobalApplication.
        app = (GlobalApplication)getApplicationContext();
        selectedTime = new DateHelper(this);
        // Must run before the orientation check and the loading-icon sizing below, because both
        // read screenWidth and screenHeight.
        updateScreenSize();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        Log.d("ViewerTrace", "ViewerActivity called");

        // Get intent params
        selfIpAddress = preferences.getSelfIpAddress();
        Intent intent = getIntent();
        viewerInfo.index = viewerType; // Viewer Type
        viewerInfo.nick = intent.getStringExtra("nick");
        viewerInfo.intIp = intent.getStringExtra("intIP");
        viewerInfo.extIp = intent.getStringExtra("extIP");
        viewerInfo.mac = intent.getStringExtra("mac");
        // Without extras, the port defaults to 8000 and the channel to 1. A missing "UTS" gives 0,
        // which later means live streaming.
        viewerInfo.port = intent.getIntExtra("port", 8000);
        viewerInfo.channel = intent.getIntExtra("channel", 1);
        uts = intent.getIntExtra("UTS", 0);
        groupId = intent.getIntExtra("groupID", -1);
        // A missing "groupID" extra (default -1) ends setup here and closes the viewer. No views,
        // decoder, recording bar or receivers are created.
        if (groupId < 0) {
            finish();
            return;
        }

        // Style actionBar if exists
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            // The title is coloured through an HTML font tag. A missing "nick" extra is
            // concatenated as the text "null".
            actionBar.setTitle(Html.fromHtml("<font color='#575757'>" +viewerInfo.nick + "</font>"));
        }
        // Hide actionbar if landscape
        if (screenWidth > screenHeight)
        {
            hideSystemUi();
            if (this.actionBar != null)
                this.actionBar.hide();
        }
        else
        {
            showSystemUi();
            if (this.actionBar != null)
                this.actionBar.show();
        }

        // For add video decoding
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        decoder = new VideoDecoder(this);
        videoView = CameraView.getInstance(this);
        videoView.setSurfaceTextureListener(this);
        // Sizes the video surface before it is added to the container below.
        sizeVideoView();
        loadingIcon = new ImageView(this);
        loadingIcon.setBackgroundResource(R.drawable.iv_loadingicon);
        loadingIcon.setVisibility(View.INVISIBLE);
        videoContainer = (RelativeLayout)findViewById(R.id.rlDynamicSurfaceView);
        // addView throws IllegalStateException when a view already has a parent. That case is
        // ignored, and if videoView is the one that throws, the loading icon is not added at all.
        try {
            videoContainer.addView(videoView);
            videoContainer.addView(loadingIcon);
        } catch (IllegalStateException e) {
            // Added already
        }
        // Layout params exist only once addView has given the icon a parent. The icon is then a
        // square one eighth of the screen width, e.g. 1080 px gives 135 px, centred over the
        // video. If the add was skipped, the params stay null and no sizing happens.
        RelativeLayout.LayoutParams loadingIconParam = (RelativeLayout.LayoutParams)loadingIcon.getLayoutParams();
        if (loadingIconParam != null) {
            loadingIconParam.width = screenWidth >> 3;
            loadingIconParam.height = screenWidth >> 3;
            loadingIconParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingIcon.setLayoutParams(loadingIconParam);
        }

        // DigitalZoom
        scaleText = (TextView) findViewById(R.id.tvScaleOfDigitalZoom);
        // Dashboard contents
        selectedTimeText = (TextView)findViewById(R.id.tvSelectedTime);
        // Access to mic
        micButton = (ImageView) findViewById(R.id.ivAccessMic);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without record permission, the tap shows the connecting icon and asks through
                // TedPermission. A grant sends the start command directly, with no 1 s tap guard
                // and no 500 ms delay.
                if (ContextCompat.checkSelfPermission(ViewerActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                    micButton.setBackgroundResource(R.drawable.mic_connecting);
                    PermissionListener permissionListener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            audioOutputOn = true;
                            app.ViewerControl(viewerInfo, CameraCommand.RTS_AUDIO_OUTPUT_START, null);
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                            micButton.setBackgroundResource(R.drawable.mic_off);
                        }

                    };
                    new TedPermission(ViewerActivity.this)
                            .setPermissionListener(permissionListener)
                            .setDeniedMessage(R.string.permission_denied_msg_audio_record)
                            .setPermissions(Manifest.permission.RECORD_AUDIO)
                            .check();
                } else {
                    // Taps within 1000 ms of the last accepted tap are ignored. lastMicClickTime
                    // starts at 0, so the first tap always passes.
                    if (lastMicClickTime + 1000 < System.currentTimeMillis()) {
                        lastMicClickTime = System.currentTimeMillis();
                        if (audioOutputOn) {
                            // mic button off
                            audioOutputOn = false;
                            app.ViewerControl(viewerInfo, CameraCommand.RTS_AUDIO_OUTPUT_STOP, null);
                            // stopRecording interrupts and joins the capture thread, so this click
                            // handler waits on the UI thread until the thread's run has returned.
                            if (audioThread != null) {
                                audioThread.stopRecording();
                                audioThread = null;
                            }
                        } else { // mic button on
                            audioOutputOn = true;
                            // RTS_AUDIO_OUTPUT_START
                            micButton.setBackgroundResource(R.drawable.mic_connecting);
                            // The start command is sent from a separate thread after a 500 ms
                            // sleep. The capture thread itself starts only when the camera answers
                            // through onAudioOutputStart.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    app.ViewerControl(viewerInfo, CameraCommand.RTS_AUDIO_OUTPUT_START, null);
                                }
                            }).start();
                        }
                    }
                }
            }
        });
        // Add recording bar
        recordingBar = new RecordingBarFragment();
        Bundle recordingBarInfo = new Bundle();
        // The recording bar receives the same start timestamp that decides between live and
        // recorded playback here.
        recordingBarInfo.putInt("UTS", uts);
        recordingBar.setArguments(recordingBarInfo);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.recordingBarLayout, recordingBar);
        transaction.commit();
        // Adjust UI
        layoutViews();

        // Ordinary signal receiver
        ordinaryReceiver = new CatsEyeReceiver(this, groupId, new MessageDialog.OkListener() {
            @Override
            public void onOk() {
                goToMainTab();
            }
        });
    }

    /**
     * CLEAR_TASK together with NEW_TASK starts MainTabActivity as the root of a fresh task, which
     * removes this activity and the rest of its task.
     */
    private void goToMainTab() {
        Intent intent = new Intent(this, MainTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Gives the surface the full screen width and a 16:9 height, using integer division. For
     * example, 1080 px wide gives 1080*9/16 = 607. setViewSize receives height first, then width.
     * In landscape this height can exceed the screen, which layoutViews limits through the
     * container.
     */
    private void sizeVideoView() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.widthPixels * 9/16;

        // Adjust UI
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        videoView.setLayoutParams(params);
        videoView.setViewSize(height, width);
    }
    /**
     * The options menu comes from menu_viewer. Only the home item is handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Home performs the same clear-and-detach as onBackPressed and then finishes. Any other item
     * returns false without calling super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Clear listener and detach viewer
                app.mViewerListener = null;
                app.ViewerDetach(viewerInfo);

                // Finish activity
                finish();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Recomputes sizes and re-lays the views in place, without recreating the activity. Only the
     * portrait branch forces the recording bar visible; in landscape it keeps whatever visibility
     * toggleRecordingBar last gave it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Update device size
        updateScreenSize();

        // Toggle system UI by orientation
        if (screenWidth > screenHeight)
        {
            hideSystemUi();
            if (this.actionBar != null)
                this.actionBar.hide();
        }
        else
        {
            showSystemUi();
            if (this.actionBar != null)
                this.actionBar.show();

            // Show recording bar in portrait mode
            View barView = recordingBar.getView();
            if (barView != null) barView.setVisibility(View.VISIBLE);
        }
        // The recording bar is told the new screen size so its cursor matches the new width.
        recordingBar.scaleCursor(screenWidth, screenHeight);

        // Adjust video view
        sizeVideoView();
        // Re-activates the video surface after its size changes.
        videoView.setActive(true);

        // Adjust UI
        layoutViews();
    }
    /**
     * Replacing the flags with VISIBLE clears every hiding flag set by hideSystemUi at once.
     */
    private void showSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * ORs the hiding flags into the decor view's current flags, so flags set earlier, such as the
     * light status bar from onCreate, are kept.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Immersive mode: Backward compatible to KitKat.
        // Note that this flag doesn't do anything by itself, it only augments the behavior
        // of HIDE_NAVIGATION and FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiOptions);
    }
    /**
     * Fits a 16:9 box inside the screen. If full-width 16:9 would be taller than the screen, the
     * height limits the box instead. At 2340x1080, 2340*9/16 = 1316 > 1080, so the box becomes
     * 1920x1080. At 1080x2340 it stays 1080x607.
     */
    public void layoutViews() {
        // Adjust MainView UI
        ViewGroup.LayoutParams containerParams = videoContainer.getLayoutParams();
        if ((screenWidth * 9 / 16) > screenHeight) {
            containerParams.width = screenHeight * 16 / 9;
            containerParams.height = screenHeight;
        } else {
            containerParams.width = screenWidth;
            containerParams.height = screenWidth * 9/16;
        }
        videoContainer.setLayoutParams(containerParams);

        // Adjust button size
        RelativeLayout.LayoutParams micParams = (RelativeLayout.LayoutParams)micButton.getLayoutParams();
        // The mic button is a square one tenth of the screen width, e.g. 108 px at 1080 px. This
        // is skipped if the button has no layout params yet.
        if (micParams != null) {
            micParams.width = screenWidth / 10;
            micParams.height = screenWidth /10;
            micButton.setLayoutParams(micParams);
        }
    }
    /**
     * Both receivers are active only while the activity is resumed. Scale, click and ordinary
     * broadcasts sent while paused are not delivered here.
     */
    @Override
    protected void onResume() {
        // Super
        super.onResume();

        // Register receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("kr.co.dalritec.catseyeviewer"));
        LocalBroadcastManager.getInstance(this).registerReceiver(ordinaryReceiver, new IntentFilter("kr.co.dalritec.catseyemanager.ordinary"));
    }
    @Override
    protected void onPause() {
        // Super
        super.onPause();

        // Unregister receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        // Unregisters the same two receivers that onResume registered, keeping registration paired
        // with the resumed state.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ordinaryReceiver);
    }
    /**
     * Reads the current display size, which swaps between portrait and landscape, into the two
     * fields the layout code uses.
     */
    private void updateScreenSize()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
    }
    @Override
    protected void onDestroy() {
        // Null when onCreate ended early (no "groupID")
        if (videoContainer != null) videoContainer.removeView(videoView);
        // The capture thread is stopped and joined before the record is stopped; the record and its
        // effects are then released.
        if (audioThread != null) {
            audioThread.stopRecording();
            audioThread = null;
        }
        if (audioRecord != null) {
            // The record is stopped before release. The capture thread has already been joined
            // above, so it is no longer reading from it.
            audioRecord.stop();
            audioRecord.release();
        }
        // Effects created by the capture thread are released separately from the record they were
        // attached to.
        if (canceler != null) canceler.release();
        if (suppressor != null) suppressor.release();

        super.onDestroy();
    }
    @Override
    protected void onStart() {
        // Super
        super.onStart();

        // Attach viewer
        app.mViewerListener = this;
        viewerInfo.index = viewerType;
        app.ViewerAttach(selfIpAddress, viewerInfo);

        // Activate video view
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoView.setActive(true);
            }
        });
    }
    @Override
    protected void onStop() {
        // Super
        super.onStop();

        // Unregister viewer
        app.ViewerDetach(viewerInfo);
        // With index no longer 1000, the index checks in onAttached, onDetached
        // and onOldestTimestamp ignore callbacks until onStart sets viewerInfo.index again.
        viewerInfo.index = -1;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Viewer listeners
    @Override public void onVideoInit(final byte[] sps) {
        // A running decode thread is paused before the decoder is configured again.
        if (decoder.getThreadState() == VideoDecoder.DecodeThread.RUN_STATE_RESUMED) {
            decoder.pauseDecoding();
        }

        // A repeated SPS is configured with false and a new one with true. lastSps is cleared on
        // failure, so the 100 ms retry calls onVideoInit again through the new-SPS branch. Retries
        // continue until configure succeeds. The decoder is always configured for 1280x720,
        // whatever the SPS says.
        if (Arrays.equals(lastSps, sps))  {
            if (!decoder.configure(1280, 720, sps, videoView, false)) {
                lastSps = null;

                // Retry configuring after a short delay
                new AsyncTask<Byte[], Void, Void>() {
                    @Override protected Void doInBackground(Byte[]... info) {
                        try { Thread.sleep(100); }
                        catch (InterruptedException e) { e.printStackTrace(); }
                        publishProgress();
                        return null;
                    }

                    @Override protected void onPostExecute(Void result) {
                        onVideoInit(sps);
                        super.onPostExecute(result);
                    }
                }.execute(new Byte[0][0]);
            }
        } else {
            // A copy is kept, so later changes to the caller's array do not affect the next
            // Arrays.equals comparison.
            lastSps = sps.clone();
            if (!decoder.configure(1280, 720, sps, videoView, true)) {
                lastSps = null;

                // Retry configuring after a short delay
                new AsyncTask<Byte[], Void, Void>() {
                    @Override protected Void doInBackground(Byte[]... info) {
                        try { Thread.sleep(100); }
                        catch (InterruptedException e) { e.printStackTrace(); }
                        publishProgress();
                        return null;
                    }

                    @Override protected void onPostExecute(Void result) {
                        onVideoInit(sps);
                        super.onPostExecute(result);
                    }
                }.execute(new Byte[0][0]);
            }
        }
    }
    @Override public void onVideoFrame(byte[] frameBytes,
                                       int frameLength,
                                       int keyframe,
                                       int timestamp,
                                       int keyFrameInterval) {
        // Each frame goes to the decoder as H.264. A rejected frame is only logged, and the stream
        // keeps going.
        if (!decoder.pushFrame(frameBytes, VideoDecoder.VideoCodec.H264)) {
            Logger.logError("In ViewerActivity's handleMessage, STREAM_CALLBACK_RTS_SET_VFRAME Failed");
        }
    }
    /**
     * Frames of the JPEG picture type are dropped here.
     */
    @Override public void onJpeg(int indexAndMode, byte[] picData) {
        // JPEG images are ignored
    }
    /**
     * PTS is started on every connect. Live streaming is resumed only when no start time was
     * given; with a start time, onPreviewReady seeks instead.
     */
    @Override public void onRtsConnected(@SuppressWarnings("unused") int index) {
        // Start PTS and resume live stream if no timestamp was given
        app.ViewerControl(viewerInfo, CameraCommand.PTS_START, null);
        if (uts == 0) app.ViewerControl(viewerInfo, CameraCommand.RTS_RESUME, null);

        // Remove loading icon
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The icon is set to GONE and then given the fade-out animation, so it fades out
                // after being hidden.
                loadingIcon.setVisibility(View.GONE);
                loadingIcon.startAnimation(fadeOutAnimation);
            }
        });
    }
    /**
     * Runs on whatever thread delivers the callback. Only the decoder stop and the icon changes
     * are moved to the UI thread.
     */
    @Override public void onRtsDisconnected(@SuppressWarnings("unused") int index) {
        // Forget the last SPS
        lastSps = null;

        // Adjust UI for recording menu bar
        recordingBar.zoomOut();

        // Stop decode thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                decoder.stop();
                loadingIcon.setVisibility(View.GONE);
                loadingIcon.startAnimation(fadeOutAnimation);
            }
        });
    }
    @Override public void onRtsTrying(@SuppressWarnings("unused") int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIcon.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Enables video and opens the RTS connection only for this viewer's index. The connection
     * result arrives through onRtsConnected or onRtsTrying.
     */
    @Override
    public void onAttached(int index) {
        if (index != viewerInfo.index) return;
        app.ViewerControl(viewerInfo, CameraCommand.RTS_ENABLE_VIDEO, null);
        app.ViewerControl(viewerInfo, CameraCommand.RTS_CONNECT, null);

        // Show current stream mode
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView streamModeText = (TextView) findViewById(R.id.tvStreamMode);
                // Shows one letter per mode: I, E, H or R. Any other mode leaves the text view
                // unchanged.
                switch (viewerInfo.detail) {
                    case STREAM_MODE_INT_TCP:
                        streamModeText.setText("I");
                        break;
                    case STREAM_MODE_EXT_TCP:
                        streamModeText.setText("E");
                        break;
                    case STREAM_MODE_EXT_UDP:
                        streamModeText.setText("H");
                        break;
                    case STREAM_MODE_RELAY:
                        streamModeText.setText("R");
                        break;
                    default:
                        break;
                }
            }
        });
    }
    /**
     * The stream state set by onUdpTimeout or onRelayTimeout decides the outcome. Relay shows a
     * retry/exit dialog; any other state reattaches at once.
     */
    @Override
    public void onDetached(int index) {
        if (index != viewerInfo.index) return;

        // Ask for retry if relay also failed, otherwise attach again
        if (viewerInfo.state == StreamMode.STREAM_MODE_RELAY.getValue()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    retryDialog = new AlertTwoButtonDialog(ViewerActivity.this, getString(R.string.notice_cannot_connect_camera));
                    retryDialog.setPositiveText(getString(R.string.notice_action_retry))
                            .setNegativeText(getString(R.string.btn_text_exit))
                            .setConfirmListener(new AlertTwoButtonDialog.ConfirmListener() {
                                @Override
                                public void onAction() {
                                    // Retrying resets the state to NONE, so another detach is not
                                    // mistaken for a relay failure until onRelayTimeout sets it
                                    // again.
                                    viewerInfo.state = StreamMode.STREAM_MODE_NONE.getValue();
                                    app.ViewerAttach(selfIpAddress, viewerInfo);
                                }
                            })
                            .setCancelListener(new AlertTwoButtonDialog.ConfirmListener() {
                                @Override
                                public void onAction() {
                                    app.ViewerDetach(viewerInfo);
                                    finish();
                                }
                            })
                            .show();
                }
            });
            return;
        }
        app.ViewerAttach(selfIpAddress, viewerInfo);
    }
    /**
     * Asks the camera for its oldest recording time and its clock, then enables zooming on the
     * recording bar.
     */
    @Override
    public void onPreviewReady(@SuppressWarnings("unused") int index) {
        // Ready recording menu bar if PTS is available
        app.ViewerControl(viewerInfo, CameraCommand.PTS_GET_OLDEST_TIMESTAMP, null);
        app.ViewerControl(viewerInfo, CameraCommand.PTS_GET_TIME_SYNC, null);
        recordingBar.zoomIn();

        // Check if stream is not live stream
        if (uts > 0) {
            DateHelper seekTime = new DateHelper(this);
            seekTime.setEpochSeconds(uts);
            app.ViewerControl(viewerInfo, CameraCommand.PTS_SET_TIME, seekTime.formatAs("yyyy-MM-dd-HH-mm-ss"));
        }
    }
    /**
     * A failed PTS connection only zooms the recording bar back out; live video continues.
     */
    @Override
    public void onPtsConnectFailed(@SuppressWarnings("unused") int index) {
        Logger.logDebug("PTSConnectFailed() Called");
        recordingBar.zoomOut();
    }
    /**
     * The formatted file time is sent as a PTS seek 1000 ms later through handler code 2. The
     * handler was created with the activity on the main thread, so the send happens there.
     */
    @Override
    public void onTimeList(@SuppressWarnings("unused") int index, String eventDate) {
        String result = recordingBar.formatFileTimestamp(eventDate);

        // Send message
        Message resultMessage = handler.obtainMessage();
        resultMessage.what = 2;
        resultMessage.obj = result;
        handler.sendMessageDelayed(resultMessage, 1000);
    }
    /**
     * Seeks playback to the oldest recording, but only for this viewer's index.
     */
    @Override
    public void onOldestTimestamp(int index, String oldestTimestamp) {
        if (index == viewerInfo.index)
            app.ViewerControl(viewerInfo, CameraCommand.PTS_SET_TIME, oldestTimestamp);
    }

    /**
     * The offset is device seconds minus camera seconds. A device clock at 5000 and a camera at
     * 4990 store 10.
     */
    @Override
    public void onTimeSync(@SuppressWarnings("unused") int index, int epochTime) {
        // Store offset between device clock and camera clock
        DateHelper.setTimeOffset((int) (System.currentTimeMillis() / 1000 - epochTime));
    }

    @Override
    public void onUdpTimeout() {
        // The state is recorded before detaching. onDetached decides between the retry
        // dialog and reattaching by comparing this state with relay.
        Logger.logDebug("UDPTimeout");
        // Set connected stream state
        viewerInfo.state = StreamMode.STREAM_MODE_EXT_UDP.getValue();

        // Detach viewer
        app.ViewerDetach(viewerInfo);
    }
    /**
     * Recording RELAY before detaching makes onDetached show the retry dialog instead of
     * reattaching.
     */
    @Override
    public void onRelayTimeout() {
        Logger.logDebug("RelayTimeout");
        // Set connected stream state
        viewerInfo.state = StreamMode.STREAM_MODE_RELAY.getValue();

        // Detach viewer
        app.ViewerDetach(viewerInfo);
    }
    /**
     * The camera has confirmed its speaker. A new capture thread is stored in audioThread, where
     * the mic stop tap and onDestroy can stop it.
     */
    @Override
    public void onAudioOutputStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                micButton.setBackgroundResource(R.drawable.mic_on);
                SnackbarUtil.showTextSnackbar(ViewerActivity.this, ViewerActivity.this.findViewById(android.R.id.content), getString(R.string.snackbar_connected_camera_speaker), Snackbar.LENGTH_LONG);
            }
        });
        audioThread = new AudioRecordThread();
        audioThread.start();
    }

    /**
     * Only the icon changes here. The capture thread is stopped by the mic tap and by onDestroy.
     */
    @Override
    public void onAudioOutputStop() {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                micButton.setBackgroundResource(R.drawable.mic_off);
            }
        });
    }
    @Override
    public void onAudioOutputFailed() {
        Logger.logDebug("RTSAudioFailed() CALLED");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                micButton.setBackgroundResource(R.drawable.mic_off);
                // The next tap starts the camera speaker again
                audioOutputOn = false;
            }

        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // SurfaceTexture Listeners
    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {}
    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself when it is
     * destroyed.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return false; }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}


    ////////////////////////////////////////////////////////////////////////////////////////
    // Handler and Receivers
    CatsEyeReceiver ordinaryReceiver;
    /**
     * Holds the activity weakly, so a pending delayed message does not keep it reachable. Messages
     * arriving after the activity is collected are dropped.
     */
    private static class ViewerHandler extends Handler {
        private final WeakReference<ViewerActivity> activityRef;
        public ViewerHandler(ViewerActivity viewerActivity) {
            activityRef = new WeakReference<>(viewerActivity);
        }
        @Override public void handleMessage(Message msg) {
            ViewerActivity activity = activityRef.get();
            if (activity != null)
                activity.handleViewerMessage(msg);
        }
    }
    /**
     * Code 0 hides the zoom scale, code 1 hides the selected time, and code 2 sends a PTS seek
     * with the string in msg.obj. These codes are posted by actionReceiver, onTimeChanged and
     * onTimeList.
     */
    public void handleViewerMessage(Message msg) {
        switch(msg.what) {
            case 0:
                scaleText.startAnimation(fadeOutAnimation);
                scaleText.setVisibility(View.GONE);
                break;
            case 1:
                selectedTimeText.startAnimation(fadeOutAnimation);
                selectedTimeText.setVisibility(View.GONE);
                break;
            case 2:
                app.ViewerControl(viewerInfo, CameraCommand.PTS_SET_TIME, (String)msg.obj);
                break;
            default:
                break;
        }
    }

    ViewerHandler handler = new ViewerHandler(this);
    /**
     * Receives gesture events from the video surface's broadcasts, identified by the "action"
     * code; a missing extra is read as -1.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextureViewAction action = TextureViewAction.fromCode(intent.getIntExtra("action", -1));
            switch (action) {
                case ACTION_TEXTUREVIEW_SCALE_CHANGED:
                    // Get scale
                    float scale = intent.getFloatExtra("scale", 1f);
                    scaleText.setText(scale+"x");
                    if (scaleText.getVisibility() == View.GONE)
                        scaleText.setVisibility(View.VISIBLE);
                    // Removing pending code 0 messages before posting a new one hides the scale 1
                    // s after the last change. Changes at 0 s and 0.6 s hide it at 1.6 s.
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 1000);
                    break;
                case ACTION_TEXTUREVIEW_SINGLE_CLICKED:
                    Logger.logDebug("ACTION_TEXTUREVIEW_SINGLE_CLICKED");
                    toggleRecordingBar();
                    break;
                case ACTION_TEXTUREVIEW_DOUBLE_CLICKED:
                    Logger.logDebug("ACTION_TEXTUREVIEW_DOUBLE_CLICKED");
                    // A double tap re-activates the video surface, the same call made after a
                    // resize.
                    videoView.setActive(true);
                    break;
                case ACTION_TEXTUREVIEW_LONG_CLICKED:
                    Logger.logDebug("ACTION_TEXTUREVIEW_LONG_CLICKED");
                    break;
            }
        }
    };

    /**
     * delta is the chosen time minus now in seconds, and it picks the unit pair shown. For
     * example, -30 gives "Before 30 seconds", -75 gives "Before 01m 15s", -3700 gives "Before 01h
     * 01m" and -90000 gives "Before 01d 01h".
     */
    @Override
    public void onTimeChanged(long time) {
        selectedTime.setEpochSeconds((int) time);

        String timeString;
        long delta = time - DateHelper.getCurrentSeconds();

        if (delta == 0) {
            timeString = "Live Streaming";
        } else if (delta > -60){
            timeString = "Before " + String.format(Locale.ENGLISH, "%02d", -delta) + " seconds";
        } else if (delta > -3600) {
            timeString = "Before " + String.format(Locale.ENGLISH, "%02d", (-delta)/60)
                    + "m " + String.format(Locale.ENGLISH, "%02d", (-delta)%60) + "s";
        } else if (delta > -86400) {
            timeString = "Before " + String.format(Locale.ENGLISH, "%02d", (-delta)/3600)
                    + "h " + String.format(Locale.ENGLISH, "%02d", (-delta)%3600/60) + "m";
        } else {
            timeString = "Before " + String.format(Locale.ENGLISH, "%02d", (-delta)/86400)
                    + "d " + String.format(Locale.ENGLISH, "%02d", (-delta)%86400/3600) + "h";
        }
        selectedTimeText.setText(timeString);

        // Show the time and hide it again after a second
        if (selectedTimeText.getVisibility() == View.GONE)
            selectedTimeText.setVisibility(View.VISIBLE);
        // As with the scale text, the hide is re-armed so the time disappears 1 s after the last
        // change.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 1000);
    }
    /**
     * Switching to recorded playback pauses live first and then seeks to the chosen time.
     * Switching back resumes live and then pauses playback.
     */
    @Override
    public void onModeChanged(TimestampMode mode, long time) {
        switch (mode) {
            case PTS:
                app.ViewerControl(viewerInfo, CameraCommand.RTS_PAUSE, null);
                DateHelper seekTime = new DateHelper(this);
                seekTime.setEpochSeconds((int)time);
                app.ViewerControl(viewerInfo, CameraCommand.PTS_SET_TIME, seekTime.formatAs("yyyy-MM-dd-HH-mm-ss"));
                break;
            case RTS:
                app.ViewerControl(viewerInfo, CameraCommand.RTS_RESUME, null);
                app.ViewerControl(viewerInfo, CameraCommand.PTS_PAUSE, null);
                break;
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Scrolling Bar
    private void toggleRecordingBar() {
        if (screenWidth < screenHeight)
            // Don't allow fullscreen in portrait mode
            return;
        if (recordingBar.getView().getVisibility() == View.VISIBLE) {
            // Make disappear
            recordingBar.getView().startAnimation(fadeOutAnimation);
            recordingBar.getView().setVisibility(View.GONE);
        } else {
            // Make visible
            recordingBar.getView().setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // AudioSystem
    @SuppressLint("NewApi")
    private static boolean isEchoCancelerAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }
    @SuppressLint("NewApi")
    private static boolean isNoiseSuppressorAvailable() { return NoiseSuppressor.isAvailable(); }

    /**
     * audioRecord, canceler and suppressor are created by the capture thread and released only in
     * onDestroy.
     */
    AudioRecord audioRecord;
    AcousticEchoCanceler canceler;
    NoiseSuppressor suppressor;
    AudioRecordThread audioThread;
    /**
     * Capture uses 44100 Hz mono 16-bit PCM. audioBufferSize is filled in by the capture thread
     * and then used as the read length.
     */
    int sampleRate = 44100;
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    int audioBufferSize;
    /**
     * Captures microphone audio and sends each buffer to the camera until interrupted. The paused
     * flag and the thread's own monitor let it stop and restart the record.
     */
    private class AudioRecordThread extends Thread {
        boolean paused;

        @Override
        public void run() {
            super.run();

            // The record is created once unless an initialized one exists, and any exception ends
            // the thread. audioRecord is an activity field that stopRecording never clears, so a
            // later thread finds the earlier record initialized and reuses it without creating a
            // new one. A record that did not initialize is released below.
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            try {
                // Create audio buffer
                audioBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                // Create AudioRecord
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, channelConfig, audioEncoding, audioBufferSize);

                // AcousticEchoCanceler
                if (isEchoCancelerAvailable()) {
                    canceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                    int returnCode = canceler.setEnabled(true);
                    if (returnCode == AudioEffect.SUCCESS)
                        Logger.logWarning("AcousticEchoCanceler Enable Success");
                    else
                        Logger.logWarning("AcousticEchoCanceler Enable Failed");
                } else
                    Logger.logWarning("AcousticEchoCanceler Unavailable");

                // NoiseSuppressor
                if (isNoiseSuppressorAvailable()) {
                    suppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                    int returnCode = suppressor.setEnabled(true);
                    if (returnCode == AudioEffect.SUCCESS)
                        Logger.logWarning("NoiseSuppressor Enable Success");
                    else
                        Logger.logWarning("NoiseSuppressor Enable Failed");
                } else
                    Logger.logWarning("NoiseSuppressor Unavailable");
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ViewerActivity.this, "AudioRecord can't create.", Toast.LENGTH_SHORT).show();
                        micButton.setBackgroundResource(R.drawable.mic_off);
                    }
                });

                // Reset variables
                audioRecord = null;
                return;
            }

            // Check sampleRate
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ViewerActivity.this, "Format is not supported", Toast.LENGTH_SHORT).show();
                    }
                });
                audioRecord.release();
                audioRecord = null;
                return;
            }

            // Start recording
            audioRecord.startRecording();

            // Create audio feed buffer
            final byte[] audioFeedBuffer = new byte[audioBufferSize];

            try {
                // The loop ends when stopRecording interrupts the thread, which is checked after
                // each read and send.
                while (!isInterrupted()) {
                    // Get data and call feeding function
                    audioRecord.read(audioFeedBuffer, 0, audioBufferSize);
                    sendAudioData(audioFeedBuffer);

                    // check pause status
                    while (paused) {
                        try {
                            audioRecord.stop();

                            // in 'pause', wait() allows inactive state
                            Log.d("AudioTrace", "AsyncThread Wait");
                            synchronized (this) {
                                wait();
                            }
                            Log.d("AudioTrace", "AsyncThread Notified");
                            audioRecord.startRecording();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logDebug("Audio Task Exception");
            }


            // When exit, stop recording
            audioRecord.stop();
            Logger.logDebug("Audio Task Exit");
        }

        /**
         * Clears paused and wakes the thread's wait() under the same monitor it waits on, while
         * holding the shared semaphore.
         */
        public void resumeRecording() {
            try {
                audioLock.acquire();
                synchronized (this) {
                    paused = false;
                    notifyAll();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                audioLock.release();
            }
        }

        /**
         * Resuming first lets a paused thread leave its wait. The interrupt then ends the outer
         * loop, and join blocks the caller until run has stopped the record.
         */
        public void stopRecording() {
            resumeRecording();

            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void sendAudioData(byte[] audio) {
            // Reduce 16-bit little-endian samples to their high byte
            ShortBuffer buffer = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            short[] shorts = new short[buffer.remaining()];
            buffer.get(shorts);
            byte[] highBytes = new byte[shorts.length];
            for (int i = 0; i < shorts.length; i++) {
                // Rounds each sample to the nearest step of 256 before keeping the high byte, so
                // 4660 (0x1234) gives 0x12 and 4800 (0x12C0) gives 0x13; from 32640 up, which
                // would round past the top, it stays 0x7F. Small negatives round too: -1 gives 0,
                // -200 gives 0xFF. The output has half as many bytes as the input.
                highBytes[i] = (byte)((Math.min(shorts[i] + 128, Short.MAX_VALUE) >> 8) & 0xFF);
            }
            // The 8-bit buffer is passed raw to the camera with the audio-data command.
            app.ViewerControlRaw(viewerInfo, CameraCommand.RTS_AUDIO_OUTPUT_DATA, highBytes);
        }
    }
    /**
     * The time in milliseconds of the last mic tap that passed the 1000 ms guard. It starts at 0.
     */
    long lastMicClickTime;
}
