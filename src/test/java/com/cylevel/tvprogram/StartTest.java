/*
 * Runs the splash activity on Robolectric's paused main looper and checks that the home screen is
 * started only after more than 1000 ms and by 1600 ms, that the splash then finishes, and that the
 * home grid is built.
 */
package com.cylevel.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.cylevel.tvprogram.activities.TVProgram;
import com.cylevel.tvprogram.activities.TVProgramHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 1: the splash opens the home screen after its delay. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensHomeAfterDelay() throws Exception {
        Activity splash = Robolectric.buildActivity(TVProgram.class).setup().get();
        // The main looper runs posted tasks only when idled, so after 1000 ms of simulated time
        // the splash's delayed start must still be pending.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        // 600 ms more (1600 ms in all) must pass the delay, so the next started activity now
        // exists.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Activity home = StartApp.follow(splash);
        assertEquals(TVProgramHome.class, home.getClass());
        assertEquals(true, splash.isFinishing());
        // the grid holds the trailing "add" tile even with no favourites yet
        assertEquals(1, ((GridView) home.findViewById(R.id.favouriteGrid)).getAdapter().getCount());
    }
}
