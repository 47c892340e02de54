/*
 * Shows whether the subscription is active and, if so, the stored date until which it runs; the up
 * button closes the screen.
 */
package com.cylevel.tvprogram.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.Util;

import java.text.DateFormat;
import java.util.Date;

public class SubscriptionActivity extends BaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_activity);

        ThemeSupport.SetBackgroundColor(this.findViewById(R.id.login_root), ThemeSupport.GetBackgroundColor());
        ThemeSupport.SetActionBar(this, getActionBar());
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
        Util.SetTitle(this,  getTitle().toString());
        
        App.GetInstance().StartTracking("Subscription");

        TextView statusText = (TextView) this.findViewById(R.id.subscription_status);
        GlobalPreferences pref = new GlobalPreferences(this);
        // The stored expiry time is used only in the active branch below.
        Long timeActiveTill = pref.getSubscriptionActiveTill();
        // DateFormat.getInstance formats date and time in the default locale's short style.
        DateFormat dateFormat = DateFormat.getInstance();

        if (App.GetInstance().HasTivikoSubscriptionActive()) {
            Date activeTill = new Date(timeActiveTill);
            // The formatted expiry date fills the placeholder in the "active" message.
            statusText.setText(String.format(getString(R.string.subscription_status_active),
                    dateFormat.format(activeTill)));
        } else {
            statusText.setText(R.string.subscription_status_inactive);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow enabled in onCreate closes the screen; other items return false so default
        // handling continues.
        case android.R.id.home:
            this.finish();
            return true;
        default:
            return false;
        }
    }

}
