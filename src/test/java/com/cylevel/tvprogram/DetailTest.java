/*
 * Robolectric tests of the programme detail screen, run against the servers StartApp starts before
 * each test, with the channel list synced first. detail() reaches the detail as a user would: it
 * opens a channel's guide through GuideTest.open and taps the first row with a given title. text()
 * reads a view's text, and click() returns the activity a button starts once the main looper has
 * run. The tests cover content and links, closing on a missing entry, stepping to neighbouring
 * shows, look-up, calendar and share intents, the feedback panel, and parsing of detail elements
 * from programme XML.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActivityChooserModel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.tvprogram.activities.DetailActivity;
import com.cylevel.tvprogram.activities.TVListView;
import com.cylevel.tvprogram.activities.TVProgramHome;
import com.cylevel.tvprogram.adapters.ProgrammeCursorAdapter;
import com.cylevel.tvprogram.datahandling.DOMTVDataHandler;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 8-12: programme detail opened from the guide, its look-ups, links, trailer, share, calendar and feedback. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * The guide rows that detail() taps come from these servers, so the servers must be up and the
     * channels synced before any test body runs.
     */
    @Before
    public void before() throws Exception {
        StartApp.startServers();
        StartApp.syncChannels();
    }

    @After
    public void after() {
        StartApp.stopServers();
    }

    /** Opens the channel's guide for today and taps the first row with the title. */
    static DetailActivity detail(String channel, String title) throws Exception {
        // The guide helper waits until the list has rows, so the loop below never reads an empty
        // adapter.
        TVListView list = GuideTest.open(channel);
        ListView lv = list.findViewById(R.id.list);
        ProgrammeCursorAdapter adapter = (ProgrammeCursorAdapter) lv.getAdapter();
        int row = 0;
        // Walks the rows from the top until the title matches, so the first airing in today's list
        // is chosen; the title has to be in the channel's list for the walk to stop.
        while (!adapter.getTVEntry(row).getTitle().equals(title))
            row++;
        // The click gets a row view built by the adapter, together with the row's position and
        // item id, which is what the list's click listener expects.
        lv.performItemClick(adapter.getView(row, null, lv), row, adapter.getItemId(row));
        // The tap starts the detail screen from the guide, and the follow helper's result is cast
        // to it.
        return (DetailActivity) StartApp.follow(list);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent click(Activity a, View button) {
        button.performClick();
        // Running the main looper lets any work the click posts finish before the started intent
        // is taken; the result is null if the click started nothing.
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void showsTheTappedShowWithImageCastLinksAndTrailer() throws Exception {
        DetailActivity d = detail("kino_pd", "Kapitán Ocelák");
        assertEquals("Kapitán Ocelák", text(d, R.id.detail_title));
        assertEquals("Kino Domov", text(d, R.id.detail_channel));
        assertTrue(text(d, R.id.detail_description).startsWith("Kapitán malé říční lodi"));
        assertTrue(text(d, R.id.detail_panel_cast_content).contains("Jan Novák (Kapitán Ocelák), Eva Malá (Lodní lékařka)"));
        assertTrue(text(d, R.id.detail_panel_directors_content).contains("Karel Veselý"));
        // The image is fetched from the backend, so the test waits until its path appears among
        // the requests instead of checking the view at once.
        StartApp.waitFor(() -> StartApp.backend.requests().contains("img/p/kapitan.png"));
        // Kinobox is for Czech and Slovak only
        assertEquals(View.GONE, d.findViewById(R.id.detail_button_kinobox).getVisibility());

        ViewGroup links = d.findViewById(R.id.detail_panel_actions);
        // The YouTube and web links are the last two children of the actions panel, so they are
        // found by counting back from the end.
        View youtube = links.getChildAt(links.getChildCount() - 2), web = links.getChildAt(links.getChildCount() - 1);
        assertEquals(Uri.parse("https://video.example/kapitan"), click(d, youtube).getData());
        assertEquals(Uri.parse("http://kapitan.example"), click(d, web).getData());
        // The trailer panel holds a group whose first child opens the same video address as the
        // YouTube link.
        ViewGroup trailer = (ViewGroup) ((ViewGroup) d.findViewById(R.id.detail_trailerspanel)).getChildAt(0);
        assertEquals(Uri.parse("https://video.example/kapitan"), click(d, trailer.getChildAt(0)).getData());
    }

    /** An entry removed from the database, or no entry at all, closes the screen. */
    @Test
    public void missingEntryClosesTheScreen() {
        // Two intents are tried: one with an id that matches no stored entry, and one with no id
        // at all; create() alone is enough for the activity to decide to finish.
        for (Intent intent : List.of(new Intent().putExtra(DetailActivity.ENTRY_ID, "-1"), new Intent()))
            assertTrue(Robolectric.buildActivity(DetailActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void nextAndPreviousByButtonAndSwipe() throws Exception {
        DetailActivity d = detail("kino_pd", "Kapitán Ocelák");
        // The entry is kept so that its stop time and id can be compared with the neighbours
        // opened next.
        TVEntry shown = d.DetailEntry;
        // The next button finishes this detail and starts another one, whose entry starts where
        // the shown one stops, on the same channel.
        d.findViewById(R.id.detail_switchNextButton).performClick();
        assertTrue(d.isFinishing());
        DetailActivity next = (DetailActivity) StartApp.follow(d);
        assertEquals(shown.getStopDate(), next.DetailEntry.getStartDate());
        assertEquals("kino_pd", next.DetailEntry.getKanalId());

        View scroll = next.findViewById(R.id.detail_base);
        long t = SystemClock.uptimeMillis();
        // This is a left-to-right drag at y 300: down at x 100, moves at 200 and 300, up at 400,
        // 10 ms apart. On the detail it opens the entry before, which is the one first shown.
        float[] xs = {100, 200, 300, 400};
        for (int i = 0; i < xs.length; i++)
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 300, 0));
        DetailActivity back = (DetailActivity) StartApp.follow(next);
        assertEquals(shown.getId(), back.DetailEntry.getId());
        assertEquals("Kapitán Ocelák", text(back, R.id.detail_title));
    }

    /**
     * The Czech locale qualifier is set here because, without it, the Kinobox button is hidden, as
     * the first test checks; with it, every look-up button starts an intent.
     */
    @Test
    @Config(qualifiers = "cs")
    public void lookUpsCalendarAndShareStartTheirIntents() throws Exception {
        DetailActivity d = detail("kino_pd", "Kapitán Ocelák");
        // Each look-up sends the title form-encoded in UTF-8: á becomes %C3%A1 and the space
        // becomes +, giving Kapit%C3%A1n+Ocel%C3%A1k.
        assertEquals(Uri.parse("https://www.imdb.com/find?q=Kapit%C3%A1n+Ocel%C3%A1k"), click(d, d.findViewById(R.id.detail_button_imdb)).getData());
        assertEquals(Uri.parse("https://www.csfd.cz/hledat/?q=Kapit%C3%A1n+Ocel%C3%A1k"), click(d, d.findViewById(R.id.detail_button_csfd)).getData());
        assertEquals(Uri.parse("https://www.kinobox.cz/hledat?q=Kapit%C3%A1n+Ocel%C3%A1k"), click(d, d.findViewById(R.id.detail_button_kinobox)).getData());

        // The calendar button starts an insert into calendar events, with the title in the event
        // title and the entry's start and stop times, in milliseconds, as begin and end.
        Intent calendar = click(d, d.findViewById(R.id.detail_button_calendar));
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertTrue(calendar.getStringExtra(CalendarContract.Events.TITLE).contains("Kapitán Ocelák"));
        assertEquals(d.DetailEntry.getStartDate().getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(d.DetailEntry.getStopDate().getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        String link = StartApp.backend.baseUrl() + "show/kino_pd/";
        // The menu's share action keeps its intent in the chooser model named by its history file,
        // so the share intent is read from there rather than from a click.
        Intent menuShare = ActivityChooserModel.get(d, "share_history.xml").getIntent();
        assertTrue(menuShare.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Kapitán Ocelák (Kino Domov "));
        assertTrue(menuShare.getStringExtra(Intent.EXTRA_TEXT).startsWith(link));
        // The share button starts a chooser, and the ACTION_SEND intent it wraps sits in
        // EXTRA_INTENT with the same link as the menu share.
        Intent dialogShare = click(d, d.findViewById(R.id.detail_button_fb)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, dialogShare.getAction());
        assertTrue(dialogShare.getStringExtra(Intent.EXTRA_TEXT).startsWith(link));
    }

    @Test
    public void feedbackPanelRatesTheAppOrSendsAComment() throws Exception {
        // the panel asks after ten starts of the app
        for (int i = 0; i < 10; i++)
            Robolectric.buildActivity(TVProgramHome.class).create();
        // their channel syncs rewrite the channel table
        StartApp.waitForBackgroundWork();
        GlobalPreferences prefs = new GlobalPreferences(App.getAppContext());
        DetailActivity d = detail("kino_pd", "Kapitán Ocelák");
        View panel = d.findViewById(R.id.feedbackPanel);
        // After ten starts, the panel is already visible when the detail opens.
        assertEquals(View.VISIBLE, panel.getVisibility());
        d.findViewById(R.id.feedbackPanel_Yes).performClick();
        // Yes is tapped twice, and the store intent is taken after the second tap, which also
        // hides the panel and sets the hide flag.
        Intent store = click(d, d.findViewById(R.id.feedbackPanel_Yes));
        assertEquals(Uri.parse("market://details?id=com.cylevel.tvprogram"), store.getData());
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(prefs.getFeedbackHide());

        // Clearing the flag lets the panel show again in a new detail.
        prefs.setFeedbackHide(false);
        d = detail("kino_pd", "Kapitán Ocelák");
        panel = d.findViewById(R.id.feedbackPanel);
        // Tapping No and then Yes leads to a dialog with a text field for a comment, instead of to
        // the store.
        d.findViewById(R.id.feedbackPanel_No).performClick();
        d.findViewById(R.id.feedbackPanel_Yes).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Chybí mi pořad.");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The comment is sent in the background, so the test waits until the backend has received
        // it and then until the panel hides.
        StartApp.waitFor(() -> StartApp.backend.feedback().contains("Chybí mi pořad."));
        // panel is reassigned above, so the lambda needs this effectively final copy.
        View shown = panel;
        StartApp.waitFor(() -> shown.getVisibility() == View.GONE);
    }

    @Test
    public void feedbackThatCannotBeSentKeepsThePanel() throws Exception {
        // Three saved notification events make the panel show in this detail without ten app
        // starts.
        for (int i = 0; i < 3; i++)
            new GlobalPreferences(App.getAppContext()).saveFeedbackEvent(GlobalPreferences.PREFERENCE_FEEDBACK_EVENT_NOTIFICATION);
        DetailActivity d = detail("kino_pd", "Kapitán Ocelák");
        // Adding a path segment to the request base sends the feedback to an address the backend
        // does not serve, so the send fails.
        XMLProgramRequest.BASE_SECURE_URL += "gone/";
        d.findViewById(R.id.feedbackPanel_No).performClick();
        d.findViewById(R.id.feedbackPanel_Yes).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Nic");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failure shows as a toast with the send-failure text, and the panel stays visible.
        StartApp.waitFor(() -> d.getString(R.string.FEEDBACK_AskForFeedback_Dialog_SentFailure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, d.findViewById(R.id.feedbackPanel).getVisibility());
    }

    /** The programme XML's nested crew, link, image and country elements fill the detail. */
    @Test
    public void programmeXmlChildElementsFillTheDetail() {
        // Each child element of pr fills the first item of the matching list in the parsed entry's
        // detail (cr fills Cr, li fills Li, im fills Im, co fills Co), with the element's
        // attributes as the item's fields.
        TVEntryDetail d = new DOMTVDataHandler("kino_pd").parse("<data><pr st=\"202401011930\" et=\"202401012100\" tt=\"Kapitán Ocelák\">"
                + "<cr cm=\"Jan Novák\" cn=\"Kapitán Ocelák\" ct=\"Actor\"/><li ll=\"http://kapitan.example\" lt=\"web\"/>"
                + "<im iu=\"img/p/kapitan.png\"/><co oc=\"CZ\" on=\"Česko\"/></pr></data>").get(0).getDetail();
        assertEquals("Jan Novák", d.Cr.get(0).Na);
        assertEquals("Actor", d.Cr.get(0).RT);
        assertEquals("http://kapitan.example", d.Li.get(0).Ll);
        assertEquals("img/p/kapitan.png", d.Im.get(0).Ur);
        assertEquals("Česko", d.Co.get(0).Name);
    }
}
