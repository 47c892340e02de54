/*
 * Robolectric tests that walk the app from the splash through device registration and channel
 * sync, region choice, the channels screen and the favourites grid, then check the results in the
 * Database singleton. home() and homeCz() drive the activities forward with StartApp.follow and
 * stop at the point each test needs. requests() counts calls the backend recorded, so repeat
 * downloads and registrations can be checked. Some tests point XMLProgramRequest.BASE_SECURE_URL
 * at a bad path to check that a failure leaves the stored data unchanged. drag() and event() build
 * platform drag events through reflection so grid reordering can be driven by hand.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.DragEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cylevel.tvprogram.activities.TVListView;
import com.cylevel.tvprogram.activities.TVProgram;
import com.cylevel.tvprogram.activities.VisibleActivity;
import com.cylevel.tvprogram.adapters.VisbilityChannelCursorAdapter;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.network.RegionInfo;
import com.cylevel.tvprogram.network.SearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 19, 20, 21 and 2: registration and channel sync, regions, the channels screen, the favourites grid. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * Region ids, compared in this order against the database's region lists.
     */
    static final String CZ = "20141002161136484003004", SK = "20141002161136484003005";
    /**
     * Shared singleton, so changes made through the activities can be checked here directly.
     */
    Database db;

    @Before
    public void before() throws Exception {
        StartApp.startServers();
        db = Database.getInstance();
    }

    @After
    public void after() throws Exception {
        StartApp.stopServers();
    }

    /** A new install from the splash to the home screen, until the sync asks for regions. */
    static Activity home() throws Exception {
        Activity splash = Robolectric.buildActivity(TVProgram.class).setup().get();
        // Advances the main looper by 1600 ms so work posted by the splash within that time runs
        // before following the next started activity.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Activity home = StartApp.follow(splash);
        // Sync runs off the main thread, so this polls until the region dialog has appeared.
        StartApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return home;
    }

    /** Home with the first region (cz) chosen in the first-start dialog. */
    static Activity homeCz() throws Exception {
        Activity home = home();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the first item (cz) and confirms, then drains the main looper so the choice is
        // applied before returning.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return home;
    }

    static int requests(String path) {
        // Counts exact matches only; two registrations against "data/device/init" give 2.
        return Collections.frequency(StartApp.backend.requests(), path);
    }

    List<String> ids(List<? extends Object> items) {
        List<String> r = new ArrayList<String>();
        for (Object o : items)
            r.add(o instanceof Channel ? ((Channel) o).getId() : ((RegionInfo) o).Id);
        return r;
    }

    @Test
    public void job19_newInstallRegistersAndSyncsChannels() throws Exception {
        Activity home = home();
        assertNotNull(new GlobalPreferences(home).getTivikoId());
        assertEquals(1, requests("data/device/init"));
        // Six channels in all, and with false both regions come back in CZ, SK order.
        assertEquals(6, db.getChannelsCount());
        assertEquals(List.of(CZ, SK), ids(db.getAllRegions(false)));
        for (Channel channel : db.getAllChannels())
            assertTrue(channel.getId(), new File(channel.getIconFile(home)).length() > 0);
    }

    @Test
    public void job20_chooseRegionsAtFirstStartAndFromTheMenu() throws Exception {
        Activity home = home();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with nothing checked keeps the dialog open and shows a toast instead of
        // saving.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.MAIN_AtLeastOneRegionChecked), ShadowToast.getTextOfLatestToast());
        // Item 1 is sk; with true only the chosen regions are returned, giving [SK].
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of(SK), ids(db.getAllRegions(true)));

        shadowOf(home).clickMenuItem(R.id.home_mnRegions);
        Activity regions = StartApp.follow(home);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The menu dialog opens with the saved choice, sk at index 1, already checked.
        assertTrue(dialog.getListView().isItemChecked(1));
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(CZ, SK), ids(db.getAllRegions(true)));
        // Confirming adds cz to sk and closes the regions activity.
        assertTrue(regions.isFinishing());
    }

    @Test
    public void job21_showHideSortAndFindChannels() throws Exception {
        Activity home = homeCz();
        shadowOf(home).clickMenuItem(R.id.home_mnChannels);
        Activity screen = StartApp.follow(home);
        ListView list = screen.findViewById(R.id.checkedListview);
        // Three rows with only cz chosen, against six channels in the database.
        assertEquals(3, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The click writes visibility to the database at once; the checkbox only updates once the
        // main looper has run.
        assertFalse(db.getChannel("jedna_pd").isVisible());
        ShadowLooper.idleMainLooper();
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.text1)).isChecked());
        // context menu: hide
        list.getChildAt(1).performLongClick();
        // Item 1 of the long-press dialog hides the channel.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(db.getChannel("kino_pd").isVisible());
        shadowOf(screen).clickMenuItem(1);
        // Menu item 1 hides all six channels, not only the three listed; item 0 then shows them
        // all again.
        assertEquals(0, db.getAllChannels().stream().filter(Channel::isVisible).count());
        shadowOf(screen).clickMenuItem(0);
        assertEquals(6, db.getAllChannels().stream().filter(Channel::isVisible).count());

        shadowOf(screen).clickMenuItem(R.id.menuSortPriority);
        VisbilityChannelCursorAdapter adapter = (VisbilityChannelCursorAdapter) list.getAdapter();
        // Priority order: jedna_pd, sport_pd, kino_pd.
        assertEquals(List.of("jedna_pd", "sport_pd", "kino_pd"), List.of(adapter.getChannelID(0), adapter.getChannelID(1), adapter.getChannelID(2)));
        screen.findViewById(R.id.visible_btnSearch).performClick();
        ((EditText) screen.findViewById(R.id.visible_edtSearch)).setText("kino");
        // The search filters asynchronously, so the test polls until one row is left.
        StartApp.waitFor(() -> list.getAdapter().getCount() == 1);
        // the fast-scroll index follows the filtered list: "Kino Domov" under K (section 11)
        assertEquals(11, adapter.getSectionForPosition(0));
        assertEquals(0, adapter.getPositionForSection(11));
        screen.findViewById(R.id.visible_btnCancelSearch).performClick();
        // Cancelling the search restores the three cz rows.
        StartApp.waitFor(() -> list.getAdapter().getCount() == 3);

        home.findViewById(R.id.vsetkyBtn).performClick();
        // The all-channels button opens the same list screen, where a row click opens the guide
        // instead of changing visibility.
        Activity direct = StartApp.follow(home);
        ListView found = direct.findViewById(R.id.checkedListview);
        ((EditText) direct.findViewById(R.id.visible_edtSearch)).setText("spo");
        StartApp.waitFor(() -> found.getAdapter().getCount() == 1);
        // Lets the filtered rows be laid out before the click.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        found.performItemClick(found.getChildAt(0), 0, 0);
        Intent guide = shadowOf(direct).getNextStartedActivity();
        assertEquals(TVListView.class.getName(), guide.getComponent().getClassName());
        assertEquals("sport_pd", guide.getStringExtra("idkanalu"));
    }

    @Test
    public void job2_favouritesGridAddReorderRemoveOpen() throws Exception {
        Activity home = homeCz();
        GridView grid = home.findViewById(R.id.favouriteGrid);
        for (int n = 0; n < 3; n++) {
            // The last grid cell is the add cell; each pass adds one favourite through the picker.
            cell(grid, grid.getChildCount() - 1).performClick();
            Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
            Activity picker = Robolectric.buildActivity(VisibleActivity.class, pick).setup().get();
            ListView list = picker.findViewById(R.id.checkedListview);
            // The picker leaves out channels that are already favourites, so it shows 3, then 2,
            // then 1 row.
            assertEquals(3 - n, list.getCount());
            if (n < 2)
                list.performItemClick(list.getChildAt(0), 0, 0);
            else {
                list.getChildAt(0).performLongClick();
                // The last pick uses the long-press dialog, item 0, to check that path adds too.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            }
            assertTrue(picker.isFinishing());
            // Robolectric does not pass the picker's result back by itself, so it is handed to
            // home by hand.
            shadowOf(home).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
        // Favourites keep the order they were added in, since the first row was picked each time.
        assertEquals(List.of("jedna_pd", "kino_pd", "sport_pd"), ids(db.getFavouriteChannels()));
        // Logos load asynchronously; the third cell is waited on before all three are checked.
        StartApp.waitFor(() -> ((ImageButton) cell(grid, 2)).getDrawable() != null);
        for (int i = 0; i < 3; i++)
            assertTrue(((ImageButton) cell(grid, i)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        // Dropping cell 2 on cell 0 moves sport_pd to the front and shifts the others one place
        // right.
        drag(grid, 2, 0);
        assertEquals(List.of("sport_pd", "jedna_pd", "kino_pd"), ids(db.getFavouriteChannels()));
        assertEquals("Sport Plus", cell(grid, 0).getContentDescription());
        // Dropping on the add cell removes the dragged favourite: jedna_pd at index 1 goes,
        // leaving two favourites plus the add cell.
        drag(grid, 1, grid.getChildCount() - 1);
        assertEquals(List.of("sport_pd", "kino_pd"), ids(db.getFavouriteChannels()));
        assertEquals(3, grid.getChildCount());

        cell(grid, 1).performClick();
        // Cell 1 now holds kino_pd, so its click opens that channel's guide.
        assertEquals("kino_pd", shadowOf(home).getNextStartedActivity().getStringExtra("idkanalu"));
    }

    static View cell(GridView grid, int i) {
        return grid.getChildAt(i).findViewById(R.id.favouriteButton);
    }

    /** Long-clicks a cell, which starts the drag, then sends the platform's drag events to the cells. */
    static void drag(GridView grid, int from, int to) throws Exception {
        // The long click must return true, which shows the cell took the long click.
        assertTrue(cell(grid, from).performLongClick());
        // The cells are collected once, so every event below goes to the same views even if the
        // grid rebuilds its children.
        List<View> cells = new ArrayList<View>();
        for (int i = 0; i < grid.getChildCount(); i++)
            cells.add(cell(grid, i));
        // As on the platform, STARTED and ENDED go to every cell, while ENTERED and DROP go only
        // to the target.
        for (View cell : cells)
            cell.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED));
        cells.get(to).dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENTERED));
        cells.get(to).dispatchDragEvent(event(DragEvent.ACTION_DROP));
        for (View cell : cells)
            cell.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED));
        // Drains the main looper so the reorder reaches the database and the grid before the test
        // checks them.
        ShadowLooper.idleMainLooper();
    }

    /** DragEvent.obtain (hidden) with the action, zeros and nulls. */
    static DragEvent event(int action) throws Exception {
        for (Method m : DragEvent.class.getDeclaredMethods())
            if (m.getName().equals("obtain") && m.getParameterCount() > 1) {
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < args.length; i++)
                    args[i] = types[i] == int.class ? (Object) 0 : types[i] == float.class ? (Object) 0f : types[i] == boolean.class ? false : null;
                // The action goes in the first argument.
                args[0] = action;
                m.setAccessible(true);
                return (DragEvent) m.invoke(null, args);
            }
        // Fails the test if the platform has no such method.
        throw new AssertionError("no DragEvent.obtain");
    }

    @Test
    public void registersOnceAndAgainAfterTheIdIsCleared() {
        GlobalPreferences prefs = new GlobalPreferences(RuntimeEnvironment.getApplication());
        assertTrue(App.CheckDeviceRegistration());
        String id = prefs.getTivikoId();
        // A second call with an id stored sends no new request, so the count stays at 1 and the id
        // is unchanged.
        assertTrue(App.CheckDeviceRegistration());
        assertEquals(1, requests("data/device/init"));
        assertEquals(id, prefs.getTivikoId());
        prefs.setTivikoId(null);
        // Clearing the id makes the next call register again, giving a second request and a new
        // id.
        assertTrue(App.CheckDeviceRegistration());
        assertEquals(2, requests("data/device/init"));
        assertNotEquals(id, prefs.getTivikoId());
    }

    @Test
    public void syncFillsBothTablesAndKeepsTheUsersChoices() {
        assertTrue(App.SyncChannels().Success);
        assertEquals(6, db.getChannelsCount());
        assertEquals(2, db.getAllRegions(false).size());
        // Favourite, hidden channel and region choice are set between two syncs to check that the
        // second sync keeps all three.
        db.makeFavourite(db.getChannel("kino_pd"), 1);
        db.updateChannelVisiblity("dvojka_pd", false);
        db.selectRegions(new ArrayList<String>(List.of(SK)));
        assertTrue(App.SyncChannels().Success);
        assertEquals(6, db.getChannelsCount());
        assertEquals(List.of("kino_pd"), ids(db.getFavouriteChannels()));
        assertFalse(db.getChannel("dvojka_pd").isVisible());
        assertTrue(db.getChannel("deti_pd").isVisible());
        assertEquals(List.of(SK), ids(db.getAllRegions(true)));
        // The logo is downloaded once over both syncs, so the second sync reuses the stored file.
        assertEquals(1, requests("channels/kino.png"));
    }

    @Test
    public void aBrokenOffLogoIsFetchedAgainAndAFailedChannelUpdateLeavesTheBatchUndone() throws Exception {
        // The backend breaks off the kino logo answer, yet the first sync still reports success.
        StartApp.dropAnswers("channels/kino.png");
        assertTrue(App.SyncChannels().Success);
        XMLProgramRequest.BASE_SECURE_URL = StartApp.backend.secureBaseUrl();
        assertTrue(App.SyncChannels().Success);
        // The second sync downloads the broken-off logo again, and the stored file now matches the
        // stub file in size.
        assertEquals(2, requests("channels/kino.png"));
        assertEquals(new File("stubs/server/data/channels/kino.png").length(),
                new File(db.getChannel("kino_pd").getIconFile(RuntimeEnvironment.getApplication())).length());

        Cursor c = db.getChannelsCursor(false, null);
        c.moveToFirst();
        // Takes the first channel in the cursor and renames it in memory only.
        Channel renamed = db.getChannel(c.getString(c.getColumnIndex("id")));
        String title = renamed.getTitle();
        renamed.setTitle("Renamed");
        // a channel without a title breaks the batch's second update
        assertFalse(db.updateChannels(new ArrayList<ChannelToUpdate>(List.of(new ChannelToUpdate(renamed, c.getInt(0)),
                new ChannelToUpdate(new Channel(), c.getInt(0))))));
        c.close();
        assertEquals(title, db.getChannel(renamed.getId()).getTitle());
    }

    @Test
    public void aFailedRequestIsAFailedResult() {
        String base = XMLProgramRequest.BASE_SECURE_URL;
        // A path the backend does not serve gives null instead of throwing.
        assertNull(App.GetXmlResponse(base + "data/none", null, true));
        SearchResult search = App.DeserializeSearchResponse(null);
        assertFalse(search.Success);
        // A null response becomes a failed result with all three lists empty, not null.
        assertTrue(search.Channels.isEmpty() && search.Shows.isEmpty() && search.Series.isEmpty());
        // Truncated XML is a failed result even though it starts with Success true.
        assertFalse(App.DeserializeNetworkResponse("<NetworkResult><Success>true").Success);

        XMLProgramRequest.BASE_SECURE_URL = base + "none/";
        // With the base URL broken, registration fails and no id is stored.
        assertFalse(App.CheckDeviceRegistration());
        assertFalse(App.SyncChannels().Success);
        assertNull(new GlobalPreferences(RuntimeEnvironment.getApplication()).getTivikoId());
        XMLProgramRequest.BASE_SECURE_URL = base;
        // Restoring the base URL lets registration succeed, so only the sync fails below.
        assertTrue(App.CheckDeviceRegistration());
        XMLProgramRequest.BASE_SECURE_URL = base + "none/";
        assertFalse(App.SyncChannels().Success);
        // A failed sync leaves the channel table empty.
        assertEquals(0, db.getChannelsCount());
    }
}
