/*
 * Hosts three tab fragments in a pager bound to a NavigationTabBar, and acts as the hub between
 * the app object and those fragments. Callback methods for group, member, BLE and message events
 * forward their data to whichever tab fragments have been created, so each forward checks for null
 * first. Launch and new intents carry a push type that opens a chat room, refreshes after a kick,
 * or opens the detail or invite screens. A count of pending invitations decides which action-bar
 * icon is drawn the next time the menu is prepared. The invite list sets that count and each
 * invite message adds to it.
 */
package kr.co.dalritec.catseyemanager.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.gigamole.library.NavigationTabBar;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.firebase.PushType;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.utils.Logger;
import kr.co.dalritec.catseyemanager.utils.PacketParser;
import kr.co.dalritec.catseyemanager.widget.CustomViewPager;

public class MainTabActivity extends CatsEyeActivity implements ChatListFragment.RoomSelectListener {

    /**
     * Assigned by the pager adapter's getItem when it builds each page and null until then, which
     * is why every forwarding method checks them.
     */
    GroupListFragment groupListFragment;
    SettingFragment settingFragment;
    ChatListFragment chattingFragment;

    /**
     * Registered by other code through the setters. onBackPressed asks the first handler, then the
     * second, before falling back to mExitHelper.
     */
    BackPressHandler firstBackHandler;
    BackPressHandler secondBackHandler;

    ActionBar actionBar;

    AppPreferences mAppPreferences;

    MessageDialog mLocationPermissionDialog;

    /**
     * An instance of the adapter package's BackPressHandler class, not the nested interface of the
     * same name. It is created in onCreate and is the last step of back handling.
     */
    kr.co.dalritec.catseyemanager.adapter.BackPressHandler mExitHelper;
    /**
     * Number of pending invitations. onPrepareOptionsMenu picks the 'new' invite icon whenever
     * this is above zero.
     */
    private int mInvitedGroupCount;

    public void setFirstBackHandler(BackPressHandler firstBackHandler){
        this.firstBackHandler = firstBackHandler;
    }
    public void setSecondBackHandler(BackPressHandler secondBackHandler){
        this.secondBackHandler = secondBackHandler;
    }

