/*
 * Exercises ViewerActivity, RTSPViewerActivity, TimeRenderer and VideoDecoder against local
 * cameras and the session server. Before each test, a fake video/avc decoder records the
 * MediaFormat it is configured with and the ASCII tail of every frame it is fed. A lifecycle hook
 * also gives every TextureView a SurfaceTexture once its screen is created. Tests wait on the
 * decoded texts with awaitTicking, which advances the main looper in step with wall time so the
 * app's delayed messages run. They also inspect drawn rectangles, view text, backgrounds and
 * dialogs. tapInGroupScreen reaches a viewer the way a user does, while openViewer launches one
 * directly with the same extras.
 */
package kr.co.dalritec.catseyemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kr.co.dalritec.catseyemanager.adapter.VideoDecoder;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.TimeRange;
import kr.co.dalritec.catseyemanager.view.OpenSourceLicenseActivity;
import kr.co.dalritec.catseyemanager.view.RTSPViewerActivity;
import kr.co.dalritec.catseyemanager.view.TimeRenderer;
import kr.co.dalritec.catseyemanager.view.ViewerActivity;
import standin.CameraStandIn;
import standin.StandInServer;
import standin.WireClient;

/**
 * Issue 9: the camera viewer (live view, recording bar and playback, time range, zoom, talk-back,
 * fallback) and the RTSP viewer against the camera stand-ins. The platform's parts are played here:
 * Robolectric's MediaCodec (watched through a codec config: what it was configured with and the
 * frames it was fed) and a SurfaceTexture for each TextureView once its screen exists.
 */
public class ViewerTest extends AppTestBase {
    /**
     * Filled by the codec callback on whichever thread feeds the decoder and read by the test
     * thread, hence a copy-on-write list; configured is volatile for the same reason.
     */
    private final List<String> decoded = new CopyOnWriteArrayList<>();
    private volatile MediaFormat configured;

