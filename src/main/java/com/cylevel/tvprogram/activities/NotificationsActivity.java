/*
 * Lists the programme notifications stored in the database, grouped into day sections and filtered
 * by the text typed in the action-bar search view. showData rebuilds the whole list each time it
 * runs: on creation, after one or all notifications are removed, and on every query change,
 * reading the shared searchQuery field. Each row can delete its notification or open that
 * channel's programme list on the matching day. The options menu also clears all notifications or
 * changes the notification time offset through a number-picker dialog, and a ringtone picker
 * result is saved as the notification sound.
 */
package com.cylevel.tvprogram.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.NumberPicker;
import com.cylevel.tvprogram.ProgrammeNotifications;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.adapters.NotificationsAdapter;
import com.cylevel.tvprogram.adapters.SeparatedListAdapter;
import com.cylevel.tvprogram.listeners.NotificationClickedListener;
import com.cylevel.tvprogram.tvdatahandling.TimeRangeEntrySeparator;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationsActivity extends BaseActivity implements SearchView.OnQueryTextListener {
	private Database db;
	private ListView listview;
	private ProgrammeNotifications programmeNotifications;
	/**
	 * MENU_DELETE_ALL and MENU_CHANGE_OFFSET are matched in onOptionsItemSelected, and
	 * ACTIVITY_RINGTONE is matched as a request code in onActivityResult.
	 */
	private final int MENU_DELETE_ALL = 0;
	private final int MENU_CHANGE_OFFSET = 1;
	private final int MENU_CHANGE_SOUND = 2;
	private final int ACTIVITY_RINGTONE = 3;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_activity);
		ThemeSupport.SetBackgroundColor(this.findViewById(R.id.rootView), ThemeSupport.GetBackgroundColor());
		ThemeSupport.SetActionBar(this, getActionBar());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		App.GetInstance().StartTracking("Notifications");
		Util.SetTitle(this, getTitle().toString());

		listview = (ListView) findViewById(R.id.notification_listview);
		listview.setDividerHeight(1);
		listview.setDivider(getResources().getDrawable(R.drawable.divider_bg));
		listview.setItemsCanFocus(true);
		// This one instance is shared by the row delete listener, the delete-all menu item and the
		// ringtone result handler.
		programmeNotifications = new ProgrammeNotifications(getApplicationContext());
		// It must be set before showData runs, because every NotificationsAdapter built there is
		// given mContext.
		mContext = this;
		showData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_RINGTONE) {
			// A null result intent carries no picked URI, so the stored sound is left unchanged.
			if (data != null) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				programmeNotifications.setNotificationSound(uri);
			}
		}
	}

	NotificationClickedListener notificationDeleteClicked = new NotificationClickedListener() {
		@Override
		public void onNotificationClickedListener(View v, TVEntry entry) {
			// Removing alone does not update the list; showData builds a new adapter, so the
			// deleted row disappears and a section left empty is dropped.
			programmeNotifications.removeNotification(entry);
			showData();
		}
	};

	NotificationClickedListener notificationSelectedListener = new NotificationClickedListener() {
		@Override
		public void onNotificationClickedListener(View v, TVEntry entry) {
			// Rows are focusable because of setItemsCanFocus, so the clicked view drops its focus
			// before the next screen opens.
			v.clearFocus();
			Calendar now = Calendar.getInstance();
			Calendar entryTime = Calendar.getInstance();
			entryTime.setTime(entry.getStartDate());

			Intent programmeActivity = new Intent(NotificationsActivity.this, TVListView.class);
			programmeActivity.putExtra("idkanalu", entry.getKanalId());
			// The day offset is the difference in day-of-year plus whole years, each counted at
			// the current year's length. For example, today is day 100 and an entry on day 102 of
			// the same year gives 2. For a non-leap current year, 31 December (day 365) and an
			// entry on 1 January next year give 1 - 365 + 365 = 1. Past entries give negative
			// offsets.
			programmeActivity.putExtra("intent_current_day", entryTime.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR)
					+ (entryTime.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * now.getActualMaximum(Calendar.DAY_OF_YEAR));

			startActivity(programmeActivity);
		}
	};
	AdapterView.OnItemClickListener listviewClicked = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		};
	};

	/**
	 * Fetches every notification entry, sets a fresh SeparatedListAdapter on the list, then fills
	 * it one range at a time. If the fetch returns null, the old list stays. Any exception is only
	 * logged, leaving whatever sections were already added.
	 */
	private void showData() {
		try {
			if (db == null) {
				db = Database.getInstance();
			}
			ArrayList<TVEntry> searchEntries = db.getNotificationEntries(null);
			if (searchEntries != null) {
				SeparatedListAdapter adapter = new SeparatedListAdapter(this);
				listview.setAdapter(adapter);

				// The empty-info panel follows the unfiltered entry count. A query that matches
				// nothing therefore shows a blank list, not the panel.
				if (searchEntries.size() == 0) {
					EmptyDialog(true);
				}
				else {
					EmptyDialog(false);
					// The order of this array is the order in which the sections appear on screen.
					final int[] ids = new int[] { TimeRangeEntrySeparator.RANGE_BEFORETODAY, TimeRangeEntrySeparator.RANGE_TODAY,
							TimeRangeEntrySeparator.RANGE_TOMORROW, TimeRangeEntrySeparator.RANGE_DAYAFTERTOMORROW,
							TimeRangeEntrySeparator.RANGE_LATER };

					for (final int i : ids) {
						NotificationsAdapter na = new NotificationsAdapter(mContext, 0, TimeRangeEntrySeparator.FilterEntries(searchEntries, i,
								searchQuery));
						na.setOnDeleteClickedListener(notificationDeleteClicked);
						na.setOnNotificationSeletectedListener(notificationSelectedListener);
						// Ranges with no matching entries get no header at all.
						if (na.getCount() > 0)
							adapter.addSection(getString(TimeRangeEntrySeparator.getTextForRange(i)), na);
					}
				}
			}
		}
		catch (Exception e) {
			Log.e("Tiviko", "Chyba pri notifications activity", e);
		}
	}

	/**
	 * GONE, unlike INVISIBLE, also frees the panel's space in the layout.
	 */
	public void EmptyDialog(boolean show) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.notifications_empty_info);
		if (show)
			ll.setVisibility(View.VISIBLE);
		else
			ll.setVisibility(View.GONE);
	}

	/**
	 * Stays null until the first text change and is passed unchanged to FilterEntries for every
	 * range.
	 */
	public String searchQuery = null;

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves the submit action to the SearchView's default handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every keystroke rebuilds the whole list with the new filter.
		searchQuery = newText;
		showData();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.notifications, menu);
		// The delete-all item is added in code with id MENU_DELETE_ALL, next to the items inflated
		// from the menu resource.
		menu.add(0, MENU_DELETE_ALL, 0, R.string.NOTIFICATIONS_CancelAll).setIcon(android.R.drawable.ic_menu_delete);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(this);

		try {
			// The search field's view is looked up by its platform resource name so the theme font
			// can be applied. Any failure is swallowed and leaves the default typeface.
			int searchTextViewId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			TextView searchTextView = (TextView) searchView.findViewById(searchTextViewId);
			String font = ThemeSupport.GetFont();
			if (font != null)
				searchTextView.setTypeface(TypefaceSpan.CreateTypeface(this, font));
		}
		catch (Exception e) {
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CHANGE_OFFSET:
			DisplayOffsetPicker();
			return true;
		case MENU_DELETE_ALL:
			if (programmeNotifications != null) {
				programmeNotifications.removeAllNotifications();
				showData();
			}
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

	public void buttonClickHander(View v) {

	}

	/**
	 * Uses its own ProgrammeNotifications instance and opens the picker at the current offset. The
	 * new value is written only when OK is pressed; Cancel just closes the dialog.
	 */
	private void DisplayOffsetPicker() {
		final ProgrammeNotifications pn = new ProgrammeNotifications(getApplicationContext());
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.offset_dialog, null);

		final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.offset_picker);
		numberPicker.setCurrent(pn.getNotificationTimeOffset());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		builder.setTitle("Nastaviť časový odstup");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				pn.setNotificationTimeOffset(numberPicker.getCurrent());
				dialog.cancel();
				Toast.makeText(getApplicationContext(), "Zmena uložená", Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton("Zrušiť", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
}
