/*
 * Lets a framework PreferenceActivity use the AppCompat action bar by forwarding content, menu,
 * title, configuration and lifecycle calls to a lazily created AppCompatDelegate. The forwarding
 * keeps the order the delegate expects: the view factory and the delegate's onCreate run before
 * super.onCreate, while the post-create, post-resume, stop and destroy calls run after super.
 * Every CatsEyeListener callback has an empty default. onResume makes this activity the
 * application's current listener, so events reach whichever such screen resumed last.
 */
package kr.co.dalritec.catseyemanager.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.utils.PacketParser;

/**
 * A PreferenceActivity that gets its action bar through AppCompatDelegate, with empty handlers for
 * every CatsEyeListener event like CatsEyeActivity, so subclasses override only what they use.
 */
public class PreferenceDelegateActivity extends PreferenceActivity implements GlobalApplication.CatsEyeListener {
    /**
     * Static, so it is shared by all instances; each onCreate sets it and onResume reads it.
     */
    static GlobalApplication app;

    /**
     * Created on first use by getAppCompatDelegate; every access goes through that method, so no
     * caller ever sees it null.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompatDelegate needs installViewFactory before super.onCreate, so its layout inflater
        // factory is in place before any view is inflated.
        getAppCompatDelegate().installViewFactory();
        getAppCompatDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Set after super.onCreate; onResume depends on it being non-null when it registers the
        // listener.
        app = (GlobalApplication) getApplicationContext();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate's post-create step follows the activity's own onPostCreate, so it finishes
        // its setup once the framework is done.
        getAppCompatDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // super.onResume runs first, and then this screen replaces whatever listener the
        // application held.
        super.onResume();
        // Like CatsEyeActivity: the most recently resumed screen receives the events.
        app.mCatsEyeListener = this;
    }

    /**
     * Not an override: PreferenceActivity has no support action bar of its own, so subclasses
     * reach the AppCompat one through this method.
     */
    public ActionBar getSupportActionBar() {
        return getAppCompatDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getAppCompatDelegate().getMenuInflater();
    }

    /**
     * All setContentView and addContentView overloads go to the delegate, so the content is placed
     * in the delegate's decor under the support action bar.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getAppCompatDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Forwarded after super.onPostResume, in the same order as the other post-lifecycle calls.
        getAppCompatDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the support action bar's title in step with the activity title whenever the title
        // changes.
        getAppCompatDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAppCompatDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAppCompatDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAppCompatDelegate().onDestroy();
    }

    /**
     * Uses the delegate's invalidation, which rebuilds the support action bar's menu; super is not
     * called.
     */
    @Override
    public void invalidateOptionsMenu() {
        getAppCompatDelegate().invalidateOptionsMenu();
    }

    /**
     * The null callback means no AppCompatCallback receives the delegate's support action-mode
     * start and finish events.
     */
    private AppCompatDelegate getAppCompatDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Empty default; subclasses override as needed.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onConnectFailed() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onLoginSucceeded(PacketParser.Config config) {

    }

    @Override
    public void onLoginFailed() {

    }

    @Override
    public void onInviteList(ArrayList<PacketParser.ZoneItem> list) {

    }

    @Override
    public void onAttached() {

    }

    @Override
    public void onGroupList(ArrayList<PacketParser.MemberProfile> list) {

    }

    @Override
    public void onDetached() {

    }

    @Override
    public void onPersonalAlarm(PacketParser.FlagItem personalAlarm) {

    }

    @Override
    public void onMainCamSet(PacketParser.TextItem mainCamSet) {

    }

    @Override
    public void onMessageEach(PacketParser.ExtendedEvent extendedInfo) {

    }

    /**
     * The only callback here that takes a plain count rather than a parsed object; the default
     * drops it.
     */
    @Override
    public void onRearMessageBundle(int count) {

    }

    @Override
    public void onFrontMessageBundle(PacketParser.EventList eventList) {

    }

    @Override
    public void onInviteAccepted(PacketParser.SensorLevel result) {

    }

    @Override
    public void onInviteRequest(PacketParser.Wrapper info) {

    }

    @Override
    public void onInviteDenied(PacketParser.BoolStatus result) {

    }

    @Override
    public void onInviteMessage(PacketParser.ContactNames info) {

    }

    @Override
    public void onGroupAdded(PacketParser.MemberProfile info) {

    }

    /**
     * Gets the removed group's id as a plain int, not a parsed packet.
     */
    @Override
    public void onGroupDeleted(int groupId) {

    }

    @Override
    public void onGroupModified(PacketParser.NamedItem info) {

    }

    @Override
    public void onGroupAlarmSet(PacketParser.ToggleItem info) {

    }

    @Override
    public void onGroupDetailInfo(PacketParser.RoomInfo info) {

    }

    @Override
    public void onMemberList(PacketParser.MemberList memberList) {

    }

    @Override
    public void onMemberLeft(PacketParser.CodeItem info) {

    }

    @Override
    public void onMemberKicked(PacketParser.IntPair info) {

    }

    @Override
    public void onMemberPermission(PacketParser.TypedItem info) {

    }

    @Override
    public void onGroupBleInfo(PacketParser.DeviceDetail info) {

    }

    @Override
    public void onGroupBleSet(PacketParser.PeripheralInfo info) {

    }

    @Override
    public void onGroupCamInfo(PacketParser.SensorDetail info) {

    }

    @Override
    public void onBleAdded(PacketParser.UserItem info) {

    }

    @Override
    public void onBleDeleted(PacketParser.KindItem info) {

    }

    @Override
    public void onBleModified(PacketParser.ParamItem info) {

    }

    @Override
    public void onCamAdded(PacketParser.RoleItem info) {

    }

    @Override
    public void onCamDeleted(PacketParser.NamedKind info) {

    }

    @Override
    public void onCamModified(PacketParser.GroupUser info) {

    }

    @Override
    public void onRtspAdded(PacketParser.ContactCard info) {

    }

    @Override
    public void onRtspDeleted(PacketParser.GuestItem info) {

    }

    @Override
    public void onRtspModified(PacketParser.GroupInfo info) {

    }

    @Override
    public void onJpegSet(PacketParser.Attachment info) {

    }

    @Override
    public void onFileSet(PacketParser.SensorData info) {

    }
}
