/*
 * Robolectric tests drive the app through the entry points Android uses: alarm broadcasts, the
 * boot broadcast, service start commands, notification actions and a hosted widget. fire mimics
 * one alarm delivery by arming the chain, removing the armed alarm and replaying its intent with a
 * fire time, so any alarm left afterwards shows that the receiver re-armed. Expected values come
 * from Sched.next and Store.times, so the assertions follow whatever city and method are stored
 * rather than fixed clock times.
 */
package dev.mimerel.adhan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 4 to 8 from their Android starts, and the rules the alarm chain rests on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms;

    @Before public void setUp() {
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Every data source gets a 3000 ms duration with no preparation delay, so the shadow
        // MediaPlayer can prepare and report isPlaying without a real audio file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Arms the chain, takes the armed alarm off and delivers its intent as fired at time t. */
    Intent fire(long t) {
        Sched.scheduleAll(app, 0);
        PendingIntent op = alarms.getNextScheduledAlarm().operation;
        Intent armed = shadowOf(op).getSavedIntent();
        // Cancelling first empties the alarm list, so an alarm found after the broadcast can only
        // come from the receiver re-arming.
        app.getSystemService(AlarmManager.class).cancel(op);
        // The copy keeps the armed action and idx. The added t is the moment the alarm claims to
        // fire, which lets a test make it late.
        app.sendBroadcast(new Intent(armed).putExtra("t", t));
        // Broadcasts are delivered on the main looper, so idling runs the receiver before the test
        // reads the results.
        shadowOf(Looper.getMainLooper()).idle();
        return armed;
    }

    @Test public void alarmAtPrayerTimePlaysAdhanAndRearms() {
        // Firing one minute after the stored time is still close enough for the adhan to start.
        int idx = fire(System.currentTimeMillis() - 60_000).getIntExtra("idx", -1);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(idx, svc.getIntExtra("idx", -1));
        // The service is built from the exact intent the receiver started, so it sees the same
        // idx.
        AdhanService s = Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("أذان " + Prayer.NAMES[idx], n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("إيقاف", n.actions[0].title);
        assertTrue(s.mp.isPlaying());
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test public void lateOrSilencedAlarmOnlyRearms() {
        // Eleven minutes late starts no service, yet the chain is still re-armed. The lateness
        // cutoff therefore lies between one and eleven minutes.
        fire(System.currentTimeMillis() - 11 * 60_000);
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(alarms.getNextScheduledAlarm());
        // With every ad_ key off, even a fire at the exact time only re-arms.
        for (int i = 0; i < 6; i++) Store.p(app).edit().putBoolean("ad_" + i, false).apply();
        fire(System.currentTimeMillis());
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test public void stopActionEndsAdhanAndReleases() {
        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class,
                new Intent(app, AdhanService.class).putExtra("idx", 0)).create().startCommand(0, 1);
        AdhanService s = c.get();
        MediaPlayer mp = s.mp;
        // The stop intent is taken from the notification's first action, as a tap on it would
        // send.
        Intent stop = shadowOf(shadowOf(s).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        s.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        // Destroying the service must null mp, bring the old player to END and release the wake
        // lock.
        c.destroy();
        assertNull(s.mp);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void bootRearmsFromNow() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        long[] nx = Sched.next(app, System.currentTimeMillis());
        ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
        // Boot arms the next prayer counted from now: next gives its index in slot 0 and its time
        // in slot 1.
        assertEquals(nx[1], a.triggerAtTime);
        assertEquals(nx[0], shadowOf(a.operation).getSavedIntent().getIntExtra("idx", -1));
    }

    @Test public void nextPrayerNotificationFollowsSetting() {
        Sched.scheduleAll(app, 0);
        long[] nx = Sched.next(app, System.currentTimeMillis());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Id 1 is the next-prayer notification, and its when field must equal the adhan time.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("الصلاة القادمة: " + Prayer.NAMES[(int) nx[0]], n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("الأذان الساعة " + Store.fmt(nx[1]) + " • " + Store.city(app), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(nx[1], n.when);
        Store.p(app).edit().putBoolean("notif", false).apply();
        Sched.scheduleAll(app, 0);
        // With notif off, scheduleAll must remove the posted notification instead of leaving the
        // old one.
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test public void widgetShowsNextPrayerAndOpensApp() {
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(app));
        View v = w.getViewFor(w.createWidget(AdhanWidget.class, R.layout.widget));
        long[] nx = Sched.next(app, System.currentTimeMillis());
        assertEquals("الصلاة القادمة: " + Prayer.NAMES[(int) nx[0]], text(v, R.id.title));
        assertEquals(Store.city(app) + " • " + Store.fmt(nx[1]), text(v, R.id.sub));
        // nx[2] is passed as the day argument of Store.times, so the row lists the same day as the
        // next prayer.
        long[] ts = Store.times(app, (int) nx[2]);
        // The five cells skip index 1, so cell i shows prayer order[i]; for example, cell 1 holds
        // index 2.
        int[] order = { 0, 2, 3, 4, 5 };
        for (int i = 0; i < 5; i++) {
            assertEquals(Prayer.NAMES[order[i]], text(v, AdhanWidget.NAME_IDS[i]));
            assertEquals(Store.fmtShort(ts[order[i]]), text(v, AdhanWidget.TIME_IDS[i]));
            int color = ((TextView) v.findViewById(AdhanWidget.NAME_IDS[i])).getCurrentTextColor();
            // Exactly the cell of the next prayer, and no other, gets the accent colour.
            assertEquals(order[i] == nx[0], color == app.getColor(R.color.accent));
        }
        v.findViewById(R.id.root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void nextSkipsSunriseAndMissingTimes() {
        long[] t = Store.times(app, 0);
        // At exactly t[0], prayer 0 no longer counts as next and index 1 is skipped, giving index
        // 2 at t[2] on day 0.
        assertArrayEquals(new long[] { 2, t[2], 0 }, Sched.next(app, t[0]));
        // Near the pole some times come back as 0, yet next must still return a real time and
        // never index 1.
        Store.setCity(app, "", 89.9, 0);
        long[] nx = Sched.next(app, -1);
        assertNotEquals(0, nx[1]);
        assertNotEquals(1, nx[0]);
    }

    /**
     * This helper reads a widget TextView's text as a plain String for comparison.
     */
    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
}
