/*
 * Shows one group's cameras and sensors in two grids and lets the user add, rename, delete,
 * arrange and control them by sending requests through app.CatsEyeControl, whose payloads join
 * fields with "\b" and start with the group id. Replies come back through the on... callbacks
 * inherited from CatsEyeFragment; those that carry a group id drop replies for other groups,
 * change the CameraAdapter or SensorAdapter list, and most post a redraw to the UI thread.
 * onResume asks for GROUP_DETAIL_INFO, and its reply runs applyGroupInfo, a mark-and-sweep that
 * upserts every listed item, removes unlisted ones and asks for a JPEG for each non-RTSP camera.
 * Touch listeners record the last pressed grid positions, and the context menu and its item
 * handler read them to know which item to act on.
 */
package kr.co.dalritec.catseyemanager.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import kr.co.dalritec.catseyemanager.CatsEyeReceiver;
import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.dialog.AddIpAddressDialog;
import kr.co.dalritec.catseyemanager.dialog.AddRtspDialog;
import kr.co.dalritec.catseyemanager.dialog.AddSerialDialog;
import kr.co.dalritec.catseyemanager.dialog.AlertTwoButtonDialog;
import kr.co.dalritec.catseyemanager.dialog.CameraOfflineDialog;
import kr.co.dalritec.catseyemanager.dialog.InviteMemberDialog;
import kr.co.dalritec.catseyemanager.dialog.IotAddDialog;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.dialog.ModifyCameraDialog;
import kr.co.dalritec.catseyemanager.dialog.ModifyCameraDialog2;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.model.DeviceType;
import kr.co.dalritec.catseyemanager.model.MessageType;
import kr.co.dalritec.catseyemanager.utils.PacketParser;
import kr.co.dalritec.catseyemanager.utils.SnackbarUtil;

import static kr.co.dalritec.catseyemanager.model.ClientRequestType.BLE_ADD;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.BLE_DEL;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.BLE_MODIFY;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.CAM_ADD;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.ETC_GET_CAM_JPEG;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.GROUP_ALARM_DISABLE;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.GROUP_ALARM_ENABLE;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.GROUP_BLE_INFO;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.GROUP_BLE_SET;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.GROUP_CAM_INFO;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.GROUP_DETAIL_INFO;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.GROUP_INVITE_REQUEST;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.GROUP_RTSP_ADD;
import static kr.co.dalritec.catseyemanager.model.ClientRequestType.GROUP_SET_MAINCAM;

public class GroupFragment extends CatsEyeFragment {

    /**
     * Id of the group's main camera. It is taken from roomInfo.mainCam and replaced by
     * onMainCamSet. CameraAdapter.getView puts "(*) " before that camera's name, and the context
     * menu leaves out the set-delegate entry for it.
     */
    private String delegateCamera;
    /**
     * Read from the activity intent extra "groupID". Every request payload starts with it, and
     * reply callbacks compare their id against it to drop answers meant for other groups.
     */
    private int groupId; //그룹 인덱스
    private String groupName; //그룹 이름
    /**
     * Alarm state of the group, set from roomInfo.alarmOn and onGroupAlarmSet. A READERBOX tap
     * reads it to choose between the enable and disable requests, and SensorAdapter.getView reads
     * it to pick the READERBOX icon instead of the sensor's own state.
     */
    private boolean alarmEnabled;

    FloatingActionButton addButton, inviteButton;
    FloatingActionsMenu actionsMenu;
    GridView sensorGrid, cameraGrid;
    SensorAdapter sensorAdapter;
    CameraAdapter cameraAdapter;
    CatsEyeReceiver groupReceiver;
    CameraVisibleAreaView visibleAreaView;
    AlertTwoButtonDialog confirmDialog;
    CameraOfflineDialog retryDialog;
    /**
     * When true, the next refreshFragment call detaches and reattaches this fragment and then
     * clears the flag. A camera tap sets it, and onJpegSet clears it again when a snapshot
     * arrives.
     */
    boolean needsRefresh;
    RelativeLayout rootLayout;
    RelativeLayout cameraLayout;
    LinearLayout menuLayout;
    AddSerialDialog serialDialog;
    AddIpAddressDialog rtspAddDialog;
    /**
     * Holds the stored member permission for each group and the current user id, which
     * onMemberPermission compares against.
     */
    AppPreferences prefs;

    /**
     * Grid positions of the last cells pressed, written by the touch listeners on ACTION_DOWN. The
     * context menu and onContextItemSelected use them, not menuInfo, to find the camera or sensor
     * they act on, so they always refer to the cell touched most recently.
     */
    int lastSensorPosition, lastCameraPosition;
    /**
     * True when the latest press landed on a different position than the press before it.
     */
    boolean sensorChanged, cameraChanged;

    ModifyCameraDialog cameraNameDialog;
    ModifyCameraDialog2 sensorNameDialog;

    InviteMemberDialog inviteDialog;
    /**
     * Decides what the context menus offer. NORMAL gets only a no-permission entry, while MANAGER
     * and MASTER get modify and delete. onMemberPermission can replace it while the screen is
     * open.
     */
    PacketParser.UserLevel role;
    /**
     * Camera from the latest grid tap. The offline retry dialog's confirm listener reads this
     * field when pressed, not a copy, so it uses whichever camera was tapped last.
     */
    CameraItem selectedCamera;

    /**
     * One dialog reused by showMessage, so a new invite result replaces the shown text instead of
     * opening a second dialog.
     */
    MessageDialog messageDialog;

