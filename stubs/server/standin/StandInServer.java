/*
 * A stand-in for the app's server: a server that commands other machines (home
 * cameras, door/motion sensors, sockets, gas locks) on behalf of groups of users, with members,
 * invitations and a group chat. It is not the real thing: plain, in-memory, fresh on every start,
 * and every answer is computed from the requests it got (and the admin commands that make the
 * devices act). Accounts and devices come from the data files in stubs/server/data.
 *
 * Ports: 8003 speaks our wire format (stubs/README.md) with the codes of ClientRequestType and the
 * element layouts of PacketParser; 8080 serves the store page the app reads its market version
 * from. One CameraStandIn runs per online camera and one RtspCameraStandIn per RTSP line.
 *
 * A failure answer without elements (count 0) is the form the app checks as "null" (split null).
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;

public final class StandInServer {
    public static final int SESSION_PORT = 8003, HTTP_PORT = 8080;
    static final String PROTOCOL_VERSION = "1.0";

    /** Request codes (ClientRequestType). */
    static final class Rq {
        static final int START = 0, LOGIN = 2, LOGOUT = 5, REGIST_RID = 6, GROUP_ADD = 7, GROUP_DEL = 8,
            GROUP_MODIFY = 9, GROUP_LIST = 10, GROUP_DETAIL = 11, CAM_ADD = 12, CAM_DEL = 13, CAM_MODIFY = 14,
            BLE_ADD = 15, BLE_DEL = 16, BLE_MODIFY = 17, ALARM_ENABLE = 19, ALARM_DISABLE = 20, MESSAGE_SEND = 22,
            GET_CAM_JPEG = 24, BUNDLE_FRONT = 25, BUNDLE_REAR = 26, GET_FILE = 27, UNREGIST_RID = 28,
            MEMBER_LIST = 31, INVITE_LIST = 32, INVITE_REQUEST = 33, INVITE_ACCEPT = 34, INVITE_DENY = 35,
            SET_MAINCAM = 36, MEMBER_KICK = 37, MEMBER_PERM = 38, CAM_INFO = 40, BLE_INFO = 41, BLE_SET = 43,
            PERSONAL_ALARM = 44, RTSP_ADD = 46, RTSP_DEL = 47, RTSP_MODIFY = 48;
    }

    /** Event codes (ServerEventType). */
    static final class Ev {
        static final int CONNECTED = 3, LOGIN_SUCCEED = 7, LOGIN_FAILED = 8, LOGOUT = 10, GROUP_ADD = 12,
            GROUP_DEL = 13, GROUP_MODIFY = 14, GROUP_LIST = 15, GROUP_DETAIL = 16, CAM_ADD = 17, CAM_DEL = 18,
            CAM_MODIFY = 19, BLE_ADD = 20, BLE_DEL = 21, BLE_MODIFY = 22, SET_ALARM = 24, BUNDLE_FRONT = 27,
            MESSAGE_EACH = 28, CAM_JPEG = 29, BUNDLE_REAR = 30, SET_FILE = 31, MEMBER_LIST = 34, INVITE_LIST = 35,
            INVITE_REQUEST = 36, INVITE_ACCEPT = 37, INVITE_DENY = 38, SET_MAINCAM = 39, MEMBER_KICK = 40,
            MEMBER_PERM = 41, CAM_INFO = 42, BLE_INFO = 43, MEMBER_LEAVE = 44, INVITE_MESSAGE = 45, BLE_SET = 46,
            PERSONAL_ALARM = 47, RTSP_ADD = 49, RTSP_DEL = 50, RTSP_MODIFY = 51;
    }

    // UserLevel, DeviceType, ResultCode, GroupInviteResult, MessageType, MediaType values
    static final int GUEST = 0, NORMAL = 1, MANAGER = 2, MASTER = 5;
    static final int CAMERA = 1, DOOR = 0x20, READERBOX = 0x21, PIR = 0x22, SOCKET = 0x23, GASLOCK = 0x24;
    static final int OK = 1, FAILED = 0, NO_GROUP = -2, NO_PERM = -3, BAD_SERIAL = -4, NOT_OWNER = -5,
        ALREADY = -6, LIMIT = -7;
    static final int INVITE_OK = 0, INVITE_NO_GROUP = 1, INVITE_NO_PERM = 2, INVITE_NO_USER = 3,
        INVITE_ALREADY_INVITED = 4, INVITE_ALREADY_MEMBER = 5;
    static final int PERSON = 0, IOT = 1, NOTICE = 2, FILE = 3;
    static final int MOTION_JPEG = 2, ONLINE = 0, OFFLINE = 0xF0;
    static final int MAX_CAMERAS = 4, MAX_SENSORS = 8;

    static final class Account {
        final String loginId, password, nick; final int uid;
        final Map<String, String> rids = new LinkedHashMap<>(); // device uuid -> "lang token"
        Account(String loginId, String password, String nick, int uid) {
            this.loginId = loginId; this.password = password; this.nick = nick; this.uid = uid;
        }
    }

    static final class Member {
        final Account account; int level; boolean alarm = true; // the member's personal alarm
        Member(Account account, int level) { this.account = account; this.level = level; }
    }

    static final class Invite {
        final Account invitee; final String inviterNick, note;
        Invite(Account invitee, String inviterNick, String note) {
            this.invitee = invitee; this.inviterNick = inviterNick; this.note = note;
        }
    }

    static final class Device {
        final String serial, auth, intIp, extIp, mac; final int type, port; final boolean wantsStandIn;
        String nick; int state, battery; Group group; CameraStandIn standIn;
        Device(String serial, String auth, int type, String intIp, String extIp, int port, String mac,
               boolean wantsStandIn, int state, int battery) {
            this.serial = serial; this.auth = auth; this.type = type; this.intIp = intIp; this.extIp = extIp;
            this.port = port; this.mac = mac; this.wantsStandIn = wantsStandIn; this.state = state;
            this.battery = battery; this.nick = serial;
        }
        boolean camera() { return type == CAMERA; }
        int status() { return standIn != null ? ONLINE : OFFLINE; }
    }

    static final class Rtsp {
        final String id, url; String nick;
        Rtsp(String id, String nick, String url) { this.id = id; this.nick = nick; this.url = url; }
    }

    static final class Message {
        final int mid, uid, type, uts; final String nick, contents;
        Message(int mid, int uid, String nick, int type, String contents, int uts) {
            this.mid = mid; this.uid = uid; this.nick = nick; this.type = type; this.contents = contents; this.uts = uts;
        }
        /** mid, uid, nick, readCount, type, contents, uts (the bundle record; EACH puts gid in front). */
        String record() { return mid + "\b" + uid + "\b" + nick + "\b0\b" + type + "\b" + contents + "\b" + uts; }
    }

    static final class Group {
        final int gid; String name, mainCam = ""; boolean alarm;
        final Map<Integer, Member> members = new LinkedHashMap<>();   // by uid, join order
        final List<Device> devices = new ArrayList<>();               // cameras and sensors, add order
        final List<Rtsp> rtsps = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        final Map<Integer, Invite> invites = new LinkedHashMap<>();   // by invitee uid
        Group(int gid, String name) { this.gid = gid; this.name = name; }
        List<Device> cameras() { return devices.stream().filter(Device::camera).collect(Collectors.toList()); }
        List<Device> sensors() { return devices.stream().filter(d -> !d.camera()).collect(Collectors.toList()); }
        Device device(String serial) {
            for (Device d : devices) if (d.serial.equals(serial)) return d;
            return null;
        }
        Rtsp rtsp(String id) {
            for (Rtsp r : rtsps) if (r.id.equals(id)) return r;
            return null;
        }
        boolean any(int type) { return devices.stream().anyMatch(d -> d.type == type && d.state == 1); }
    }

    static final class StoredFile {
        final int fid; final String camera; final byte[] data; final Set<Integer> gids = new HashSet<>();
        StoredFile(int fid, String camera, byte[] data) { this.fid = fid; this.camera = camera; this.data = data; }
    }

    // ---- state (guarded by this) ----
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by login id
    private final Map<String, Device> devices = new LinkedHashMap<>();     // by serial
    private final TreeMap<Integer, Group> groups = new TreeMap<>();
    private final Map<Integer, StoredFile> files = new HashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<Integer> rtspPorts = new ArrayList<>();
    private final List<RtspCameraStandIn> rtspStandIns = new ArrayList<>();
    private int nextGid = 1, nextMid = 1, nextFid = 1, nextRtsp = 1;
    private volatile String storeVersion = "1.0.0";

    private ServerSocket sessionSocket, httpSocket;
    private final List<Thread> acceptThreads = new ArrayList<>();
    private volatile boolean stopped;
    private final CountDownLatch stoppedLatch = new CountDownLatch(1);

    private StandInServer() { }

    // =====================================================================================
    // start / stop
    // =====================================================================================

    public static StandInServer start(Path dataDir) throws IOException {
        StandInServer s = new StandInServer();
        s.load(dataDir);
        try {
            s.open();
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    private void load(Path dir) throws IOException {
        for (String[] f : lines(dir.resolve("accounts.txt"))) {
            if (f.length < 4) throw new IOException("accounts.txt: want loginId password nickname userId: " + String.join(" ", f));
            accounts.put(f[0], new Account(f[0], f[1], f[2], Integer.parseInt(f[3])));
        }
        for (String[] f : lines(dir.resolve("devices.txt"))) {
            if (f[0].equalsIgnoreCase("RTSP")) { rtspPorts.add(Integer.parseInt(f[1])); continue; }
            int type = Integer.decode(f[2]);
            Device d = type == CAMERA
                ? new Device(f[0], f[1], type, f[3], f[4], Integer.parseInt(f[5]), f[6], f[7].equalsIgnoreCase("online"), 0, 100)
                : new Device(f[0], f[1], type, "-", "-", 0, "-", false,
                             f.length > 3 ? Integer.parseInt(f[3]) : 0, f.length > 4 ? Integer.parseInt(f[4]) : 100);
            devices.put(d.serial, d);
        }
        Path version = dir.resolve("version.txt");
        if (Files.exists(version)) storeVersion = Files.readString(version).trim();
    }

    /** Non-blank, non-comment lines of a data file, split on white space. */
    private static List<String[]> lines(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (!line.isEmpty() && !line.startsWith("#")) out.add(line.split("\\s+"));
        }
        return out;
    }

    private void open() throws IOException {
        for (Device d : devices.values()) {
            if (!d.camera() || !d.wantsStandIn) continue;
            CameraStandIn cam = new CameraStandIn(d.serial, d.port);
            try {
                cam.start();
                d.standIn = cam;
            } catch (IOException e) {
                System.err.println("stand-in: camera " + d.serial + " on port " + d.port + " stays offline: " + e);
            }
        }
        for (int port : rtspPorts) {
            RtspCameraStandIn r = new RtspCameraStandIn(port);
            r.start();
            rtspStandIns.add(r);
        }
        sessionSocket = listen(SESSION_PORT);
        httpSocket = listen(HTTP_PORT);
        acceptThreads.add(daemon("stand-in session accept", () -> accept(sessionSocket, socket -> new Session(socket).start())));
        acceptThreads.add(daemon("stand-in http accept",
            () -> accept(httpSocket, socket -> daemon("stand-in http", () -> serveHttp(socket)))));
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port));
        return ss;
    }

    private void accept(ServerSocket ss, java.util.function.Consumer<Socket> handler) {
        while (!stopped) {
            try {
                handler.accept(ss.accept());
            } catch (IOException e) {
                if (ss.isClosed()) return;
            }
        }
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    public void stop() {
        stopped = true;
        stoppedLatch.countDown();
        closeQuietly(sessionSocket);
        closeQuietly(httpSocket);
        // a socket closed while a thread blocks in accept() is released when that thread leaves it
        for (Thread t : acceptThreads) {
            try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        for (Session s : sessions) s.close();
        for (Device d : devices.values()) {
            if (d.standIn != null) { d.standIn.stop(); d.standIn = null; }
        }
        for (RtspCameraStandIn r : rtspStandIns) r.stop();
        rtspStandIns.clear();
    }

    private static void closeQuietly(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
        StandInServer server = start(dir);
        System.out.println("stand-in server: session port " + SESSION_PORT + ", store page http://127.0.0.1:"
            + HTTP_PORT + "/store/apps/details?id=<package>; admin commands on stdin (help)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.strip().equals("quit")) { server.stop(); return; }
            String out = server.command(line);
            if (!out.isEmpty()) System.out.print(out.endsWith("\n") ? out : out + "\n");
            System.out.flush();
        }
        // stdin ended (e.g. started in the background): keep serving until the process is killed
        server.stoppedLatch.await();
    }

    // =====================================================================================
    // wire format
    // =====================================================================================

    /** One event frame: int32 what, int32 count, then 'I' int32 or 'S' int32 length + bytes. */
    static byte[] encode(int what, Object... elems) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(what);
            d.writeInt(elems.length);
            for (Object e : elems) {
                if (e instanceof Integer i) {
                    d.writeByte('I');
                    d.writeInt(i);
                } else {
                    byte[] s = e instanceof byte[] raw ? raw : String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                    d.writeByte('S');
                    d.writeInt(s.length);
                    d.write(s);
                }
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One connection of the session protocol: a reader thread and a writer thread with an outbox. */
    final class Session {
        final Socket socket;
        final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
        volatile Account user;
        private volatile boolean closed;

        Session(Socket socket) { this.socket = socket; }

        void start() {
            sessions.add(this);
            daemon("stand-in session reader", this::readLoop);
            daemon("stand-in session writer", this::writeLoop);
        }

        void send(int what, Object... elems) { if (!closed) outbox.add(encode(what, elems)); }

        private void readLoop() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (!closed) {
                    int code = in.readInt(), length = in.readInt();
                    if (length < 0 || length > (16 << 20)) throw new IOException("bad request length " + length);
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    try {
                        handle(this, code, new String(payload, StandardCharsets.UTF_8));
                    } catch (RuntimeException e) {
                        System.err.println("stand-in: request " + code + " failed: " + e);
                    }
                }
            } catch (IOException ignored) {
                // EOF or reset: the connection ends
            } finally {
                close();
            }
        }

        private void writeLoop() {
            try (OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
                while (true) {
                    byte[] frame = outbox.take();
                    if (frame.length == 0) return;
                    out.write(frame);
                    if (outbox.isEmpty()) out.flush();
                }
            } catch (IOException | InterruptedException ignored) {
            } finally {
                close();
            }
        }

        void close() {
            if (closed) return;
            closed = true;
            sessions.remove(this);
            outbox.add(new byte[0]);
            closeQuietly(socket);
        }
    }

    // =====================================================================================
    // helpers on state
    // =====================================================================================

    private void sendUser(Account a, int what, Object... elems) {
        for (Session s : sessions) if (s.user == a) s.send(what, elems);
    }

    private void sendMembers(Group g, int what, Object... elems) {
        for (Session s : sessions) if (s.user != null && g.members.containsKey(s.user.uid)) s.send(what, elems);
    }

    private Group group(String gid) { return groups.get(num(gid)); }

    private static Member member(Group g, Account a) { return g == null || a == null ? null : g.members.get(a.uid); }

    private static int level(Group g, Account a) { Member m = member(g, a); return m == null ? -1 : m.level; }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }

    /** The gid field of a request as an int for answers (0 when it is not a number). */
    static int gidOf(String[] f) { int g = num(f[0]); return g == Integer.MIN_VALUE ? 0 : g; }

    static String field(String[] f, int i) { return i < f.length ? f[i] : ""; }

    /** A name fit for a \b/\f-record: no separators, no tabs, not blank. */
    static String clean(String s) { return s.replaceAll("[\\x00-\\x1f]", " ").strip(); }

    static int now() { return (int) (System.currentTimeMillis() / 1000); }

    private void post(Group g, int type, int uid, String nick, String contents) {
        Message m = new Message(nextMid++, uid, nick.isEmpty() ? "-" : nick, type, contents.isEmpty() ? "-" : contents, now());
        g.messages.add(m);
        sendMembers(g, Ev.MESSAGE_EACH, g.gid + "\b" + m.record());
    }

    /** Arms or disarms the group alarm (the alert setting); reader boxes of the group follow it. */
    private void setAlarm(Group g, boolean on, int uid, String nick) {
        boolean changed = g.alarm != on;
        g.alarm = on;
        for (Device d : g.devices) if (d.type == READERBOX) d.state = on ? 1 : 0;
        sendMembers(g, Ev.SET_ALARM, g.gid, on ? 1 : 0);
        if (changed) post(g, NOTICE, uid, nick, "CHANGED_ALARM_" + (on ? 1 : 0) + "_" + g.name.replace('_', ' '));
    }

    /**
     * A sensor's state changed (by itself or by a member): tell its group and post an IoT message.
     * GROUP_BLE_SET (the answer to a switch) goes out for the switches only (socket, gas lock): the
     * group screen takes their states from it and the other sensors' states from the IoT message.
     */
    private void sensorChanged(Device d, int state) {
        d.state = state;
        Group g = d.group;
        if (g == null) return;
        if (d.type == SOCKET || d.type == GASLOCK) sendMembers(g, Ev.BLE_SET, g.gid, OK, d.serial, d.state, d.battery);
        post(g, IOT, 0, d.nick, d.serial + "\t" + d.state + "\t" + d.battery + "\t" + d.type);
        if (d.type == READERBOX && (state == 1) != g.alarm) setAlarm(g, state == 1, 0, d.nick);
    }

    private String groupRecord(Group g, Member m) {
        return String.join("\b", String.valueOf(g.gid), g.name, g.mainCam, bit(m.alarm), bit(g.alarm),
            bit(g.any(DOOR)), bit(g.any(PIR)), bit(!g.messages.isEmpty()), bit(g.alarm), bit(g.any(GASLOCK)),
            String.valueOf(m.level), "1");
    }

    static String bit(boolean b) { return b ? "1" : "0"; }

    private String detailRecord(Group g) {
        List<Object> f = new ArrayList<>(List.of(g.gid, g.mainCam, bit(g.alarm), 1));
        List<Device> cams = g.cameras(), sensors = g.sensors();
        f.add(cams.size());
        for (Device c : cams) f.addAll(List.of(c.serial, c.nick, c.extIp, c.port, c.status(), c.mac, c.intIp));
        f.add(sensors.size());
        for (Device s : sensors) f.addAll(List.of(s.serial, s.nick, s.type, s.state, s.battery, 0));
        f.add(g.rtsps.size());
        for (Rtsp r : g.rtsps) f.addAll(List.of(r.id, r.nick, r.url));
        return f.stream().map(String::valueOf).collect(Collectors.joining("\b"));
    }

    // =====================================================================================
    // requests
    // =====================================================================================

    private synchronized void handle(Session s, int code, String payload) {
        String[] f = payload.split("\b", -1);
        Account me = s.user;
        switch (code) {
            case Rq.START -> {
                s.send(Ev.CONNECTED, me != null ? 1 : 0, PROTOCOL_VERSION, s.socket.getInetAddress().getHostAddress());
                return;
            }
            case Rq.LOGIN -> {
                Account a = accounts.get(f[0]);
                if (a != null && a.password.equals(field(f, 1))) {
                    s.user = a;
                    s.send(Ev.LOGIN_SUCCEED, a.uid + "\b" + a.nick + "\b1");
                } else {
                    s.user = null;
                    s.send(Ev.LOGIN_FAILED);
                }
                return;
            }
            case Rq.LOGOUT -> {
                s.user = null;
                s.send(Ev.LOGOUT);
                return;
            }
            case Rq.UNREGIST_RID -> { // sent before login too (LoginActivity.onConnected)
                for (Account a : accounts.values()) if (me == null || a == me) a.rids.remove(payload);
                return;
            }
            default -> { }
        }
        if (me == null) {
            refuse(s, code, f, -1);
            return;
        }
        switch (code) {
            case Rq.REGIST_RID -> { if (f.length >= 4 && !f[3].isEmpty()) me.rids.put(f[3], f[1] + " " + f[2]); }
            case Rq.GROUP_ADD -> groupAdd(s, me, payload);
            case Rq.GROUP_DEL -> groupDel(s, me, f);
            case Rq.GROUP_MODIFY -> groupModify(s, me, f);
            case Rq.GROUP_LIST -> s.send(Ev.GROUP_LIST, groups.values().stream().filter(g -> member(g, me) != null)
                .map(g -> groupRecord(g, member(g, me))).collect(Collectors.joining("\f")));
            case Rq.GROUP_DETAIL -> {
                Group g = group(f[0]);
                s.send(Ev.GROUP_DETAIL, member(g, me) != null ? detailRecord(g) : "");
            }
            case Rq.ALARM_ENABLE, Rq.ALARM_DISABLE -> {
                Group g = group(f[0]);
                if (level(g, me) >= NORMAL) setAlarm(g, code == Rq.ALARM_ENABLE, me.uid, me.nick);
                else s.send(Ev.SET_ALARM);
            }
            case Rq.PERSONAL_ALARM -> {
                Member m = member(group(f[0]), me);
                if (m != null) {
                    m.alarm = num(field(f, 1)) == 1;
                    sendUser(me, Ev.PERSONAL_ALARM, gidOf(f), m.alarm ? 1 : 0);
                } else {
                    s.send(Ev.PERSONAL_ALARM, gidOf(f), 0);
                }
            }
            case Rq.SET_MAINCAM -> {
                Group g = group(f[0]);
                Device d = g == null ? null : g.device(field(f, 1));
                if (level(g, me) >= MANAGER && d != null && d.camera()) {
                    g.mainCam = d.serial;
                    sendMembers(g, Ev.SET_MAINCAM, g.gid, d.serial);
                } else {
                    s.send(Ev.SET_MAINCAM);
                }
            }
            case Rq.GET_CAM_JPEG -> {
                Device d = devices.get(payload);
                if (d != null && d.camera() && member(d.group, me) != null) {
                    // The snapshot is fetched from the camera, which takes a moment.
                    byte[] jpeg = d.standIn != null ? d.standIn.jpeg() : new byte[0];
                    daemon("jpeg " + d.serial, () -> {
                        try { Thread.sleep(300); } catch (InterruptedException e) { return; }
                        s.send(Ev.CAM_JPEG, d.serial, jpeg);
                    });
                } else
                    s.send(Ev.CAM_JPEG, "", new byte[0]);
            }
            case Rq.MESSAGE_SEND -> {
                Group g = group(f[0]);
                int cut = payload.indexOf('\b');
                String text = cut < 0 ? "" : payload.substring(cut + 1).replace('\b', ' ').replace('\f', ' ').strip();
                if (member(g, me) != null && !text.isEmpty()) post(g, PERSON, me.uid, me.nick, text);
            }
            case Rq.BUNDLE_FRONT, Rq.BUNDLE_REAR -> bundle(s, me, code, f);
            case Rq.GET_FILE -> {
                Group g = group(f[0]);
                StoredFile file = files.get(num(field(f, 1)));
                if (member(g, me) != null && file != null && file.gids.contains(g.gid))
                    s.send(Ev.SET_FILE, g.gid, file.fid, MOTION_JPEG, file.data.length, file.data);
                // otherwise no answer: the app stores whatever SET_FILE brings as the file
            }
            case Rq.MEMBER_LIST -> {
                Group g = group(f[0]);
                if (member(g, me) == null) { s.send(Ev.MEMBER_LIST, ""); break; }
                StringBuilder b = new StringBuilder().append(g.gid);
                for (Member m : g.members.values())
                    b.append('\f').append(m.account.uid).append('\b').append(m.account.nick).append('\b')
                     .append(m.account.loginId).append('\b').append(m.level);
                s.send(Ev.MEMBER_LIST, b.toString());
            }
            case Rq.INVITE_LIST -> s.send(Ev.INVITE_LIST, groups.values().stream()
                .filter(g -> g.invites.containsKey(me.uid))
                .map(g -> g.gid + "\b" + g.name + "\b" + g.invites.get(me.uid).inviterNick + "\b" + g.invites.get(me.uid).note)
                .collect(Collectors.joining("\f")));
            case Rq.INVITE_REQUEST -> invite(s, me, f);
            case Rq.INVITE_ACCEPT -> {
                Group g = group(f[0]);
                if (g == null || g.invites.remove(me.uid) == null || member(g, me) != null) { s.send(Ev.INVITE_ACCEPT); break; }
                g.members.put(me.uid, new Member(me, NORMAL));
                sendMembers(g, Ev.INVITE_ACCEPT, g.gid, me.uid, me.nick, NORMAL);
            }
            case Rq.INVITE_DENY -> {
                Group g = group(f[0]);
                if (g != null && g.invites.remove(me.uid) != null) sendUser(me, Ev.INVITE_DENY, g.gid, 1);
                else s.send(Ev.INVITE_DENY, gidOf(f), 0);
            }
            case Rq.MEMBER_KICK -> kick(s, me, f);
            case Rq.MEMBER_PERM -> perm(s, me, f);
            case Rq.CAM_ADD, Rq.BLE_ADD -> deviceAdd(s, me, f, code == Rq.CAM_ADD);
            case Rq.CAM_DEL, Rq.BLE_DEL -> deviceDel(s, me, f, code == Rq.CAM_DEL);
            case Rq.CAM_MODIFY, Rq.BLE_MODIFY -> deviceModify(s, me, f, code == Rq.CAM_MODIFY);
            case Rq.CAM_INFO -> {
                Group g = group(f[0]);
                Device d = g == null ? null : g.device(field(f, 1));
                if (member(g, me) != null && d != null && d.camera())
                    s.send(Ev.CAM_INFO, g.gid, d.serial, d.nick, d.mac, d.extIp, d.intIp, d.port, d.status());
                else
                    s.send(Ev.CAM_INFO);
            }
            case Rq.BLE_INFO -> {
                Group g = group(f[0]);
                Device d = g == null ? null : g.device(field(f, 1));
                if (member(g, me) != null && d != null && !d.camera())
                    s.send(Ev.BLE_INFO, g.gid, d.serial, d.nick, d.type, d.state, d.battery, 0);
                else
                    s.send(Ev.BLE_INFO);
            }
            case Rq.BLE_SET -> bleSet(s, me, f);
            case Rq.RTSP_ADD -> rtspAdd(s, me, f);
            case Rq.RTSP_DEL, Rq.RTSP_MODIFY -> rtspChange(s, me, f, code == Rq.RTSP_DEL);
            default -> { } // requests the app never sends (STOP, LOGIN_STATUS, ...): no answer
        }
    }

    /** The failure answer of a request from a connection that is not logged in. */
    private void refuse(Session s, int code, String[] f, int result) {
        int gid = gidOf(f);
        switch (code) {
            case Rq.GROUP_ADD -> s.send(Ev.GROUP_ADD);
            case Rq.GROUP_DEL -> s.send(Ev.GROUP_DEL, 0);
            case Rq.GROUP_MODIFY -> s.send(Ev.GROUP_MODIFY);
            case Rq.GROUP_LIST -> s.send(Ev.GROUP_LIST, "");
            case Rq.GROUP_DETAIL -> s.send(Ev.GROUP_DETAIL, "");
            case Rq.ALARM_ENABLE, Rq.ALARM_DISABLE -> s.send(Ev.SET_ALARM);
            case Rq.PERSONAL_ALARM -> s.send(Ev.PERSONAL_ALARM, gid, 0);
            case Rq.SET_MAINCAM -> s.send(Ev.SET_MAINCAM);
            case Rq.GET_CAM_JPEG -> s.send(Ev.CAM_JPEG, "", new byte[0]);
            case Rq.BUNDLE_FRONT -> s.send(Ev.BUNDLE_FRONT, String.valueOf(gid));
            case Rq.BUNDLE_REAR -> s.send(Ev.BUNDLE_REAR, String.valueOf(gid));
            case Rq.MEMBER_LIST -> s.send(Ev.MEMBER_LIST, "");
            case Rq.INVITE_LIST -> s.send(Ev.INVITE_LIST, "");
            case Rq.INVITE_REQUEST -> s.send(Ev.INVITE_REQUEST, INVITE_NO_PERM);
            case Rq.INVITE_ACCEPT -> s.send(Ev.INVITE_ACCEPT);
            case Rq.INVITE_DENY -> s.send(Ev.INVITE_DENY, gid, 0);
            case Rq.MEMBER_KICK -> s.send(Ev.MEMBER_KICK);
            case Rq.MEMBER_PERM -> s.send(Ev.MEMBER_PERM);
            case Rq.CAM_ADD -> s.send(Ev.CAM_ADD, gid, field(f, 1), result);
            case Rq.BLE_ADD -> s.send(Ev.BLE_ADD, gid, field(f, 1), result);
            case Rq.CAM_DEL -> s.send(Ev.CAM_DEL, gid, field(f, 1), result);
            case Rq.BLE_DEL -> s.send(Ev.BLE_DEL, gid, field(f, 1), result);
            case Rq.CAM_MODIFY -> s.send(Ev.CAM_MODIFY, gid, field(f, 1), field(f, 2), result);
            case Rq.BLE_MODIFY -> s.send(Ev.BLE_MODIFY, gid, field(f, 1), field(f, 2), result);
            case Rq.CAM_INFO -> s.send(Ev.CAM_INFO);
            case Rq.BLE_INFO -> s.send(Ev.BLE_INFO);
            case Rq.BLE_SET -> s.send(Ev.BLE_SET, gid, result, field(f, 1), 0, 0);
            case Rq.RTSP_ADD -> s.send(Ev.RTSP_ADD, gid, "", field(f, 1), result, field(f, 2));
            case Rq.RTSP_DEL -> s.send(Ev.RTSP_DEL, gid, field(f, 1), result);
            case Rq.RTSP_MODIFY -> s.send(Ev.RTSP_MODIFY, gid, field(f, 1), field(f, 2), result);
            default -> { } // MESSAGE_SEND, GET_FILE, REGIST_RID: no answer
        }
    }

    // ---- groups ----

    private void groupAdd(Session s, Account me, String payload) {
        String name = clean(payload);
        if (name.isEmpty()) { s.send(Ev.GROUP_ADD); return; }
        Group g = new Group(nextGid++, name);
        g.members.put(me.uid, new Member(me, MASTER));
        groups.put(g.gid, g);
        sendUser(me, Ev.GROUP_ADD, g.gid, g.name);
    }

    private void groupDel(Session s, Account me, String[] f) {
        Group g = group(f[0]);
        Member m = member(g, me);
        if (m == null) { s.send(Ev.GROUP_DEL, 0); return; }
        if (m.level == MASTER) {
            sendMembers(g, Ev.GROUP_DEL, g.gid);
            for (Device d : g.devices) { d.group = null; d.nick = d.serial; }
            groups.remove(g.gid);
        } else {
            g.members.remove(me.uid);
            sendUser(me, Ev.GROUP_DEL, g.gid);
            sendMembers(g, Ev.MEMBER_LEAVE, g.gid, me.uid, me.nick);
        }
    }

    private void groupModify(Session s, Account me, String[] f) {
        Group g = group(f[0]);
        String name = clean(field(f, 1));
        if (level(g, me) < MANAGER || name.isEmpty()) { s.send(Ev.GROUP_MODIFY); return; }
        g.name = name;
        sendMembers(g, Ev.GROUP_MODIFY, g.gid, g.name);
    }

    /** FROM_FRONT: ids above mid, oldest first; FROM_REAR: the newest ids below mid (0 = from the newest). */
    private void bundle(Session s, Account me, int code, String[] f) {
        Group g = group(f[0]);
        int what = code == Rq.BUNDLE_FRONT ? Ev.BUNDLE_FRONT : Ev.BUNDLE_REAR;
        StringBuilder b = new StringBuilder().append(gidOf(f));
        if (member(g, me) != null) {
            long mid;
            try { mid = Long.parseLong(field(f, 1).trim()); } catch (NumberFormatException e) { mid = 0; }
            int count = Math.max(0, num(field(f, 2)));
            List<Message> picked;
            if (code == Rq.BUNDLE_FRONT) {
                final long after = mid;
                picked = g.messages.stream().filter(m -> m.mid > after).limit(count).collect(Collectors.toList());
            } else {
                final long before = mid <= 0 ? Long.MAX_VALUE : mid;
                List<Message> older = g.messages.stream().filter(m -> m.mid < before).collect(Collectors.toList());
                picked = older.subList(Math.max(0, older.size() - count), older.size());
            }
            for (Message m : picked) b.append('\f').append(m.record());
        }
        s.send(what, b.toString());
    }

    // ---- members and invitations ----

    private void invite(Session s, Account me, String[] f) {
        Group g = group(f[0]);
        Account who = accounts.get(field(f, 1).strip());
        String note = clean(f.length > 2 ? String.join(" ", Arrays.copyOfRange(f, 2, f.length)) : "");
        int result = g == null ? INVITE_NO_GROUP
            : level(g, me) < MANAGER ? INVITE_NO_PERM
            : who == null ? INVITE_NO_USER
            : member(g, who) != null ? INVITE_ALREADY_MEMBER
            : g.invites.containsKey(who.uid) ? INVITE_ALREADY_INVITED
            : INVITE_OK;
        if (result == INVITE_OK) {
            Invite inv = new Invite(who, me.nick, note.isEmpty() ? "-" : note);
            g.invites.put(who.uid, inv);
            s.send(Ev.INVITE_REQUEST, INVITE_OK);
            sendUser(who, Ev.INVITE_MESSAGE, g.gid, g.name, inv.inviterNick, inv.note);
        } else {
            s.send(Ev.INVITE_REQUEST, result);
        }
    }

    private void kick(Session s, Account me, String[] f) {
        Group g = group(f[0]);
        Member actor = member(g, me);
        Member target = g == null ? null : g.members.get(num(field(f, 1)));
        if (actor == null || actor.level < MANAGER || target == null || target == actor
            || target.level == MASTER || target.level > actor.level) {
            s.send(Ev.MEMBER_KICK);
            return;
        }
        sendMembers(g, Ev.MEMBER_KICK, g.gid, target.account.uid); // the kicked one is still a member here
        g.members.remove(target.account.uid);
    }

    private void perm(Session s, Account me, String[] f) {
        Group g = group(f[0]);
        Member actor = member(g, me);
        Member target = g == null ? null : g.members.get(num(field(f, 1)));
        int lvl = num(field(f, 2));
        if (actor == null || actor.level < MANAGER || target == null || target == actor || target.level == MASTER
            || target.level > actor.level || !(lvl == GUEST || lvl == NORMAL || lvl == MANAGER) || lvl > actor.level) {
            s.send(Ev.MEMBER_PERM);
            return;
        }
        target.level = lvl;
        sendMembers(g, Ev.MEMBER_PERM, g.gid, target.account.uid, lvl);
    }

    // ---- devices ----

    private void deviceAdd(Session s, Account me, String[] f, boolean cam) {
        int what = cam ? Ev.CAM_ADD : Ev.BLE_ADD;
        Group g = group(f[0]);
        Device d = devices.get(field(f, 1));
        int result = g == null ? NO_GROUP
            : level(g, me) < MANAGER ? NO_PERM
            : d == null || d.camera() != cam || !d.auth.equals(field(f, 2).strip()) ? BAD_SERIAL
            : d.group == g ? ALREADY
            : d.group != null ? NOT_OWNER
            : (cam ? g.cameras().size() + g.rtsps.size() >= MAX_CAMERAS : g.sensors().size() >= MAX_SENSORS) ? LIMIT
            : OK;
        if (result != OK) { s.send(what, gidOf(f), field(f, 1), result); return; }
        d.group = g;
        d.nick = d.serial;
        g.devices.add(d);
        sendMembers(g, what, g.gid, d.serial, OK);
        if (cam && g.mainCam.isEmpty()) {
            g.mainCam = d.serial;
            sendMembers(g, Ev.SET_MAINCAM, g.gid, d.serial);
        }
    }

    /** Checks shared by delete and modify: the result code for device serial f[1] of group f[0]. */
    private int deviceCheck(Group g, Account me, Device d, boolean cam) {
        return g == null ? NO_GROUP
            : level(g, me) < MANAGER ? NO_PERM
            : d == null || d.camera() != cam ? BAD_SERIAL
            : d.group != g ? NOT_OWNER
            : OK;
    }

    private void deviceDel(Session s, Account me, String[] f, boolean cam) {
        int what = cam ? Ev.CAM_DEL : Ev.BLE_DEL;
        Group g = group(f[0]);
        Device d = devices.get(field(f, 1));
        int result = deviceCheck(g, me, d, cam);
        if (result != OK) { s.send(what, gidOf(f), field(f, 1), result); return; }
        g.devices.remove(d);
        d.group = null;
        d.nick = d.serial;
        sendMembers(g, what, g.gid, d.serial, OK);
        if (d.serial.equals(g.mainCam)) {
            List<Device> left = g.cameras();
            g.mainCam = left.isEmpty() ? "" : left.get(0).serial;
            if (!left.isEmpty()) sendMembers(g, Ev.SET_MAINCAM, g.gid, g.mainCam);
        }
    }

    private void deviceModify(Session s, Account me, String[] f, boolean cam) {
        int what = cam ? Ev.CAM_MODIFY : Ev.BLE_MODIFY;
        Group g = group(f[0]);
        Device d = devices.get(field(f, 1));
        String name = clean(field(f, 2));
        int result = deviceCheck(g, me, d, cam);
        if (result == OK && name.isEmpty()) result = FAILED;
        if (result != OK) { s.send(what, gidOf(f), field(f, 1), field(f, 2), result); return; }
        d.nick = name;
        sendMembers(g, what, g.gid, d.serial, d.nick, OK);
    }

    /** GROUP_BLE_SET answer: [I gid, I result, S sensor, I state, I battery]. */
    private void bleSet(Session s, Account me, String[] f) {
        Group g = group(f[0]);
        Device d = g == null ? null : g.device(field(f, 1));
        int state = num(field(f, 2));
        int result = g == null ? NO_GROUP
            : level(g, me) < NORMAL ? NO_PERM
            : d == null || d.camera() ? BAD_SERIAL
            : d.type == SOCKET ? (state == 0 || state == 1 ? OK : FAILED)
            : d.type == GASLOCK ? (state == 0 ? OK : NO_PERM)   // a gas lock is only closed from afar
            : FAILED;                                          // other sensors are not switched
        if (result != OK) {
            s.send(Ev.BLE_SET, gidOf(f), result, field(f, 1), d == null ? 0 : d.state, d == null ? 0 : d.battery);
            return;
        }
        sensorChanged(d, state);
    }

    private void rtspAdd(Session s, Account me, String[] f) {
        Group g = group(f[0]);
        String name = clean(field(f, 1)), url = field(f, 2).strip();
        boolean urlOk = url.startsWith("rtsp://") && url.length() > 7 && !url.endsWith("@")
            && url.chars().noneMatch(c -> c < 0x20);
        int result = g == null ? NO_GROUP
            : level(g, me) < MANAGER ? NO_PERM
            : !urlOk ? BAD_SERIAL
            : g.rtsps.stream().anyMatch(r -> r.url.equals(url)) ? ALREADY
            : g.cameras().size() + g.rtsps.size() >= MAX_CAMERAS ? LIMIT
            : OK;
        if (result != OK) { s.send(Ev.RTSP_ADD, gidOf(f), "", name, result, url); return; }
        String id = "RTSP-" + nextRtsp++;
        Rtsp r = new Rtsp(id, name.isEmpty() ? id : name, url);
        g.rtsps.add(r);
        sendMembers(g, Ev.RTSP_ADD, g.gid, r.id, r.nick, OK, r.url);
    }

    private void rtspChange(Session s, Account me, String[] f, boolean delete) {
        Group g = group(f[0]);
        Rtsp r = g == null ? null : g.rtsp(field(f, 1));
        String name = clean(field(f, 2));
        int result = g == null ? NO_GROUP
            : level(g, me) < MANAGER ? NO_PERM
            : r == null ? BAD_SERIAL
            : !delete && name.isEmpty() ? FAILED
            : OK;
        if (delete) {
            if (result == OK) { g.rtsps.remove(r); sendMembers(g, Ev.RTSP_DEL, g.gid, r.id, OK); }
            else s.send(Ev.RTSP_DEL, gidOf(f), field(f, 1), result);
        } else {
            if (result == OK) { r.nick = name; sendMembers(g, Ev.RTSP_MODIFY, g.gid, r.id, r.nick, OK); }
            else s.send(Ev.RTSP_MODIFY, gidOf(f), field(f, 1), field(f, 2), result);
        }
    }

    // =====================================================================================
    // admin commands
    // =====================================================================================

    /** Runs one admin command and returns what it prints. */
    public String command(String line) {
        String[] a = line.strip().split("\\s+");
        if (a[0].isEmpty()) return "";
        switch (a[0]) {
            case "help":
                return "sensor <serial> <state> | motion <cameraSerial> | offline <cameraSerial> | version <x.y.z> | rids <loginId> | state"
                    + " | quit (stdin only)\n";
            case "sensor":
                if (a.length != 3 || num(a[2]) == Integer.MIN_VALUE) return "usage: sensor <serial> <state>\n";
                return sensorCommand(a[1], num(a[2]));
            case "motion":
                if (a.length != 2) return "usage: motion <cameraSerial>\n";
                return motionCommand(a[1]);
            case "offline":
                if (a.length != 2) return "usage: offline <cameraSerial>\n";
                synchronized (this) {
                    Device d = devices.get(a[1]);
                    if (d == null || !d.camera()) return "no such camera: " + a[1] + "\n";
                    if (d.standIn != null) { d.standIn.stop(); d.standIn = null; }
                    return "camera " + a[1] + " is offline\n";
                }
            case "version":
                if (a.length != 2) return "usage: version <x.y.z>\n";
                storeVersion = a[1];
                return "store version " + storeVersion + "\n";
            case "rids":
                if (a.length != 2) return "usage: rids <loginId>\n";
                synchronized (this) {
                    Account acc = accounts.get(a[1]);
                    if (acc == null) return "no such login id: " + a[1] + "\n";
                    StringBuilder b = new StringBuilder();
                    acc.rids.forEach((uuid, v) -> b.append(uuid).append(' ').append(v).append('\n'));
                    return b.length() == 0 ? "no rids for " + a[1] + "\n" : b.toString();
                }
            case "state":
                return stateDump();
            default:
                return "unknown command: " + a[0] + " (try help)\n";
        }
    }

    private synchronized String sensorCommand(String serial, int state) {
        Device d = devices.get(serial);
        if (d == null || d.camera()) return "no such sensor: " + serial + "\n";
        sensorChanged(d, state);
        return serial + " state " + state + (d.group != null ? " in group " + d.group.gid : " (in no group)") + "\n";
    }

    private String motionCommand(String serial) {
        CameraStandIn cam;
        synchronized (this) {
            Device d = devices.get(serial);
            if (d == null || !d.camera()) return "no such camera: " + serial + "\n";
            if (d.standIn == null) return "camera " + serial + " is offline\n";
            cam = d.standIn;
        }
        byte[] clip = cam.recordMotion(); // outside the lock: recording may take a while
        synchronized (this) {
            Device d = devices.get(serial);
            StoredFile file = new StoredFile(nextFid++, serial, clip == null ? new byte[0] : clip);
            files.put(file.fid, file);
            Group g = d.group;
            if (g != null) {
                file.gids.add(g.gid);
                post(g, FILE, 0, d.nick, file.fid + "\t" + serial);
            }
            return "file " + file.fid + " (" + file.data.length + " bytes) from " + serial
                + (g != null ? " posted to group " + g.gid : " (camera in no group)") + "\n";
        }
    }

    private synchronized String stateDump() {
        StringBuilder b = new StringBuilder();
        b.append("sessions: ").append(sessions.size()).append(' ')
         .append(sessions.stream().map(s -> s.user == null ? "-" : s.user.loginId).collect(Collectors.toList()))
         .append("; store version ").append(storeVersion).append('\n');
        for (Group g : groups.values()) {
            b.append("group ").append(g.gid).append(" \"").append(g.name).append("\" alarm ").append(bit(g.alarm))
             .append(" main ").append(g.mainCam.isEmpty() ? "-" : g.mainCam).append(" members");
            for (Member m : g.members.values()) b.append(' ').append(m.account.loginId).append('(').append(m.level).append(')');
            b.append(" devices");
            for (Device d : g.devices) b.append(' ').append(d.serial).append('=').append(d.camera() ? (d.status() == ONLINE ? "on" : "off") : d.state);
            for (Rtsp r : g.rtsps) b.append(' ').append(r.id);
            b.append(" messages ").append(g.messages.size()).append(" invites ")
             .append(g.invites.values().stream().map(i -> i.invitee.loginId).collect(Collectors.toList())).append('\n');
        }
        b.append("devices:");
        for (Device d : devices.values())
            b.append(' ').append(d.serial).append(d.camera() ? (d.status() == ONLINE ? "(on)" : "(off)") : "(" + d.state + ")");
        b.append("; files ").append(files.size()).append('\n');
        return b.toString();
    }

    // =====================================================================================
    // the store page
    // =====================================================================================

    private void serveHttp(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            int contentLength = 0;
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); )
                if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) contentLength = Math.max(0, num(h.substring(15)));
            for (int i = 0; i < contentLength && in.read() >= 0; i++) { } // skip a body (the app sets doOutput)
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            String id = "";
            for (String kv : query.split("&")) if (kv.startsWith("id=")) id = URLDecoder.decode(kv.substring(3), StandardCharsets.UTF_8);
            int status;
            String body;
            // Any package id that is not empty gets the same page with the same version, whereas a
            // real store answers an unknown package id with not found.
            if (path.equals("/store/apps/details") && !id.isEmpty()) {
                status = 200;
                // the app cuts 100 characters after the start token: pad so that many exist
                body = "<html><body><div itemprop=\"softwareVersion\"> " + storeVersion + " </div>" + " ".repeat(100)
                    + "</body></html>\n";
            } else {
                status = 404;
                body = "<html><body>not found</body></html>\n";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!parts[0].equals("HEAD")) out.write(bytes);
            out.flush();
        } catch (IOException ignored) {
        }
    }
}
