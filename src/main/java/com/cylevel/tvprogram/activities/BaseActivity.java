package com.cylevel.tvprogram.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.TVEntryTrailer;
import com.cylevel.tvprogram.Tools;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Parent of every screen: shows the progress of the background guide download, restarts the
 * screens once it has finished, and holds the ad-consent and trailer helpers.
 */
public class BaseActivity extends Activity {
    public static final String BackgroundDataUpdateStarted = "com.cylevel.tvprogram.BackgroundDataUpdateStarted";
    public static final String BackgroundDataUpdateProgress = "com.cylevel.tvprogram.BackgroundDataUpdateProgress";
    public static final String BackgroundDataUpdateProgressValue = "progress";
    public static final String BackgroundDataUpdateFinished = "com.cylevel.tvprogram.BackgroundDataUpdateFinished";

    private ProgressDialog backgroundUpdateDialog;

    private final BroadcastReceiver backgroundUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BackgroundDataUpdateFinished.equals(intent.getAction())) {
                if (backgroundUpdateDialog != null)
                    backgroundUpdateDialog.dismiss();
                backgroundUpdateDialog = null;
                restartIfScheduled();
                return;
            }
            if (backgroundUpdateDialog == null) {
                backgroundUpdateDialog = new ProgressDialog(BaseActivity.this);
                backgroundUpdateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                backgroundUpdateDialog.setMessage(getString(R.string.CHANNELS_Update_Message));
                backgroundUpdateDialog.setCancelable(false);
                backgroundUpdateDialog.show();
            }
            backgroundUpdateDialog.setProgress(intent.getIntExtra(BackgroundDataUpdateProgressValue, 0));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(BackgroundDataUpdateStarted);
        filter.addAction(BackgroundDataUpdateProgress);
        filter.addAction(BackgroundDataUpdateFinished);
        LocalBroadcastManager.getInstance(this).registerReceiver(backgroundUpdateReceiver, filter);
        restartIfScheduled();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backgroundUpdateReceiver);
        if (backgroundUpdateDialog != null)
            backgroundUpdateDialog.dismiss();
        backgroundUpdateDialog = null;
        super.onPause();
    }

    /** After a background download the home screen starts anew, so every list shows the new data. */
    private void restartIfScheduled() {
        if (!App.ScheduleAppRestart)
            return;
        App.ScheduleAppRestart = false;
        Intent intent = new Intent(this, TVProgramHome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /** Hands the consent to the ad SDK; the consent screen closes once it is given. */
    protected void handleAppLovinConsent(boolean nonPersonalized, boolean forceShow, boolean fromConsentScreen) {
        AppLovinPrivacySettings.setHasUserConsent(!nonPersonalized, this);
        if (fromConsentScreen)
            finish();
    }

    public static boolean detectTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Interstitial ads are not used here; the screens show the banner only. */
    protected void prepareInterstitialAds(ArrayList<String> keywords) {
    }

    /** Shows the trailer's idle state in the container: its title with a play mark; a tap plays it. */
    protected void RevertPlayer(final RelativeLayout container, final TVEntryTrailer trailer) {
        container.removeAllViews();
        TextView play = new TextView(this);
        play.setText("\u25B6 " + (trailer.Tt != null ? trailer.Tt : getString(R.string.DETAIL_Trailers)));
        play.setPadding(16, 16, 16, 16);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String label = trailer.ProgrammTitle != null ? trailer.ProgrammTitle : trailer.SeriesTitle;
                App.GetInstance().TrackEvent("trailer", "play", label, null);
                if (trailer.Tl != null)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(trailer.Tl)));
            }
        });
        container.addView(play);
    }

    /** Lower case without accents, with anything but letters and digits as '_', for ad targeting. */
    String formatAdKeyword(String value) {
        if (value == null)
            return "";
        return Tools.removeAccents(value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }
}
