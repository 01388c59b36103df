/*
 * Shows a group's detail screen with a group fragment and a chat fragment, placed by the tablet
 * layout or as two pages of a ViewPager. On resume it registers itself as the application's
 * CatsEyeListener. Each callback is passed to the fragment that handles it: most go to the group
 * fragment, message bundles and file events go only to chat, and onMessageEach and onGroupCamInfo
 * go to both. Every forward checks for null, so an event that arrives before its fragment exists
 * is dropped.
 */
package kr.co.dalritec.catseyemanager.view;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.utils.PacketParser.RoomInfo;
import kr.co.dalritec.catseyemanager.utils.PacketParser.Attachment;
import kr.co.dalritec.catseyemanager.utils.PacketParser.NamedKind;
import kr.co.dalritec.catseyemanager.utils.PacketParser.GroupUser;
import kr.co.dalritec.catseyemanager.utils.PacketParser.ParamItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.RoleItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.UserItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.KindItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.ExtendedEvent;
import kr.co.dalritec.catseyemanager.utils.PacketParser.SensorDetail;
import kr.co.dalritec.catseyemanager.utils.PacketParser.DeviceDetail;
import kr.co.dalritec.catseyemanager.utils.PacketParser.NamedItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.TypedItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.ToggleItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.PeripheralInfo;
import kr.co.dalritec.catseyemanager.utils.PacketParser.Config;
import kr.co.dalritec.catseyemanager.utils.PacketParser.EventList;
import kr.co.dalritec.catseyemanager.utils.PacketParser.SensorData;
import kr.co.dalritec.catseyemanager.utils.PacketParser.TextItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.Wrapper;
import kr.co.dalritec.catseyemanager.utils.PacketParser.ContactCard;
import kr.co.dalritec.catseyemanager.utils.PacketParser.GuestItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.GroupInfo;

/**
 * Forwards each listener callback to the group and/or chat fragment, from the pager or the tablet
 * layout.
 */
