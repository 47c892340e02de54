/*
 * Robolectric tests of the O2 TV account and its recordings, run against the servers StartApp
 * starts before each test, with channels synced. before() reads the intents of the first two
 * preferences in the settings screen's o2category: one opens the welcome screen and the other the
 * recordings list. open() starts whichever activity an intent names. register() walks through the
 * welcome and registration screens, including a refused activation code. The tests then log out
 * and back in, record and cancel shows from the detail, read the quota and recordings, erase a
 * recording, and parse recordings XML.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.tvprogram.activities.DetailActivity;
import com.cylevel.tvprogram.activities.ProgramPreferencesActivity;
import com.cylevel.tvprogram.adapters.O2ItemsAdapter;
import com.cylevel.tvprogram.o2.O2CredentialsService;
import com.cylevel.tvprogram.o2.O2ResponseParser;
import com.cylevel.tvprogram.o2.dto.O2RecordingListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.o2.O2Server;

/** Jobs 37, 38 and 39: the O2 TV account from the settings, recording from the detail, recordings and quota. */
@RunWith(RobolectricTestRunner.class)
public class O2Test {
    /**
     * The application instance supplies the strings and is passed to the credentials service and
     * to the adapter.
     */
    private final App app = App.GetInstance();
    private Intent welcomeIntent, listIntent;

    @Before
    public void before() throws Exception {
        StartApp.startServers();
        StartApp.syncChannels();
        new O2CredentialsService(app);
        PreferenceActivity settings = Robolectric.buildActivity(ProgramPreferencesActivity.class).setup().get();
        PreferenceCategory o2 = (PreferenceCategory) settings.getPreferenceScreen().findPreference("o2category");
        // The first preference of the category opens the welcome screen and the second opens the
        // recordings list; the tests start both from these intents.
        welcomeIntent = o2.getPreference(0).getIntent();
        listIntent = o2.getPreference(1).getIntent();
    }

    @After
    public void after() {
        StartApp.stopServers();
    }

    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private void waitForToast(int message) throws InterruptedException {
        // Toasts appear after background requests, so the helper waits until the latest toast
        // equals the given string resource.
        StartApp.waitFor(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void register(String login, String password) throws Exception {
        Activity welcome = open(welcomeIntent);
        welcome.findViewById(R.id.dialogwelcome_btnRegisterO2).performClick();
        Activity register = StartApp.follow(welcome);
        View form = register.getWindow().getDecorView();
        type(form, R.id.o2register_edtName, "Eva");
        type(form, R.id.o2register_edtSurname, "Malá");
        type(form, R.id.o2register_edtPhone, "777123456");
        type(form, R.id.o2register_edtLogin, login);
        type(form, R.id.o2register_edtPassword, password);
        type(form, R.id.o2register_edtPassword2, password);
        // A wrong activation code is tried first, and the server refuses it with a toast before
        // the server's real code is entered.
        type(form, R.id.o2register_edtActivationCode, "000000");
        register.findViewById(R.id.o2register_btnRegister).performClick();
        waitForToast(R.string.O2REG_ActivationCodeNotExists);
        type(form, R.id.o2register_edtActivationCode, O2Server.ACTIVATION_CODE);
        register.findViewById(R.id.o2register_btnRegister).performClick();
        // The registration screen finishes once the server accepts the form; its result is then
        // handed to the welcome screen, which finishes as well.
        StartApp.waitFor(register::isFinishing);
        shadowOf(welcome).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), null);
        assertTrue(welcome.isFinishing());
    }

    private static TVEntry laterShow(String channelId) {
        Database db = Database.getInstance();
        db.BulkQuery(channelId);
        long now = System.currentTimeMillis();
        // The query covers one hour to one day ahead on the single channel, so the returned show
        // has not started yet. The first row in that window is returned, and the try block closes
        // the cursor.
        try (Cursor c = db.getProgrammeCursor(Collections.singletonList(db.getChannel(channelId)), new Date(now + 3600000L), new Date(now + 86400000L), false, null)) {
            c.moveToFirst();
            return Database.makeEntry(c);
        }
    }

