/*
 * Shows the user's groups in a pull-to-refresh list with a camera thumbnail and alarm, alert,
 * door, motion and message state for each row, and turns taps, long presses and dialogs into
 * requests sent through app.CatsEyeControl. Callbacks such as onGroupList, onGroupAdded or
 * onMemberKicked change the GroupAdapter's list while holding LOCK, then post a message to
 * UiHandler, which calls notifyDataSetChanged. Thumbnails take two steps: sortAndShowGroups and
 * onMainCamSet request a JPEG for each main camera, and onJpegSet only queues the reply. A worker
 * thread, started in onStart and stopped in onStop, decodes each reply and attaches it to every
 * row with that camera. Each group's permission level is stored in AppPreferences, and both row
 * colouring and the context menu read it from there.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.dialog.AddGroupDialog;
import kr.co.dalritec.catseyemanager.dialog.AlertTwoButtonDialog;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.dialog.ModifyGroupDialog;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.utils.Logger;
import kr.co.dalritec.catseyemanager.utils.PacketParser;
import kr.co.dalritec.catseyemanager.utils.PacketParser.Attachment;
import kr.co.dalritec.catseyemanager.utils.PacketParser.CodeItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.FlagItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.IntPair;
import kr.co.dalritec.catseyemanager.utils.PacketParser.KindItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.MemberProfile;
import kr.co.dalritec.catseyemanager.utils.PacketParser.NamedItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.TextItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.ToggleItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.TypedItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.UserItem;
import kr.co.dalritec.catseyemanager.utils.SnackbarUtil;

/**
 * Registers itself with MainTabActivity as the first back handler, but isBackHandled always
 * returns false, so it never consumes a back press.
 */
public class GroupListFragment extends CatsEyeFragment implements MainTabActivity.BackPressHandler {
    /**
     * Message codes for UiHandler. They are final fields with constant initialisers, so
     * handleUiMessage can use them as switch case labels.
     */
    private final int refreshMessageWhat = 0;
    private final int refreshDoneMessageWhat = 1;

    /**
     * Static, so all instances share one monitor. Every structural change to the adapter's list,
     * and the worker's scan over it, runs inside synchronized (LOCK).
     */
    static final Object LOCK = new Object();

    int screenWidth;
    int screenHeight;

    PullRefreshLayout refreshLayout;
    ListView groupListView = null;
    GroupAdapter groupAdapter = null;
    /**
     * Holds the cached group list string, the screen size, the user id and the per-group
     * permission levels read by getView and the context menu.
     */
    AppPreferences groupModel;

    AddGroupDialog addGroupDialog;
    ModifyGroupDialog modifyGroupDialog;
    AlertTwoButtonDialog confirmDialog;
    /**
     * Row index of the last ACTION_DOWN, written by itemTouchListener. The context menu and its
     * handler both look up the group by this index.
     */
    int selectedPosition;

    /**
     * Holds at most 10 pending thumbnails. When it is full, onJpegSet drops the new one rather
     * than hold up the network thread, for example while the fragment is stopped and no worker
     * takes any.
     */
    BlockingQueue<JpegRequest> jpegQueue = new ArrayBlockingQueue<>(10);
    /**
     * Loop flag for jpegThread. onStart sets it to true and onStop clears it.
     */
    boolean running;
    /**
     * A new thread is made on every onStart. onStop interrupts the current one.
     */
    Thread jpegThread;

    /**
     * Shared by every row view that getView inflates. It records which row a touch began on.
     */
    View.OnTouchListener itemTouchListener;
    boolean selectionChanged;

    /**
     * Built when the fragment is constructed. It has no Looper argument, so it posts to the Looper
     * of the thread that constructs it.
     */
    UiHandler handler = new UiHandler(this);

    /**
     * Keeps only a weak reference, so messages still queued do not hold a released fragment in
     * memory.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<GroupListFragment> fragmentRef;

        public UiHandler(GroupListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been collected, pending messages are dropped silently.
            GroupListFragment fragment = fragmentRef.get();
            if ( fragment != null ) fragment.handleUiMessage(msg);
        }
    }

    /**
     * Inflates the layout, then fills the list straight away from the group list cached in
     * AppPreferences, before any fresh list arrives. A cache that parses to null leaves the list
     * empty.
     */
    @Nullable @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate( R.layout.fragment_group_list, container, false );
        groupModel = new AppPreferences(getContext());
        screenWidth = groupModel.getScreenWidth();
        screenHeight = groupModel.getScreenHeight();

        initViews(rootView);

        // Must run after initViews, because loadGroups and sortAndShowGroups need groupAdapter.
        loadGroups(groupModel.getGroupList());

