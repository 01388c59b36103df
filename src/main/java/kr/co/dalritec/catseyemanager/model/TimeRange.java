/*
 * Time ranges whose values are lengths in seconds, for example TIME_RANGE_1HOUR is 60 × 60 = 3600.
 * TIME_RANGE_UNDEFINED uses -1.
 */
package kr.co.dalritec.catseyemanager.model;

public enum TimeRange {
    TIME_RANGE_UNDEFINED(-1),
    TIME_RANGE_3MIN(180),
    TIME_RANGE_10MIN(600),
    TIME_RANGE_30MIN(1800),
    TIME_RANGE_1HOUR(3600),
    TIME_RANGE_24HOUR(86400);
    private final int value;
    private TimeRange(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
