/*
 * Shows a grid of what is running now on the user's favourite channels. The favourites are loaded
 * once in onCreate. On each onResume a ProgramDownloader fetches their programmes and a progress
 * bar is shown while it reports progress. When the download finishes, the grid is built from
 * database.assembleRunningProgrammes, and a handler timer redraws it every 30 seconds until
 * onPause removes the callback. The loading flag stops the warning image and the refresh menu item
 * from starting a second download while one runs. Tapping a cell opens that channel's programme
 * list at the start time of its first listed show.
 */
package com.cylevel.tvprogram.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.NowViewInfo;
import com.cylevel.tvprogram.ProgramDownloader;
import com.cylevel.tvprogram.ProgrammeNotifications;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.adapters.NowNextAdapter;
import com.cylevel.tvprogram.listeners.DownloadFinishedListener;
import com.cylevel.tvprogram.listeners.DownloadProgressListener;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NowViewActivity extends BaseAdActivity {
	/**
	 * This id is added to the menu in code and matched in onOptionsItemSelected.
	 */
	private static final int MENU_FORCE_REFRESH = 0;

	private Date ted;
	private ArrayList<Channel> currentChannels = new ArrayList<Channel>();
	/**
	 * Set to true when a download starts and back to false in its finished callback. Forced
	 * refreshes check it first.
	 */
	private boolean loading = false;
	private GridView lv;
	private ProgressBar progressHorizontal;
	private RelativeLayout progressLayout;
	private ProgrammeNotifications notifications;
	private Database database;
	private NowNextAdapter nowNextAdapter = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.now_activity);
		ThemeSupport.SetBackgroundColor(this.findViewById(R.id.rootView), ThemeSupport.GetBackgroundColor());
		ThemeSupport.SetActionBar(this, getActionBar());
		getActionBar().setIcon(R.drawable.tiviko_actionbar);
		Util.SetTitle(this, getString(R.string.RightNow));
		
		progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		lv = (GridView) findViewById(R.id.list);
		progressHorizontal = (ProgressBar) findViewById(R.id.progressHorizontalBar);

		// If this fails, the error text is shown and onCreate returns before notifications, the
		// click listeners and ted are set up.
		try {
			database = Database.getInstance();
			currentChannels = database.getFavouriteChannels();
		} catch (Exception e) {
			Log.e("Tiviko", "Database access failed", e);
			DisplayErrorFetchingData(false);
			return;
		}
		App.GetInstance().StartTracking("Regular list view - Right Now");

		notifications = new ProgrammeNotifications(this.getApplicationContext());

		
		lv.setOnItemClickListener(listItemClickListener);

		ImageView warningImage = (ImageView) findViewById(R.id.warningImage);
		// The warning image doubles as a retry button: tapping it starts a forced download unless
		// one is already running.
		warningImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loading)
					retrieveProgrammes(currentChannels, true);
			}
		});

		// Holds the moment onCreate completed.
		ted = Calendar.getInstance().getTime();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list, menu);
		
		menu.add(0, MENU_FORCE_REFRESH, 0, R.string.TVGUIDE_RefreshData).setIcon(android.R.drawable.ic_menu_rotate);
		return true;
	}
	
	/**
	 * Builds an alert that cannot be dismissed by back or an outside tap. Its OK button closes the
	 * activity.
	 */
	private void ShowErrorShortcutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.TVGUIDE_ErrorLoading))
				.setCancelable(false)
				.setTitle(getString(R.string.SYSTEM_Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NowViewActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onPause() {
		// Callbacks are removed before anything else so the timer cannot fire while paused; when
		// the channel list is null the activity finishes and still pauses normally.
		timerHandler.removeCallbacks(timerRunnable);
		// If the favourites lookup left the list null, the activity finishes instead of waiting to
		// be resumed.
		if (currentChannels == null) {
			finish();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume starts a non-forced download. Only the warning image and the refresh menu
		// item force one.
		retrieveProgrammes(currentChannels, false);
	}

	private void retrieveProgrammes(final ArrayList<Channel> dataForChannel, boolean force) {
		loading = true;
		ProgramDownloader downloader = new ProgramDownloader(database);

		downloader.setFinishedListener(new DownloadFinishedListener() {
			@Override
			public void onFinished(boolean allFailed) {
				if (dataForChannel.containsAll(dataForChannel)) {

					// The error view is shown only when every download failed and there was
					// exactly one channel. With two or more channels, even if all fail, the grid
					// is still drawn from whatever the database holds.
					if (allFailed && dataForChannel.size() == 1)
						DisplayErrorFetchingData(false);
					else {
						DisplayProgram();
						// Posting with no delay starts the timer chain: timerRunnable redraws
						// straight away and then reschedules itself.
						timerHandler.postDelayed(timerRunnable, 0);
					}
					loading = false;
				}
			}
		});
		downloader.setProgressListener(new DownloadProgressListener() {
			@Override
			public void onProgress(int done, int total) {
				if (progressLayout.getVisibility() != View.VISIBLE)
					progressLayout.setVisibility(View.VISIBLE);

				// The horizontal bar appears only for downloads covering more than one channel. It
				// advances by one per callback rather than using done. For example, total 5 sets
				// the maximum to 5, and five callbacks fill the bar; DisplayProgram resets it to
				// 0.
				if (total > 1) {
					progressHorizontal.setVisibility(View.VISIBLE);
					progressHorizontal.setMax(total);
					progressHorizontal.setProgress(progressHorizontal.getProgress() + 1);
				}
			}
		});
		downloader.retrieveProgrammes(dataForChannel, 0, force);
	}

	Handler timerHandler = new Handler();
	/**
	 * Redraws the grid and posts itself again 30 seconds later. It stops only when onPause removes
	 * it.
	 */
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			DisplayProgram();
			timerHandler.postDelayed(this, 30 * 1000);
		}
	};

	/**
	 * Rebuilds the adapter from the currently running programmes and keeps the grid's scroll
	 * position.
	 */
	private void DisplayProgram() {
		ImageView warningImage = (ImageView) findViewById(R.id.warningImage);
		TextView warningText = (TextView) findViewById(R.id.warningText);

		float scale = getResources().getDisplayMetrics().density;
		// For example, spacing 4 at density 2 gives pos 8. If the first visible child's top is
		// -20, top becomes 8 - (-20) = 28, and after setSelection(first) the grid is scrolled down
		// by 28. An empty grid scrolls by pos.
		int pos = (int) (lv.getVerticalSpacing() * scale);

		int first = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);

		int top = (v == null) ? pos : pos - v.getTop();

		ArrayList<NowViewInfo> shows = database.assembleRunningProgrammes(currentChannels);
		nowNextAdapter = new NowNextAdapter(this, R.id.now_row_first_text, shows);
		lv.setAdapter(nowNextAdapter);
		nowNextAdapter.notifyDataSetChanged();
		
		lv.setSelection(first);
		lv.scrollBy(0, top);
		
		// On success, the warning and the progress views are hidden whatever error was shown
		// before.
		warningImage.setVisibility(View.INVISIBLE);
		warningText.setVisibility(View.INVISIBLE);
		progressLayout.setVisibility(View.INVISIBLE);
		if (progressHorizontal != null) {
			progressHorizontal.setProgress(0);
		}
	}

	/**
	 * noData picks the no-results message instead of the fetch-error message; both callers in this
	 * class pass false. Both progress bars are hidden so only the warning remains.
	 */
	private void DisplayErrorFetchingData(boolean noData) {
		ImageView warningImage = (ImageView) findViewById(R.id.warningImage);
		TextView warningText = (TextView) findViewById(R.id.warningText);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		ProgressBar progressHorizontalBar = (ProgressBar) findViewById(R.id.progressHorizontalBar);

		if (noData)
			warningText.setText(getString(R.string.SEARCH_NoResults));
		else
			warningText.setText(getString(R.string.TVGUIDE_ErrorFetchingData));

		progressHorizontalBar.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		warningImage.setVisibility(View.VISIBLE);
		warningText.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_FORCE_REFRESH:
			App.GetInstance().TrackEvent("regular-list-view", "menu", "update", null);
			if (!loading)
				retrieveProgrammes(currentChannels, true);
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// The position indexes the adapter currently set on the grid, so the item matches the
			// last redraw.
			NowViewInfo c = nowNextAdapter.getItem(position);
			
			Intent myIntent = new Intent(NowViewActivity.this, TVListView.class);
			// The channel id comes from the clicked item; the start time is added only when the
			// row has at least one show.
			myIntent.putExtra("idkanalu", c.Channel.getId());
            if(c.Shows.size() > 0)
                myIntent.putExtra("intent_current_entryTime", Long.toString(c.Shows.get(0).getStartDate().getTime()));
			startActivity(myIntent);
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    
	    // The grid is redrawn with current data, keeping its scroll position, after the
	    // configuration change.
	    DisplayProgram();
	}
	
}
