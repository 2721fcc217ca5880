/*
 * Renders the home-screen widget from the same next-prayer result that drives the alarm: a title
 * naming the next prayer, a live countdown chronometer, and five rows of times with the upcoming
 * one highlighted. onUpdate does not draw anything itself. It re-arms the alarm through the
 * scheduler, which ends by calling update.
 */
package dev.mimerel.adhan;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

/** Home-screen widget: next prayer + live countdown. */
public class AdhanWidget extends AppWidgetProvider {
    /**
     * NAME_IDS, TIME_IDS and CARD_IDS are parallel by row index 0 to 4, not by prayer index.
     */
    static final int[] NAME_IDS = { R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4 };
    static final int[] TIME_IDS = { R.id.t0, R.id.t1, R.id.t2, R.id.t3, R.id.t4 };
    static final int[] CARD_IDS = { R.id.c0, R.id.c1, R.id.c2, R.id.c3, R.id.c4 };

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { Sched.scheduleAll(ctx, 0); }

    static void update(Context ctx) {
        // Nothing to do when no widget instances are placed.
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, AdhanWidget.class));
        if (ids.length == 0) return;
        long now = System.currentTimeMillis();
        long[] nx = Sched.next(ctx, now);
        // nx[2] is the day offset of the next prayer, so after the day's last prayer the rows show
        // tomorrow's times.
        long[] ts = Store.times(ctx, (int) nx[2]);

        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);
        v.setTextViewText(R.id.title, "الصلاة القادمة: " + Prayer.NAMES[(int) nx[0]]);
        v.setTextViewText(R.id.sub, Store.city(ctx) + " • " + Store.fmt(nx[1]));
        v.setChronometerCountDown(R.id.cd, true);
        // The chronometer counts against elapsedRealtime, so the wall-clock gap is added to it. A
        // prayer 90 minutes away gives a base 5,400,000 ms ahead of the current elapsed time.
        v.setChronometer(R.id.cd, SystemClock.elapsedRealtime() + (nx[1] - now), null, true);

        int[] order = { 0, 2, 3, 4, 5 }; // prayer index per row; sunrise is not shown
        for (int i = 0; i < 5; i++) {
            // Row i shows prayer order[i]; for example, row 1 shows index 2, the third entry of
            // NAMES.
            int p = order[i];
            boolean hl = p == (int) nx[0];
            v.setTextViewText(NAME_IDS[i], Prayer.NAMES[p]);
            v.setTextViewText(TIME_IDS[i], Store.fmtShort(ts[p]));
            // A resource id of 0 clears the background on rows that were highlighted in an earlier
            // update.
            v.setInt(CARD_IDS[i], "setBackgroundResource", hl ? R.drawable.hl_bg : 0);
            v.setTextColor(NAME_IDS[i], hl ? ctx.getColor(R.color.accent) : ctx.getColor(R.color.sec));
            v.setTextColor(TIME_IDS[i], hl ? ctx.getColor(R.color.accent) : ctx.getColor(R.color.label));
        }
        PendingIntent open = PendingIntent.getActivity(ctx, 5, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.root, open);
        mgr.updateAppWidget(ids, v);
    }
}
