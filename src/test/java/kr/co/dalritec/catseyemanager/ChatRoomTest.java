/*
 * Tests the group chat page end to end. Robolectric drives the user's app through its real
 * screens, while WireClient sockets play other members' apps, and the server's command channel
 * injects sensor events, motion clips and camera state. openRoom builds the common start: a new
 * group with one accepted invitee and one camera, then a swipe to the chat page. Each test then
 * sends messages or clips and checks the adapter rows, the provider's stored data, the wire events
 * the invitee receives and the dialogs and activities the app opens. The row, text and spans
 * helpers read what is actually laid out, not just the adapter.
 */
package kr.co.dalritec.catseyemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.AppHost;
import kr.co.dalritec.catseyemanager.adapter.ChatAdapter;
import kr.co.dalritec.catseyemanager.model.CameraInfo;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.model.OtherFileMessage;
import kr.co.dalritec.catseyemanager.model.OtherMessage;
import kr.co.dalritec.catseyemanager.model.ProviderHelper;
import kr.co.dalritec.catseyemanager.model.ServerEventType;
import kr.co.dalritec.catseyemanager.view.GroupDetailViewPagerActivity;
import kr.co.dalritec.catseyemanager.view.MainTabActivity;
import kr.co.dalritec.catseyemanager.view.ViewerActivity;
import kr.co.dalritec.catseyemanager.widget.MotionJpegViewForDialog;
import standin.WireClient;

/** The chat room (ChatFragment, page 1 of the group screen) with Bob played by a WireClient. */
public class ChatRoomTest extends AppTestBase {
    /**
     * The invited member's connection, set by openRoom or by the history test, and used by
     * bobAccepts.
     */
    WireClient bob;
    /**
     * Id of the group under test, taken from the invitation the invitee receives.
     */
    int gid;

