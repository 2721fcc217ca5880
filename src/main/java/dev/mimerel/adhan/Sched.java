/*
 * Keeps one pending alarm aimed at the next prayer and refreshes the countdown notification and
 * the widget from the same result. scheduleAll is the single entry point: AlarmReceiver calls it
 * after each firing with that alarm's time, and the widget calls it with 0. It finds the next
 * prayer, replaces the alarm, then redraws both displays.
 */
package dev.mimerel.adhan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Arms the single next alarm + keeps the "next prayer" status notification current. */
class Sched {
    /** {prayerIndex, timeMillis, dayOffset} for the next prayer strictly after `after`. */
    static long[] next(Context ctx, long after) {
        // Searches today and the next two days. Within a day it takes the first index past after,
        // which relies on each day's times rising with index, and it skips zero entries left by
        // unreachable angles.
        for (int k = 0; k < 3; k++) {
            long[] t = Store.times(ctx, k);
            for (int m = 0; m < 6; m++) {
                if (m == 1) continue; // skip Sunrise for alarms
                if (t[m] != 0 && t[m] > after) return new long[] { m, t[m], k };
            }
        }
        // With nothing found in three days, index 0 an hour later keeps an alarm pending, and its
        // firing re-runs this search.
        return new long[] { 0, after + 3_600_000, 0 };
    }

    static void scheduleAll(Context ctx, long rescheduleTrigger) {
        // Never look for the next prayer from a time earlier than now.
        long now = Math.max(System.currentTimeMillis(), rescheduleTrigger);
        long[] nx = next(ctx, now);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The request code and target are the same on every call and FLAG_UPDATE_CURRENT is set,
        // so the new extras replace the earlier intent and only one alarm is pending.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 77,
                new Intent(ctx, AlarmReceiver.class)
                        .putExtra("idx", (int) nx[0]).putExtra("t", nx[1]),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nx[1], pi);
        } catch (SecurityException ignored) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nx[1], pi);
        }
        showCountdown(ctx, nx);
        AdhanWidget.update(ctx);
    }

    static void showCountdown(Context ctx, long[] nx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turning the setting off removes notification 1 on the next reschedule.
        if (!Store.notif(ctx)) { nm.cancel(1); return; }
        nm.createNotificationChannel(new NotificationChannel("next", "الصلاة القادمة", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(ctx, 1, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, "next")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("الصلاة القادمة: " + Prayer.NAMES[(int) nx[0]])
                .setContentText("الأذان الساعة " + Store.fmt(nx[1]) + " • " + Store.city(ctx))
                .setWhen(nx[1]).setShowWhen(true)
                .setUsesChronometer(true).setChronometerCountDown(true)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_STATUS).build();
        nm.notify(1, n);
    }
}
