/*
 * Tests the home-screen widget's row factory and timed-update alarm, and the weekly download
 * receiver, on top of the servers and two favourites that FavouriteScreensTest.startWithFavourites
 * prepares. setUp registers a local-broadcast receiver that records each background-update
 * broadcast in order as a short string, so the tests can check that the sequence starts with
 * Started and Progress0 and ends with Finished. Private helpers pick scheduled alarms by receiver
 * class, fake the active network, count guide downloads on the fake backend and check that both
 * favourites have programmes in the database. tearDown stops the servers and clears
 * App.ScheduleAppRestart, because static state outlives each test.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cylevel.tvprogram.activities.BaseActivity;
import com.cylevel.tvprogram.activities.FavouriteScreensTest;
import com.cylevel.tvprogram.activities.TVProgramHome;
import com.cylevel.tvprogram.widget.WidgetProvider;
import com.cylevel.tvprogram.widget.WidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 35, 36: the home-screen widget and the scheduled weekly download. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAndWeeklyUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receiver output in arrival order, e.g. "Started", "Progress0", "Finished".
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        FavouriteScreensTest.startWithFavourites();
        IntentFilter filter = new IntentFilter(BaseActivity.BackgroundDataUpdateStarted);
        filter.addAction(BaseActivity.BackgroundDataUpdateProgress);
        filter.addAction(BaseActivity.BackgroundDataUpdateFinished);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras add an empty string, so a bare finish is recorded as
                // exactly "Finished".
                Object progress = intent.getExtras() == null ? "" : intent.getExtras().get(BaseActivity.BackgroundDataUpdateProgressValue);
                // Stripping the shared action prefix leaves only the tail, such as "Started",
                // followed by the progress value.
                broadcasts.add(intent.getAction().replace("com.cylevel.tvprogram.BackgroundDataUpdate", "") + progress);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        StartApp.stopServers();
        // The weekly download sets this static flag (the last test asserts it is true), so it is
        // reset for the next test.
        App.ScheduleAppRestart = false;
    }

    /**
     * Tells the widget alarm and the weekly alarm apart by the class named in each PendingIntent's
     * saved intent; every scheduled alarm's intent is expected to carry an explicit component.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> receiver) {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                .collect(Collectors.toList());
    }

    /**
     * A negative type means no active network at all; any other value installs a connected network
     * of that ConnectivityManager type, e.g. TYPE_WIFI or TYPE_MOBILE.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private long guideDownloads() {
        // Each channel guide is fetched from a data/channelsql/ path, so a full run for the two
        // favourites counts 2.
        return StartApp.backend.requests().stream().filter(r -> r.startsWith("data/channelsql/")).count();
    }

    /** Both favourites have their programmes (each channel's download is written at once). */
    private boolean loaded() {
        HashSet<String> channels = new HashSet<String>();
        // The set holds distinct channel ids from the now/next cursor over the favourites, so the
        // result is true only when both favourites have a running programme.
        try (Cursor c = Database.getInstance().getNowNextRunningProgrammes(Database.getInstance().getFavouriteChannels())) {
            while (c.moveToNext())
                channels.add(c.getString(c.getColumnIndex("channel")));
        }
        return channels.size() == 2;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The widget's rows: a favourite's show that started last (else the day's first) and the one after it. */
    @Test
    public void widgetListsFavouritesNowAndNextWithBuyPanelUntilPaid() throws Exception {
        // A static value that persists across tests, cleared before the widget is built.
        App.LastWidgetProgrammeCheck = 0;
        // Every favourite is given an empty programme list before the widget exists, and loaded()
        // is only awaited after the first row has been requested.
        for (String id : FavouriteScreensTest.FAVOURITES)
            Database.getInstance().InsertProgrammes(new ArrayList<TVEntry>(), id);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.widget_buyLayout).getVisibility());

        RemoteViewsService.RemoteViewsFactory list = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        list.onCreate();
        // There is one row per favourite, counted before any programmes are loaded.
        assertEquals(2, list.getCount());
        // Asking for row 0 is expected to start the programme load and to arm the timed-update
        // alarm; the test then waits until both channels are stored.
        list.getViewAt(0);
        StartApp.waitFor(this::loaded);
        // The factory re-reads its data only now, after loading has finished.
        list.onDataSetChanged();
        long now = System.currentTimeMillis(), nextUpdate = Long.MAX_VALUE;
        for (int i = 0; i < 2; i++) {
            List<String[]> day = FavouriteScreensTest.day(FavouriteScreensTest.FAVOURITES[i], 0);
            int shown = 0;
            // shown advances while the following airing has already started, so it ends on the
            // last started show, or on index 0 if none has started yet. Example: starts 06:00,
            // 08:00, 09:30 with now at 08:15 give shown = 1.
            while (shown + 1 < day.size() && Long.parseLong(day.get(shown + 1)[0]) < now)
                shown++;
            // The widget alarm is expected at the earliest stop time among the shows displayed in
            // all rows.
            nextUpdate = Math.min(nextUpdate, Long.parseLong(day.get(shown)[1]));
            // apply inflates the RemoteViews into real views so their texts can be read.
            View row = list.getViewAt(i).apply(app, new FrameLayout(app));
            assertEquals(FavouriteScreensTest.label(day.get(shown)), text(row, R.id.heading1) + " " + text(row, R.id.content1));
            assertEquals(FavouriteScreensTest.label(day.get(shown + 1)), text(row, R.id.heading2) + " " + text(row, R.id.content2));
        }
        ShadowAlarmManager.ScheduledAlarm update = alarms(WidgetProvider.class).get(0);
        assertEquals(WidgetProvider.ACTION_WIDGET_TIMED_UPDATE, shadowOf(update.operation).getSavedIntent().getAction());
        // In the example above, the alarm fires when the 08:00 show ends, unless the other
        // favourite's shown programme stops earlier.
        assertEquals(nextUpdate, update.triggerAtTime);
        // a second widget's row 0 re-arms the same alarm, now for that widget
        int second = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        RemoteViewsService.RemoteViewsFactory other = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second));
        other.onCreate();
        other.getViewAt(0);
        // Only the second widget's id is checked, since the same alarm may now carry the new
        // widget's extra.
        assertTrue(alarms(WidgetProvider.class).stream().anyMatch(
                a -> shadowOf(a.operation).getSavedIntent().getIntExtra(WidgetProvider.ACTION_WIDGET_EXTRA_ID, -1) == second));

        // The subscription is made active for one more day (86 400 000 ms).
        new GlobalPreferences(app).setSubscriptionActiveTill(now + 86400000L);
        assertEquals(View.GONE, widgets.getViewFor(widgetId).findViewById(R.id.widget_buyLayout).getVisibility());
    }

    @Test
    public void weeklyAlarmFromSettingsDownloadsFavouritesAndReportsProgress() throws Exception {
        // As in the widget test, the favourites start with empty programme lists, so the counts
        // below come only from the weekly run.
        for (String id : FavouriteScreensTest.FAVOURITES)
            Database.getInstance().InsertProgrammes(new ArrayList<TVEntry>(), id);
        TVProgramHome home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_mnSettings);
        PreferenceActivity settings = (PreferenceActivity) StartApp.follow(home);
        // The preference is located by identity in the root adapter, and clicking that list
        // position switches the weekly schedule on as a user tap would.
        ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (settings.findPreference("sheduledUpdate_Enabled") == items.getItem(i))
                settings.getListView().performItemClick(null, i, i);

        ShadowAlarmManager.ScheduledAlarm weekly = alarms(DataUpdateNotifications.class).get(0);
        // The alarm repeats every 7 × 86 400 000 = 604 800 000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(weekly.triggerAtTime);
        // With nothing stored, the schedule is Sunday at 00:00, always in the future.
        assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        settings.finish();
        // Wi-Fi is needed here, because the next test shows that a mobile network is refused under
        // the default settings.
        network(ConnectivityManager.TYPE_WIFI);
        // Sending the PendingIntent fires DataUpdateNotifications exactly as the alarm would.
        weekly.operation.send();
        StartApp.waitFor(() -> broadcasts.contains("Finished"));
        assertEquals("Started", broadcasts.get(0));
        assertEquals("Progress0", broadcasts.get(1));
        assertEquals("Finished", broadcasts.get(broadcasts.size() - 1));
        // One guide download is made for each favourite.
        assertEquals(2, guideDownloads());
        assertTrue(loaded());
        assertTrue(new GlobalPreferences(app).getLastBatchSync() > 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // A progress dialog was shown during the run and is dismissed by its end.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(TVProgramHome.class.getName(), restart.getComponent().getClassName());
        // With the home activity running, the app is restarted right away with a cleared task and
        // the flag stays false; the next test, which builds no activity itself, sees the flag set
        // instead.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertFalse(App.ScheduleAppRestart);
        // the alarm stays armed for next week
        assertFalse(shadowOf(weekly.operation).isCanceled());
    }

    @Test
    public void weeklyDownloadNeedsNetworkAndWifiUnlessAllowedAndIsRearmedAtBoot() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        network(-1);
        new DataUpdateNotifications().onReceive(app, new Intent());
        network(ConnectivityManager.TYPE_MOBILE);
        new DataUpdateNotifications().onReceive(app, new Intent());
        // Neither run, with no network or with mobile data under the Wi-Fi-only default, may
        // download or broadcast anything; both counts are non-negative, so a sum of 0 means both
        // are 0.
        assertEquals(0, guideDownloads() + broadcasts.size());
        // Allowing mobile data lets the third run proceed on the still-active mobile network.
        prefs.edit().putBoolean(GlobalPreferences.PREFERENCE_SCHEDULEDUPDATE_WIFIONLY, false).commit();
        new DataUpdateNotifications().onReceive(app, new Intent());
        StartApp.waitFor(() -> broadcasts.contains("Finished"));
        assertEquals(2, guideDownloads());
        assertTrue(App.ScheduleAppRestart);

        prefs.edit().putBoolean(GlobalPreferences.PREFERENCE_SCHEDULEDUPDATE_ENABLED, true)
                .putString(GlobalPreferences.PREFERENCE_SCHEDULEDUPDATE_DAY, "4").putInt(GlobalPreferences.PREFERENCE_SCHEDULEDUPDATE_HOUR, 21).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast, whose receiver must re-arm the
        // weekly alarm from these stored settings.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms(DataUpdateNotifications.class).get(0).triggerAtTime);
        assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        // The next Wednesday at 21:00 must lie strictly within the coming seven days.
        assertTrue(at.getTimeInMillis() < System.currentTimeMillis() + AlarmManager.INTERVAL_DAY * 7);
    }
}
