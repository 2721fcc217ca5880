/*
 * Reads and writes the app's settings in one private preferences file and holds the fixed city and
 * calculation-method tables those settings index. times turns the settings into Prayer arguments
 * for a day relative to today. fmt and fmtShort render epoch times as 12-hour local clock text for
 * the notification and the widget.
 */
package dev.mimerel.adhan;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

/** Preferences plus the city coordinate and calculation-method tables. */
class Store {
    /**
     * CITY and LL are parallel: LL[i] is {latitude, longitude} for CITY[i], and index 0 is the
     * default when nothing is saved.
     */
    static final String[] CITY = { "المنصورة","القاهرة","الإسكندرية","الجيزة","طنطا","الزقازيق","بورسعيد","السويس","دمياط","الإسماعيلية","المنيا","أسيوط","الأقصر","أسوان","شرم الشيخ","مكة المكرمة","المدينة المنورة","الرياض","دبي","القدس","إسطنبول","لندن" };
    static final double[][] LL = {{31.0409,31.3785},{30.0444,31.2357},{31.2001,29.9187},{30.0131,31.2089},{30.7865,31.0004},{30.5877,31.5021},{31.2653,32.3019},{29.9668,32.5498},{31.4165,31.8133},{30.5965,32.2715},{28.1099,30.7503},{27.1783,31.1859},{25.6872,32.6396},{24.0889,32.8998},{27.9158,34.3300},{21.4225,39.8262},{24.4672,39.6111},{24.7136,46.6753},{25.2048,55.2708},{31.7683,35.2137},{41.0082,28.9784},{51.5074,-0.1278}};
    /**
     * Entries of METHOD, FAJR_ANGLE, ISHA_ANGLE and ISHA_MINUTES share the method index, and a
     * nonzero ISHA_MINUTES makes Prayer ignore that entry's isha angle.
     */
    static final String[] METHOD = { "الهيئة المصرية العامة للمساحة","رابطة العالم الإسلامي","أم القرى (مكة)","كراتشي","أمريكا الشمالية (ISNA)" };
    static final double[] FAJR_ANGLE = { 19.5, 18.0, 18.5, 18.0, 15.0 };
    static final double[] ISHA_ANGLE = { 17.5, 17.0, 0.0, 18.0, 15.0 };
    static final int[] ISHA_MINUTES = { 0, 0, 90, 0, 0 };

    static SharedPreferences p(Context c) { return c.getSharedPreferences("adhan", Context.MODE_PRIVATE); }
    static String city(Context c) { return p(c).getString("city", CITY[0]); }
    /**
     * Coordinates are kept as strings, the way setCity writes them, and are parsed on every read.
     */
    static double lat(Context c) { return Double.parseDouble(p(c).getString("lat", String.valueOf(LL[0][0]))); }
    static double lng(Context c) { return Double.parseDouble(p(c).getString("lng", String.valueOf(LL[0][1]))); }
    static void setCity(Context c, String name, double lat, double lng) {
        // apply writes to disk asynchronously, but later reads through the preferences see the new
        // values at once.
        p(c).edit().putString("city", name).putString("lat", String.valueOf(lat)).putString("lng", String.valueOf(lng)).apply();
    }
    /**
     * The stored method is used directly as an index into the angle tables in times.
     */
    static int method(Context c) { return p(c).getInt("method", 0); }
    static boolean hanafi(Context c) { return p(c).getBoolean("hanafi", false); }
    static boolean notif(Context c) { return p(c).getBoolean("notif", true); }
    /**
     * Per-prayer adhan switch stored under "ad_" plus the index; every prayer defaults to on
     * except index 1, sunrise.
     */
    static boolean adhan(Context c, int i) { return p(c).getBoolean("ad_" + i, i != 1); }

    /** Times for +k days (local date). */
    static long[] times(Context c, int k) {
        // k days are added on the device's local calendar, so k = 1 gives tomorrow's date.
        // Calendar.MONTH stays 0-based, as Prayer.times expects.
        Calendar cal = Calendar.getInstance(); cal.add(Calendar.DAY_OF_YEAR, k);
        int m = method(c);
        return Prayer.times(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
                lat(c), lng(c), FAJR_ANGLE[m], ISHA_ANGLE[m], ISHA_MINUTES[m], hanafi(c));
    }

    static String fmt(long ms) {
        Calendar x = Calendar.getInstance(); x.setTimeInMillis(ms);
        int h = x.get(Calendar.HOUR_OF_DAY), mi = x.get(Calendar.MINUTE);
        // Maps 24-hour to 12-hour time, so 13 becomes 1 and 0 becomes 12.
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        // Locale.US keeps the digits ASCII. The suffix is the first marker before noon and the
        // second from noon onward, so 13:05 gives "1:05" with the second.
        return String.format(Locale.US, "%d:%02d %s", h12, mi, h < 12 ? "ص" : "م");
    }
    /**
     * Drops the suffix by cutting at the first space; for example, "1:05 " plus a suffix becomes
     * "1:05".
     */
    static String fmtShort(long ms) { String s = fmt(ms); return s.substring(0, s.indexOf(' ')); }
}