    @Before
    public void playTheRenderer() {
        // Registers the fake decoder for video/avc with 4096-byte input and output buffers.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] frame = new byte[in.remaining()];
                in.get(frame);
                // Frames of six bytes or fewer are dropped. The rest is kept as text, such as "CE
                // live ICAM-0001 …", which decodedLast and shownSeconds parse.
                if (frame.length > 6) decoded.add(new String(frame, 6, frame.length - 6, StandardCharsets.US_ASCII));
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                // A reconfigure overwrites this, so assertions see the latest format only.
                configured = format;
            }
        }));
        // A dynamic proxy is used so that only onActivityPostCreated needs handling. Every other
        // callback is void and gets null back.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                if (method.getName().equals("onActivityPostCreated")) giveSurfaces(((Activity) args[0]).getWindow().getDecorView());
                return null;
            }));
    }

    /**
     * Walks the whole view tree and only fills TextureViews that have no texture yet, so a texture
     * the app already set is never replaced.
     */
    private static void giveSurfaces(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null)
            ((TextureView) view).setSurfaceTexture(new SurfaceTexture(0));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) giveSurfaces(((ViewGroup) view).getChildAt(i));
    }

    /** await, with the main looper's clock following the real one, so the app's delayed messages run. */
    private static void awaitTicking(String what, BooleanSupplier condition) {
        // The previous time is kept in an array so the lambda can update it. Each poll idles the
        // looper for the real time since the last poll, for example 40 ms if the polls are 40 ms
        // apart.
        long[] last = {System.currentTimeMillis()};
        await(what, () -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.getAsBoolean();
        });
    }

    /**
     * Waits real milliseconds while still ticking the looper, unlike a plain sleep.
     */
    private static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        awaitTicking("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /**
     * Only the newest frame counts, so a switch between live and playback is seen as soon as the
     * first frame of the new stream arrives.
     */
    private boolean decodedLast(String stream) {
        return !decoded.isEmpty() && decoded.get(decoded.size() - 1).startsWith(stream);
    }

    /** Whether the view or one of its children shows a text containing that text. */
    private static boolean shows(View view, String text) {
        // An invisible parent hides its whole subtree, even if its children are marked visible.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * A dismissed dialog can stay the latest one, so it is reported as null unless it is showing.
     */
    private static Dialog showingDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Compares backgrounds by the resource id Robolectric recorded when the drawable was created.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The viewer with the extras the group screen sends for a camera at 127.0.0.1:port. */
    private ViewerActivity openViewer(int port) {
        return openViewer(port, 0);
    }

    /** The same, played from uts (epoch seconds) as a chat's event clip opens it; 0 is live. */
    private ViewerActivity openViewer(int port, int uts) {
        return screens.launch(ViewerActivity.class, new Intent(app, ViewerActivity.class).putExtra("groupID", 1)
            .putExtra("nick", "Door").putExtra("intIP", "127.0.0.1").putExtra("extIP", "127.0.0.1")
            .putExtra("mac", "02:00:00:00:00:01").putExtra("port", port).putExtra("channel", 1).putExtra("UTS", uts));
    }

    /**
     * Logs alice in, gives her (from a second session) a group holding ICAM-0001, the offline
     * ICAM-0003 and the RTSP camera, opens the group screen and taps the device named nick there.
     */
    private Activity tapInGroupScreen(String nick) throws Exception {
        Activity main = startLoggedIn("alice", "alice123");
        // The second session sends messages whose fields are joined by the \b character. It is
        // closed at the end of the try block, before the group screen is used.
        try (WireClient alice = new WireClient("127.0.0.1", StandInServer.SESSION_PORT)) {
            alice.send(2, "alice\balice123\b1\b1.0\ben");
            alice.next(7, 5000);
            alice.send(7, "Home");
            // The number in the reply is used as the group id for the devices added next.
            int gid = alice.next(12, 5000).num(0);
            alice.send(12, gid + "\bICAM-0001\b1111");
            alice.send(12, gid + "\bICAM-0003\b3333");
            alice.send(46, gid + "\bGate\brtsp://127.0.0.1:8554/live");
            assertEquals(1, alice.next(49, 5000).num(3));
        }
        ListView groups = main.findViewById(R.id.lvGroupList);
        // The group reaches the main list from the server, with no action in this session.
        await("the group", () -> groups.getCount() == 1);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        Activity groupScreen = screens.follow(1000, 10000);
        AdapterView<?> devices = groupScreen.findViewById(R.id.gvCameraStatus);
        await("the devices", () -> devices.getCount() == 3 && shows(devices, nick));
        // Clicks every visible child that shows nick; nick is matched as a substring of the
        // child's text.
        for (int i = 0; i < devices.getChildCount(); i++) {
            if (shows(devices.getChildAt(i), nick)) devices.performItemClick(devices.getChildAt(i), i, i);
        }
        return screens.follow(1000, 10000);
    }

    @Test
    public void liveViewFromTheGroupScreenDecodesTheCamerasFramesAgainAfterComingBack() throws Exception {
        Activity viewer = tapInGroupScreen("ICAM-0001");
        assertTrue(viewer instanceof ViewerActivity);
        awaitTicking("live frames decoded", () -> decodedLast("CE live ICAM-0001"));
        // the codec was configured from the camera's init: SPS as csd-0, PPS as csd-1
        ByteBuffer sps = configured.getByteBuffer("csd-0"), pps = configured.getByteBuffer("csd-1");
        // position + 4 skips the four-byte start code to reach the NAL header byte.
        assertEquals(0x67, sps.get(sps.position() + 4));
        assertEquals(0x68, pps.get(pps.position() + 4));
        assertEquals("I", text(viewer, R.id.tvStreamMode));
        assertEquals("ICAM-0001", ((ViewerActivity) viewer).getSupportActionBar().getTitle().toString());

        // another screen on top stops the viewer (it detaches); coming back attaches it again
        screens.launch(OpenSourceLicenseActivity.class, new Intent(app, OpenSourceLicenseActivity.class)).finish();
        screens.finishFinished();
        decoded.clear();
        awaitTicking("live frames after coming back", () -> decodedLast("CE live ICAM-0001"));
    }

    /** Draws the view as the platform's renderer would (Robolectric draws nothing) onto a recording canvas. */
    private static ShadowCanvas draw(View view) {
        // The bitmap is sized from the view, so the view must already be laid out with a non-zero
        // size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /**
     * Counts drawn rectangles of exactly this colour with positive width; zero-width segments are
     * ignored.
     */
    private static int rectsIn(View painter, int colour) {
        ShadowCanvas drawn = draw(painter);
        int n = 0;
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent r = drawn.getDrawnRect(i);
            if (r.paint.getColor() == colour && r.right > r.left) n++;
        }
        return n;
    }

    private static void touch(View view, int action, float x) {
        // Uses a single pointer at x, placed at half the view's height.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Reads the number after " t=" in the newest frame as milliseconds and returns whole seconds,
     * for example "t=90500" gives 90.
     */
    private long shownSeconds() {
        String last = decoded.get(decoded.size() - 1);
        return Long.parseLong(last.substring(last.indexOf(" t=") + 3)) / 1000;
    }

    @Test
    public void recordingBarDrawsTheSegmentsAndSeeksSwitchBetweenPlaybackAndLive() {
        // Asks the server to record motion on ICAM-0001, and notes the second it happened to
        // compare against later.
        server.command("motion ICAM-0001");
        long motionAt = System.currentTimeMillis() / 1000;
        ViewerActivity viewer = openViewer(9001);
        View painter = viewer.findViewById(R.id.recordingBlockPainter);
        awaitTicking("recorded and motion segments drawn",
            () -> rectsIn(painter, Color.CYAN) > 0 && rectsIn(painter, Color.rgb(110, 140, 223)) > 0);
        awaitTicking("live frames", () -> decodedLast("CE live ICAM-0001"));

        // dragging to 30 % of the 3-minute bar (live is at 80 %) and releasing plays from 90 s ago
        View bar = viewer.findViewById(R.id.recordingTouchView);
        draw(painter);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.3f);
        // 30 % of the width, with live at 80 %, is half of the three-minute bar before live: 0.5 ×
        // 180 s = 90 s. The pattern allows 88 to 92 s for timing.
        assertTrue(text(viewer, R.id.tvSelectedTime), text(viewer, R.id.tvSelectedTime).matches("Before 01m (2[89]|3[0-2])s"));
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.3f);
        // Computed right after the release; the shown time may differ from it by up to 3 s.
        long asked = System.currentTimeMillis() / 1000 - 90;
        awaitTicking("playback frames", () -> decodedLast("CE pb ICAM-0001"));
        assertTrue(Math.abs(shownSeconds() - asked) <= 3);

        viewer.findViewById(R.id.ibtnGotoLive).performClick();
        awaitTicking("live again", () -> decodedLast("CE live ICAM-0001"));
        // taps wait for the bar's scroll animation; the previous event is the motion (5 s) once over
        pass(Math.max(1000, (motionAt + 7) * 1000 - System.currentTimeMillis()));
        draw(painter);
        viewer.findViewById(R.id.ibtnLeft).performClick();
        awaitTicking("playback of the motion event", () -> decodedLast("CE pb ICAM-0001"));
        // The Left button plays from about one second before the motion began, give or take 2 s.
        assertTrue(Math.abs(shownSeconds() - (motionAt - 1)) <= 2);
        pass(1000);
        draw(painter);
        viewer.findViewById(R.id.ibtnRight).performClick();
        // With no later event, the Right button goes back to live and shows a notice saying so.
        awaitTicking("no later event: live", () -> decodedLast("CE live ICAM-0001")
            && shows(viewer.getWindow().getDecorView(), viewer.getString(R.string.quick_search_no_event_goto_live)));
    }

    private static int leftMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
    }

    @Test
    public void aClipOpensTheRecordingBarWithTheCursorCentredOnItsTime() {
        // Opens at a clip 150 s in the past, as a chat's event link would.
        ViewerActivity viewer = openViewer(9001, (int) (System.currentTimeMillis() / 1000) - 150);
        View cursor = viewer.findViewById(R.id.cursor);
        awaitTicking("the cursor on the recording", () -> background(cursor) == R.drawable.selector_rec);
        // The cursor's centre, its left margin plus half its width, sits at the bar's centre.
        assertEquals(viewer.findViewById(R.id.recordingTouchView).getWidth() / 2, leftMargin(cursor) + cursor.getWidth() / 2);
    }

    @Test
    public void holdingTheBarsEdgeSeeksUnderThatFingerUntilTheGestureIsCancelled() {
        ViewerActivity viewer = openViewer(9001);
        awaitTicking("live frames", () -> decodedLast("CE live ICAM-0001"));
        View bar = viewer.findViewById(R.id.recordingTouchView), cursor = viewer.findViewById(R.id.cursor);
        View video = ((ViewGroup) viewer.findViewById(R.id.rlDynamicSurfaceView)).getChildAt(0);
        // 5 % of the bar's width lies inside its left edge zone.
        int edge = (int) (bar.getWidth() * 0.05f);
        touch(bar, MotionEvent.ACTION_DOWN, edge); // held in the left edge zone: the bar scrolls back
        // A tap on the video from another finger must not end the hold on the bar.
        touch(video, MotionEvent.ACTION_DOWN, 160); // meanwhile another finger taps the video
        touch(video, MotionEvent.ACTION_UP, 160);
        pass(300);
        // While the hold lasts, the cursor stays centred under the finger instead of following the
        // scroll.
        assertEquals(edge - cursor.getWidth() / 2, leftMargin(cursor));

        touch(bar, MotionEvent.ACTION_CANCEL, edge); // the gesture is taken away: the scrolling stops
        pass(100);
        // This reading is taken once the cancel has settled; 300 ms later the text must not have
        // moved.
        String shown = text(viewer, R.id.tvSelectedTime);
        draw(viewer.findViewById(R.id.recordingBlockPainter)); // a scroll would show from the next frame
        pass(300);
        assertEquals(shown, text(viewer, R.id.tvSelectedTime));
    }

    @Test
    public void theTimelineDrawsItsTicksAndLabelsInLiveMode() {
        // Constructed without a screen, so it is laid out by hand at 320 by 60 before drawing.
        TimeRenderer timeline = new TimeRenderer(app); // no screen holds it yet: drawn directly
        timeline.layout(0, 0, 320, 60);
        timeline.setTimeRange(TimeRange.TIME_RANGE_3MIN);
        timeline.setMode(1); // live
        ShadowCanvas drawn = draw(timeline);
        // More than ten lines and more than one text show that both ticks and labels were drawn.
        assertTrue(drawn.getLinePaintHistoryCount() > 10 && drawn.getTextHistoryCount() > 1);
    }

    /**
     * Places two pointers symmetrically around x 160 at y 90, span apart; a span of 40 gives x 140
     * and 180. ACTION_DOWN carries one pointer and every other action carries two.
     */
    private static MotionEvent twoFingers(long down, int action, float span) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 160 - span / 2;
        at[1].x = 160 + span / 2;
        at[0].y = at[1].y = 90;
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, action == MotionEvent.ACTION_DOWN ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void timeRangeMenuPinchZoomAndFullScreenInLandscape() {
        ViewerActivity viewer = openViewer(9001);
        awaitTicking("live frames", () -> decodedLast("CE live ICAM-0001"));
        View video = ((ViewGroup) viewer.findViewById(R.id.rlDynamicSurfaceView)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_DOWN, 40));
        // The second finger comes down with pointer index 1 shifted into the action.
        video.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40));
        // The span grows from 60 to 240 over ten moves, four times the starting 40.
        for (int step = 1; step <= 10; step++) video.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 40 + 20 * step));
        awaitTicking("the zoom label", () -> viewer.findViewById(R.id.tvScaleOfDigitalZoom).getVisibility() == View.VISIBLE);
        // The label must read one decimal between 1 and 5 and must not be 1.0x.
        assertTrue(text(viewer, R.id.tvScaleOfDigitalZoom).matches("[1-5]\\.\\dx") && !text(viewer, R.id.tvScaleOfDigitalZoom).equals("1.0x"));
        video.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 240));
        video.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_UP, 240));
        pass(300);
        // Two quick down/up pairs at the same spot form the double tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            touch(video, action, 160); // a double tap resets the zoom
        awaitTicking("the zoom reset", () -> text(viewer, R.id.tvScaleOfDigitalZoom).equals("1.0x"));

        // The qualifier is changed and onConfigurationChanged is called on the same instance, so
        // the viewer is not recreated.
        RuntimeEnvironment.setQualifiers("+land"); // turned: full screen
        viewer.onConfigurationChanged(viewer.getResources().getConfiguration());
        assertFalse(viewer.getSupportActionBar().isShowing());

        viewer.findViewById(R.id.ibtnTimeRange).performClick();
        awaitTicking("the range menu", () -> viewer.findViewById(R.id.rlMenuArea) != null);
        View menu = viewer.findViewById(R.id.rlMenuArea);
        // 90 % of the menu's height falls on its last entry.
        float lastItem = menu.getHeight() * 0.9f; // 24 h
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10, lastItem, 0);
            menu.dispatchTouchEvent(event);
        }
        awaitTicking("the menu closed", () -> viewer.findViewById(R.id.rlMenuArea) == null);
        // The chosen range is stored in seconds: 24 × 3600 = 86400.
        assertEquals(86400, new AppPreferences(app).getTimeRange());
        assertEquals(R.drawable.ibtn_time_range_24h, background(viewer.findViewById(R.id.ibtnTimeRange)));
    }

    @Test
    public void talkBackAsksForTheMicrophoneThenSendsAudioUntilTappedAgain() throws Exception {
        // Sleeps size / 88 + 1 ms, since 44.1 kHz at two bytes per sample is about 88 bytes per
        // ms; a 4410-byte read takes 51 ms. Each read reports the full size.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // a microphone: 44.1 kHz, 16 bit
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 88 + 1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // A camera of its own on port 9011 keeps its audio count apart from other tests; it is
        // stopped in the finally block.
        CameraStandIn camera = new CameraStandIn("ICAM-0011", 9011);
        camera.start();
        try {
            ViewerActivity viewer = openViewer(9011);
            awaitTicking("live frames", () -> decodedLast("CE live ICAM-0011"));
            View mic = viewer.findViewById(R.id.ivAccessMic);
            mic.performClick();
            // the permission screen is transparent: the viewer stays started under it
            ActivityController<TedPermissionActivity> asking =
                Robolectric.buildActivity(TedPermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            asking.get().onRequestPermissionsResult(10, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
            asking.pause().stop().destroy();
            awaitTicking("the camera speaker", () -> background(mic) == R.drawable.mic_on && camera.audioBytes() > 0
                && shows(viewer.getWindow().getDecorView(), viewer.getString(R.string.snackbar_connected_camera_speaker)));

            mic.performClick();
            awaitTicking("the speaker off", () -> background(mic) == R.drawable.mic_off);
            // Once the mic is off, the camera's audio byte count must stay unchanged for 300 ms.
            long sent = camera.audioBytes();
            pass(300);
            assertEquals(sent, camera.audioBytes());
        } finally {
            camera.stop();
        }
    }

    @Test
    public void unreachableCameraFallsBackToUdpAndRelayThenOffersRetryOrExit() throws Exception {
        tapInGroupScreen("ICAM-0003");
        // The offline camera's dialog comes from the group screen before the viewer opens.
        Dialog offline = showingDialog(); // the group screen asks first for an offline camera
        offline.findViewById(R.id.btnPositive).performClick();
        Activity viewer = screens.follow(500, 5000);
        assertTrue(viewer instanceof ViewerActivity);
        // The retry dialog is a new object, so it is told apart from the offline dialog by
        // identity.
        awaitTicking("the retry dialog", () -> showingDialog() != null && showingDialog() != offline);
        Dialog retry = showingDialog();
        assertEquals("R", text(viewer, R.id.tvStreamMode));
        assertTrue(shows(retry.getWindow().getDecorView(), viewer.getString(R.string.notice_cannot_connect_camera)));
        assertEquals(viewer.getString(R.string.notice_action_retry), ((TextView) retry.findViewById(R.id.btnPositive)).getText().toString());
        assertEquals(viewer.getString(R.string.btn_text_exit), ((TextView) retry.findViewById(R.id.btnNegative)).getText().toString());

        retry.findViewById(R.id.btnPositive).performClick(); // tries TCP, UDP and relay again
        // Each retry that fails shows a fresh dialog; Exit then finishes the viewer.
        awaitTicking("the retry dialog again", () -> showingDialog() != null && showingDialog() != retry);
        showingDialog().findViewById(R.id.btnNegative).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void rtspCameraDecodesItsStreamAndARefusedAddressSaysSo() throws Exception {
        Activity viewer = tapInGroupScreen("Gate");
        assertTrue(viewer instanceof RTSPViewerActivity);
        awaitTicking("RTSP frames decoded", () -> decodedLast("CE rtsp"));
        // Width and height come from the RTSP stream's setup, not from intent extras.
        assertEquals(640, configured.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(360, configured.getInteger(MediaFormat.KEY_HEIGHT));

        shadowOf(viewer).clickMenuItem(android.R.id.home); // leaving stops the stream
        assertTrue(viewer.isFinishing());
        // Frames already queued may still arrive for 300 ms; after that the count must stay fixed
        // for 500 ms.
        pass(300);
        int frames = decoded.size();
        pass(500);
        assertEquals(frames, decoded.size());

        // Nothing serves this address, so the viewer shows a notice and finishes once it is
        // confirmed.
        Activity refused = screens.launch(RTSPViewerActivity.class, new Intent(app, RTSPViewerActivity.class)
            .putExtra("rtspAddress", "rtsp://127.0.0.2:8554/live").putExtra("nickname", "Back"));
        Dialog notice = showingDialog();
        assertTrue(shows(notice.getWindow().getDecorView(), refused.getString(R.string.not_connected_to_camera)));
        notice.findViewById(R.id.btnPositive).performClick();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void viewerOpenedWithoutAGroupClosesItself() {
        ViewerActivity viewer = screens.launch(ViewerActivity.class, new Intent(app, ViewerActivity.class).putExtra("nick", "Door")
            .putExtra("intIP", "127.0.0.1").putExtra("extIP", "127.0.0.1").putExtra("mac", "02:00:00:00:00:01")
            .putExtra("port", 9001).putExtra("channel", 1)); // no "groupID"
        // Without a groupID extra, the viewer finishes during its creation.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void decoderStopsWhilePausedAndRightAfterItsStart() throws Exception {
        TextureView view = new TextureView(app);
        view.setSurfaceTexture(new SurfaceTexture(0));
        // Two NAL units, each after a four-byte start code.
        byte[] init = {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2}; // SPS, PPS
        // Threads alive before the test are remembered so that only decode threads started here
        // are checked afterwards.
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        VideoDecoder paused = new VideoDecoder(app), started = new VideoDecoder(app);
        assertTrue(paused.configure(1280, 720, init, view, true));
        // Pausing is tested only once the decode thread has reached its resumed state.
        await("decoding", () -> paused.getThreadState() == VideoDecoder.DecodeThread.RUN_STATE_RESUMED);
        paused.pauseDecoding();
        Thread stopping = new Thread(() -> { // stop() polls and joins: off the main thread
            paused.stop();
            for (int i = 0; i < 5; i++) { // stop() at once races the decode thread's start
                // configure immediately followed by stop, repeated five times, to hit a stop that
                // comes before the decode thread has started.
                started.configure(1280, 720, init, view, true);
                started.stop();
            }
        });
        stopping.start();
        // If the thread is still alive after the 5 s join, stop() counts as hung.
        stopping.join(5000);
        assertFalse("stop() hangs", stopping.isAlive());
        // Every decode thread created here must have ended, whether it was paused or stopped right
        // after starting.
        assertTrue("a decode thread runs on", Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t instanceof VideoDecoder.DecodeThread && !earlier.contains(t)));
    }
}
