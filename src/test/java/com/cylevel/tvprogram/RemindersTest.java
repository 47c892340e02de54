/*
 * Exercises programme reminders against the local test servers, with channels synced and
 * "jedna_pd" set as the favourite before each test. Reminder state is read from three places: the
 * notified flag on entries re-read from Database, the alarms recorded by Robolectric's shadow
 * AlarmManager (told apart by the receiver class their PendingIntent targets), and the
 * notifications and toasts that are posted. Permissions are toggled on the shadows, so each step
 * of the chain can be accepted or refused in turn. The chain asks for exact alarms through a
 * settings screen, then for the notification permission, and only then sets the reminder. Alarms
 * are fired by hand, and the main looper is then idled so that their receivers run before the
 * assertions.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.cylevel.tvprogram.activities.DetailActivity;
import com.cylevel.tvprogram.activities.NotificationsActivity;
import com.cylevel.tvprogram.activities.TVListView;
import com.cylevel.tvprogram.activities.TVProgramHome;
import com.cylevel.tvprogram.activities.WatchListActivity;
import com.cylevel.tvprogram.tvdatahandling.TimeRangeEntrySeparator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Jobs 13-18: reminders, their delivery, the reminder and watch-list screens, re-arming after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Milliseconds in a minute. The tests expect a reminder's default lead of 5 * MINUTE before
     * the show starts.
     */
    private static final long MINUTE = 60000;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void before() throws Exception {
        StartApp.startServers();
        StartApp.syncChannels();
        StartApp.favourites("jedna_pd");
        Database.getInstance().BulkQuery("jedna_pd");
        app = RuntimeEnvironment.getApplication();
        // The shadow records every alarm that is set or replaced on the application's
        // AlarmManager, and alarmFor searches this record.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void after() {
        StartApp.stopServers();
    }

    /** Airings starting in 10 minutes or later whose title contains the text ("" for all), as stored now. */
    private static List<TVEntry> airings(String title) {
        // Starting ten minutes ahead keeps every chosen airing past the five-minute lead, so its
        // alarm falls in the future. Rows come straight from the stored programme of all channels,
        // and the tests take index 0 as the earliest airing and the last index as the latest.
        List<TVEntry> list = new ArrayList<TVEntry>();
        Cursor c = Database.getInstance().getProgrammeCursorSearch(Database.getInstance().getAllChannels(), new Date(System.currentTimeMillis() + 10 * MINUTE), title, null);
        while (c.moveToNext())
            list.add(Database.makeEntry(c));
        // The cursor is closed only after every row has been turned into a TVEntry, so the
        // returned list does not depend on it.
        c.close();
        return list;
    }

    private static List<TVEntry> marked(String title) {
        // Keeps only entries whose notified flag is set in the freshly queried rows, so it shows
        // what the database holds rather than any flag changed in memory.
        List<TVEntry> list = new ArrayList<TVEntry>();
        for (TVEntry e : airings(title))
            if (e.isNotified())
                list.add(e);
        return list;
    }

    private static TVEntry later(String title) {
        return airings(title).get(0);
    }

    /**
     * Counts calendar days by stepping back from start one day at a time until its yyyyMMdd string
     * equals today's. For example, a start tomorrow at 20:00 takes one step and gives 1, while a
     * start earlier today gives 0.
     */
    private static int daysAhead(Date start) {
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
        Calendar day = Calendar.getInstance();
        int days = 0;
        for (day.setTime(start); !date.format(day.getTime()).equals(date.format(new Date())); day.add(Calendar.DAY_OF_MONTH, -1))
            days++;
        return days;
    }

    private static Activity detail(TVEntry entry) {
        // DetailActivity receives the entry id as a String under "entryId", not as a number.
        return Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("entryId", String.valueOf(entry.getId()))).setup().get();
    }

    private static Activity fromHomeMenu(int item) throws Exception {
        Activity home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        shadowOf(home).clickMenuItem(item);
        // The menu click only records the started intent, so StartApp.follow is needed to build
        // the screen it names.
        return StartApp.follow(home);
    }

    private static int icon(Activity a, int button) {
        // Compares buttons by the drawable resource they were created from, which tells the set
        // and unset bell icons apart.
        return shadowOf(((ImageButton) a.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        // Returns the first recorded alarm whose PendingIntent targets the given receiver class,
        // or null when there is none. The tests tell the show reminder (RTC_WAKEUP) from the
        // come-back reminder (RTC) by the alarm's type.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                return alarm;
        return null;
    }

    private void grantAll() {
        // Pre-granting both steps lets a single bell click set a reminder with no settings screen
        // and no permission dialog in between.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarms.fireAlarm(alarm);
        // Firing only delivers the broadcast. Idling the looper lets the receiver's posted work
        // finish before the test looks for notifications or new alarms.
        ShadowLooper.idleMainLooper();
    }

    /** Job 13: the detail's bell asks for exact alarms, then for notifications, then sets the reminder; a second tap cancels it. */
    @Test
    public void reminderSetAndCancelledFromDetail() throws Exception {
        TVEntry film = later("Kapitan");
        Activity detail = detail(film);
        detail.findViewById(R.id.detail_button_notify).performClick();
        // The first click asks only for exact alarms, through a settings screen started for a
        // result. The notification permission is not requested until that result comes back.
        ShadowActivity.IntentForResult settings = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.intent.getAction());
        // The grant must happen before the result is delivered, because the screen checks the
        // alarm permission on return.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(detail).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Nothing is marked yet, since the notification permission is still pending.
        assertTrue(marked("").isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Feeding the granted result back is the last step of the chain, and only then is the
        // reminder stored and its alarm set.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(film.getId(), marked("").get(0).getId());
        assertEquals(1, marked("").size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(ProgrammeNotifications.class);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(film.getStartDate().getTime() - 5 * MINUTE, alarm.getTriggerAtMs());
        assertEquals(R.drawable.detail_notify_disable, icon(detail, R.id.detail_button_notify));

        detail.findViewById(R.id.detail_button_notify).performClick();
        assertTrue(marked("").isEmpty());
        assertEquals(R.drawable.detail_notify, icon(detail, R.id.detail_button_notify));
        // After cancelling, the only alarm left for ProgrammeNotifications has the RTC type, which
        // is the type the come-back reminder uses in bootRearmsAlarmsAndWeeklyReminderOpensHome.
        assertEquals(AlarmManager.RTC, alarmFor(ProgrammeNotifications.class).getType());
    }

    /** Job 13: refusing exact alarms or notifications sets nothing and says so; a show about to start cannot be chosen. */
    @Test
    public void refusedPermissionsSetNothing() throws Exception {
        TVEntry film = later("Kapitan");
        Activity detail = detail(film);
        detail.findViewById(R.id.detail_button_notify).performClick();
        // Cancelling the settings screen while exact alarms are still refused ends the chain with
        // a toast, before notifications are ever requested.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.notificationChannel_requirements), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getLastRequestedPermission());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        detail.findViewById(R.id.detail_button_notify).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        // A denied notification permission produces a different toast and leaves neither a mark
        // nor an alarm.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.TVGUIDE_NotificationError), ShadowToast.getTextOfLatestToast());
        assertTrue(marked("").isEmpty());
        assertNull(alarmFor(ProgrammeNotifications.class));

        // The running show has already started, so it lies inside the reminder lead. Its bell
        // click must mark nothing even though both permissions are now granted.
        Cursor running = Database.getInstance().getRunningProgramme(Database.getInstance().getChannel("jedna_pd"));
        running.moveToFirst();
        TVEntry soon = Database.makeEntry(running);
        running.close();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        detail(soon).findViewById(R.id.detail_button_notify).performClick();
        assertTrue(marked("").isEmpty());
    }

    /** Job 14: the alarm posts the reminder on the app's channel, opening the show's day, and arms the next one. */
    @Test
    public void alarmPostsReminderAndSchedulesNext() throws Exception {
        List<TVEntry> all = airings("");
        TVEntry first = all.get(0);
        TVEntry second = all.get(all.size() - 1);
        // the offset is chosen so that the alarm for the first show is due now
        int offset = (int) Math.min((first.getStartDate().getTime() - System.currentTimeMillis()) / MINUTE - 1, 240);
        ProgrammeNotifications notifications = new ProgrammeNotifications(app);
        notifications.setNotificationTimeOffset(offset);
        // Inserting the later show first and the earlier one second shows that the single alarm
        // moves to the earliest pending reminder.
        assertTrue(notifications.insertNotification(second));
        assertTrue(notifications.insertNotification(first));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(ProgrammeNotifications.class);
        assertEquals(first.getStartDate().getTime() - offset * MINUTE, alarm.getTriggerAtMs());

        fire(alarm);
        // The notification is posted under the entry's id, which is why
        // getNotification(first.getId()) finds it.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(first.getId());
        assertEquals(App.NOTIFICATIONCHANNEL_ID, posted.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(App.NOTIFICATIONCHANNEL_ID));
        assertEquals(first.getTitle(), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(TVListView.class.getName(), open.getComponent().getClassName());
        assertEquals("jedna_pd", open.getStringExtra("idkanalu"));
        assertEquals(daysAhead(first.getStartDate()), open.getIntExtra("intent_current_day", -1));
        // Delivery clears the first show's mark and re-arms the alarm for the next queued
        // reminder, the second show.
        assertEquals(second.getId(), marked("").get(0).getId());
        assertEquals(1, marked("").size());
        assertEquals(second.getStartDate().getTime() - offset * MINUTE, alarmFor(ProgrammeNotifications.class).getTriggerAtMs());

        // a reminder set through the same object after an alarm went off is delivered too
        app.getSystemService(NotificationManager.class).cancelAll();
        assertTrue(notifications.insertNotification(first));
        fire(alarmFor(ProgrammeNotifications.class));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(first.getId()));
    }

    /** Jobs 14 and 18: after a reboot both alarms are re-armed; with nothing queued the weekly come-back reminder opens the home screen. */
    @Test
    public void bootRearmsAlarmsAndWeeklyReminderOpensHome() throws Exception {
        // Scheduled updates are switched on with day "2" so that the boot receiver also arms the
        // weekly DataUpdateNotifications alarm.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(GlobalPreferences.PREFERENCE_SCHEDULEDUPDATE_ENABLED, true)
                .putString(GlobalPreferences.PREFERENCE_SCHEDULEDUPDATE_DAY, "2").commit();
        TVEntry film = later("Kapitan");
        // Marking the show directly in the database sets no alarm, so the one asserted below can
        // only have come from the boot broadcast.
        Database.getInstance().updateProgrammeNotification(film, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs on the main looper, so it must be idled before the alarms are
        // inspected.
        ShadowLooper.idleMainLooper();
        assertEquals(film.getStartDate().getTime() - 5 * MINUTE, alarmFor(ProgrammeNotifications.class).getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarmFor(DataUpdateNotifications.class).getIntervalMs());

        // Removing the only queued reminder replaces the show alarm with the come-back reminder.
        // That alarm is RTC, at 18:00, seven calendar days ahead.
        new ProgrammeNotifications(app).removeNotification(film);
        ShadowAlarmManager.ScheduledAlarm weekly = alarmFor(ProgrammeNotifications.class);
        assertEquals(AlarmManager.RTC, weekly.getType());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(weekly.getTriggerAtMs());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(7, daysAhead(new Date(weekly.getTriggerAtMs())));

        fire(weekly);
        // The come-back notification is posted under id -1, apart from any entry id.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-1);
        assertEquals(TVProgramHome.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing the come-back reminder arms the next one, again as an RTC alarm.
        assertEquals(AlarmManager.RTC, alarmFor(ProgrammeNotifications.class).getType());

        // with the come-back reminder switched off nothing is armed or shown
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(GlobalPreferences.PREFERENCE_NOTIFY_REMINDER, false).commit();
        app.getSystemService(NotificationManager.class).cancelAll();
        // With the preference off, firing the pending come-back alarm neither posts a notification
        // nor re-arms it.
        fire(alarmFor(ProgrammeNotifications.class));
        assertNull(alarmFor(ProgrammeNotifications.class));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    /** Job 15: reminders listed by day from the home menu, filtered while typing, opened, deleted one by one and all at once. */
    @Test
    public void remindersScreenListsFiltersAndDeletes() throws Exception {
        ProgrammeNotifications notifications = new ProgrammeNotifications(app);
        TVEntry weather = later("Pocasi");
        // The last "Zpravy" airing is the latest one, so it falls under the Later section while
        // the weather forecast sorts first.
        TVEntry news = airings("Zpravy").get(airings("Zpravy").size() - 1);
        notifications.insertNotification(weather);
        notifications.insertNotification(news);
        Activity screen = fromHomeMenu(R.id.home_mnNotifications);
        assertEquals(NotificationsActivity.class, screen.getClass());
        ListView list = screen.findViewById(R.id.notification_listview);
        ListAdapter rows = list.getAdapter();
        // The four rows are a section header, the weather entry, the Later header and the news
        // entry. Header rows are disabled, so they cannot be clicked.
        assertEquals(4, rows.getCount());
        assertFalse(rows.isEnabled(0));
        assertEquals(weather.getId(), ((TVEntry) rows.getItem(1)).getId());
        assertEquals(app.getString(R.string.RANGE_Later), rows.getItem(2));
        assertEquals(news.getId(), ((TVEntry) rows.getItem(3)).getId());

        SearchView.OnQueryTextListener search = (SearchView.OnQueryTextListener) screen;
        // The upper-case query with diacritics still matches the stored "Pocasi" title, leaving
        // two rows: a header and the weather entry.
        search.onQueryTextChange("POČASÍ");
        rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        // Clicking a reminder row opens the guide of its channel at the day of the show.
        rows.getView(1, null, list).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(TVListView.class.getName(), open.getComponent().getClassName());
        assertEquals("jedna_pd", open.getStringExtra("idkanalu"));
        assertEquals(daysAhead(weather.getStartDate()), open.getIntExtra("intent_current_day", -1));

        search.onQueryTextChange("");
        // Clearing the query restores all four rows. A click on the title view of row 3 deletes
        // only the news reminder, which leaves two rows.
        list.getAdapter().getView(3, null, list).findViewById(R.id.titleNotification).performClick();
        assertEquals(weather.getId(), marked("").get(0).getId());
        assertEquals(1, marked("").size());
        assertEquals(2, list.getAdapter().getCount());

        // Menu item 0 deletes every reminder at once and shows the empty-list panel.
        shadowOf(screen).clickMenuItem(0);
        assertTrue(marked("").isEmpty());
        assertEquals(AlarmManager.RTC, alarmFor(ProgrammeNotifications.class).getType()); // the week's come-back reminder, not weather's alarm
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notifications_empty_info).getVisibility());

        // a reminder starting right at the 04:00 day boundary is listed under that day
        Calendar day = Calendar.getInstance();
        // Before 04:00 the listing day began at 04:00 on the previous date, so the date steps back
        // one day before the time is set.
        if (day.get(Calendar.HOUR_OF_DAY) < 4)
            day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 4, 0, 0);
        // The milliseconds are zeroed so that the start lies exactly on the boundary, not just
        // after it.
        day.set(Calendar.MILLISECOND, 0);
        TVEntry boundary = new TVEntry();
        boundary.setTitle("Zprávy");
        boundary.setStartDate(day.getTime());
        assertEquals(1, TimeRangeEntrySeparator.FilterEntries(new ArrayList<>(List.of(boundary)), TimeRangeEntrySeparator.RANGE_TODAY, null).size());
    }

    /** Job 16: following a title from the detail marks its airings, also on a channel downloaded later; unfollowing clears them. */
    @Test
    public void followedTitleMarkedAfterDownloadAndUnfollowed() throws Exception {
        grantAll();
        Activity detail = detail(later("Kapitan"));
        // The multi bell follows the title and marks every stored airing whose title contains
        // "Kapitan", not just the one shown.
        detail.findViewById(R.id.detail_button_notify_multi).performClick();
        List<TVEntry> onJedna = marked("Kapitan");
        assertFalse(onJedna.isEmpty());
        assertEquals(airings("Kapitan").size(), onJedna.size());
        assertEquals(R.drawable.detail_notify_multi_disable, icon(detail, R.id.detail_button_notify_multi));
        assertEquals(R.drawable.detail_notify_disable, icon(detail, R.id.detail_button_notify));
        // The alarm is set ahead of the earliest marked airing.
        assertTrue(alarmFor(ProgrammeNotifications.class).getTriggerAtMs() < onJedna.get(0).getStartDate().getTime());

        // Opening the guide of "kino_pd" makes that channel's programme load. Its airings are
        // marked in the background afterwards, so the test waits for the marked count to grow.
        Activity guide = Robolectric.buildActivity(TVListView.class, new Intent().putExtra("idkanalu", "kino_pd")).setup().get();
        StartApp.waitFor(() -> marked("Kapitan").size() > onJedna.size());
        for (TVEntry e : airings("Kapitan"))
            assertTrue(e.getKanalId() + " " + e.getStartDate(), e.isNotified());
        guide.finish();

        // A second tap unfollows the title and clears the marks on every channel.
        detail.findViewById(R.id.detail_button_notify_multi).performClick();
        assertTrue(marked("").isEmpty());
        assertEquals(R.drawable.detail_notify_multi, icon(detail, R.id.detail_button_notify_multi));
    }

    /** Job 17: the watch list from the home menu; removing one title or all clears their reminders. */
    @Test
    public void watchListScreenRemovesOneAndAll() throws Exception {
        GlobalPreferences prefs = new GlobalPreferences(app);
        // Items are added to the preferences and planned directly, with no detail screen involved.
        // The normalized name comes from WatchListItem.Normalize, as the screen expects.
        for (String title : new String[] {"Kapitán Ocelák", "Zprávy"}) {
            WatchListItem item = new WatchListItem();
            item.DisplayName = title;
            item.NormalizedName = WatchListItem.Normalize(title);
            prefs.addWatchListItem(item);
            App.GetInstance().PlanWatchListForItem(item);
        }
        Activity screen = fromHomeMenu(R.id.home_mnWatchList);
        assertEquals(WatchListActivity.class, screen.getClass());
        // The watch list reuses the same list view id as the reminders screen.
        ListView list = screen.findViewById(R.id.notification_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(marked("Zpravy").isEmpty());

        // Tapping the title of row 1 removes "Zprávy" from the list together with its reminders,
        // while the other title keeps its own.
        list.getAdapter().getView(1, null, list).findViewById(R.id.titleNotification).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(marked("Zpravy").isEmpty());
        assertFalse(marked("Kapitan").isEmpty());

        // Menu item 0 empties both the list and the stored watch list, and clears every reminder.
        shadowOf(screen).clickMenuItem(0);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(marked("").isEmpty());
        assertTrue(new GlobalPreferences(app).getWatchList().items.isEmpty());
    }
}
