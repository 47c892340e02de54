/*
 * Base activity that shows a banner ad, and that schedules programme notifications and watchlist
 * entries once the needed permissions are in place. On every resume, showAdsIfNecessary picks the
 * GMS or the HMS path. The GMS path initializes the AppLovin SDK, asks the Google consent library
 * for the consent status, and, only when that status is known, loads a banner into the view with
 * id advert. Notification scheduling is a chain: arrangeNotifications stores the pending entry and
 * watchlist item, then the exact-alarm permission is checked, then the notification permission,
 * and arrangeNotificationsDone finally acts on whichever pending object is non-null. Subclasses
 * override the empty hooks to react to changes or to provide the HMS path.
 */
package com.cylevel.tvprogram.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.ProgrammeNotifications;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.WatchListItem;
import com.cylevel.tvprogram.util.Util;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.inter.Consent;
import com.huawei.hms.ads.consent.inter.ConsentUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the banner's listener in showAppLovinAds, so ad events, including load
 * failures, arrive in the callbacks at the end of this class.
 */
public class BaseAdActivity extends BaseActivity implements MaxAdViewAdListener {

    /**
     * Built from the application context when the field is initialized, so it does not depend on
     * this activity's lifecycle.
     */
    GlobalPreferences prefs = new GlobalPreferences(App.getAppContext());

    private ConsentForm admobConsentForm = null;
    MaxAdView mAdView = null;
    /**
     * Keywords of the last ad request. onResume requests again with them, so targeting carries
     * over across pause and resume. The value is null until storeKeywords or showAppLovinAds sets
     * it.
     */
    ArrayList<String> lastAdKeywords = null;

    /**
     * Not assigned here. arrangeNotifications, scheduleEntryNotification and the exact-alarm
     * branch of onActivityResult all dereference it, so a subclass must set it before any of them
     * runs.
     */
    protected ProgrammeNotifications nm;
    /**
     * Request codes that tell the exact-alarm settings screen (answered in onActivityResult) apart
     * from the two permission requests (answered in onRequestPermissionsResult), so they must stay
     * distinct from each other.
     */
    protected int exactAlarmRequestCode = 303;
    protected int notificationRequestCode = 301;
    protected int watchlistRequestCode = 302;
    /**
     * Pending targets saved by arrangeNotifications and read by arrangeNotificationsDone after the
     * asynchronous permission steps; nothing in this class clears them.
     */
    protected TVEntry entryToSchedule = null;
    protected WatchListItem watchlistToSchedule = null;

    private boolean hmsAdLoading = false;

    /**
     * Subclasses whose banner sits at the top return true, which makes showAppLovinAds choose the
     * top-position ad unit.
     */
    protected boolean isBannerOnTop()
    {
        return false;
    }

    protected void checkHuaweiConsentStatus()
    {
        Consent.getInstance(this).requestConsentUpdate(new ConsentUpdateListener() {
            @Override
            public void onSuccess(com.huawei.hms.ads.consent.constant.ConsentStatus status, boolean isNeedConsent, List<AdProvider> adProviders) {
                App.GetInstance().hmsAdProviders = adProviders;
                if (status == com.huawei.hms.ads.consent.constant.ConsentStatus.UNKNOWN)
                    startActivity(new Intent(BaseAdActivity.this, HmsGdprActivity.class));
            }

            @Override
            public void onFail(String errorDescription) {
            }
        });
    }

    /**
     * HMS counterpart of showAdsIfNecessaryGMS: it asks for the HMS consent while that is unknown;
     * no HMS banner is loaded.
     */
    protected void showAdsIfNecessaryHMS(ArrayList<String> keywords, boolean forceReload)
    {
        checkHuaweiConsentStatus();
    }

    protected void storeKeywords(ArrayList<String> keywords)
    {
        lastAdKeywords = keywords;
    }

    /**
     * The form onResume uses, with the stored keywords and no forced reload.
     */
    protected void showAdsIfNecessary(ArrayList<String> keywords) {
        showAdsIfNecessary(keywords, false);
    }

    protected void onNotificationChanged(TVEntry entry)
    {

    }

    protected void onWatchlistChanged()
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes are handled the same way: a grant runs the pending work, while a
        // denial or a cancelled request with empty arrays shows the error toast.
        if (requestCode == notificationRequestCode)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                arrangeNotificationsDone();
            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.TVGUIDE_NotificationError, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == watchlistRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                arrangeNotificationsDone();
            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.TVGUIDE_NotificationError, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs each pending action that is set; both run when arrangeNotifications received an entry
     * and a watchlist item.
     */
    protected void arrangeNotificationsDone()
    {
        if (entryToSchedule != null)
            scheduleEntryNotification(entryToSchedule);

        if (watchlistToSchedule != null)
            addToWatchlist(watchlistToSchedule);
    }