    static Dialog dialog() {
        // Runs pending main-looper work first, so a dialog that a click has just requested is
        // already the latest one.
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** A member's other app, logged in over the wire. */
    WireClient member(String id) throws Exception {
        WireClient c = new WireClient("127.0.0.1", 8003);
        // Fields are joined with backspace characters, and the password is the id followed by
        // "123", the same form the app's own login uses.
        send(c, ClientRequestType.LOGIN_WITH_IDPW, id + "\b" + id + "123\b1\b1.0\ben");
        next(c, ServerEventType.LOGIN_SUCCEED);
        return c;
    }

    static void send(WireClient c, ClientRequestType request, String payload) throws Exception {
        c.send(request.getCode(), payload);
    }

    static WireClient.Event next(WireClient c, ServerEventType event) throws Exception {
        // Waits up to 5000 ms for the next event with that code; a null result means none arrived,
        // and the assertion fails naming the event.
        WireClient.Event e = c.next(event.getCode(), 5000);
        assertNotNull("no " + event, e);
        return e;
    }

    /** Bob takes the invitation he gets next. */
    void bobAccepts() throws Exception {
        // The invitation's first numeric field is taken as the group id and sent back in the
        // accept request.
        gid = next(bob, ServerEventType.GROUP_INVITE_MESSAGE).num(0);
        send(bob, ClientRequestType.GROUP_INVITE_ACCEPT, "" + gid);
    }

    /**
     * Alice's app: the group "Home" made on the group tab, its screen opened from the list, Bob
     * invited and ICAM-0001 added there, then the pager swiped to the chat page.
     */
    Activity openRoom() throws Exception {
        MainTabActivity main = startLoggedIn("alice", "alice123");
        bob = member("bob");
        // The floating button opens the new-group dialog, where the name is typed into editText
        // and confirmed.
        main.findViewById(R.id.fab).performClick();
        Dialog d = dialog();
        type(d.getWindow().getDecorView(), R.id.editText, "Home");
        d.findViewById(R.id.btnPositive).performClick();
        ListView groups = main.findViewById(R.id.lvGroupList);
        await("the new group", () -> groups.getAdapter().getCount() == 1);
        // Clicking the only group row opens the group's pager screen, and screens.follow returns
        // it once it has started.
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        Activity page = screens.follow(500, 5000);
        assertTrue(page instanceof GroupDetailViewPagerActivity);

        page.findViewById(R.id.action_b).performClick();
        Dialog invite = dialog();
        type(invite.getWindow().getDecorView(), R.id.editText_id, "bob");
        type(invite.getWindow().getDecorView(), R.id.editText_message, "join us");
        invite.findViewById(R.id.btnPositive).performClick();
        bobAccepts();
        // Each dialog in turn becomes ShadowDialog's latest, so the notice is told apart from the
        // invite dialog by identity.
        await("the invitation notice", () -> dialog().isShowing() && dialog() != invite);
        dialog().dismiss();

        page.findViewById(R.id.action_a).performClick();
        // The add-camera dialog's serial button opens the form that takes the serial and the auth
        // code.
        dialog().findViewById(R.id.btn_serial).performClick();
        Dialog serial = dialog();
        type(serial.getWindow().getDecorView(), R.id.editText_serial, "ICAM-0001");
        type(serial.getWindow().getDecorView(), R.id.editText_auth, "1111");
        serial.findViewById(R.id.btnPositive).performClick();
        // Success is read from the server's state output, not from the UI.
        await("the camera on the group page", () -> server.command("state").contains("devices ICAM-0001=on"));
        // A 500 ms wait on a condition that is never true lets late events arrive before the test
        // checks that no activity started.
        AppHost.waitFor(() -> false, 500);
        // the group page's own GROUP_CAM_INFO for the new camera opens no viewer from the chat page
        assertNull(shadowOf(app).peekNextStartedActivity());

        ((ViewPager) page.findViewById(R.id.vp)).setCurrentItem(1);
        // Idles so the pager's page change and the chat list's first layout finish before any rows
        // are read.
        AppHost.idle();
        return page;
    }

    static ChatAdapter chat(Activity page) {
        return (ChatAdapter) ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter();
    }

    /** The row shown at that adapter position (null when it is not laid out). */
    static View row(Activity page, int position) {
        // findViewByPosition returns only attached views, so callers wait for a non-null row
        // before they read it.
        return ((RecyclerView) page.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(position);
    }

    static String text(View row, int id) {
        TextView v = row.findViewById(id);
        // A missing view and a view that is not VISIBLE both give null, so a hidden nickname and
        // an absent one look the same.
        return v == null || v.getVisibility() != View.VISIBLE ? null : v.getText().toString();
    }

    /** Whether the row's bubble (rlRootLayout) is laid out across the row, inside its padding. */
    static boolean spans(View row) {
        // Compares the bubble's width with the row's inner width: a 1080-pixel row with 16 pixels
        // of padding on each side needs a 1048-pixel bubble.
        return row.findViewById(R.id.rlRootLayout).getWidth() == row.getWidth() - row.getPaddingLeft() - row.getPaddingRight();
    }

    /** The keyboard helpers' watcher threads still running. */
    static long keyboardWatchers() {
        // Counts live threads by the name of their class, so watcher threads left running by
        // earlier screens are counted too.
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getClass().getName().endsWith("KeyboardVisibilityHelper$KeyboardWatcher")).count();
    }

    /** A finger drag on the view, dy pixels down. */
    static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at mid width, a quarter of the way down, and moves in five equal steps
        // 100 ms apart; with dy 300 each step adds 60 pixels, and the up event lands at y + 300,
        // 600 ms after the down.
        float x = v.getWidth() / 2f, y = v.getHeight() / 4f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y + dy, 0));
        AppHost.idle();
    }

    @Test
    public void twoMembersExchangeMessagesAndEachSeesBothInOrder() throws Exception {
        Activity page = openRoom();
        View send = page.findViewById(R.id.btnSend);
        EditText input = page.findViewById(R.id.etMessage);
        // Text made only of spaces counts as blank, so the send button stays disabled.
        input.setText("   ");
        assertFalse("blank text cannot be sent", send.isEnabled());
        // Builds 500 'x' characters by replacing the nul characters of a new 500-char array; the
        // input keeps only the first 400, each of them one UTF-8 byte.
        input.setText(new String(new char[500]).replace('\0', 'x'));
        assertEquals("at most 400 UTF-8 bytes", 400, input.getText().length());
        input.setText("hi from alice");
        assertTrue(send.isEnabled());
        send.performClick();
        // Sending clears the input at once, before the message shows up in the list.
        assertEquals("", input.getText().toString());
        // Two items: the day divider and the sent message, which arrives asynchronously, hence the
        // await.
        await("alice's message in her room", () -> chat(page).getItemCount() == 2);
        send(bob, ClientRequestType.MESSAGE_SEND, gid + "\bhello from bob");
        // Row 2 must also be laid out before its texts can be read.
        await("bob's message in alice's room", () -> chat(page).getItemCount() == 3 && row(page, 2) != null);

        // alice: the day's divider, her own message without a nick, then Bob's with his nick
        assertTrue(text(row(page, 0), R.id.tvDate).matches(".*\\d{4}.*"));
        assertEquals("hi from alice", text(row(page, 1), R.id.tvContent));
        assertNull(row(page, 1).findViewById(R.id.tvNickname));
        assertEquals("hello from bob", text(row(page, 2), R.id.tvContent));
        assertEquals("Bob", text(row(page, 2), R.id.tvNickname));
        assertTrue(spans(row(page, 1)) && spans(row(page, 2)));

        // bob: both messages, in that order, each with its sender's id and nick
        WireClient.Event first = next(bob, ServerEventType.MESSAGE_RECV_EACH), second = next(bob, ServerEventType.MESSAGE_RECV_EACH);
        // The backspace characters in the pattern are literal and match the event's field
        // separators, so each field of the received message is checked in order.
        assertTrue(first.str(0), first.str(0).matches(gid + "\b\\d+\b101\bAlice\b0\b0\bhi from alice\b\\d+"));
        assertTrue(second.str(0), second.str(0).matches(gid + "\b\\d+\b102\bBob\b0\b0\bhello from bob\b\\d+"));

        // turned to landscape, the room still shows Bob's next message
        Activity turned = screens.configurationChange("+land");
        send(bob, ClientRequestType.MESSAGE_SEND, gid + "\bstill there?");
        // The recreated activity returned by configurationChange is the one read from now on, not
        // the old page.
        await("bob's message after the turn", () -> chat(turned).getItemCount() == 4 && row(turned, 3) != null
            && "still there?".equals(text(row(turned, 3), R.id.tvContent)));

        // the media button only tells that sending media is yet to come
        turned.findViewById(R.id.ibtnSendMedia).performClick();
        // Read through the alert dialog's tvAlertMessage, so the exact string resource is checked.
        assertEquals(turned.getString(R.string.notice_media_transport_func_coming_soon),
            ((TextView) dialog().findViewById(R.id.tvAlertMessage)).getText().toString());
        dialog().dismiss();

        // back on the main tabs, the room's keyboard watcher has ended and the chat tab's row
        // previews the last message
        assertEquals(1, keyboardWatchers());
        turned.finish();
        // Drops finished activities from the tracker, so screens.current() below is the main tab
        // screen again.
        screens.finishFinished();
        await("the keyboard watcher's end", () -> keyboardWatchers() == 0);
        ListView rooms = screens.current().findViewById(R.id.lvChattingList);
        // Waits for both the adapter count and a laid-out child, since getChildAt reads only
        // attached rows.
        await("the preview", () -> rooms.getAdapter().getCount() == 1 && rooms.getChildCount() == 1
            && "still there?".equals(text(rooms.getChildAt(0), R.id.tvLatestMessage)));
    }

    @Test
    public void historyComesFromTheServerWhenTheProviderHasNone() throws Exception {
        // Made before the app logs in: more messages than the catch-up at login brings (1000),
        // ending with a sensor line and an alert notice.
        WireClient alice = member("alice");
        bob = member("bob");
        send(alice, ClientRequestType.GROUP_ADD, "Cabin");
        gid = next(alice, ServerEventType.GROUP_ADD).num(0);
        send(alice, ClientRequestType.BLE_ADD, gid + "\bIBLE-0101\b0101");
        next(alice, ServerEventType.BLE_ADD);
        send(alice, ClientRequestType.GROUP_INVITE_REQUEST, gid + "\bbob\bhi");
        bobAccepts();
        for (int i = 1; i <= 1040; i++) send(bob, ClientRequestType.MESSAGE_SEND, gid + "\bm" + i);
        await("bob's messages on the server", () -> server.command("state").contains("messages 1040"));
        // The server injects a sensor reading for the registered BLE device, which becomes a line
        // in the chat.
        server.command("sensor IBLE-0101 1");
        send(alice, ClientRequestType.GROUP_ALARM_ENABLE, "" + gid);
        // 1042 is the 1040 texts plus the sensor line and the alert notice; the login catch-up
        // keeps the newest 1000, so the provider's oldest is m43, and m1 to m42 exist only on the
        // server.
        await("the messages on the server", () -> server.command("state").contains("messages 1042"));
        // The font-size preference is written before login, so the chat page uses it from its
        // first layout; value 4 is checked below as 21 dp.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_display_font_size", "4").commit();

        // the room, from the chat tab
        MainTabActivity main = startLoggedIn("alice", "alice123");
        ListView rooms = main.findViewById(R.id.lvChattingList);
        // Asks the provider for up to 1000 of the group's messages older than Long.MAX_VALUE,
        // which means all of them, and waits until the catch-up has stored that many.
        await("the catch-up at login", () -> ProviderHelper.queryMessages(app, gid, Long.MAX_VALUE, 1000).size() == 1000);
        await("the room on the chat tab", () -> rooms.getAdapter().getCount() == 1);
        rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
        Activity page = screens.follow(500, 5000);
        assertTrue(page instanceof GroupDetailViewPagerActivity);
        // Opened from the chat tab, the pager starts on page 1, the chat page.
        assertEquals(1, ((ViewPager) page.findViewById(R.id.vp)).getCurrentItem());

        // the newest 30 stored, after their day's divider, scrolled to the end: Bob's last line,
        // the sensor line and the notice line, in the chosen font size (4: 21 dp)
        ChatAdapter chat = chat(page);
        // 31 is the day divider plus the newest 30 stored messages.
        assertEquals(31, chat.getItemCount());
        View notice = row(page, 30), iot = row(page, 29), last = row(page, 28);
        assertNotNull("scrolled to the end", notice);
        assertEquals(page.getString(R.string.chatting_message_notice_alert_status_enabled), text(notice, R.id.tvContent));
        assertTrue(text(iot, R.id.tvContent), text(iot, R.id.tvContent).contains("IBLE-0101"));
        assertEquals("m1040", text(last, R.id.tvContent));
        assertTrue(spans(notice) && spans(iot) && spans(last));
        // Dividing the text size in pixels by the pixels in 1 dp gives dp: at density 2, 42 px / 2
        // = 21.
        assertEquals(21f, ((TextView) last.findViewById(R.id.tvContent)).getTextSize()
            / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, page.getResources().getDisplayMetrics()), 0.01f);

        // scrolled up by hand: older pages from the provider, then, past its oldest (m43), from
        // the server
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // One 300-pixel drag starts paging upward; the await then keeps jumping to position 0, so
        // each older page that loads brings on the next load until m1 is reached.
        drag(list, 300);
        await("the oldest message, from the server", () -> {
            list.scrollToPosition(0);
            // Item 0 stays the day divider, so the oldest message sits at index 1.
            return chat.getItemCount() > 1 && "m1".equals(((OtherMessage) chat.getItem(1)).contents);
        });
        AppHost.idle();
        assertEquals("m1", text(row(page, 1), R.id.tvContent));
        assertEquals("Bob", text(row(page, 1), R.id.tvNickname));

        // scrolled up, a new message from Bob is announced instead of shown
        send(bob, ClientRequestType.MESSAGE_SEND, gid + "\bare you there?");
        TextView banner = page.findViewById(R.id.tvReceivedMessage);
        await("the banner", () -> banner.getVisibility() == View.VISIBLE);
        // The banner starts with the nick, a colon and the text, then a newline followed by 1.
        assertTrue(banner.getText().toString(), banner.getText().toString().startsWith("Bob: are you there?\n1"));
        // Tapping the banner hides it and brings the newest message in as the last row.
        banner.performClick();
        AppHost.idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("are you there?", text(row(page, chat.getItemCount() - 1), R.id.tvContent));
    }

    /** Motion on ICAM-0001: the file message, its stored clip and the thumbnail; returns the clip's row. */
    View motionClip(Activity page) {
        String out = server.command("motion ICAM-0001");
        // The server's reply names the new file's id and byte size, which are then checked against
        // the chat item and the stored data.
        Matcher m = Pattern.compile("file (\\d+) \\((\\d+) bytes\\)").matcher(out);
        assertTrue(out, m.find());
        int fid = Integer.parseInt(m.group(1)), size = Integer.parseInt(m.group(2));
        ChatAdapter chat = chat(page);
        // The room held no messages before, so two items means the divider and the clip, and the
        // wait also needs the decoded thumbnail and a laid-out row.
        await("the clip's thumbnail", () -> chat.getItemCount() == 2
            && ((OtherFileMessage) chat.getItem(1)).thumbnail != null && row(page, 1) != null);
        OtherFileMessage item = (OtherFileMessage) chat.getItem(1);
        // The file message's contents are the file id, a tab and the camera's nick.
        assertEquals(fid + "\tICAM-0001", item.contents);
        CameraInfo stored = ProviderHelper.queryFile(app, gid, fid);
        assertEquals(size, stored.data.length);
        // The stored clip must also exist as a file in the app's private files directory, named by
        // the MD5 of its bytes.
        assertTrue("a private file named by its MD5", new File(app.getFilesDir(), app.digestMD5(stored.data)).isFile());
        AnimationDrawable thumbnail = item.thumbnail;
        assertEquals("the first frame", 1, thumbnail.getNumberOfFrames());
        View clip = row(page, 1).findViewById(R.id.mjvView);
        // The row's background is the very same thumbnail object held by the item, not a copy.
        assertSame(thumbnail, clip.getBackground());
        assertTrue(spans(row(page, 1)));
        return clip;
    }

    @Test
    public void motionClipReachesTheThumbnailAndThePreview() throws Exception {
        Activity page = openRoom();
        View clip = motionClip(page);

        clip.performClick();
        Dialog preview = dialog();
        assertTrue(preview.isShowing());
        MotionJpegViewForDialog player = preview.findViewById(R.id.motionJpegViewForDialog);
        // The preview decodes all 10 frames of the clip, while the thumbnail held only the first.
        assertEquals(10, player.getFrameCount());
        AnimationDrawable playing = (AnimationDrawable) player.getBackground();
        assertEquals(10, playing.getNumberOfFrames());
        assertTrue(playing.isRunning());
        // Each tap on the player switches between paused and playing.
        player.performClick();
        assertFalse("paused", playing.isRunning());
        player.performClick();
        assertTrue("playing again", playing.isRunning());
    }

    @Test
    public void previewButtonOpensTheViewerAtTheClipTime() throws Exception {
        Activity page = openRoom();
        View clip = motionClip(page);
        int uts = ((OtherFileMessage) chat(page).getItem(1)).uts;
        clip.performClick();
        Dialog preview = dialog();
        View button = preview.findViewById(R.id.ibtnGoToViewerActivity);

        button.performClick();
        // peekNextStartedActivity leaves the intent queued, so the next line can take it with
        // getNextStartedActivity.
        await("the viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is asked for 5 less than the clip's uts, so a clip at uts 1000 opens the
        // viewer at 995.
        assertEquals(uts - 5, viewer.getIntExtra("UTS", 0));
        assertEquals(gid, viewer.getIntExtra("groupID", 0));
        assertEquals("ICAM-0001", viewer.getStringExtra("nick"));
        // Port and mac must equal the values expected for ICAM-0001.
        assertEquals(9001, viewer.getIntExtra("port", 0));
        assertEquals("02:00:00:00:00:01", viewer.getStringExtra("mac"));

        // the same camera gone offline: a notice, no viewer
        server.command("offline ICAM-0001");
        // The same button, pressed after the server marks the camera offline, must show the
        // camera-off text and start no activity.
        button.performClick();
        String off = page.getString(R.string.notice_camera_off);
        // The notice is looked for in the text that AppHost.describe returns for the page.
        await("the camera-off notice", () -> AppHost.describe(page).contains(off));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
