/*
 * Shows the members of one group, chosen by the "groupIndex" intent extra, and lets the user
 * refresh the list, invite people, kick members and change their level. Requests go out through
 * catsEyeApp.CatsEyeControl with fields joined by a backspace character. Replies come back through
 * the on... callbacks, which drop data for other groups, change MemberAdapter's list and post
 * messages to ActivityHandler so the list redraws and the refresh spinner stops on the main
 * thread. A touch listener stores the pressed row in selectedPosition before a long press opens
 * the context menu, and both building that menu and handling its items read the member at that
 * position. The receiver is registered in onResume and removed in onPause, and each resume
 * requests a fresh member list.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.dalritec.catseyemanager.CatsEyeReceiver;
import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.dialog.InviteMemberDialog;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.utils.SnackbarUtil;
import kr.co.dalritec.catseyemanager.utils.PacketParser.Config;
import kr.co.dalritec.catseyemanager.utils.PacketParser.IntPair;
import kr.co.dalritec.catseyemanager.utils.PacketParser.MemberItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.MemberList;
import kr.co.dalritec.catseyemanager.utils.PacketParser.SensorLevel;
import kr.co.dalritec.catseyemanager.utils.PacketParser.TypedItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.UserLevel;
import kr.co.dalritec.catseyemanager.utils.PacketParser.Wrapper;

/**
 * 그룹 멤버 목록 액티비티
 */
public class GroupMemberListActivity extends CatsEyeActivity {


    RelativeLayout rootLayout;

    ListView userList;
    /**
     * Owns the member list shown by userList; every callback below changes it and then posts
     * message 1 so the view redraws.
     */
    MemberAdapter memberAdapter;

    PullRefreshLayout refreshLayout;
    CatsEyeReceiver groupReceiver;
    InviteMemberDialog inviteDialog;

    /**
     * Read once from local preferences in onCreate; nothing in this class updates it after that,
     * so level changes reported later do not change which context menu the user sees.
     */
    UserLevel myPermission;
    AppPreferences groupModel;
    /**
     * Intent extra, -1 when absent; replies whose group id differs from it are ignored.
     */
    int groupIndex;

    /**
     * Compared with MemberItem.id to mark the user's own row and to give that row an info-only
     * menu.
     */
    int myUserId;

    /**
     * Set on ACTION_DOWN by touchListener and read by both context menu methods, so it must point
     * at the row that was pressed before the long press fires.
     */
    int selectedPosition;
    View.OnTouchListener touchListener;

    /**
     * Menu item ids handled in onContextItemSelected; the info-only items use -1, which matches
     * none of these, so choosing them sends nothing.
     */
    private final int KICK_ITEM_ID = 0;
    private final int PERMISSION_NORMAL_ID = 1;
    private final int PERMISSION_MANAGER_ID = 2;

    /**
     * One dialog reused by showNotice, so a new notice replaces the old one instead of stacking.
     */
    MessageDialog noticeDialog;

    /**
     * Created in a field initializer, so the no-argument Handler constructor binds it to the main
     * thread's looper; callbacks that arrive on other threads post here to touch views.
     */
    ActivityHandler handler = new ActivityHandler(this);

