/*
 * Runs ProviderHelper and ChattingDBProvider under Robolectric in two tests. The first stores a
 * two-record bundle and reads it back newest first, then pages by message id. The second has four
 * threads take turns through acquireDatabase and releaseDatabase and checks that no two ever hold
 * the store together. It then checks that a query that throws does not leave the store held for
 * the next caller.
 */
package kr.co.dalritec.catseyemanager.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.utils.PacketParser;

/** The chat storage: a server bundle stored through ChattingDBProvider and read back. */
@RunWith(RobolectricTestRunner.class)
public class MessageStorageTest {

    @Test
    public void bundleIsStoredAndReadBackNewestFirst() {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        // Records are split by \f and fields by \b. The assertions below fix the field order as
        // mid, uid, nick, readCount, type, contents, uts. The second record (mid 11) is therefore
        // the newer one.
        String bundle = "7"
                + "\f10\b101\bAlice\b0\b0\bhello\b1700000000"
                + "\f11\b102\bBob\b1\b2\bCHANGED_ALARM_1_Home\b1700000100";

        // The count 7 returned here is the same id that both queries pass as their first argument.
        assertEquals(7, ProviderHelper.insertMessageList(app, bundle));

        // Long.MAX_VALUE as the id bound excludes nothing, so both stored records come back.
        HashMap<Integer, PacketParser.EventLog> messages = ProviderHelper.queryMessages(app, 7, Long.MAX_VALUE, 30);
        assertEquals(2, messages.size());
        // The map is keyed by position: key 0 holds the newest record (mid 11) and key 1 the older
        // one (mid 10).
        PacketParser.EventLog newest = messages.get(0);
        assertEquals(11L, newest.mid);
        assertEquals(102, newest.uid);
        assertEquals("Bob", newest.nick);
        assertEquals(1, newest.readCount);
        assertEquals(2, newest.type);
        assertEquals("CHANGED_ALARM_1_Home", newest.contents);
        assertEquals(1700000100, newest.uts);
        assertEquals(10L, messages.get(1).mid);
        assertEquals("hello", messages.get(1).contents);

        // Only messages older than the given id come back.
        assertEquals(1, ProviderHelper.queryMessages(app, 7, 11, 30).size());
    }

    @Test
    public void callersTakeTurnsAndAFailedQueryLetsTheNextOneIn() throws Exception {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();

        // Four callers at once, ten times: never two holding the store together.
        ChattingDBProvider provider = Robolectric.buildContentProvider(ChattingDBProvider.class).create().get();
        // The barrier size must equal the thread count, or await() never trips. Each round, all
        // four threads are released at once so their acquireDatabase calls contend.
        CyclicBarrier together = new CyclicBarrier(4);
        AtomicInteger holding = new AtomicInteger(), most = new AtomicInteger();
        Thread[] callers = new Thread[4];
        for (int t = 0; t < callers.length; t++) {
            callers[t] = new Thread(() -> {
                try {
                    for (int round = 0; round < 10; round++) {
                        together.await();
                        provider.acquireDatabase(7);
                        // most keeps the highest number of simultaneous holders seen. One overlap
                        // would push it to 2 and fail the assertion below.
                        most.accumulateAndGet(holding.incrementAndGet(), Math::max);
                        // The 2 ms hold widens the window in which an overlapping caller would be
                        // counted.
                        Thread.sleep(2);
                        holding.decrementAndGet();
                        provider.releaseDatabase();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            callers[t].start();
        }
        // Waits until all 40 acquisitions (4 threads x 10 rounds) have been made and released.
        for (Thread caller : callers) caller.join();
        assertEquals(1, most.get());

        // A query without its selection arguments fails, and the next call is not kept waiting.
        assertThrows(NullPointerException.class,
                () -> app.getContentResolver().query(ChatContentUris.selectChattingUri(7), null, null, null, null));
        // The query runs on its own daemon thread so that a store still held after the failed
        // query costs only the 5 s join. Without this the whole test would hang, and the daemon
        // flag lets the JVM exit even then.
        Thread next = new Thread(() -> ProviderHelper.queryMessages(app, 7, Long.MAX_VALUE, 30));
        next.setDaemon(true);
        next.start();
        next.join(5000);
        assertFalse("the next call still waits", next.isAlive());
    }
}
