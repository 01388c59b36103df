/*
 * Connects the Java side of the app to a native networking library and relays what it reports to
 * the UI. The native code calls three static entry points, one each for server events, camera
 * viewer events and standalone RTSP events. Each forwards to an instance dispatcher that turns the
 * event code into an enum, decodes payloads, updates cached data and the attach, connect and login
 * flags, and calls whichever listener is registered. Outgoing requests go through thin wrappers
 * over the native control calls, whose text payloads join fields with \b. A lifecycle callback
 * counts started activities to track foreground and background: it reattaches when needed,
 * detaches after five seconds in the background and runs a store version check whose result shows
 * update dialogs on the main thread. Preferences are reloaded into one shared NotificationSettings
 * object on every activity start and broadcast to the app's own package.
 */
package kr.co.dalritec.catseyemanager;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

import kr.co.dalritec.catseyemanager.adapter.DateHelper;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.dialog.MustVersionDialog;
import kr.co.dalritec.catseyemanager.dialog.VersionCheckDialog;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.BroadcastAction;
import kr.co.dalritec.catseyemanager.model.CameraCommand;
import kr.co.dalritec.catseyemanager.model.CameraEvent;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.model.PeerInfo;
import kr.co.dalritec.catseyemanager.model.ProviderHelper;
import kr.co.dalritec.catseyemanager.model.ServerEventType;
import kr.co.dalritec.catseyemanager.model.StreamMode;
import kr.co.dalritec.catseyemanager.utils.Logger;
import kr.co.dalritec.catseyemanager.utils.MarketVersionFetcher;
import kr.co.dalritec.catseyemanager.utils.NetworkUtil;
import kr.co.dalritec.catseyemanager.utils.NotificationSettings;
import kr.co.dalritec.catseyemanager.utils.PacketParser;

/**
 * The three connection flags are written only by CatsEyeCallbackFunction. Every CATSEYE_* call
 * uses the fixed session index mIndex, so there is a single server session per process.
 */
public class GlobalApplication extends Application {

	/**
	 * The instance is passed as cls_obj; catseye_native_callback casts an argument of the same
	 * name back to GlobalApplication before dispatching.
	 */
	private static native int CATSEYE_ATTACH(int index, String ip, int port, GlobalApplication cls_obj);

	private static native int CATSEYE_DETACH(int index);

	/**
	 * url_nchar is the payload length in chars. CatsEyeControl passes given_json.length(), or 0
	 * when the payload is null.
	 */
	private static native int CATSEYE_CONTROL(int index, int control_code, String url, int url_nchar);
	
	private static native int VIEWER_ATTACH(int index, String ip, int port, int port_idx, GlobalApplication cls_obj);
	
	private static native int VIEWER_DETACH(int index);
	
	private static native int VIEWER_CONTROL(int index, int control_code, String id, int id_nchar);
	/**
	 * Byte-array variant of VIEWER_CONTROL; ViewerControlRaw passes the array length as id_nchar
	 * and 0 for a null array.
	 */
	private static native int VIEWER_CONTROL_RAW(int index, int control_code, byte[] id, int id_nchar);
	
	private static native boolean RTSP_START(String url, GlobalApplication cls_obj);
	
	private static native void RTSP_STOP();
	
	/**
	 * Returns a raw int that ViewerChecker maps through StreamMode.fromValue to pick how
	 * ViewerAttach connects.
	 */
	private static native int VIEWER_CHECKER(String MAC, String uid, String uip, String ip, int port, int isMcTcp);

	static {
		// Loads the native library when the class initializes, before any native method here can
		// be called; calling them without it throws UnsatisfiedLinkError.
		System.loadLibrary("ijnvcorelib");
	}

	/**
	 * Entry point for server events. With a null cls_obj it does nothing, so the call in onCreate
	 * with all-null arguments has no effect.
	 */
	private static void catseye_native_callback(int message_nchar, int what, Object[] split, int split_len, Object cls_obj) {
		if (cls_obj != null) {
			((GlobalApplication) cls_obj).CatsEyeCallbackFunction(message_nchar, what, split, split_len);
		}
	}

