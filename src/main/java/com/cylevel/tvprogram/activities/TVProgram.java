/*
 * Splash screen: it stays up for SPLASH_DISPLAY_LENGTH milliseconds, then opens TVProgramHome and
 * finishes itself. While it shows, the first stored sponsored entry whose time window contains the
 * current time has its image loaded from Picasso's cache into the splash image, and a tracking
 * event is sent when that load succeeds. The delayed switch is scheduled whether or not an image
 * loads.
 */
package com.cylevel.tvprogram.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.network.SponsoredInfo;
import com.cylevel.tvprogram.network.SponsoredInfos;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;

/*
 * Splash screen zobrazovaci
 */
public class TVProgram extends BaseActivity {
    /**
     * Delay before the home screen opens: 1500 ms.
     */
    private final int SPLASH_DISPLAY_LENGTH = 1500; // milliseconds

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.splash);

        App.GetInstance().StartTracking("Splash screen");

        GlobalPreferences localPref = new GlobalPreferences(this);
        final SponsoredInfos sponsored = localPref.getSponsored();

        final ImageView sponsoredImage = (ImageView) this.findViewById(R.id.splashscreenSponsored);

        Calendar now = Calendar.getInstance();
        // With no sponsored entries the timer starts at once and the loop is skipped.
        if (sponsored.items == null) {
            finishSplash();
            return;
        }
        for (final SponsoredInfo info : sponsored.items) {
            Calendar startCal = Calendar.getInstance();
            // Start and End are taken as milliseconds since the epoch.
            startCal.setTime(new Date(info.Start));
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(new Date(info.End));
            // Both comparisons are strict, so a time exactly at Start or End does not match; the
            // break keeps only the first match.
            if (now.after(startCal) && now.before(endCal)) {
                // NetworkPolicy.OFFLINE makes Picasso skip the network, so only an already cached
                // image can appear.
                Picasso.get().load(info.ImageUrl).networkPolicy(NetworkPolicy.OFFLINE)
                        .into(sponsoredImage, new Callback() {

                            @Override
                            public void onSuccess() {
                                App.GetInstance().TrackEvent("splash-screen", "sponsored", info.Name, null);
                            }

                            // A failed load is ignored and the splash continues without the
                            // sponsored image.
                            @Override
                            public void onError(final Exception e) {

                            }
                        });

                break;
            }

        }
        finishSplash();
    }

    /**
     * The Handler posts to this thread's looper; finishing after starting the home screen keeps
     * the splash out of the back stack.
     */
    private void finishSplash() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent mainIntent = new Intent(TVProgram.this, TVProgramHome.class);
                TVProgram.this.startActivity(mainIntent);
                TVProgram.this.finish();
            }
        }, SPLASH_DISPLAY_LENGTH);

    }
}
