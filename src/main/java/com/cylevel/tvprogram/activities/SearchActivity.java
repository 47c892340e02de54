/*
 * Runs a keyword search against the remote service and shows the matches as a sectioned list of
 * channels, series and shows. onCreate reads the query and an optional filter type from the
 * launching search intent, then starts SearchTask in the background. When the filter is all types,
 * it also wires four buttons that change the filter. SearchTask hands its SearchResult back on the
 * UI thread into dataResult, and ShowData rebuilds the list from that field for the current
 * filter, both when the result arrives and when a button is pressed. Tapping an entry opens a
 * channel programme or a series detail, and adding a channel marks it as a favourite and closes
 * the screen.
 */
package com.cylevel.tvprogram.activities;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.adapters.SearchResultAdapter;
import com.cylevel.tvprogram.adapters.SeparatedListAdapter;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.listeners.ChannelAddClickedListener;
import com.cylevel.tvprogram.listeners.SearchClickedListener;
import com.cylevel.tvprogram.network.ChannelInfo;
import com.cylevel.tvprogram.network.SearchResult;
import com.cylevel.tvprogram.network.SearchResultItem;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchActivity extends BaseAdActivity
{
	/**
	 * Filter values carried in the intent extra named by FILTER_TYPE. ALL (0) is the default; any
	 * other value hides the filter buttons and limits the list to one kind of result.
	 */
	public static final int FILTER_TYPE_ALL = 0;
	public static final int FILTER_TYPE_SERIES = 1;
	public static final int FILTER_TYPE_SHOWS = 2;
	public static final int FILTER_TYPE_CHANNELS = 3;
	public static final String FILTER_TYPE = "type";
	
	protected int currentFilterType = FILTER_TYPE_ALL;	//shows all types of results by default 
	
	protected ActionBar actionBar = null;
	protected ActionBar.TabListener tabListener = null;
	protected SeparatedListAdapter mainAdapter = null;
	/**
	 * Last successful search result. It stays null until SearchTask succeeds, and ShowData does
	 * nothing while it is null.
	 */
	protected SearchResult dataResult = null;
	/**
	 * True only while ShowData rebuilds the list, so the tab listener ignores selections made
	 * during the rebuild.
	 */
	protected boolean changingTabs = false;
	
	protected Button tabsAll = null;
	protected Button tabsChannels = null;
	protected Button tabsShows = null;
	protected Button tabsSeries = null;
	
	protected ListView searchListview = null;
	protected ProgressBar progressBar = null;
	/**
	 * The running search; onPostExecute clears it when the search finishes.
	 */
	protected SearchTask currentSearchTask = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.search_activity);
		ThemeSupport.SetBackgroundColor(this.findViewById(R.id.rootView),ThemeSupport.GetBackgroundColor()); 
		ThemeSupport.SetActionBar(this, this.getActionBar());
					
		App.GetInstance().StartTracking("Search");
		progressBar = (ProgressBar)findViewById(R.id.progressBar);		
		searchListview = (ListView)findViewById(R.id.search_listview);
		searchListview.setDividerHeight(1);
		Drawable divider = getResources().getDrawable(R.drawable.divider_bg);
		searchListview.setDivider(divider);
        
		// The search runs from the intent on every creation, so a recreated screen searches again
		// with the intent's filter type.
		{
		    
			Intent intent = this.getIntent();
			
			// Read before the tab setup below, which depends on it; a missing extra means all
			// types.
			this.currentFilterType = intent.getIntExtra(FILTER_TYPE, FILTER_TYPE_ALL);
				
			if (Intent.ACTION_SEARCH.equalsIgnoreCase(intent.getAction()))
			{
				String query;
				// A query may arrive in the SearchManager.QUERY extra or, if that is absent, as
				// the intent's data string.
				if (intent.hasExtra(SearchManager.QUERY)) {
					query = intent.getStringExtra(SearchManager.QUERY);
				}
				else {
					query = intent.getDataString();
				}
				
				Util.SetTitle(this, this.getString(R.string.ACTIVITIES_Search_mask, query));
				// The task is given the activity and the query before execute; the integer passed
				// to execute is not read by doInBackground.
				this.currentSearchTask = new SearchTask();
				this.currentSearchTask.context = this;
				this.currentSearchTask.query = query;
				this.currentSearchTask.execute(0);
			}
		}

		tabListener = new ActionBar.TabListener() {
			
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
				
			}
			
			@Override
			public void onTabSelected(Tab t, FragmentTransaction ft) {
				// Selecting a tab applies the Integer filter stored as that tab's tag, unless
				// ShowData is in the middle of a rebuild.
				if (changingTabs == false){
					currentFilterType = (Integer) t.getTag();
					ShowData();
				}					
			}
			
			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
					
			}
		};
		
		View tabs = findViewById(R.id.tabs_container);
		
		// only display tabs if no specific search-mode is provided
		if (this.currentFilterType == FILTER_TYPE_ALL){
			
			tabs.setVisibility(View.VISIBLE);
			
			tabsAll = (Button)this.findViewById(R.id.tabs_all);
			tabsChannels = (Button)this.findViewById(R.id.tabs_channels);
			tabsShows = (Button)this.findViewById(R.id.tabs_shows);
			tabsSeries = (Button)this.findViewById(R.id.tabs_series);
			
			// Each button sets its filter, rebuilds the list from the cached result without
			// sending a new request, then recolours the buttons.
			tabsAll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentFilterType = FILTER_TYPE_ALL;
					ShowData();
					SetupButtons();
				}
			});
			
			tabsChannels.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentFilterType = FILTER_TYPE_CHANNELS;
					ShowData();
					SetupButtons();
				}
			});
			
			tabsShows.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentFilterType = FILTER_TYPE_SHOWS;
					ShowData();
					SetupButtons();
				}
			});
			
			tabsSeries.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentFilterType = FILTER_TYPE_SERIES;
					ShowData();
					SetupButtons();
				}
			});
			
			// Colours the buttons once, so All shows as active before any click.
			SetupButtons();
			
		}
		else {
			
			tabs.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Removes the button's background and marks its state by text colour alone: white when active,
	 * grey otherwise.
	 */
	protected void SetButtonState(Button button, boolean active){
		
		button.setBackgroundDrawable(null);
		if (active){
			button.setTextColor(Color.WHITE);
		}
		else {
			button.setTextColor(Color.GRAY);
		}
		
	}
	
	/**
	 * Exactly one button is active, the one matching currentFilterType. The buttons are only
	 * looked up when the filter started as all types, and this is only called in that case.
	 */
	protected void SetupButtons(){
		
		SetButtonState(this.tabsAll, this.currentFilterType == FILTER_TYPE_ALL);
		SetButtonState(this.tabsChannels, this.currentFilterType == FILTER_TYPE_CHANNELS);
		SetButtonState(this.tabsShows, this.currentFilterType == FILTER_TYPE_SHOWS);
		SetButtonState(this.tabsSeries, this.currentFilterType == FILTER_TYPE_SERIES);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list, menu);
	    return true;
	}

	/**
	 * The home (up) button closes this screen rather than navigating to a parent.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Fills the empty-state panel's title and detail from string resources even when hiding it,
	 * then shows or hides the panel.
	 */
	public void EmptyDialog(int title,int details,boolean show)
	{
		TextView titleView = (TextView) findViewById(R.id.search_empty_info_title);
		TextView detailView = (TextView) findViewById(R.id.search_empty_info_detail);
		
		titleView.setText(this.getString(title));
		detailView.setText(this.getString(details));
		LinearLayout emptyInfo = (LinearLayout)findViewById(R.id.search_empty_info);
		
		if (show)
		{
			emptyInfo.setVisibility(View.VISIBLE);
		}
		else 
		{
			emptyInfo.setVisibility(View.GONE);		}
	}
	
	/**
	 * Zobrazi data z nacitaneho data result v zavislosti od aktualneho filtra
	 */
	protected void ShowData()
	{
		// There is nothing to show until a search has succeeded, so button clicks before then do
		// nothing.
		if (this.dataResult==null)
			return;
		
		changingTabs = true;
		// A new adapter is built on each call, so sections from the previous filter never carry
		// over. Sections appear in the order channels, series, shows.
		this.mainAdapter = new SeparatedListAdapter(this);
		
		if (this.currentFilterType == FILTER_TYPE_ALL || this.currentFilterType == FILTER_TYPE_CHANNELS){
			
			SearchResultAdapter channelsAdapter = new SearchResultAdapter(this, 0,this.dataResult.ChannelsToResultItems());
			
			channelsAdapter.setOnSearchClickedListener(new SearchClickedListener() {
			
			@Override
			public void onSearchClickedListener(View sender, SearchResultItem item) {
				
				//ak je staci otvorit TV Program pre dany kanal
				Intent myIntent = new Intent(SearchActivity.this,TVListView.class);
				// Opens the programme list for the matched channel, passing its id under idkanalu.
				myIntent.putExtra("idkanalu", item.Channel.Id);
				SearchActivity.this.startActivity(myIntent);
			}
			});
			
			channelsAdapter.setOnChannelClickedListener(new ChannelAddClickedListener() {
				
				@Override
				public void onChannelAddClickedListener(View sender, ChannelInfo channel) {
					// Adds the channel to favourites, refreshing widgets, then leaves the search
					// screen.
					makeFavourite(channel, true);
					SearchActivity.this.finish();
				}
			});
			
			// Empty sections are not added, so no header appears without entries.
			if (channelsAdapter.getCount()>0)
			{
				this.mainAdapter.addSection(this.getString(R.string.SEARCH_RESULT_CHANNELS), channelsAdapter);	
			}
			
		}
			
		if (this.currentFilterType == FILTER_TYPE_ALL || this.currentFilterType == FILTER_TYPE_SERIES){
			
			SearchResultAdapter seriesAdapter = new SearchResultAdapter(this, 0,this.dataResult.SeriesToResultItems());

			seriesAdapter.setOnSearchClickedListener(new SearchClickedListener() {
			
			@Override
			public void onSearchClickedListener(View sender, SearchResultItem item) {
				
				Intent myIntent = new Intent(SearchActivity.this,SeriesDetailActivity.class);
				myIntent.putExtra("seriesId", item.Serial.Id);
				SearchActivity.this.startActivity(myIntent);
				
			}
			});
			
			if (seriesAdapter.getCount()>0)
			{
				this.mainAdapter.addSection(this.getString(R.string.SEARCH_RESULT_SERIES), seriesAdapter);	
			}
			
		}	
		
		if (this.currentFilterType == FILTER_TYPE_ALL || this.currentFilterType == FILTER_TYPE_SHOWS){
			
			SearchResultAdapter showsAdapter = new SearchResultAdapter(this, 0,this.dataResult.ShowsToResultItems());
			
			showsAdapter.setOnSearchClickedListener(new SearchClickedListener() {
			
			@Override
			public void onSearchClickedListener(View sender, SearchResultItem item) {
				
				Intent myIntent = new Intent(SearchActivity.this,TVListView.class);
				myIntent.putExtra("idkanalu", item.Show.ChannelId);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(item.Show.Start));
				Calendar today = Calendar.getInstance();
				
				// Day offset from today to the show's day, which also works across a year
				// boundary. For example, if today is day 365 of a 365-day year and the show is on
				// day 1 of the next year, 1 - 365 + 1 × 365 = 1.
				int dayOffset = cal.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR)
						+ (cal.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * today.getActualMaximum(Calendar.DAY_OF_YEAR);
				
	            // Only shows less than seven days ahead can be opened; later ones get a toast
	            // instead. Past shows give a negative offset and also pass this check.
	            if (dayOffset<7) 
	            {         	
	            	if (cal.get(Calendar.HOUR_OF_DAY) < 4) {
	            		// shows before 4 am still belong to the previous day
	            		dayOffset--;
	            	}
	            	
	            	// Clamps the offset to today. A show at 03:00 today (offset 0, minus 1 for the
	            	// early hour) or on an earlier day still opens day 0.
	            	if (dayOffset < 0) {
	            		dayOffset = 0;
	            	}
	            	
					// The list screen receives the show's start as a string, plus the day offset
					// to open.
					myIntent.putExtra("intent_current_entryTime",item.Show.Start.toString());
					myIntent.putExtra("intent_current_day",dayOffset);			        					        		
					SearchActivity.this.startActivity(myIntent);
	            }
	            else
	            {
	            	Toast.makeText(SearchActivity.this, SearchActivity.this.getString(R.string.MISC_EntryTooLate), Toast.LENGTH_LONG).show();
	            }
				
				
 
			}
			});
			

			
			if (showsAdapter.getCount()>0)
			{
				this.mainAdapter.addSection(this.getString(R.string.SEARCH_RESULT_SHOWS), showsAdapter);	
			}
			
		}
		
		this.searchListview.setAdapter(this.mainAdapter);		

			//pokial nemame ziadne vysledky
		
		int count = 0;
		
		// The empty check counts the raw lists of the selected kinds, not the adapters, using the
		// same filter rules as above.
		if (this.currentFilterType == FILTER_TYPE_ALL || this.currentFilterType == FILTER_TYPE_CHANNELS){
			count += this.dataResult.Channels.size();	
		}
		
		if (this.currentFilterType == FILTER_TYPE_ALL || this.currentFilterType == FILTER_TYPE_SHOWS){
			count += this.dataResult.Shows.size();	
		}
		
		if (this.currentFilterType == FILTER_TYPE_ALL || this.currentFilterType == FILTER_TYPE_SERIES){
			count += this.dataResult.Series.size();	
		}	
		
		// Both branches pass the same messages; only the visibility differs.
		if (count == 0)
		{
						
			this.EmptyDialog(R.string.SEARCH_NoResults,R.string.SEARCH_NoResults_TryRephrase,true);
		}
		else 
		{
			this.EmptyDialog(R.string.SEARCH_NoResults,R.string.SEARCH_NoResults_TryRephrase,false);
		}
		
		// Re-enables tab handling once the new list is in place.
		changingTabs = false;
	}
	
	/**
	 * Gives the channel the next favourite number: one more than the number of the last channel in
	 * the favourites list, or 1 if that list is empty. A channel that is not in the database, or
	 * already has a favourite number above zero, is left unchanged and widgets are not refreshed.
	 */
	private void makeFavourite(ChannelInfo channel, boolean updateWidgets)
	{
		
		Database database = Database.getInstance();
		ArrayList<Channel> favChannels = database.getFavouriteChannels();
		
		Channel ch = database.getChannel(channel.Id);
		if (ch != null && ch.getFavouriteNumber() <= 0)
		{
			int number = 1;
			if (favChannels.size() > 0)
			{
				Channel lastFavourite = favChannels.get(favChannels.size() - 1);
				number += lastFavourite.getFavouriteNumber();
			}
			database.makeFavourite(ch,number);
			
			if (updateWidgets){
				App.updateWidgets(SearchActivity.this);
			}
		}

	}
	
	/**
	 * Builds and sends the search request on a worker thread, then hands the SearchResult back to
	 * the UI thread in onPostExecute.
	 */
	private class SearchTask extends AsyncTask<Integer, Integer, SearchResult>{
		
		public Boolean IsRunning = false;
		public Context context;
		public String query;

		@Override
		protected SearchResult doInBackground(Integer... params) {
			this.IsRunning = true;
			    
        	// An unregistered device gets an unsuccessful result without any request, which
        	// onPostExecute shows as a failed search.
        	if(!App.CheckDeviceRegistration()){
        		return new SearchResult(false);	
        		}
			
			Database database = Database.getInstance();
			// All regions from getAllRegions(true), converted and later sent as one
			// comma-separated regionid value.
			List<?> regions = database.convertRegions(database.getAllRegions(true));

			String url = XMLProgramRequest.BASE_SECURE_URL + "data/search";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			GlobalPreferences p = new GlobalPreferences(this.context);

			nameValuePairs.add(new BasicNameValuePair("keyword", this.query));
			nameValuePairs.add(new BasicNameValuePair("regionid", TextUtils.join(",", regions)));
			// The language sent is the device locale's language code.
			nameValuePairs.add(new BasicNameValuePair("language",  Locale.getDefault().getLanguage()));

			// Posts the parameters to the search endpoint and parses the XML reply into a
			// SearchResult.
			return App.DeserializeSearchResponse(App.GetXmlResponse(url, nameValuePairs, true));
			

		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
			if (progressBar !=null){
				progressBar.setProgress(values[0]);
			}
			
		}
		
		@Override
		 protected void onPostExecute(SearchResult result) {
			
			// The progress bar is hidden on both success and failure.
			if (progressBar !=null){
				progressBar.setVisibility(View.GONE);
			}
				
			//results ready - post the results to the ui form
			
			if (result.Success) {
				
				// Stores the result before ShowData, which reads it, and keeps it so the filter
				// buttons can rebuild the list without searching again.
				SearchActivity.this.dataResult = result;
				SearchActivity.this.ShowData();
				
			}
			else {
				
				// A failure shows a connection hint and leaves dataResult unchanged.
				SearchActivity.this.EmptyDialog(R.string.SEARCH_Failed, R.string.SEARCH_Failed_TryConnection, true);
				
			}
			
			this.IsRunning = false;
			// Drops the reference to the finished task.
			SearchActivity.this.currentSearchTask = null;
			
			}
	}
}