	/**
	 * The first switch handles the connection, login, group list and group detail events, which
	 * carry UTF-8 text in split[0]. The second switch skips those same events and handles the
	 * rest, mostly by passing the whole split array to a PacketParser method. Several branches
	 * return early when decoding fails, so the listener is not called for that event.
	 */
	void CatsEyeCallbackFunction(int message_nchar, int what, Object[] split, int split_len) {
		ServerEventType eventType = ServerEventType.fromCode(what);
		String packet = null, version = null, ip = null;
		
		// Events without a case here, such as GROUP_ADD, pass through this switch with no effect
		// and are handled by the second switch.
		switch (eventType) {
			case ATTACH:
				packet = null;
				try {
					packet = new String((byte[])split[0], "UTF8");
					
					// The text sent with the attach event is cached as the local protocol version,
					// which is later appended to the login payload.
					mCachedData.setLocalProtocolVersion(packet);
				} catch (UnsupportedEncodingException error) {
					error.printStackTrace();
				}
				mIsAttached = true;
				if (mCatsEyeListener != null)
					mCatsEyeListener.onAttached();
				
				// START is sent right after attaching, with a null payload and therefore a length
				// of 0.
				CatsEyeControl(ClientRequestType.START, null);
				break;
				
			case DETACH:
				mIsAttached = false;
				mIsLoggedIn = false;
				if (mCatsEyeListener != null)
					mCatsEyeListener.onDetached();
				break;
				
			case CONNECTED:
				mIsConnected = true;
				// split[0] arrives as a boxed Integer; a value of 1 means the session was already
				// connected, and in that case login is not sent again.
				boolean isAlreadyConnected = ((Integer)split[0] == 1);
				if (!isAlreadyConnected) {
					String loginInfo = mCachedData.getLoginInfo();
					if(loginInfo != null) {
						String locale = getLanguage();
						String localVersion = mCachedData.getLocalProtocolVersion();
						
						// The login payload is the cached login info, a literal 1, the local
						// protocol version and the language code, joined by \b. For example, info
						// "abc", version "2" and language "ko" give "abc\b1\b2\bko".
						CatsEyeControl(
							ClientRequestType.LOGIN_WITH_IDPW,
							loginInfo+"\b1\b"+localVersion+"\b"+locale
						);
					}
				}
				try {
					// split[1] and split[2] are cached as the server protocol version and this
					// device's IP address. The catch does not return, so onConnected still fires
					// when decoding fails.
					version = new String((byte[])split[1], "UTF8");
					ip = new String((byte[])split[2], "UTF8");
					
					mCachedData.setServerProtocolVersion(version);
					Logger.logDebug("mServerProtocolVersion : "+version);
					mCachedData.setSelfIpAddress(ip);
					Logger.logDebug("selfIPAddress : "+ip);
				} catch (UnsupportedEncodingException error) {
					error.printStackTrace();
				}
				
				if (mCatsEyeListener != null)
					mCatsEyeListener.onConnected();
				break;
			
			case CONNECT_FAILED:
				mIsConnected = false;
				mIsLoggedIn = false;
				if (mCatsEyeListener != null)
					mCatsEyeListener.onConnectFailed();
				break;
			
			case DISCONNECTED:
				mIsConnected = false;
				mIsLoggedIn = false;
				if (mCatsEyeListener != null)
					mCatsEyeListener.onDisconnected();
				break;
			
			case LOGIN_SUCCEED:
				// The flag is set before decoding. If decoding fails, the method returns with
				// mIsLoggedIn still true and no listener call.
				mIsLoggedIn = true;
				try {
					packet = new String((byte[])split[0], "UTF8");
				} catch (UnsupportedEncodingException error) {
					error.printStackTrace();
					return;
				}
				PacketParser.Config config = PacketParser.parseConfig(packet);
				
				if (mCatsEyeListener != null)
					mCatsEyeListener.onLoginSucceeded(config);

				// This language code is the same value getLanguage() returns. The registration
				// payload is "1", language, registration id and device UUID joined by \b, and it
				// is sent only when a non-empty id is cached.
				String locale = getLocale().getLanguage();
				String registrationId = mCachedData.getRegistrationId();
				
				if (registrationId != null && !registrationId.equals("")) {
					CatsEyeControl(
						ClientRequestType.REGIST_RID,
						"1"+"\b"+locale+"\b"+registrationId+"\b"+getDeviceUUID()
					);
				}
				break;
			
			case LOGIN_FAILED:
				mIsLoggedIn = false;
				if (mCatsEyeListener != null)
					mCatsEyeListener.onLoginFailed();
				break;
				
			case LOGOUT:
				mIsLoggedIn = false;
				if (mCatsEyeListener != null)
					mCatsEyeListener.onLogout();
				break;
				
			case GROUP_LIST:
				try {
					packet = new String((byte[])split[0], "UTF8");
					// The raw packet is cached before parsing, so the cache is updated even if
					// parsing yields null.
					mCachedData.setGroupList(packet);
				} catch (UnsupportedEncodingException error) {
					error.printStackTrace();
					return;
				}
				ArrayList<PacketParser.MemberProfile> groupList = PacketParser.parseGroupList(this, packet);

				// The listener receives the list even when it is null; the null check afterwards
				// only stops the per-group message requests.
				if (mCatsEyeListener != null)
					mCatsEyeListener.onGroupList(groupList);
				if (groupList == null)
					return;

				// For each group, look up the newest stored message (limit 1). If none is stored,
				// request from the rear starting at message id 0. Otherwise, request from the front
				// using that message's id.
				int size = groupList.size();
				for (int i = 0; i < size; i++) {
					int groupIndex = groupList.get(i).groupId;
					HashMap<Integer, PacketParser.EventLog> messages = ProviderHelper.queryMessages(this, groupIndex, Long.MAX_VALUE, 1);
					if (messages.size() == 0) {
						requestMessageBundleFromRear(groupIndex, 0L);
					} else {
						long mid = messages.get(0).mid;
						requestMessageBundleFromFront(groupIndex, mid);
					}
				}

				break;

			case GROUP_DETAIL_INFO:
				try {
					packet = new String((byte[])split[0], "UTF8");
				} catch (UnsupportedEncodingException error) {
					error.printStackTrace();
					return;
				}
				PacketParser.RoomInfo groupInfo = PacketParser.parseRoomInfo(packet);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onGroupDetailInfo(groupInfo);
				break;
		}
		
		// Events already handled above are listed here and ignored, so that none of them is
		// processed twice.
		switch (eventType) {
			case ATTACH:
			case DETACH:
			case CONNECTED:
			case CONNECT_FAILED:
			case DISCONNECTED:
			case LOGIN_SUCCEED:
			case LOGIN_FAILED:
			case LOGOUT:
			case GROUP_LIST:
			case GROUP_DETAIL_INFO:
				break;

			case GROUP_ADD:
				// Structured events hand the whole split array to the parser instead of decoding
				// split[0] as text.
				PacketParser.MemberProfile group_add = PacketParser.parseMasterProfile(this, split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onGroupAdded(group_add);
				break;

			case GROUP_DEL:
				int group_del = PacketParser.readInt(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onGroupDeleted(group_del);
				break;

			case GROUP_MODIFY:
				PacketParser.NamedItem group_modi = PacketParser.parseNamedItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onGroupModified(group_modi);
				break;

			case GROUP_SET_ALARM:
				PacketParser.ToggleItem group_alarm = PacketParser.parseToggleItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onGroupAlarmSet(group_alarm);
				break;

			case GROUP_MEMBER_LEAVE:
				PacketParser.CodeItem member_leave = PacketParser.parseCodeItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onMemberLeft(member_leave);
				break;

			case GROUP_MEMBER_PERM:
				PacketParser.TypedItem member_perm = PacketParser.parseTypedItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onMemberPermission(member_perm);
				break;

			case GROUP_SET_MAINCAM:
				PacketParser.TextItem main_cam = PacketParser.parseTextItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onMainCamSet(main_cam);
				break;

			case GROUP_MEMBER_KICK:
				PacketParser.IntPair member_kick = PacketParser.parseIntPair(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onMemberKicked(member_kick);
				break;

			case GROUP_PERSONAL_ALARM:
				PacketParser.FlagItem personal_alarm = PacketParser.parseFlagItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onPersonalAlarm(personal_alarm);
				break;

			case ETC_SET_CAM_JPEG:
				PacketParser.Attachment jpeg_set = PacketParser.parseAttachment(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onJpegSet(jpeg_set);
				break;
							
			// These message cases also catch NullPointerException, so a null payload ends the case
			// with break instead of crashing. The text cases in the first switch catch only
			// encoding errors.
			case MESSAGE_RECV_BUNDLE_FROM_REAR:
				try {
					packet = new String((byte[])split[0], "UTF8");
				} catch (UnsupportedEncodingException | NullPointerException error) {
					error.printStackTrace();
					break;
				}
				// The rear bundle only stores the messages and reports how many rows were
				// inserted.
				int insertedNumber = ProviderHelper.insertMessageList(this, packet);
				if (mCatsEyeListener != null)
					mCatsEyeListener.onRearMessageBundle(insertedNumber);
				break;
							
			case MESSAGE_RECV_BUNDLE_FROM_FRONT:
				try {
					packet = new String((byte[])split[0], "UTF8");
				} catch (UnsupportedEncodingException | NullPointerException error) {
					error.printStackTrace();
					break;
				}
				// The front bundle stores the same packet and also parses it, so the listener gets
				// the events themselves rather than a count.
				ProviderHelper.insertMessageList(this, packet);
				PacketParser.EventList elist = PacketParser.parseEventList(packet);
				
				if (mCatsEyeListener != null)
					mCatsEyeListener.onFrontMessageBundle(elist);
				break;
			case MESSAGE_RECV_EACH:
				try {
					packet = new String((byte[])split[0], "UTF8");
				} catch (UnsupportedEncodingException | NullPointerException error) {
					error.printStackTrace();
					break;
				}
				PacketParser.ExtendedEvent event = PacketParser.parseExtendedEvent(packet);
				// An unparsable single message returns without storing it or notifying the
				// listener.
				if(event==null)
					return;
				
				ProviderHelper.insertMessage(this, event);
				
				if (mCatsEyeListener != null)
					mCatsEyeListener.onMessageEach(event);
				break;
				
			case GROUP_MEMBER_LIST:
				try {
					packet = new String((byte[])split[0], "UTF8");
				} catch (UnsupportedEncodingException error) {
					error.printStackTrace();
					return;
				}
				PacketParser.MemberList memberList = PacketParser.parseMemberList(packet);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onMemberList(memberList);				
				break;
				
			case GROUP_INVITE_REQUEST:
				PacketParser.Wrapper invite_req = PacketParser.parseWrapper(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onInviteRequest(invite_req);				
				break;
				
			case GROUP_INVITE_ACCEPT:
				PacketParser.SensorLevel invite_accept_ok = PacketParser.parseSensorLevel(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onInviteAccepted(invite_accept_ok);				
				break;
				
			case GROUP_INVITE_DENY:
				PacketParser.BoolStatus invite_deny = PacketParser.parseBoolStatus(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onInviteDenied(invite_deny);				
				break;
				
			case GROUP_INVITE_LIST:
				ArrayList<PacketParser.ZoneItem> invite_list = PacketParser.parseInviteList(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onInviteList(invite_list);				
				break;
				
			case GROUP_INVITE_MESSAGE:
				PacketParser.ContactNames invite_message = PacketParser.parseContactNames(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onInviteMessage(invite_message);				
				break;
			case SET_FILE:
				PacketParser.SensorData downfile = PacketParser.parseSensorData(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onFileSet(downfile);				
				break;
				
			case CAM_ADD:
				PacketParser.RoleItem cam_add = PacketParser.parseRoleItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onCamAdded(cam_add);				
				break;
								
			case CAM_DEL:
				PacketParser.NamedKind del_cam = PacketParser.parseNamedKind(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onCamDeleted(del_cam);				
				break;
				
			case CAM_MODIFY:
				PacketParser.GroupUser modify_cam = PacketParser.parseGroupUser(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onCamModified(modify_cam);				
				break;
				
			case GROUP_CAM_INFO:
				PacketParser.SensorDetail caminfo_detail = PacketParser.parseSensorDetail(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onGroupCamInfo(caminfo_detail);				
				break;
				
			case BLE_ADD:
				PacketParser.UserItem ble_add = PacketParser.parseUserItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onBleAdded(ble_add);				
				break;
				
			case BLE_DEL:
				PacketParser.KindItem ble_del = PacketParser.parseKindItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onBleDeleted(ble_del);				
				break;
				
			case BLE_MODIFY:
				PacketParser.ParamItem ble_modi = PacketParser.parseParamItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onBleModified(ble_modi);				
				break;
				
			case GROUP_BLE_INFO:
				PacketParser.DeviceDetail ble_info = PacketParser.parseDeviceDetail(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onGroupBleInfo(ble_info);				
				break;
				
			case GROUP_BLE_SET:
				PacketParser.PeripheralInfo ble_set = PacketParser.parsePeripheralInfo(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onGroupBleSet(ble_set);				
				break;
				
			case GROUP_RTSP_ADD:
				PacketParser.ContactCard rtsp_add = PacketParser.parseContactCard(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onRtspAdded(rtsp_add);				
				break;
				
			case GROUP_RTSP_DEL:
				PacketParser.GuestItem rtsp_del = PacketParser.parseGuestItem(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onRtspDeleted(rtsp_del);				
				break;
				
			case GROUP_RTSP_MODIFY:
				PacketParser.GroupInfo rtsp_modi = PacketParser.parseGroupInfo(split);

				if (mCatsEyeListener != null)
					mCatsEyeListener.onRtspModified(rtsp_modi);				
				break;			
		}
	}

	/**
	 * Entry point for camera viewer events. As with the server entry, a null cls_obj makes it a
	 * no-op.
	 */
	private static void viewer_native_callback(int message_nchar, int event, Object[] split, int split_len, Object cls_obj) {
		if (cls_obj != null) {
			((GlobalApplication) cls_obj).ViewerMainCallback(message_nchar, event, split, split_len);
		}
	}
	
	/**
	 * message_nchar is forwarded as the camera index to most viewer callbacks, and as indexAndMode
	 * to onJpeg. RTS and PTS init and frame events share one handler each. onVideoFrame always
	 * receives zeros for its last four arguments.
	 */
	void ViewerMainCallback(int message_nchar, int event, Object[] split, int split_len) {
		CameraEvent cameraEvent = CameraEvent.fromValue(event);
		switch (cameraEvent) {
			case ATTACH:
				if (mViewerListener != null)
					mViewerListener.onAttached(message_nchar);
				break;
														
			case DETACH:
				if (mViewerListener != null)
					mViewerListener.onDetached(message_nchar);
				break;	
									
			case RTS_TRYING:
				if (mViewerListener != null)
					mViewerListener.onRtsTrying(message_nchar);
				break;
								
			case RTS_CONNECTED:
				if (mViewerListener != null)
					mViewerListener.onRtsConnected(message_nchar);
				break;
														
			case PTS_CONNECT_FAILED:
				if (mViewerListener != null)
					mViewerListener.onPtsConnectFailed(message_nchar);							
				break;
									
			case PTS_CONNECTED:
				if (mViewerListener != null)
					mViewerListener.onPreviewReady(message_nchar);							
				break;
								
			case RTS_SET_VINIT:
			case PTS_SET_VINIT:
				if (mViewerListener != null)
					mViewerListener.onVideoInit((byte[])split[0]);
				break;
									
			case RTS_SET_VFRAME:
			case PTS_SET_VFRAME:
				if (mViewerListener != null) {
					mViewerListener.onVideoFrame(
						(byte[])split[0],
						0,
						0,
						0,
						0
					);
				}
				break;
									
			case RTS_DISCONNECTED:
				if (mViewerListener != null)
					mViewerListener.onRtsDisconnected(message_nchar);
				break;
									
			case JPG_SET:
				if (mViewerListener != null)
					mViewerListener.onJpeg(message_nchar, (byte[])split[0]);
				break;
									
			case PTS_SET_TIMELIST:
				// new String(byte[]) here decodes with the platform default charset, unlike the
				// server callbacks, which name UTF8.
				if (mViewerListener != null)
					mViewerListener.onTimeList(message_nchar, new String((byte[])split[0]));
				break;
									
			case PTS_SET_OLDEST_TIMESTAMP:
				// mComputableDate is assigned in onActivityStarted when the first activity starts.
				// The timestamp text is loaded into it and handed on as reformatted by
				// DateHelper.format().
				mComputableDate.setDateString(new String((byte[])split[0]));
				if (mViewerListener != null)
					mViewerListener.onOldestTimestamp(message_nchar, mComputableDate.format());
				break;
									
			case PTS_SET_TIME_SYNC:
				// The time delta arrives boxed as an Integer in split[0].
				int delta = (Integer)split[0];
				if (mViewerListener != null)
					mViewerListener.onTimeSync(message_nchar, delta);
				break;
									
			case RTS_UDP_TIMEOUT:
				if (mViewerListener != null)
					mViewerListener.onUdpTimeout();
				break;
									
			case RTS_RELAY_TIMEOUT:
				if (mViewerListener != null)
					mViewerListener.onRelayTimeout();
				break;
									
			case RTS_AUDIO_OUTPUT_START:
				if (mViewerListener != null)
					mViewerListener.onAudioOutputStart();
				break;
									
			case RTS_AUDIO_OUTPUT_STOP:
				if (mViewerListener != null)
					mViewerListener.onAudioOutputStop();
				break;
									
			case RTS_AUDIO_OUTPUT_FAILED:
				if (mViewerListener != null)
					mViewerListener.onAudioOutputFailed();
				break;	
		}
	}

	/**
	 * Entry point for the standalone RTSP stream started by RTSPStart. Unlike the other entry
	 * points it carries no length arguments.
	 */
	private static void rtsp_native_callback(int event, Object[] split, Object cls_obj) {
		
		if(cls_obj != null) {
			((GlobalApplication) cls_obj).CallbackFunction(event, split);
		}
	}
	
	/**
	 * Only init and frame events are handled. For init, split[1] and split[2] are boxed Integers
	 * passed on as num and idx.
	 */
	void CallbackFunction(int event, Object[] split) {
		
		CameraEvent cameraEvent = CameraEvent.fromValue(event);
		
		switch (cameraEvent) {
			case RTS_SET_VINIT: {
				if (mRTSPViewerListener != null)
					mRTSPViewerListener.onInit((byte[])split[0],
											   (Integer)split[1],
											   (Integer)split[2]
											   );
				break;
			}
				
			case RTS_SET_VFRAME: {
				if (mRTSPViewerListener != null)
					mRTSPViewerListener.onFrame((byte[])split[0]);
				break;
			}			
		}		
	}

	/**
	 * startedCount counts activities that have started but not stopped. A change from 0 to 1 marks
	 * a return to the foreground and a change from 1 to 0 marks the background. mApplicationStack
	 * mirrors the same set of activities.
	 */
	public class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		private int startedCount = 0;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}
		
		@Override
		public void onActivityStarted(Activity activity) {
			// The activity is pushed first, so that peek() below shows the network dialog on this
			// activity.
			mApplicationStack.push(activity);
			
			// Reading the settings also broadcasts all four notification settings again on every
			// activity start.
			NotificationSettings appSetting = getCurrentAppSetting();
			// rotationOption holds the pref_display_rotation_options value: 1 is unspecified, 2
			// is portrait and 3 is landscape. Any other value leaves the orientation unchanged.
			switch(appSetting.rotationOption) {
				case 1:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					break;
				case 2:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case 3:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				default:
					break;
			}
			
			// A pending delayed detach is cancelled when the app comes back to the foreground
			if (mDetachThread != null && mDetachThread.isAlive()) {
				mDetachThread.interrupt();
			} else {
				Log.d("logapp","thread is null or not alive");
			}
			
			// CatsEyeAttach is called when any of the three flags is false. It resolves the host
			// on its own thread, so this call returns at once.
			if (!isLoggedIn() || !isAttached() || !isConnected()) {
				CatsEyeAttach();
			}
			
			// Example: activity A starts (count 1, RETURNED_TO_FOREGROUND); activity B starts
			// before A stops (count 2, FOREGROUND).
			startedCount++;
			if (startedCount==1) {
				mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
				// The date helper is recreated on each return to the foreground with the
				// minute-precision pattern used by onOldestTimestamp.
				mComputableDate = new DateHelper(getApplicationContext());
				mComputableDate.setPattern("yyyy-MM-dd-HH-mm");
				
				if (!NetworkUtil.isConnected(getApplicationContext()))
				new MessageDialog(mApplicationStack.peek(), getString(R.string.alert_check_network_state)).show();

				// The store version is fetched on a separate thread. Its result reaches the
				// dialogs through broadcastVersionCheckResult, which posts to the main looper. If
				// the app version is unknown, the notice is left unchanged.
				Thread checkVersionThread = new Thread(new Runnable() {
					@Override
					public void run() {
						mLatestAppVersion = MarketVersionFetcher.fetchMarketVersion(getApplicationContext(), getPackageName());
						
						String appVersion = getApplicationVersion();
						if (appVersion != null) {
							// A null store version counts as COMPATIBLE, so a failed fetch leads
							// to the "latest version" notice.
							VersionStatus result = isLibraryVersionCompatible(appVersion, mLatestAppVersion);
							if (result != VersionStatus.COMPATIBLE) {
								mLatestVersionNotice = getString(R.string.message_available_new_version) + " (v" + mLatestAppVersion + ")";
								broadcastVersionCheckResult(result);
							} else {
								mLatestVersionNotice = getString(R.string.message_latest_version);
							}
						}
					}
				});
				checkVersionThread.start();
				
				
			} else if (startedCount>1) {
				mAppStatus = AppStatus.FOREGROUND;
				Logger.logDebug("APPLICATION FOREGROUND");
			}
		}
		
		@Override
		@RequiresApi(api = 4)
		public void onActivityStopped(Activity activity) {
			// remove rather than pop is used because activities can stop in any order, not only
			// the one on top.
			mApplicationStack.remove(activity);
			
			startedCount--;
			if (startedCount==0) {
				mAppStatus = AppStatus.BACKGROUND;
				
				// Detach from the server if the app stays in the background for 5 seconds
				mDetachThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
						if (!mDetachThread.isInterrupted())
							CatsEyeDetach();
					}
				});
				mDetachThread.start();
			}
			
			// Resetting this flag after every activity stop lets a recommended-update dialog that
			// was put off with "later" show again on the next check.
			mIsUpdateLaterChecked = false;
			
			NotificationSettings appSetting = getCurrentAppSetting();
			// readerBoxOption holds pref_background_task_reader_box_options. With value 2, the
			// beacon service is stopped on every activity stop, not only when going to the
			// background.
			if (appSetting.readerBoxOption==2) {
				// The service is addressed by action and restricted to this package with
				// setPackage.
				Intent prefIntent = new Intent("kr.co.dalritec.catseyemanager.BeaconService");
				prefIntent.setPackage(getPackageName());
				stopService(prefIntent);
			}
		}
		
		@Override
		public void onActivityPaused(Activity activity) {
		}
	
		@Override
		public void onActivityResumed(Activity activity) {
		}
		
		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	}

	/**
	 * Set only by the lifecycle callbacks, according to the started-activity count.
	 */
	public enum AppStatus
	{
		BACKGROUND,
		RETURNED_TO_FOREGROUND,
		FOREGROUND
	}
	AppStatus mAppStatus;

	/**
	 * A single listener slot: assigning mCatsEyeListener replaces the previous listener. Every
	 * method is called from CatsEyeCallbackFunction, and each call is skipped while the slot is
	 * null.
	 */
	public interface CatsEyeListener {
		void onConnected();
		void onDisconnected();
		void onConnectFailed();
		void onLoginSucceeded(PacketParser.Config data);
		void onLoginFailed();
		void onLogout();
		void onAttached();
		void onDetached();
		void onGroupList(ArrayList<PacketParser.MemberProfile> data);
		void onGroupAdded(PacketParser.MemberProfile data);
		void onGroupDeleted(int data);
		void onGroupModified(PacketParser.NamedItem data);
		void onGroupDetailInfo(PacketParser.RoomInfo data);
		void onGroupAlarmSet(PacketParser.ToggleItem data);
		void onMemberLeft(PacketParser.CodeItem data);
		void onMemberPermission(PacketParser.TypedItem data);
		void onMainCamSet(PacketParser.TextItem data);
		void onMemberKicked(PacketParser.IntPair pair);
		void onPersonalAlarm(PacketParser.FlagItem data);
		void onMessageEach(PacketParser.ExtendedEvent data);
		void onFrontMessageBundle(PacketParser.EventList data);
		void onRearMessageBundle(int insertedNumber);
		void onMemberList(PacketParser.MemberList data);
		void onInviteRequest(PacketParser.Wrapper data);
		void onInviteAccepted(PacketParser.SensorLevel data);
		void onInviteDenied(PacketParser.BoolStatus data);
		void onInviteList(ArrayList<PacketParser.ZoneItem> data);
		void onInviteMessage(PacketParser.ContactNames data);
		void onFileSet(PacketParser.SensorData data);
		void onCamAdded(PacketParser.RoleItem data);
		void onCamDeleted(PacketParser.NamedKind data);
		void onCamModified(PacketParser.GroupUser data);
		void onGroupCamInfo(PacketParser.SensorDetail data);
		void onJpegSet(PacketParser.Attachment data);
		void onBleAdded(PacketParser.UserItem data);		
		void onBleDeleted(PacketParser.KindItem data);		
		void onBleModified(PacketParser.ParamItem data);
		void onGroupBleInfo(PacketParser.DeviceDetail data);
		void onGroupBleSet(PacketParser.PeripheralInfo data);	
		void onRtspAdded(PacketParser.ContactCard data);	
		void onRtspDeleted(PacketParser.GuestItem data);			
		void onRtspModified(PacketParser.GroupInfo data);
	}

	/**
	 * Receives the events dispatched by ViewerMainCallback. The int arguments carry the value the
	 * native side passes as message_nchar.
	 */
	public interface ViewerListener {
		 void onAttached(int index);
		 void onDetached(int index);
		 void onUdpTimeout();
		 void onRtsTrying(int index);
		 void onRtsConnected(int index);
		 void onPtsConnectFailed(int index);
		 void onPreviewReady(int index);
		 void onVideoInit(byte[] byteaData);
		 void onVideoFrame(byte[] byteaData, int iIsExt, int sidx, int fidx, int pos);
		 void onRtsDisconnected(int index);
		 void onRelayTimeout();
		 void onJpeg(int indexAndMode, byte[] jpgData);
		 void onTimeList(int index, String timelist);
		 void onOldestTimestamp(int index, String timestamp);
		 void onTimeSync(int index, int delta);
		 void onAudioOutputStart();
		 void onAudioOutputStop();
		 void onAudioOutputFailed();
	}

	/**
	 * Receives frames from the standalone RTSP stream through CallbackFunction.
	 */
	public interface RtspViewerListener {
		 void onInit(byte[] byteaData, int num, int idx);
		 void onFrame(byte[] byteaData);		
	}	

	/**
	 * The int value travels as the versionCheckResult extra. fromValue maps any unknown value to
	 * MUST_UPDATE; for example, 5 gives MUST_UPDATE, while 0 gives COMPATIBLE.
	 */
	public enum VersionStatus {
		COMPATIBLE(0), RECOMMAND_UPDATE(1), MUST_UPDATE(2);

		private final int value;

		VersionStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static VersionStatus fromValue(int value) {
			for (VersionStatus status : VersionStatus.values()) {
				if (status.getValue() == value) {
					return status;
				}
			}
			return VersionStatus.MUST_UPDATE;
		}
	}

	/**
	 * Activities that have started and not stopped. The top entry hosts the network and version
	 * dialogs and receives orientation requests.
	 */
	private Stack<Activity> mApplicationStack = new Stack<Activity>();
	/**
	 * Set when the user cancels the recommended-update dialog; it suppresses further
	 * recommended-update dialogs. MUST_UPDATE ignores it.
	 */
	private boolean mIsUpdateLaterChecked;

	private String mLatestAppVersion;

	/**
	 * Session index passed to every CATSEYE_* native call.
	 */
	final int mIndex = 1;

	MyActivityLifecycleCallbacks mMyActivityLifecycleCallbacks;
	public NotificationSettings mAppSettingData;

	private Locale mLocale;
	MustVersionDialog mMustVersionCheck;
	VersionCheckDialog mVersionCheck;
	AppPreferences mCachedData;
	DateHelper mComputableDate;
	/**
	 * Static, so that the detach thread's own run method and onActivityStarted refer to the same
	 * thread.
	 */
	static Thread mDetachThread;

	public CatsEyeListener mCatsEyeListener;
	public ViewerListener mViewerListener;
	public RtspViewerListener mRTSPViewerListener;
	private boolean mIsAttached, mIsConnected, mIsLoggedIn;
	/**
	 * Filled in by the version-check thread with either the new-version text or the latest-version
	 * text.
	 */
	public String mLatestVersionNotice;

	/**
	 * Order matters: mAppSettingData must exist before getCurrentAppSetting writes its fields, and
	 * mCachedData must exist before any callback reads it. The locale is captured once here, and
	 * later uses read this saved value.
	 */
	@Override
	public void onCreate() {		
		super.onCreate();
		
		// Each entry point is called with a null cls_obj, so each returns without dispatching
		// anything.
		catseye_native_callback(0, 0, null, 0, null);
		viewer_native_callback(0, 0, null, 0, null);
		rtsp_native_callback(0, null, null);
		
		// Cached data
		mCachedData = new AppPreferences(this);
		mLocale = Locale.getDefault();
		mMyActivityLifecycleCallbacks = new MyActivityLifecycleCallbacks();
		mAppSettingData = new NotificationSettings();
		getCurrentAppSetting();
		registerActivityLifecycleCallbacks(mMyActivityLifecycleCallbacks);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		unregisterActivityLifecycleCallbacks(mMyActivityLifecycleCallbacks);
	}

	public Locale getLocale() {
		return mLocale;
	}
	
	public String getLanguage() {
		return mLocale.getLanguage();
	}

	/**
	 * Returns the MD5 digest as lowercase hex. Adding 0x100 to each unsigned byte forces three hex
	 * digits, and substring(1) keeps the last two, which preserves the leading zero: 0x0a gives
	 * 266, then "10a", then "0a". Returns null if MD5 is unavailable.
	 */
	public String digestMD5(byte[] str_bin) {
		String ret = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str_bin);
			byte[] result = md.digest();
			
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<result.length; i++) {
				sb.append(Integer.toString((result[i]&0xff) + 0x100, 16).substring(1));
			}
			
			ret = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Writes to an app-private file, replacing any existing content. I/O errors are printed and
	 * swallowed, so callers cannot tell that a write failed.
	 */
	public void fileWrite(String filename, byte[] databin) {
		try {
			FileOutputStream file_out = openFileOutput(filename, MODE_PRIVATE);
			BufferedOutputStream buff_out = new BufferedOutputStream(file_out);
			buff_out.write(databin);
			buff_out.flush();
			buff_out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Reads the whole file into memory in 200 KB chunks. Any exception, such as a missing file, is
	 * printed and results in null.
	 */
	public byte[] fileRead(String filename) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		BufferedInputStream buff_in = null;
		
		try {
			FileInputStream file_in = openFileInput(filename);
			buff_in = new BufferedInputStream(file_in);
			
			byte[] buf = new byte[1024*200];
			int len;
			
			for (;;) {
				len = buff_in.read(buf);
				if (len<0)
					break;
				bao.write(buf, 0, len);
			}
			
			return bao.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
			return fileRead(filename);
		} finally {
			if (buff_in != null) {
				try {
					buff_in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	/**
	 * Not registered with the system; broadcastVersionCheckResult calls onReceive directly on the
	 * main thread. It does nothing when no activity is started, because the dialogs need the top
	 * activity.
	 */
	BroadcastReceiver mVersionCheckResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mApplicationStack.empty()) {
				return;
			}

			final Activity mainActivity = mApplicationStack.peek();
			// A missing extra defaults to 0, which is COMPATIBLE, and that value has no case, so
			// no dialog is shown.
			VersionStatus result = VersionStatus.fromValue(intent.getIntExtra("versionCheckResult", 0));
			
			switch (result) {
				case RECOMMAND_UPDATE:
					// Shown only when the user has not chosen "later" and no recommended-update
					// dialog is already visible.
					if (!mIsUpdateLaterChecked && !(mVersionCheck != null && mVersionCheck.isShowing())) {
						mVersionCheck = new VersionCheckDialog(mainActivity);
						mVersionCheck.setCancelListener(new VersionCheckDialog.ActionListener() {
							@Override
							public void onAction() {
								mIsUpdateLaterChecked = true;
							}
						})
						.setUpdateListener(new VersionCheckDialog.ActionListener() {
							@Override
							public void onAction() {
								mainActivity.moveTaskToBack(true);
								mainActivity.finish();
								
								Intent goMarketIntent = new Intent(Intent.ACTION_VIEW);
								goMarketIntent.setData(Uri.parse("market://details?id="+getPackageName()));
								mainActivity.startActivity(goMarketIntent);
							}
						})
						.show();
					}
					break;
				case MUST_UPDATE:
					// The must-update dialog ignores the "later" flag. Cancelling it finishes the
					// top activity.
					if (!(mMustVersionCheck != null && mMustVersionCheck.isShowing())) {
						mMustVersionCheck = new MustVersionDialog(mainActivity);
						mMustVersionCheck.setCancelListener(new MustVersionDialog.ActionListener() {
							@Override
							public void onAction() {
								mainActivity.finish();
							}
						})
						.setUpdateListener(new MustVersionDialog.ActionListener() {
							@Override
							public void onAction() {
								mainActivity.moveTaskToBack(true);
								mainActivity.finish();
								
								Intent goMarketIntent = new Intent(Intent.ACTION_VIEW);
								goMarketIntent.setData(Uri.parse("market://details?id="+getPackageName()));
								mainActivity.startActivity(goMarketIntent);
							}
						})
						.show();
					}
					break;
			}
		}
	};

	/**
	 * The intent is never sent through the system. It only carries the value into the receiver,
	 * and posting to the main looper lets the dialogs be created on the UI thread even when this
	 * is called from the version-check thread.
	 */
	public void broadcastVersionCheckResult(VersionStatus result) {
		final Intent intent = new Intent("kr.co.dalritec.catseyemanager.versioncheckresult");
		intent.putExtra("versionCheckResult", result.getValue());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mVersionCheckResultReceiver.onReceive(GlobalApplication.this, intent);
			}
		});
	}
	
	/**
	 * Sent only to this package, with the shared action and a type code from BroadcastAction; the
	 * other three broadcast methods follow the same pattern with their own extra.
	 */
	public void broadcastChangeIsNotification(boolean isNotification) {
		Intent intent = new Intent("kr.co.dalritec.catseyemanager.command");
		intent.putExtra("type", BroadcastAction.BROADCAST_CHANGED_IS_NOTIFICATION.getValue());
		intent.putExtra("isNotification", isNotification);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	public void broadcastChangeNotificationSound(String ringtoneUri) {
		Intent intent = new Intent("kr.co.dalritec.catseyemanager.command");
		intent.putExtra("type", BroadcastAction.BROADCAST_CHANGED_NOTIFICATION_SOUND.getValue());
		intent.putExtra("ringtoneStr", ringtoneUri);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	public void broadcastChangeNotificationVibrate(boolean isVibrate) {
		Intent intent = new Intent("kr.co.dalritec.catseyemanager.command");
		intent.putExtra("type", BroadcastAction.BROADCAST_CHANGED_NOTIFICATION_VIBRATE.getValue());
		intent.putExtra("isVibrate", isVibrate);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	public void broadcastChangeIsAlarmSettingNotificationAlways(boolean isAlways) {
		Intent intent = new Intent("kr.co.dalritec.catseyemanager.command");
		intent.putExtra("type", BroadcastAction.BROADCAST_CHANGED_NOTIFICATION_ALARM_ALWAYS.getValue());
		intent.putExtra("isAlarmSettingNotificationAlways", isAlways);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Returns a UUID that is stored in preferences on first use. On the first call it derives a
	 * name-based UUID from ANDROID_ID, unless the id equals one fixed value; in that case it uses
	 * the telephony device id, or a random UUID if that is null. Later calls just parse the stored
	 * string.
	 */
	public String getDeviceUUID() {
		String sPref = mCachedData.getDeviceUuid();
		UUID uuid = null;

		if (sPref != null) {
			uuid = UUID.fromString(sPref);
		} else {
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				if (!"9774d56d682e549c".equals(androidId)) {
					uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
				} else {
					final String deviceId = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId();
					uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			mCachedData.setDeviceUuid(uuid.toString());
		}

		return uuid.toString();
	}

	/**
	 * Compares dotted three-part versions. A lower major or minor number gives MUST_UPDATE, a
	 * lower patch alone gives RECOMMAND_UPDATE, and equal or higher gives COMPATIBLE. For example,
	 * 1.2.3 against 1.3.0 gives MUST_UPDATE, 1.2.3 against 1.2.5 gives RECOMMAND_UPDATE, and 2.0.0
	 * against 1.9.9 gives COMPATIBLE. Both strings need three numeric parts, or split and parseInt
	 * throw.
	 */
	public VersionStatus isLibraryVersionCompatible(String appVersion, String storeVersion) {
		Logger.logDebug("appVersion : " + appVersion);
		Logger.logDebug("playStoreVersion : " + storeVersion);
		if (storeVersion == null) {
			return VersionStatus.COMPATIBLE;
		} else {
			String[] appVersionSplit = appVersion.split("\\.");
			String[] storeVersionSplit = storeVersion.split("\\.");

			int appMajor = Integer.parseInt(appVersionSplit[0]);
			int appMinor = Integer.parseInt(appVersionSplit[1]);
			int appPatch = Integer.parseInt(appVersionSplit[2]);
			int storeMajor = Integer.parseInt(storeVersionSplit[0]);
			int storeMinor = Integer.parseInt(storeVersionSplit[1]);
			int storePatch = Integer.parseInt(storeVersionSplit[2]);

			if (appMajor < storeMajor) { // version is incompatible
				return VersionStatus.MUST_UPDATE;
			} else if (appMajor > storeMajor) { // version is compatible
				return VersionStatus.COMPATIBLE;
			}

			if (appMinor < storeMinor) {
				return VersionStatus.MUST_UPDATE;
			} else if (appMinor > storeMinor) {
				return VersionStatus.COMPATIBLE;
			}

			if (appPatch < storePatch) {
				return VersionStatus.RECOMMAND_UPDATE;
			} else {
				return VersionStatus.COMPATIBLE;
			}
		}
	}
	
	/**
	 * Returns this package's versionName, or null when the package info cannot be read.
	 */
	public String getApplicationVersion() {
		PackageInfo pi = null;
		try {
			pi = getApplicationContext().getPackageManager().
				getPackageInfo(getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (pi == null) {
			return null;
		} else {
			return pi.versionName;
		}
	}
	
	/**
	 * Refreshes the one shared mAppSettingData object in place and returns it, so every caller
	 * sees the latest values. The list preferences are stored as strings and parsed, with defaults
	 * "2", "1" and "1"; a non-numeric value throws NumberFormatException.
	 */
	public NotificationSettings getCurrentAppSetting() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		mAppSettingData.enabled = sharedPref.getBoolean("pref_notification_new_message", true);
		broadcastChangeIsNotification(this.mAppSettingData.enabled);
		
		String ringtoneStr = sharedPref.getString("pref_notification_ringtone", null);
		// With no ringtone preference both fields become null, and the broadcast below then
		// carries a null URI.
		if (ringtoneStr == null) {
			mAppSettingData.ringtone = null;
			mAppSettingData.ringtoneUri = null;
		} else {
			mAppSettingData.ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneStr));
			mAppSettingData.ringtoneUri = ringtoneStr;
		}
		broadcastChangeNotificationSound(this.mAppSettingData.ringtoneUri);
		
		mAppSettingData.vibrate = sharedPref.getBoolean("pref_notification_vibrate", true);
		broadcastChangeNotificationVibrate(this.mAppSettingData.vibrate);
		
		mAppSettingData.alarmSettingAlways = sharedPref.getBoolean("pref_notification_alert_setting", false);
		broadcastChangeIsAlarmSettingNotificationAlways(this.mAppSettingData.alarmSettingAlways);
		
		mAppSettingData.fontSize = Integer.parseInt(sharedPref.getString("pref_display_font_size", "2"));
		mAppSettingData.keepScreenOn = sharedPref.getBoolean("pref_display_keep_screen_on", false);
		
		mAppSettingData.rotationOption  = Integer.parseInt(
				sharedPref.getString("pref_display_rotation_options", "1"));
		mAppSettingData.readerBoxOption = Integer.parseInt(
				sharedPref.getString("pref_background_task_reader_box_options", "1"));

		return mAppSettingData;
	}
	
	/**
	 * Applies only to the most recently started activity still in the stack, and does nothing when
	 * no activity is started.
	 */
	public void setRequestedOrientation(int requestedOrientation) {
		if (mApplicationStack != null && !mApplicationStack.empty()) {
			mApplicationStack.peek().setRequestedOrientation(requestedOrientation);
		}
	}
	
	public boolean isAttached() {
		return mIsAttached;
	}

	public boolean isConnected() {
		return mIsConnected;
	}
	
	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}
	
	private void requestMessageBundleFromRear(int myGroupIndex, long messageId) {
		int pageSize = 1000;
		// Fields are separated by \b: group, message id, and a page size of 1000. Group 7 from
		// message id 0 gives "7\b0\b1000". The locale is the default captured in onCreate.
		String payload = String.format(getLocale(), "%d\b%d\b%d", myGroupIndex, messageId, pageSize);
		CatsEyeControl(ClientRequestType.MESSAGE_RECV_BUNDLE_FROM_REAR, payload);
	}
	
	/**
	 * Uses the same payload format as the rear request, starting from the newest stored message id
	 * of the group.
	 */
	private void requestMessageBundleFromFront(int myGroupIndex, long messageId) {
		int pageSize = 1000;
		String payload = String.format(getLocale(), "%d\b%d\b%d", myGroupIndex, messageId, pageSize);
		CatsEyeControl(ClientRequestType.MESSAGE_RECV_BUNDLE_FROM_FRONT, payload);
	}

	/**
	 * Resolves the server host on a new thread and attaches to the first IPv4 address on port
	 * 8003. It returns 0 at once, whatever happens. Success arrives later as the ATTACH event, and
	 * a failed lookup ends the thread silently.
	 */
	public int CatsEyeAttach() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InetAddress[] addr_list = Inet4Address.getAllByName("server.example");
					for (InetAddress addr : addr_list) {
						if (addr instanceof Inet4Address) {
							CATSEYE_ATTACH(mIndex, addr.getHostAddress(), 8003, GlobalApplication.this);
							break;
						}
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
					return;
				}
			}
		}).start();
		return 0;
	}

	/**
	 * The payload is passed unchanged with its length in chars. The native result is discarded and
	 * 0 is always returned.
	 */
	public int CatsEyeControl(ClientRequestType command, String given_json) {
		CATSEYE_CONTROL(mIndex, command.getCode(), given_json, given_json==null ? 0 : given_json.length());
		return 0;
	}

	public int CatsEyeDetach() {
		return CATSEYE_DETACH(mIndex);
	}

	/**
	 * Saves the detected stream mode in camera.detail, which ViewerControl reads later, so this
	 * must run before ViewerControl for the same camera. TCP modes use the internal or external
	 * IP; UDP and relay pass 255.255.255.255. Any other mode returns -1 without attaching.
	 */
	public int ViewerAttach(String uid_str, PeerInfo camera) {
		camera.detail = ViewerChecker(uid_str, camera);
		Logger.logDebug("camera.mStreamMode :"+camera.detail);
		switch (camera.detail) {

			case STREAM_MODE_INT_TCP:
				return VIEWER_ATTACH(camera.index, camera.intIp, camera.port, camera.channel, this);
			case STREAM_MODE_EXT_TCP:
				return VIEWER_ATTACH(camera.index, camera.extIp, camera.port, camera.channel, this);
			case STREAM_MODE_EXT_UDP:
				return VIEWER_ATTACH(camera.index, "255.255.255.255", camera.port, camera.channel, this);
			case STREAM_MODE_RELAY		:
				return VIEWER_ATTACH(camera.index, "255.255.255.255", camera.port, camera.channel, this);
		}
		return -1;
	}

	public int ViewerDetach(PeerInfo camera) {
		return VIEWER_DETACH(camera.index);
	}
	/**
	 * In UDP and relay modes, the connect and start commands have their payload replaced by the
	 * camera MAC followed by "_2", and every command is mapped to its mode-specific variant. In
	 * other modes the command and payload pass through unchanged.
	 */
	public int ViewerControl(PeerInfo camera, CameraCommand command, String payload) {

		switch (camera.detail) {
			case STREAM_MODE_EXT_UDP:
				if(command == CameraCommand.RTS_CONNECT || 
				   command == CameraCommand.RTS_START ||
				   command == CameraCommand.PTS_START) {
					payload = camera.mac+"_2";
				}
				command = translateCtrlCodeToUDP(command);
				break;

			case STREAM_MODE_RELAY		:
				if(command == CameraCommand.RTS_CONNECT || 
				   command == CameraCommand.RTS_START ||
				   command == CameraCommand.PTS_START) {
					payload = camera.mac+"_2";
				}
				command = translateCtrlCodeToRelay(command);
				break;
		}

		return VIEWER_CONTROL(camera.index, command.getValue(), payload, payload==null ? 0 : payload.length());
	}
	/**
	 * Sends bytes with the command as given, without the UDP or relay translation that
	 * ViewerControl applies.
	 */
	public int ViewerControlRaw(PeerInfo camera, CameraCommand command, byte[] payload) {

		return VIEWER_CONTROL_RAW(camera.index, command.getValue(), payload, payload==null ? 0 : payload.length);
	}
	
	
	/**
	 * Commands without a relay variant are returned unchanged.
	 */
	private CameraCommand translateCtrlCodeToRelay(CameraCommand command) {
		switch (command) {
			case RTS_STOP:
				return CameraCommand.RTS_STOP_RELAY;
			case RTS_PAUSE:	
				return CameraCommand.RTS_PAUSE_RELAY;
			case RTS_RESUME:
				return CameraCommand.RTS_RESUME_RELAY;
			case RTS_CONNECT:
				return CameraCommand.RTS_CONNECT_RELAY;
			case RTS_START:
				return CameraCommand.RTS_START_RELAY;				
			case PTS_GET_TIME_SYNC:
				return CameraCommand.PTS_GET_TIME_SYNC_RELAY;				
			case PTS_SET_TIME:
				return CameraCommand.PTS_SET_TIME_RELAY;				
			case PTS_PAUSE:
				return CameraCommand.PTS_PAUSE_RELAY;				
			case PTS_STOP:
				return CameraCommand.PTS_STOP_RELAY;				
			case PTS_START:
				return CameraCommand.PTS_START_RELAY;				
			case PTS_GET_PREVIEW_JPG:
				return CameraCommand.PTS_GET_PREVIEW_JPG_RELAY;				
			case PTS_GET_OLDEST_TIMESTAMP:
				return CameraCommand.PTS_GET_OLDEST_TIMESTAMP_RELAY;				
		}
		
		return command;
	}

	/**
	 * Commands without a UDP variant are returned unchanged.
	 */
	private CameraCommand translateCtrlCodeToUDP(CameraCommand command) {
		switch (command) {
			case RTS_STOP:
				return CameraCommand.RTS_STOP_UDP;
			case RTS_PAUSE:	
				return CameraCommand.RTS_PAUSE_UDP;
			case RTS_RESUME:
				return CameraCommand.RTS_RESUME_UDP;
			case RTS_CONNECT:
				return CameraCommand.RTS_CONNECT_UDP;
			case RTS_START:
				return CameraCommand.RTS_START_UDP;				
			case PTS_GET_TIME_SYNC:
				return CameraCommand.PTS_GET_TIME_SYNC_UDP;				
			case PTS_SET_TIME: 
				return CameraCommand.PTS_SET_TIME_UDP;				
			case PTS_PAUSE: 
				return CameraCommand.PTS_PAUSE_UDP;				
			case PTS_STOP: 
				return CameraCommand.PTS_STOP_UDP;				
			case PTS_START: 
				return CameraCommand.PTS_START_UDP;				
			case PTS_GET_PREVIEW_JPG: 
				return CameraCommand.PTS_GET_PREVIEW_JPG_UDP;				
			case PTS_GET_OLDEST_TIMESTAMP: 
				return CameraCommand.PTS_GET_OLDEST_TIMESTAMP_UDP;
		}
		
		return command;
	}
	
	/**
	 * camera.state is passed as the native isMcTcp argument, and the native result is mapped
	 * through StreamMode.fromValue.
	 */
	public StreamMode ViewerChecker(String uidStr, PeerInfo camera) {
		return StreamMode.fromValue(VIEWER_CHECKER(uidStr, camera.mac, camera.extIp, camera.intIp, camera.port, camera.state));
	}
	
	/**
	 * Frames from this stream come back through rtsp_native_callback to mRTSPViewerListener.
	 */
	public boolean RTSPStart(String url) {
		return RTSP_START(url, this);
	}
	
	public void RTSPStop() {
		RTSP_STOP();
	}

}