public class GroupDetailViewPagerActivity extends CatsEyeActivity implements GlobalApplication.CatsEyeListener {
    ViewPager viewPager;
    GroupFragment groupFragment;
    ChatFragment chatFragment;
    /**
     * Display size in pixels from getSize, read once in onCreate to choose the layout.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Application object; onResume registers this activity on it.
     */
    GlobalApplication app;

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Takes the two fragments whenever they attach: the tablet layout makes them itself, and a
     * recreated screen gets them back from the fragment manager without getItem.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof GroupFragment)
            groupFragment = (GroupFragment) fragment;
        else if (fragment instanceof ChatFragment)
            chatFragment = (ChatFragment) fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        // Replaces all system UI flags with light status bar alone, which asks for dark status bar
        // icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Point size = new Point();
        app = ((GlobalApplication)getApplication().getApplicationContext());
        display.getSize(size);
        // The tablet layout needs both sides above 2000 pixels. Example: a 2560x1600 display fails
        // on height and gets the paged layout.
        screenWidth = size.x;
        screenHeight = size.y;

        //For tablet layout
        if(screenWidth > 2000 && screenHeight > 2000){
            // There is no pager here; the fragments come from the layout and reach the fields
            // through onAttachFragment.
            setContentView(R.layout.activity_main_tablet);
        }
        else {
            setContentView(R.layout.activity_group_main);
            viewPager = (ViewPager) findViewById(R.id.vp);
            // FragmentPagerAdapter keeps its fragments in the manager and calls getItem only for a
            // position that has none yet. The assignments below therefore run at first creation,
            // and after recreation the fields are filled by onAttachFragment.
            viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int pos) {
                    Fragment fragment = null;
                    switch (pos) {
                        case 0:
                            groupFragment = new GroupFragment();
                            fragment = groupFragment;
                            break;
                        case 1:
                            chatFragment = new ChatFragment();
                            fragment = chatFragment;
                            break;
                    }
                    return fragment;
                }

                @Override
                public int getCount() {
                    // Two pages, so getItem's null result for any other position is never
                    // returned.
                    return 2;
                }
            });
            // The start page comes from the "page" extra, defaulting to 0, the group page.
            // ViewPager clamps out-of-range values into 0 to 1.
            viewPager.setCurrentItem(getIntent().getIntExtra("page", 0));
        }
    }

    @Override
    public void onGroupDetailInfo(RoomInfo roomInfo)    {
        // Null until the group fragment attaches; an event before then is dropped.
        if ( groupFragment != null )
            groupFragment.onGroupDetailInfo(roomInfo);
    }

    @Override
    public void onJpegSet(Attachment attach) {
        if ( groupFragment != null )
            groupFragment.onJpegSet(attach);
    }

    @Override
    public void onCamDeleted(NamedKind item) {
        if ( groupFragment != null )
            groupFragment.onCamDeleted(item);
    }

    @Override
    public void onCamModified(GroupUser item) {
        if ( groupFragment != null )
            groupFragment.onCamModified(item);
    }

    @Override
    public void onBleModified(ParamItem item) {
        if ( groupFragment != null )
            groupFragment.onBleModified(item);
    }

    @Override
    public void onCamAdded(RoleItem item) {
        if ( groupFragment != null )
            groupFragment.onCamAdded(item);
    }

    @Override
    public void onBleAdded(UserItem item) {
        if ( groupFragment != null )
            groupFragment.onBleAdded(item);
    }

    @Override
    public void onBleDeleted(KindItem item)   {
        if ( groupFragment != null )
            groupFragment.onBleDeleted(item);
    }

    @Override
    public void onMessageEach(ExtendedEvent event) {
        // Message events go to both fragments.
        if ( groupFragment != null )
            groupFragment.onMessageEach(event);
        if ( chatFragment != null )
            chatFragment.onMessageEach(event);
    }

    @Override
    public void onGroupCamInfo(SensorDetail extendedGroupCam)   {
        // Also forwarded to both fragments.
        if ( groupFragment != null )
            groupFragment.onGroupCamInfo(extendedGroupCam);
        if ( chatFragment != null )
            chatFragment.onGroupCamInfo(extendedGroupCam);
    }

    @Override
    public void onGroupBleInfo(DeviceDetail detail)    {
        if ( groupFragment != null )
            groupFragment.onGroupBleInfo(detail);
    }

    @Override
    public void onGroupModified(NamedItem item) {
        if ( groupFragment != null )
            groupFragment.onGroupModified(item);
    }

    @Override
    public void onMemberPermission(TypedItem item) {
        if ( groupFragment != null )
            groupFragment.onMemberPermission(item);
    }

    @Override
    public void onGroupAlarmSet(ToggleItem item) {
        if ( groupFragment != null )
            groupFragment.onGroupAlarmSet(item);
    }

    @Override
    public void onGroupBleSet(PeripheralInfo peripheralInfo) {
        if ( groupFragment != null )
            groupFragment.onGroupBleSet(peripheralInfo);
    }

    @Override
    public void onLoginSucceeded(Config config) {
        if ( groupFragment != null )
            groupFragment.onLoginSucceeded(config);
    }

    @Override
    public void onRearMessageBundle(int orphanCount)    {
        // Message bundles go only to the chat fragment.
        if ( chatFragment != null )
            chatFragment.onRearMessageBundle(orphanCount);
    }

    @Override
    public void onFrontMessageBundle(EventList eventList)   {
        if ( chatFragment != null )
            chatFragment.onFrontMessageBundle(eventList);
    }

    @Override
    public void onFileSet(SensorData ev) {
        if ( chatFragment != null )
            chatFragment.onFileSet(ev);
    }

    @Override
    public void onMainCamSet(TextItem item) {
        if ( groupFragment != null )
            groupFragment.onMainCamSet(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application holds a single listener, so the activity resumed last receives all
        // events. onPause leaves this registration in place.
        app.mCatsEyeListener = this;
    }

    @Override
    public void onInviteRequest(Wrapper wrapper) {
        if ( groupFragment != null )
            groupFragment.onInviteRequest(wrapper);
    }

    @Override
    public void onRtspAdded(ContactCard contactCard)  {
        if ( groupFragment != null )
            groupFragment.onRtspAdded(contactCard);
    }

    @Override
    public void onRtspDeleted(GuestItem guestItem)  {
        if ( groupFragment != null )
            groupFragment.onRtspDeleted(guestItem);
    }

    @Override
    public void onRtspModified(GroupInfo info)  {
        if ( groupFragment != null )
            groupFragment.onRtspModified(info);
    }
}
