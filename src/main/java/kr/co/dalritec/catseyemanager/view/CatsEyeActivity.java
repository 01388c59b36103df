/*
 * An activity that makes itself the application's one CatsEyeListener while resumed and gives
 * every listener callback an empty body. An extending activity overrides only the events it needs,
 * and the rest are dropped. It shares state with the application only through the mCatsEyeListener
 * field, which is set in onResume and cleared in onDestroy.
 */
package kr.co.dalritec.catseyemanager.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.utils.PacketParser;

public class CatsEyeActivity extends AppCompatActivity implements GlobalApplication.CatsEyeListener {
    /**
     * Set in onCreate, which the activity lifecycle runs before onResume and onDestroy read it.
     */
    GlobalApplication catsEyeApp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes GlobalApplication is the application class; any other class throws
        // ClassCastException here.
        catsEyeApp = (GlobalApplication) getApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application holds one listener, so the most recently resumed activity replaces the
        // previous one. This class does not clear it on pause, so a paused activity keeps getting
        // events until another resumes or it is destroyed.
        catsEyeApp.mCatsEyeListener = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed activity stops being the listener, unless another has already replaced it.
        if (catsEyeApp.mCatsEyeListener == this) {
            catsEyeApp.mCatsEyeListener = null;
        }
    }

    /**
     * The connection callbacks (connected, failed, disconnected, logout) do nothing here, so an
     * activity that does not override them will not react to a dropped link.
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

    /**
     * Receives the Config parsed at login; the base class discards it.
     */
    @Override
    public void onLoginSucceeded(PacketParser.Config config) {

    }

    @Override
    public void onLoginFailed() {

    }

    /**
     * List events arrive as ArrayList payloads; the base class neither reads nor keeps them.
     */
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
     * The rear bundle reports only a count, while the front bundle below carries the full
     * EventList.
     */
    @Override
    public void onRearMessageBundle(int count) {

    }

    @Override
    public void onFrontMessageBundle(PacketParser.EventList eventList) {

    }

    /**
     * Each invite callback takes a different parsed PacketParser type, so an override must use the
     * exact type in its signature.
     */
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
     * Group deletion passes only the numeric group id, not a parsed item.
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

    /**
     * The group, BLE, camera and RTSP callbacks from here to onFileSet all have empty bodies.
     */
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

    /**
     * onJpegSet and onFileSet end the interface; like the rest, they do nothing until overridden.
     */
    @Override
    public void onJpegSet(PacketParser.Attachment info) {

    }

    @Override
    public void onFileSet(PacketParser.SensorData info) {

    }
}