    /**
     * Builds the view, reads groupId and groupName from the activity intent, loads the stored role
     * and wires every listener. New adapters with empty lists are created here and filled later by
     * the reply callbacks. Both grids are registered for context menus, so a long press reaches
     * onCreateContextMenu.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_group, container, false);
        setHasOptionsMenu(true);

        rootView.setOnClickListener((View view) -> collapseActionsMenu());

        prefs = new AppPreferences(getActivity());

        // Runs a pending detach and reattach if needsRefresh is set. On a newly created fragment
        // the flag is still false, so this does nothing.
        refreshFragment();

        Bundle extra = getActivity().getIntent().getExtras();
        groupId = extra.getInt("groupID");
        groupName = extra.getString("groupName");

        // The receiver gets the activity and group id, and its callback finishes the activity. It
        // is registered in onResume and unregistered in onPause, so it is active only while the
        // fragment is resumed.
        groupReceiver = new CatsEyeReceiver(getActivity(), groupId, ()-> {
           getActivity().finish();
        });

        getResources();

        // The role starts from the stored permission and is replaced when onMemberPermission arrives.
        role = prefs.getMemberPermission(groupId);

        addButton = (FloatingActionButton) rootView.findViewById(R.id.action_a);
        inviteButton = (FloatingActionButton) rootView.findViewById(R.id.action_b);

        actionsMenu = (FloatingActionsMenu) rootView.findViewById(R.id.multiple_actions);

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rlLayout);
        cameraLayout = (RelativeLayout) rootView.findViewById(R.id.rlCamera);
        menuLayout = (LinearLayout) rootView.findViewById(R.id.llMenu);

        sensorGrid = (GridView) rootView.findViewById(R.id.gvSensorStatus);
        cameraGrid = (GridView) rootView.findViewById(R.id.gvCameraStatus);

        sensorAdapter = new SensorAdapter();
        sensorGrid.setAdapter(sensorAdapter);

        actionsMenu.setOnClickListener((View view)->{
            collapseActionsMenu();
        });

        menuLayout.setOnClickListener((View view) -> {
            collapseActionsMenu();
        });

        cameraLayout.setOnClickListener((View view) -> {
            collapseActionsMenu();
        });

        // A tap acts on the sensor at once, chosen by type: READERBOX toggles the group alarm,
        // SOCKET flips its state, GASLOCK can only be switched from 1 to 0, and other types do
        // nothing. Payloads for the two device types are groupId, sensorId, target state and a
        // trailing 0, joined by "\b". The grid shows the new state only after a reply changes it.
        sensorGrid.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            collapseActionsMenu();

            rootLayout.setOnClickListener((View clickedView) ->{
                collapseActionsMenu();
            });

            SensorItem sensor = (SensorItem) sensorAdapter.getItem(position);
            switch (sensor.sensorType) {
                case READERBOX:
                    // The request is chosen from the local alarmEnabled flag. That flag changes
                    // only when onGroupAlarmSet receives the server's reply, so a second tap before
                    // then sends the same request again.
                    if(alarmEnabled) {
                        app.CatsEyeControl(GROUP_ALARM_DISABLE, groupId+"");
                    }else {
                        app.CatsEyeControl(GROUP_ALARM_ENABLE, groupId+"");
                    }
                    break;
                case SOCKET:
                    // State 0x1 sends 0 and any other state sends 1. For example, with groupId 7,
                    // sensor S and state 1 the payload is "7\bS\b0\b0". onGroupBleSet writes the
                    // state reported back into the list.
                    app.CatsEyeControl(GROUP_BLE_SET, groupId+"\b"+sensor.sensorId+"\b"+(sensor.sensorState==0x1 ? 0 : 1)+"\b"+0);
                    break;
                case GASLOCK:
                    // Only a lock in state 1 gets a request, and that request asks for state 0. A
                    // tap on a lock in any other state sends nothing.
                    if(sensor.sensorState == 1) {
                        app.CatsEyeControl(GROUP_BLE_SET, groupId + "\b" + sensor.sensorId + "\b" + 0 + "\b" + 0);
                    }
                    break;
                default:
                    break;
            }
        });

        cameraAdapter = new CameraAdapter();
        cameraGrid.setAdapter(cameraAdapter);

        visibleAreaView = (CameraVisibleAreaView) rootView.findViewById(R.id.cvavCameraVisibleArea);

        cameraGrid.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            collapseActionsMenu();
            // This refresh uses the flag set by the previous camera tap. Setting it again here
            // means the next tap rebuilds the fragment, unless a snapshot arrives first, because
            // onJpegSet clears the flag.
            refreshFragment();
            needsRefresh = true;
            selectedCamera = (CameraItem) cameraAdapter.getItem(position);

            // A status code of 0xf0 (240) or more is treated as offline, the same test getView
            // uses for the red "(Offline)" label. The dialog title starts with the raw code, and
            // confirming opens the viewer anyway with the same extras as an online camera.
            if (selectedCamera.statusCode >= 0xf0) {
                String title = selectedCamera.statusCode + getString(R.string.retry_connection_with_camera);
                retryDialog = new CameraOfflineDialog(getContext(), title);
                retryDialog
                        .setConfirmListener(new AlertTwoButtonDialog.ConfirmListener() {
                            @Override
                            public void onAction() {
                                // The viewer gets the camera's internal and external addresses,
                                // MAC and port from the list entry, plus a fixed channel 1.
                                Intent i = new Intent(getActivity(), ViewerActivity.class);
                                i.putExtra("groupID", groupId);
                                i.putExtra("nick", selectedCamera.nick);
                                i.putExtra("intIP", selectedCamera.intIp);
                                i.putExtra("extIP", selectedCamera.extIp);
                                i.putExtra("mac", selectedCamera.mac);
                                i.putExtra("port", selectedCamera.port);
                                i.putExtra("channel", 1);
                                startActivity(i);
                                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        })
                        .setCancelListener(new AlertTwoButtonDialog.ConfirmListener() {
                            @Override
                            public void onAction() {
                            }
                        })
                        .show();
            } else {
                // RTSP cameras are recognised by the part of cameraId before the first "-":
                // "RTSP-3" gives "RTSP", and an id with no "-" is compared whole. For these
                // entries extIp holds the stream URL, which is passed to RTSPViewerActivity as
                // rtspAddress.
                if ("RTSP".equals(selectedCamera.cameraId.split("-")[0])) {
                    Intent i = new Intent(getActivity(), RTSPViewerActivity.class);
                    i.putExtra("rtspAddress", selectedCamera.extIp);
                    i.putExtra("nickname", selectedCamera.nick);

                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    Intent i = new Intent(getActivity(), ViewerActivity.class);
                    i.putExtra("groupID", groupId);
                    i.putExtra("nick", selectedCamera.nick);
                    i.putExtra("intIP", selectedCamera.intIp);
                    i.putExtra("extIP", selectedCamera.extIp);
                    i.putExtra("mac", selectedCamera.mac);
                    i.putExtra("port", selectedCamera.port);
                    i.putExtra("channel", 1);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        // On each scroll, the index of the first visible cell, the visible count and the total are
        // passed to visibleAreaView.
        cameraGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int first, int count, int total) {
                visibleAreaView.setVisibleArea(first, count, total);
            }
        });


        // On each press, the holder's position, which getView rewrites on every bind, becomes
        // lastCameraPosition. Returning false leaves the event to the grid, so the click and the
        // long press still happen. The position is already recorded when the context menu is
        // built.
        cameraTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    CameraViewHolder holder = (CameraViewHolder) view.getTag();
                    cameraChanged = (holder.position != lastCameraPosition);
                    lastCameraPosition = holder.position;
                }
                return false;
            }
        };

        // Same recording for the sensor grid. It sets lastSensorPosition and sensorChanged from
        // the holder position kept by SensorAdapter.getView.
        sensorTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SensorViewHolder holder = (SensorViewHolder) view.getTag();
                    sensorChanged = (holder.position != lastSensorPosition);
                    lastSensorPosition = holder.position;
                }
                return false;
            }
        };

        // Opens the add chooser with three paths: a typed serial and auth code, a QR scan, or an
        // RTSP address. Each path ends in a request whose reply arrives in onCamAdded, onBleAdded
        // or onRtspAdded. The list changes only when that reply comes back.
        addButton.setOnClickListener((View v) -> {

            IotAddDialog iotDialog = new IotAddDialog(getActivity());
            iotDialog.getWindow().setGravity(Gravity.BOTTOM);
            iotDialog.setSerialListener(() -> {
                refreshFragment();
                serialDialog = new AddSerialDialog(getActivity());
                serialDialog
                        .setListener((String serial, String authCode)->{
                            collapseActionsMenu();
                            // The serial must split on "-" into exactly two parts, and the first
                            // part chooses the request: "ICAM-0001" sends CAM_ADD and "IBLE-0001"
                            // sends BLE_ADD, each with payload groupId, serial and auth code. Any
                            // other prefix or part count shows a snackbar and sends nothing.
                            String[] serialList = serial.split("-");

                            if(serialList.length == 2) {
                                if("ICAM".equals(serialList[0])){
                                    app.CatsEyeControl(CAM_ADD, groupId+"\b"+serial+"\b"+authCode);
                                }else if("IBLE".equals(serialList[0])){
                                    app.CatsEyeControl(BLE_ADD, groupId+"\b"+serial+"\b"+authCode);
                                }else {
                                    SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                            , R.string.notice_check_serial_authcode, Snackbar.LENGTH_LONG);
                                }
                            } else {
                                SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                        , R.string.snackbar_msg_failed_to_add_iot, Snackbar.LENGTH_LONG);
                            }
                        });

                collapseActionsMenu();
                serialDialog.show();
            });
            iotDialog.setQrListener(() -> {
                collapseActionsMenu();

                // The scanner result comes back through onActivityResult, which applies the same
                // prefix rules to the scanned serial.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
                integrator.setBeepEnabled(false);
                integrator.setPrompt("제품의 QR코드를 화면 중앙에 맞춰주세요.");
                integrator.initiateScan();

                collapseActionsMenu();
            });
            iotDialog.show();

            // The listener is attached after show(). It only needs to be set before the user picks
            // the RTSP option.
            iotDialog.setRtspListener( () -> {
                refreshFragment();
                rtspAddDialog = new AddIpAddressDialog(getActivity());
                rtspAddDialog.setListener((String name, String user, String password, String host)-> {
                    if(user == null && password == null) {
                        new AddRtspDialog(getActivity())
                                .setListener(((String id, String passwd) -> {
                                    String data;
                                    if(id == null && passwd == null){
                                        data = groupId + "\b" + name + "\b" + "rtsp" + "://" + host;
                                    } else {
                                        data = groupId + "\b" + name + "\b" + "rtsp" + "://" + id + ":" + passwd + "@" + host;
                                    }

                                    app.CatsEyeControl(GROUP_RTSP_ADD, data);
                                }))
                                .show();
                    }else {
                        // When the first dialog already supplied credentials, they go into the URL
                        // as user:password@host, and no second dialog opens.
                        String data = groupId + "\b" + name + "\b" + "rtsp" + "://" + user + ":" + password + "@" + host;
                        app.CatsEyeControl(GROUP_RTSP_ADD, data);
                    }
                });
                collapseActionsMenu();
                rtspAddDialog.show();
            });
        });

        // The payload is groupId, user id and message joined by "\b". The result arrives in
        // onInviteRequest.
        inviteButton.setOnClickListener( view -> {
            inviteDialog = new InviteMemberDialog(getContext());
            inviteDialog.setListener((String userId, String message) -> {
                app.CatsEyeControl(GROUP_INVITE_REQUEST, groupId+"\b"+userId+"\b"+message);
            });
            inviteDialog.show();
        });

        // After registration, a long press on either grid calls onCreateContextMenu with that grid
        // as the view.
        registerForContextMenu(cameraGrid);
        registerForContextMenu(sensorGrid);

        return rootView;
    }

    /**
     * Builds the long-press menu for the grid that was pressed, using the position the touch
     * listener recorded. Item ids are read by onContextItemSelected: 0 and 1 modify and delete a
     * camera, 2 and 3 a sensor, 4 sets the delegate camera, -1 marks the notice and submenu
     * entries, and 10 to 80 set column counts. The column submenu is added for every role.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.getId() == cameraGrid.getId()) {

            // CameraAdapter.getItem returns null for a position outside the list, for example
            // after the list shrank. In that case no menu entries are added.
            CameraItem camera = (CameraItem) cameraAdapter.getItem(lastCameraPosition);

            if(camera == null){
                return;
            }

            // NORMAL members see only a no-permission entry with id -1, which
            // onContextItemSelected ignores. MANAGER and MASTER get modify and delete, plus
            // set-delegate when this camera is not already the delegate.
            switch(role){
                case NORMAL:
                    menu.setHeaderIcon(android.R.drawable.btn_star);
                    menu.setHeaderTitle(camera.nick + "(" + camera.cameraId + ")");
                    menu.add(0, -1, 0, getString(R.string.notice_no_permission));
                    break;
                case MANAGER:
                case MASTER:
                    String headerTitle;

                    //RTSP타입일 경우는 포트를 표시하지 않는다.
                    String cameraType = camera.cameraId.split("-")[0];
                    if ("RTSP".equals(cameraType)) {
                        headerTitle = camera.nick + "(" + camera.cameraId + "," + camera.extIp + ")";
                    } else {
                        headerTitle = camera.nick + "(" + camera.cameraId + "," + camera.extIp + ":" + camera.port + ")";
                    }

                    menu.setHeaderTitle(headerTitle);
                    menu.setHeaderIcon(android.R.drawable.btn_star);

                    menu.add(0, 0, 0, getString(R.string.context_menu_modify_iot));
                    menu.add(0, 1, 0, getString(R.string.context_menu_delete_iot));

                    if (!camera.cameraId.equals(delegateCamera)) {
                        menu.add(0, 4, 0, R.string.context_menu_set_delegate_camera);
                    }
                    break;
                default:
                    break;
            }

            // Each id is ten times the column count it sets, so onContextItemSelected divides by
            // 10: id 20 gives 2 columns.
            SubMenu subMenu = menu.addSubMenu(0, -1, 0, getString(R.string.context_menu_align_camera));
            subMenu.add(0, 10, 0, "1");
            subMenu.add(0, 20, 0, "2");
            subMenu.add(0, 30, 0, "3");
        } else if (view.getId() == sensorGrid.getId()) {
            // Same flow for the sensor grid, with ids 2 and 3 for modify and delete and ids 40 to
            // 80 for four to eight columns. There is no set-delegate entry here.
            SensorItem sensor = (SensorItem) sensorAdapter.getItem(lastSensorPosition);

            if(sensor == null){
                return;
            }

            switch(role){
                case NORMAL:
                    menu.setHeaderIcon(android.R.drawable.btn_star);
                    menu.setHeaderTitle(sensor.sensorName + "(" + sensor.sensorId + ")");
                    menu.add(0, -1, 0, getString(R.string.notice_no_permission));
                    break;
                case MANAGER:
                case MASTER:
                    menu.setHeaderIcon(android.R.drawable.btn_star);
                    menu.setHeaderTitle(sensor.sensorName + "(" + sensor.sensorId + ")");

                    menu.add(0, 2, 0, getString(R.string.context_menu_modify_iot));
                    menu.add(0, 3, 0, getString(R.string.context_menu_delete_iot));
                    break;
                default:
                    break;
            }

            SubMenu subMenu = menu.addSubMenu(0, -1, 0, getString(R.string.context_menu_align_sensor));
            subMenu.add(0, 40, 0, "4");
            subMenu.add(0, 50, 0, "5");
            subMenu.add(0, 60, 0, "6");
            subMenu.add(0, 70, 0, "7");
            subMenu.add(0, 80, 0, "8");
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    /**
     * Dispatches on the ids set in onCreateContextMenu. Each item action looks up its target again
     * from lastCameraPosition or lastSensorPosition, and sends nothing until its dialog is
     * confirmed. It leaves the list untouched; the matching reply callback changes it on SUCCESS.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 10:
            case 20:
            case 30:
                // Integer division turns 10, 20 and 30 into 1, 2 and 3 columns. Only the camera
                // grid changes.
                cameraGrid.setNumColumns(item.getItemId() / 10);
                break;
            case 40:
            case 50:
            case 60:
            case 70:
            case 80:
                // 40 to 80 give 4 to 8 sensor columns.
                sensorGrid.setNumColumns(item.getItemId() / 10);
                break;
            case 0: {
                //camera modify
                collapseActionsMenu();

                CameraItem camera = (CameraItem) cameraAdapter.getItem(lastCameraPosition);
                boolean isRTSP = "RTSP".equals(camera.cameraId.split("-")[0]);
                // RTSP cameras get the RTSP modify request and the others get the camera one. The
                // code is kept as an int and turned back into a request type with fromCode inside
                // the listener.
                int requestCode = isRTSP ? ClientRequestType.GROUP_RTSP_MODIFY.getCode(): ClientRequestType.CAM_MODIFY.getCode();

                cameraNameDialog = new ModifyCameraDialog(getActivity());
                cameraNameDialog.setListener((String newName)->{
                    // An unchanged name sends nothing. Otherwise the payload is groupId, cameraId
                    // and the new name, and onCamModified or onRtspModified renames the entry when
                    // SUCCESS comes back.
                    if(newName.equals(camera.nick)) {
                        return;
                    }

                    app.CatsEyeControl(ClientRequestType.fromCode(requestCode), groupId + "\b" + camera.cameraId + "\b" + newName);
                });
                cameraNameDialog.show();
            }
                break;
            case 1: {
                //camera delete
                collapseActionsMenu();

                CameraItem camera = (CameraItem) cameraAdapter.getItem(lastCameraPosition);

                boolean isRTSP = "RTSP".equals(camera.cameraId.split("-")[0]);
                // Delete chooses GROUP_RTSP_DEL or CAM_DEL by the same prefix test. onCamDeleted
                // or onRtspDeleted removes the entry once the reply reports SUCCESS.
                int requestCode = isRTSP ? ClientRequestType.GROUP_RTSP_DEL.getCode() : ClientRequestType.CAM_DEL.getCode();

                confirmDialog = new AlertTwoButtonDialog(getActivity(), getString(R.string.label_alert_cancel));
                confirmDialog.setConfirmListener(new AlertTwoButtonDialog.ConfirmListener() {
                    @Override
                    public void onAction() {
                        app.CatsEyeControl(ClientRequestType.fromCode(requestCode), groupId + "\b" + camera.cameraId);
                    }
                });
                confirmDialog.show();
            }
                break;
            case 2: {
                //sensor modify
                collapseActionsMenu();

                SensorItem sensorItem = (SensorItem) sensorAdapter.getItem(lastSensorPosition);
                sensorNameDialog = new ModifyCameraDialog2(getActivity());
                sensorNameDialog.setOnNameConfirmListener((String newName)->{
                    // An unchanged sensor name sends nothing. onBleModified applies the new name
                    // from the reply.
                    if(newName.equals(sensorItem.sensorName)) {
                        return;
                    }

                    app.CatsEyeControl(BLE_MODIFY, groupId+"\b"+sensorItem.sensorId+"\b"+newName);
                });
                sensorNameDialog.show();
            }
                break;
            case 3: {
                //sensor delete
                collapseActionsMenu();

                SensorItem sensorItem = (SensorItem) sensorAdapter.getItem(lastSensorPosition);
                confirmDialog = new AlertTwoButtonDialog(getActivity(),getString(R.string.context_menu_delete_iot));
                // The payload is groupId and sensorId. onBleDeleted removes the sensor on SUCCESS.
                confirmDialog.setConfirmListener(() -> {
                    app.CatsEyeControl(BLE_DEL, groupId+"\b"+sensorItem.sensorId);
                });
                confirmDialog.show();
            }
                break;
            case 4: {
                //set delegate camera
                collapseActionsMenu();

                CameraItem camera = (CameraItem) cameraAdapter.getItem(lastCameraPosition);

                confirmDialog = new AlertTwoButtonDialog(getActivity(), getString(R.string.context_menu_set_delegate_camera));
                confirmDialog.setConfirmListener(() -> {
                    // The local delegateCamera changes only when the answer arrives in onMainCamSet.
                    app.CatsEyeControl(GROUP_SET_MAINCAM, groupId+"\b"+camera.cameraId);
                });
                confirmDialog.show();
            }
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The group detail is requested only while logged in; if login completes later,
     * onLoginSucceeded sends the same request. The id is formatted as a decimal with the app's
     * locale. The receiver listens on the local broadcast manager for the
     * "kr.co.dalritec.catseyemanager.ordinary" action.
     */
    @Override
    public void onResume(){
        super.onResume();

        if (app.isLoggedIn()) {
            app.CatsEyeControl(GROUP_DETAIL_INFO, String.format(app.getLocale(), "%d", groupId));
        }

        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(groupReceiver,
                        new IntentFilter("kr.co.dalritec.catseyemanager.ordinary"));
    }

