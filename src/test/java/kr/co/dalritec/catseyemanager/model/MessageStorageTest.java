package kr.co.dalritec.catseyemanager.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import kr.co.dalritec.catseyemanager.GlobalApplication;
import kr.co.dalritec.catseyemanager.utils.PacketParser;

/** The chat storage: a server bundle stored through ChattingDBProvider and read back. */
@RunWith(RobolectricTestRunner.class)
public class MessageStorageTest {

    @Test
    public void bundleIsStoredAndReadBackNewestFirst() {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        String bundle = "7"
                + "\f10\b101\bAlice\b0\b0\bhello\b1700000000"
                + "\f11\b102\bBob\b1\b2\bCHANGED_ALARM_1_Home\b1700000100";

        assertEquals(7, ProviderHelper.insertMessageList(app, bundle));

        HashMap<Integer, PacketParser.EventLog> messages = ProviderHelper.queryMessages(app, 7, Long.MAX_VALUE, 30);
        assertEquals(2, messages.size());
        PacketParser.EventLog newest = messages.get(0);
        assertEquals(11L, newest.timestamp);
        assertEquals(102, newest.deviceId);
        assertEquals("Bob", newest.name);
        assertEquals(1, newest.kind);
        assertEquals(2, newest.value);
        assertEquals("CHANGED_ALARM_1_Home", newest.detail);
        assertEquals(1700000100, newest.level);
        assertEquals(10L, messages.get(1).timestamp);
        assertEquals("hello", messages.get(1).detail);

        // Only messages older than the given id come back.
        assertEquals(1, ProviderHelper.queryMessages(app, 7, 11, 30).size());
    }
}
