/*
 * A stand-in for an RTSP camera (not the real thing, and not RTSP): it listens on its port and
 * speaks the plain wire format in stubs/README.md. For each connection it reads the library's
 * first request frame (int32 code 0, int32 length, the url as UTF-8), then sends event
 * 6 [S SPS+PPS, I width 640, I height 360] and event 7 [S frame] at ~10 fps until the peer
 * closes (big-endian; 'I' int32, 'S' int32 length + bytes). Frames are Annex-B shaped like the
 * camera stand-in's (00 00 00 01 65 88 / 41 9A, then ASCII "CE rtsp n=<counter> t=<epoch ms>"),
 * not real H.264.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RtspCameraStandIn {
    public static final int WIDTH = 640, HEIGHT = 360;
    static final int EV_VINIT = 6, EV_VFRAME = 7;
    static final long FRAME_INTERVAL_MS = 100;

    private final int port;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile boolean stopped;
    private Thread accepter;

    public RtspCameraStandIn(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        stopped = false;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        try {
            // Binds only the loopback address, so only clients on this machine can reach this
            // camera, whereas a camera on a network accepts viewers from other hosts.
            s.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (IOException e) {
            s.close();
            throw e;
        }
        server = s;
        accepter = new Thread(() -> acceptLoop(s), "rtsp camera :" + port);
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
        for (Socket c : connections) close(c);
        connections.clear();
    }

    private void acceptLoop(ServerSocket s) {
        while (!stopped && !s.isClosed()) {
            final Socket c;
            try {
                c = s.accept();
            } catch (IOException e) {
                break;
            }
            connections.add(c);
            if (stopped) { close(c); continue; }
            Thread t = new Thread(() -> serve(c), "rtsp camera :" + port + " viewer");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Reads the url request, starts the sender, then reads (and drops) until the peer closes. */
    private void serve(Socket c) {
        Thread sender = null;
        try {
            c.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            in.readInt(); // code 0
            int len = in.readInt();
            if (len < 0 || len > 1 << 20) return;
            // The url is read and dropped, so every url gets the same stream, whereas an RTSP
            // server answers a path it does not serve with an error status.
            in.readFully(new byte[len]); // the url
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            sender = new Thread(() -> send(c, out), "rtsp camera :" + port + " sender");
            sender.setDaemon(true);
            sender.start();
            InputStream raw = in;
            byte[] sink = new byte[4096];
            while (raw.read(sink) >= 0) { /* requests after the first are ignored */ }
        } catch (IOException ignored) {
        } finally {
            close(c);
            if (sender != null) sender.interrupt();
        }
    }

    private void send(Socket c, OutputStream out) {
        try {
            write(out, EV_VINIT, CameraStandIn.VINIT.clone(), WIDTH, HEIGHT);
            long started = System.currentTimeMillis();
            for (long n = 0; !c.isClosed(); n++) {
                write(out, EV_VFRAME, CameraStandIn.frame("CE rtsp", n, System.currentTimeMillis()));
                long wait = started + (n + 1) * FRAME_INTERVAL_MS - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            close(c);
        }
    }

    /** Only the sender thread writes to a connection, so the writes are already serialized. */
    private static void write(OutputStream out, int what, Object... elements) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CameraStandIn.writeIntBE(b, what);
        CameraStandIn.writeIntBE(b, elements.length);
        for (Object e : elements) {
            if (e instanceof Integer) {
                b.write('I');
                CameraStandIn.writeIntBE(b, (Integer) e);
            } else {
                byte[] s = (byte[]) e;
                b.write('S');
                CameraStandIn.writeIntBE(b, s.length);
                b.write(s, 0, s.length);
            }
        }
        b.writeTo(out);
        out.flush();
    }

    private void close(Socket c) {
        try { c.close(); } catch (IOException ignored) { }
        connections.remove(c);
    }
}
