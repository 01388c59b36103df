/*
 * A small client of our wire format (stubs/README.md), for tests that act as another app on the
 * session port of the stand-in server (e.g. a second member of a group). Requests go out as
 * int32 code, int32 length, UTF-8 payload; events come in as int32 what, int32 count, then 'I'
 * int32 (Integer) or 'S' int32 length + bytes (byte[]) elements, like the native library hands
 * them to GlobalApplication.
 */
package standin;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class WireClient implements Closeable {
    /** One event: its code and its elements (Integer or byte[]). */
    public static final class Event {
        public final int what;
        public final Object[] split;

        Event(int what, Object[] split) { this.what = what; this.split = split; }

        public int num(int i) { return (Integer) split[i]; }

        public String str(int i) { return new String((byte[]) split[i], StandardCharsets.UTF_8); }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder().append(what).append(" [");
            for (int i = 0; i < split.length; i++) {
                if (i > 0) b.append(", ");
                b.append(split[i] instanceof Integer ? split[i].toString()
                    : '"' + str(i).replace("\b", "\\b").replace("\f", "\\f").replace("\t", "\\t") + '"');
            }
            return b.append(']').toString();
        }
    }

    private final Socket socket;
    private final DataOutputStream out;
    private final LinkedList<Event> queue = new LinkedList<>();
    private boolean ended;

    public WireClient(String host, int port) throws IOException {
        socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        Thread reader = new Thread(this::readLoop, "wire client reader");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void send(int code, String payload) throws IOException {
        byte[] p = payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8);
        out.writeInt(code);
        out.writeInt(p.length);
        out.write(p);
        out.flush();
    }

    /** Waits up to timeoutMs for the next event with that code; other events stay queued. Null on timeout. */
    public Event next(int code, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (queue) {
            while (true) {
                for (Iterator<Event> it = queue.iterator(); it.hasNext(); ) {
                    Event e = it.next();
                    if (e.what == code) { it.remove(); return e; }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || ended) return null;
                queue.wait(left);
            }
        }
    }

    /** The events received and not yet taken, oldest first. */
    public List<Event> pending() {
        synchronized (queue) { return new ArrayList<>(queue); }
    }

    /** Drops every queued event. */
    public void clear() {
        synchronized (queue) { queue.clear(); }
    }

    private void readLoop() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (true) {
                int what = in.readInt(), count = in.readInt();
                Object[] split = new Object[count];
                for (int i = 0; i < count; i++) {
                    int tag = in.readUnsignedByte();
                    if (tag == 'I') {
                        split[i] = in.readInt();
                    } else if (tag == 'S') {
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        split[i] = b;
                    } else {
                        throw new IOException("bad element tag " + tag);
                    }
                }
                synchronized (queue) {
                    queue.add(new Event(what, split));
                    queue.notifyAll();
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (queue) {
                ended = true;
                queue.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        try { socket.close(); } catch (IOException ignored) { }
    }
}