    @Override
    public void onBackPressed() {
        // A handler that returns true has consumed the press, so later handlers and the exit
        // helper are skipped. When both handlers would consume it, only the first is asked.
        if (firstBackHandler != null && firstBackHandler.isBackHandled()) {
            return;
        }
        if (secondBackHandler != null && secondBackHandler.isBackHandled()){
            return;
        }
        mExitHelper.handleBackPress();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the options menu so the invite icon reflects mInvitedGroupCount, including the
        // reset made when the invite list screen was opened.
        invalidateOptionsMenu();

        if (catsEyeApp.isLoggedIn()) {
            // do this by default
            catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_LIST, null);
            catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_INVITE_LIST, null);
        }

        // The beacon service is started only for this readerBoxOption value. setPackage limits the
        // action-based intent to this app, because startService rejects implicit intents from
        // Lollipop on.
        if (catsEyeApp.getCurrentAppSetting().readerBoxOption == 2) {
            Intent beaconService = new Intent("kr.co.dalritec.catseyemanager.BeaconService");
            beaconService.setPackage(getPackageName());
            startService(beaconService);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case R.id.btnInvitedList:
                // Clearing the count here does not redraw the icon at once. onResume invalidates
                // the menu when this activity returns to the front.
                mInvitedGroupCount = 0;
                Intent detailList = new Intent(this, InvitedGroupListActivity.class);
                startActivity(detailList);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // For example, an invite list of 2 entries followed by one invite message gives 3, so the
        // 'new' icon is used; a count of 0 restores the plain icon.
        if (mInvitedGroupCount > 0) {
            menu.findItem(R.id.btnInvitedList).setIcon(R.drawable.btn_action_invite_group_request_new);
        } else {
            menu.findItem(R.id.btnInvitedList).setIcon(R.drawable.btn_action_invite_group_request);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_item_main_tab_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dispatches on the push type in the 'type' extra. It is called for the launch intent from
     * onCreate and for later intents through onNewIntent. A null intent does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            PushType type = PushType.fromCode(intent.getIntExtra("type", -1));
            switch (type) {
                case CHATTING:
                    // PushType.CHATTING
                    int targetGroupId = intent.getIntExtra("groupID", -1);
                    String targetGroupName = intent.getStringExtra("groupName");
                    // A missing 'groupID' extra reads as -1, and any id of 0 or less is ignored,
                    // so no room is opened.
                    if (targetGroupId > 0) {
                        onRoomSelected(targetGroupId, targetGroupName);
                    }
                    break;
                case KICKED: {
                    // Group 강퇴될 경우, 그룹 리스트 다시 세팅
                    catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_LIST, null);
                    // send broadcast to Fragment which exists now
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                    // A copy of the incoming intent, with the action the receivers listen for, is
                    // rebroadcast locally so that any fragment registered for it can react to the kick.
                    localBroadcastManager.sendBroadcast(new Intent(intent).setAction("kr.co.dalritec.catseyemanager.ordinary"));
                    break;
                }
                case GROUP_DETAIL: {
                    // PushType.GROUP_DETAIL
                    Log.d("user01", "group detail called! ");
                    Intent intentForDetail = new Intent(this, GroupDetailViewPagerActivity.class);
                    // All extras of the push intent are copied, so the detail screen receives the
                    // same keys.
                    intentForDetail.putExtras(intent);
                    startActivity(intentForDetail);
                    break;
                }
                case INVITED_GROUP:
                    Intent intentForInvite = new Intent(this, InvitedGroupListActivity.class);
                    intentForInvite.putExtras(intent);
                    startActivity(intentForInvite);
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Delivered when an intent reaches this already-running instance, so push handling happens
        // here as well as in onCreate.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @SuppressLint("ResourceAsColor")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mAppPreferences = new AppPreferences(this);

        // Without stored login info the activity hands over to the login screen and returns. No
        // layout, tabs, exit helper or intent handling are then set up.
        if (mAppPreferences.getLoginInfo() == null) {
            goToLogin();
            return;
        }

        Logger.logDebug("token : " + FirebaseInstanceId.getInstance().getToken());
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main_tab);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        View decorView = getWindow().getDecorView();
        // Dark status bar icons on a light status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        mExitHelper = new kr.co.dalritec.catseyemanager.adapter.BackPressHandler(this);

        setupTabs();

        // The intent that started the activity is handled once the tabs are built.
        handleIntent(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is treated as the location permission request. An empty result array
        // counts as denied, like an explicit refusal. The dialog is built only the first time.
        if (requestCode == 1) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (mLocationPermissionDialog == null) {
                    mLocationPermissionDialog = new MessageDialog(MainTabActivity.this, getString(R.string.alert_user_not_allow_permission_location));
                }
            }

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupTabs() {
        // The action bar stored here is used by updateTitle, so setupTabs must run before any
        // title update.
        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.show();

        final CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.vp_horizontal_ntb);
        assert viewPager != null;
        // A limit of 3 with only three pages keeps every tab fragment alive once it is created, so
        // the stored fragment references stay valid while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                // The fragment manager calls this only when it holds no fragment for the position,
                // so the matching field is assigned at creation. Because getCount returns 3,
                // positions outside 0 to 2 do not arrive.
                switch (position) {
                    case 0:
                        groupListFragment = new GroupListFragment();
                        return groupListFragment;
                    case 1:
                        chattingFragment = new ChatListFragment();
                        return chattingFragment;
                    case 2:
                        settingFragment = new SettingFragment();
                        return settingFragment;
                    default:
                        return null;
                }
            }
        });

        // Colours are read by index 0 to 2, so the array needs at least three entries that
        // Color.parseColor accepts, such as '#RRGGBB'.
        String[] colors = getResources().getStringArray(R.array.tab_btn_color_list);

        final NavigationTabBar navigationTabBar = (NavigationTabBar) findViewById(R.id.ntb_horizontal);
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        // Each tab has an icon, an empty title and a 'New' badge. The badge is hidden once its
        // page is selected.
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.tab_ibtn_group_list),
                        Color.parseColor(colors[0])
                ).title("").badgeTitle("New").build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.tab_ibtn_chatting),
                        Color.parseColor(colors[1])
                ).title("").badgeTitle("New").build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.tab_ibtn_setting),
                        Color.parseColor(colors[2])
                ).title("").badgeTitle("New").build()
        );

        assert navigationTabBar != null;
        navigationTabBar.setModels(models);
        // Binding the pager at index 0 starts on the first tab, which matches the initial
        // updateTitle(0).
        navigationTabBar.setViewPager(viewPager, 0);

        updateTitle(0);

        navigationTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // The badge is hidden on every selection, including repeat visits, and the title
                // follows the selected page.
                navigationTabBar.getModels().get(position).hideBadge();

                updateTitle(position);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // unused at now
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // unused at now
            }
        });


        // Once the tab bar is laid out, match the background view's height to it.
        navigationTabBar.post(new Runnable() {
            @Override
            public void run() {
                View backgroundView = findViewById(R.id.bg_ntb_horizontal);
                assert backgroundView != null;
                // getBarHeight returns a float, which is truncated to whole pixels. requestLayout
                // makes the new height take effect.
                backgroundView.getLayoutParams().height = (int) navigationTabBar.getBarHeight();
                backgroundView.requestLayout();
            }
        });
    }

    /**
     * Wraps the tab's title string in a grey font tag and parses it with Html.fromHtml, so the
     * action bar shows coloured text. Positions other than 0 to 2 leave the title unchanged.
     */
    private void updateTitle(int position){
        switch (position) {
            case 0:
                Spanned titleGroupList =
                        Html.fromHtml("<font color='#575757'>"
                                + getString(R.string.actionBarTitleGroupList)
                                + "</font>");
                actionBar.setTitle(titleGroupList);
                break;
            case 1:
                Spanned titleChatting =
                        Html.fromHtml("<font color='#575757'>"
                                + getString(R.string.actionBarTitleChatting)
                                + "</font>");
                actionBar.setTitle(titleChatting);
                break;
            case 2:
                Spanned titleSetting =
                        Html.fromHtml("<font color='#575757'>"
                                + getString(R.string.actionBarTitleSetting)
                                + "</font>");
                actionBar.setTitle(titleSetting);
                break;
            default:
                break;
        }
    }


    @Override
    public void onRoomSelected(int groupID, String groupName) {

        // Opens the group detail pager with 'page' set to 1 plus the group id and name. A chat
        // push with a valid group id takes the same path.
        Intent intent = new Intent(this, GroupDetailViewPagerActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("page", 1);
        extras.putInt("groupID", groupID);
        extras.putString("groupName", groupName);
        intent.putExtras(extras);

        startActivity(intent);

    }

    /**
     * Forwarding methods like this one pass each callback to the created tab fragments that take
     * the event. Group list changes go to both the group tab and the chat tab.
     */
    @Override
    public void onGroupList(ArrayList<PacketParser.MemberProfile> groupList) {
        if (groupListFragment != null) {
            groupListFragment.onGroupList(groupList);
        }
        if (chattingFragment != null) {
            chattingFragment.onGroupList(groupList);
        }

    }

    /**
     * Image attachments are forwarded only to the group list tab.
     */
    @Override
    public void onJpegSet(PacketParser.Attachment data) {

        if (groupListFragment != null) {
            groupListFragment.onJpegSet(data);
        }

    }

    @Override
    public void onGroupAdded(PacketParser.MemberProfile data) {
        if (groupListFragment != null) {
            groupListFragment.onGroupAdded(data);
        }
        if (chattingFragment != null) {
            chattingFragment.onGroupAdded(data);
        }
    }

    @Override
    public void onGroupDeleted(int groupID) {
        if (groupListFragment != null) {
            groupListFragment.onGroupDeleted(groupID);
        }
        if (chattingFragment != null) {
            chattingFragment.onGroupDeleted(groupID);
        }

    }

    @Override
    public void onGroupModified(PacketParser.NamedItem data) {

        if (groupListFragment != null) {
            groupListFragment.onGroupModified(data);
        }
        if (chattingFragment != null) {
            chattingFragment.onGroupModified(data);
        }

    }

    @Override
    public void onGroupAlarmSet(PacketParser.ToggleItem data) {
        if (groupListFragment != null) {
            groupListFragment.onGroupAlarmSet(data);
        }
        if (chattingFragment != null) {
            chattingFragment.onGroupAlarmSet(data);
        }

    }

    @Override
    public void onMemberLeft(PacketParser.CodeItem data) {
        if (groupListFragment != null) {
            groupListFragment.onMemberLeft(data);
        }
        if (chattingFragment != null) {
            chattingFragment.onMemberLeft(data);
        }

    }

    /**
     * Permission, main camera, BLE and personal alarm events are forwarded only to the group list
     * tab.
     */
    @Override
    public void onMemberPermission(PacketParser.TypedItem data) {

        if (groupListFragment != null) {
            groupListFragment.onMemberPermission(data);
        }

    }

    @Override
    public void onMainCamSet(PacketParser.TextItem data) {

        if (groupListFragment != null) {
            groupListFragment.onMainCamSet(data);
        }

    }

    @Override
    public void onBleAdded(PacketParser.UserItem data) {
        if (groupListFragment != null) {
            groupListFragment.onBleAdded(data);
        }
    }

    @Override
    public void onBleDeleted(PacketParser.KindItem data) {
        if (groupListFragment != null) {
            groupListFragment.onBleDeleted(data);
        }
    }

    @Override
    public void onBleModified(PacketParser.ParamItem data) {
        if (groupListFragment != null) {
            groupListFragment.onBleModified(data);
        }
    }

    @Override
    public void onMemberKicked(PacketParser.IntPair data) {
        if (groupListFragment != null) {
            groupListFragment.onMemberKicked(data);
        }
        if (chattingFragment != null) {
            chattingFragment.onMemberKicked(data);
        }
    }

    @Override
    public void onPersonalAlarm(PacketParser.FlagItem data) {
        if (groupListFragment != null) {
            groupListFragment.onPersonalAlarm(data);
        }
    }

    /**
     * Message bundles and single messages are forwarded only to the chat list tab.
     */
    @Override
    public void onRearMessageBundle(int countBufferedMessages) {

        if (chattingFragment != null) {
            chattingFragment.onRearMessageBundle(countBufferedMessages);
        }

    }

    @Override
    public void onFrontMessageBundle(PacketParser.EventList eventList) {

        if (chattingFragment != null) {
            chattingFragment.onFrontMessageBundle(eventList);
        }

    }

    @Override
    public void onMessageEach(PacketParser.ExtendedEvent data) {

        if (chattingFragment != null) {
            chattingFragment.onMessageEach(data);
        }

    }

    /**
     * Logout is forwarded only to the settings tab.
     */
    @Override
    public void onLogout() {
        if (settingFragment != null) {
            settingFragment.onLogout();
        }
    }

    @Override
    public void onInviteList(ArrayList<PacketParser.ZoneItem> groupInfoList) {
        // A null list counts as zero invitations, and the count replaces any earlier value.
        if (groupInfoList != null) {
            mInvitedGroupCount = groupInfoList.size();
        } else {
            mInvitedGroupCount = 0;
        }

        // runOnUiThread makes the menu invalidation run on the UI thread whichever thread delivers
        // the callback. The icon then updates in onPrepareOptionsMenu.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onInviteMessage(PacketParser.ContactNames data) {
        // Each invite message adds one to the count without reading the whole list again.
        mInvitedGroupCount += 1;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Issues the same two requests as onResume, so group data is fetched again when a session
     * reopens while this screen stays open.
     */
    @Override
    public void onLoginSucceeded(PacketParser.Config profile) {
        // request group info again when session is reopened
        catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_LIST, null);
        catsEyeApp.CatsEyeControl(ClientRequestType.GROUP_INVITE_LIST, null);

    }


    /**
     * Implemented by UI parts that want the first chance at the back key. Returning true stops
     * further handling.
     */
    public interface BackPressHandler {
        boolean isBackHandled();
    }

    /**
     * finish removes this activity, so pressing Back on the login screen does not return to the
     * tabs.
     */
    private void goToLogin() {
        Intent intentToReset = new Intent(this, LoginActivity.class);
        startActivity(intentToReset);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
