/*
 * A stand-in for a camera device (not the real thing). It listens on the camera's port
 * and speaks the plain wire format in stubs/README.md: the library sends requests
 * (int32 code, int32 length, payload) whose codes are CameraCommand values, and the camera
 * answers with events (int32 what, int32 count, then 'I' int32 / 'S' int32 length + bytes
 * elements, big-endian) whose codes are CameraEvent values.
 *
 * What it pretends to be: a camera that has recorded continuously in 10-minute files since two
 * hours before this stand-in was created, plus the motion events that recordMotion() adds. Video
 * is Annex-B shaped but not real H.264: SPS 00 00 00 01 67 .., PPS 00 00 00 01 68 .., frames
 * 00 00 00 01 65 88 (key) or 41 9A (other) followed by ASCII text naming the stream, the frame
 * counter and the time the frame shows (epoch ms), e.g. "CE live ICAM-1 n=12 t=1700000000123".
 *
 * Per viewer connection:
 *   RTS_CONNECT / RTS_START (and their UDP/relay codes)  -> RTS_TRYING, RTS_CONNECTED
 *   RTS_RESUME      -> live: RTS_SET_VINIT [S sps+pps] once, then RTS_SET_VFRAME [S frame] at
 *                      ~10 fps until RTS_PAUSE / RTS_STOP / disconnect
 *   PTS_START       -> PTS_CONNECTED
 *   PTS_GET_OLDEST_TIMESTAMP -> PTS_SET_OLDEST_TIMESTAMP [S "yyyy-MM-dd-HH-mm"]
 *   PTS_GET_TIME_SYNC        -> PTS_SET_TIME_SYNC [I now, epoch seconds]
 *   PTS_SET_TIME t  -> PTS_SET_TIMELIST [S page] for the hour starting at t (see timeList), then
 *                      playback: PTS_SET_VINIT once, PTS_SET_VFRAME from t at ~10 fps, until
 *                      PTS_PAUSE / PTS_STOP / the next PTS_SET_TIME / disconnect. A time given
 *                      to the minute only ("yyyy-MM-dd-HH-mm", the form the app uses for the
 *                      oldest time and for paging the time list) starts playback only when
 *                      neither live video nor playback is running; one given to the second
 *                      always (re)starts playback.
 *   PTS_RESUME      -> playback again from where PTS_PAUSE left it
 *   JPG_GET         -> JPG_SET [S jpeg]
 *   RTS_AUDIO_OUTPUT_START -> RTS_AUDIO_OUTPUT_START; RTS_AUDIO_OUTPUT_STOP -> RTS_AUDIO_OUTPUT_STOP;
 *   RTS_AUDIO_OUTPUT_DATA  -> consumed (bytes counted)
 *   anything else   -> ignored
 * Times are formatted in the JVM's default time zone, like the app's DateHelper.
 *
 * Motion clip (recordMotion), all ints little-endian as MotionJpegViewForDialog.readInt reads
 * them: a 20-byte header [0] header size 20, [4] frame count, [8] frame interval ms, [12] event
 * start epoch seconds, [16] width << 16 | height; then per frame [index] [JPEG size]
 * [frame time, ms after the event start] and the JPEG bytes.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CameraStandIn {
    // CameraCommand codes
    static final int RTS_ENABLE_VIDEO = 0, RTS_PAUSE = 3, RTS_RESUME = 4, RTS_START = 5, RTS_STOP = 6,
        JPG_GET = 8, PTS_SET_TIME = 9, PTS_PAUSE = 10, PTS_RESUME = 11, PTS_START = 12, PTS_STOP = 13,
        PTS_GET_TIME_SYNC = 14, PTS_GET_OLDEST_TIMESTAMP = 16, RTS_CONNECT = 47,
        RTS_AUDIO_OUTPUT_START = 50, RTS_AUDIO_OUTPUT_STOP = 51, RTS_AUDIO_OUTPUT_DATA = 52;

    // CameraEvent codes
    static final int EV_RTS_TRYING = 2, EV_RTS_CONNECTED = 3, EV_RTS_SET_VINIT = 6, EV_RTS_SET_VFRAME = 7,
        EV_JPG_SET = 10, EV_PTS_CONNECTED = 13, EV_PTS_SET_VINIT = 16, EV_PTS_SET_VFRAME = 17,
        EV_PTS_SET_TIMELIST = 20, EV_PTS_SET_TIME_SYNC = 23, EV_PTS_SET_OLDEST_TIMESTAMP = 29,
        EV_RTS_AUDIO_OUTPUT_START = 46, EV_RTS_AUDIO_OUTPUT_STOP = 47;

    /** Picture size of jpeg() and of the motion clip frames. */
    public static final int WIDTH = 160, HEIGHT = 90;
    /** How long the camera pretends to have recorded before it was created. */
    static final long RECORDED_PAST_SECONDS = 2 * 3600;
    /** Length of one normal recording file. */
    static final long FILE_SECONDS = 600;
    /** The span of time one PTS_SET_TIME answers in its time list. */
    static final long PAGE_SECONDS = 3600;
    /** Motion event: its clip has MOTION_FRAMES frames MOTION_INTERVAL_MS apart. */
    static final int MOTION_FRAMES = 10, MOTION_INTERVAL_MS = 500;
    static final long MOTION_SECONDS = MOTION_FRAMES * MOTION_INTERVAL_MS / 1000;
    static final long FRAME_INTERVAL_MS = 100;
    static final int MAX_REQUEST_BYTES = 16 * 1024 * 1024;

    /** SPS then PPS, each behind a four-byte start code (not a real stream's parameter sets). */
    static final byte[] VINIT = {
        0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF,
        (byte) 0xE5, (byte) 0x84, 0x00, 0x00, 0x03, 0x00, 0x04, 0x00, 0x00, 0x03, 0x00, (byte) 0xC8,
        0x3C, 0x58, (byte) 0xBA, (byte) 0x80,
        0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };

    private final String serial;
    private final int port;
    private final long createdMillis = System.currentTimeMillis();
    /** Oldest recorded time, epoch seconds, on a minute boundary. */
    private final long oldestSeconds = (createdMillis / 1000 - RECORDED_PAST_SECONDS) / 60 * 60;
    /** Start of each motion event, epoch ms. */
    private final List<Long> motions = new CopyOnWriteArrayList<>();
    private final Set<Viewer> viewers = ConcurrentHashMap.newKeySet();
    private final AtomicLong audioBytes = new AtomicLong();
    private final Color colour;
    private volatile ServerSocket server;
    private volatile boolean stopped;
    private Thread accepter;

    public CameraStandIn(String serial, int port) {
        this.serial = serial == null ? "" : serial;
        this.port = port;
        float hue = (this.serial.hashCode() & 0xFFFF) / 65536f;
        this.colour = Color.getHSBColor(hue, 0.6f, 0.7f);
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        stopped = false;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        try {
            s.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (IOException e) {
            s.close();
            throw e;
        }
        server = s;
        accepter = new Thread(() -> acceptLoop(s), "camera " + serial + " :" + port);
        accepter.setDaemon(true);
        accepter.start();
    }

    public synchronized void stop() {
        stopped = true;
        ServerSocket s = server;
        server = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { }
        }
        // The listening socket is released only once the thread blocked in accept() has left it,
        // so wait for that thread: after stop() the port can be bound again at once.
        Thread a = accepter;
        accepter = null;
        if (a != null && a != Thread.currentThread()) {
            try { a.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        for (Viewer v : viewers) v.close();
        viewers.clear();
    }

    /** A current picture of the camera (JPEG, WIDTH x HEIGHT). */
    public byte[] jpeg() {
        return encodeJpeg(picture(System.currentTimeMillis()));
    }

    /** How many bytes of RTS_AUDIO_OUTPUT_DATA the camera has received. */
    public long audioBytes() {
        return audioBytes.get();
    }

    /** Records a motion event now and returns its clip (layout in the top comment). */
    public byte[] recordMotion() {
        long start = System.currentTimeMillis();
        motions.add(start);
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        writeIntLE(clip, 20);
        writeIntLE(clip, MOTION_FRAMES);
        writeIntLE(clip, MOTION_INTERVAL_MS);
        writeIntLE(clip, (int) (start / 1000));
        writeIntLE(clip, WIDTH << 16 | HEIGHT);
        for (int i = 0; i < MOTION_FRAMES; i++) {
            int at = i * MOTION_INTERVAL_MS;
            byte[] jpeg = encodeJpeg(picture(start + at));
            writeIntLE(clip, i);
            writeIntLE(clip, jpeg.length);
            writeIntLE(clip, at);
            clip.write(jpeg, 0, jpeg.length);
        }
        return clip.toByteArray();
    }

    // ------------------------------------------------------------------------------------
    // Record

    /** Oldest recorded time, "yyyy-MM-dd-HH-mm". */
    String oldestTimestamp() {
        return format("yyyy-MM-dd-HH-mm", oldestSeconds);
    }

    /**
     * The time list for PTS_SET_TIME t: "start:durationSec,...;start:durationSec,..." with starts
     * as "yyyy-MM-dd-HH-mm-ss", group 0 the normal files and group 1 the motion events, each
     * holding what overlaps [max(t, oldest), that + PAGE_SECONDS), clipped at now (the file being
     * recorded ends at now). Entries keep their whole span, so the file or event holding t is
     * listed from its own start.
     */
    String timeList(long t) {
        long now = System.currentTimeMillis() / 1000;
        long from = Math.max(t, oldestSeconds);
        long to = from + PAGE_SECONDS;
        StringBuilder b = new StringBuilder();
        String sep = "";
        for (long fileStart = oldestSeconds + Math.max(0, (from - oldestSeconds) / FILE_SECONDS) * FILE_SECONDS;
             fileStart < to && fileStart < now; fileStart += FILE_SECONDS) {
            long fileEnd = Math.min(fileStart + FILE_SECONDS, now);
            if (fileEnd <= from || fileEnd <= fileStart) continue;
            b.append(sep).append(format("yyyy-MM-dd-HH-mm-ss", fileStart)).append(':').append(fileEnd - fileStart);
            sep = ",";
        }
        b.append(';');
        sep = "";
        for (long m : motions) {
            long start = m / 1000;
            long end = start + MOTION_SECONDS;
            if (end <= from || start >= to) continue;
            b.append(sep).append(format("yyyy-MM-dd-HH-mm-ss", start)).append(':').append(MOTION_SECONDS);
            sep = ",";
        }
        return b.toString();
    }

    private static final Pattern TIME = Pattern.compile(
        "(\\d{4})\\D(\\d{1,2})\\D(\\d{1,2})\\D(\\d{1,2})\\D(\\d{1,2})(?:\\D(\\d{1,2}))?");

    /** Epoch seconds of "yyyy-MM-dd-HH-mm[-ss]" (default time zone) or of plain epoch seconds; null if neither. */
    static Long parseTime(String text) {
        text = text.trim();
        if (text.matches("\\d{9,11}")) return Long.parseLong(text);
        Matcher m = TIME.matcher(text);
        if (!m.find()) return null;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setLenient(true);
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
            Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
            m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        return c.getTimeInMillis() / 1000;
    }

    static String format(String pattern, long epochSeconds) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(epochSeconds * 1000));
    }

    // ------------------------------------------------------------------------------------
    // Pictures

    /** 3x5 glyphs for 0-9 and ':', one row per 3 bits. */
    private static final int[][] GLYPHS = {
        {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
        {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
        {0, 2, 0, 2, 0} };

    /** The camera's picture at a time: its colour, the time as HH:MM:SS and a bar moving along the bottom. */
    BufferedImage picture(long epochMillis) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(colour);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(Color.WHITE);
            String text = format("HH:mm:ss", epochMillis / 1000);
            int scale = 3, advance = 4 * scale;
            int x = (WIDTH - text.length() * advance + scale) / 2, y = (HEIGHT - 5 * scale) / 2 - 8;
            for (char ch : text.toCharArray()) {
                int[] glyph = GLYPHS[ch == ':' ? 10 : ch - '0'];
                for (int row = 0; row < 5; row++)
                    for (int col = 0; col < 3; col++)
                        if ((glyph[row] >> (2 - col) & 1) != 0)
                            g.fillRect(x + col * scale, y + row * scale, scale, scale);
                x += advance;
            }
            int barX = (int) ((epochMillis / FRAME_INTERVAL_MS) % (WIDTH - 16));
            g.setColor(Color.YELLOW);
            g.fillRect(barX, HEIGHT - 18, 16, 10);
        } finally {
            g.dispose();
        }
        return image;
    }

    static byte[] encodeJpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, "jpg", out)) throw new IllegalStateException("no JPEG writer");
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void writeIntLE(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    /** An Annex-B shaped frame: start code, NAL header 65 88 (key) or 41 9A, then ASCII text. */
    static byte[] frame(String stream, long n, long epochMillis) {
        byte[] text = (stream + " n=" + n + " t=" + epochMillis).getBytes(StandardCharsets.US_ASCII);
        // A new array is all zeros, so setting f[3] alone completes the 00 00 00 01 start code.
        // The ASCII text after the NAL header is not coded slice data, so these frames will not
        // decode into pictures the way a camera's H.264 frames do.
        byte[] f = new byte[6 + text.length];
        f[3] = 1;
        boolean key = n % 10 == 0;
        f[4] = key ? (byte) 0x65 : (byte) 0x41;
        f[5] = key ? (byte) 0x88 : (byte) 0x9A;
        System.arraycopy(text, 0, f, 6, text.length);
        return f;
    }

    // ------------------------------------------------------------------------------------
    // Connections

    private void acceptLoop(ServerSocket s) {
        while (!stopped && !s.isClosed()) {
            Socket socket;
            try {
                socket = s.accept();
            } catch (IOException e) {
                break;
            }
            Viewer v;
            try {
                v = new Viewer(socket);
            } catch (IOException e) {
                try { socket.close(); } catch (IOException ignored) { }
                continue;
            }
            viewers.add(v);
            if (stopped) { v.close(); continue; }
            Thread reader = new Thread(v::readLoop, "camera " + serial + " viewer");
            reader.setDaemon(true);
            reader.start();
        }
    }

    /** One viewer connection. Every write to it holds its lock (the Viewer itself). */
    private final class Viewer {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        volatile boolean closed;
        Sender live, playback;
        /** Where PTS_PAUSE left playback, epoch ms; 0 when none. */
        long pausedAt;

        Viewer(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        void readLoop() {
            try {
                while (!closed) {
                    int code = in.readInt();
                    int len = in.readInt();
                    if (len < 0 || len > MAX_REQUEST_BYTES) break;
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    handle(code, payload);
                }
            } catch (EOFException ignored) {
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        void handle(int code, byte[] payload) throws IOException {
            switch (code) {
                case RTS_CONNECT: case 48: case 49: // TCP, UDP, relay
                case RTS_START: case 25: case 27:
                    send(EV_RTS_TRYING);
                    send(EV_RTS_CONNECTED);
                    break;
                case RTS_RESUME: case 30: case 39:
                    startLive();
                    break;
                case RTS_PAUSE: case 29: case 38:
                case RTS_STOP: case 26: case 28:
                    stopLive();
                    break;
                case PTS_START: case 31: case 40:
                    send(EV_PTS_CONNECTED);
                    break;
                case PTS_GET_OLDEST_TIMESTAMP: case 36: case 45:
                    send(EV_PTS_SET_OLDEST_TIMESTAMP, bytes(oldestTimestamp()));
                    break;
                case PTS_GET_TIME_SYNC: case 34: case 43:
                    send(EV_PTS_SET_TIME_SYNC, (int) (System.currentTimeMillis() / 1000));
                    break;
                case PTS_SET_TIME: case 33: case 42:
                    setTime(new String(payload, StandardCharsets.UTF_8));
                    break;
                case PTS_PAUSE: case 37: case 46:
                    pausePlayback();
                    break;
                case PTS_RESUME:
                    resumePlayback();
                    break;
                case PTS_STOP: case 32: case 41:
                    stopPlayback();
                    pausedAt = 0;
                    break;
                case JPG_GET:
                    send(EV_JPG_SET, jpeg());
                    break;
                case RTS_AUDIO_OUTPUT_START:
                    send(EV_RTS_AUDIO_OUTPUT_START);
                    break;
                case RTS_AUDIO_OUTPUT_STOP:
                    send(EV_RTS_AUDIO_OUTPUT_STOP);
                    break;
                case RTS_AUDIO_OUTPUT_DATA:
                    audioBytes.addAndGet(payload.length);
                    break;
                default: // RTS_ENABLE_VIDEO and anything else: nothing to answer
                    break;
            }
        }

        void setTime(String text) throws IOException {
            Long t = parseTime(text);
            if (t == null) return;
            boolean toTheSecond = text.trim().matches(".*\\d{4}\\D\\d{1,2}\\D\\d{1,2}\\D\\d{1,2}\\D\\d{1,2}\\D\\d{1,2}.*");
            boolean start;
            synchronized (this) {
                start = toTheSecond || (live == null && playback == null);
                if (start) stopPlaybackLocked();
            }
            send(EV_PTS_SET_TIMELIST, bytes(timeList(t)));
            if (start) startPlayback(Math.max(t, oldestSeconds) * 1000);
        }

        synchronized void startLive() {
            if (closed || live != null) return;
            stopPlaybackLocked();
            live = new Sender("live", EV_RTS_SET_VINIT, EV_RTS_SET_VFRAME, -1);
            live.start();
        }

        synchronized void stopLive() {
            if (live != null) { live.cancel(); live = null; }
        }

        synchronized void startPlayback(long fromMillis) {
            if (closed) return;
            stopPlaybackLocked();
            playback = new Sender("pb", EV_PTS_SET_VINIT, EV_PTS_SET_VFRAME, fromMillis);
            playback.start();
        }

        synchronized void pausePlayback() {
            if (playback != null) pausedAt = playback.position();
            stopPlaybackLocked();
        }

        synchronized void resumePlayback() {
            if (playback == null && pausedAt > 0) startPlayback(pausedAt);
        }

        synchronized void stopPlayback() {
            stopPlaybackLocked();
        }

        private void stopPlaybackLocked() {
            if (playback != null) { playback.cancel(); playback = null; }
        }

        void send(int what, Object... elements) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            writeIntBE(b, what);
            writeIntBE(b, elements.length);
            for (Object e : elements) {
                if (e instanceof Integer) {
                    b.write('I');
                    writeIntBE(b, (Integer) e);
                } else {
                    byte[] s = (byte[]) e;
                    b.write('S');
                    writeIntBE(b, s.length);
                    b.write(s, 0, s.length);
                }
            }
            synchronized (out) { // the viewer's write lock
                if (closed) throw new IOException("viewer closed");
                b.writeTo(out);
                out.flush();
            }
        }

        void close() {
            synchronized (this) {
                if (closed) return;
                closed = true;
            }
            // The socket goes first: that frees a sender blocked in a write while holding the lock.
            try { socket.close(); } catch (IOException ignored) { }
            synchronized (this) {
                stopLive();
                stopPlaybackLocked();
            }
            viewers.remove(this);
        }

        /**
         * A daemon thread sending an init and then a frame every FRAME_INTERVAL_MS. Live frames
         * show the current time; playback frames show fromMillis onwards.
         */
        final class Sender extends Thread {
            final String stream;
            final int initEvent, frameEvent;
            final long fromMillis;
            final long startedMillis = System.currentTimeMillis();
            volatile boolean cancelled;
            volatile long shownMillis;

            Sender(String stream, int initEvent, int frameEvent, long fromMillis) {
                super("camera " + serial + " " + stream);
                setDaemon(true);
                this.stream = "CE " + stream + " " + serial;
                this.initEvent = initEvent;
                this.frameEvent = frameEvent;
                this.fromMillis = fromMillis;
                this.shownMillis = fromMillis;
            }

            /** Under the write lock, so no frame of this sender follows the command that stopped it. */
            void cancel() {
                synchronized (out) {
                    cancelled = true;
                }
                interrupt();
            }

            long position() {
                return shownMillis;
            }

            @Override
            public void run() {
                try {
                    if (cancelled) return;
                    send(initEvent, (Object) VINIT.clone());
                    for (long n = 0; !cancelled && !closed; n++) {
                        long now = System.currentTimeMillis();
                        long shows = fromMillis < 0 ? now : fromMillis + (now - startedMillis);
                        shownMillis = shows;
                        byte[] f = frame(stream, n, shows);
                        synchronized (out) {
                            if (cancelled) break; // no frame after the command that stopped us
                            send(frameEvent, (Object) f);
                        }
                        long due = startedMillis + (n + 1) * FRAME_INTERVAL_MS;
                        long wait = due - System.currentTimeMillis();
                        if (wait > 0) Thread.sleep(wait);
                    }
                } catch (InterruptedException ignored) {
                } catch (IOException e) {
                    Viewer.this.close();
                }
            }
        }
    }

    static void writeIntBE(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
