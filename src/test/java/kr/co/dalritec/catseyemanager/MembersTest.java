/*
 * Drives the group member screens end to end: one account is logged into the app under
 * Robolectric, while other accounts talk to the server's session port through WireClient, so
 * server-side changes the app must react to can be made directly. The ask helper sends a request
 * and waits for the matching event code. createGroup, openGroup and openMemberList walk from the
 * main tabs to the member list. longPress and pick drive context menus, and invite fills the
 * invite dialog. All of them share top() as the current dialog, so each step assumes the one
 * before left the right dialog showing.
 */
package kr.co.dalritec.catseyemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import host.AppHost;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.model.ServerEventType;
import kr.co.dalritec.catseyemanager.view.GroupDetailViewPagerActivity;
import kr.co.dalritec.catseyemanager.view.GroupMemberListActivity;
import kr.co.dalritec.catseyemanager.view.InvitedGroupListActivity;
import kr.co.dalritec.catseyemanager.view.MainTabActivity;
import standin.StandInServer;
import standin.WireClient;

/** Members and invitations (issue 7): the member list, kick, levels, invitations sent and answered. */
public class MembersTest extends AppTestBase {

    /** Jobs 1-4 and 7: alice invites bob from her member list, bob accepts, she promotes and kicks him. */
    @Test
    public void invitedMemberJoinsIsPromotedAndKicked() throws Exception {
        // openGroup clicks the first group row, which here is the only group, the one createGroup
        // just made.
        Activity list = openMemberList(createGroup(startLoggedIn("alice", "alice123"), "Home"));
        // The own row is the nickname followed by the app's "me" label, so this proves the list
        // loaded with the master in it.
        await("my own row", () -> shows(list, "Alice " + list.getString(R.string.group_member_list_display_text_me)));

        // The add-member menu item opens the invite dialog that invite then finds through top().
        shadowOf(list).clickMenuItem(R.id.btnGroupMemberAdd);
        invite("bob", list.getString(R.string.notice_group_invite_successed));

        try (WireClient bob = wire("bob")) {
            // The first field is one invitation whose parts are joined by \b. Its first part is
            // sent back as the accept payload, and because invite left the note empty it ends with
            // the inviter's nickname and the default invite message.
            String invitation = ask(bob, ClientRequestType.GROUP_INVITE_LIST, "", ServerEventType.GROUP_INVITE_LIST).str(0);
            assertTrue(invitation, invitation.endsWith("\bAlice\b" + list.getString(R.string.label_default_invite_message)));
            ask(bob, ClientRequestType.GROUP_INVITE_ACCEPT, invitation.split("\b")[0], ServerEventType.GROUP_INVITE_ACCEPT);
            // The accept reaches the open member list with no action in the app, and the row shows
            // the nickname with the level on an indented second line.
            await("Bob's row", () -> shows(list, "Bob\n  Normal"));
            longPress(list, "Bob");
            pick(list.getString(R.string.menu_member_informaation));
            assertTrue(dialogShows(list.getString(R.string.menu_nick) + " : Bob"));
            // idle after dismiss lets the dismissal finish, so the next long press gets a fresh
            // menu as top() instead of this dialog.
            top().dismiss();
            AppHost.idle();

            longPress(list, "Bob");
            pick(list.getString(R.string.menu_adjust_permission));
            // Picking the permission entry opens a second menu dialog; top() skips the unshown
            // submenu dialog behind it.
            pick(list.getString(R.string.menu_manager));
            await("Bob a manager", () -> shows(list, "Bob\n  Manager"));

            longPress(list, "Bob");
            pick(list.getString(R.string.menu_kick));
            // shows matches substrings, so this holds only once no text on the screen contains
            // "Bob".
            await("Bob's row gone", () -> !shows(list, "Bob"));
            // The kicked account also receives GROUP_MEMBER_KICK within 5 s; a null from next
            // means it timed out.
            assertNotNull(bob.next(ServerEventType.GROUP_MEMBER_KICK.getCode(), 5000));
        }
    }

