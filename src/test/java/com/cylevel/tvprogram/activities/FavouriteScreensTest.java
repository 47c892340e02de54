/*
 * Checks the overview grid, the now-and-next list and launcher shortcuts against the guide served
 * by the local backend. Expected values are computed independently: each channel's data/channelsql
 * file is downloaded and parsed with a regex into {start, stop, title} airings, then filtered to a
 * day window. startWithFavourites is shared with the widget test and leaves exactly the two
 * FAVOURITES chosen. label formats an airing as "HH:mm title", the same form in which grid and the
 * row helpers read the screens back. Servers are started before each test and stopped after it.
 */
package com.cylevel.tvprogram.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Jobs 6, 7, 34: overview grid, now and next, launcher shortcuts, on the favourites' programmes from the server. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteScreensTest {
    /**
     * Order matters: index i is expected as row i of the overview grid, the now list and the
     * widget.
     */
    public static final String[] FAVOURITES = {"jedna_pd", "dvojka_pd"};

    @Before
    public void setUp() throws Exception {
        startWithFavourites();
    }

    /** Servers up, channels synced, the two favourites chosen (the database outlives single tests). */
    public static void startWithFavourites() throws Exception {
        StartApp.startServers();
        StartApp.syncChannels();
        // Favourites are cleared before being set, so a test that removed or added some leaves no
        // trace here.
        Database.getInstance().deleteFavourites();
        StartApp.favourites(FAVOURITES);
    }

    @After
    public void tearDown() {
        StartApp.stopServers();
    }

    /** The server's airings of a channel as {start, stop, title}, read from its guide download. */
    static List<String[]> airings(String channel) throws Exception {
        // This fetches the same guide file that the app downloads, so the expected values come
        // from the same data.
        String sql = new String(new URL(StartApp.backend.baseUrl() + "data/channelsql/" + channel).openStream().readAllBytes(), UTF_8);
        // The first quoted field is skipped; the groups capture start ms, stop ms and the title,
        // in which '' stands for one quote. Example: VALUES ('x',1000,2000,'Tom''s' gives
        // {"1000","2000","Tom's"}.
        Matcher m = Pattern.compile("VALUES \\('[^']*',(\\d+),(\\d+),'((?:[^']|'')*)'").matcher(sql);
        List<String[]> r = new ArrayList<String[]>();
        while (m.find())
            r.add(new String[] {m.group(1), m.group(2), m.group(3).replace("''", "'")});
        return r;
    }

    /** Airings of day offset d: from its midnight (two hours earlier just after midnight) to 03:00 of the next day. */
    public static List<String[]> day(String channel, int d) throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, d);
        // Just after midnight the window opens two hours (7 200 000 ms) earlier, so late shows
        // from the previous evening still count. Example: d = 0 at 01:30 starts at 22:00 of the
        // previous day.
        long from = c.getTimeInMillis() - (d == 0 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 2 ? 7200000 : 0);
        c.add(Calendar.DAY_OF_YEAR, 1);
        // c is moved to the window's end (03:00 of the next day, inclusive) before the filter
        // reads it.
        c.set(Calendar.HOUR_OF_DAY, 3);
        return airings(channel).stream().filter(a -> Long.parseLong(a[0]) >= from && Long.parseLong(a[0]) <= c.getTimeInMillis())
                .collect(Collectors.toList());
    }

    public static String label(String[] airing) {
        // The start time is formatted in the default time zone, the way the screens display it.
        return new SimpleDateFormat("HH:mm").format(Long.parseLong(airing[0])) + " " + airing[2];
    }

    static List<String> labels(String channel, int d) throws Exception {
        return day(channel, d).stream().map(FavouriteScreensTest::label).collect(Collectors.toList());
    }

    /** Per grid row, "HH:mm title" of its programme boxes (spacers carry no tag). */
    static List<List<String>> grid(Activity overview) {
        ViewGroup rows = overview.findViewById(R.id.overviewRowContent);
        List<List<String>> r = new ArrayList<List<String>>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            r.add(new ArrayList<String>());
            for (int j = 0; j < row.getChildCount(); j++) {
                ViewGroup box = (ViewGroup) row.getChildAt(j);
                // Only tagged children are programme boxes; child 0 holds the time and child 1 the
                // title.
                if (box.getTag() != null)
                    r.get(i).add(((TextView) box.getChildAt(0)).getText() + " " + ((TextView) box.getChildAt(1)).getText());
            }
        }
        return r;
    }

    @Test
    public void overviewButtonShowsFavouritesDayGrid() throws Exception {
        Activity home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        home.findViewById(R.id.home_btnOverview).performClick();
        Activity overview = StartApp.follow(home);
        // The grid fills asynchronously, so the test waits for both rows before comparing each
        // with the day-0 labels.
        StartApp.waitFor(() -> grid(overview).size() == 2);
        for (int i = 0; i < 2; i++)
            assertEquals(labels(FAVOURITES[i], 0), grid(overview).get(i));

        // This is the second row's box at index 1; its title must match the entry that the detail
        // intent names by id.
        ViewGroup box = (ViewGroup) ((ViewGroup) ((ViewGroup) overview.findViewById(R.id.overviewRowContent)).getChildAt(1)).getChildAt(1);
        box.performClick();
        Intent detail = shadowOf(overview).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // entryId travels as a string and is parsed to a long for the lookup.
        assertEquals(((TextView) box.getChildAt(1)).getText(), Database.getInstance().getEntry(Long.parseLong(detail.getStringExtra("entryId"))).getTitle());

        // another day from the spinner; a logo opens that channel's guide on the shown day
        ViewGroup bar = (ViewGroup) overview.getActionBar().getCustomView();
        ((Spinner) bar.getChildAt(bar.getChildCount() - 1)).setSelection(2);
        List<String> dayAfter = labels("dvojka_pd", 2);
        // Waiting on the row contents rather than on the size alone, because the old day's grid
        // also has two rows.
        StartApp.waitFor(() -> grid(overview).size() == 2 && grid(overview).get(1).equals(dayAfter));
        assertEquals(labels("jedna_pd", 2), grid(overview).get(0));
        ((ViewGroup) overview.findViewById(R.id.overviewIconLayout)).getChildAt(1).performClick();
        Intent guide = shadowOf(overview).getNextStartedActivity();
        assertEquals(TVListView.class.getName(), guide.getComponent().getClassName());
        assertEquals("dvojka_pd", guide.getStringExtra("idkanalu"));
        assertEquals(2, guide.getIntExtra("intent_current_day", -1));
    }

    static String text(GridView grid, int row, int id) {
        return ((TextView) grid.getAdapter().getView(row, null, grid).findViewById(id)).getText().toString();
    }

    @Test
    public void nowAndNextRefreshesAndOpensGuideAtRunningShow() throws Exception {
        Activity home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_mnNowView);
        Activity now = StartApp.follow(home);
        GridView grid = now.findViewById(R.id.list);
        // The adapter appears only after loading, so the test waits for it and for both rows.
        StartApp.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        String[] running = null;
        for (int i = 0; i < 2; i++) {
            List<String[]> a = airings(FAVOURITES[i]);
            int r = 0;
            // r ends on the first airing whose stop is after now, i.e. the running show; for stops
            // at 08:00 and 09:30 with now at 08:15, r = 1.
            while (Long.parseLong(a.get(r)[1]) <= System.currentTimeMillis())
                r++;
            running = a.get(r);
            assertEquals(label(running), text(grid, i, R.id.now_row_first_time) + " " + text(grid, i, R.id.now_row_first_text));
            assertEquals(label(a.get(r + 1)), text(grid, i, R.id.now_row_second_time) + " " + text(grid, i, R.id.now_row_second_text));
            long start = Long.parseLong(running[0]), length = Long.parseLong(running[1]) - start;
            ProgressBar progress = grid.getAdapter().getView(i, null, grid).findViewById(R.id.now_row_first_progress);
            // Progress is the percentage of the show that has elapsed; start 08:00, length 90 min
            // and now 08:45 give 50. The delta of 2 allows for time passing between rendering and
            // checking.
            assertEquals((System.currentTimeMillis() - start) * 100 / length, progress.getProgress(), 2);
        }

        // the list re-reads the database every 30 s; the refresh item downloads the guide anew
        Field db = Database.class.getDeclaredField("db");
        // The private database handle is opened by reflection so the running show can be renamed
        // directly, and only the screen's own periodic re-read can reveal the change.
        db.setAccessible(true);
        ((SQLiteDatabase) db.get(Database.getInstance())).execSQL("UPDATE programmes SET title=? WHERE channel=? AND start=?",
                new Object[] {"Renamed", "dvojka_pd", Long.parseLong(running[0])});
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("Renamed", text(grid, 1, R.id.now_row_first_text));
        // Menu item 0 is the refresh, whose fresh download brings back the server's title.
        shadowOf(now).clickMenuItem(0);
        String title = running[2];
        StartApp.waitFor(() -> text(grid, 1, R.id.now_row_first_text).equals(title));

        grid.performItemClick(null, 1, 1);
        Intent guide = shadowOf(now).getNextStartedActivity();
        assertEquals(TVListView.class.getName(), guide.getComponent().getClassName());
        assertEquals("dvojka_pd", guide.getStringExtra("idkanalu"));
        // The running show's start is passed as a string, so the guide can open at it.
        assertEquals(running[0], guide.getStringExtra("intent_current_entryTime"));
    }

    @Test
    public void shortcutsOpenFavouritesOverviewRightNowAndChannel() throws Exception {
        Class<?>[] screens = {TVListView.class, OverviewActivity.class, NowViewActivity.class, TVListView.class};
        String[] channels = {"jedna_pd#_#bdvojka_pd#_#b", null, null, "jedna_pd"};
        // These arrays are parallel: clicking list row rows[i] must produce a shortcut to
        // screens[i] carrying channel extra channels[i], where null means no channel.
        int[] rows = {1, 2, 3, 5};
        // The shortcut activity must be the first to answer ACTION_CREATE_SHORTCUT.
        assertEquals(ShortcutActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0).get(0).activityInfo.name);
        for (int i = 0; i < 4; i++) {
            // Each click finishes the activity, so every case gets a new one.
            Activity shortcuts = Robolectric.buildActivity(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
            ((ListView) shortcuts.findViewById(R.id.lstShortcut)).performItemClick(null, rows[i], 0);
            assertTrue(shortcuts.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(shortcuts).getResultCode());
            Intent result = shadowOf(shortcuts).getResultIntent();
            Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertEquals(screens[i].getName(), target.getComponent().getClassName());
            assertEquals(channels[i], target.getStringExtra("idkanalu"));
            // The launcher starts shortcut targets from outside the app, so each target must be
            // exported.
            assertTrue(shortcuts.getPackageManager().getActivityInfo(target.getComponent(), 0).exported);
            @SuppressWarnings("unchecked")
            Activity opened = Robolectric.buildActivity((Class<? extends Activity>) screens[i], target).setup().get();
            assertFalse(opened.isFinishing());
            if (i == 2)
                assertEquals(shortcuts.getString(R.string.RightNow), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            // The first three shortcuts use a resource icon; the channel shortcut uses the
            // channel's title and a bitmap as wide as the platform app-icon size.
            if (i < 3)
                assertTrue(result.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
            else {
                assertEquals(Database.getInstance().getChannel("jedna_pd").getTitle(), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                Bitmap icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                assertEquals((int) shortcuts.getResources().getDimension(android.R.dimen.app_icon_size), icon.getWidth());
            }
        }
    }

    @Test
    public void favouritesShortcutNeedsFavourites() {
        Database.getInstance().deleteFavourites();
        Activity shortcuts = Robolectric.buildActivity(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ((ListView) shortcuts.findViewById(R.id.lstShortcut)).performItemClick(null, 1, 0);
        assertTrue(shortcuts.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shortcuts).getResultCode());
    }
}
