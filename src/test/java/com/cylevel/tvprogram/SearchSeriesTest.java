/*
 * Covers server search, type-ahead suggestions, the series catalogue and the series detail against
 * the local test servers, with channels synced before each test. Searchables, registered through
 * @Config, stands in for SearchManager's lookup of searchable metadata, so the action-bar
 * SearchView boxes work under Robolectric. The helpers open a screen's search box through its
 * window's options panel, type into its text field, wait for background loads by watching progress
 * views become GONE, and read the titles of adapter rows. Started screens are followed with
 * StartApp.follow. Several tests append "none/" to XMLProgramRequest.BASE_SECURE_URL so that later
 * requests fail and the failure panels appear.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cylevel.tvprogram.activities.SearchActivity;
import com.cylevel.tvprogram.activities.SeriesActivity;
import com.cylevel.tvprogram.activities.SeriesDetailActivity;
import com.cylevel.tvprogram.activities.TVListView;
import com.cylevel.tvprogram.activities.TVProgramHome;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.network.SearchResultItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Jobs 27-30: server search, type-ahead suggestions, the series catalogue and the series detail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchSeriesTest.Searchables.class)
public class SearchSeriesTest {
    /**
     * Region id passed to Database.selectRegions in the home search test.
     */
    static final String CZ = "20141002161136484003004";

    /** The system's search registry: an activity's own searchable, else the default_searchable it names. */
    @Implements(SearchManager.class)
    public static class Searchables {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            ActivityInfo info = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
            if (info.metaData == null || !info.metaData.containsKey("android.app.searchable")) {
                Bundle app = pm.getApplicationInfo(name.getPackageName(), PackageManager.GET_META_DATA).metaData;
                String target = (info.metaData != null ? info.metaData : app).getString("android.app.default_searchable");
                info = pm.getActivityInfo(new ComponentName(name.getPackageName(), name.getPackageName() + target), PackageManager.GET_META_DATA);
            }
            return SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(), info, 0);
        }
    }

    @Before
    public void before() throws Exception {
        StartApp.startServers();
        StartApp.syncChannels();
    }

    @After
    public void after() {
        StartApp.stopServers();
    }

    /** The search box of the screen's action bar, as the user opens it. */
    static SearchView box(Activity screen) {
        // Marking the window visible and idling lets the options menu be created. Its panel state
        // and menu are reached through reflection, and expanding the search item lays out its
        // SearchView.
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Object panel = ReflectionHelpers.callInstanceMethod(screen.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        Menu menu = ReflectionHelpers.getField(panel, "menu");
        menu.findItem(R.id.search).expandActionView();
        ShadowLooper.idleMainLooper();
        return (SearchView) menu.findItem(R.id.search).getActionView();
    }

    static AutoCompleteTextView field(SearchView box) {
        // The framework's own text field inside SearchView is found by its resource name under the
        // android package.
        return box.findViewById(box.getResources().getIdentifier("android:id/search_src_text", null, null));
    }

    /** Types into the box and returns the suggestions that drop down. */
    static List<String> suggest(SearchView box, String text) throws Exception {
        // Setting the text starts filtering in the background, so the method waits for the
        // adapter's cursor. It then reads the second column of each suggestion row.
        field(box).setText(text);
        StartApp.waitFor(() -> box.getSuggestionsAdapter().getCursor() != null);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < box.getSuggestionsAdapter().getCount(); i++)
            r.add(((Cursor) box.getSuggestionsAdapter().getItem(i)).getString(1));
        return r;
    }

    /** Waits until the screen's background load has ended. */
    static Activity loaded(Activity screen) throws Exception {
        // SeriesDetailActivity shows its load in another container, and every other screen uses
        // progressBar. A view that becomes GONE marks the end of loading.
        View progress = screen.findViewById(screen instanceof SeriesDetailActivity ? R.id.series_progress_container : R.id.progressBar);
        StartApp.waitFor(() -> progress.getVisibility() == View.GONE);
        return screen;
    }

    static Activity open(Class<? extends Activity> type, Intent intent) throws Exception {
        return loaded(Robolectric.buildActivity(type, intent).setup().get());
    }

    static View row(Activity screen, int id, int position) {
        AdapterView<?> list = screen.findViewById(id);
        // A null convertView makes the adapter bind a fresh view, so each call returns a new row
        // that can be clicked or inspected.
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row's title (section headers included). */
    static List<String> titles(Activity screen, int id) {
        // A screen with no adapter yet yields an empty list. Header rows are plain TextViews,
        // while other rows carry their title in notification_title or, for series tiles, in
        // series_title.
        Adapter adapter = ((AdapterView<?>) screen.findViewById(id)).getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View v = row(screen, id, i);
            TextView t = v instanceof TextView ? (TextView) v : v.findViewById(R.id.notification_title);
            if (t == null)
                t = v.findViewById(R.id.series_title);
            r.add(t.getText().toString());
        }
        return r;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Job 27: a word in the home's search box finds the matching channel, series and shows; "+" adds the channel. */
    @Test
    public void homeSearchFindsChannelSeriesAndShowsAndAddsTheChannel() throws Exception {
        Database.getInstance().selectRegions(new ArrayList<>(List.of(CZ)));
        StartApp.favourites("jedna_pd");
        Activity home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        // Submitting the query starts SearchActivity from the home screen, and StartApp.follow
        // builds it.
        box(home).setQuery("ov", true);
        Activity search = loaded(StartApp.follow(home));
        List<String> rows = titles(search, R.id.search_listview);
        // The first six rows come in a fixed order: channels header, channel, series header, two
        // series and shows header. The shows themselves follow in no fixed order and are compared
        // as a set.
        assertEquals(List.of(search.getString(R.string.SEARCH_RESULT_CHANNELS), "Kino Domov", search.getString(R.string.SEARCH_RESULT_SERIES),
                "Doktoři z Lipové", "Susedia z Javorovej", search.getString(R.string.SEARCH_RESULT_SHOWS)), rows.subList(0, 6));
        assertEquals(Set.of("Doktoři z Lipové", "Sportovní noviny"), new HashSet<>(rows.subList(6, rows.size())));

        // The "+" on the channel row makes "kino_pd" favourite number 2, after "jedna_pd", and
        // closes the search screen.
        row(search, R.id.search_listview, 1).findViewById(R.id.notification_button).performClick();
        assertEquals(2, Database.getInstance().getChannel("kino_pd").getFavouriteNumber());
        assertTrue(search.isFinishing());
    }

    /** The "type" filter locks the screen to one section; channels come sorted by name; a channel opens its guide. */
    @Test
    public void searchFiltersSortsAndOpensTheGuide() throws Exception {
        StartApp.favourites("dvojka_pd");
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "v").putExtra(SearchActivity.FILTER_TYPE, SearchActivity.FILTER_TYPE_CHANNELS);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        loaded(controller.get());
        // a rotation recreates the screen; it searches again with the same filter
        Activity search = loaded(controller.recreate().get());
        // With a type filter set, the section tabs are hidden.
        assertEquals(View.GONE, search.findViewById(R.id.tabs_container).getVisibility());
        assertEquals(List.of(search.getString(R.string.SEARCH_RESULT_CHANNELS), "Detský svet", "Dvojka", "Kino Domov", "Noviny 24"),
                titles(search, R.id.search_listview));
        // Row 2 is "Dvojka", already a favourite, so its add button is hidden.
        assertEquals(View.GONE, row(search, R.id.search_listview, 2).findViewById(R.id.notification_button).getVisibility());
        row(search, R.id.search_listview, 2).performClick();
        Intent guide = shadowOf(search).getNextStartedActivity();
        assertEquals(TVListView.class.getName(), guide.getComponent().getClassName());
        assertEquals("dvojka_pd", guide.getStringExtra("idkanalu"));
        // a channel with no local copy, bound into a row that showed a logo, shows none
        AdapterView<?> list = search.findViewById(R.id.search_listview);
        // Row 1 is bound first and waited on until its logo has loaded, so that the view offered
        // for reuse really shows a logo.
        View recycled = list.getAdapter().getView(1, null, list);
        ImageView logo = recycled.findViewById(R.id.notification_image);
        StartApp.waitFor(() -> logo.getDrawable() != null);
        ((SearchResultItem) list.getAdapter().getItem(2)).Channel.OriginalObject = null;
        // Rebinding the logo-carrying view to the channel without a local copy must clear the old
        // image rather than keep it.
        list.getAdapter().getView(2, recycled, list);
        assertNull(logo.getDrawable());

        // a suggestion hands its query over as the data string; the tabs switch the sections
        Activity all = open(SearchActivity.class, new Intent(Intent.ACTION_SEARCH, Uri.parse("Přístav")));
        all.findViewById(R.id.tabs_series).performClick();
        assertEquals(List.of(all.getString(R.string.SEARCH_RESULT_SERIES), "Přístav"), titles(all, R.id.search_listview));
        all.findViewById(R.id.tabs_channels).performClick();
        // The channels tab has no results for this query, so the empty panel shows, and switching
        // back to all hides it again.
        assertEquals(View.VISIBLE, all.findViewById(R.id.search_empty_info).getVisibility());
        all.findViewById(R.id.tabs_all).performClick();
        assertEquals(View.GONE, all.findViewById(R.id.search_empty_info).getVisibility());
    }

    /** A failed search shows the failure panel. */
    @Test
    public void failedSearchShowsTheFailurePanel() throws Exception {
        // Appending a path segment to the static base URL makes the search request fail, so the
        // failure title shows.
        XMLProgramRequest.BASE_SECURE_URL += "none/";
        Activity search = open(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kino"));
        assertEquals(search.getString(R.string.SEARCH_Failed), text(search, R.id.search_empty_info_title));
    }

    /** Job 28: suggestions follow the typed text and the screen's filter; a picked one runs the search. */
    @Test
    public void suggestionsFollowTheTypedTextAndTheScreen() throws Exception {
        Activity home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        SearchView box = box(home);
        // "pri" matches both accented titles, in the order the suggestions arrive.
        assertEquals(List.of("Přístav", "Divoká příroda"), suggest(box, "pri"));
        assertEquals(List.of("Kino Domov"), suggest(box, "kino"));
        // Picking suggestion 0, "Kino Domov", through the field's item listener runs a search for
        // it. The parent and view are not needed and are passed as null.
        field(box).getOnItemClickListener().onItemClick(null, null, 0, 0);
        Activity search = loaded(StartApp.follow(home));
        assertEquals(List.of(search.getString(R.string.SEARCH_RESULT_CHANNELS), "Kino Domov"), titles(search, R.id.search_listview).subList(0, 2));

        Activity series = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        SearchView seriesBox = box(series);
        // On the series screen only series are suggested, and a submitted query passes
        // FILTER_TYPE_SERIES to the search.
        assertEquals(List.of("Přístav"), suggest(seriesBox, "pri"));
        seriesBox.setQuery("pri", true);
        assertEquals(SearchActivity.FILTER_TYPE_SERIES, shadowOf(series).getNextStartedActivity().getIntExtra(SearchActivity.FILTER_TYPE, -1));

        XMLProgramRequest.BASE_SECURE_URL += "none/";
        // With the base URL broken, the suggestions provider returns an empty cursor for the query
        // "pri".
        try (Cursor none = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.cylevel.tvprogram.SearchSuggestionsProvider/search_suggest_query"), null, " ?", new String[]{"pri"}, null)) {
            assertEquals(0, none.getCount());
        }
    }

    /**
     * Clicks the button and returns the intent it started, which is null if nothing was started.
     */
    static Intent started(Activity screen, int button) {
        screen.findViewById(button).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Jobs 29-30: the home menu's catalogue lists the series by name; a tile opens the series with all it has. */
    @Test
    public void catalogueListsSeriesByNameAndOpensTheDetail() throws Exception {
        Activity home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_mnSeries);
        Activity catalogue = loaded(StartApp.follow(home));
        // Catalogue tiles are sorted by series name.
        assertEquals(List.of("Doktoři z Lipové", "Přístav", "Susedia z Javorovej"), titles(catalogue, R.id.search_listview));

        row(catalogue, R.id.search_listview, 0).performClick();
        Activity series = loaded(StartApp.follow(catalogue));
        assertEquals("Doktoři z Lipové", text(series, R.id.detail_title));
        assertEquals("Seriál z prostředí malé nemocnice v podhůří.", text(series, R.id.detail_description));
        assertEquals(View.VISIBLE, series.findViewById(R.id.detail_image).getVisibility());
        List<String> episodes = new ArrayList<>();
        ViewGroup list = series.findViewById(R.id.detail_epizodes);
        for (int i = 0; i < list.getChildCount(); i++)
            episodes.add(((TextView) list.getChildAt(i).findViewById(R.id.series_epizode_title)).getText().toString());
        assertEquals(List.of("1/1 Nový primář", "2/1 Noční služba", "1/2 Návrat"), episodes);

        ViewGroup trailer = series.findViewById(R.id.detail_trailerspanel);
        ((ViewGroup) trailer.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("https://video.example/lipova", shadowOf(series).getNextStartedActivity().getDataString());
        ViewGroup actions = series.findViewById(R.id.detail_panel_actions);
        // The www button is the second-to-last child of the actions panel, and the social button
        // is the last.
        ImageButton www = (ImageButton) actions.getChildAt(actions.getChildCount() - 2);
        assertEquals(R.drawable.detail_www, shadowOf(www.getDrawable()).getCreatedFromResId());
        www.performClick();
        assertEquals("http://lipova.example", shadowOf(series).getNextStartedActivity().getDataString());
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        assertEquals("https://social.example/lipova", shadowOf(series).getNextStartedActivity().getDataString());
        // The share button starts a chooser, and the wrapped intent carries the series page
        // address on the backend.
        Intent share = started(series, R.id.detail_button_fb).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(StartApp.backend.baseUrl() + "serial/ser-lipova/doktori-z-lipove", share.getStringExtra(Intent.EXTRA_TEXT));
        // Only the part before "ř" is compared, because the rest of the title is percent-encoded
        // in the query.
        assertTrue(started(series, R.id.detail_button_imdb).getDataString().startsWith("https://www.imdb.com/find?q=Dokto"));
    }

    /** Job 30: an episode opens from its series; the series' search lists its airings, which open the guide at their time. */
    @Test
    public void episodeOpensFromItsSeriesAndTheSearchFindsItsAirings() throws Exception {
        Activity series = open(SeriesDetailActivity.class, new Intent().putExtra("seriesId", "ser-pristav"));
        ((ViewGroup) series.findViewById(R.id.detail_epizodes)).getChildAt(1).findViewById(R.id.series_epizode_title).performClick();
        Activity episode = loaded(StartApp.follow(series));
        assertEquals("pristav-1-2", episode.getIntent().getStringExtra("epizodeId"));
        assertEquals("Kotva", text(episode, R.id.detail_title));
        assertEquals("Stopa vede k vlečné lodi.", text(episode, R.id.detail_description));

        // The search button lists only the airings of this series under a shows header.
        series.findViewById(R.id.detail_searchButton).performClick();
        Activity search = loaded(StartApp.follow(series));
        List<String> rows = titles(search, R.id.search_listview);
        assertEquals(search.getString(R.string.SEARCH_RESULT_SHOWS), rows.get(0));
        assertEquals(Set.of("Přístav"), new HashSet<>(rows.subList(1, rows.size())));
        View show = row(search, R.id.search_listview, 1);
        show.performClick();
        Intent guide = shadowOf(search).getNextStartedActivity();
        assertEquals("jedna_pd", guide.getStringExtra("idkanalu"));
        // The guide receives the airing's start as milliseconds in a string. Formatted like the
        // row's time text, it must match that text exactly.
        assertEquals(((TextView) show.findViewById(R.id.notification_time)).getText(),
                new SimpleDateFormat("dd.MM.yyyy  |  HH:mm").format(new Date(Long.parseLong(guide.getStringExtra("intent_current_entryTime")))));
    }

    /** A series that fails to load, or lacks the asked episode, shows the failure panel; so does a catalogue without server. */
    @Test
    public void missingSeriesOrEpisodeShowsTheFailurePanel() throws Exception {
        // An unknown series, and a known series asked for an unknown episode, both hide the
        // content and show the failure title.
        for (Intent intent : List.of(new Intent().putExtra("seriesId", "none"), new Intent().putExtra("seriesId", "ser-pristav").putExtra("epizodeId", "none"))) {
            Activity detail = open(SeriesDetailActivity.class, intent);
            assertEquals(detail.getString(R.string.SERIES_Failed), text(detail, R.id.search_empty_info_title));
            assertEquals(View.GONE, detail.findViewById(R.id.detail_content).getVisibility());
        }
        // With the base URL broken, the catalogue shows the same failure title.
        XMLProgramRequest.BASE_SECURE_URL += "none/";
        Activity catalogue = open(SeriesActivity.class, new Intent());
        assertEquals(catalogue.getString(R.string.SERIES_Failed), text(catalogue, R.id.search_empty_info_title));
    }
}