    /** Jobs 5-7: bob sees the new-invitation icon and his list, a live invitation, rejects one, accepts one. */
    @Test
    public void invitationsAreListedRejectedAndAccepted() throws Exception {
        try (WireClient alice = wire("alice")) {
            // num(0) of the GROUP_ADD answer is the new group's id, used as the first field of
            // later payloads.
            int home = ask(alice, ClientRequestType.GROUP_ADD, "Home", ServerEventType.GROUP_ADD).num(0);
            int office = ask(alice, ClientRequestType.GROUP_ADD, "Office", ServerEventType.GROUP_ADD).num(0);
            // Invite payload: group id, login id and note, joined by \b.
            ask(alice, ClientRequestType.GROUP_INVITE_REQUEST, home + "\bbob\bcome in", ServerEventType.GROUP_INVITE_REQUEST);

            MainTabActivity main = startLoggedIn("bob", "bob123");
            // Compares the drawable resource the menu icon was created from; await keeps polling
            // until the app has learned of the pending invitation.
            await("the new-invitation icon", () -> shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.btnInvitedList)
                    .getIcon()).getCreatedFromResId() == R.drawable.btn_action_invite_group_request_new);
            shadowOf(main).clickMenuItem(R.id.btnInvitedList);
            Activity invited = screens.follow(500, 10000);
            assertTrue(invited instanceof InvitedGroupListActivity);
            // The expected second line is the app's default invite message, not the note sent in
            // the request.
            await("the Home invitation", () -> shows(invited, "Alice invites you to Home.\n  " + invited.getString(R.string.default_invite_group_message)));

            // Sent while the list is open, so the new row must appear without a pull.
            ask(alice, ClientRequestType.GROUP_INVITE_REQUEST, office + "\bbob\bwork", ServerEventType.GROUP_INVITE_REQUEST);
            await("the Office invitation", () -> shows(invited, "Alice invites you to Office.\n  " + invited.getString(R.string.default_invite_group_message)));
            // rowView climbs from the row text to the ListView row, then finds that row's own
            // reject button.
            rowView(invited, "Alice invites you to Office.", R.id.btnReject).performClick();
            await("the reject notice", () -> dialogShows(invited.getString(R.string.alert_success_deny_invitation)));
            // Checked right after the notice, so the row must already be gone when the notice
            // shows.
            assertFalse(shows(invited, "Office"));

            rowView(invited, "Alice invites you to Home.", R.id.btnAccept).performClick();
            await("the accept notice", () -> dialogShows(invited.getString(R.string.alert_success_accept_invitation)));
            assertFalse(shows(invited, "Home"));
            // The inviter is told of the accept; field 1 is 102, the same value the manager test
            // sends as the member field of its level and kick requests.
            assertEquals(102, alice.next(ServerEventType.GROUP_INVITE_ACCEPT.getCode(), 5000).num(1));