        return rootView;
    }

    /**
     * Builds the long-press menu for the row at selectedPosition. Item ids 0 to 3 are the cases
     * that onContextItemSelected handles. Which ids appear depends on the stored permission:
     * guests get only id 0, normal members get 0, 2 and 3, and managers and masters get all four.
     */
    @Override
    public void onCreateContextMenu ( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
        MemberProfile group = (MemberProfile) groupAdapter.getItem(selectedPosition);

        PacketParser.UserLevel userType = groupModel.getMemberPermission(group.groupId);
        // The label offers the opposite of the current state: a group with alarmOn true shows the
        // disable text.
        int alarmMenu = group.alarmOn ? R.string.context_menu_disable_group_alarm : R.string.context_menu_enable_group_alarm;
        // alertStatus is 1 when alerts are enabled, the value setAlertSettingEnabled writes for
        // true. Any other value shows the enable label.
        int alertSettingMenu = group.alertStatus == 1 ? R.string.context_menu_disable_alert_setting : R.string.context_menu_enable_alert_setting;
        // Item id 2 means leave for normal members and managers, but delete for the master. The
        // confirm dialog in onContextItemSelected picks its message the same way.
        switch (userType) {
            case NORMAL: //일반멤버 : Alarm,Exit,AlertSetting,
                menu.setHeaderTitle(group.name + " (" + app.getString(R.string.context_menu_normal_member) + ")");
                menu.add(0, 0, 0, alarmMenu);
                menu.add(0, 2, 0, R.string.context_menu_leave);
                menu.add(0, 3, 0, alertSettingMenu);
                break;
            case MANAGER: //관리자 : Alarm,modify,Exit,AlertSetting,
                menu.setHeaderTitle(group.name + " (" + app.getString(R.string.context_menu_manager_member) + ")");
                menu.add(0, 0, 0, alarmMenu);
                menu.add(0, 1, 0, R.string.context_menu_modify_group);
                menu.add(0, 2, 0, app.getString(R.string.context_menu_leave));
                menu.add(0, 3, 0, alertSettingMenu);
                break;
            case MASTER: //마스터 : Alarm,Modify,delete,AlertSetting,
                menu.setHeaderTitle(group.name + " (" + app.getString(R.string.context_menu_master_member) + ")");
                menu.add(0, 0, 0, alarmMenu);
                menu.add(0, 1, 0, app.getString(R.string.context_menu_modify_group));
                menu.add(0, 2, 0, app.getString(R.string.context_menu_delete_group));
                menu.add(0, 3, 0, alertSettingMenu);
                break;
            case GUEST: //게스트 : Alarm
                menu.setHeaderIcon(android.R.drawable.btn_star);
                menu.add(0, 0, 0, alarmMenu);
                menu.setHeaderTitle(group.name + " (" + app.getString(R.string.context_menu_guest_member) + ")");
                break;
            default:
                break;
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Sends the request for the chosen item and changes nothing locally. Rows are updated later,
     * when the matching callback (onPersonalAlarm, onGroupModified, onGroupDeleted,
     * onGroupAlarmSet) arrives.
     */
    @Override
    public boolean onContextItemSelected ( MenuItem item ) {
        final MemberProfile group = (MemberProfile) groupAdapter.getItem(selectedPosition);
        switch (item.getItemId()) {
            case 0: //그룹 개인 알람 설정
                // The payload is the group id, a backspace separator, then the wanted new state.
                // Example: group 12 with alarmOn true sends "12\b0".
                app.CatsEyeControl(ClientRequestType.GROUP_PERSONAL_ALARM, group.groupId + "\b" + (group.alarmOn ? "0" : "1"));
                break;
            case 1: //그룹명 수정
                modifyGroupDialog = new ModifyGroupDialog(getActivity(), group.groupId, group.name);
                modifyGroupDialog.setOnGroupModifyListener(new ModifyGroupDialog.OnGroupModifyListener() {
                    @Override
                    public void onGroupModified ( int id, String name ) {
                        app.CatsEyeControl(ClientRequestType.GROUP_MODIFY, id + "\b" + name);
                    }
                });
                modifyGroupDialog.show();
                break;
            case 2: //나가기/그룹삭제
                String alertMsg = "";
                // The group is final and captured by the confirm listener below, so the request
                // uses the group selected when the menu opened.
                PacketParser.UserLevel userType = groupModel.getMemberPermission(group.groupId);
                switch (userType) {
                    case NORMAL:
                    case MANAGER:
                        alertMsg = "["+ group.name + "] "+ app.getString(R.string.context_menu_alert_leave_group);
                        break;
                    case MASTER:
                        alertMsg = "["+ group.name + "] "+ app.getString(R.string.context_menu_alert_delete_group);
                        break;
                }

                // For every level, the same GROUP_DEL request carrying only the group id is sent
                // after confirmation. Only the dialog text tells leaving apart from deleting.
                confirmDialog = new AlertTwoButtonDialog(getContext(), alertMsg);
                confirmDialog.setConfirmListener(new AlertTwoButtonDialog.ConfirmListener() {
                    @Override
                    public void onAction ( ) {
                        app.CatsEyeControl(ClientRequestType.GROUP_DEL, "" + group.groupId);
                    }
                });

                confirmDialog.show();
                break;
            case 3: //알림설정/알림설정해제
                // Inverts the current state: alertStatus 1 sends disable, and anything else sends
                // enable.
                if (group.alertStatus == 1)
                    app.CatsEyeControl(ClientRequestType.GROUP_ALARM_DISABLE, group.groupId + "");
                else
                    app.CatsEyeControl(ClientRequestType.GROUP_ALARM_ENABLE, group.groupId + "");
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Starts a new thumbnail worker for each visible period of the fragment. It blocks on
     * jpegQueue, decodes each JPEG off the UI thread and stores the bitmap on every row whose main
     * camera matches the request key.
     */
    @Override
    public void onStart ( ) {
        super.onStart();

        running = true;
        jpegThread = new Thread(new Runnable() {
            @Override
            public void run ( ) {
                Logger.logError("jpegParser Thread created");
                // Drops thumbnails queued while no worker was running, so only replies that arrive
                // after this start are applied.
                jpegQueue.clear();
                while (running) {
                    JpegRequest request;
                    Bitmap bmp = null;

                    try {
                        // Blocks until a JPEG arrives. The interrupt sent by onStop wakes it and
                        // ends this worker, even when onStart has already set running again.
                        request = jpegQueue.take();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    if (request == null) continue;
                    // An empty key cannot match any group, because groups with an empty main camera
                    // never request a thumbnail.
                    if ("".equals(request.key)) continue;
                    // Null data gives a null bitmap, so matching rows lose their thumbnail and
                    // getView paints them black.
                    if (request.data != null) bmp = BitmapFactory.decodeByteArray(request.data, 0, request.data.length);

                    // Decoding stays outside the lock, so the lock is held only for the scan. The
                    // scan does not stop at the first match: two groups with camera "A" both get
                    // the bitmap, and one refresh message is posted per match.
                    synchronized (LOCK) {
                        for (int i = 0; i < groupAdapter.getCount(); i++) {
                            MemberProfile g = (MemberProfile) groupAdapter.getItem(i);
                            try {
                                // A group with a null main camera throws here. The catch skips that
                                // group and the scan goes on.
                                if (g.mainCam.equals(request.key)) {
                                    g.image = bmp;
                                    handler.sendEmptyMessage(refreshMessageWhat);
                                }
                            }
                            catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Logger.logError("jpegParser Thread destroyed");
            }
        });
        jpegThread.start();
    }

    /**
     * Clearing running alone would leave the worker blocked in take(), so the interrupt is what
     * actually ends it.
     */
    @Override
    public void onStop ( ) {
        super.onStop();

        running = false;
        jpegThread.interrupt();
    }

    @Override
    public void onPause ( ) {
        super.onPause();
    }

    @Override
    public void onResume ( ) {
        super.onResume();
    }

    /**
     * The hosting activity must be a MainTabActivity. Any other host makes the cast fail, and a
     * ClassCastException is rethrown with a message naming this fragment.
     */
    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        try {
            ((MainTabActivity)context).setFirstBackHandler(this);
            ((MainTabActivity)context).groupListFragment = this;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(toString() + " must implement MainTabActivity.OnEventListener interface");
        }
    }

    /**
     * Wires the pull-to-refresh layout, the list with its adapter, its touch, click and long-press
     * handling, and the two entry points to the add-group dialog.
     */
    void initViews ( View rootView ) {
        refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.prlLayout);
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setColor(Color.rgb(0, 0, 0));
        // Pulling down asks for a fresh group list when logged in. The spinner then keeps turning
        // until onGroupList posts refreshDoneMessageWhat.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh ( ) { //새로고침이벤트 - 그룹리스트 요청
                if (app.isLoggedIn()) app.CatsEyeControl(ClientRequestType.GROUP_LIST, null);
                else {
                    // Not logged in means no reply will come, so the spinner is stopped at once
                    // and a dialog asks the user to check the network.
                    handler.sendEmptyMessage(refreshDoneMessageWhat);
                    MessageDialog messageDialog = new MessageDialog(getActivity(), getString(R.string.alert_check_network_state));
                    messageDialog.show();
                }
            }
        });

        groupListView = (ListView) rootView.findViewById(R.id.lvGroupList);
        groupAdapter = new GroupAdapter(getActivity());
        groupListView.setAdapter(groupAdapter);

        // Records the touched row on ACTION_DOWN, which comes before the long press that opens the
        // context menu. Returning false lets the list still handle the click and the long press.
        itemTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ViewHolder vh = (ViewHolder) v.getTag();
                        // The position comes from the ViewHolder, which getView updates on every
                        // bind, so recycled views report their current row.
                        if (vh.position != selectedPosition) selectionChanged = true;
                        else selectionChanged = false;
                        selectedPosition = vh.position;
                        break;
                }
                return false;
            }
        };
        // A tap opens the group detail screen, passing the group's id and name as "groupID" and
        // "groupName" extras.
        groupListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {
                Intent i = new Intent(getActivity(), GroupDetailViewPagerActivity.class);
                MemberProfile group = (MemberProfile) groupAdapter.getItem(position);
                Bundle bundle = new Bundle();
                bundle.putInt("groupID", group.groupId);
                bundle.putString("groupName", group.name);
                i.putExtras(bundle);
                startActivity(i);
            }
        });

        // The floating button and the empty view open the same dialog. A confirmed name is sent as
        // a GROUP_ADD request, and the new row appears when onGroupAdded gets the result.
        FloatingActionButton addGroupButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGroupDialog = new AddGroupDialog(getActivity());
                addGroupDialog.setListener(new AddGroupDialog.GroupNameListener() {
                    @Override
                    public void onNameEntered(String groupName) {
                        app.CatsEyeControl(ClientRequestType.GROUP_ADD, groupName);
                    }
                });
                addGroupDialog.show();
            }
        });
        // Enables the long-press context menu that onCreateContextMenu builds.
        registerForContextMenu(groupListView);
        groupListView.setEmptyView(rootView.findViewById(R.id.empty));
        rootView.findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGroupDialog = new AddGroupDialog(getActivity());
                addGroupDialog.setListener(new AddGroupDialog.GroupNameListener() {
                    @Override
                    public void onNameEntered(String groupName) {
                        app.CatsEyeControl(ClientRequestType.GROUP_ADD, groupName);
                    }
                });
                addGroupDialog.show();
            }
        });
    }

    /**
     * 그룹 목록을 그룹 ID순으로 정렬하여 화면에 표시한다.
     *
     * @param groups 그룹 목록
     */
    private void sortAndShowGroups ( final ArrayList<MemberProfile> groups ) {
        // Sorts the caller's list in place by ascending id, e.g. ids 7, 3, 5 become 3, 5, 7.
        // addOrReplace keeps existing rows where they are and appends only ids the adapter does
        // not hold yet.
        Collections.sort(groups, new Comparator() {
            @Override
            public int compare ( Object lhs, Object rhs ) {
                return compareById((MemberProfile) lhs, (MemberProfile) rhs);
            }

            public int compareById ( MemberProfile a, MemberProfile b ) {
                return a.groupId - b.groupId;
            }
        });

        // LOCK serialises changes to the adapter list between this method, loadGroups' clearAll,
        // the group events' adds and removes and the thumbnail worker's scan.
        synchronized (LOCK) {
            // Tracks which main cameras already had a thumbnail requested in this pass. Several groups
            // sharing one camera cause only one request, and the worker thread gives the decoded
            // bitmap to every group with that camera.
            HashMap<String, Boolean> requestedCameras = new HashMap<>();
            int groupCount = groups.size();
            for (int i = 0; i < groupCount; i++) {
                MemberProfile g = groups.get(i);
                if (g == null) continue;
                // Marks the row as present in this list. Rows left unmarked are removed by the
                // reverse loop below.
                groupAdapter.addOrReplace(g);
                // Stores the permission before the refresh, so getView and the context menu read
                // the new level.
                groupModel.setMemberPermission(g.groupId, g.userLevel);
                // A group without a main camera has its kept thumbnail cleared, because the worker
                // only updates rows whose camera matches a reply.
                if( g.mainCam == null || "".equals(g.mainCam )) {
                    for (MemberProfile row : groupAdapter.groups) if (row.groupId == g.groupId) row.image = null;
                }
                else if (requestedCameras.containsKey(g.mainCam) == false) {
                    app.CatsEyeControl(ClientRequestType.ETC_GET_CAM_JPEG, g.mainCam); //JPEG 썸네일 요청
                    requestedCameras.put(g.mainCam, true);
                }
            }
            // Rows missing from the incoming list still have selected false. Example: the adapter
            // holds ids 1, 2 and 3 and the list holds 1 and 3, so id 2 is removed. The loop runs
            // backwards so that each removal shifts only rows already visited.
            for (int i = groupAdapter.getCount() - 1; i >= 0; i--) {
                MemberProfile g = (MemberProfile) groupAdapter.getItem(i);
                if (g.selected == false) groupAdapter.removeAt(i); // 그룹삭제됨!
                // Resets the mark so the next pass starts with every row unmarked.
                g.selected = false;
            }
            // Posted even when nothing changed, so the UI always redraws after a full list.
            handler.sendEmptyMessage(refreshMessageWhat);
        }
    }

    /**
     * 그룹 데이타를 파싱하여 리스트뷰에 보여준다.
     *
     * @param groupJsonString 그룹 데이타 문자열
     */
    private void loadGroups ( final String groupJsonString ) {
        // A string that parses to null clears every row instead of keeping the old ones.
        final ArrayList<MemberProfile> groups = PacketParser.parseGroupList(getContext(), groupJsonString);
        if (groups == null) {
            synchronized (LOCK) {
                groupAdapter.clearAll(true);
            }
            return;
        }

        if (groupAdapter == null) new Thread(new Runnable() {
            @Override
            public void run ( ) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sortAndShowGroups(groups);

            }
        });
        else {
            sortAndShowGroups(groups);
        }
    }

    /**
     * Runs on the handler's Looper, so the adapter refresh and the spinner change happen there and
     * not on the calling thread.
     */
    public void handleUiMessage ( Message msg ) {
        switch (msg.what) {
            case refreshMessageWhat:
                groupAdapter.notifyDataSetChanged();
                break;
            case refreshDoneMessageWhat:
                refreshLayout.setRefreshing(false);
                break;
        }
    }

    /**
     * Stops the pull-to-refresh spinner first, whatever the result, so a failed or empty reply
     * still ends the refresh.
     */
    @Override
    public void onGroupList ( final ArrayList<MemberProfile> groups ) {
        handler.sendEmptyMessage(refreshDoneMessageWhat);
        // An empty list (null) clears the rows, as loadGroups does.
        if (groups == null) { if (groupAdapter != null) loadGroups(null); return; }
        if (groupAdapter == null) {
            new Thread(new Runnable() {
                @Override
                public void run ( ) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sortAndShowGroups(groups);
                }
            });
        }
        else {
            sortAndShowGroups(groups);
        }
    }

    /**
     * The offer does not block. The queue holds at most 10 pending replies, and one that does not
     * fit is lost.
     */
    @Override
    public void onJpegSet ( Attachment jpeg ) {
        // Only queues the result. Decoding and matching to groups by main camera happen on jpegThread.
        jpegQueue.offer(new JpegRequest(jpeg.cameraId, jpeg.data));
    }

    /**
     * A null item means creation failed. Otherwise the permission is stored before the row is
     * added, so the first draw already uses the right colour.
     */
    @Override
    public void onGroupAdded ( MemberProfile item ) {
        if ( item == null ) {
            SnackbarUtil.showResourceSnackbar(getContext(), getView(), R.string.notice_failed_to_create_new_group, Snackbar.LENGTH_LONG);
        }
        else {
            // addOrReplace here only replaces or appends, and never removes rows that are missing.
            groupModel.setMemberPermission(item.groupId, item.userLevel);
            synchronized (LOCK) {
                groupAdapter.addOrReplace(item);
            }
            handler.sendEmptyMessage(refreshMessageWhat);
        }

    }

    /**
     * A group id of zero or below is how failure is reported. A positive id removes every row with
     * that id.
     */
    @Override
    public void onGroupDeleted ( int groupId ) {
        if (groupId <= 0) {
            SnackbarUtil.showResourceSnackbar(getContext(), getView(), R.string.notice_failed_to_delete_a_group, Snackbar.LENGTH_LONG);
        }
        else {
            synchronized (LOCK) {
                groupAdapter.removeGroup(groupId);
            }
            handler.sendEmptyMessage(refreshMessageWhat);
        }
    }

    /**
     * Renames the row in place without LOCK, then refreshes. A null item is reported as failure.
     */
    @Override
    public void onGroupModified ( NamedItem item ) {
        if (item == null) {
            SnackbarUtil.showResourceSnackbar(getContext(), getView(), R.string.notice_failed_to_modify_group_name, Snackbar.LENGTH_LONG);
        }
        else {
            groupAdapter.setGroupName(item.id, item.text);
            handler.sendEmptyMessage(refreshMessageWhat);
        }
    }

    /**
     * Stores the flag as alertStatus 1 or 0. That value picks the icon and text colour in getView
     * and the menu label in onCreateContextMenu.
     */
    @Override
    public void onGroupAlarmSet ( ToggleItem item ) {
        if (item == null) {
            SnackbarUtil.showResourceSnackbar(getContext(), getView(), R.string.notice_failed_alarm_setting_change, Snackbar.LENGTH_LONG);
        }
        else {
            groupAdapter.setAlertSettingEnabled(item.id, item.flag);
            handler.sendEmptyMessage(refreshMessageWhat);

        }
    }

    /**
     * The row is removed only when the user leaving is the current user. Other members leaving do
     * not change this list.
     */
    @Override
    public void onMemberLeft ( CodeItem item ) {
        if ( item == null ) return;

        int myId = groupModel.getUserId();
        if ( item.userId == myId ) {
            synchronized (LOCK) {
                groupAdapter.removeGroup(item.id);
            }
            handler.sendEmptyMessage(refreshMessageWhat);
        }
    }

    /**
     * Only events about the current user matter. Both the stored permission, read by getView and
     * the menu, and the row's userLevel are updated, then the scan stops at the first matching
     * group.
     */
    @Override
    public void onMemberPermission ( TypedItem item ) {
        if ( item == null ) {
            return;
        }
        for (int i = 0; i < groupAdapter.getCount(); i++) {
            MemberProfile group = (MemberProfile) groupAdapter.getItem(i);
            if (item.id == group.groupId && item.userId == groupModel.getUserId()) {
                groupModel.setMemberPermission(item.id, item.level);
                group.userLevel = item.level;
                handler.sendEmptyMessage(refreshMessageWhat);
                break;
            }
        }
    }

    /**
     * Changes the row's camera key before asking for its JPEG, so the reply matches this group in
     * the worker's scan.
     */
    @Override
    public void onMainCamSet ( TextItem item ) {
        // 이곳은 새 캠이 등록되면, 해당 캠의 대표 JPEG를 가지러 가는 곳
        if ( item == null ) return;
        for (int i = 0; i < groupAdapter.getCount(); i++) {
            MemberProfile group = (MemberProfile) groupAdapter.getItem(i);
            if ( item.id == group.groupId) {
                // The new main camera becomes the key that the worker thread matches returned thumbnails
                // against.
                group.mainCam = item.cameraId;
                app.CatsEyeControl(ClientRequestType.ETC_GET_CAM_JPEG, group.mainCam); //JPEG 썸네일 요청
            }
        }
    }

    /**
     * Requests the full group list again rather than changing one row.
     */
    @Override
    public void onBleAdded ( UserItem item ) {
        app.CatsEyeControl(ClientRequestType.GROUP_LIST, null);
    }

    /**
     * Handled the same way as onBleAdded: the whole group list is requested again.
     */
    @Override
    public void onBleDeleted ( KindItem item ) {
        app.CatsEyeControl(ClientRequestType.GROUP_LIST, null);
    }

    /**
     * Acts only when the kicked member is the current user. removeGroup returns the removed row's
     * name, or null when none matched, for use in the message.
     */
    @Override
    public void onMemberKicked ( IntPair item ) {
        if ( item == null ) return;

        int userId = groupModel.getUserId();
        if ( item.memberId == userId ) {
            String groupName;
            synchronized (LOCK) {
                groupName = groupAdapter.removeGroup(item.groupId);
            }
            handler.sendEmptyMessage(refreshMessageWhat);

            // In Korean the resource text is shown alone. In other languages the group name and "
            // Group" are appended, e.g. the notice text, "Home", " Group".
            if ("ko".equals(Locale.getDefault().getLanguage())) {
                SnackbarUtil.showResourceSnackbar(getContext(), getView(), R.string.notice_ejected_from_the_an_group, Snackbar.LENGTH_LONG);
            }
            else {
                String kickedMessage = getString(R.string.notice_ejected_from_the_an_group);
                SnackbarUtil.showTextSnackbar(getContext(), getView(), kickedMessage + groupName + " Group", Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * Changes the row's alarmOn, which hides or shows the alarm-off icon and flips the context
     * menu label, and stops at the first matching group.
     */
    @Override
    public void onPersonalAlarm ( FlagItem item ) {
        for (int i = 0; i < groupAdapter.getCount(); i++) {
            MemberProfile group = (MemberProfile) groupAdapter.getItem(i);
            if (item.id == group.groupId) {
                group.alarmOn = item.flag;
                handler.sendEmptyMessage(refreshMessageWhat);
                break;
            }
        }
    }

    @Override
    public boolean isBackHandled ( ) {
        return false;
    }

    /**
     * Owns the list of rows shown. Changes that add or remove rows are made under LOCK, and the UI
     * is told through refreshMessageWhat and not by calling notifyDataSetChanged directly.
     */
    private class GroupAdapter extends BaseAdapter {
        /**
         * Holds objects built by addOrReplace, not the ones the callbacks passed in.
         */
        private ArrayList<MemberProfile> groups = new ArrayList<>();
        private Context context;

        public GroupAdapter ( Context context ) {
            this.context = context;
        }

        @Override
        public int getCount ( ) {
            return groups.size();
        }

        /**
         * Returns null for an index out of range instead of throwing, e.g. when the touched
         * position no longer exists after rows were removed.
         */
        @Override
        public Object getItem ( int position ) {
            MemberProfile group = null;
            try {
                group = groups.get(position);
            }
            catch (IndexOutOfBoundsException e) {
            }
            return group;
        }

        @Override
        public long getItemId ( int position ) {
            return position;
        }

        /**
         * Binds one row. Recycled views keep the colours, icons and background of their earlier
         * row, so every branch below sets each of them again.
         */
        @Override
        public View getView ( final int position, View convertView, ViewGroup parent ) {
            ViewHolder viewHolder;

            // With no rows it hands back convertView unchanged.
            if ( groups.size() <= 0 ) return convertView;

            MemberProfile currentGroup = groups.get(position);

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_group_list_scale, null);

                viewHolder.jpegImage = (ImageView) convertView.findViewById(R.id.ivJpgImage);
                viewHolder.groupName = (TextView) convertView.findViewById(R.id.tvGroupName);
                viewHolder.alarmOffIcon = (ImageView) convertView.findViewById(R.id.ivGroupAlarmOff);
                viewHolder.alertSettingMsg = (TextView) convertView.findViewById(R.id.tvAlertSettingMsg);
                viewHolder.alertSettingStatus = (ImageView) convertView.findViewById(R.id.ivAlertSettingStatus);
                viewHolder.doorSensorText = (TextView) convertView.findViewById(R.id.tvDoorSensor);
                viewHolder.doorStatus = (ImageView) convertView.findViewById(R.id.ivDoorStatus);
                viewHolder.pirSensorText = (TextView) convertView.findViewById(R.id.tvPIRSensor);
                viewHolder.pirStatus = (ImageView) convertView.findViewById(R.id.ivPIRStatus);
                viewHolder.messageText = (TextView) convertView.findViewById(R.id.tvMessage);
                viewHolder.messageStatus = (ImageView) convertView.findViewById(R.id.ivMessageStatus);
                viewHolder.groupName.setTextColor (Color.rgb(255, 255, 255)); // 글꼴색
                convertView.setTag(viewHolder);

                convertView.setOnTouchListener(itemTouchListener);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Refreshed on every bind, because a recycled view may now show a different row.
            // itemTouchListener reads this value.
            viewHolder.position = position;
            convertView.setVisibility(View.GONE);
            convertView.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.slGroupList).setVisibility(View.VISIBLE);

            PacketParser.UserLevel userType = groupModel.getMemberPermission(currentGroup.groupId);
            // The colour depends on the permission stored in AppPreferences, not on the row's
            // userLevel. Normal members and managers are grey, the master is teal, and any other
            // level, such as guest, is white.
            switch (userType) {
                case NORMAL: //일반멤버 - 회색글꼴
                case MANAGER: //매니저 - 회색글꼴
                    viewHolder.groupName.setTextColor(Color.rgb(117, 117, 117));
                    break;
                case MASTER: //마스터 - 청록색글꼴
                    viewHolder.groupName.setTextColor(Color.rgb(50, 180, 184));
                    break;
                default: // guest: the white a new row starts with
                    viewHolder.groupName.setTextColor(Color.rgb(255, 255, 255));
                    break;
            }
            viewHolder.groupName.setText(currentGroup.name);

// 그룹 알람 꺼짐 아이콘 표시
            if (currentGroup.alarmOn) viewHolder.alarmOffIcon.setVisibility(View.GONE);
            else viewHolder.alarmOffIcon.setVisibility(View.VISIBLE);

// 알림 메시지 표시
            viewHolder.alertSettingMsg.setText(currentGroup.alertStatusText);

// 알림 메시지 설정 아이콘 표시
            viewHolder.doorSensorText.setText(currentGroup.doorStatusText);
            viewHolder.pirSensorText.setText(currentGroup.motionStatusText);
            viewHolder.messageText.setText(currentGroup.messageStatusText);
            // Each block below treats 1 or non-zero as active: blue text and the yes, open or on
            // icon. Zero or any other alertStatus gives grey text.
            if (currentGroup.alertStatus == 1) {
                viewHolder.alertSettingMsg.setTextColor(Color.rgb(130, 156, 228)); // 즐겨찾기 메시지 글꼴색 : #829CE4
                viewHolder.alertSettingStatus.setImageDrawable(getResources().getDrawable(R.drawable.alert_setting_yes));
            }
            else {
                viewHolder.alertSettingMsg.setTextColor(Color.rgb(117, 117, 117));  // 즐겨찾기 없는 메시지 글꼴색 : #757575
                viewHolder.alertSettingStatus.setImageDrawable(getResources().getDrawable(R.drawable.alert_setting_no));
            }

// 문열림 센서 표시
            if (currentGroup.doorStatus == 0) {
                viewHolder.doorSensorText.setTextColor(Color.rgb(117, 117, 117)); // 비활성화 메시지 글꼴색 : #757575
                viewHolder.doorStatus.setImageDrawable(getResources().getDrawable(R.drawable.door_sensor_close));
            }
            else {
                viewHolder.doorSensorText.setTextColor(Color.rgb(130, 156, 228)); // 활성화 메시지 글꼴색 : #829CE4
                viewHolder.doorStatus.setImageDrawable(getResources().getDrawable(R.drawable.door_sensor_open));
            }

// 움직임 센서 표시
            if (currentGroup.motionStatus == 0) {
                viewHolder.pirSensorText.setTextColor(Color.rgb(117, 117, 117)); // 비활성화 메시지 글꼴색 : #757575
                viewHolder.pirStatus.setImageDrawable(getResources().getDrawable(R.drawable.pir_sensor_off));
            }
            else {
                viewHolder.pirSensorText.setTextColor(Color.rgb(130, 156, 228)); // 활성화 메시지 글꼴색 : #829CE4
                viewHolder.pirStatus.setImageDrawable(getResources().getDrawable(R.drawable.pir_sensor_on));
            }

// 메시지 센서 표시
            if ( currentGroup.messageStatus == 0 ) {
                viewHolder.messageText.setTextColor(Color.rgb(117, 117, 117)); // 비활성화 메시지 글꼴색 : #757575
                viewHolder.messageStatus.setImageDrawable(getResources().getDrawable(R.drawable.message_status_not_exist));
            }
            else {
                viewHolder.messageText.setTextColor(Color.rgb(130, 156, 228)); // 활성화 메시지 글꼴색 : #829CE4
                viewHolder.messageStatus.setImageDrawable(getResources().getDrawable(R.drawable.message_status_exist));
            }
// JPEG 이미지 표시
            if (currentGroup.image != null) {
                // A decoded thumbnail fills the background. A row with no image, or whose image
                // was cleared, shows black.
                Drawable bg = new BitmapDrawable(getContext().getResources(), currentGroup.image);
                viewHolder.jpegImage.setBackground(bg);
            }
            else {
                viewHolder.jpegImage.setBackgroundColor(Color.BLACK);
            }

            return convertView;
        }

        /**
         * Looks up the row by group id. A match is replaced at the same index and an unknown id is
         * appended. The new object is marked selected, which the sweep in sortAndShowGroups
         * depends on.
         */
        public void addOrReplace ( MemberProfile item ) {
            final MemberProfile copy = new MemberProfile(item);

            copy.selected = true;
            int size = groups.size();
            for (int i = 0; i < size; i++)
                if (groups.get(i).groupId == copy.groupId) {
                    // The incoming data holds no decoded bitmap, so the old thumbnail is carried
                    // over and does not flash to black until the next JPEG arrives.
                    copy.image = groups.get(i).image; // 썸네일 JPEG 이미지 유지!
                    groups.set(i, copy);
                    return;
                }

            groups.add(copy);
        }

        public void removeAt ( int position ) {
            groups.remove(position);
        }

        /**
         * Scans the whole list and removes any row with the id. The name returned is that of the
         * last row removed.
         */
        public String removeGroup ( int groupId ) {
            String groupName = null;

            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).groupId == groupId) {
                    groupName = groups.get(i).name;
                    groups.remove(i);
                }
            }

            return groupName;
        }

        /**
         * Removes from the end. It sends a refresh only when asked, and the caller must hold LOCK.
         */
        public void clearAll( boolean notificationUpdate ) {
            for (int i = groups.size() - 1; i >= 0; i--) {
                groups.remove(i);
            }
            if ( notificationUpdate ) {
                handler.sendEmptyMessage(refreshMessageWhat);
            }
        }

        /**
         * Changes only the first row with the id. An unknown id is ignored.
         */
        public void setAlertSettingEnabled ( int groupId, boolean enabled ) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).groupId == groupId) {
                    groups.get(i).alertStatus = enabled ? 1 : 0;
                    return;
                }
            }
        }

        /**
         * Like setAlertSettingEnabled, only the first match is renamed and an unknown id does
         * nothing.
         */
        public void setGroupName ( int groupId, String newName ) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).groupId == groupId) {
                    groups.get(i).name = newName;
                    return;
                }
            }
        }
    }

    /**
     * View references cached in each row view's tag, so rebinding skips the findViewById calls.
     */
    class ViewHolder {
        ImageView jpegImage;
        TextView groupName;
        ImageView alarmOffIcon;
        TextView alertSettingMsg;
        ImageView alertSettingStatus;
        TextView doorSensorText;
        ImageView doorStatus;
        TextView pirSensorText;
        ImageView pirStatus;
        TextView messageText;
        ImageView messageStatus;
        /**
         * Index of the row this view last showed, set in getView.
         */
        public int position;
    }

    /**
     * One thumbnail reply waiting in jpegQueue for the worker.
     */
    class JpegRequest {
        /**
         * The camera id the reply belongs to, compared with each row's mainCam.
         */
        String key;
        byte[] data;

        public JpegRequest ( String key, byte[] data ) {
            this.key = key;
            this.data = data;
        }
    }
}
