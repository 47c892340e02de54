/*
 * Opens the first-start region dialog as soon as the screen is created and closes the screen once
 * the dialog reports the selected regions.
 */
package com.cylevel.tvprogram.activities;

import android.os.Bundle;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.util.Util;

import java.util.List;

public class RegionPreferenceActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.SetTitle(this, getTitle().toString());
		App.GetInstance().StartTracking("Regions setup");
		Dialogs.ShowFirstStartDialog(RegionPreferenceActivity.this, true, null, new Dialogs.RegionSelectedListener() {
			
			@Override
			public void onRegionsSelected(List<String> regionIds) {
				finish();
			}
		});
	}
}
