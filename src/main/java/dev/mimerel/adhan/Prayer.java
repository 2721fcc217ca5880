/*
 * Computes the six daily times for a date and coordinates from an approximate solar position. The
 * sun's declination and an equation-of-time term give the local noon transit, and hour angles for
 * given solar depressions place the other times around it. Results are wall-clock hours converted
 * to UTC epoch milliseconds, and any time the sun never reaches stays 0.
 */
package dev.mimerel.adhan;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Pure prayer-time math. Times are returned as epoch-ms, rounded to the
 * nearest minute.
 */
class Prayer {
    /**
     * NAMES and KEYS share the index used by every class here, where index 1 is sunrise, the one
     * alarms and the widget skip.
     */
    static final String[] NAMES = { "الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء" };
    static final String[] KEYS = { "fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha" };

    static double rad(double d) { return Math.toRadians(d); }
    static double sin(double d) { return Math.sin(rad(d)); }
    static double cos(double d) { return Math.cos(rad(d)); }
    /**
     * Wraps a into the range [0, b); for example, fix(-30, 360) gives 330.
     */
    static double fix(double a, double b) { a = a - b * Math.floor(a / b); return a < 0 ? a + b : a; }

    /**
     * Takes a 1-based month, and January and February are counted as months 13 and 14 of the
     * previous year.
     */
    static double jd(int y, int m, int d) {
        if (m <= 2) { y -= 1; m += 12; }
        int a = y / 100, b = 2 - a + a / 4;
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }

    /** Returns epoch-ms for the 6 prayers (Sunrise included but callers skip alarms for it). */
    static long[] times(int y, int m, int d, double lat, double lng,
                        double fajrAng, double ishaAng, int ishaMins, boolean hanafi) {
        // Device-local UTC offset in hours at local noon of the given day.
        Calendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.clear(); cal.set(y, m, d, 12, 0, 0);
        double tz = TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / 3_600_000.0;

        // The month arrives 0-based, as from Calendar, hence m + 1 for jd. Subtracting lng / 360
        // offsets the day count by the longitude as a fraction of a day.
        double days = jd(y, m + 1, d) - lng / 360.0 - 2451545;
        double g = fix(357.529 + 0.98560028 * days, 360);
        double q = fix(280.459 + 0.98564736 * days, 360);
        double L = fix(q + 1.915 * sin(g) + 0.020 * sin(2 * g), 360);
        double e = 23.439 - 0.00000036 * days;
        double RA = Math.toDegrees(Math.atan2(cos(e) * sin(L), cos(L))) / 15;
        double eqt = q / 15 - fix(RA, 24);
        // Wrapping eqt into [-12, 12] stops RA crossing 0/24 hours from shifting transit by a
        // whole day.
        if (eqt > 12) eqt -= 24;
        if (eqt < -12) eqt += 24;
        double decl = Math.toDegrees(Math.asin(sin(e) * sin(L)));
        double transit = 12 + tz - lng / 15 - eqt; // hours (local wall-clock)

        double fajr = transit - ha(fajrAng, lat, decl);
        double sunrise = transit - ha(0.833, lat, decl);
        double maghrib = transit + ha(0.833, lat, decl);
        // Asr passes a negative angle, meaning an altitude above the horizon, whose cotangent is
        // the shadow factor (1, or 2 when hanafi) plus tan of |lat - decl|.
        double asr = transit + ha(-Math.toDegrees(Math.atan(1.0 / ((hanafi ? 2 : 1) + Math.tan(rad(Math.abs(lat - decl)))))), lat, decl);
        // A positive ishaMins overrides the angle and places isha that many minutes after maghrib.
        double isha = ishaMins > 0 ? maghrib + ishaMins / 60.0 : transit + ha(ishaAng, lat, decl);

        // base is UTC midnight of the date, so subtracting tz from each wall-clock hour gives UTC
        // hours to add to it.
        long base = new GregorianCalendar(TimeZone.getTimeZone("UTC")) {{ clear(); set(y, m, d, 0, 0, 0); }}.getTimeInMillis();
        double[] raw = { fajr, sunrise, transit, asr, maghrib, isha };
        long[] out = new long[6];
        for (int i = 0; i < 6; i++) {
            // A NaN time leaves its slot at 0, which Sched.next treats as having no time.
            if (Double.isNaN(raw[i])) continue;
            // For example, transit 11.9 h with tz 2 gives 9.9 h UTC, which is 594 minutes after
            // base.
            long mins = Math.round((raw[i] - tz) * 3_600_000.0 / 60_000); // round to the nearest minute
            out[i] = base + mins * 60_000L;
        }
        return out;
    }

    /** Hour-angle in hours, or NaN when the sun never reaches the angle. */
    static double ha(double angle, double lat, double decl) {
        // angle is the sun's depression below the horizon: 0.833 for sunrise and sunset, the
        // method's angle for fajr and isha, and negative for asr.
        double v = (-sin(angle) - sin(lat) * sin(decl)) / (cos(lat) * cos(decl));
        // |v| exceeds 1 at high latitudes, where the sun stays above or below that angle all day.
        if (v > 1 || v < -1) return Double.NaN;
        return Math.toDegrees(Math.acos(v)) / 15;
    }
}
