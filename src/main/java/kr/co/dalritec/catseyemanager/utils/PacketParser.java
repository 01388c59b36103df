/*
 * Turns server payloads into plain holder objects for the rest of the app. Payloads come in two
 * shapes. One is delimited text, where backspace separates fields and form feed separates records,
 * with tab or underscore in a few message formats. The other is an Object[] of Integer and byte[]
 * elements, where each byte[] is decoded into a String. Every method is static and there are no
 * static fields, so calls share no state and may come in any order. Some parsers take a Context
 * only to look up localized labels, and `buildIotMessageText` is the one private helper, used by
 * `parseIotMessage`.
 */
package kr.co.dalritec.catseyemanager.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.model.MediaType;
import kr.co.dalritec.catseyemanager.model.ResultCode;
import kr.co.dalritec.catseyemanager.model.GroupInviteResult;
import kr.co.dalritec.catseyemanager.model.DeviceType;

public class PacketParser {
    /**
     * Result of `parseConfig`. `flag` is true only when the third field is exactly "1".
     */
    public static class Config {
        public int userId;
        public String nick;
        public boolean flag;
    }

    /**
     * Expects at least three backspace-separated fields: user id, nick, flag. String.split drops
     * trailing empty strings, so "5\btext\b" yields two elements and sstr[2] throws
     * ArrayIndexOutOfBoundsException, while "5\b\b0" keeps the empty nick. A null str throws
     * NullPointerException.
     */
    public static Config parseConfig(String str) {
        Config c = new Config();

        String[] sstr = str.split("\b");
        c.userId = Integer.parseInt(sstr[0]);
        c.nick = sstr[1];
        // Only the exact text "1" counts as true. "true", " 1" or "01" all give false.
        c.flag = "1".equals(sstr[2]);

        return c;
    }

    /**
     * Splits the text into records on form feed, then each record into 12 backspace fields in
     * fixed positions: id, name, main camera, alarm, four status ints, security level, door-lock
     * level, user level, registered. For example, "7\bHome\bcam1\b1\b0\b0\b0\b0\b2\b1\b5\b1" gives
     * group 7 named Home, alarm on, MASTER and registered. A record with fewer fields, or whose
     * last fields are empty and so dropped by split, throws ArrayIndexOutOfBoundsException.
     */
    public static ArrayList<MemberProfile> parseGroupList(Context context, String str) {
        ArrayList<MemberProfile> groups = null;

        // Null and empty input both return null rather than an empty list, so callers must check
        // for null.
        if (str == null || str.equals("")) {
            return null;
        } else {
            String[] strs = str.split("\f");
            // The capacity equals the record count, because each form-feed chunk becomes exactly
            // one profile.
            groups = new ArrayList<>(strs.length);
            for (int i = 0; i < strs.length; i++) {
                String[] items = strs[i].split("\b");

                // A NumberFormatException here is not caught, so one bad record aborts the whole
                // list and nothing is returned.
                int groupId = Integer.parseInt(items[0]);
                String groupName = items[1];

                String mainCam = items[2];
                boolean alarmOn = "1".equals(items[3]);
                int alertStatus = Integer.parseInt(items[4]);
                int doorStatus = Integer.parseInt(items[5]);
                int motionStatus = Integer.parseInt(items[6]);
                int messageStatus = Integer.parseInt(items[7]);
                int securityLevel = Integer.parseInt(items[8]);
                int doorLockLevel = Integer.parseInt(items[9]);
                int userLevel = Integer.parseInt(items[10]);
                boolean registered = "1".equals(items[11]);
                // These four labels come from fixed resources and are the same for every record,
                // whatever the numeric status values are.
                String alertStatusText = context.getString(R.string.label_group_list_item_alert_status);
                String doorStatusText = context.getString(R.string.label_group_list_item_door_status);
                String motionStatusText = context.getString(R.string.label_group_list_item_motion_status);
                String messageStatusText = context.getString(R.string.label_group_list_item_message_status);

                MemberProfile p = new MemberProfile();
                p.name = groupName;
                p.groupId = groupId;
                p.mainCam = mainCam;
                p.alarmOn = alarmOn;
                p.alertStatus = alertStatus;
                p.doorStatus = doorStatus;
                p.motionStatus = motionStatus;
                p.messageStatus = messageStatus;
                p.securityLevel = securityLevel;
                p.doorLockLevel = doorLockLevel;
                p.alertStatusText = alertStatusText;
                p.doorStatusText = doorStatusText;
                p.motionStatusText = motionStatusText;
                p.messageStatusText = messageStatusText;
                // Selection and image are not part of the payload, so each profile starts
                // unselected and without an image.
                p.selected = false;
                // Unknown level numbers fall back to GUEST in `fromLevel`. For example, 5 becomes
                // MASTER but 3 becomes GUEST.
                p.userLevel = UserLevel.fromLevel(userLevel);
                p.registered = registered;
                p.image = null;
                groups.add(p);
            }
        }

        return groups;
    }

    /**
     * Returns null when v is null. Expects v[0] as Integer and v[1] as byte[] decoded with the
     * platform default charset. The result is always a registered MASTER with the alarm on; mainCam
     * stays null and the status ints stay 0.
     */
    public static MemberProfile parseMasterProfile(Context context, Object[] v) {
        MemberProfile p = null;

        // The empty branch leaves p null, so a null array returns null.
        if (v == null) {
        } else {
            // A null element or one that is not an Integer throws here, either
            // NullPointerException on unboxing or ClassCastException.
            int groupId = (Integer)v[0];
            String groupName = new String((byte[]) v[1]);

            p = new MemberProfile();
            p.groupId = groupId;
            p.name = groupName;
            p.alarmOn = true;
            p.userLevel = UserLevel.MASTER;
            p.alertStatusText = context.getString(R.string.label_group_list_item_alert_status);
            p.doorStatusText = context.getString(R.string.label_group_list_item_door_status);
            p.motionStatusText = context.getString(R.string.label_group_list_item_motion_status);
            p.messageStatusText = context.getString(R.string.label_group_list_item_message_status);
            p.registered = true;
        }

        return p;
    }

