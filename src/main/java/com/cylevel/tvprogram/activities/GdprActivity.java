/*
 * Consent screen for personalized ads. Each of its two buttons records the choice in the AppLovin
 * privacy settings and in the stored AdMob consent, then calls handleAppLovinConsent with the
 * non-personalized flag and forceShow. A link loads the ad provider list from the consent library
 * on a background task and replaces itself with one hyperlink per provider. forceShow comes from
 * the launching intent; BaseAdActivity sends false when it opens this screen because the consent
 * status is unknown.
 */
package com.cylevel.tvprogram.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.List;

public class GdprActivity extends BaseActivity  {

    /**
     * Intent extra key holding a boolean that is passed to handleAppLovinConsent.
     */
    public static String FORCE_SHOW = "FORCE_SHOW";

    ProgressBar progress = null;
    TextView btnListOfProviders = null;
    /**
     * Stays true unless the intent carries FORCE_SHOW.
     */
    boolean forceShow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra(FORCE_SHOW)) {
            forceShow = intent.getBooleanExtra(FORCE_SHOW, true);
        }

        // Must come before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gdpr);

        // Stretches the window to the full screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        App.GetInstance().StartTracking("GDPR Choice dialog");
        Util.SetTitle(this, getTitle().toString());

        String titleFont = ThemeSupport.GetDetailTitleFont();
        ThemeSupport.GetDetailSubTitleFont();

        findViewById(R.id.gdpr_layout).setBackgroundColor(ThemeSupport.GetBackgroundColor());
        ScrollView scroll = (ScrollView) findViewById(R.id.gdpr_scroll);
        scroll.setBackgroundColor(ThemeSupport.GetBackgroundColor());

        progress = (ProgressBar) findViewById(R.id.gdpr_progress);
        Button btnConsent = (Button) findViewById(R.id.gdpr_consent);
        Button btnNPA = (Button) findViewById(R.id.gdpr_npa);
        btnListOfProviders = (TextView) findViewById(R.id.gdpr_providers);

        TextView txtCaption = (TextView) findViewById(R.id.gdpr_caption);
        TextView txtSubCaption = (TextView) findViewById(R.id.gdpr_subcaption);
        // The description is HTML, and LinkMovementMethod makes its links clickable.
        txtSubCaption.setText(Html.fromHtml(getString(R.string.GDPR_Description)));
        txtSubCaption.setMovementMethod(LinkMovementMethod.getInstance());

        if (titleFont != null) {
            txtCaption.setTypeface(TypefaceSpan.CreateTypeface(this, titleFont));
        }

        btnListOfProviders.setText(Html.fromHtml("<u>" + getString(R.string.GDPR_ShowProviders) + "</u>"));

        btnConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consent given: AppLovin consent is set to true, AdMob is stored as PERSONALIZED,
                // and false is passed as the non-personalized flag.
                AppLovinPrivacySettings.setHasUserConsent(true, GdprActivity.this);
                App.StoreAdmobConsent(ConsentStatus.PERSONALIZED);
                handleAppLovinConsent(false, forceShow, true);
            }
        });

        btnNPA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consent refused: AppLovin consent is set to false, AdMob is stored as
                // NON_PERSONALIZED, and ads are requested as non-personalized.
                AppLovinPrivacySettings.setHasUserConsent(false, GdprActivity.this);
                App.StoreAdmobConsent(ConsentStatus.NON_PERSONALIZED);
                handleAppLovinConsent(true, forceShow, true);
            }
        });

        btnListOfProviders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the provider list off the UI thread.
                new ShowProvidersTask().execute(0);
            }
        });
    }

    private class ShowProvidersTask extends AsyncTask<Integer, Integer, List<AdProvider>>
    {
        @Override
        protected List<AdProvider> doInBackground(Integer... params) {
            // Runs on a background thread. The list may come back null.
            return ConsentInformation.getInstance(GdprActivity.this).getAdProviders();
        }

        @Override
        protected void onPreExecute() {
            // The link is hidden while loading, so it cannot be tapped again and start a second
            // task.
            progress.setVisibility(View.VISIBLE);
            btnListOfProviders.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<AdProvider> result) {
            progress.setVisibility(View.GONE);
            // With a null result the link shows again, so the user can retry.
            if (result != null) {
                StringBuffer buffer = new StringBuffer();
                for (AdProvider provider : result)
                {
                    // Each provider becomes an anchor to its privacy-policy URL, followed by a
                    // line break.
                    buffer.append("<a href='" + provider.getPrivacyPolicyUrlString() + "'>" + provider.getName() + "</a><br />");
                }
                btnListOfProviders.setText(Html.fromHtml(buffer.toString()));
                btnListOfProviders.setVisibility(View.VISIBLE);
                // The click listener is removed so taps reach the provider links instead of
                // starting a new fetch.
                btnListOfProviders.setOnClickListener(null);
                btnListOfProviders.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
                btnListOfProviders.setVisibility(View.VISIBLE);
        }
    }
}
