package kr.co.dalritec.catseyemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import host.AppHost;
import kr.co.dalritec.catseyemanager.utils.PacketParser;
import kr.co.dalritec.catseyemanager.view.ChatListFragment;
import kr.co.dalritec.catseyemanager.view.GroupDetailViewPagerActivity;
import kr.co.dalritec.catseyemanager.view.MainTabActivity;
import standin.StandInServer;
import standin.WireClient;

/** The group list and chat list tabs: groups, their menu by role, member events, room previews, refresh. */
public class GroupListTest extends AppTestBase {
    static final int GREY = 0xFF757575, BLUE = 0xFF829CE4, TEAL = 0xFF32B4B8;

    static Dialog dialog() {
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The row on screen at that position (scrolled to when out of sight). */
    static View row(ListView list, int pos) {
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            AppHost.idle();
        }
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static String text(ListView list, int pos, int id) {
        return ((TextView) row(list, pos).findViewById(id)).getText().toString();
    }

    static int color(ListView list, int pos, int id) {
        return ((TextView) row(list, pos).findViewById(id)).getCurrentTextColor();
    }

    static int icon(ListView list, int pos, int id) {
        return shadowOf(((ImageView) row(list, pos).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Touches and long-presses a row: the context menu it opens. */
    static AlertDialog menu(ListView list, int pos) {
        View row = row(list, pos);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.performLongClick();
        return (AlertDialog) dialog();
    }

    static List<String> items(AlertDialog menu) {
        List<String> out = new ArrayList<>();
        ListAdapter a = menu.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(a.getItem(i).toString());
        menu.dismiss();
        return out;
    }

    void pick(ListView list, int pos, int item) {
        AlertDialog menu = menu(list, pos);
        int i = items(menu).indexOf(app.getString(item));
        assertTrue(app.getString(item), i >= 0);
        menu.getListView().performItemClick(menu.getListView().getChildAt(i), i, i);
        AppHost.idle();
    }

    List<String> labels(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(app.getString(id));
        return out;
    }

    /** Drags the list down, then ends the spinner's animation as the platform does (Robolectric does not call View.onAnimationEnd). */
    static void pull(ViewGroup layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 800; y += 50) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(layout.getChildAt(layout.getChildCount() - 1));
    }

    WireClient member(String id) throws Exception {
        WireClient c = new WireClient("127.0.0.1", StandInServer.SESSION_PORT);
        c.send(2, id + "\b" + id + "123\b1\b1.0\ben");
        assertNotNull(c.next(7, 5000));
        return c;
    }

    /** bob creates a group that alice and carol join; alice gets the level. */
    int group(WireClient bob, WireClient alice, WireClient carol, String name, int level) throws Exception {
        bob.send(7, name);
        int gid = bob.next(12, 5000).num(0);
        for (WireClient c : new WireClient[] {alice, carol}) {
            bob.send(33, gid + "\b" + (c == alice ? "alice" : "carol") + "\bhi");
            assertEquals(0, bob.next(36, 5000).num(0));
            c.send(34, "" + gid);
            assertNotNull(bob.next(37, 5000));
        }
        bob.send(38, gid + "\b101\b" + level);
        assertEquals(3, bob.next(41, 5000).split.length);
        return gid;
    }

    void addGroup(View control, String name, boolean okEnabled) {
        control.performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.editText)).setText(name);
        assertEquals(okEnabled, d.findViewById(R.id.btnPositive).isEnabled());
        if (okEnabled) d.findViewById(R.id.btnPositive).performClick();
        else d.dismiss();
    }

    @Test
    public void createRenameAlertSettingAlarmAndDelete() throws Exception {
        MainTabActivity main = startLoggedIn("alice", "alice123");
        ListView list = main.findViewById(R.id.lvGroupList), rooms = main.findViewById(R.id.lvChattingList);
        View empty = main.findViewById(R.id.empty);
        addGroup(main.findViewById(R.id.fab), "  ", false);
        addGroup(main.findViewById(R.id.fab), "\u3000", true); // not blank to the dialog, blank to the server
        await("the failure notice", () -> AppHost.describe(main).contains(app.getString(R.string.notice_failed_to_create_new_group)));
        assertEquals(0, list.getAdapter().getCount());

        addGroup(empty, "Home", true);
        await("the row and the room", () -> list.getChildCount() == 1 && rooms.getChildCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Home", text(rooms, 0, R.id.tvGroupName));
        assertEquals(TEAL, color(list, 0, R.id.tvGroupName)); // the creator is MASTER
        assertEquals(GREY, color(list, 0, R.id.tvAlertSettingMsg));
        assertEquals(R.drawable.alert_setting_no, icon(list, 0, R.id.ivAlertSettingStatus));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ivGroupAlarmOff).getVisibility());

        pick(list, 0, R.string.context_menu_modify_group);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.editText_modify)).setText("Cabin");
        d.findViewById(R.id.btnPositive).performClick();
        await("the new name in both tabs", () -> text(list, 0, R.id.tvGroupName).equals("Cabin")
            && text(rooms, 0, R.id.tvGroupName).equals("Cabin"));

        pick(list, 0, R.string.context_menu_enable_alert_setting);
        await("the alert setting on", () -> color(list, 0, R.id.tvAlertSettingMsg) == BLUE);
        assertEquals(R.drawable.alert_setting_yes, icon(list, 0, R.id.ivAlertSettingStatus));
        await("the notice in the room", () -> text(rooms, 0, R.id.tvLatestMessage)
            .equals(app.getString(R.string.chatting_message_notice_alert_status_enabled)));

        pick(list, 0, R.string.context_menu_disable_group_alarm);
        await("the alarm-off icon", () -> row(list, 0).findViewById(R.id.ivGroupAlarmOff).getVisibility() == View.VISIBLE);
        assertEquals(labels(R.string.context_menu_enable_group_alarm, R.string.context_menu_modify_group,
            R.string.context_menu_delete_group, R.string.context_menu_disable_alert_setting), items(menu(list, 0)));

        pick(list, 0, R.string.context_menu_delete_group);
        d = dialog();
        assertTrue(((TextView) d.findViewById(R.id.tvAlertMessage)).getText().toString().startsWith("[Cabin]"));
        d.findViewById(R.id.btnPositive).performClick();
        await("the row and the room removed", () -> list.getAdapter().getCount() == 0 && rooms.getAdapter().getCount() == 0);
        await("the empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertFalse(server.command("state").contains("group 1"));
        com.baoyz.widget.PullRefreshLayout refresh = main.findViewById(R.id.prlLayout);
        pull(refresh);
        await("the spinner stopped by an empty list", () -> !refresh.isRefreshing());
    }

    @Test
    public void menuByRoleAndEventsFromOtherMembers() throws Exception {
        WireClient bob = member("bob"), alice = member("alice"), carol = member("carol");
        int guest = group(bob, alice, carol, "G", 0), normal = group(bob, alice, carol, "N", 1), manager = group(bob, alice, carol, "M", 2);
        MainTabActivity main = startLoggedIn("alice", "alice123");
        ListView list = main.findViewById(R.id.lvGroupList), rooms = main.findViewById(R.id.lvChattingList);
        await("three rows", () -> list.getAdapter().getCount() == 3);
        assertEquals("G N M", text(list, 0, R.id.tvGroupName) + " " + text(list, 1, R.id.tvGroupName) + " " + text(list, 2, R.id.tvGroupName));
        assertEquals(labels(R.string.context_menu_disable_group_alarm), items(menu(list, 0)));
        List<String> normalItems = labels(R.string.context_menu_disable_group_alarm, R.string.context_menu_leave,
            R.string.context_menu_enable_alert_setting);
        assertEquals(normalItems, items(menu(list, 1)));
        List<String> managerItems = labels(R.string.context_menu_disable_group_alarm, R.string.context_menu_modify_group,
            R.string.context_menu_leave, R.string.context_menu_enable_alert_setting);
        assertEquals(managerItems, items(menu(list, 2)));
        assertEquals(GREY, color(list, 2, R.id.tvGroupName));

        bob.send(38, normal + "\b103\b0"); // carol becomes a guest: not my role
        bob.send(38, guest + "\b101\b2");  // I become a manager
        await("my new role on the row", () -> color(list, 0, R.id.tvGroupName) == GREY);
        assertEquals(managerItems, items(menu(list, 0)));
        assertEquals(normalItems, items(menu(list, 1)));

        carol.send(8, "" + normal); // another member leaves: my row stays
        assertNotNull(bob.next(44, 5000));
        bob.send(37, manager + "\b101");
        await("the row of the group I was removed from", () -> list.getAdapter().getCount() == 2);
        await("the notice", () -> AppHost.describe(main).contains(app.getString(R.string.notice_ejected_from_the_an_group)));
        assertEquals("N", text(list, 1, R.id.tvGroupName));

        pick(list, 1, R.string.context_menu_leave);
        Dialog d = dialog();
        assertTrue(((TextView) d.findViewById(R.id.tvAlertMessage)).getText().toString().contains(app.getString(R.string.context_menu_alert_leave_group)));
        d.findViewById(R.id.btnPositive).performClick();
        await("the row left", () -> list.getAdapter().getCount() == 1 && text(list, 0, R.id.tvGroupName).equals("G"));
        assertEquals(101, bob.next(44, 5000).num(1));
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) assertFalse("N".equals(text(rooms, i, R.id.tvGroupName)));
    }

    @Test
    public void roomPreviewsAndOpening() throws Exception {
        WireClient bob = member("bob"), alice = member("alice"), carol = member("carol");
        int gid = group(bob, alice, carol, "Home", 1);
        bob.send(22, gid + "\bbefore");
        MainTabActivity main = startLoggedIn("alice", "alice123");
        ListView list = main.findViewById(R.id.lvGroupList), rooms = main.findViewById(R.id.lvChattingList);
        await("the stored message as preview", () -> rooms.getChildCount() == 1 && text(rooms, 0, R.id.tvLatestMessage).equals("before"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(rooms, 0, R.id.tvLatestMessageTime));

        bob.send(15, gid + "\bIBLE-0101\b0101");
        assertNotNull(bob.next(20, 5000));
        server.command("sensor IBLE-0101 1");
        await("the IoT text", () -> text(rooms, 0, R.id.tvLatestMessage).startsWith(app.getString(R.string.iot_message_door_is_opened)));
        bob.send(19, "" + gid);
        await("the notice text", () -> text(rooms, 0, R.id.tvLatestMessage).equals(app.getString(R.string.chatting_message_notice_alert_status_enabled)));
        bob.send(12, gid + "\bICAM-0001\b1111"); // the group's first camera becomes its main camera
        await("the main camera's picture", () -> ((ImageView) row(list, 0).findViewById(R.id.ivJpgImage)).getBackground() instanceof BitmapDrawable);
        server.command("motion ICAM-0001");
        await("the file label", () -> text(rooms, 0, R.id.tvLatestMessage).equals(app.getString(R.string.text_in_message_list_file_type)));

        list.performItemClick(row(list, 0), 0, 0);
        Activity group = screens.follow(500, 5000);
        assertTrue(group instanceof GroupDetailViewPagerActivity);
        assertEquals(gid, group.getIntent().getIntExtra("groupID", 0));
        assertEquals("Home", group.getIntent().getStringExtra("groupName"));
        group.finish();
        screens.follow(500, 5000);
        rooms.performItemClick(row(rooms, 0), 0, 0);
        Activity room = screens.follow(500, 5000);
        assertTrue(room instanceof GroupDetailViewPagerActivity);
        assertEquals(gid, room.getIntent().getIntExtra("groupID", 0));
        assertEquals(1, room.getIntent().getIntExtra("page", 0));
    }

    @Test
    public void messageBeforeTheChatListHasItsView() {
        // the chat list reads the stored messages when its view is made
        new ChatListFragment().onMessageEach(new PacketParser.ExtendedEvent(1, 10, 102, "Bob", 0, 0, "hi", 1700000000));
    }

    @Test
    public void listRequestsRefreshAndCachedList() throws Exception {
        WireClient bob = member("bob"), alice = member("alice"), carol = member("carol");
        int gid = group(bob, alice, carol, "Home", 1);
        bob.send(12, gid + "\bICAM-0002\b2222");
        server.command("sensor IBLE-0101 1");
        MainTabActivity main = startLoggedIn("alice", "alice123");
        ListView list = main.findViewById(R.id.lvGroupList);
        await("the main camera's picture", () -> list.getChildCount() == 1
            && ((ImageView) row(list, 0).findViewById(R.id.ivJpgImage)).getBackground() instanceof BitmapDrawable);
        assertEquals(R.drawable.door_sensor_close, icon(list, 0, R.id.ivDoorStatus));
        assertEquals(R.drawable.message_status_not_exist, icon(list, 0, R.id.ivMessageStatus));

        bob.send(15, gid + "\bIBLE-0101\b0101");
        await("the list asked again after BLE_ADD", () -> icon(list, 0, R.id.ivDoorStatus) == R.drawable.door_sensor_open);
        bob.send(16, gid + "\bIBLE-0101");
        await("the list asked again after BLE_DEL", () -> icon(list, 0, R.id.ivDoorStatus) == R.drawable.door_sensor_close);

        bob.send(22, gid + "\bhello");
        com.baoyz.widget.PullRefreshLayout refresh = main.findViewById(R.id.prlLayout);
        pull(refresh);
        await("the list asked again by pulling", () -> icon(list, 0, R.id.ivMessageStatus) == R.drawable.message_status_exist);
        await("the spinner stopped", () -> !refresh.isRefreshing());

        server.stop();
        await("the session lost", () -> !app.isLoggedIn());
        pull(refresh);
        Dialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.alert_check_network_state), ((TextView) d.findViewById(R.id.tvAlertMessage)).getText().toString());
        assertFalse(refresh.isRefreshing());

        MainTabActivity again = screens.launch(MainTabActivity.class, new Intent());
        ListView cached = again.findViewById(R.id.lvGroupList);
        await("the stored list at once", () -> cached.getChildCount() == 1 && text(cached, 0, R.id.tvGroupName).equals("Home"));
    }

    @Test
    public void picturesWhileTheTabsAreHiddenLeaveTheSessionRunning() throws Exception {
        WireClient bob = member("bob"), alice = member("alice"), carol = member("carol");
        int gid = group(bob, alice, carol, "Home", 1);
        for (String cam : new String[] {"ICAM-0001\b1111", "ICAM-0002\b2222"}) {
            bob.send(12, gid + "\b" + cam);
            assertNotNull(bob.next(17, 5000));
        }
        MainTabActivity main = startLoggedIn("alice", "alice123");
        ListView list = main.findViewById(R.id.lvGroupList);
        await("the row", () -> list.getAdapter().getCount() == 1);
        main.findViewById(R.id.btnOpenSourceLicense).performClick();
        assertFalse(screens.follow(500, 5000) instanceof MainTabActivity);

        for (int i = 0; i < 12; i++) { // each new main camera has the hidden tabs ask for its picture
            bob.send(36, gid + "\bICAM-000" + (2 - i % 2));
            assertNotNull(bob.next(39, 5000));
        }
        Collection<?> queued = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "groupListFragment"), "jpegQueue");
        await("ten pictures waiting for the tabs", () -> queued.size() == 10);
        bob.send(24, "ICAM-0001"); // the camera answers after a moment: by then the tabs have had the rest
        assertNotNull(bob.next(29, 5000));
        bob.send(9, gid + "\bCabin");
        await("the new name in the hidden tabs", () -> "Cabin".equals(((PacketParser.MemberProfile) list.getAdapter().getItem(0)).name));
    }
}
