/*
 * Shows a full-screen consent dialog for Huawei ads, where the user picks personalized or
 * non-personalized ads. Each choice sets the status on the HMS Consent singleton, stores a
 * matching flag through App (0 for personalized, 1 for non-personalized), and closes the activity.
 * The provider list is read once from App in onCreate and is turned into links only when the user
 * taps the providers label.
 */
package com.cylevel.tvprogram.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;
import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;
import com.huawei.hms.ads.consent.inter.Consent;

import java.util.List;

public class HmsGdprActivity extends BaseActivity {

    /**
     * Read once in onCreate; when null, tapping the providers label shows an empty list.
     */
    List<AdProvider> adProviders;
    ProgressBar progress = null;
    TextView btnListOfProviders = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get calling intent
        getIntent();
        adProviders = App.GetInstance().GetHmsAdProviders();

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gdpr);

        // Forces the window to full width and height, whatever size the theme would give it.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        App.GetInstance().StartTracking("GDPR Choice dialog");

        Util.SetTitle(this, getTitle().toString());

        String fontDetailTitle = ThemeSupport.GetDetailTitleFont();
        ThemeSupport.GetDetailSubTitleFont();

        findViewById(R.id.gdpr_layout).setBackgroundColor(ThemeSupport.GetBackgroundColor());
        findViewById(R.id.gdpr_scroll).setBackgroundColor(ThemeSupport.GetBackgroundColor());

        progress = (ProgressBar) findViewById(R.id.gdpr_progress);
        Button btnConsent = (Button) findViewById(R.id.gdpr_consent);
        Button btnNPA = (Button) findViewById(R.id.gdpr_npa);
        btnListOfProviders = (TextView) findViewById(R.id.gdpr_providers);

        TextView label = (TextView) findViewById(R.id.gdpr_caption);
        TextView description = (TextView) findViewById(R.id.gdpr_subcaption);
        // The description text is HTML; the movement method set next is what makes its links
        // tappable.
        description.setText(Html.fromHtml(getString(R.string.GDPR_Description)));
        description.setMovementMethod(LinkMovementMethod.getInstance());

        if(fontDetailTitle != null) {
            label.setTypeface(TypefaceSpan.CreateTypeface(this, fontDetailTitle));
        }

        // Underlined so the label reads as a link until it is tapped.
        btnListOfProviders.setText(Html.fromHtml("<u>"+getString(R.string.GDPR_ShowProviders)+"</u>"));

        btnConsent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Consent.getInstance(App.getAppContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                // 0 records the personalized choice; the NPA button stores 1 instead.
                App.GetInstance().StoreHmsPersonalizedStatus(0);
                finish();
            }
        });

        btnNPA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Consent.getInstance(App.getAppContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                App.GetInstance().StoreHmsPersonalizedStatus(1);
                finish();
            }
        });

        btnListOfProviders.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Builds one anchor per provider, linking its name to its privacy policy URL, so
                // two providers give two lines split by <br />.
                StringBuffer sb = new StringBuffer();
                if(adProviders != null) {
                    for(AdProvider provider:adProviders) {
                        sb.append("<a href='" + provider.getPrivacyPolicyUrl() + "'>" + provider.getName() + "</a><br />");
                    }
                }

                btnListOfProviders.setText(Html.fromHtml(sb.toString()));
                btnListOfProviders.setVisibility(View.VISIBLE);
                // Drops this listener so later taps reach the links through the movement method
                // instead of rebuilding the list.
                btnListOfProviders.setOnClickListener(null);
                btnListOfProviders.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }
}
