/*
 * Robolectric tests of the programme guide list for one or more channels, run against the servers
 * StartApp starts before each test, with channels synced and jedna_pd and sport_pd set as
 * favourites. open() starts the list for the given channel ids and waits for rows, and rows()
 * reads the entries behind the adapter. sqlRequests() counts programme downloads, so a test can
 * tell a download from a cache hit, and assertDay() checks that the shown rows belong to a given
 * day. The tests change the day by spinner, swipe and refresh, handle empty days and broken
 * downloads, merge favourites, search, filter by genre and check row colours.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylevel.tvprogram.activities.GenreActivity;
import com.cylevel.tvprogram.activities.TVListView;
import com.cylevel.tvprogram.activities.TVProgramHome;
import com.cylevel.tvprogram.adapters.ColorSpinnerAdapter;
import com.cylevel.tvprogram.adapters.ProgrammeCursorAdapter;
import com.cylevel.tvprogram.util.ThemeSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Jobs 3-5: a channel's guide by day from the backend, offline search and genre filter, genre colours. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * Menu.FIRST is 1, so the genre filter item has id 13; clickMenuItem takes item ids, as do the
     * calls with 0, 1 and 2 below.
     */
    private static final int MENU_FILTER_GENRE = android.view.Menu.FIRST + 12;

    @Before
    public void before() throws Exception {
        StartApp.startServers();
        StartApp.syncChannels();
        // The home grid and the merged-list test both rely on these two favourites.
        StartApp.favourites("jedna_pd", "sport_pd");
    }

    @After
    public void after() {
        StartApp.stopServers();
    }

    static TVListView open(String ids) throws Exception {
        // The channel ids travel in the idkanalu extra, and setup() runs the activity through
        // create, start and resume before the rows are awaited.
        TVListView list = Robolectric.buildActivity(TVListView.class, new Intent().putExtra("idkanalu", ids)).setup().get();
        waitRows(list);
        return list;
    }

    static ListView listView(Activity list) {
        return list.findViewById(R.id.list);
    }

    static void waitRows(Activity list) throws Exception {
        // Rows arrive in the background, so the list counts as ready only when it has an adapter
        // with at least one row; an empty day never meets this condition.
        StartApp.waitFor(() -> listView(list).getAdapter() != null && listView(list).getAdapter().getCount() > 0);
    }

    static List<TVEntry> rows(Activity list) {
        ProgrammeCursorAdapter adapter = (ProgrammeCursorAdapter) listView(list).getAdapter();
        List<TVEntry> r = new ArrayList<TVEntry>();
        for (int i = 0; i < adapter.getCount(); i++)
            r.add(adapter.getTVEntry(i));
        return r;
    }

    static int sqlRequests() {
        int n = 0;
        // Each path under data/channelsql/ is one channel download, so a count that stays the same
        // shows that the rows came from the stored copy.
        for (String path : StartApp.backend.requests())
            if (path.startsWith("data/channelsql/")) n++;
        return n;
    }

    /** Every row starts within the day's window (00:00, or 22:00 the day before after midnight, .. 03:00 next day); the day opens at 06:00. */
    static void assertDay(Activity list, int day) {
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.add(Calendar.DAY_OF_YEAR, day);
        // Hour and minute are set to zero, but seconds and milliseconds keep the current time, so
        // they are subtracted here. For example, at 14:25:37.250, from holds 00:00:37.250 and
        // start becomes midnight of the chosen day.
        long start = from.getTimeInMillis() - from.get(Calendar.SECOND) * 1000L - from.get(Calendar.MILLISECOND);
        List<TVEntry> rows = rows(list);
        assertTrue(rows.size() > 5);
        TVEntry first = null;
        for (TVEntry e : rows) {
            long t = e.getStartDate().getTime();
            // For day 0 the window opens 2 hours before midnight, and for every day it closes 27
            // hours after midnight. So rows may start from 22:00 the evening before today, or from
            // 00:00 on later days, up to 03:00 the next day.
            assertTrue(e.getTitle(), t >= start - (day == 0 ? 2 * 3600000L : 0) && t <= start + 27 * 3600000L);
            // The first row at or after midnight is the one that must start at 06:00.
            if (first == null && t >= start) first = e;
        }
        assertEquals(start + 6 * 3600000L, first.getStartDate().getTime());
        int dow = from.get(Calendar.DAY_OF_WEEK);
        // the server's weekly schedule of jedna_pd opens weekdays with the morning show
        assertEquals(dow == Calendar.SATURDAY || dow == Calendar.SUNDAY ? "Pohádka na dobrou noc" : "Ranní studio", first.getTitle());
    }

    static Spinner spinner(Activity list) {
        ViewGroup bar = (ViewGroup) list.getActionBar().getCustomView();
        // The day spinner is the last child of the action bar's custom view.
        return (Spinner) bar.getChildAt(bar.getChildCount() - 1);
    }

    @Test
    public void favouriteShowsTodayThenOtherDaysBySpinnerSwipeAndRefresh() throws Exception {
        Activity home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        GridView grid = home.findViewById(R.id.favouriteGrid);
        // The grid fills in the background, so the test waits for its three cells before tapping
        // the first cell's button.
        StartApp.waitFor(() -> grid.getAdapter().getCount() == 3);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.favouriteButton).performClick();
        Activity list = StartApp.follow(home);
        assertEquals(TVListView.class, list.getClass());
        waitRows(list);
        assertDay(list, 0);
        // Opening today downloaded jedna_pd exactly once.
        assertEquals(1, sqlRequests());

        // a second open of the same day comes from the cache
        assertDay(open("jedna_pd"), 0);
        assertEquals(1, sqlRequests());

        // Position 1 is the next day; idling the looper for a second lets the change of day take
        // effect.
        spinner(list).setSelection(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertDay(list, 1);

        ListView lv = listView(list);
        long t = SystemClock.uptimeMillis();
        // A right-to-left drag over the list, from x 400 to 100 in 30 ms, moves the spinner from
        // position 1 to position 2, two days ahead, and still makes no new download.
        float[] xs = {400, 300, 200, 100};
        for (int i = 0; i < xs.length; i++)
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 300, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, spinner(list).getSelectedItemPosition());
        assertDay(list, 2);
        assertEquals(1, sqlRequests());

        // Menu item id 0 refreshes: it downloads the channel again even though the day is stored,
        // so a second request arrives and the rows reload.
        shadowOf(list).clickMenuItem(0);
        StartApp.waitFor(() -> sqlRequests() == 2);
        waitRows(list);
        assertDay(list, 2);
    }

    @Test
    public void aDayWithoutShowsEndsLoadingAndABrokenOffRefreshKeepsTheDay() throws Exception {
        // kino_pd has a show only tomorrow morning: the cache holds the channel, today's window is empty
        TVEntry later = new TVEntry("Film", "");
        later.setKanalId("kino_pd");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, 1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        later.setStartDate(at.getTime());
        later.setStopDate(new Date(at.getTimeInMillis() + 3600000L));
        // One hour-long show at 10:00 tomorrow is stored, so the channel counts as stored while
        // today's window for it is empty.
        Database.getInstance().InsertProgrammes(new ArrayList<TVEntry>(List.of(later)), "kino_pd");
        TVListView empty = Robolectric.buildActivity(TVListView.class, new Intent().putExtra("idkanalu", "kino_pd")).setup().get();
        // An empty day still gets an adapter, just with no rows, so only the adapter is awaited;
        // the empty view shows and nothing is downloaded.
        StartApp.waitFor(() -> listView(empty).getAdapter() != null);
        assertEquals(0, listView(empty).getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.program_list_empty).getVisibility());
        assertEquals(0, sqlRequests());

        // a refresh whose download breaks off keeps the day shown before
        TVListView list = open("jedna_pd");
        int shown = rows(list).size();
        Object before = listView(list).getAdapter();
        // From here on, the backend breaks off its answers to channel downloads.
        StartApp.dropAnswers("data/channelsql/");
        shadowOf(list).clickMenuItem(0);
        // The refresh ends with a new adapter even though its download failed. Two requests were
        // made, one for the open and one for the refresh, and the row count stays as it was
        // before.
        StartApp.waitFor(() -> listView(list).getAdapter() != before);
        assertEquals(2, sqlRequests());
        assertEquals(shown, rows(list).size());
    }

    @Test
    public void pastRunningAndUpcomingRowsHaveTheirColours() throws Exception {
        App.CurrentTheme = 1; // the retro theme, whose three colour sets differ
        Activity list = open("kino_pd");
        ListView lv = listView(list);
        List<TVEntry> rows = rows(list);
        long now = System.currentTimeMillis();
        for (int i = 0; i < rows.size(); i++) {
            TVEntry e = rows.get(i);
            // Rows that start after now take the future colours, rows that stopped before now take
            // the old ones, and the rest take the running ones. For example, a show from 20:00 to
            // 21:30 is running at 20:30. The first colour of the set is the colour of the time
            // text.
            Integer[] expected = e.getStartDate().getTime() > now ? ThemeSupport.GetProgramListFutureColors()
                    : e.getStopDate().getTime() < now ? ThemeSupport.GetProgramListOldColors() : ThemeSupport.GetProgramListRunningColors();
            View row = lv.getAdapter().getView(i, null, lv);
            assertEquals(e.getTitle(), (int) expected[0], ((TextView) row.findViewById(R.id.time)).getCurrentTextColor());
        }
        // built without a channel list, as the constructor allows, the adapter still holds the rows
        ProgrammeCursorAdapter plain = new ProgrammeCursorAdapter(list, R.layout.row, ((ProgrammeCursorAdapter) lv.getAdapter()).getCursor(),
                new String[]{}, new int[]{}, null, false, null);
        assertEquals(rows.size(), plain.getCount());
    }

    @Test
    public void favouritesMergeIntoOneList() throws Exception {
        // the favourites shortcut joins the ids, each followed by the splitter
        Activity list = open("jedna_pd" + TVListView.SPLITTER + "sport_pd" + TVListView.SPLITTER);
        Set<String> channels = new HashSet<String>();
        for (TVEntry e : rows(list))
            channels.add(e.getKanalId());
        assertEquals(Set.of("jedna_pd", "sport_pd"), channels);
        // The merged list holds rows from both channels and needed one download per channel.
        assertEquals(2, sqlRequests());
    }

    @Test
    public void searchAndGenreFilterNarrowTheRows() throws Exception {
        Activity list = open("jedna_pd");
        // Item id 1 opens the search bar. Typing zpr leaves only rows titled Zprávy, so the match
        // ignores case, and no new download is made.
        shadowOf(list).clickMenuItem(1);
        assertEquals(View.VISIBLE, list.findViewById(R.id.searchLayout).getVisibility());
        ((EditText) list.findViewById(R.id.entrySearch)).setText("zpr");
        List<TVEntry> found = rows(list);
        assertTrue(found.size() > 3);
        for (TVEntry e : found)
            assertEquals("Zprávy", e.getTitle());

        list.findViewById(R.id.cancelSearchButton).performClick();
        // Cancelling brings back the whole day, so the test waits until the first row is no longer
        // a Zprávy row.
        StartApp.waitFor(() -> rows(list).size() > 0 && !rows(list).get(0).getTitle().equals("Zprávy"));
        assertDay(list, 0);

        shadowOf(list).clickMenuItem(MENU_FILTER_GENRE);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(3); // News
        // After confirming, only rows with genre 9 remain, and no download is made for the search
        // or the filter.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        found = rows(list);
        assertTrue(found.size() > 3);
        for (TVEntry e : found)
            assertEquals(Integer.valueOf(9), e.getGenre());
        assertEquals(1, sqlRequests());
    }

    @Test
    public void chosenGenreColourShowsInTheListAndIsKept() throws Exception {
        Activity list = open("jedna_pd");
        shadowOf(list).clickMenuItem(2);
        // The request is peeked rather than taken, so the follow call can still open it and the
        // result can later be delivered against it.
        Intent request = shadowOf(list).peekNextStartedActivity();
        Activity genres = StartApp.follow(list);
        assertEquals(GenreActivity.class, genres.getClass());
        Spinner news = genres.findViewById(R.id.genre_spinnerNews);
        ((CheckBox) genres.findViewById(R.id.genre_checkNews)).setChecked(true);
        news.setSelection(0); // the first colour, not the row's default
        ShadowLooper.idleMainLooper();
        // The colour of the first spinner item is the one every news row must show.
        int colour = ((ColorSpinnerAdapter) news.getAdapter()).getItemColor(0);
        genres.finish();
        // The list receives a cancelled result, yet it still applies the chosen colour, as the
        // rows checked next show.
        shadowOf(list).receiveResult(request, Activity.RESULT_CANCELED, null);

        ListView lv = listView(list);
        List<TVEntry> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            View strip = lv.getAdapter().getView(i, null, lv).findViewById(R.id.row_viewGenre);
            // A row with no background counts as colour 0, and only genre 9 rows carry the chosen
            // colour.
            int shown = strip.getBackground() == null ? 0 : ((ColorDrawable) strip.getBackground()).getColor();
            assertEquals(rows.get(i).getTitle(), rows.get(i).getGenre() == 9 ? colour : 0, shown);
        }

        // A new genre screen shows the saved choice, which proves the colour and the checked box
        // were kept.
        Activity again = Robolectric.buildActivity(GenreActivity.class).setup().get();
        assertEquals(0, ((Spinner) again.findViewById(R.id.genre_spinnerNews)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.genre_checkNews)).isChecked());
    }
}