    /**
     * Returns -1 when v is null. A payload whose first value really is -1 gives the same result,
     * so -1 cannot tell the two apart.
     */
    public static int readInt(Object[] v) {
        int i = -1;
        if (v != null) {
            i = (Integer) v[0];
        }
        return i;
    }

    /**
     * Serializable holder for an integer id and a decoded text, built by `parseNamedItem`.
     */
    public static class NamedItem implements Serializable {
        public int id;
        public String text;

        public NamedItem(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    /**
     * Returns null for a null array. Otherwise v[0] is the Integer id and v[1] is a byte[] decoded
     * with the platform default charset.
     */
    public static NamedItem parseNamedItem(Object[] v) {
        NamedItem ret = null;

        if (v == null) {
            ret = null;
        } else {
            int id = (Integer) v[0];
            String text = new String((byte[]) v[1]);
            ret = new NamedItem(id, text);
        }

        return ret;
    }

    public static class ToggleItem implements Serializable {
        public int id;
        public boolean flag;

        public ToggleItem(int id, boolean flag) {
            this.id = id;
            this.flag = flag;
        }
    }

    /**
     * v[1] equal to 1 is true; any other integer, including 2, is false. This returns ToggleItem;
     * parseFlagItem reads the same layout and returns FlagItem.
     */
    public static ToggleItem parseToggleItem(Object[] v) {
        ToggleItem ret = null;

        if (v == null) {
            ret = null;
        } else {
            int id = (Integer) v[0];
            // The element must be an Integer. A Boolean here would throw ClassCastException rather
            // than being read as a flag.
            boolean flag = ((Integer) v[1]) == 1;
            ret = new ToggleItem(id, flag);
        }

        return ret;
    }

    public static class CodeItem implements Serializable {
        public int id;
        public int userId;
        public String nick;

        public CodeItem(int id, int userId, String nick) {
            this.id = id;
            this.userId = userId;
            this.nick = nick;
        }
    }

    /**
     * v[2] is decoded explicitly as UTF-8. Every Java platform must support UTF-8, so the catch is
     * not expected to run; if it did, nick would stay null and the item would still be built.
     */
    public static CodeItem parseCodeItem(Object[] v) {
        CodeItem ret = null;

        if (v == null) {
            ret = null;
        } else {
            int id = (Integer) v[0];
            int userId = (Integer) v[1];
            String nick = null;

            try {
                // "UTF8" is a standard alias that Java accepts for the UTF-8 charset, so this
                // decodes the nick independently of the platform default.
                nick = new String((byte[]) v[2], "UTF8");
            } catch(UnsupportedEncodingException exc) {
                exc.printStackTrace();
            }
            ret = new CodeItem(id, userId, nick);
        }

        return ret;
    }

    public static class TypedItem implements Serializable {
        public int id;
        public int userId;
        public UserLevel level;

        public TypedItem(int id, int userId, UserLevel level) {
            this.id = id;
            this.userId = userId;
            this.level = level;
        }
    }

    /**
     * Reads three Integers: id, user id and a level number. The level number is mapped through
     * `UserLevel.fromLevel`, so an unknown value gives GUEST, never null.
     */
    public static TypedItem parseTypedItem(Object[] v) {
        TypedItem ret = null;

        if (v == null) {
            ret = null;
        } else {
            int id = (Integer) v[0];
            int userId = (Integer) v[1];
            UserLevel level = UserLevel.fromLevel((Integer) v[2]);
            ret = new TypedItem(id, userId, level);
        }

        return ret;
    }

    public static class TextItem implements Serializable {
        public int id;
        public String cameraId;

        public TextItem(int id, String cameraId) {
            this.id = id;
            this.cameraId = cameraId;
        }
    }

    /**
     * Returns null for a null array. An empty byte[] in v[1] gives an empty camera id, not null.
     */
    public static TextItem parseTextItem(Object[] v) {
        TextItem ret = null;

        if (v == null) {
            ret = null;
        } else {
            int id = (Integer) v[0];
            String cameraId = new String((byte[]) v[1]);
            ret = new TextItem(id, cameraId);
        }

        return ret;
    }

    public static class IntPair implements Serializable {
        public int groupId;
        public int memberId;

        public IntPair(int groupId, int memberId) {
            this.groupId = groupId;
            this.memberId = memberId;
        }
    }

    /**
     * Two Integers: v[0] becomes groupId and v[1] becomes memberId. Null v returns null.
     */
    public static IntPair parseIntPair(Object[] v) {
        IntPair ret = null;

        if (v == null) {
            ret = null;
        } else {
            int groupId = (Integer) v[0];
            int memberId = (Integer) v[1];
            ret = new IntPair(groupId, memberId);
        }

        return ret;
    }

    public static class FlagItem implements Serializable {
        public int id;
        public boolean flag;

        public FlagItem(int id, boolean flag) {
            this.id = id;
            this.flag = flag;
        }
    }

    /**
     * Same layout and flag rule as parseToggleItem: only 1 is true.
     */
    public static FlagItem parseFlagItem(Object[] v) {
        FlagItem ret = null;

        if (v == null) {
            ret = null;
        } else {
            int id = (Integer) v[0];
            boolean flag = ((Integer) v[1]) == 1;
            ret = new FlagItem(id, flag);
        }

        return ret;
    }

    public static class Attachment implements Serializable {
        public String cameraId;
        public byte[] data;

        public Attachment(String cameraId, byte[] data) {
            this.cameraId = cameraId;
            this.data = data;
        }
    }

    /**
     * Java assert only runs when assertions are enabled, which they usually are not on Android;
     * without it a null v throws NullPointerException at v[0]. An empty camera id means no attachment
     * and returns null even if v[1] holds data. The byte array is stored as passed, not copied.
     */
    public static Attachment parseAttachment(Object[] v) {
        assert(v != null);

        // A null v[0] throws NullPointerException when the String is built, before the empty check
        // below can run.
        String cameraId = new String((byte[]) v[0]);
        byte[] data = (byte[]) v[1];
        Attachment ret = null;

        // The emptiness test runs on the decoded text, so a zero-length byte array is what signals
        // that there is no attachment.
        if (cameraId.equals("")) {
            ret = null;
        } else {
            ret = new Attachment(cameraId, data);
        }

        return ret;
    }

    /**
     * One RTSP camera entry from `parseRoomInfo`. Its id field repeats the room id, so every entry
     * of one room carries the same id.
     */
    public static class ChildItem {
        public int id;
        public String cameraId;
        public String nick;
        public String url;

        public ChildItem(int id, String cameraId, String nick, String url) {
            this.id = id;
            this.cameraId = cameraId;
            this.nick = nick;
            this.url = url;
        }
    }

    /**
     * Built both from text by `parseRoomInfo` and from arrays by `parseDeviceDetail`. `kind` is
     * the raw type number mapped through `DeviceType.from`.
     */
    public static class DeviceDetail {
        public int id;
        public String sensorId;
        public String sensorName;
        public DeviceType kind;
        public int state;
        public int extra;
        public int flag;

        public DeviceDetail(int id, String sensorId, String sensorName, DeviceType kind, int state, int extra, int flag) {
            this.id = id;
            this.sensorId = sensorId;
            this.sensorName = sensorName;
            this.kind = kind;
            this.state = state;
            this.extra = extra;
            this.flag = flag;
        }
    }

    /**
     * Constructor order is id, cameraId, nick, extIp, intIp, port, status, mac. Neither parser
     * receives fields in this order, so each one reorders its fields before calling it.
     */
    public static class SensorDetail {
        public int id;
        public String cameraId;
        public String nick;
        public String extIp;
        public String intIp;
        public int port;
        public int status;
        public String mac;

        public SensorDetail(int id, String cameraId, String nick, String extIp, String intIp,
                            int port, int status, String mac) {
            this.id = id;
            this.cameraId = cameraId;
            this.nick = nick;
            this.extIp = extIp;
            this.intIp = intIp;
            this.port = port;
            this.status = status;
            this.mac = mac;
        }
    }

    /**
     * When built by `parseRoomInfo`, all three lists are non-null and are empty when their count
     * is 0.
     */
    public static class RoomInfo {
        public int id;
        public String mainCam;
        public boolean alarmOn;
        public boolean active;
        public ArrayList<SensorDetail> cameras;
        public ArrayList<DeviceDetail> devices;
        public ArrayList<ChildItem> rtspCameras;
    }

    /**
     * Reads one flat backspace-separated record with a running cursor i. The order is id, main
     * camera, alarm flag, active and a camera count, then 7 fields per camera. A device count
     * follows with 6 fields per device, then an RTSP camera count with 3 fields per RTSP camera.
     * Example: 1 camera, 2 devices and 0 RTSP cameras need 5 + 7 + 1 + 12 + 1 = 26 fields. Each count is read where the previous
     * block ends, so changing one block's width shifts every later read. Empty fields in the
     * middle survive split, but trailing empty fields are dropped and make later reads throw
     * ArrayIndexOutOfBoundsException.
     */
    public static RoomInfo parseRoomInfo(String str) {
        RoomInfo ret = null;

        if (str == null || "".equals(str)) {
            ret = null;
        } else {
            String[] flds = str.split("\b");

            // The cursor is shared by every block below. Each read advances it by one, so the
            // three count fields are located only by how many fields came before them.
            int i = 0;
            int id = Integer.parseInt(flds[i++]);
            String mainCam = flds[i++];
            boolean alarmOn = "1".equals(flds[i++]);
            boolean active = "1".equals(flds[i++]);
            // A negative count makes the ArrayList constructor throw IllegalArgumentException.
            int cameraCount = Integer.parseInt(flds[i++]);

            ArrayList<SensorDetail> cameras = new ArrayList<>(cameraCount);
            for (int s = 0; s < cameraCount; s++) {
                // The text order per camera is id, nick, external IP, port, status, mac, internal
                // IP. The constructor call below rearranges these into its own order.
                String cameraId = flds[i++];
                String cameraNick = flds[i++];
                String cameraExtIp = flds[i++];
                int cameraPort = Integer.parseInt(flds[i++]);
                int cameraStatus = Integer.parseInt(flds[i++]);
                String cameraMac = flds[i++];
                String cameraIntIp = flds[i++];

                // The room id, not a per-camera value, is stored as each camera's id.
                cameras.add(new SensorDetail(id, cameraId,
                                cameraNick, cameraExtIp,
                                cameraIntIp, cameraPort,
                                cameraStatus, cameraMac)
                );
            }

            int deviceCount = Integer.parseInt(flds[i++]);
            ArrayList<DeviceDetail> devices = new ArrayList<>(deviceCount);
            for (int s = 0; s < deviceCount; s++) {
                String deviceId = flds[i++];
                String deviceName = flds[i++];
                // The raw kind number is converted with `DeviceType.from` when the detail is
                // constructed.
                int deviceKind = Integer.parseInt(flds[i++]);
                int deviceState = Integer.parseInt(flds[i++]);
                int deviceExtra = Integer.parseInt(flds[i++]);
                int deviceFlag = Integer.parseInt(flds[i++]);

                devices.add(new DeviceDetail(id, deviceId, deviceName,
                                DeviceType.from(deviceKind),
                                deviceState, deviceExtra, deviceFlag)
                );
            }

            int rtspCount = Integer.parseInt(flds[i++]);
            ArrayList<ChildItem> rtspCameras = new ArrayList<>(rtspCount);
            for (int s = 0; s < rtspCount; s++) {
                String cameraId = flds[i++];
                String cameraNick = flds[i++];
                String cameraUrl = flds[i++];

                rtspCameras.add(new ChildItem(id, cameraId, cameraNick, cameraUrl));
            }

            // The result is created only after every block has parsed, so an exception partway
            // through leaves no partly filled RoomInfo. Fields after the last RTSP entry are never
            // read or checked.
            ret = new RoomInfo();
            ret.id = id;
            ret.mainCam = mainCam;
            ret.alarmOn = alarmOn;
            ret.active = active;
            ret.cameras = cameras;
            ret.devices = devices;
            ret.rtspCameras = rtspCameras;
        }

        return ret;
    }

    /**
     * Result of `parseContactCard`, combining decoded strings with a ResultCode mapped from an
     * int.
     */
    public static class ContactCard {
        public int id;
        public String nick;
        public String cameraId;
        public ResultCode result;
        public String url;

        /**
         * Takes cameraId before nick, unlike the other classes here; parseContactCard passes v[1]
         * as cameraId and v[2] as nick to match this order.
         */
        public ContactCard(int id, String cameraId, String nick, ResultCode result, String url) {
            this.id = id;
            this.nick = nick;
            this.cameraId = cameraId;
            this.result = result;
            this.url = url;
        }
    }

    /**
     * Five elements: Integer id, byte[] cameraId, byte[] nick, Integer result code, byte[] url;
     * strings use the default charset.
     */
    public static ContactCard parseContactCard(Object[] v) {
        // With assertions disabled, a null v reaches v[0] and throws NullPointerException, unlike
        // the parsers above that return null.
        assert(v != null);

        int id = (Integer) v[0];
        String cameraId = new String((byte[]) v[1]);
        String nick = new String((byte[]) v[2]);
        int result = (Integer) v[3];
        String url = new String((byte[]) v[4]);

        // The raw int result code is mapped through `ResultCode.from`; the raw number is not kept.
        return new ContactCard(id, cameraId, nick, ResultCode.from(result), url);
    }

    public static class RoleItem {
        public int id;
        public String cameraId;
        public ResultCode result;

        public RoleItem(int id, String cameraId, ResultCode result) {
            this.id = id;
            this.cameraId = cameraId;
            this.result = result;
        }
    }

    /**
     * Same layout as parseUserItem, parseKindItem, parseNamedKind and parseGuestItem: Integer id,
     * byte[] camera or sensor id, Integer result code.
     */
    public static RoleItem parseRoleItem(Object[] v) {
        assert(v != null);

        int id = (Integer) v[0];
        String cameraId = new String((byte[]) v[1]);
        ResultCode result = ResultCode.from((Integer) v[2]);

        return new RoleItem(id, cameraId, result);
    }

    public static class UserItem {
        public int id;
        public String sensorId;
        public ResultCode result;

        public UserItem(int id, String sensorId, ResultCode result) {
            this.id = id;
            this.sensorId = sensorId;
            this.result = result;
        }
    }

    /**
     * Same three-element layout as `parseRoleItem`, stored under sensorId instead of cameraId.
     */
    public static UserItem parseUserItem(Object[] v) {
        assert(v != null);

        int id = (Integer) v[0];
        String sensorId = new String((byte[]) v[1]);
        ResultCode result = ResultCode.from((Integer) v[2]);

        return new UserItem(id, sensorId, result);
    }

    public static class KindItem {
        public int id;
        public String sensorId;
        public ResultCode result;

        public KindItem(int id, String sensorId, ResultCode result) {
            this.id = id;
            this.sensorId = sensorId;
            this.result = result;
        }
    }

    /**
     * Same layout and decoding as `parseUserItem`. Only the result type differs.
     */
    public static KindItem parseKindItem(Object[] v) {
        assert(v != null);

        int id = (Integer) v[0];
        String sensorId = new String((byte[]) v[1]);
        ResultCode result = ResultCode.from((Integer) v[2]);

        return new KindItem(id, sensorId, result);
    }

    public static class NamedKind {
        public int id;
        public String cameraId;
        public ResultCode result;

        public NamedKind(int id, String cameraId, ResultCode result) {
            this.id = id;
            this.cameraId = cameraId;
            this.result = result;
        }
    }

    /**
     * Same layout as `parseRoleItem`, returning a NamedKind.
     */
    public static NamedKind parseNamedKind(Object[] v) {
        assert(v != null);

        int id = (Integer) v[0];
        String cameraId = new String((byte[]) v[1]);
        ResultCode result = ResultCode.from((Integer) v[2]);

        return new NamedKind(id, cameraId, result);
    }

    public static class GuestItem {
        public int id;
        public String cameraId;
        public ResultCode result;

        public GuestItem(int id, String cameraId, ResultCode result) {
            this.id = id;
            this.cameraId = cameraId;
            this.result = result;
        }
    }

    /**
     * Same layout as `parseRoleItem`, returning a GuestItem.
     */
    public static GuestItem parseGuestItem(Object[] v) {
        assert(v != null);

        int id = (Integer) v[0];
        String cameraId = new String((byte[]) v[1]);
        ResultCode result = ResultCode.from((Integer) v[2]);

        return new GuestItem(id, cameraId, result);
    }

    public static class GroupInfo {
        public int id;
        public String cameraId;
        public String nick;
        public ResultCode result;

        public GroupInfo(int id, String cameraId, String nick, ResultCode result) {
            this.id = id;
            this.cameraId = cameraId;
            this.nick = nick;
            this.result = result;
        }
    }

    /**
     * Four elements: Integer id, byte[] cameraId, byte[] nick, Integer result code. parseGroupUser
     * reads the same layout.
     */
    public static GroupInfo parseGroupInfo(Object[] v) {
        assert(v != null);

        int id = (Integer) v[0];
        String cameraId = new String((byte[]) v[1]);
        String nick = new String((byte[]) v[2]);
        ResultCode result = ResultCode.from((Integer) v[3]);

        return new GroupInfo(id, cameraId, nick, result);
    }

    public static class GroupUser {
        public int id;
        public String cameraId;
        public String nick;
        public ResultCode result;

        public GroupUser(int id, String cameraId, String nick, ResultCode result) {
            this.id = id;
            this.cameraId = cameraId;
            this.nick = nick;
            this.result = result;
        }
    }

    /**
     * Same four elements and decoding as `parseGroupInfo`, returning a GroupUser.
     */
    public static GroupUser parseGroupUser(Object[] v) {
        assert(v != null);

        int id = (Integer) v[0];
        String cameraId = new String((byte[]) v[1]);
        String nick = new String((byte[]) v[2]);
        ResultCode result = ResultCode.from((Integer) v[3]);

        return new GroupUser(id, cameraId, nick, result);
    }

    public static class ParamItem {
        public int id;
        public String sensorId;
        public String sensorName;
        public ResultCode result;

        public ParamItem(int id, String sensorId, String sensorName, ResultCode result) {
            this.id = id;
            this.sensorId = sensorId;
            this.sensorName = sensorName;
            this.result = result;
        }
    }

    /**
     * Four elements: Integer id, byte[] sensor id, byte[] sensor name, Integer result code. Both
     * strings use the default charset.
     */
    public static ParamItem parseParamItem(Object[] v) {
        assert(v != null);

        int id = (Integer) v[0];
        String sensorId = new String((byte[]) v[1]);
        String sensorName = new String((byte[]) v[2]);
        ResultCode result = ResultCode.from((Integer) v[3]);

        return new ParamItem(id, sensorId, sensorName, result);
    }

    /**
     * Element order differs from constructor order. v[3] is the mac but is passed last, while
     * v[4] extIp and v[5] intIp come before the two ints.
     */
    public static SensorDetail parseSensorDetail(Object[] v) {
        SensorDetail s = null;

        if (v == null) {
            s = null;
        } else {
            int id = (Integer) v[0];
            String cameraId = new String((byte[]) v[1]);
            String nick = new String((byte[]) v[2]);
            String mac = new String((byte[]) v[3]);
            String extIp = new String((byte[]) v[4]);
            String intIp = new String((byte[]) v[5]);
            // Port and status are the last two elements, after the three strings that precede
            // them.
            int port = (Integer) v[6];
            int status = (Integer) v[7];

            s = new SensorDetail(id, cameraId, nick,
                    extIp, intIp,
                    port, status, mac
            );
        }

        return s;
    }

    /**
     * Seven elements in the same order as the DeviceDetail constructor: id, device id, device
     * name, kind, state, extra, flag. Null v returns null.
     */
    public static DeviceDetail parseDeviceDetail(Object[] v) {
        DeviceDetail d = null;

        if (v == null) {
            d = null;
        } else {
            int id = (Integer) v[0];
            String deviceId = new String((byte[]) v[1]);
            String deviceName = new String((byte[]) v[2]);
            int deviceKind = (Integer) v[3];
            int deviceState = (Integer) v[4];
            int deviceExtra = (Integer) v[5];
            int deviceFlag = (Integer) v[6];

            d = new DeviceDetail(id, deviceId, deviceName,
                    DeviceType.from(deviceKind),
                    deviceState, deviceExtra, deviceFlag
            );
        }

        return d;
    }

    public static class PeripheralInfo {
        public int id;
        public int index;
        public String sensorId;
        public int state;
        public int y;

        public PeripheralInfo(int id, int index, String sensorId, int state, int y) {
            this.id = id;
            this.index = index;
            this.sensorId = sensorId;
            this.state = state;
            this.y = y;
        }
    }

    /**
     * Five elements: group id, index, sensor id bytes, state and y. The group id is stored in the
     * id field.
     */
    public static PeripheralInfo parsePeripheralInfo(Object[] v) {
        PeripheralInfo s = null;

        if (v == null) {
            s = null;
        } else {
            int groupId = (Integer) v[0];
            int index = (Integer) v[1];
            String sensorId = new String((byte[]) v[2]);
            int state = (Integer) v[3];
            int y = (Integer) v[4];

            s = new PeripheralInfo(groupId, index, sensorId, state, y);
        }

        return s;
    }

    public static class Wrapper {
        public GroupInviteResult result;

        public Wrapper(GroupInviteResult result) {
            this.result = result;
        }
    }

    /**
     * Reads only v[0] and maps that result code through `GroupInviteResult.fromCode`.
     */
    public static Wrapper parseWrapper(Object[] v) {
        assert(v != null);

        int resultCode = (Integer) v[0];
        return new Wrapper(GroupInviteResult.fromCode(resultCode));
    }

    /**
     * `size` is read from its own element and is not compared with the length of `data`, so the
     * two can differ.
     */
    public static class SensorData {
        public int id;
        public int fileId;
        public MediaType type;
        public int size;
        public byte[] data;

        public SensorData(int id, int fileId, MediaType type, int size, byte[] data) {
            this.id = id;
            this.fileId = fileId;
            this.type = type;
            this.size = size;
            this.data = data;
        }
    }

    /**
     * Five elements: id, file id, media type code, size and raw bytes. The media code is mapped
     * with `MediaType.fromCode` and the byte array is kept as passed.
     */
    public static SensorData parseSensorData(Object[] v) {
        assert(v != null);

        int id = (Integer) v[0];
        int fileId = (Integer) v[1];
        MediaType type = MediaType.fromCode((Integer) v[2]);
        int size = (Integer) v[3];
        byte[] data = (byte[]) v[4];

        return new SensorData(id, fileId, type, size, data);
    }

    public static class SensorLevel {
        public int id;
        public int userId;
        public String nick;
        public UserLevel level;

        public SensorLevel(int id, int userId, String nick, UserLevel level) {
            this.id = id;
            this.userId = userId;
            this.nick = nick;
            this.level = level;
        }
    }

    /**
     * i walks v in fixed order: group id, user id, UTF-8 nick, level. The nick stays null if
     * decoding fails.
     */
    public static SensorLevel parseSensorLevel(Object[] v) {
        SensorLevel s = null;

        if (v == null) {
            s = null;
        } else {
            int i = 0;
            int groupId = (Integer) v[i++];
            int userId = (Integer) v[i++];
            String nick = null;

            try {
                nick = new String((byte[]) v[i++], "UTF8");
            } catch(UnsupportedEncodingException exc) {
                exc.printStackTrace();
            }
            UserLevel level = UserLevel.fromLevel((Integer) v[i++]);

            s = new SensorLevel(groupId, userId, nick, level);
        }

        return s;
    }

    public static class BoolStatus {
        public int groupId;
        public boolean succeeded;

        public BoolStatus(int groupId, boolean succeeded) {
            this.groupId = groupId;
            this.succeeded = succeeded;
        }
    }

    /**
     * Same flag rule as parseToggleItem: only 1 is true.
     */
    public static BoolStatus parseBoolStatus(Object[] v) {
        assert(v != null);

        int groupId = (Integer) v[0];
        boolean flag = ((Integer) v[1]) == 1;
        return new BoolStatus(groupId, flag);
    }

    public static class ContactNames {
        public int id;
        public String name;
        public String inviter;
        public String note;

        public ContactNames(int id, String name, String inviter, String note) {
            this.id = id;
            this.name = name;
            this.inviter = inviter;
            this.note = note;
        }
    }

    /**
     * All three strings are decoded as UTF-8 inside one try. If decoding failed partway, the names
     * already decoded would keep their values and the rest would stay null.
     */
    public static ContactNames parseContactNames(Object[] v) {
        assert(v != null);

        int groupId = (Integer) v[0];
        String groupName = null;
        String inviter = null;
        String note = null;

        try {
            groupName = new String((byte[]) v[1], "UTF8");
            inviter = new String((byte[]) v[2], "UTF8");
            note = new String((byte[]) v[3], "UTF8");
        } catch(UnsupportedEncodingException exc) {
            exc.printStackTrace();
        }

        return new ContactNames(
                groupId, groupName, inviter, note
        );
    }

    public static class ZoneItem {
        public int id;
        public String name;
        public String inviter;
        public String note;

        public ZoneItem(int id, String name, String inviter, String note) {
            this.id = id;
            this.name = name;
            this.inviter = inviter;
            this.note = note;
        }
    }

    /**
     * v[0] is one UTF-8 string of form-feed records, each with 4 backspace fields: id, name,
     * inviter, note. An empty string gives null, not an empty list. A record with an empty note
     * loses that trailing field in split, so iflds[3] throws ArrayIndexOutOfBoundsException.
     */
    public static ArrayList<ZoneItem> parseInviteList(Object[] v) {
        ZoneItem invite = null;
        ArrayList<ZoneItem> invites = null;

        try {
            assert(v != null);

            String invitesStr = new String((byte[])v[0], "UTF8");
            if (invitesStr == null || "".equals(invitesStr)) {
                invites = null;
            } else {
                invites = new ArrayList<ZoneItem>();
                String[] flds = invitesStr.split("\f");
                for (int i = 0; i < flds.length; i++) {
                    String[] iflds = flds[i].split("\b");
                    // Only UnsupportedEncodingException is caught, so a non-numeric id throws
                    // NumberFormatException out of this method.
                    int groupId = Integer.parseInt(iflds[0]);
                    String name = iflds[1];
                    String inviter = iflds[2];
                    String note = iflds[3];
                    invite = new ZoneItem(
                            groupId, name, inviter, note
                    );
                    invites.add(invite);
                }
            }
        } catch(UnsupportedEncodingException exc) {
            // Resetting to null here discards any records already collected.
            exc.printStackTrace();
            invites = null;
        }

        return invites;
    }

    public static class MemberItem {
        public int id;
        public String name;
        public String loginId;
        public UserLevel level;

        public MemberItem(int id, String name, String loginId, UserLevel level) {
            this.id = id;
            this.name = name;
            this.loginId = loginId;
            this.level = level;
        }
    }

    public static class MemberList {
        public int groupId;
        public ArrayList<MemberItem> members;
    }

    /**
     * The first form-feed chunk is the group id. Every later chunk is a member with four backspace
     * fields: user id, name, login id, level. For example, "3\f10\bx\by\b2" gives group 3 with one
     * MANAGER member. "3" alone gives an empty member list, and a null or empty string returns
     * null.
     */
    public static MemberList parseMemberList(String str) {
        MemberList lst = null;
        if (str == null || "".equals(str)) {
            lst = null;
        } else {
            lst = new MemberList();
            ArrayList<MemberItem> members = new ArrayList<>();
            String[] flds = str.split("\f");
            lst.groupId = Integer.parseInt(flds[0]);
            for (int i = 1; i < flds.length; i++) {
                String[] mfs = flds[i].split("\b");
                int userId = Integer.parseInt(mfs[0]);
                String name = mfs[1];
                String loginId = mfs[2];
                UserLevel level = UserLevel.fromLevel(
                        Integer.parseInt(mfs[3])
                );
                members.add(new MemberItem(
                                userId, name, loginId, level
                        )
                );
            }
            lst.members = members;
        }

        return lst;
    }

    /**
     * One message from `parseEventList`. `mid` is declared long, but the parsers read it with
     * `Integer.parseInt`, so values outside the int range throw NumberFormatException.
     */
    public static class EventLog {
        public long mid;
        public int uid;
        public String nick;
        public int readCount;
        public int type;
        public String contents;
        public int uts;
        public EventLog() {
        }
        public EventLog(long mid, int uid, String nick, int readCount, int type, String contents, int uts) {
            this.mid = mid;
            this.uid = uid;
            this.nick = nick;
            this.readCount = readCount;
            this.type = type;
            this.contents = contents;
            this.uts = uts;
        }
    }

    public static class EventList {
        public int id;
        public ArrayList<EventLog> events;
    }

    /**
     * The first form-feed chunk is the group id; a non-numeric one returns null. A
     * NumberFormatException inside a 7-field record is not caught and propagates.
     */
    public static EventList parseEventList(String str) {
        EventList e = null;

        if (str == null || "".equals(str)) {
            e = null;
        } else {
            String[] efs = str.split("\f");
            int groupId = 0;
            try {
                groupId = Integer.parseInt(efs[0]);
            } catch(NumberFormatException exc) {
                exc.printStackTrace();
                return null;
            }
            e = new EventList();
            e.id = groupId;
            // The capacity is one more than the number of records, because the first chunk is the
            // group id.
            e.events = new ArrayList<EventLog>(efs.length);
            for (int i = 1; i < efs.length; i++) {
                String[] flds = efs[i].split("\b");
                // records without exactly 7 fields are skipped
                if (flds.length == 7) {
                    // Parsed as an int and widened to long when stored.
                    int mid = Integer.parseInt(flds[0]);
                    int uid = Integer.parseInt(flds[1]);
                    String nick = flds[2];
                    int readCount = Integer.parseInt(flds[3]);
                    int type = Integer.parseInt(flds[4]);
                    String contents = flds[5];
                    int uts = Integer.parseInt(flds[6]);
                    e.events.add(new EventLog(
                                    mid, uid, nick, readCount, type, contents, uts
                            )
                    );
                }
            }
        }

        return e;
    }

    /**
     * One standalone event that carries its group id, in the same field order as an EventLog
     * record after that id.
     */
    public static class ExtendedEvent {
        public int groupId;
        public long mid;
        public int uid;
        public String nick;
        public int readCount;
        public int type;
        public String contents;
        public int uts;

        public ExtendedEvent() {
        }
        public ExtendedEvent(int groupId, long mid, int uid, String nick, int readCount, int type, String contents, int uts) {
            this.groupId = groupId;
            this.mid = mid;
            this.uid = uid;
            this.nick = nick;
            this.readCount = readCount;
            this.type = type;
            this.contents = contents;
            this.uts = uts;
        }
    }

    /**
     * Returns null unless the record splits into exactly 8 fields. split drops a trailing empty
     * field, so an empty uts gives 7 fields and null.
     */
    public static ExtendedEvent parseExtendedEvent(String str) {
        ExtendedEvent e = null;

        if (str == null || "".equals(str)) {
            e = null;
        } else {
            String[] efs = str.split("\b");
            if (efs.length != 8) {
                e = null;
            } else if (efs.length == 8) {
                int i = 0;
                int groupId = Integer.parseInt(efs[i++]);
                // Read as an int and widened, so a mid beyond the int range throws
                // NumberFormatException.
                long mid = Integer.parseInt(efs[i++]);
                int uid = Integer.parseInt(efs[i++]);
                String nick = efs[i++];
                int readCount = Integer.parseInt(efs[i++]);
                int type = Integer.parseInt(efs[i++]);
                String contents = efs[i++];
                int uts = Integer.parseInt(efs[i++]);
                e = new ExtendedEvent(
                        groupId, mid, uid,
                        nick, readCount, type, contents, uts
                );
            }
        }

        return e;
    }

    /**
     * The constructor leaves `message` unset. `parseIotMessage` fills it afterward from the other
     * fields.
     */
    public static class IotMessage {
        public String sensorId;
        public int state;
        public int battery;
        public DeviceType type;
        public String message;

        public IotMessage(String sensorId, int state, int battery, DeviceType type) {
            this.sensorId = sensorId;
            this.state = state;
            this.battery = battery;
            this.type = type;
        }
    }

    /**
     * Expects exactly four tab-separated fields: sensor id, state, battery and device type number.
     * Any other count returns null, and non-numeric numbers throw NumberFormatException.
     */
    public static IotMessage parseIotMessage(Context context, String str) {
        IotMessage iot = null;

        if (str == null || "".equals(str)) {
            iot = null;
        } else {
            String[] efs = str.split("\t");
            // split drops a trailing empty field, so an empty type field leaves three parts and
            // returns null.
            if (efs.length != 4) {
                iot = null;
            } else {
                int i = 0;
                String sensorId = efs[i++];

                int state = Integer.parseInt(efs[i++]);
                int battery = Integer.parseInt(efs[i++]);
                int type = Integer.parseInt(efs[i++]);

                iot = new IotMessage(sensorId, state, battery, DeviceType.from(type));
                // This must run after construction, because the text builder reads type, state,
                // sensorId and battery from the object itself.
                iot.message = buildIotMessageText(context, iot);
            }
        }

        return iot;
    }

    public static class AlarmNotice {
        public String title;
        public String message;

        public AlarmNotice(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    public static AlarmNotice parseAlarmNotice(Context context, String str) {
        AlarmNotice a = null;

        if (str == null || "".equals(str)) {
            a = null;
        } else {
            // CHANGED_ALARM_<value>_<title>
            String[] flds = str.split("_");
            // A title that contains an underscore splits into more than four parts. For example,
            // "CHANGED_ALARM_1_Front_Door" gives five parts and returns null.
            if (flds.length != 4) {
                a = null;
            } else if ("CHANGED".equals(flds[0]) && "ALARM".equals(flds[1])) {
                // Only the value 1 selects the enabled text; any other integer selects disabled. A
                // non-numeric value throws NumberFormatException.
                String status = Integer.parseInt(flds[2]) == 1 ?
                        context.getString(R.string.chatting_message_notice_alert_status_enabled) :
                        context.getString(R.string.chatting_message_notice_alert_status_disabled);

                String title = flds[3];

                // The notice title is the raw title from the payload, and the message is the
                // localized status text.
                a = new AlarmNotice(title, status);
            } else {
                a = null;
            }
        }

        return a;
    }

    public static class IdText {
        public int id;
        public String text;

        public IdText(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    /**
     * Splits on tab. For example, "12\thello" gives id 12 and text hello, and "12" gives id 12
     * with null text. Fields after the second are ignored. For "12\t", split drops the trailing
     * empty field, so the else branch parses "12\t" as a whole and throws NumberFormatException. A
     * null str throws NullPointerException.
     */
    public static IdText parseIdText(String str) {
        IdText ret = null;
        String[] flds = str.split("\t");
        if (flds.length > 1) {
            int i = 0;
            int id = Integer.parseInt(flds[i++]);
            String text = flds[i++];
            ret = new IdText(id, text);
        } else {
            int id = Integer.parseInt(str);
            ret = new IdText(id, null);
        }
        return ret;
    }

    /**
     * Picks a localized text by device type. For the binary types, state 1 selects one wording and
     * any other value the opposite. BUTTON and KEYPAD ignore the state, and every unlisted type
     * gets the unregistered-sensor text. The sensor id and battery are then appended. For example,
     * DOOR with state 0, sensor "s1" and battery 80 gives the door-closed text, a newline, "(s1)",
     * the battery label and "80".
     */
    private static String buildIotMessageText(Context context, IotMessage iot) {
        String desc;
        int resId;

        switch(iot.type) {
            case BUTTON:
                resId = R.string.iot_message_button_status_changed;
                break;

            case KEYPAD:
                resId = R.string.iot_message_keypad_is_changed;
                break;

            case DOOR:
                resId = iot.state == 1 ?
                        R.string.iot_message_door_is_opened :
                        R.string.iot_message_door_is_closed;
                break;

            case READERBOX:
                resId = iot.state == 1 ?
                        R.string.iot_message_alert_is_set :
                        R.string.iot_message_alert_is_not_set;
                break;

            case PIR:
                resId = iot.state == 1 ?
                        R.string.iot_message_person_is_detected :
                        R.string.iot_message_person_is_not_detected;
                break;

            case GASLOCK:
                resId = iot.state == 1 ?
                        R.string.iot_message_gaslock_opened :
                        R.string.iot_message_gaslock_closed;
                break;

            case SOCKET:
                resId = iot.state == 1 ?
                        R.string.iot_message_socket_on :
                        R.string.iot_message_socket_off;
                break;

            default:
                resId = R.string.iot_message_unregistered_sensor_changed;
                break;
        }
        desc = context.getString(resId);
        // The sensor id goes on its own line, in parentheses, after the status text.
        desc += "\n(" + iot.sensorId + ")";
        // The battery number is appended directly after the label, with no separator or unit
        // added.
        desc += context.getString(R.string.iot_message_remain_battery) + iot.battery;
        return desc;
    }

    /**
     * Built by `parseGroupList` and `parseMasterProfile`. `image` is never set by these parsers
     * and stays null.
     */
    public static class MemberProfile implements Serializable {
        public int groupId;
        public Bitmap image;
        public String name;
        public String mainCam;
        public boolean alarmOn;
        public int alertStatus;
        public int doorStatus;
        public int motionStatus;
        public int messageStatus;
        public int securityLevel;
        public int doorLockLevel;
        public String alertStatusText;
        public String doorStatusText;
        public String motionStatusText;
        public String messageStatusText;
        public UserLevel userLevel;
        public boolean registered;
        public boolean selected;
        public MemberProfile() {
        }
        // copies every field except the image
        public MemberProfile(MemberProfile other) {
            this.groupId = other.groupId;
            this.name = other.name;
            this.mainCam = other.mainCam;
            this.alarmOn = other.alarmOn;
            this.alertStatus = other.alertStatus;
            this.doorStatus = other.doorStatus;
            this.motionStatus = other.motionStatus;
            this.messageStatus = other.messageStatus;
            this.securityLevel = other.securityLevel;
            this.doorLockLevel = other.doorLockLevel;
            this.alertStatusText = other.alertStatusText;
            this.doorStatusText = other.doorStatusText;
            this.motionStatusText = other.motionStatusText;
            this.messageStatusText = other.messageStatusText;
            this.userLevel = other.userLevel;
            this.registered = other.registered;
            this.selected = other.selected;
        }
    }

    /**
     * Level numbers are not contiguous. MASTER is 5, and 3 and 4 have no constant.
     */
    public enum UserLevel {
        GUEST(0),
        NORMAL(1),
        MANAGER(2),
        MASTER(5);

        private final int level;
        UserLevel(int level) {
            this.level = level;
        }
        public int getLevel() {
            return level;
        }
        /**
         * Scans the constants in declaration order and returns the first match. Any unmatched
         * value, such as 3 or -1, returns GUEST, so the result is never null and cannot be told
         * apart from a real level 0.
         */
        public static UserLevel fromLevel(int level) {
            for (UserLevel l : UserLevel.values()) {
                if (l.getLevel() == level) {
                    return l;
                }
            }
            return UserLevel.GUEST;
        }
    }
}
