/*
 * Loads the full list of series from the remote service and shows it in a grid sorted by name;
 * tapping a series opens its detail screen. onCreate starts SeriesTask, and the task's result is
 * handled on the UI thread, either by filling the grid or by showing a failure panel. The action
 * bar search field is tied to the platform search setup. Every search intent started from here is
 * tagged so the search screen shows only series.
 */
package com.cylevel.tvprogram.activities;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.SearchSuggestionsProvider;
import com.cylevel.tvprogram.adapters.SeriesAdapter;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.listeners.SeriesClickedListener;
import com.cylevel.tvprogram.network.SerialInfo;
import com.cylevel.tvprogram.network.SeriesResult;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SeriesActivity extends BaseAdActivity
{	
	protected GridView seriesGrid = null;
	protected ProgressBar progressBar = null;
	protected SeriesTask currentSeriesTask = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
        
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		        
		this.setContentView(R.layout.series_activity);
		
		ThemeSupport.SetBackgroundColor(this.findViewById(R.id.rootView),ThemeSupport.GetBackgroundColor()); 
		ThemeSupport.SetActionBar(this, this.getActionBar());
		
		getActionBar().setIcon(R.drawable.tiviko_actionbar);
		Util.SetTitle(this, getString(R.string.MENU_Series));
		App.GetInstance().StartTracking("Series list");
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar);		
		seriesGrid = (GridView)findViewById(R.id.search_listview);              
		
		// The list is fetched once on each creation of the screen.
		this.currentSeriesTask = new SeriesTask();
		this.currentSeriesTask.execute(0);
	}
	
    @Override
    protected void onResume(){
        super.onResume();
        // Set on every resume, so the search suggestion filter is restored to series when returning
        // from other screens that change it.
        SearchSuggestionsProvider.CURRENTFILTER = SearchActivity.FILTER_TYPE_SERIES;    	
    }
	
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
	 * Sets the empty-state panel's title and detail texts even when hiding it, then shows or hides
	 * the panel.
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.series, menu);
	    
	    // Links the search view to this activity's searchable configuration, so submitting a query
	    // launches a search intent.
	    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    MenuItem searchItem = menu.findItem(R.id.search);
	    SearchView searchView = (SearchView) searchItem.getActionView();
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    
	    // Applies the theme font to the search view's internal text field, looked up by its
	    // platform id. Any failure, such as that view not being found, is ignored and the default
	    // font stays.
	    try {
	    	int id =searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		    TextView textView = (TextView) searchView.findViewById(id);
		    String font = ThemeSupport.GetFont();
		    if(font!=null) {
		    	textView.setTypeface(TypefaceSpan.CreateTypeface(this, font));
		    	  }
		    }
	    catch (Exception e)
	    {
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Every startActivity call from this screen passes through here. Search intents get
	 * FILTER_TYPE_SERIES, so the search screen hides its filter buttons and lists series only;
	 * other intents pass through unchanged.
	 */
	@Override
	public void startActivity(Intent intent) {

	    // check if search intent
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	intent.putExtra(SearchActivity.FILTER_TYPE, SearchActivity.FILTER_TYPE_SERIES);
	    }
	    
	    super.startActivity(intent);
	}
	
	private class SeriesTask extends AsyncTask<Integer, Integer, SeriesResult>{
		
		public Boolean IsRunning = false;
		public Context context;
		public String query;

		@Override
		protected SeriesResult doInBackground(Integer... params) {
			this.IsRunning = true;
			    
        	// Without device registration, an unsuccessful result is returned and no request is
        	// made.
        	if(!App.CheckDeviceRegistration()){
        		return new SeriesResult(false);	
        		}
			
			String url = XMLProgramRequest.BASE_SECURE_URL + "data/serials";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// Only the app's language code is sent; the request carries no keyword or filter.
			nameValuePairs.add(new BasicNameValuePair("language",  App.GetLanguageCode()));

			return App.DeserializeSeriesResponse(App.GetXmlResponse(url, nameValuePairs, true));
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
			if (progressBar !=null){
				progressBar.setProgress(values[0]);
			}
			
		}
		
		@Override
		 protected void onPostExecute(SeriesResult result) {
			
			if (progressBar !=null){
				progressBar.setVisibility(View.GONE);
			}
			
			if (result.Success) {
				ArrayList<SerialInfo> series = result.Series;
				
				// Sorts the list in place with SerialInfo's name comparator before building the
				// adapter.
				Collections.sort(series, new SerialInfo.NameComparator());
				
				SeriesAdapter seriesAdapter = new SeriesAdapter(SeriesActivity.this, R.id.series_title, series);
				seriesAdapter.setOnSeriesClickedListener(new SeriesClickedListener() {
					
					@Override
					public void onSeriesClickedListener(View sender, SerialInfo serie) {
						Intent myIntent = new Intent(SeriesActivity.this,SeriesDetailActivity.class);
						// The detail screen receives the series id under seriesId, the same key
						// the search screen uses.
						myIntent.putExtra("seriesId", serie.Id);
						SeriesActivity.this.startActivity(myIntent);
					}
				});
				seriesGrid.setAdapter(seriesAdapter);
			}
			else {
				
				// On failure, shows a series-specific title with the search screen's connection
				// hint.
				EmptyDialog(R.string.SERIES_Failed, R.string.SEARCH_Failed_TryConnection, true);
				
			}
			
			this.IsRunning = false;
			// Drops the reference to the finished task.
			SeriesActivity.this.currentSeriesTask = null;
			
			}
	}
}