    /**
     * Unregisters the receiver registered in onResume, so each resume and pause pair registers and
     * unregisters it once.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(groupReceiver);
    }

    /**
     * Inflates the group action items with the activity's menu inflater rather than the one passed
     * in, and passes that same inflater on to super.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuInflater groupMenuInflater = getActivity().getMenuInflater();
        groupMenuInflater.inflate(R.menu.action_item_group_activity, menu);
        super.onCreateOptionsMenu(menu, groupMenuInflater);
    }

    /**
     * Home finishes the activity. The member list button opens GroupMemberListActivity with the
     * group id under the key "groupIndex".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.btnGroupMemberList:

                collapseActionsMenu();

                Intent i = new Intent(getActivity(), GroupMemberListActivity.class);
                i.putExtra("groupIndex", groupId);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the QR scan started from the add dialog. The scanned text must split on "," into two
     * parts, serial and auth code, and the serial then follows the same ICAM and IBLE rules as
     * typed input. For example, "ICAM-0001,AB12" sends CAM_ADD with payload groupId, "ICAM-0001"
     * and "AB12". Text that does not give two parts shows the invalid-QR snackbar. A serial that
     * does not split on "-" into two parts sends nothing and shows nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            String contents = scanResult.getContents();

            String[] snAndAuth = contents.split(",");

            if (snAndAuth.length == 2) {
                String[] serialList = snAndAuth[0].split("-");

                if (serialList.length == 2) {
                    if ("ICAM".equals(serialList[0])) {
                        app.CatsEyeControl(CAM_ADD, groupId + "\b" + snAndAuth[0] + "\b" + snAndAuth[1]);
                    } else if ("IBLE".equals(serialList[0])) {
                        app.CatsEyeControl(BLE_ADD, groupId + "\b" + snAndAuth[0] + "\b" + snAndAuth[1]);
                    } else {
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.snackbar_msg_invalid_qrcode, Snackbar.LENGTH_LONG);
                    }
                }
            } else {
                SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                        , R.string.snackbar_msg_invalid_qrcode, Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * Brings both lists in line with a full group snapshot by mark and sweep. Every entry is first
     * unmarked, each RTSP camera, camera and device in roomInfo is upserted (which marks it), and
     * entries still unmarked are removed. A null info or one for another group leaves everything
     * unchanged. delegateCamera and alarmEnabled are also replaced, and the next redraw shows
     * them.
     */
    private void applyGroupInfo(PacketParser.RoomInfo roomInfo){

        if (roomInfo == null) {
            return;
        }

        if (roomInfo.id != groupId) {
            return;
        }

        delegateCamera = roomInfo.mainCam;
        alarmEnabled = roomInfo.alarmOn;

        int i,s = roomInfo.rtspCameras.size();
        // Entries start unmarked here; the upserts below mark those this info still holds.
        for (i = 0; i < cameraAdapter.getCount(); i++) ((CameraItem) cameraAdapter.getItem(i)).updated = false;
        for (i = 0; i < sensorAdapter.getCount(); i++) ((SensorItem) sensorAdapter.getItem(i)).updated = false;

        // RTSP entries keep their stream URL in extIp and get no port, MAC or status. Their status
        // stays 0, so they never show as offline, and no JPEG is requested for them.
        for (i=0; i < s; i++) {
            PacketParser.ChildItem childItem = roomInfo.rtspCameras.get(i);

            CameraItem cam = new CameraItem();
            cam.cameraId = childItem.cameraId;
            cam.nick = childItem.nick;
            cam.extIp = childItem.url;

            // upsertCamera keeps the snapshot of an existing entry with the same id, so a detail
            // refresh does not blank the tiles.
            cameraAdapter.upsertCamera(cam);
        }

        s = roomInfo.cameras.size();

        for (i = 0; i < s; i++) {

            PacketParser.SensorDetail sensorDetail = roomInfo.cameras.get(i);
            CameraItem cam = new CameraItem();
            cam.cameraId = sensorDetail.cameraId;
            cam.nick = sensorDetail.nick;
            cam.intIp = sensorDetail.intIp;
            cam.extIp = sensorDetail.extIp;
            cam.mac = sensorDetail.mac;
            cam.port = sensorDetail.port;
            cam.statusCode = sensorDetail.status;
            cameraAdapter.upsertCamera(cam);

            String cameraId = sensorDetail.cameraId;
            // Each listed camera asks for a fresh JPEG. The bytes come back through onJpegSet,
            // matched by this id.
            app.CatsEyeControl(ETC_GET_CAM_JPEG, cameraId);
        }

        // 이번 정보에 없는 항목은 목록에서 제거한다.
        for(i = cameraAdapter.getCount()-1;i >= 0;i--){
            // Walking from the end keeps the indexes not yet visited valid after a removal. With
            // [A unmarked, B, C unmarked], the loop removes C at 2, keeps B at 1 and removes A at
            // 0.
            CameraItem cam = (CameraItem) cameraAdapter.getItem(i);
            if(!cam.updated){
                cameraAdapter.removeCamera(cam.cameraId);
            }
        }

        // onGroupDetailInfo runs this on the UI thread, so each list and its notify change
        // together.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraAdapter.notifyDataSetChanged();
            }
        });

        // Devices are upserted the same way. An upsert replaces the whole SensorItem, and this
        // info carries no flag, so sensorFlag returns to 0 for every listed device.
        s = roomInfo.devices.size();

        for (i = 0; i < s; i++) {
            PacketParser.DeviceDetail deviceDetail = roomInfo.devices.get(i);
            SensorItem sensor = new SensorItem();
            sensor.sensorId = deviceDetail.sensorId;
            sensor.sensorName = deviceDetail.sensorName;
            sensor.sensorType = deviceDetail.kind;
            sensor.sensorState = deviceDetail.state;
            sensor.sensorExtra = deviceDetail.extra;
            sensorAdapter.upsertSensor(sensor);
        }

        // Sensors not listed in this info are swept out the same way as cameras, from the end of
        // the list.
        for(i = sensorAdapter.getCount()-1;i >= 0;i--){
            SensorItem sensorItem = (SensorItem) sensorAdapter.getItem(i);
            if(!sensorItem.updated){
                sensorAdapter.removeSensor(sensorItem.sensorId);
            }
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sensorAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onGroupDetailInfo(final PacketParser.RoomInfo roomInfo) {

        if(app.isLoggedIn() && roomInfo == null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MessageDialog(getActivity(), "이 그룹에서 강퇴되었습니다.")
                            .setListener(new MessageDialog.OkListener() {
                                @Override
                                public void onOk() {
                                    getActivity().finish();
                                }
                            })
                            .show();
                }
            });
        }

        // A room info that lands after the fragment is detached is dropped.
        getActivity().runOnUiThread(() -> {
            if (isAdded()) {
                applyGroupInfo(roomInfo);
            }
        });
    }

    /**
     * Stores the bytes on the first camera whose id matches and rebuilds the grid. getView decodes
     * them, and falls back to black when decoding fails. An attachment for a camera not in the
     * list is dropped. Clearing needsRefresh here cancels the detach and reattach that a camera
     * tap scheduled.
     */
    @Override
    public void onJpegSet(final PacketParser.Attachment attachment) {
        int i, s = cameraAdapter.getCount();

        for (i = 0; i < s; i++) {
            CameraItem cam = (CameraItem) cameraAdapter.getItem(i);
            if (cam.cameraId.equals(attachment.cameraId)) {
                cam.snapshot = attachment.data;
                needsRefresh = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraAdapter.notifyDataSetChanged();
                        cameraGrid.setAdapter(cameraAdapter);
                    }

                });
                break;
            }
        }
    }


    /**
     * The actions menu is collapsed for every reply, including replies for other groups. On
     * SUCCESS the camera is not added from this reply: GROUP_CAM_INFO is requested, and
     * onGroupCamInfo inserts the camera and asks for its JPEG. Every other result chooses a
     * snackbar text.
     */
    @Override
    public void onCamAdded(final PacketParser.RoleItem reply) {
        assert(reply != null);


        getActivity().runOnUiThread(this::collapseActionsMenu);

        if (reply.id != groupId) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (reply.result) {
                    case SUCCESS:
                        app.CatsEyeControl(GROUP_CAM_INFO, groupId+"\b"+reply.cameraId);
                        break;
                    case NO_LOGIN:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_network_connection, Snackbar.LENGTH_LONG);
                        break;
                    case NO_GROUP:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_group_not_exist, Snackbar.LENGTH_LONG);
                        break;
                    case NO_PERM:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_add_camera_no_permission, Snackbar.LENGTH_LONG);
                        break;
                    case INVALID_SERIAL_AUTH:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_serial_authcode, Snackbar.LENGTH_LONG);
                        break;
                    case NO_OWNER:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_not_your_camera, Snackbar.LENGTH_LONG);
                        break;
                    case ALREADY_EXIST:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    case LIMIT_REGIST_COUNT:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_exceed_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    default:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.snackbar_msg_failed_to_add_camera, Snackbar.LENGTH_LONG);
                        break;
                }
            }
        });
    }

    /**
     * On SUCCESS the camera entry is built from the reply: URL in extIp, no MAC or internal
     * address, port 0 and status 0. It shows as online, and the tile stays black unless an entry
     * with that id already had a snapshot, which upsertCamera carries over.
     */
    @Override
    public void onRtspAdded(final PacketParser.ContactCard reply) {
        assert(reply != null);

        getActivity().runOnUiThread(this::collapseActionsMenu);

        if (reply == null || reply.id != groupId) {
            return;
        }

        kr.co.dalritec.catseyemanager.utils.Logger.logDebug("addRTSPData.mIoTCtrlResultCode : "+reply.result);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (reply.result) {
                    case SUCCESS:
                        CameraItem cameraItem = new CameraItem();
                        cameraItem.cameraId = reply.cameraId;
                        cameraItem.nick = reply.nick;
                        cameraItem.mac = null;
                        cameraItem.extIp = reply.url;
                        cameraItem.intIp = null;
                        cameraItem.port = 0;
                        cameraItem.statusCode = 0;

                        cameraAdapter.upsertCamera(cameraItem);
                        cameraAdapter.notifyDataSetChanged();
                        // Setting the same adapter again makes the grid rebuild all its cells, in
                        // addition to notifyDataSetChanged.
                        cameraGrid.setAdapter(cameraAdapter);

                        cameraAdapter.notifyDataSetChanged();
                        break;
                    case NO_LOGIN:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_network_connection, Snackbar.LENGTH_LONG);
                        break;
                    case NO_GROUP:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_group_not_exist, Snackbar.LENGTH_LONG);
                        break;
                    case NO_PERM:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_add_camera_no_permission, Snackbar.LENGTH_LONG);
                        break;
                    case INVALID_SERIAL_AUTH:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_serial_authcode, Snackbar.LENGTH_LONG);
                        break;
                    case NO_OWNER:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_not_your_camera, Snackbar.LENGTH_LONG);
                        break;
                    case ALREADY_EXIST:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    case LIMIT_REGIST_COUNT:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_exceed_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    default:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.snackbar_msg_failed_to_add_camera, Snackbar.LENGTH_LONG);
                        break;
                }
            }
        });
    }

    /**
     * On SUCCESS the first entry with the reply's cameraId is removed and the grid is rebuilt;
     * removeCamera ignores a null id. Every other result shows a snackbar chosen by result code.
     */
    @Override
    public void onCamDeleted(final PacketParser.NamedKind reply) {
        if (reply.id != groupId) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (reply.result) {
                    case SUCCESS:
                        cameraAdapter.removeCamera(reply.cameraId);
                        cameraAdapter.notifyDataSetChanged();
                        cameraGrid.setAdapter(cameraAdapter);
                        break;
                    case NO_LOGIN:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_network_connection, Snackbar.LENGTH_LONG);
                        break;
                    case NO_GROUP:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_group_not_exist, Snackbar.LENGTH_LONG);
                        break;
                    case NO_PERM:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_add_camera_no_permission, Snackbar.LENGTH_LONG);
                        break;
                    case INVALID_SERIAL_AUTH:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_serial_authcode, Snackbar.LENGTH_LONG);
                        break;
                    case NO_OWNER:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_not_your_camera, Snackbar.LENGTH_LONG);
                        break;
                    case ALREADY_EXIST:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    case LIMIT_REGIST_COUNT:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_exceed_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    default:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.snackbar_msg_failed_to_add_camera, Snackbar.LENGTH_LONG);
                        break;
                }
            }
        });
    }

    /**
     * Handled the same way as onCamDeleted, but for RTSP entries. Only the fallback text differs:
     * it uses the delete-failure message.
     */
    @Override
    public void onRtspDeleted(final PacketParser.GuestItem reply) {
        if (reply.id != groupId) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (reply.result) {
                    case SUCCESS:
                        cameraAdapter.removeCamera(reply.cameraId);
                        cameraAdapter.notifyDataSetChanged();
                        cameraGrid.setAdapter(cameraAdapter);
                        break;
                    case NO_LOGIN:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_network_connection, Snackbar.LENGTH_LONG);
                        break;
                    case NO_GROUP:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_group_not_exist, Snackbar.LENGTH_LONG);
                        break;
                    case NO_PERM:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_add_camera_no_permission, Snackbar.LENGTH_LONG);
                        break;
                    case INVALID_SERIAL_AUTH:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_serial_authcode, Snackbar.LENGTH_LONG);
                        break;
                    case NO_OWNER:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_not_your_camera, Snackbar.LENGTH_LONG);
                        break;
                    case ALREADY_EXIST:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    case LIMIT_REGIST_COUNT:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_exceed_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    default:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.snackbar_msg_failed_to_del_camera, Snackbar.LENGTH_LONG);
                        break;
                }
            }
        });
    }

    /**
     * On SUCCESS every entry with the cameraId takes the nick from the reply, not the name typed
     * in the dialog. Other results show snackbars chosen by result code.
     */
    @Override
    public void onCamModified(final PacketParser.GroupUser reply) {
        if (reply.id != groupId) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (reply.result) {
                    case SUCCESS:
                        cameraAdapter.renameCamera(reply.cameraId, reply.nick);
                        cameraAdapter.notifyDataSetChanged();
                        cameraGrid.setAdapter(cameraAdapter);
                        break;
                    case NO_LOGIN:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_network_connection, Snackbar.LENGTH_LONG);
                        break;
                    case NO_GROUP:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_group_not_exist, Snackbar.LENGTH_LONG);
                        break;
                    case NO_PERM:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_add_camera_no_permission, Snackbar.LENGTH_LONG);
                        break;
                    case INVALID_SERIAL_AUTH:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_serial_authcode, Snackbar.LENGTH_LONG);
                        break;
                    case NO_OWNER:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_not_your_camera, Snackbar.LENGTH_LONG);
                        break;
                    case ALREADY_EXIST:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    case LIMIT_REGIST_COUNT:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_exceed_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    default:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.snackbar_msg_failed_to_add_camera, Snackbar.LENGTH_LONG);
                        break;
                }
            }
        });
    }

    /**
     * On SUCCESS every camera with this id is renamed in place, the same as onCamModified.
     */
    @Override
    public void onRtspModified(final PacketParser.GroupInfo reply) {
        if (reply.id != groupId) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (reply.result) {
                    case SUCCESS:
                        cameraAdapter.renameCamera(reply.cameraId, reply.nick);
                        cameraAdapter.notifyDataSetChanged();
                        cameraGrid.setAdapter(cameraAdapter);
                        break;
                    case NO_LOGIN:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_network_connection, Snackbar.LENGTH_LONG);
                        break;
                    case NO_GROUP:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_group_not_exist, Snackbar.LENGTH_LONG);
                        break;
                    case NO_PERM:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_add_camera_no_permission, Snackbar.LENGTH_LONG);
                        break;
                    case INVALID_SERIAL_AUTH:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_serial_authcode, Snackbar.LENGTH_LONG);
                        break;
                    case NO_OWNER:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_not_your_camera, Snackbar.LENGTH_LONG);
                        break;
                    case ALREADY_EXIST:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    case LIMIT_REGIST_COUNT:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_exceed_enrolled_camera, Snackbar.LENGTH_LONG);
                        break;
                    default:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.snackbar_msg_failed_to_add_camera, Snackbar.LENGTH_LONG);
                        break;
                }
            }
        });
    }

    /**
     * As in onCamAdded, SUCCESS adds nothing by itself. It requests GROUP_BLE_INFO for the new
     * sensor, and onGroupBleInfo upserts the sensor. Failures use the sensor wording and pass the
     * application context to the snackbar helper.
     */
    @Override
    public void onBleAdded(final PacketParser.UserItem reply) {
        if (reply.id != groupId) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (reply.result) {
                    case SUCCESS:
                        app.CatsEyeControl(GROUP_BLE_INFO, groupId+"\b"+reply.sensorId);
                        break;
                    case NO_LOGIN:
                        SnackbarUtil.showResourceSnackbar(getActivity().getApplicationContext(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_network_connection, Snackbar.LENGTH_LONG);
                        break;
                    case NO_GROUP:
                        SnackbarUtil.showResourceSnackbar(getActivity().getApplicationContext(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_group_not_exist, Snackbar.LENGTH_LONG);
                        break;
                    case NO_PERM:
                        SnackbarUtil.showResourceSnackbar(getActivity().getApplicationContext(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_add_sensor_no_permission, Snackbar.LENGTH_LONG);
                        break;
                    case INVALID_SERIAL_AUTH:
                        SnackbarUtil.showResourceSnackbar(getActivity().getApplicationContext(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_serial_authcode, Snackbar.LENGTH_LONG);
                        break;
                    case NO_OWNER:
                        SnackbarUtil.showResourceSnackbar(getActivity().getApplicationContext(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_not_your_sensor, Snackbar.LENGTH_LONG);
                        break;
                    case ALREADY_EXIST:
                        SnackbarUtil.showResourceSnackbar(getActivity().getApplicationContext(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_enrolled_sensor, Snackbar.LENGTH_LONG);
                        break;
                    case LIMIT_REGIST_COUNT:
                        SnackbarUtil.showResourceSnackbar(getActivity().getApplicationContext(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_exceed_enrolled_sensor, Snackbar.LENGTH_LONG);
                        break;
                    default:
                        SnackbarUtil.showResourceSnackbar(getActivity().getApplicationContext(), getActivity().findViewById(android.R.id.content)
                                , R.string.snackbar_msg_failed_to_add_sensor, Snackbar.LENGTH_LONG);
                        break;
                }
            }
        });
    }

    /**
     * SUCCESS removes the first sensor with the reply's id and rebuilds the grid. Other results
     * show the sensor snackbars.
     */
    @Override
    public void onBleDeleted(final PacketParser.KindItem reply) {
        if (reply.id != groupId) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (reply.result) {
                    case SUCCESS:
                        sensorAdapter.removeSensor(reply.sensorId);
                        sensorAdapter.notifyDataSetChanged();
                        sensorGrid.setAdapter(sensorAdapter);
                        break;
                    case NO_LOGIN:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_network_connection, Snackbar.LENGTH_LONG);
                        break;
                    case NO_GROUP:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_group_not_exist, Snackbar.LENGTH_LONG);
                        break;
                    case NO_PERM:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_add_sensor_no_permission, Snackbar.LENGTH_LONG);
                        break;
                    case INVALID_SERIAL_AUTH:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_serial_authcode, Snackbar.LENGTH_LONG);
                        break;
                    case NO_OWNER:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_not_your_sensor, Snackbar.LENGTH_LONG);
                        break;
                    case ALREADY_EXIST:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_enrolled_sensor, Snackbar.LENGTH_LONG);
                        break;
                    case LIMIT_REGIST_COUNT:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_exceed_enrolled_sensor, Snackbar.LENGTH_LONG);
                        break;
                    default:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.snackbar_msg_failed_to_add_sensor, Snackbar.LENGTH_LONG);
                        break;
                }
            }
        });
    }

    /**
     * SUCCESS renames every sensor with the reply's id to the name carried in the reply.
     */
    @Override
    public void onBleModified(final PacketParser.ParamItem reply) {
        if (reply.id != groupId) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (reply.result) {
                    case SUCCESS:
                        sensorAdapter.renameSensor(reply.sensorId, reply.sensorName);
                        sensorAdapter.notifyDataSetChanged();
                        sensorGrid.setAdapter(sensorAdapter);
                        break;
                    case NO_LOGIN:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_network_connection, Snackbar.LENGTH_LONG);
                        break;
                    case NO_GROUP:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_group_not_exist, Snackbar.LENGTH_LONG);
                        break;
                    case NO_PERM:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_add_sensor_no_permission, Snackbar.LENGTH_LONG);
                        break;
                    case INVALID_SERIAL_AUTH:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_check_serial_authcode, Snackbar.LENGTH_LONG);
                        break;
                    case NO_OWNER:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_not_your_sensor, Snackbar.LENGTH_LONG);
                        break;
                    case ALREADY_EXIST:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_enrolled_sensor, Snackbar.LENGTH_LONG);
                        break;
                    case LIMIT_REGIST_COUNT:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.notice_exceed_enrolled_sensor, Snackbar.LENGTH_LONG);
                        break;
                    default:
                        SnackbarUtil.showResourceSnackbar(getActivity(), getActivity().findViewById(android.R.id.content)
                                , R.string.snackbar_msg_failed_to_add_sensor, Snackbar.LENGTH_LONG);
                        break;
                }
            }
        });
    }

    /**
     * Handles pushed group events. Only IoT messages are parsed, and only the BUTTON, KEYPAD,
     * DOOR, PIR and CAMERA kinds change anything: the sensor with the message's id takes the new
     * state. For DOOR and PIR, getView turns that state into the open or closed icon. Other
     * message types and kinds are ignored.
     */
    @Override
    public void onMessageEach(final PacketParser.ExtendedEvent extendedEvent) {
        if(extendedEvent == null){
            return;
        }

        if (extendedEvent.groupId != groupId) {
            return;
        }

        switch(MessageType.fromCode(extendedEvent.type)) {
            case IoT:
                final PacketParser.IotMessage iotMessage = PacketParser.parseIotMessage(getActivity(), extendedEvent.contents);

                switch(iotMessage.type){
                    case BUTTON:
                    case KEYPAD:
                    case DOOR:
                    case PIR:
                    case CAMERA:
                        // The state is written to the list before the redraw is posted. An id that
                        // is not in the list changes nothing.
                        sensorAdapter.setSensorState(iotMessage.sensorId, iotMessage.state);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sensorAdapter.notifyDataSetChanged();
                                sensorGrid.setAdapter(sensorAdapter);
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null item shows the failure snackbar for any group, since there is no id to check.
     * Otherwise delegateCamera takes the reply's camera id on the UI thread, a snackbar shows it,
     * and the redraw moves the "(*) " prefix to that camera.
     */
    @Override
    public void onMainCamSet(final PacketParser.TextItem textItem) {
        if (textItem == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnackbarUtil.showResourceSnackbar(getActivity(),
                            getActivity().findViewById(android.R.id.content), R.string.notice_set_delegate_camera_failed
                            , Snackbar.LENGTH_LONG);
                }
            });
            return;
        }

        if (textItem.id != groupId) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegateCamera = textItem.cameraId;
                String msg = getString(R.string.notice_set_delegate_camera_success)+" ("+delegateCamera+")";

                SnackbarUtil.showTextSnackbar(getActivity(), getActivity().findViewById(android.R.id.content), msg,
                        Snackbar.LENGTH_LONG);

                cameraAdapter.notifyDataSetChanged();
                cameraGrid.setAdapter(cameraAdapter);
            }

        });
    }

    /**
     * Answer to the GROUP_CAM_INFO request sent after a successful add. The entry is built from
     * the reply and upserted on the UI thread, then a JPEG is requested for it; onJpegSet fills
     * the tile when the bytes arrive.
     */
    @Override
    public void onGroupCamInfo(PacketParser.SensorDetail sensorDetail) {
        if(sensorDetail == null){
            return;
        }

        if(sensorDetail.id != groupId){
            return;
        }

        CameraItem camera = new CameraItem();
        camera.cameraId = sensorDetail.cameraId;
        camera.nick = sensorDetail.nick;
        camera.mac = sensorDetail.mac;
        camera.extIp = sensorDetail.extIp;
        camera.intIp = sensorDetail.intIp;
        camera.port = sensorDetail.port;
        camera.statusCode = sensorDetail.status;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraAdapter.upsertCamera(camera);
                cameraAdapter.notifyDataSetChanged();
                cameraGrid.setAdapter(cameraAdapter);

                app.CatsEyeControl(ETC_GET_CAM_JPEG, sensorDetail.cameraId);
            }
        });
    }

    /**
     * Answer to GROUP_BLE_INFO after a sensor add. Unlike applyGroupInfo, it also copies the
     * device flag into sensorFlag. The upsert replaces any entry with the same id.
     */
    @Override
    public void onGroupBleInfo(PacketParser.DeviceDetail deviceDetail) {
        if(deviceDetail == null){
            return;
        }

        if(deviceDetail.id != groupId){
            return;
        }

        SensorItem sensor = new SensorItem();
        sensor.sensorId = deviceDetail.sensorId;
        sensor.sensorName = deviceDetail.sensorName;
        sensor.sensorType = deviceDetail.kind;
        sensor.sensorState = deviceDetail.state;
        sensor.sensorExtra = deviceDetail.extra;
        sensor.sensorFlag = deviceDetail.flag;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sensorAdapter.upsertSensor(sensor);
                sensorAdapter.notifyDataSetChanged();
                sensorGrid.setAdapter(sensorAdapter);
            }
        });
    }

    /**
     * When this group's name changes, the action bar takes the new title and keeps its up arrow.
     * Nothing happens when the activity has no support action bar.
     */
    @Override
    public void onGroupModified(PacketParser.NamedItem namedItem) {
        if(namedItem == null){
            return;
        }

        if(groupId == namedItem.id){
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) getActivity().runOnUiThread(() -> {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(namedItem.text);
            });
        }
    }

    /**
     * Only a permission change for this group and the logged-in user counts. Changes for other
     * members or other groups are dropped.
     */
    @Override
    public void onMemberPermission(PacketParser.TypedItem typedItem) {
        if(typedItem == null){
            return;
        }

        if(typedItem.id != groupId || typedItem.userId != prefs.getUserId()){
            return;
        }

        // The role is kept in memory for the context menu and stored per group, so the next
        // onCreateView reads it from prefs.
        role = typedItem.level;
        prefs.setMemberPermission(typedItem.id, role);
    }

    /**
     * A null item shows the failure snackbar. Otherwise alarmEnabled takes the reply's flag only
     * when the sensor list holds a READERBOX, and one redraw is posted for each READERBOX found.
     * With no READERBOX in the list, the flag stays as it was until the next applyGroupInfo.
     */
    @Override
    public void onGroupAlarmSet(final PacketParser.ToggleItem toggleItem) {
        if (toggleItem == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnackbarUtil.showResourceSnackbar(getActivity(),
                            getActivity().findViewById(android.R.id.content), R.string.snackbar_set_outgo_mode_failed
                            , Snackbar.LENGTH_LONG);
                }
            });
            return;
        }

        if (groupId != toggleItem.id) {
            return;
        }

        int i, cnt = sensorAdapter.getCount();

        for (i = 0; i < cnt; i++) {
            SensorItem sensorItem = (SensorItem) sensorAdapter.getItem(i);

            if (sensorItem.sensorType.getCode() == DeviceType.READERBOX.getCode()) {
                alarmEnabled = toggleItem.flag;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sensorAdapter.notifyDataSetChanged();
                        sensorGrid.setAdapter(sensorAdapter);
                    }
                });
            }
        }
    }

    /**
     * Reply to a SOCKET or GASLOCK tap. findSensor returns null for a null or unknown id, and then
     * nothing changes. Otherwise the live entry takes the reported state and the grid is redrawn.
     */
    @Override
    public void onGroupBleSet(PacketParser.PeripheralInfo peripheralInfo) {
        if(peripheralInfo == null){
            return;
        }

        if(peripheralInfo.id != groupId){
            return;
        }

        SensorItem sensorItem = sensorAdapter.findSensor(peripheralInfo.sensorId);

        if (sensorItem != null) {
            sensorItem.sensorState = peripheralInfo.state;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sensorAdapter.notifyDataSetChanged();
                    sensorGrid.setAdapter(sensorAdapter);
                }
            });
        }
    }

    /**
     * After a login the group detail is requested again, the same request onResume sends when
     * already logged in, so applyGroupInfo runs once the session exists.
     */
    @Override
    public void onLoginSucceeded(PacketParser.Config config) {
        app.CatsEyeControl(GROUP_DETAIL_INFO, String.format(app.getLocale(), "%d", groupId));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser){
            return;
        }
    }

    /**
     * One camera tile. For RTSP entries extIp holds the full stream URL and port stays 0. snapshot
     * holds image bytes from onJpegSet, a statusCode of 0xf0 or more shows the tile as offline,
     * and updated is the mark used by applyGroupInfo's sweep.
     */
    public class CameraItem {
        public String cameraId, nick, mac, extIp, intIp;
        public byte[] snapshot;
        public int port, statusCode;
        public boolean updated;
    }

    /**
     * Cached views of one recycled cell. position is rewritten on every getView, so the touch
     * listener reads the position the cell currently shows.
     */
    public class CameraViewHolder {
        ImageView statusImage;
        TextView nickText;
        int position;
    }

    /**
     * Set in onCreateView and attached by CameraAdapter.getView to each newly inflated cell.
     */
    View.OnTouchListener cameraTouchListener;

    /**
     * Backs the camera grid with a list keyed by cameraId. The callbacks change the list through
     * upsertCamera, renameCamera and removeCamera and then call notifyDataSetChanged themselves;
     * none of these methods notify.
     */
    public class CameraAdapter extends BaseAdapter {
        /**
         * The inflater is taken from the activity when the adapter is built, so the adapter must
         * be created while the fragment is attached, as onCreateView does.
         */
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private ArrayList<CameraItem> cameras = new ArrayList<CameraItem>();

        @Override
        public int getCount() {
            return cameras.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null instead of throwing for a position outside the list.
            // onCreateContextMenu checks for that null when lastCameraPosition no longer fits the
            // list.
            try {
                return cameras.get(position);
            } catch (IndexOutOfBoundsException exception) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the cell's holder when convertView is given; otherwise it inflates a cell, caches
         * its views and attaches the touch listener once. The background is the decoded snapshot,
         * or black when there is none or it does not decode. The delegate camera's name gets "(*)
         * " in front, and a status of 0xf0 or more shows the name in red with "(Offline)".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CameraViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_camera_status_scale, parent, false);
                viewHolder = new CameraViewHolder();
                viewHolder.statusImage = (ImageView) convertView.findViewById(R.id.ivCameraStatus);
                viewHolder.nickText = (TextView) convertView.findViewById(R.id.tvCameraNick);
                convertView.setTag(viewHolder);
                convertView.setOnTouchListener(cameraTouchListener);
            } else {
                viewHolder = (CameraViewHolder) convertView.getTag();
            }

            viewHolder.position = position;

            if (position >= cameras.size()) {
                viewHolder.statusImage.setBackgroundResource(R.drawable.btn_grid_camera_add);
                viewHolder.nickText.setText(null);
            } else {
                CameraItem camera = cameras.get(position);

                if (camera.snapshot != null) {
                    Bitmap bm = BitmapFactory.decodeByteArray(camera.snapshot, 0, camera.snapshot.length);

                    if (bm != null) {
                        viewHolder.statusImage.setBackground(new BitmapDrawable(getResources(), bm));
                    } else {
                        viewHolder.statusImage.setBackgroundColor(Color.BLACK);
                    }
                } else {
                    viewHolder.statusImage.setBackgroundColor(Color.BLACK);
                }

                String prefix = "";
                if (camera.cameraId.equals(delegateCamera)) {
                    prefix = "(*) ";
                }
                if (camera.statusCode >= 0xf0) {
                    viewHolder.nickText.setTextColor(Color.RED);
                    viewHolder.nickText.setText(prefix + camera.nick + "(" + "Offline" + ")");
                } else {
                    viewHolder.nickText.setTextColor(Color.WHITE);
                    viewHolder.nickText.setText(prefix + camera.nick);
                }
            }
            return convertView;
        }

        /**
         * Marks the item updated, then replaces the entry with the same cameraId or appends it. On
         * a replace the old snapshot is carried over: if entry A already has an image, upserting A
         * with a new nick shows the new nick over the same image until onJpegSet brings a new one.
         */
        public void upsertCamera(CameraItem camera) {
            camera.updated = true;

            int i, s = cameras.size();
            for (i = 0; i < s; i++) {
                CameraItem existing = cameras.get(i);

                if (existing.cameraId.equals(camera.cameraId)) {
                    camera.snapshot = existing.snapshot;
                    cameras.set(i, camera);
                    return;
                }
            }
            cameras.add(camera);
        }

        /**
         * Renames every entry with the id, not only the first. An unknown id changes nothing.
         */
        public void renameCamera(String cameraId, String cameraName) {
            int i, s = cameras.size();

            for (i = 0; i < s; i++) {
                if (cameras.get(i).cameraId.equals(cameraId)) {
                    cameras.get(i).nick = cameraName;
                }
            }
        }

        /**
         * Removes only the first match and stops, so the loop never reads past the size taken
         * before the removal. A null id returns at once.
         */
        public void removeCamera(String cameraId) {
            if (cameraId == null) return;

            int i, s = cameras.size();

            for (i = 0; i < s; i++) {
                if (cameras.get(i).cameraId.equals(cameraId)) {
                    cameras.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * One sensor tile. sensorState is the raw state that the icons compare with 0, sensorFlag is
     * set only by onGroupBleInfo, and updated is the sweep mark.
     */
    public class SensorItem {
        public String sensorId, sensorName;
        public DeviceType sensorType;
        public int sensorState, sensorExtra, sensorFlag;
        public boolean updated;
    }

    /**
     * Cached views of one recycled sensor cell; position is rewritten on every bind for the touch
     * listener.
     */
    public class SensorViewHolder {
        ImageView statusImage;
        TextView nameText;
        int position;
    }

    /**
     * Set in onCreateView and attached by SensorAdapter.getView to each newly inflated cell.
     */
    View.OnTouchListener sensorTouchListener;

    /**
     * Backs the sensor grid with a list keyed by sensorId, in the same way as CameraAdapter;
     * callers notify after each change. Its getItem passes the list's IndexOutOfBoundsException
     * through instead of returning null.
     */
    public class SensorAdapter extends BaseAdapter {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private ArrayList<SensorItem> sensors = new ArrayList<SensorItem>();

        @Override
        public int getCount() {
            return sensors.size();
        }

        @Override
        public Object getItem(int position) {
            return sensors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Icons follow the type. SOCKET, DOOR, PIR and GASLOCK show the closed image for state 0
         * and the open one for any other state. READERBOX follows alarmEnabled instead of its own
         * state, and other types get no image set here.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SensorViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_sensor_status_scale, parent, false);
                viewHolder = new SensorViewHolder();
                viewHolder.statusImage = (ImageView) convertView.findViewById(R.id.ivSensorStatus);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.tvSensorNickName);
                convertView.setTag(viewHolder);
                convertView.setOnTouchListener(sensorTouchListener);
            } else {
                viewHolder = (SensorViewHolder) convertView.getTag();
            }
            viewHolder.position = position;

            SensorItem sensor = sensors.get(position);

            switch (sensor.sensorType) {
                case SOCKET:
                    if (sensor.sensorState == 0) {
                        viewHolder.statusImage.setImageResource(R.drawable.sensor_socket_close);
                    } else {
                        viewHolder.statusImage.setImageResource(R.drawable.sensor_socket_open);
                    }
                    break;
                case READERBOX:
                    if(alarmEnabled) {
                        viewHolder.statusImage.setImageResource(R.drawable.sensor_alert_enable);
                    }else {
                        viewHolder.statusImage.setImageResource(R.drawable.sensor_alert_disable);
                    }
                    break;
                case DOOR:
                    if (sensor.sensorState == 0) {
                        viewHolder.statusImage.setImageResource(R.drawable.sensor_door_close);
                    } else {
                        viewHolder.statusImage.setImageResource(R.drawable.sensor_door_open);
                    }
                    break;
                case PIR:
                    if (sensor.sensorState == 0) {
                        viewHolder.statusImage.setImageResource(R.drawable.sensor_pir_close);
                    } else {
                        viewHolder.statusImage.setImageResource(R.drawable.sensor_pir_open);
                    }
                    break;
                case GASLOCK:
                    if (sensor.sensorState == 0) {
                        viewHolder.statusImage.setImageResource(R.drawable.sensor_gaslock_close);
                    } else {
                        viewHolder.statusImage.setImageResource(R.drawable.sensor_gas_lock_open);
                    }
                    break;
                default:
                    break;
            }
            viewHolder.nameText.setText(sensor.sensorName);
            //기본색깔
            viewHolder.nameText.setTextColor(Color.argb(180,44,44,44));
            return convertView;
        }

        /**
         * Marks the item updated and replaces the entry with the same sensorId, or appends it.
         * Unlike upsertCamera, nothing is carried over from the old entry.
         */
        public void upsertSensor(SensorItem sensor) {
            sensor.updated = true;
            int i, s = sensors.size();

            for (i = 0; i < s; i++) {
                if (sensors.get(i).sensorId.equals(sensor.sensorId)) {
                    sensors.set(i, sensor);
                    return;
                }
            }

            sensors.add(sensor);
        }

        /**
         * Renames every sensor with the id; an unknown id changes nothing.
         */
        public void renameSensor(String sensorId, String sensorName) {
            int i, s = sensors.size();

            for (i = 0; i < s; i++) {
                if (sensors.get(i).sensorId.equals(sensorId)) {
                    sensors.get(i).sensorName = sensorName;
                }
            }
        }

        /**
         * Sets the state on every sensor with the id; the caller redraws afterwards.
         */
        public void setSensorState(String sensorId, int state) {
            int i, s = sensors.size();

            for (i = 0; i < s; i++) {
                if (sensors.get(i).sensorId.equals(sensorId)) {
                    sensors.get(i).sensorState = state;
                }
            }
        }

        /**
         * Removes only the first match and stops. A null id returns at once.
         */
        public void removeSensor(String sensorId) {
            if (sensorId == null) return;

            int i, s = sensors.size();

            for (i = 0; i < s; i++) {
                if (sensors.get(i).sensorId.equals(sensorId)) {
                    sensors.remove(i);
                    break;
                }
            }
        }

        /**
         * Returns the live entry, so a caller can change its fields in place, as onGroupBleSet
         * does. Returns null for a null or unknown id.
         */
        public SensorItem findSensor(String sensorId) {
            if (sensorId == null) {
                return null;
            }

            int i, s = sensors.size();

            for (i = 0; i < s; i++) {
                SensorItem sensor = sensors.get(i);
                if (sensor.sensorId.equals(sensorId)) {
                    return sensor;
                }
            }

            return null;
        }
    }

    // 프래그먼트를 떼었다 다시 붙여 화면을 갱신한다.
    private void refreshFragment() {
        // Runs only when needsRefresh is set, and clears the flag right after the commit, so each
        // set flag causes one detach and reattach. The transaction runs after this method returns.
        // Reattaching runs onCreateView again, which creates new, empty adapters.
        if (needsRefresh) {
            getFragmentManager()
                    .beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commit();
            needsRefresh = false;
        }
    }

    /**
     * Closes the floating action menu. Many handlers call it first so the menu does not stay open
     * over the grids.
     */
    private void collapseActionsMenu() {
        actionsMenu.collapse();
    }


    /**
     * Result of GROUP_INVITE_REQUEST. It carries no group id, so it is not filtered by group. Each
     * known result shows its text through showMessage, and an unknown result shows nothing.
     */
    @Override
    public void onInviteRequest(PacketParser.Wrapper wrapper) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (wrapper.result) {
                    case GROUP_INVITE_SUCCESSED:
                        showMessage(getActivity(), getString(R.string.notice_group_invite_successed));
                        break;
                    case GROUP_NOT_EXIST:
                        showMessage(getActivity(), getString(R.string.notice_group_not_exist));
                        break;
                    case GROUP_INVITE_NO_PERMISSION:
                        showMessage(getActivity(), getString(R.string.notice_no_permission));
                        break;
                    case USER_NOT_EXIST:
                        showMessage(getActivity(), getString(R.string.notice_id_not_exist));
                        break;
                    case USER_ALREADY_INVITED:
                        showMessage(getActivity(), getString(R.string.notice_user_already_invited));
                        break;
                    case USER_ALREADY_EXIST:
                        showMessage(getActivity(), getString(R.string.notice_user_already_in_group));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Reuses one MessageDialog: if it is open it is dismissed, given the new text and shown again,
     * so results never stack. The context is used only when the dialog is first created.
     */
    public void showMessage(Context context, String message) {
        if (messageDialog != null) {
            if (messageDialog.isShowing()) {
                messageDialog.dismiss();
            }

            messageDialog.setMessage(message);
            messageDialog.show();
        } else {
            messageDialog = new MessageDialog(context, message);
            messageDialog.show();
        }
    }
}