            // The refresh listener is called directly (see pull); with both invitations answered
            // the list comes back empty.
            pull(invited);
            await("no invitations", () -> shows(invited, invited.getString(R.string.label_no_invited_group)));
            // The up button returns to the main tabs, where the accepted group now appears among
            // the account's own groups.
            shadowOf(invited).clickMenuItem(android.R.id.home);
            Activity back = screens.follow(500, 10000);
            assertTrue(back instanceof MainTabActivity);
            await("Home in my groups", () -> shows(back, "Home"));
        }
    }

    /** Job 4 from the group screen's fab: an unknown login id, then a second notice in the same dialog. */
    @Test
    public void groupScreenInviteTellsAnUnknownIdThenSuccess() throws Exception {
        MainTabActivity main = createGroup(startLoggedIn("alice", "alice123"), "Home");
        Activity group = openGroup(main);
        // The group screen's action_b button opens the same invite dialog that invite fills.
        group.findViewById(R.id.action_b).performClick();
        // An unknown login id gets its notice inside the invite dialog; its positive button then
        // closes it.
        invite("nobody", group.getString(R.string.notice_id_not_exist));
        top().findViewById(R.id.btnPositive).performClick();
        // Reopened, so invite gets a fresh dialog from top().
        group.findViewById(R.id.action_b).performClick();
        invite("bob", group.getString(R.string.notice_group_invite_successed));
        // The server's state dump lists pending invitations per group, so only the second invite
        // was recorded.
        assertTrue(server.command("state").contains("invites [bob]"));
    }

    /** Jobs 1-3 and 8 as a manager: own info, refusals on the master, then removed and sent to the main tabs. */
    @Test
    public void managerIsRefusedOnTheMasterAndLeavesWhenRemoved() throws Exception {
        try (WireClient alice = wire("alice")) {
            int home = ask(alice, ClientRequestType.GROUP_ADD, "Home", ServerEventType.GROUP_ADD).num(0);
            // An empty note still needs the trailing \b separator.
            ask(alice, ClientRequestType.GROUP_INVITE_REQUEST, home + "\bbob\b", ServerEventType.GROUP_INVITE_REQUEST);
            // The accept happens on a short-lived connection, so the account is a member but not
            // logged in when the app starts as bob.
            try (WireClient bob = wire("bob")) {
                ask(bob, ClientRequestType.GROUP_INVITE_ACCEPT, String.valueOf(home), ServerEventType.GROUP_INVITE_ACCEPT);
            }
            // Level payload: group id, member 102, level 2; the rows below show this makes the
            // member a Manager.
            ask(alice, ClientRequestType.GROUP_MEMBER_PERM, home + "\b102\b2", ServerEventType.GROUP_MEMBER_PERM);

            MainTabActivity main = startLoggedIn("bob", "bob123");
            await("the group Home", () -> shows(main, "Home"));
            Activity list = openMemberList(main);
            // The own row carries " (me)" after the nickname, while the master row has none.
            await("the rows", () -> shows(list, "Alice\n  Master") && shows(list, "Bob (me)\n  Manager"));

            // A long press on the own row opens the info dialog straight away, with no menu to
            // pick from.
            longPress(list, "Bob (me)");
            assertTrue(dialogShows(list.getString(R.string.menu_login_id) + " : bob"));
            top().dismiss();
            AppHost.idle();

            longPress(list, "Alice");
            pick(list.getString(R.string.menu_kick));
            // The refusal is looked up on the list screen's text, not in a dialog.
            await("the kick refusal", () -> shows(list, list.getString(R.string.notice_failed_to_kick_a_member)));
            longPress(list, "Alice");
            pick(list.getString(R.string.menu_adjust_permission));
            pick(list.getString(R.string.menu_normal));
            await("the level refusal", () -> shows(list, list.getString(R.string.notice_set_permission_failed)));

            // The master removes this member over the wire while the app sits on the member list.
            ask(alice, ClientRequestType.GROUP_MEMBER_KICK, home + "\b102", ServerEventType.GROUP_MEMBER_KICK);
            // The refresh is what makes the app find out it was removed and show the
            // MessageDialog.
            pull(list);
            await("the removed notice", () -> top() instanceof MessageDialog);
            top().findViewById(R.id.btnPositive).performClick();
            assertTrue(screens.follow(500, 10000) instanceof MainTabActivity);
        }
    }

    // ---- helpers ----

    /** Another account on the wire, logged in. */
    private static WireClient wire(String id) throws Exception {
        // Login payload: login id, a password built as the id plus "123" (matching the accounts
        // startLoggedIn uses), then three more fields sent as given.
        WireClient c = new WireClient("127.0.0.1", StandInServer.SESSION_PORT);
        c.send(ClientRequestType.LOGIN_WITH_IDPW.getCode(), id + "\b" + id + "123\b1\b1.0\ben");
        assertNotNull(c.next(ServerEventType.LOGIN_SUCCEED.getCode(), 5000));
        return c;
    }

    /**
     * Sends the request and waits up to 5 s for the given answer code; a missing answer fails the
     * test with the request's name, so later steps never run on a lost reply.
     */
    private static WireClient.Event ask(WireClient c, ClientRequestType rq, String payload, ServerEventType answer) throws Exception {
        c.send(rq.getCode(), payload);
        WireClient.Event e = c.next(answer.getCode(), 5000);
        assertNotNull("no answer to " + rq, e);
        return e;
    }

    private MainTabActivity createGroup(MainTabActivity main, String name) {
        // The main tab's fab opens a name dialog; the test waits until the new group's row shows.
        main.findViewById(R.id.fab).performClick();
        Dialog add = top();
        ((EditText) add.findViewById(R.id.editText)).setText(name);
        add.findViewById(R.id.btnPositive).performClick();
        await("the group " + name, () -> shows(main, name));
        return main;
    }

    private Activity openGroup(MainTabActivity main) {
        ListView groups = main.findViewById(R.id.lvGroupList);
        // performItemClick needs a laid-out child; row 0 is the first visible group, so callers
        // rely on having one group.
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        Activity group = screens.follow(500, 10000);
        assertTrue(group instanceof GroupDetailViewPagerActivity);
        return group;
    }

    private Activity openMemberList(MainTabActivity main) {
        // The member list is reached through the group screen's menu, so this opens the group
        // first.
        shadowOf(openGroup(main)).clickMenuItem(R.id.btnGroupMemberList);
        Activity list = screens.follow(500, 10000);
        assertTrue(list instanceof GroupMemberListActivity);
        return list;
    }

    /** Fills the invite dialog on top with a login id and no note, sends it and waits for the notice. */
    private static void invite(String loginId, String notice) {
        // Assumes the invite dialog is on top; the note field is left untouched, so the invitation
        // carries the default note.
        Dialog dialog = top();
        ((EditText) dialog.findViewById(R.id.editText_id)).setText(loginId);
        dialog.findViewById(R.id.btnPositive).performClick();
        await(notice, () -> dialogShows(notice));
    }

    private static boolean shows(Activity a, String text) {
        // A substring test on the activity's described text, so a short text also matches longer
        // rows that contain it.
        return AppHost.describe(a).contains(text);
    }

    /** The newest dialog still showing (a context submenu leaves a second, unshown one behind it). */
    private static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans newest first and returns null when nothing shows; dialogShows checks for that null
        // before reading the window.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private static boolean dialogShows(String text) {
        // find matches by prefix, so text may be the start of a longer message.
        return top() != null && find(top().getWindow().getDecorView(), text) != null;
    }

    /** The list row showing the text (or the view with that id in it). */
    private static View rowView(Activity a, String text, int id) {
        View row = find(a.getWindow().getDecorView(), text);
        assertNotNull("no row " + text, row);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        // An id of 0 means the row itself.
        return id == 0 ? row : row.findViewById(id);
    }

    /** Presses the row like a finger: down (the row remembers its position), then held. */
    private static void longPress(Activity a, String text) {
        View row = rowView(a, text, 0);
        // The down event comes first so the row knows its position for the long click; the cancel
        // ends the gesture so it never becomes a click, and idle lets the context menu show before
        // pick runs.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        row.performLongClick();
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        AppHost.idle();
    }

    private static View find(View v, String text) {
        // Depth first in child order; the first TextView whose text starts with the given text
        // wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the entry with that title in the (context) menu dialog on top. */
    private static void pick(String title) {
        // The top dialog must be an AlertDialog with a list; items are compared by their string
        // form, clicked by position, then idle runs the result.
        AlertDialog menu = (AlertDialog) top();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItem(i)).equals(title)) {
                shadowOf(menu).clickOnItem(i);
                AppHost.idle();
                return;
            }
        }
        // Reached only when no entry has that exact title.
        throw new AssertionError("no menu entry " + title);
    }

    /** A pull to refresh: its end is an animation that Robolectric never draws, so its listener is called. */
    private static void pull(Activity a) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(a.findViewById(R.id.prlLayout), "mListener")).onRefresh();
    }

    /** Job 5: a pulled list that lost an invitation (its group was deleted) changes the rows on the main thread. */
    @Test
    public void pulledInviteListChangesTheRowsOnTheMainThread() throws Exception {
        try (WireClient alice = wire("alice")) {
            int home = ask(alice, ClientRequestType.GROUP_ADD, "Home", ServerEventType.GROUP_ADD).num(0);
            int office = ask(alice, ClientRequestType.GROUP_ADD, "Office", ServerEventType.GROUP_ADD).num(0);
            ask(alice, ClientRequestType.GROUP_INVITE_REQUEST, home + "\bbob\bhi", ServerEventType.GROUP_INVITE_REQUEST);
            ask(alice, ClientRequestType.GROUP_INVITE_REQUEST, office + "\bbob\bhi", ServerEventType.GROUP_INVITE_REQUEST);

            MainTabActivity main = startLoggedIn("bob", "bob123");
            shadowOf(main).clickMenuItem(R.id.btnInvitedList);
            Activity invited = screens.follow(500, 10000);
            await("both invitations", () -> shows(invited, "Alice invites you to Home.") && shows(invited, "Alice invites you to Office."));
            // The second group is deleted after both rows are shown, so the next pull returns a
            // shorter list.
            ask(alice, ClientRequestType.GROUP_DEL, String.valueOf(office), ServerEventType.GROUP_DEL);
            ListView rows = invited.findViewById(R.id.lvInviteList);
            pull(invited);
            // The answer comes on the network thread: till the main thread runs, the list keeps the rows it counted.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                // The ListView's item count must keep matching its adapter's. If the rows changed
                // off the main thread, the adapter would report the new count while the list still
                // holds the old one.
                assertEquals(rows.getCount(), rows.getAdapter().getCount());
            }
            // Once the main thread runs, only the deleted group's row has gone.
            await("the Office invitation gone", () -> !shows(invited, "Alice invites you to Office.") && shows(invited, "Alice invites you to Home."));
        }
    }
}
