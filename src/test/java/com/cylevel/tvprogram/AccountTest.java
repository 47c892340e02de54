/*
 * Drives the account features through the real screens under Robolectric, against the replacement
 * servers that StartApp starts. Each test opens the home screen or a single activity, taps menu
 * and settings items, types into fields and clicks buttons, then checks toasts, preferences, the
 * database and the requests the backend received. The static helpers chain screens together: open
 * and settings follow the intent the last screen started, tap clicks a preference by its title,
 * and signIn and signUp fill the login and registration forms. Waits go through StartApp.waitFor,
 * which runs the main looper until a condition holds while the app's background threads answer.
 * before and after wrap every test in fresh servers and state, so the tests don't depend on their
 * order.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cylevel.tvprogram.activities.DetailActivity;
import com.cylevel.tvprogram.activities.LoginActivity;
import com.cylevel.tvprogram.activities.ProgramPreferencesActivity;
import com.cylevel.tvprogram.activities.RatingActivity;
import com.cylevel.tvprogram.activities.RegionPreferenceActivity;
import com.cylevel.tvprogram.activities.RegistrationActivity;
import com.cylevel.tvprogram.activities.SubscriptionActivity;
import com.cylevel.tvprogram.activities.TVProgramHome;
import com.cylevel.tvprogram.activities.VisibleActivity;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.network.FavouritesSyncResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Jobs 22-26: settings from the home menu, account creation, sign-in and -out, favourites sync, rating, subscription status. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * signUp registers MAIL and PASS, and otherDevice signs in with them. CZ is the region id that
     * otherDevice sends with its sync; homeMenuSyncsFavouritesBothWays expects it to be the only
     * region selected afterwards.
     */
    static final String MAIL = "anna@example.com", PASS = "secret1", CZ = "20141002161136484003004";
    /**
     * Rebuilt for each test over the app context; tests read the login state and sync timestamps
     * the app wrote.
     */
    GlobalPreferences prefs;

    @Before
    public void before() throws Exception {
        // The order matters. startServers first waits for earlier background work and resets the
        // static database and other singletons. syncChannels then needs the new backend to fetch
        // channels from. It selects every region, which is why the first test expects the restored
        // region list to hold more than the single region it picks by hand.
        StartApp.startServers();
        StartApp.syncChannels();
        // Removes favourites left by syncChannels or an earlier run, so each test makes exactly
        // the favourites it names.
        Database.getInstance().deleteFavourites();
        prefs = new GlobalPreferences(App.getAppContext());
    }

    @After
    public void after() {
        // Waits up to 20 s (400 rounds of 50 ms) for the app's own threads to end before stopping
        // the servers, so that late answers don't land in the next test.
        StartApp.stopServers();
    }

    /** Starts the screen the given one started last; its controller pauses and resumes it. */
    static ActivityController<? extends Activity> open(Activity from) throws Exception {
        // Robolectric removes the intent from the queue when reading it, so each started screen is
        // opened once. Unlike StartApp.follow, there is no null check, so a screen that started
        // nothing fails on the next line with a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume. The controller is returned
        // rather than the activity, so tests can call pause().resume() to make a screen reread the
        // login state.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, next).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The home screen, once its start-up channel sync is over (it rewrites the channel table). */
    static Activity home() throws Exception {
        GlobalPreferences prefs = new GlobalPreferences(App.getAppContext());
        // Read before the activity is built so that a sync the home screen finishes at once still
        // counts. A value read afterwards could already include it, and the wait would then time
        // out.
        long synced = prefs.getLastChannelSync();
        Activity home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        StartApp.waitFor(() -> prefs.getLastChannelSync() > synced);
        return home;
    }

    static ActivityController<? extends Activity> settings(Activity home) throws Exception {
        // The menu click only records the intent; open then builds whatever screen the home screen
        // asked for.
        shadowOf(home).clickMenuItem(R.id.home_mnSettings);
        return open(home);
    }

    /** Taps the settings item with this title, as a user does. */
    static void tap(Activity settings, int title) {
        // Idling first lets the preference list fill in before the adapter is searched.
        ShadowLooper.idleMainLooper();
        ListAdapter items = ((PreferenceActivity) settings).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) instanceof Preference && settings.getString(title).equals(String.valueOf(((Preference) items.getItem(i)).getTitle()))) {
                ((PreferenceActivity) settings).getListView().performItemClick(null, i, i);
                // Runs what the click posted, such as starting a screen or signing out, before the
                // caller checks it.
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no item " + settings.getString(title));
    }

    /**
     * Sets the text directly, without key events. A view that isn't an EditText fails with
     * ClassCastException, and an id missing from the layout fails with NullPointerException.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void signIn(Activity login, String mail, String pass) throws Exception {
        type(login, R.id.email, mail);
        type(login, R.id.password, pass);
        // Without this reset, a toast from an earlier attempt, such as the wrong password in the
        // first test, would satisfy the wait at once, and the caller would check the old message.
        ShadowToast.reset();
        login.findViewById(R.id.login).performClick();
        // The toast, for success or failure, marks the end of the server round trip. Callers tell
        // the two apart by isFinishing or the toast text.
        StartApp.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    static List<String> favourites() {
        // The first and last tests compare this with ordered lists, so the order in which
        // favourites come back is part of what they check.
        return Database.getInstance().convertChannels(Database.getInstance().getFavouriteChannels());
    }

    /** Signs up from the settings' sign-in screen; the local favourites and regions go with it. */
    static void signUp(Activity settings) throws Exception {
        // Only valid while signed out; in the first test the same item signs out once an account
        // is active.
        tap(settings, R.string.PREFERENCE_Login);
        Activity login = open(settings).get();
        login.findViewById(R.id.registration).performClick();
        Activity registration = open(login).get();
        type(registration, R.id.email, MAIL);
        type(registration, R.id.password, PASS);
        ((CheckBox) registration.findViewById(R.id.personalInfo)).setChecked(true);
        registration.findViewById(R.id.register).performClick();
        // A finished registration screen is the success signal; a refused one stays open.
        StartApp.waitFor(registration::isFinishing);
    }

    @Test
    public void signUpSignOutAndSignInRestoresFavourites() throws Exception {
        StartApp.favourites("jedna_pd", "sport_pd");
        ActivityController<? extends Activity> settings = settings(home());
        assertEquals(ProgramPreferencesActivity.class, settings.get().getClass());
        signUp(settings.get());
        // The stored password is the encoded form, not the typed text.
        assertEquals(App.EncodePassword(PASS), prefs.getLoggedPassword());
        // The assertions after the next tap expect that tap to sign out, which relies on the
        // screen having picked up the new login state here.
        settings.pause().resume();
        assertTrue(prefs.getLoggedIn());

        tap(settings.get(), R.string.PREFERENCE_Login);
        assertFalse(App.GetInstance().IsLoggedIn);
        assertNull(prefs.getLoggedUser());
        assertNull(prefs.getTivikoId());
        // Signing out resets the subscription end to 0 as well as clearing the user ids.
        assertEquals(0L, (long) prefs.getSubscriptionActiveTill());

        // Local favourites and regions are changed while signed out, so signing in can be seen to
        // replace them with the account's copy.
        StartApp.favourites("kino_pd");
        Database.getInstance().selectRegions(new ArrayList<String>(List.of("20141002161136484003005")));
        tap(settings.get(), R.string.PREFERENCE_Login);
        Activity login = open(settings.get()).get();
        assertEquals(LoginActivity.class, login.getClass());
        signIn(login, MAIL, "wrong-password");
        // signIn's own reset makes sure this is the answer to the wrong password, not an older
        // toast.
        assertEquals(login.getString(R.string.ACTIVITIES_Login_Failed_Credentials), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        signIn(login, MAIL, PASS);
        assertTrue(login.isFinishing());
        assertEquals(MAIL, prefs.getLoggedUser());
        // The sign-up copy of the favourites replaces kino_pd, and the two regions saved then
        // replace the single one selected while signed out.
        assertEquals(Arrays.asList("jedna_pd", "sport_pd"), favourites());
        assertEquals(2, Database.getInstance().getAllRegions(true).size());
        assertFalse(App.GetInstance().HasTivikoSubscriptionActive());
    }

    @Test
    public void settingsOpenTheirScreensAndTheThemeList() throws Exception {
        Activity settings = settings(home()).get();
        assertTrue(((PreferenceActivity) settings).findPreference("o2category") != null);
        tap(settings, R.string.PREFERENCES_Regions);
        // Each read removes that intent, so the next tap's intent is checked on its own.
        assertEquals(RegionPreferenceActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap(settings, R.string.PREFERENCES_ShowHideChannels);
        assertEquals(VisibleActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // A second settings screen is built with PREFERENCE_OPEN set to PREFERENCE_THEME, which
        // should open the theme list straight away as a dialog.
        Robolectric.buildActivity(ProgramPreferencesActivity.class, new Intent(App.getAppContext(), ProgramPreferencesActivity.class)
                .putExtra(ProgramPreferencesActivity.PREFERENCE_OPEN, ProgramPreferencesActivity.PREFERENCE_THEME)).setup();
        assertEquals(settings.getString(R.string.PREFERENCES_Theme_Description), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void facebookSignInOnceKeepsNewUsersFavouritesAndRestoresThemLater() throws Exception {
        StartApp.favourites("sport_pd");
        ActivityController<? extends Activity> settings = settings(home());
        tap(settings.get(), R.string.PREFERENCE_Login);
        Activity login = open(settings.get()).get();
        login.findViewById(R.id.authButton).performClick();
        // The second click comes while the first sign-in is still running; the request count below
        // expects it to send nothing more.
        login.findViewById(R.id.authButton).performClick();
        StartApp.waitFor(login::isFinishing);
        assertEquals(1, StartApp.backend.requests().stream().filter("data/user/signinfb"::equals).count());
        // The Facebook id and address come from the replacement backend's answer.
        assertEquals("100000000000001", prefs.getLoggedFacebookId());
        assertEquals("fb.user@example.com", prefs.getLoggedUser());

        settings.pause().resume();
        tap(settings.get(), R.string.PREFERENCE_Login);
        // Signing out clears the Facebook id as well as the mail login.
        assertNull(prefs.getLoggedFacebookId());
        StartApp.favourites("kino_pd");
        tap(settings.get(), R.string.PREFERENCE_Login);
        login = open(settings.get()).get();
        login.findViewById(R.id.authButton).performClick();
        StartApp.waitFor(login::isFinishing);
        // The account's stored favourite from the first sign-in wins over the local kino_pd made
        // while signed out.
        assertEquals(List.of("sport_pd"), favourites());
    }

    @Test
    public void signInChecksInputAndOpensForgottenPassword() throws Exception {
        // Built directly, with no home screen, since only the form's own checks and one failed
        // server call are needed.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The password is still empty, yet the expected error is about the address, so the address
        // is checked first.
        type(login, R.id.email, "not-an-address");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.ACTIVITIES_Registration_EmailWrongFormat), ShadowToast.getTextOfLatestToast());
        type(login, R.id.email, MAIL);
        type(login, R.id.password, "12345");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.ACTIVITIES_Registration_PasswordTooShort), ShadowToast.getTextOfLatestToast());
        // No account exists on the fresh backend yet, so correct-looking credentials still fail
        // there.
        signIn(login, MAIL, PASS);
        assertEquals(login.getString(R.string.ACTIVITIES_Login_Failed_Credentials), ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.forgottenPassword).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The forgotten-password link is expected to open a browser on the secure base address
        // that startServers set from the backend.
        assertTrue(web.getDataString().startsWith(StartApp.backend.secureBaseUrl()) && web.getDataString().endsWith("/SignIn.aspx"));
    }

    @Test
    public void registrationRefusesBadYearMissingConsentAndUsedAddress() throws Exception {
        Activity settings = settings(home()).get();
        signUp(settings);
        // Clears only the local login; the account stays on the backend, which is what later makes
        // the address count as used.
        prefs.clearLogin();
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(registration, R.id.email, MAIL);
        type(registration, R.id.password, PASS);
        type(registration, R.id.yearOfBirth, "19x0");
        registration.findViewById(R.id.register).performClick();
        assertEquals(registration.getString(R.string.ACTIVITIES_Registration_InvalidYear), ShadowToast.getTextOfLatestToast());
        // A valid year exposes the next check, so the year is checked before consent.
        type(registration, R.id.yearOfBirth, "1990");
        registration.findViewById(R.id.register).performClick();
        assertEquals(registration.getString(R.string.ACTIVITIES_Login_AgreePersonalRequired), ShadowToast.getTextOfLatestToast());
        ((CheckBox) registration.findViewById(R.id.personalInfo)).setChecked(true);
        // The consent toast is still the latest one, so it has to go before waiting for the
        // server's answer.
        ShadowToast.reset();
        registration.findViewById(R.id.register).performClick();
        StartApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(registration.getString(R.string.ACTIVITIES_Registration_Failed_EmailUsed), ShadowToast.getTextOfLatestToast());
        assertFalse(registration.isFinishing());
        // A refused registration leaves the app signed out even though the address is known.
        assertFalse(prefs.getLoggedIn());
    }

    @Test
    public void subscriptionStaysInactiveAfterSignIn() throws Exception {
        Activity settings = settings(home()).get();
        signUp(settings);
        tap(settings, R.string.PREFERENCES_Subscription);
        Activity subscription = open(settings).get();
        assertEquals(SubscriptionActivity.class, subscription.getClass());
        assertEquals(subscription.getString(R.string.subscription_status_inactive),
                ((TextView) subscription.findViewById(R.id.subscription_status)).getText().toString());
        // An inactive subscription also leaves the unlocked features off.
        assertFalse(App.GetInstance().HasUnlockedFeatures());
    }

    static FavouritesSyncResult otherDevice(String channelIds, long timestamp) {
        // Posts the same credentials, with the encoded password, straight to the sync endpoint, as
        // a second device of the same account would. The app's screens are bypassed.
        List<NameValuePair> p = List.of(new BasicNameValuePair("email", MAIL), new BasicNameValuePair("password", App.EncodePassword(PASS)),
                new BasicNameValuePair("regionid", CZ), new BasicNameValuePair("channelid", channelIds), new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
        return App.Deserialize(App.GetXmlResponse(XMLProgramRequest.BASE_SECURE_URL + "data/user/syncfavourites", p, false), FavouritesSyncResult.class);
    }

    @Test
    public void homeMenuSyncsFavouritesBothWays() throws Exception {
        // Before any sign-in, the sync fails without reaching the backend at all.
        assertFalse(App.SyncFavourites().Success);
        assertFalse(StartApp.backend.requests().contains("data/user/syncfavourites"));
        StartApp.favourites("jedna_pd");
        Activity home = home();
        signUp(settings(home).get());
        Database.getInstance().deleteFavourites();
        StartApp.favourites("sport_pd", "kino_pd");
        // Marks the replaced favourites as unsynced, so the menu sync uploads them.
        App.GetInstance().MarkFavouritesChanged();
        shadowOf(home).clickMenuItem(R.id.home_mnSyncFavourites);
        GridView grid = home.findViewById(R.id.favouriteGrid);
        // The test expects the grid to show one cell more than there are favourites: 3 for the two
        // here, 2 for the single one later.
        StartApp.waitFor(() -> !prefs.getFavouritesUnsynced() && grid.getAdapter().getCount() == 3);
        // Sending no channels with timestamp 0 reads the server's copy; the test expects it to
        // have the uploaded two in their order.
        FavouritesSyncResult server = otherDevice("", 0);
        assertEquals(true, server.ShouldUpdate);
        assertEquals("sport_pd", server.FavouriteChannels.get(0).Id);
        assertEquals(2, server.FavouriteChannels.size());

        // A timestamp 1000 ms after the app's last change makes this device's list the newer one,
        // so the next menu sync must take dvojka_pd from the server.
        otherDevice("dvojka_pd", prefs.getLastFavouritesChange() + 1000);
        shadowOf(home).clickMenuItem(R.id.home_mnSyncFavourites);
        StartApp.waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(List.of("dvojka_pd"), favourites());
        // The region sent with that newer list replaces every region selected locally.
        assertEquals(CZ, Database.getInstance().getAllRegions(true).get(0).Id);
        assertEquals(1, Database.getInstance().getAllRegions(true).size());
    }

    @Test
    public void ratingFromDetailIsSentAndReadBack() throws Exception {
        Database.getInstance().BulkQuery("jedna_pd");
        Cursor c = Database.getInstance().getProgrammeCursor(List.of(Database.getInstance().getChannel("jedna_pd")),
                new Date(0), new Date(Long.MAX_VALUE / 2), false, null);
        TVEntry entry = null;
        // Stops at the first programme whose detail has RI set. If none has it, entry stays null
        // and building the intent fails with a NullPointerException.
        while (entry == null && c.moveToNext())
            if (Database.makeEntry(c).getDetail().RI != null) entry = Database.makeEntry(c);
        c.close();
        Activity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(App.getAppContext(), DetailActivity.class)
                .putExtra(DetailActivity.ENTRY_ID, String.valueOf(entry.getId()))).setup().get();
        ViewGroup stars = (ViewGroup) detail.findViewById(R.id.detail_panel_rating);
        // Signed out, a star only gives a toast and starts nothing.
        stars.getChildAt(0).performClick();
        assertEquals(detail.getString(R.string.RATE_LoginFirst), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        // Signs up through a new home and settings screen; the detail screen already open then
        // sees the login.
        signUp(settings(home()).get());
        stars.getChildAt(0).performClick();
        RatingActivity rating = (RatingActivity) open(detail).get();
        // The rating view appears only once the screen has its answer from the backend.
        StartApp.waitFor(() -> rating.ratingView.getVisibility() == View.VISIBLE);
        assertEquals(rating.getString(R.string.RATE_AddRating), rating.sendRating.getText().toString());
        // The fourth star (index 3) gives the value 4.0 that the second visit reads back.
        rating.currentRatingView.getChildAt(3).performClick();
        rating.sendRating.performClick();
        StartApp.waitFor(() -> rating.getString(R.string.RATE_Message_Saved).equals(ShadowToast.getTextOfLatestToast()));

        stars.getChildAt(0).performClick();
        RatingActivity again = (RatingActivity) open(detail).get();
        StartApp.waitFor(() -> again.ratingView.getVisibility() == View.VISIBLE);
        // With a rating already saved, the button offers a change instead of a new rating, and the
        // earlier rating is shown.
        assertEquals(again.getString(R.string.RATE_ChangeRating), again.sendRating.getText().toString());
        assertEquals(View.VISIBLE, again.lastRatingInfo.getVisibility());
        assertEquals(4.0, again.newRatingValue, 0);
    }
}
