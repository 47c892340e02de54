/*
 * Robolectric tests of how the channel guide treats ads: the consent question on first open, the
 * banner after a choice, no banner or question for a subscriber, the consent item in settings, and
 * the HMS consent path. Each test first calls StartApp to start servers and sync channels. It then
 * sets the GMSAvailable and HMSAvailable flags on the shared App instance, which the activities
 * built later read. A consent activity is opened from the intent the guide started, a choice is
 * clicked, and the guide is paused and resumed so it checks again.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;

import com.applovin.mediation.ads.MaxAdView;
import com.cylevel.tvprogram.activities.GdprActivity;
import com.cylevel.tvprogram.activities.HmsGdprActivity;
import com.cylevel.tvprogram.activities.ProgramPreferencesActivity;
import com.cylevel.tvprogram.activities.TVListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 31 and 32: the banner of the ad screens and the ad-consent choice (Google and Huawei paths). */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {
    /**
     * The App singleton, so flags written here are seen by every activity these tests build.
     */
    private final App app = App.GetInstance();

    @Before
    public void before() throws Exception {
        StartApp.startServers();
        StartApp.syncChannels();
        // Every test starts on the GMS path; the Huawei test flips both flags itself.
        app.GMSAvailable = true;
        app.HMSAvailable = false;
    }

    @After
    public void after() {
        StartApp.stopServers();
    }

    /** The channel guide, the first ad screen the home opens. */
    private ActivityController<TVListView> adScreen() {
        // setup() takes the activity through create, start and resume, so any consent request is
        // already queued when this returns.
        return Robolectric.buildActivity(TVListView.class, new Intent(app, TVListView.class).putExtra("idkanalu", "jedna_pd")).setup();
    }

    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void unknownConsentIsAskedOnceThenTheBannerShows() throws Exception {
        ActivityController<TVListView> screen = adScreen();
        // getNextStartedActivity removes the intent from the queue, so the later null check sees
        // only starts made after resume.
        Intent ask = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(GdprActivity.class.getName(), ask.getComponent().getClassName());
        // The default is true, so this passes only if FORCE_SHOW is present and set to false.
        assertFalse(ask.getBooleanExtra(GdprActivity.FORCE_SHOW, true));
        Activity gdpr = open(ask);
        gdpr.findViewById(R.id.gdpr_consent).performClick();
        assertTrue(gdpr.isFinishing());

        // Resuming runs the check again; no new start means the choice was stored.
        screen.pause().resume();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        MaxAdView banner = (MaxAdView) screen.get().findViewById(R.id.advert);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("8e5128af758f8988", banner.getAdUnitId());
    }

    @Test
    public void unlockedUserGetsNoBannerAndNoConsentQuestion() {
        // 86400000 ms is one day, so the subscription runs until a day from now.
        new GlobalPreferences(app).setSubscriptionActiveTill(System.currentTimeMillis() + 86400000L);
        ActivityController<TVListView> screen = adScreen();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertEquals(View.GONE, screen.get().findViewById(R.id.advert).getVisibility());
    }

    @Test
    public void settingsOpenTheConsentScreenForAFreshChoice() throws Exception {
        PreferenceActivity settings = Robolectric.buildActivity(ProgramPreferencesActivity.class).setup().get();
        android.preference.Preference gdprItem = settings.getPreferenceScreen().findPreference("gdprSettings");
        assertTrue(gdprItem.isEnabled());
        Activity gdpr = open(gdprItem.getIntent());
        gdpr.findViewById(R.id.gdpr_npa).performClick();
        assertTrue(gdpr.isFinishing());
        // After the non-personalised choice, a newly built guide asks nothing.
        assertNull(shadowOf(adScreen().get()).getNextStartedActivity());

        app.GMSAvailable = false;
        // A new settings activity is built because the preference screen is filled at setup, after
        // the flag change.
        settings = Robolectric.buildActivity(ProgramPreferencesActivity.class).setup().get();
        assertNull(settings.getPreferenceScreen().findPreference("gdprSettings"));
    }

    @Test
    public void huaweiPathAsksItsOwnConsentOnce() throws Exception {
        app.GMSAvailable = false;
        app.HMSAvailable = true;
        ActivityController<TVListView> screen = adScreen();
        Intent ask = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(HmsGdprActivity.class.getName(), ask.getComponent().getClassName());
        // The HMS ad providers are available once the guide has asked for HMS consent.
        assertNotNull(app.GetHmsAdProviders());
        Activity gdpr = open(ask);
        gdpr.findViewById(R.id.gdpr_npa).performClick();
        assertTrue(gdpr.isFinishing());
        screen.pause().resume();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }
}
