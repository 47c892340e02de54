/*
 * Shows the app's settings screen and reacts to changes made in it. Each onResume clears an
 * inconsistent login state, rebuilds the screen from XML and can open the theme list on request.
 * It also sets every summary and adjusts the notification, GDPR and O2 entries before it starts
 * listening for changes. onPause stops listening, so edits are only handled while the screen is
 * active. onSharedPreferenceChanged refreshes the changed summary, reschedules the update alarm
 * for schedule keys and handles the theme, tips and login keys.
 */
package com.cylevel.tvprogram.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.DataUpdateNotifications;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.util.OpenableListPreference;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.Util;

@SuppressWarnings("deprecation")
public class ProgramPreferencesActivity
        extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Intent extra key; when its int value equals PREFERENCE_THEME (2), onResume opens the theme
     * list at once.
     */
    public static String PREFERENCE_OPEN = "OPEN";
    public static int PREFERENCE_THEME = 2;
    public static int RESULT_CODE_LOGIN = 101;

    /**
     * Set while onResume rebuilds the screen so that onSharedPreferenceChanged does nothing during
     * that rebuild.
     */
    protected boolean IgnoreChanges = false;

    @Override
    public void onPause()
    {
        // Paired with the registration at the end of onResume, so change callbacks are only
        // received between resume and pause.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Util.SetTitle(this, this.getTitle().toString());
        ThemeSupport.SetActionBar(this, getActionBar());
        App.GetInstance().StartTracking("Preferences");
    }

    @Override
    protected void onResume()
    {
        IgnoreChanges = true;
        GlobalPreferences prefs = new GlobalPreferences(this);
        // When the stored logged-in flag disagrees with its verified copy, the login is treated as
        // invalid: Facebook access is cleared if a Facebook id is stored, and then the login data
        // is cleared.
        if (prefs.getLoggedIn() != prefs.getLoggedInVerified()) {
            Log.d("custom", "Checking facebook status");
            if (prefs.getLoggedFacebookId() != null) {
                Log.d("custom", "Logging out of facebook");
                LoginActivity.ClearFacebookAccess(this);
            }
            prefs.clearLogin();
        }

        // Setting the screen to null makes addPreferencesFromResource inflate a fresh screen
        // instead of adding the XML entries again to the one built on the previous resume.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preferences);
        Intent callingIntent = this.getIntent();
        if (callingIntent != null && callingIntent.hasExtra(PREFERENCE_OPEN)){
            // A missing or different value reads as the default 0, which does not equal
            // PREFERENCE_THEME, so no list is opened.
            if (callingIntent.getIntExtra(PREFERENCE_OPEN, 0) == PREFERENCE_THEME){
                OpenableListPreference themePreference = (OpenableListPreference) getPreferenceManager().findPreference("tiviko_theme");
                if (themePreference != null){
                    themePreference.show();
                }
                // The activity keeps its intent across resumes, so removing the extra makes the
                // theme list open only once rather than after every return to this screen.
                callingIntent.removeExtra(PREFERENCE_OPEN);
            }
        }
        // Summaries are filled in before the change listener is registered, so this initial pass
        // does not trigger the change handling.
        initSummary(getPreferenceScreen());

        // On API 26 and later, the notification sound entry is removed from its category and
        // disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Preference notifPref = getPreferenceScreen().findPreference("notificationSound");
            PreferenceCategory notificationCategory = (PreferenceCategory)getPreferenceScreen().findPreference("notifationCategory");
            notificationCategory.removePreference(notifPref);
            notifPref.setEnabled(false);
        }
        // GDPR settings stay enabled only while no features are unlocked, and the entry is removed
        // from the screen entirely when Google Play services are not available.
        Preference gdpr = getPreferenceScreen().findPreference("gdprSettings");
        gdpr.setEnabled(!App.GetInstance().HasUnlockedFeatures());
        if (!App.GetInstance().GMSAvailable){
            getPreferenceScreen().removePreference(gdpr);
        }


        IgnoreChanges = false;
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        GlobalPreferences prefence = new GlobalPreferences(this);
        // Without the CS region, the O2 category is removed from the screen when present.
        if (!Database.getInstance().hasRegion(DetailActivity.REGION_CS_ID))
        {
            // toto je kontrola zaciatocneho stavu
            if (getPreferenceScreen().findPreference("o2category") != null)
            {
                getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("o2category"));
            }
        }
        else
        {
            if (getPreferenceScreen().findPreference("o2category") == null)
            {
                // The region exists but the category is missing from the screen, so the activity
                // relaunches itself with the same intent and with transitions turned off, which
                // gives a freshly built screen.
                final Intent intent = getIntent();
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
                finish();
            }
        }
        super.onResume();
    }

    /**
     * The three checks are independent; a preference of none of these types, or a null one, keeps
     * its summary unchanged.
     */
    private void updatePrefSummary(Preference p)
    {
        if (p instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference)
        {
            EditTextPreference editTextPref = (EditTextPreference) p;

            // Any text preference whose title contains "password", ignoring case, shows a fixed
            // mask: for the title "Login Password" the summary becomes "******" instead of the
            // stored text.
            if (p.getTitle().toString().toLowerCase().contains("password"))
            {
                p.setSummary("******");
            }
            else
            {
                p.setSummary(editTextPref.getText());
            }
        }
        if (p instanceof MultiSelectListPreference)
        {
            MultiSelectListPreference multiSelectPref = (MultiSelectListPreference) p;
            // Selected values are joined with ", ", so the values A and B appear as "A, B" in the
            // order the set returns them.
            p.setSummary(TextUtils.join(", ", multiSelectPref.getValues()));
        }

    }

    /**
     * Walks the tree depth first, so groups are only descended into and only leaf preferences get
     * summaries.
     */
    private void initSummary(Preference p)
    {
        if (p instanceof PreferenceGroup)
        {
            PreferenceGroup group = (PreferenceGroup) p;
            for (int i = 0; i < group.getPreferenceCount(); i++)
            {
                initSummary(group.getPreference(i));
            }
        }
        else
        {
            updatePrefSummary(p);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if(!IgnoreChanges)
        {
            // findPreference returns null for keys that are not on the screen, and
            // updatePrefSummary ignores null because instanceof is false for it.
            updatePrefSummary(findPreference(key));
            // Any change to the schedule day, enabled flag, hour or wake setting cancels the
            // current alarm and prepares a new one from the updated values. Matching ignores case,
            // and this runs before the key-specific branches below.
            if (key.equalsIgnoreCase("sheduledUpdate_Day")
                 || key.equalsIgnoreCase("sheduledUpdate_Enabled")
                 || key.equalsIgnoreCase("sheduledUpdate_HourOfTheDay")
                 || key.equalsIgnoreCase("sheduledUpdate_WakeAllow")
            ) {
                DataUpdateNotifications.CancelAlarm(this);
                DataUpdateNotifications notificationService = new DataUpdateNotifications(this);
                Log.d("Tiviko", "Rescheduling auto update alarm");
                notificationService.prepareAlarm();
            }

            // The stored theme value is not applied here; the user is only told to restart the
            // app.
            if (key.equalsIgnoreCase("tiviko_theme"))
            {
                Toast.makeText(this, getString(R.string.RestartAppToShowChanges), Toast.LENGTH_LONG).show();
                return;
            }
            else if (key.equalsIgnoreCase("tiviko_notify_ontips"))
            {
                GlobalPreferences prefs = new GlobalPreferences(this);
                if (prefs.getNotifyOnTips())
                {
                    Toast.makeText(this, getString(R.string.TipsWillBePlanned), Toast.LENGTH_LONG).show();
                } else
                {
                    Toast.makeText(this, getString(R.string.TipsWontBePlanned), Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if (key.equalsIgnoreCase("tiviko_login"))
            {
                // The login key acts as a toggle driven by the app's current login flag. When the
                // user is logged in, the Tiviko id, the login, Facebook access and the
                // subscription end (set to 0) are cleared. When the user is logged out, the login
                // screen is opened instead.
                if (App.GetInstance().IsLoggedIn)
                {
                    GlobalPreferences prefs = new GlobalPreferences(this);
                    prefs.setTivikoId(null);
                    prefs.clearLogin();
                    LoginActivity.ClearFacebookAccess(this.getApplicationContext());
                    prefs.setSubscriptionActiveTill(0L);
                    App.GetInstance().IsLoggedIn = false;
                } else
                {
                    Intent intent = new Intent(this, LoginActivity.class);
                    this.startActivity(intent);
                }
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the action bar home button is handled and it closes the screen; every other item
        // returns false without calling the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
                // app icon in action bar clicked; close the screen.
                finish();
                return true;
            default:
                return false;
        }
    }

}
