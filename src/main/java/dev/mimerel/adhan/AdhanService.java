/*
 * Plays the bundled adhan audio as a foreground service, started either for a prayer index or,
 * with no index, as a test. Each start first posts its ongoing notification. It then tears down
 * any earlier playback, takes a timed partial wake lock and transient alarm-stream audio focus,
 * and creates and starts the player. Playback ends through stopSelf, from the notification's stop
 * action, from completion or from a failed player creation, and onDestroy then frees the player,
 * the lock and the focus.
 */
package dev.mimerel.adhan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

/** Foreground service that plays the adhan at prayer time. */
public class AdhanService extends Service {
    /**
     * These fields persist across starts so that release and onDestroy can free whatever the
     * latest start acquired.
     */
    MediaPlayer mp;
    PowerManager.WakeLock wl;
    AudioManager am;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action comes from the notification's own button, and stopping here leads to
        // onDestroy, which does the cleanup.
        if (intent != null && "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // A null intent or a missing extra gives -1, which selects the test title instead of a
        // prayer name.
        int idx = intent != null ? intent.getIntExtra("idx", -1) : -1;
        String title = idx >= 0 ? "أذان " + Prayer.NAMES[idx] : "تجربة الأذان";
        // Foreground notification (required by OS for long playback).
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does nothing, so this is repeated on every start.
        nm.createNotificationChannel(new NotificationChannel("adhan", "الأذان", NotificationManager.IMPORTANCE_LOW));
        Intent stop = new Intent(this, AdhanService.class).setAction("stop");
        // This intent targets this same service, so pressing the action re-enters onStartCommand
        // with the stop action.
        PendingIntent stopPi = PendingIntent.getService(this, 2, stop,
                PendingIntent.FLAG_IMMUTABLE);
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent mainPi = PendingIntent.getActivity(this, 3, open, PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "adhan")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText("حان الآن موعد الصلاة")
                .setContentIntent(mainPi)
                .addAction(new Notification.Action.Builder(null, "إيقاف", stopPi).build())
                .setOngoing(true)
                .build();
        startForeground(2, n);
        // Release any previous playback before acquiring a new wake-lock.
        release();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "adhan:play");
        wl.acquire(6 * 60_000L); // held for at most 6 minutes
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested with no listener, so the service does not react when another app
        // takes focus.
        am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        mp = MediaPlayer.create(this, R.raw.azan, aa, am.generateAudioSessionId());
        // A null player means creation failed, so the service stops instead of leaving the
        // foreground notification up with nothing playing.
        if (mp == null) { stopSelf(); return START_NOT_STICKY; }
        mp.setOnCompletionListener(m -> stopSelf());
        mp.start();
        return START_NOT_STICKY;
    }

    void release() {
        // stop can throw when the player is not in a playable state, so that failure is ignored
        // and release still runs. Nulling mp makes a second call harmless.
        if (mp != null) { try { mp.stop(); } catch (Exception ignored) {} mp.release(); mp = null; }
        // The isHeld check is needed because the 6-minute timeout may already have dropped the
        // lock.
        if (wl != null && wl.isHeld()) wl.release();
    }

    @Override public void onDestroy() {
        release();
        // am is null only if the service is destroyed before any start reached the focus request.
        if (am != null) am.abandonAudioFocus(null);
        super.onDestroy();
    }
}
