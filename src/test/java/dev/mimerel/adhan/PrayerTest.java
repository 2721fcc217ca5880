/*
 * Plain JUnit checks of Prayer.times, which returns six UTC instants in milliseconds indexed like
 * Prayer.NAMES, with 0 where the sun never reaches the needed depth.
 */
package dev.mimerel.adhan;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/** Job 9: prayer times against the sun's known times and the methods' rules. */
public class PrayerTest {
    static final long MIN = 60_000;

    /**
     * clear() zeroes the seconds and milliseconds, so the result is the exact minute in UTC;
     * months count from zero.
     */
    static long utc(int y, int m, int d, int h, int mi) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m, d, h, mi);
        return c.getTimeInMillis();
    }

    @Test public void londonMidsummerMatchesTheSunAndLacksFajrAndIsha() {
        // 21 June 2024: sunrise 04:43, solar noon 13:02, sunset 21:21 (BST = UTC+1).
        long[] t = Prayer.times(2024, Calendar.JUNE, 21, 51.5074, -0.1278, 18, 17, 0, false);
        assertEquals(utc(2024, Calendar.JUNE, 21, 3, 43), t[1], 2 * MIN);
        assertEquals(utc(2024, Calendar.JUNE, 21, 12, 2), t[2], 2 * MIN);
        assertEquals(utc(2024, Calendar.JUNE, 21, 20, 21), t[4], 2 * MIN);
        // At this date and latitude the night never gets dark enough, so indices 0 and 5 are 0.
        assertEquals(0, t[0]);
        assertEquals(0, t[5]);
    }

    @Test public void methodAndMadhabRules() {
        // Makkah, Umm al-Qura (method 2): Isha 90 minutes after Maghrib; Hanafi Asr comes later.
        long[] t = Prayer.times(2025, Calendar.JANUARY, 15, 21.4225, 39.8262, 18.5, 0, 90, false);
        // Times must rise strictly from index 0 to index 5.
        for (int i = 1; i < 6; i++) assertTrue(t[i] > t[i - 1]);
        assertEquals(90 * MIN, t[5] - t[4]);
        long[] h = Prayer.times(2025, Calendar.JANUARY, 15, 21.4225, 39.8262, 18.5, 0, 90, true);
        // The Hanafi flag moves Asr more than half an hour later while noon stays the same.
        assertTrue(h[3] > t[3] + 30 * MIN);
        assertEquals(t[2], h[2]);
    }
}
