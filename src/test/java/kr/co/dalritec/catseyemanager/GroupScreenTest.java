package kr.co.dalritec.catseyemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.firebase.MyFirebaseMessagingService;
import kr.co.dalritec.catseyemanager.view.GroupDetailViewPagerActivity;
import kr.co.dalritec.catseyemanager.view.MainTabActivity;
import kr.co.dalritec.catseyemanager.view.RTSPViewerActivity;
import kr.co.dalritec.catseyemanager.view.ViewerActivity;
import standin.WireClient;

/** The group screen (issue 6): its grids, adding and changing devices, switches and live sensor states. */
public class GroupScreenTest extends AppTestBase {
    private GroupDetailViewPagerActivity screen;
    private int gid;

    /** Logs in as alice, creates a group through the main tabs and opens it. */
    private void openNewGroup() {
        openNewGroup("alice", "alice123", "Home");
    }

    private void openNewGroup(String user, String password, String name) {
        MainTabActivity main = startLoggedIn(user, password);
        main.findViewById(R.id.fab).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText)).setText(name);
        d.findViewById(R.id.btnPositive).performClick();
        ListView list = main.findViewById(R.id.lvGroupList);
        await("the new group row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity a = screens.follow(500, 10000);
        assertTrue("group screen expected, got " + a, a instanceof GroupDetailViewPagerActivity);
        screen = (GroupDetailViewPagerActivity) a;
        gid = screen.getIntent().getIntExtra("groupID", -1);
    }

    /** Fab menu "add a device", then one of the dialog's routes. */
    private void addRoute(int buttonId) {
        screen.findViewById(R.id.action_a).performClick();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    /** Fills the two fields of the latest dialog and confirms. */
    private void fill(int field1, String text1, int field2, String text2) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(field1)).setText(text1);
        if (field2 != 0) ((EditText) d.findViewById(field2)).setText(text2);
        d.findViewById(R.id.btnPositive).performClick();
    }

    private void addBySerial(String serial, String auth) {
        addRoute(R.id.btn_serial);
        fill(R.id.editText_serial, serial, R.id.editText_auth, auth);
    }

    private GridView grid(int id) {
        return screen.findViewById(id);
    }

    private View cell(int gridId, int i) {
        GridView grid = grid(gridId);
        return grid.getAdapter().getView(i, null, grid);
    }

    /** The texts of the camera cells, or of the sensor cells, each ended by '|'. */
    private String cells(int gridId) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid(gridId).getAdapter().getCount(); i++) {
            View c = cell(gridId, i);
            b.append(((TextView) c.findViewById(gridId == R.id.gvCameraStatus ? R.id.tvCameraNick : R.id.tvSensorNickName)).getText()).append('|');
        }
        return b.toString();
    }

    private int sensorIcon(int i) {
        ImageView icon = cell(R.id.gvSensorStatus, i).findViewById(R.id.ivSensorStatus);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private void awaitSnackbar(String want) {
        await("snackbar \"" + want + "\"", () -> {
            TextView t = screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            return t != null && t.getText().toString().equals(want);
        });
    }

    /** Touches a cell down (the grid's touch listener records it), long-presses it and picks a menu entry. */
    private void contextItem(int gridId, int position, int titleId) {
        await("the cell laid out", () -> grid(gridId).getChildCount() > position);
        View c = grid(gridId).getChildAt(position);
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(c.performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = screen.getString(titleId);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (String.valueOf(items.getAdapter().getItem(i)).equals(title)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private void tap(int gridId, int position) {
        grid(gridId).performItemClick(cell(gridId, position), position, position);
    }

    @Test
    public void groupShowsDevicesAddedBySerialAndRefusals() {
        openNewGroup();
        addBySerial("ICAM0001", "1111");
        awaitSnackbar(screen.getString(R.string.snackbar_msg_failed_to_add_iot));
        addBySerial("ICAM-0001", "1111");
        await("the camera cell, marked main", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0001|"));
        await("the camera's picture", () -> cell(R.id.gvCameraStatus, 0).findViewById(R.id.ivCameraStatus).getBackground() instanceof BitmapDrawable);
        addBySerial("IBLE-0101", "9999");
        awaitSnackbar(screen.getString(R.string.notice_check_serial_authcode));
        addBySerial("IBLE-0101", "0101");
        await("the sensor cell", () -> cells(R.id.gvSensorStatus).equals("IBLE-0101|"));
        assertEquals(R.drawable.sensor_door_close, sensorIcon(0));
    }

    /** Starts a scan from the add dialog and hands its result back the way the host does. */
    private void scanned(String text) {
        addRoute(R.id.btn_qr);
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the scan is started for a result", scan);
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void qrTextAndRtspCameraAreAdded() {
        openNewGroup();
        scanned("not a device");
        awaitSnackbar(screen.getString(R.string.snackbar_msg_invalid_qrcode));
        scanned("ICAM-0002,2222");
        await("the scanned camera", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0002|"));

        addRoute(R.id.btn_rtsp_cam);
        fill(R.id.editText_serial, "Garage", R.id.editText_auth, "rtsp://127.0.0.1:8554/live");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick(); // no id/password
        await("the RTSP camera", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0002|Garage|"));
        contextItem(R.id.gvCameraStatus, 1, R.string.context_menu_modify_iot);
        fill(R.id.editText, "Gate", 0, null);
        await("the RTSP camera renamed", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0002|Gate|"));
        shadowOf(app).clearNextStartedActivities(); // the scans
        tap(R.id.gvCameraStatus, 1);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(RTSPViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:8554/live", viewer.getStringExtra("rtspAddress"));
    }

    @Test
    public void longPressRenamesDeletesAndSetsMainCamera() throws Exception {
        openNewGroup();
        addBySerial("ICAM-0001", "1111");
        addBySerial("ICAM-0002", "2222");
        addBySerial("IBLE-0103", "0103");
        await("two cameras", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0001|ICAM-0002|"));
        contextItem(R.id.gvCameraStatus, 1, R.string.context_menu_set_delegate_camera);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        awaitSnackbar(screen.getString(R.string.notice_set_delegate_camera_success) + " (ICAM-0002)");
        await("the main mark moved", () -> cells(R.id.gvCameraStatus).equals("ICAM-0001|(*) ICAM-0002|"));
        contextItem(R.id.gvCameraStatus, 0, R.string.context_menu_modify_iot);
        fill(R.id.editText, "Porch", 0, null);
        await("the camera renamed", () -> cells(R.id.gvCameraStatus).equals("Porch|(*) ICAM-0002|"));
        contextItem(R.id.gvCameraStatus, 0, R.string.context_menu_delete_iot);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await("the camera deleted", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0002|"));

        await("the sensor", () -> cells(R.id.gvSensorStatus).equals("IBLE-0103|"));
        contextItem(R.id.gvSensorStatus, 0, R.string.context_menu_modify_iot);
        fill(R.id.editText, "Hall", 0, null);
        await("the sensor renamed", () -> cells(R.id.gvSensorStatus).equals("Hall|"));
        contextItem(R.id.gvSensorStatus, 0, R.string.context_menu_delete_iot);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await("the sensor deleted", () -> cells(R.id.gvSensorStatus).isEmpty());

        // Another member's level change (bob, made a normal member) leaves my own menu as it was.
        try (WireClient me = session("alice"); WireClient bob = session("bob")) {
            send(me, 33, gid + "\bbob\bhi", 36);
            send(bob, 34, String.valueOf(gid), 37);
            send(me, 38, gid + "\b102\b1", 41);
            send(me, 14, gid + "\bICAM-0002\bYard", 19);
        }
        await("the rename from the other session", () -> cells(R.id.gvCameraStatus).equals("(*) Yard|"));
        contextItem(R.id.gvCameraStatus, 0, R.string.context_menu_modify_iot);
    }

    @Test
    public void tappedSensorsSwitchAndIotMessagesShowStates() {
        openNewGroup();
        addBySerial("IBLE-0104", "0104"); // socket, off
        addBySerial("IBLE-0105", "0105"); // gas lock, open
        addBySerial("IBLE-0102", "0102"); // reader box
        addBySerial("IBLE-0101", "0101"); // door, closed
        await("four sensors", () -> grid(R.id.gvSensorStatus).getAdapter().getCount() == 4);
        assertEquals(R.drawable.sensor_socket_close, sensorIcon(0));
        tap(R.id.gvSensorStatus, 0);
        await("the socket on", () -> sensorIcon(0) == R.drawable.sensor_socket_open);
        assertEquals(R.drawable.sensor_gas_lock_open, sensorIcon(1));
        tap(R.id.gvSensorStatus, 1);
        await("the gas lock closed", () -> sensorIcon(1) == R.drawable.sensor_gaslock_close);
        assertEquals(R.drawable.sensor_alert_disable, sensorIcon(2));
        tap(R.id.gvSensorStatus, 2);
        await("the alarm armed", () -> sensorIcon(2) == R.drawable.sensor_alert_enable);
        server.command("sensor IBLE-0101 1");
        await("the door open", () -> sensorIcon(3) == R.drawable.sensor_door_open);
    }

    @Test
    public void tappedCameraOpensItsViewer() {
        openNewGroup();
        addBySerial("ICAM-0001", "1111");
        addBySerial("ICAM-0003", "3333"); // offline
        await("two cameras", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0001|ICAM-0003(Offline)|"));
        tap(R.id.gvCameraStatus, 0);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(gid, viewer.getIntExtra("groupID", -1));
        assertEquals("ICAM-0001", viewer.getStringExtra("nick"));
        assertEquals("127.0.0.1", viewer.getStringExtra("intIP"));
        assertEquals("127.0.0.1", viewer.getStringExtra("extIP"));
        assertEquals("02:00:00:00:00:01", viewer.getStringExtra("mac"));
        assertEquals(9001, viewer.getIntExtra("port", 0));
        assertEquals(1, viewer.getIntExtra("channel", 0));

        tap(R.id.gvCameraStatus, 1);
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        offline.findViewById(R.id.btnPositive).performClick();
        viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(9003, viewer.getIntExtra("port", 0));
    }

    @Test
    public void leavingRightAfterComingBackFromTheViewerGoesToTheMainTabs() throws Exception {
        openNewGroup("carol", "carol123", "Garage");
        addBySerial("ICAM-0005", "5555");
        addBySerial("ICAM-0002", "2222");
        await("two cameras", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0005|ICAM-0002|"));
        tap(R.id.gvCameraStatus, 0);
        Activity viewer = screens.follow(1000, 10000);
        assertTrue(viewer instanceof ViewerActivity);
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        screens.finishFinished(); // the group screen resumes and asks for its room info
        Thread.sleep(1000); // the answer is posted to the main looper, which does not run yet
        shadowOf(screen).clickMenuItem(android.R.id.home);
        screens.finishFinished();
        assertTrue(screens.follow(300, 5000) instanceof MainTabActivity);
    }

    /** Goes to the member list and back: the group screen asks for the group again on resume. */
    private void awayAndBack(Runnable meanwhile) {
        shadowOf(screen).clickMenuItem(R.id.btnGroupMemberList);
        Activity members = screens.follow(300, 10000);
        assertTrue(members != screen);
        meanwhile.run();
        members.finish();
        screens.finishFinished();
    }

    /** Another app's session on the server, logged in. */
    private WireClient session(String user) throws Exception {
        WireClient c = new WireClient("127.0.0.1", 8003);
        send(c, 2, user + "\b" + user + "123\b1\b1.0\ben", 7);
        return c;
    }

    private void send(WireClient other, int code, String payload, int answer) {
        try {
            other.send(code, payload);
            assertNotNull(other.next(answer, 5000));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void removedDevicesAndGroupLeaveTheScreen() throws Exception {
        openNewGroup();
        addBySerial("ICAM-0001", "1111");
        addBySerial("IBLE-0101", "0101");
        await("the devices", () -> cells(R.id.gvSensorStatus).equals("IBLE-0101|"));
        try (WireClient other = session("alice")) {
            awayAndBack(() -> {
                send(other, 13, gid + "\bICAM-0001", 18);
                send(other, 16, gid + "\bIBLE-0101", 21);
            });
            await("the devices removed meanwhile gone", () -> cells(R.id.gvCameraStatus).isEmpty() && cells(R.id.gvSensorStatus).isEmpty());
            awayAndBack(() -> send(other, 8, String.valueOf(gid), 13));
        }
        await("the removed notice", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(screens.follow(300, 5000) instanceof MainTabActivity);
    }

    @Test
    public void removedByPushGoesBackToTheMainTabs() {
        openNewGroup();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x@fcm.googleapis.com").addData("type", "3").addData("groupID", String.valueOf(gid))
                        .addData("title", "Removed").addData("text", "You were removed").build());
        AppHost.idle();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(screen.getString(R.string.notice_ejected_from_the_an_group), ((TextView) notice.findViewById(R.id.tvAlertMessage)).getText().toString());
        notice.findViewById(R.id.btnPositive).performClick();
        assertTrue(screens.follow(300, 5000) instanceof MainTabActivity);
    }

    @Test
    public void rtspAddressKeepsItsLoginPortAndPath() {
        openNewGroup();
        addRoute(R.id.btn_rtsp_cam);
        fill(R.id.editText_serial, "Gate", R.id.editText_auth, "rtsp://admin:pass@127.0.0.1:8554/live");
        await("the camera behind a login, port and path", () -> cells(R.id.gvCameraStatus).equals("Gate|"));
        addRoute(R.id.btn_rtsp_cam);
        fill(R.id.editText_serial, "Yard", R.id.editText_auth, "rtsp://Admin:Pa$s!@127.0.0.1:8554/yard");
        await("the camera with a mixed-case password", () -> cells(R.id.gvCameraStatus).equals("Gate|Yard|"));
        shadowOf(app).clearNextStartedActivities();
        tap(R.id.gvCameraStatus, 1);
        assertEquals("rtsp://Admin:Pa$s!@127.0.0.1:8554/yard", shadowOf(app).getNextStartedActivity().getStringExtra("rtspAddress"));
    }

    @Test
    public void pagesStillTakeEventsAfterTheScreenIsMadeAgain() {
        openNewGroup();
        Activity before = screen;
        screen = (GroupDetailViewPagerActivity) screens.configurationChange("+night"); // not a change the screen handles
        assertNotSame(before, screen);
        addBySerial("ICAM-0001", "1111");
        await("the camera cell", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0001|"));
    }

    @Test
    @Config(qualifiers = "w2100dp-h2100dp")
    public void tabletLayoutShowsBothPagesAndTheirEvents() {
        openNewGroup();
        assertNull(screen.findViewById(R.id.vp));
        assertNotNull(screen.findViewById(R.id.ibtnSendMedia));
        addBySerial("ICAM-0001", "1111");
        await("the camera cell", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0001|"));
    }

    @Test
    public void roomInfoChangesTheGridsOnTheMainThread() throws Exception {
        openNewGroup();
        addBySerial("ICAM-0001", "1111");
        addBySerial("IBLE-0101", "0101");
        await("the devices", () -> cells(R.id.gvCameraStatus).equals("(*) ICAM-0001|") && cells(R.id.gvSensorStatus).equals("IBLE-0101|"));
        GridView cameras = grid(R.id.gvCameraStatus), sensors = grid(R.id.gvSensorStatus);
        try (WireClient other = session("alice")) {
            awayAndBack(() -> {
                send(other, 13, gid + "\bICAM-0001", 18);
                send(other, 16, gid + "\bIBLE-0101", 21);
            });
        }
        // The room info asked for on the return comes on the network thread: till the main thread
        // runs, each grid keeps the list it counted.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            assertEquals(cameras.getCount(), cameras.getAdapter().getCount());
            assertEquals(sensors.getCount(), sensors.getAdapter().getCount());
        }
        await("the devices gone", () -> cells(R.id.gvCameraStatus).isEmpty() && cells(R.id.gvSensorStatus).isEmpty());
    }
}
