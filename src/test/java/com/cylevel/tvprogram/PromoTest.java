/*
 * Checks that opening the home screen against the local test servers, which StartApp starts before
 * and stops after each test, launches the promo screen with the image and target addresses served
 * by the backend. A second home launch must not start the promo again, and the splash screen must
 * then show the sponsored image. A non-empty sponsored list in GlobalPreferences is the signal
 * that the home's background fetch has ended, so every wait polls it before asserting on started
 * activities.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.cylevel.tvprogram.activities.PromoActivity;
import com.cylevel.tvprogram.activities.TVProgram;
import com.cylevel.tvprogram.activities.TVProgramHome;
import com.cylevel.tvprogram.network.SponsoredInfos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 33 and the sponsored part of job 1: the home's guide brings the promo and the splash's sponsored image. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    private final GlobalPreferences prefs = new GlobalPreferences(App.getAppContext());

    @Before
    public void before() throws Exception {
        StartApp.startServers();
    }

    @After
    public void after() {
        StartApp.stopServers();
    }

    /**
     * Reads a fresh GlobalPreferences on each poll so that it sees what the background fetch
     * wrote, and is true once at least one sponsored item is stored.
     */
    private boolean sponsoredStored() {
        return !new GlobalPreferences(App.getAppContext()).getSponsored().items.isEmpty();
    }

    @Test
    public void currentPromoOpensOnceAndSponsoredImageShowsOnNextSplash() throws Exception {
        Activity home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        StartApp.waitFor(this::sponsoredStored);
        Intent promo = shadowOf(home).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals(StartApp.backend.baseUrl() + "img/promo/soutez.png", promo.getStringExtra(PromoActivity.EXTRA_IMAGE_URL));
        assertEquals("https://promo.example/soutez", promo.getStringExtra(PromoActivity.EXTRA_TARGET_URL));

        // Clearing the stored items makes the second launch fetch again, so the wait below proves
        // that fetch has ended and a null next activity shows the promo was not started twice.
        prefs.setSponsoredInfos(new SponsoredInfos());
        home = Robolectric.buildActivity(TVProgramHome.class).setup().get();
        StartApp.waitFor(this::sponsoredStored);
        assertNull(shadowOf(home).getNextStartedActivity());

        // A new splash screen is built on each poll because the sponsored image loads
        // asynchronously and the view has no drawable until it arrives.
        StartApp.waitFor(() -> ((ImageView) Robolectric.buildActivity(TVProgram.class).setup().get()
                .findViewById(R.id.splashscreenSponsored)).getDrawable() != null);
    }
}
