/*
 * Robolectric tests start MainActivity through the package's launch intent and work its views by
 * position. They check that each setting lands in Store and moves the shown times and the armed
 * alarm. box walks from the content frame through the ScrollView to the inner LinearLayout, so the
 * indices used here must match the order in which onCreate adds views.
 */
package dev.mimerel.adhan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 1 to 3: the main screen, its settings and the adhan test, started as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    MainActivity launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    static ViewGroup box(MainActivity a) {
        // The walk goes from the content frame to the ScrollView and then to the LinearLayout that
        // holds the settings.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    long armed() { return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime; }

    @Test public void launcherShowsCityAndTimesAndArmsAlarm() {
        // The city is stored before launch, so the spinner must open on city 1.
        Store.setCity(app, Store.CITY[1], Store.LL[1][0], Store.LL[1][1]);
        MainActivity a = launch();
        assertEquals(Store.CITY[1], ((Spinner) box(a).getChildAt(0)).getSelectedItem());
        long[] t = Store.times(app, 0);
        // Every row shows a time, so city 1 has all six times today. Each row joins the name and
        // the time with two spaces.
        for (int i = 0; i < 6; i++) assertEquals(Prayer.NAMES[i] + "  " + Store.fmt(t[i]), a.times[i].getText().toString());
        assertEquals(Sched.next(app, System.currentTimeMillis())[1], armed());
    }

    @Test public void settingsAreStoredAndMoveTimesAndAlarm() {
        MainActivity a = launch();
        ViewGroup box = box(a);
        String fajr = a.times[0].getText().toString();
        long alarm = armed();
        ((Spinner) box.getChildAt(0)).setSelection(21);
        // Idling lets the spinner's posted selection event reach onItemSelected and thus refresh.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Store.CITY[21], Store.city(app));
        assertEquals(Store.LL[21][1], Store.lng(app), 0);
        assertNotEquals(fajr, a.times[0].getText().toString());
        assertNotEquals(alarm, armed());

        ((Spinner) box.getChildAt(1)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Store.method(app));
        // After method 2 is chosen, the sixth row must match a fresh Store.times, which shows that
        // refresh ran.
        assertEquals(Prayer.NAMES[5] + "  " + Store.fmt(Store.times(app, 0)[5]), a.times[5].getText().toString());

        // Children 2, 3 and 5 are the Hanafi switch, the notification switch and Fajr's adhan
        // switch. Each click flips the stored value away from its default.
        box.getChildAt(2).performClick();
        assertTrue(Store.hanafi(app));
        box.getChildAt(3).performClick();
        assertFalse(Store.notif(app));
        // Turning notifications off also cancels notification id 1.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        box.getChildAt(5).performClick();
        assertFalse(Store.adhan(app, 0));
    }

    @Test public void testButtonPlaysTheTestAdhan() {
        // Child 15 is the test button, the last view onCreate adds.
        box(launch()).getChildAt(15).performClick();
        Intent svc = shadowOf(app).getNextStartedService();
        assertFalse(svc.hasExtra("idx"));
        // This class has no setup method, so the 3000 ms clip is given here for the player to
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AdhanService s = Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1).get();
        assertEquals("تجربة الأذان", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(s.mp.isPlaying());
    }
}