    protected void arrangeNotificationsStep1()
    {
        // Only ask for these permissions on runtime when running Android 13 or higher
        if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        {
            arrangeNotificationsDone();
            return;
        }

        // Below API 33 no runtime request is made and scheduling goes ahead directly. On newer
        // versions the answer arrives in onRequestPermissionsResult under notificationRequestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, notificationRequestCode);
        }
        else
            arrangeNotificationsDone();

    }

    /**
     * Entry point of the scheduling chain: exact alarms first, through the system settings screen,
     * and then notification permission in arrangeNotificationsStep1.
     */
    protected void arrangeNotifications(TVEntry entry, WatchListItem listItem)
    {
        // Stored before any check because the permission steps finish in later callbacks, which
        // read these fields rather than receiving the arguments.
        watchlistToSchedule = listItem;
        entryToSchedule = entry;

        Intent intent = null;
        if (!nm.canScheduleExactAlarms())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            }
            intent.setData(Uri.parse("package:com.cylevel.tvprogram"));
            // The answer comes back in onActivityResult, which asks canScheduleExactAlarms again
            // instead of relying on the result code.
            startActivityForResult(intent, exactAlarmRequestCode);
        }
        else
        {
            arrangeNotificationsStep1();
        }
    }

    /**
     * Persists the item, has App plan the item's watchlist notifications, and then calls the
     * subclass hook before showing the confirmation toast.
     */
    protected void addToWatchlist(WatchListItem item)
    {
        prefs.addWatchListItem(item);
        App.GetInstance().PlanWatchListForItem(item);

        onWatchlistChanged();
        Toast.makeText(this, getString(R.string.WATCHLIST_Added), Toast.LENGTH_SHORT).show();
    }

    protected void scheduleEntryNotification(TVEntry entry)
    {
        if (entry == null)
        {
            return;
        }

        // The boolean from insertNotification decides between the success toast, formatted with
        // the notification offset and the programme title, and the error toast. The hook runs only
        // on success.
        if (nm.insertNotification(entry))
        {
            onNotificationChanged(entry);

            Toast.makeText(getApplicationContext(), getString(R.string.TVGUIDE_NotificationAdded, nm.getNotificationTimeOffset(), entry.getTitle()), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.TVGUIDE_NotificationError, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == exactAlarmRequestCode)
        {
            // The settings screen's resultCode is ignored; the permission state is queried again
            // and decides whether the chain goes on.
            if (nm.canScheduleExactAlarms())
            {
                arrangeNotificationsStep1();
            }
            else
            {
                Toast.makeText(this,  R.string.notificationChannel_requirements, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Runs after the SDK has initialized. Only a log line is written when the consent update
     * fails, so no banner is requested in that case.
     */
    protected void handleAdmobConsent(final ArrayList<String> keywords) {
        String[] publisherIds = {getString(R.string.admob_publisher_id)};

        ConsentInformation.getInstance(this).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("custom", "Google Consent updated: " + consentStatus.name());
                // With no consent decision recorded, the user is sent to the GDPR screen and no ad
                // is loaded now. Returning from that screen resumes this activity, and onResume
                // starts the ad path again.
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    Intent intent = new Intent(BaseAdActivity.this, GdprActivity.class);
                    intent.putExtra(GdprActivity.FORCE_SHOW, false);
                    BaseAdActivity.this.startActivity(intent);
                    return;
                }
                // Any known status loads the banner and then passes on whether ads must be
                // non-personalized, which is true only for NON_PERSONALIZED.
                showAppLovinAds(keywords);

                handleAppLovinConsent(consentStatus == ConsentStatus.NON_PERSONALIZED, false, false);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.d("custom", "Google Consent failed.");
            }
        });

    }

    /**
     * Users with unlocked features get the banner hidden and no SDK work. Otherwise the SDK is
     * initialized on each call, and the consent check continues from the initialization callback.
     */
    protected void showAdsIfNecessaryGMS(final ArrayList<String> keywords, boolean forceReload) {
        final MaxAdView view = (MaxAdView) findViewById(R.id.advert);
        if (App.GetInstance().HasUnlockedFeatures()) {
            view.setVisibility(View.GONE);
            return;
        }

        AppLovinSdkInitializationConfiguration initializationConfiguration = AppLovinSdkInitializationConfiguration.builder("qS1txidtTv6C-tOmfH9w5o68iUv0xNHTGfW2ZF6DPyd-okbTa8xyZ_zyqeOX6hGeV6QkzN5WLD45nqn95cH0ar", this)
                .setMediationProvider( AppLovinMediationProvider.MAX )
                .build();
        AppLovinSdk.getInstance(this).initialize(initializationConfiguration, new AppLovinSdk.SdkInitializationListener() {

            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                Log.d("custom", "AppLovin SDK initialized.");
                handleAdmobConsent(keywords);
            }

        });

    }

    /**
     * The ad unit is chosen from two flags, tablet or phone and banner on top or at the bottom,
     * which gives four possible units.
     */
    void showAppLovinAds(final ArrayList<String> keywords)
    {
        lastAdKeywords = keywords;

        MaxAdView originalAdView = (MaxAdView) findViewById(R.id.advert);

        String adUnitId;
        if (BaseAdActivity.detectTablet(this))
        {
            if (isBannerOnTop())
                adUnitId = "6e21832dbcc0688b";
            else
                adUnitId = "bf2ad362344721e6";
        }
        else
        {
            if (isBannerOnTop())
                adUnitId = "3655921b4c638f3e";
            else
                adUnitId = "8e5128af758f8988";
        }

        // The layout's banner is replaced when it was created for another ad unit
        if (!adUnitId.equals(originalAdView.getAdUnitId()))
        {
            // The new view takes over the old view's id and its index among the parent's children,
            // so the layout order and later findViewById calls still find the banner in the same
            // place. If the old view has no parent, nothing is loaded.
            mAdView = new MaxAdView(adUnitId, BaseAdActivity.this);
            mAdView.setId(R.id.advert);
            ViewGroup vg = getParent(originalAdView);
            if (vg != null) {
                int index = vg.indexOfChild(originalAdView);

                removeView(originalAdView);

                vg.addView(mAdView, index);
            } else {
                return;
            }
        }
        else
        {
            mAdView = originalAdView;
        }

        // Banner height in pixels is 90dp on tablets and 50dp otherwise, rounded by adding 0.5
        // before truncation. For example, a density of 2.75 gives 50 * 2.75 + 0.5 = 138.0, so the
        // banner is 138 px high.
        final float scale = getResources().getDisplayMetrics().density;
        int size = BaseAdActivity.detectTablet(this) ? 90 : 50;
        int height = (int) (size * scale + 0.5);
        mAdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        // A null list becomes a new empty list so the language tag can still be added. A non-null
        // list is copied, so the caller's own list is not appended to on every request.
        final ArrayList<String> requestKeywords;
        if (keywords == null)
            requestKeywords = new ArrayList<>();
        else
            requestKeywords = new ArrayList<>(keywords);

        // For example, with a German default locale the added keyword is t_lang:de.
        requestKeywords.add("t_lang:" + Locale.getDefault().getLanguage());

        // The keywords go to the SDK under custom_targeting, as a map with the single key
        // keywords.
        final Map<String, Object> targetParams = new HashMap<>();
        targetParams.put("keywords", requestKeywords);
        mAdView.setLocalExtraParameter( "custom_targeting", targetParams );

        mAdView.setListener(this);
        Log.d("custom", "AppLovin ad requested.");
        mAdView.loadAd();
    }

    /**
     * Casts the parent to ViewGroup; returns null when the view is not attached to a parent.
     */
    public static ViewGroup getParent(View view) {
        return (ViewGroup) view.getParent();
    }

    public static void removeView(View view) {
        ViewGroup parent = getParent(view);
        if(parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * GMS takes precedence when both are available. With neither available, no ad is requested at
     * all.
     */
    protected void showAdsIfNecessary(final ArrayList<String> keywords, boolean forceReload) {
        if (App.GetInstance().GMSAvailable)
            showAdsIfNecessaryGMS(keywords, forceReload);
        else if (App.GetInstance().HMSAvailable)
            showAdsIfNecessaryHMS(keywords, forceReload);

    }

    @Override
    protected void onDestroy() {
        // Only the banner most recently assigned in showAppLovinAds is destroyed.
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        if (mAdView != null)
            mAdView.setVisibility(View.VISIBLE);
        Log.d("custom", "AppLovin ad loaded.");
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        if (mAdView != null)
            mAdView.setVisibility(View.GONE);

        Util.Logd("custom", "AppLovin ad load failed");
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        Log.d("custom", "AppLovin ad display failed.");
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        Log.d("custom", "AppLovin ad clicked.");
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
        Log.d("custom", "AppLovin ad expanded.");
    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {
        Log.d("custom", "AppLovin ad expanded.");
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        Log.d("custom", "AppLovin ad displayed.");
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        Log.d("custom", "AppLovin ad hidden.");
    }

    @Override
    protected void onResume() {
        super.onResume();

        showAdsIfNecessary(lastAdKeywords);
    }
}