    /**
     * Holds the activity only weakly so that queued messages do not keep a finished activity
     * alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<GroupMemberListActivity> activityRef;

        public ActivityHandler(GroupMemberListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message is dropped.
            GroupMemberListActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_list);

        groupModel = new AppPreferences(this);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            // The title colour comes from an HTML font tag parsed by Html.fromHtml rather than
            // from a style.
            actionBar.setTitle(Html.fromHtml("<font color='#575757'>" + getString(R.string.actionBarTitleGroupMemberList) + "</font>"));
        }

        bindViews();

        // A missing extra yields -1 and a negative index shows a notice and finishes the activity.
        groupIndex = getIntent().getIntExtra("groupIndex", -1);
        if (groupIndex < 0) {
            SnackbarUtil.showResourceSnackbar(this, findViewById(android.R.id.content), R.string.notice_invalid_group_info, Snackbar.LENGTH_LONG);
            finish();
        }

        myPermission = groupModel.getMemberPermission(groupIndex);    //로컬에 저장된 그룹 권한을 읽어온다.
        myUserId = groupModel.getUserId();

        setupListeners();

        // The receiver is tied to this group; its OK listener sends the user back to the main tab.
        groupReceiver = new CatsEyeReceiver(this, groupIndex, new MessageDialog.OkListener() {
            @Override
            public void onOk() {
                goToMainTab();
            }
        });
    }

    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rlRootLayout);
        userList = (ListView) findViewById(R.id.lvUserList);
        refreshLayout = (PullRefreshLayout) findViewById(R.id.prlLayout);

        // The adapter must exist before setupListeners, which attaches it to the ListView.
        memberAdapter = new MemberAdapter();
    }

    public void setupListeners() {

        // Registering the list makes openContextMenu on a row call onCreateContextMenu below.
        registerForContextMenu(userList);
        userList.setAdapter(memberAdapter);

        // Each inflated row gets this listener; the ViewHolder in the row's tag carries the
        // position set in getView.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    selectedPosition = holder.position;
                }
                // Returning false leaves the event unconsumed so the row's long-click listener
                // still runs.
                return false;
            }
        };

        refreshLayout.setRefreshStyle(4);
        refreshLayout.setColor(Color.rgb(0, 0, 0));
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Logged in: the reply reaches onMemberList, which stops the spinner. Otherwise
                // message 0 stops it at once and a network notice is shown.
                if (catsEyeApp.isLoggedIn())
                    catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_MEMBER_LIST, Integer.toString(groupIndex));
                else {
                    handler.sendEmptyMessage(0);
                    showNotice(GroupMemberListActivity.this, getString(R.string.alert_check_network_state));
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Broadcasts with this action reach groupReceiver only between onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(groupReceiver, new IntentFilter("kr.co.dalritec.catseyemanager.ordinary"));
        // The list request runs on a worker thread after a 100 ms sleep, so onResume returns
        // without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_MEMBER_LIST, Integer.toString(groupIndex));
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; a second registration without this removal
        // would add the same receiver twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the up button and the invalid-group path in onCreate.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The row comes from selectedPosition, not from menuInfo, so it depends on the touch
        // listener having run first.
        MemberItem item = memberAdapter.members.get(selectedPosition);

        // The user's own row always gets three info items with id -1, whatever the user's level.
        if (myUserId == item.id) {
            menu.setHeaderTitle(R.string.menu_my_information);
            menu.add(Menu.NONE, -1, Menu.NONE, getString(R.string.menu_login_id) + " : " + item.loginId);
            menu.add(Menu.NONE, -1, Menu.NONE, getString(R.string.menu_nick) + " : " + item.name);
            menu.add(Menu.NONE, -1, Menu.NONE, getString(R.string.menu_permission) + " : " + item.level);
        } else {
            // MASTER has no break and falls into MANAGER, so a master gets the member-info submenu
            // plus the kick and level items, while a manager gets only the kick and level items
            // and no header title.
            switch (myPermission) {
                case MASTER: {
                    menu.setHeaderTitle(item.name + " (" + item.level + ")");
                    SubMenu subMenu = menu.addSubMenu(Menu.NONE, -1, Menu.NONE, R.string.menu_member_informaation);
                    subMenu.add(Menu.NONE, -1, Menu.NONE, getString(R.string.menu_login_id) + " : " + item.loginId);
                    subMenu.add(Menu.NONE, -1, Menu.NONE, getString(R.string.menu_nick) + " : " + item.name);
                    subMenu.add(Menu.NONE, -1, Menu.NONE, getString(R.string.menu_permission) + " : " + item.level);
                }
                case MANAGER: {

                    menu.add(Menu.NONE, KICK_ITEM_ID, Menu.NONE, R.string.menu_kick);

                    SubMenu subMenu = menu.addSubMenu(Menu.NONE, -1, Menu.NONE, R.string.menu_adjust_permission);
                    subMenu.add(Menu.NONE, PERMISSION_MANAGER_ID, Menu.NONE, R.string.menu_manager);
                    subMenu.add(Menu.NONE, PERMISSION_NORMAL_ID, Menu.NONE, R.string.menu_normal);
                }
                // This break ends both the MASTER and MANAGER paths.
                break;
                // Normal and guest users see one disabled-style notice item with id -1, so nothing
                // can be sent.
                case NORMAL:
                case GUEST:
                    menu.setHeaderTitle(item.name + " (" + item.level + ")");
                    menu.add(Menu.NONE, -1, Menu.NONE, R.string.menu_no_permission);
                    break;
                default:
                    break;
            }
        }


        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        MemberItem member = memberAdapter.members.get(selectedPosition);
        // Each case sends a request and waits for onMemberKicked or onMemberPermission to update
        // the list; nothing changes locally here.
        switch (item.getItemId()) {
            case KICK_ITEM_ID:

                // Payload is group then member id, for example group 3 and member 17 give "3\b17".
                catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_MEMBER_KICK, groupIndex + "\b" + member.id);

                break;
            case PERMISSION_MANAGER_ID:

                // Adds the numeric level as a third field, for example "3\b17\b" followed by
                // MANAGER's level.
                catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_MEMBER_PERM, groupIndex + "\b" + member.id + "\b" + UserLevel.MANAGER.getLevel());
                break;
            case PERMISSION_NORMAL_ID:

                catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_MEMBER_PERM, groupIndex + "\b" + member.id + "\b" + UserLevel.NORMAL.getLevel());
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_item_group_member_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btnGroupMemberAdd:
                // A new dialog is built on each tap of the add button.
                inviteDialog = new InviteMemberDialog(GroupMemberListActivity.this);
                inviteDialog.setListener(new InviteMemberDialog.InviteListener() {
                    @Override
                    public void onInvited(String loginId, String comment) {
                        // Sends group, login id and comment joined by backspace; the server's
                        // answer arrives in onInviteRequest.
                        catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_INVITE_REQUEST, groupIndex + "\b" + loginId + "\b" + comment);
                    }
                });
                inviteDialog.show();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called by ActivityHandler on the main thread: 0 stops the pull-to-refresh spinner and 1
     * redraws the list from members.
     */
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 0:

