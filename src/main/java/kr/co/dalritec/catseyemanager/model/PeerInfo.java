/*
 * A serializable holder for one peer's address and channel details, with a comparator that sorts
 * peers by index.
 */
package kr.co.dalritec.catseyemanager.model;

import java.io.Serializable;
import java.util.Comparator;

public class PeerInfo implements Serializable {
    public int index;
    public String nick;
    public String intIp, extIp, mac;
    public int port;
    public int channel;
    public StreamMode detail;
    public int state;

    @Override
    public String toString() {
        // The text covers index, nick, both IPs, MAC, port and channel. It leaves out detail and
        // state.
        return "mIndex=" + index
                + "\nmNick=" + nick
                + "\nmIntIP=" + intIp
                + "\nmExtIP=" + extIp
                + "\nmMAC=" + mac
                + "\nmPort=" + port
                + "\nmChannel=" + channel;
    }

    /**
     * A raw Comparator that casts both arguments to PeerInfo, so passing any other type throws
     * ClassCastException.
     */
    public static final Comparator<PeerInfo> INDEX_ORDER = new Comparator()
    {
        @Override
        public int compare(Object objA, Object objB)
        {
            PeerInfo a = (PeerInfo) objA;
            PeerInfo b = (PeerInfo) objB;
            return compareIndex(a, b);
        }

        public int compareIndex(PeerInfo a, PeerInfo b)
        {
            // Compares explicitly instead of subtracting, so extreme indexes cannot overflow. For
            // index 3 against 5 it returns -1, for equal indexes 0, and otherwise 1.
            return a.index < b.index ? -1 : (a.index == b.index ? 0 : 1);
        }
    };
}
