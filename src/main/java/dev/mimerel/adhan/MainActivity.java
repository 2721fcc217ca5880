/*
 * Builds the settings screen in code as one vertical LinearLayout inside a ScrollView. Every
 * spinner or switch writes its choice into Store's preferences at once and then calls refresh.
 * refresh re-arms the alarm chain through Sched and rewrites the time rows, so the stored
 * settings, the armed alarm and the shown times stay in step.
 */
package dev.mimerel.adhan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.IntConsumer;

/** Main screen: city, method and switches, today's times, adhan test. */
public class MainActivity extends Activity {
    /**
     * There is one row per entry of Prayer.NAMES, indexed 0 to 5 like the array from Store.times.
     * refresh writes into these rows, so onCreate must fill them before it calls refresh.
     */
    final TextView[] times = new TextView[6];

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The request is made at each start on API 33 and up, and the answer is not read here.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(picker(Store.CITY, Arrays.asList(Store.CITY).indexOf(Store.city(this)),
                i -> Store.setCity(this, Store.CITY[i], Store.LL[i][0], Store.LL[i][1])));
        box.addView(picker(Store.METHOD, Store.method(this), i -> Store.p(this).edit().putInt("method", i).apply()));
        box.addView(toggle("العصر على المذهب الحنفي", "hanafi", Store.hanafi(this)));
        box.addView(toggle("إشعار الصلاة القادمة", "notif", Store.notif(this)));
        // Children go in a fixed order the tests rely on: 0 city, 1 method, 2 Hanafi, 3
        // notification, then each time row followed by its adhan switch except for index 1. That
        // puts Fajr's switch at child 5 and the test button at child 15.
        for (int i = 0; i < 6; i++) {
            box.addView(times[i] = new TextView(this));
            // Sunrise has no adhan.
            if (i != 1) box.addView(toggle("أذان " + Prayer.NAMES[i], "ad_" + i, Store.adhan(this, i)));
        }
        Button test = new Button(this);
        test.setText("تجربة الأذان");
        // No idx: the service plays as a test run.
        test.setOnClickListener(v -> startForegroundService(new Intent(this, AdhanService.class)));
        box.addView(test);
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        setContentView(sv);
        refresh();
    }

    /** Re-arms the alarm chain and shows today's times again. */
    void refresh() {
        Sched.scheduleAll(this, 0);
        long[] t = Store.times(this, 0);
        // 0 is a time the sun never reaches that day.
        for (int i = 0; i < 6; i++) times[i].setText(Prayer.NAMES[i] + "  " + (t[i] == 0 ? "—" : Store.fmt(t[i])));
    }

    Spinner picker(String[] items, int sel, IntConsumer store) {
        Spinner s = new Spinner(this);
        s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        s.setSelection(sel);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each pick stores the index first and then calls refresh, so the alarm and rows
            // follow the new choice.
            @Override public void onItemSelected(AdapterView<?> a, View v, int i, long id) { store.accept(i); refresh(); }
            @Override public void onNothingSelected(AdapterView<?> a) {}
        });
        return s;
    }

    Switch toggle(String label, String key, boolean on) {
        Switch s = new Switch(this);
        s.setText(label);
        s.setChecked(on);
        // The value is written under the given key, so the ad_ switches store one boolean per
        // prayer index.
        s.setOnCheckedChangeListener((v, c) -> { Store.p(this).edit().putBoolean(key, c).apply(); refresh(); });
        return s;
    }
}