    private static DetailActivity detail(TVEntry entry) {
        // The detail takes the entry id as a string extra.
        return Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra(DetailActivity.ENTRY_ID, entry.getId().toString())).setup().get();
    }

    @Test
    public void registerDisconnectAndLogInWhereAWrongPasswordIsRefused() throws Exception {
        register("eva", "heslo1");
        assertEquals("eva", new O2CredentialsService(app).GetCredentials().getLogin());
        ReflectionHelpers.setStaticField(O2CredentialsService.class, "o2Enabled", false); // as after a restart

        Activity welcome = open(welcomeIntent);
        View logout = welcome.findViewById(R.id.dialogwelcome_layoutLogout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        // Logging out hides the logout area and removes the stored credentials.
        welcome.findViewById(R.id.dialogwelcome_btnLogout).performClick();
        assertEquals(View.GONE, logout.getVisibility());
        assertNull(new O2CredentialsService(app).GetCredentials());

        welcome.findViewById(R.id.dialogwelcome_btnLoginO2).performClick();
        Activity login = StartApp.follow(welcome);
        View form = login.getWindow().getDecorView();
        type(form, R.id.o2dialog_edtLogin, "eva");
        // A wrong password is refused with the user-not-found toast, keeps the login screen open
        // and stores nothing. The right password closes the screen with RESULT_OK and stores the
        // password.
        type(form, R.id.o2dialog_edtPassword, "heslo2");
        login.findViewById(R.id.o2dialog_btnLogin).performClick();
        waitForToast(R.string.O2RECRESPONSE_UserNotFound);
        assertFalse(login.isFinishing());
        assertNull(new O2CredentialsService(app).GetCredentials());
        type(form, R.id.o2dialog_edtPassword, "heslo1");
        login.findViewById(R.id.o2dialog_btnLogin).performClick();
        StartApp.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("heslo1", new O2CredentialsService(app).GetCredentials().getPassword());
    }

    @Test
    public void recordFromDetailSeeItAfterRefreshWithLowerQuotaAndEraseIt() throws Exception {
        register("petr", "heslo1");
        Activity list = open(listIntent);
        TextView quota = (TextView) list.findViewById(R.id.o2activity_txtQuota);
        ListView items = (ListView) list.findViewById(R.id.o2activity_list);
        // A new account has no recordings, so the empty layout shows and the quota text gives the
        // full amount both as what is left and as the total.
        StartApp.waitFor(() -> quota.length() > 0 && list.findViewById(R.id.o2activity_layoutEmpty).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.O2_Quota, O2Server.QUOTA_MINUTES, O2Server.QUOTA_MINUTES), quota.getText().toString());

        TVEntry show = laterShow("jedna_pd");
        View button = detail(show).findViewById(R.id.detail_button_o2record);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Recording from the detail shows the success toast and marks the stored entry as planned.
        button.performClick();
        waitForToast(R.string.O2RECRESPONSE_Success);
        assertTrue(Database.getInstance().getEntry(show.getId()).isO2planned());

        // Menu item Menu.FIRST refreshes the list and the radio button switches it to recordings;
        // the quota left then drops by one recording's minutes.
        shadowOf(list).clickMenuItem(Menu.FIRST);
        list.findViewById(R.id.o2activity_radioRecording).performClick();
        String lowered = app.getString(R.string.O2_Quota, O2Server.QUOTA_MINUTES - O2Server.RECORDING_MINUTES, O2Server.QUOTA_MINUTES);
        StartApp.waitFor(() -> items.getCount() == 1 && lowered.equals(quota.getText().toString()));
        O2RecordingListItem item = (O2RecordingListItem) items.getItemAtPosition(0);
        // The item names the channel as the O2 service lists it, and it starts when the show does.
        assertEquals("Jednička", item.getGoNetChannel());
        assertEquals(show.getStartDate(), item.getStartTime());

        // A long press on the first item asks for confirmation, and confirming erases the
        // recording and clears the planned flag.
        items.getOnItemLongClickListener().onItemLongClick(items, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.waitFor(() -> items.getCount() == 0);
        assertFalse(Database.getInstance().getEntry(show.getId()).isO2planned());
    }

    @Test
    public void recordingListReadsTheWatchedFlagAndARowWithoutLogoShowsNone() throws Exception {
        // The same programme is filled in twice, with %s set to true and then to false, inside
        // part1 of a response with return code 0.
        String programme = "<programme><expireDate>2030-01-05T20:15:00.000+0100</expireDate><goNetChannel>Jednička</goNetChannel>"
                + "<programmeName>Film</programmeName><startTime>2030-01-04T20:15:00.000+0100</startTime><status>finished</status><watched>%s</watched></programme>";
        List<O2RecordingListItem> items = O2ResponseParser.parseRecordingList("<response><returnCode>0</returnCode><part1>"
                + String.format(programme, "true") + String.format(programme, "false") + "</part1></response>").getItems();
        assertTrue(items.get(0).isWatched());
        assertFalse(items.get(1).isWatched());

        // Only the first item gets an image, which is the channel's icon file.
        items.get(0).setImagePath(Database.getInstance().getChannel("jedna_pd").getIconFile(app));
        O2ItemsAdapter adapter = new O2ItemsAdapter(app, items);
        // With no convertView and no parent, the adapter inflates a new row.
        View row = adapter.getView(0, null, null);
        ImageView logo = row.findViewById(R.id.o2item_imgLogo);
        assertNotNull(logo.getDrawable());
        // Passing the row back as convertView returns the same view, and its logo is cleared
        // because the second item has no image path.
        assertEquals(row, adapter.getView(1, row, null));
        assertNull(logo.getDrawable());
    }

    @Test
    public void detailButtonRecordsAndCancelsOnlyOnO2Channels() throws Exception {
        register("jana", "heslo1");
        TVEntry show = laterShow("sport_pd");
        DetailActivity detail = detail(show);
        View button = detail.findViewById(R.id.detail_button_o2record);
        // The first click records the sport_pd show, so it becomes planned; the second click
        // cancels it with its own toast and clears the flag.
        button.performClick();
        StartApp.waitFor(() -> Database.getInstance().getEntry(show.getId()).isO2planned());
        button.performClick();
        waitForToast(R.string.TVGUIDE_O2RecordingCancelled);
        assertFalse(Database.getInstance().getEntry(show.getId()).isO2planned());

        // The kino_pd show gets no record button, and after disableO2 the sport_pd show has none
        // either.
        assertEquals(View.GONE, detail(laterShow("kino_pd")).findViewById(R.id.detail_button_o2record).getVisibility());
        new O2CredentialsService(app).disableO2();
        assertEquals(View.GONE, detail(show).findViewById(R.id.detail_button_o2record).getVisibility());
    }

    @Test
    public void firstUseLoginDialogOfTheRecordingsScreenLoadsThemAndReopensOnBadLogin() throws Exception {
        register("ota", "heslo1");
        // With O2 disabled, opening the recordings list shows a login dialog first.
        new O2CredentialsService(app).disableO2();
        Activity list = open(listIntent);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        type(form, R.id.o2dialog_edtLogin, "ota");
        type(form, R.id.o2dialog_edtPassword, "spatne");
        dialog.findViewById(R.id.o2dialog_btnLogin).performClick();
        // A wrong password shows the bad-login text on the list and keeps the dialog open.
        StartApp.waitFor(() -> list.findViewById(R.id.o2activity_txtBadLogin).getVisibility() == View.VISIBLE);
        assertTrue(dialog.isShowing());

        type(form, R.id.o2dialog_edtPassword, "heslo1");
        dialog.findViewById(R.id.o2dialog_btnLogin).performClick();
        TextView quota = (TextView) list.findViewById(R.id.o2activity_txtQuota);
        // The right password loads the list: the quota gets its text, the loading bar turns
        // invisible and the bad-login text is hidden again.
        StartApp.waitFor(() -> quota.length() > 0 && list.findViewById(R.id.o2activity_loadingBar).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, list.findViewById(R.id.o2activity_txtBadLogin).getVisibility());
    }
}