                refreshLayout.setRefreshing(false);
                break;
            case 1:
                memberAdapter.notifyDataSetChanged();
                break;
        }
    }

    class MemberAdapter extends BaseAdapter {

        /**
         * Starts with one placeholder row whose id is 0; the first member list clears it.
         */
        ArrayList<MemberItem> members = new ArrayList<>();

        public MemberAdapter() {
            // The placeholder uses id 0 and GUEST, and getView hides the level text for any row
            // with id 0.
            members.add(new MemberItem(0, getString(R.string.msg_checking_group_member), null, UserLevel.GUEST));
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View currentView;
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                currentView = inflater.inflate(R.layout.item_group_member, parent, false);

                holder.memberInfoView = (TextView) currentView.findViewById(R.id.tvMemberInfo);
                holder.permissionView = (TextView) currentView.findViewById(R.id.tvMemberPerm);

                currentView.setTag(holder);
                currentView.setOnTouchListener(touchListener);
                currentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        openContextMenu(view);
                        return true;
                    }
                });

            } else {
                holder = (ViewHolder) convertView.getTag();
                currentView = convertView;
            }

            // Rows are recycled, so the position is rewritten on every bind to keep touchListener
            // in step with the row now shown.
            holder.position = position;

            MemberItem item = members.get(position);
            String name = item.name;

            // The "me" suffix is appended only for display; members keeps the plain name.
            if (myUserId == item.id) {
                name = name + " " + getString(R.string.group_member_list_display_text_me);
            }

            holder.memberInfoView.setText(name);

            /**
             * 멤버 아이디가 0이면 확인 중 안내 항목이므로, 멤버의 권한 정보를 안보이게 조정한다.
             */
            if ( item.id == 0 ) {
                holder.permissionView.setVisibility(View.GONE);
            } else {

                holder.permissionView.setVisibility(View.VISIBLE);

                // Black "Guest" is the default, so GUEST and any level not matched below show as
                // Guest.
                int permColor = Color.rgb(0, 0, 0);
                String permission = "Guest";

                switch (item.level) {
                    case MASTER:
                        permission = "Master";
                        permColor = Color.CYAN;
                        break;
                    case MANAGER:
                        permission = "Manager";
                        permColor = Color.GREEN;
                        break;
                    case NORMAL:
                        permission = "Normal";
                        permColor = Color.rgb(71, 71, 71);
                        break;
                }

                holder.permissionView.setText(permission);
                holder.permissionView.setTextColor(permColor);
            }

            return currentView;
        }

        /**
         * Appends without checking for an existing id, so duplicates are possible.
         */
        public void addMember(MemberItem item) {
            members.add(item);
        }

        /**
         * memberId is a member id, not a list position. Only the first match is
         * changed, and nothing happens if no member has that id.
         */
        public void updatePermission(int memberId, UserLevel level) {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).id == memberId) {
                    members.get(i).level = level;
                    break;
                }
            }
        }

        /**
         * Removes only the first row with that member id; an unknown id leaves the list unchanged.
         */
        public void removeMember(int memberId) {

            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).id == memberId) {
                    members.remove(i);
                    break;
                }
            }
        }

        public void clearMembers() {
            members.clear();
        }
    }

    /**
     * Stored in each row's tag; position links a touch on the row back to the members index.
     */
    class ViewHolder {
        TextView memberInfoView;
        TextView permissionView;

        int position;
    }

    private void goToMainTab() {

        Log.d("yot132", "GroupMemberListActivity called");

        // These flags clear the current task and start the main tab as the root of a new one, so
        // back does not return here.
        Intent intent = new Intent(this, MainTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onLoginSucceeded(Config config) {
        /**
         * 로그인이 성공하면, 다시 그룹멤버 리스트 정보를 요청한다.
         */
        catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_MEMBER_LIST, Integer.toString(groupIndex));
    }

    /**
     * If a dialog already exists it is dismissed when showing, given the new text and shown again;
     * context is used only when the dialog is first created.
     */
    public void showNotice(Context context, String message){

        if (noticeDialog != null) {
            if (noticeDialog.isShowing())
                noticeDialog.dismiss();

            noticeDialog.setMessage(message);
            noticeDialog.show();
        } else {
            noticeDialog = new MessageDialog(context, message);
            noticeDialog.show();
        }

    }

    @Override
    public void onInviteRequest(Wrapper wrapper) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each known result shows its own notice; any other result shows nothing.
                switch (wrapper.result) {
                    case GROUP_INVITE_SUCCESSED:
                        showNotice(GroupMemberListActivity.this, getString(R.string.notice_group_invite_successed));
                        break;
                    case GROUP_NOT_EXIST:
                        showNotice(GroupMemberListActivity.this, getString(R.string.notice_group_not_exist));
                        break;
                    case GROUP_INVITE_NO_PERMISSION:
                        showNotice(GroupMemberListActivity.this, getString(R.string.notice_no_permission));
                        break;
                    case USER_NOT_EXIST:
                        showNotice(GroupMemberListActivity.this, getString(R.string.notice_id_not_exist));
                        break;
                    case USER_ALREADY_INVITED:
                        showNotice(GroupMemberListActivity.this, getString(R.string.notice_user_already_invited));
                        break;
                    case USER_ALREADY_EXIST:
                        showNotice(GroupMemberListActivity.this, getString(R.string.notice_user_already_in_group));
                        break;
                }
            }
        });
    }

    @Override
    public void onMemberList(MemberList memberList) {

        /**
         * 멤버리스트가 널이고, 로그인이 되어있다면 강퇴되었을 가능성이 높음.
         */
        if (catsEyeApp.isLoggedIn() && memberList == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MessageDialog(GroupMemberListActivity.this, "이 그룹에서 강퇴되었습니다.").setListener(new MessageDialog.OkListener() {
                        @Override
                        public void onOk() {
                            goToMainTab();
                        }
                    }).show();
                }
            });
        }

        // After the kicked dialog is queued, a null list still returns here without touching the
        // adapter.
        if(memberList == null){
            return;
        }

        // Lists for other groups are ignored, so a late reply from another screen does not replace
        // these rows.
        if (memberList.groupId != groupIndex) {
            return;
        }

        // Clearing first makes the reply replace the whole list, which also removes the
        // placeholder row.
        memberAdapter.clearMembers();

        int size = memberList.members.size();
        for (int i = 0; i < size; i++) {
            memberAdapter.addMember(memberList.members.get(i));
        }

        // Redraw first, then stop the spinner; both run later on the main thread in that order.
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onMemberKicked(final IntPair item) {

        // A null reply means the kick failed; the snackbar is posted to the main thread.
        if (item == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnackbarUtil.showTextSnackbar(GroupMemberListActivity.this, findViewById(android.R.id.content), getString(R.string.notice_failed_to_kick_a_member), Snackbar.LENGTH_LONG);
                }
            });

            return;
        }

        if (item.groupId != groupIndex) {
            return;
        }

        // When the kicked id is the user's own, the list is left unchanged here.
        if (myUserId != item.memberId) {
            memberAdapter.removeMember(item.memberId);
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onMemberPermission(TypedItem item) {

        // A null reply means the level change failed; the failure snackbar is shown and nothing is
        // updated.
        if (item == null) {
            SnackbarUtil.showTextSnackbar(this, findViewById(android.R.id.content), getString(R.string.notice_set_permission_failed), Snackbar.LENGTH_LONG);
            return;
        }


        // id is the group, userId the member and level the new level.
        if (item.id != groupIndex) {
            return;
        }

        // Changes only the first row with that member id; an id not in the list changes nothing,
        // but the redraw is still posted.
        memberAdapter.updatePermission(item.userId, item.level);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onInviteAccepted(SensorLevel item) {

        // Null or other-group accept notices are ignored.
        if (item == null) {
            return;
        }

        if (groupIndex != item.id)
            return;

        // The accept notice carries no login id, so "unknown" fills that field. No duplicate check is
        // made, so a member already listed gets a second row.
        memberAdapter.addMember(new MemberItem(item.userId, item.nick, "unknown", item.level));
        // Posts a redraw so the new row appears at the end of the list.
        handler.sendEmptyMessage(1);
    }
}
