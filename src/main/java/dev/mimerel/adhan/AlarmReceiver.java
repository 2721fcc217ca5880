package dev.mimerel.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires at prayer time: starts the adhan service; always re-arms the next alarm. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // 0 makes scheduleAll search from the current time.
        long rearmTrigger = 0;
        if (intent.hasExtra("idx")) {
            int idx = intent.getIntExtra("idx", 0);
            long t0 = intent.getLongExtra("t", 0);
            long now = System.currentTimeMillis();
            // Re-arm from the later of now and this alarm's own time.
            rearmTrigger = Math.max(now, t0);
            // Only play if this alarm fired within 10 minutes of its prayer time,
            // but always re-arm below regardless.
            if (Math.abs(now - t0) < 10 * 60_000L && Store.adhan(ctx, idx)) {
                try {
                    Intent svc = new Intent(ctx, AdhanService.class).putExtra("idx", idx);
                    // Only starts playback; the service takes care of its own foreground
                    // notification.
                    ctx.startForegroundService(svc);
                } catch (Exception ignored) {} // never let a start-up failure kill the re-arm below
            }
        }
        Sched.scheduleAll(ctx, rearmTrigger); // arm the alarm for the next prayer
    }
}
