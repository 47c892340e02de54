/*
 * Lists the watch-list items stored in GlobalPreferences and lets the user remove one or all of
 * them, cancelling the app's notifications for each removed item. showData rebuilds the adapter
 * from preferences after every change and shows the empty-info view when no items remain. The
 * delete listener is created in the constructor and attached only to a non-empty adapter.
 */
package com.cylevel.tvprogram.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.WatchListItem;
import com.cylevel.tvprogram.adapters.WatchListAdapter;
import com.cylevel.tvprogram.listeners.WatchListClickedListener;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.Util;

import java.util.ArrayList;

public class WatchListActivity extends BaseActivity  {
	private ListView listview;
    
	WatchListClickedListener watchListDeleteClicked;
	
	private final int MENU_DELETE_ALL=0;
	GlobalPreferences prefs;

	/**
	 * Runs before the activity is attached, so the application context is used to build prefs.
	 */
	public WatchListActivity() {
		super();
		prefs=new GlobalPreferences(App.getAppContext());
		watchListDeleteClicked=new WatchListClickedListener() {
	
			// Removes the item from storage and its notifications, then reloads the list from
			// preferences.
			public void onWatchListClickedListener(View v,WatchListItem item) {
				prefs.removeWatchListItem(item);
				
				App.GetInstance().RemoveNotificationsForItem(item);
				showData();
			}
		};
	}

	private Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.watchlist_activity);
		ThemeSupport.SetBackgroundColor(findViewById(R.id.rootView),ThemeSupport.GetBackgroundColor());
		ThemeSupport.SetActionBar(this, getActionBar());
	
		getActionBar().setDisplayHomeAsUpEnabled(true);
		App.GetInstance().StartTracking("Watchlist");

		Util.SetTitle(this,getTitle().toString());


		listview = (ListView) findViewById(R.id.notification_listview);
		listview.setDividerHeight(1);
		listview.setDivider(getResources().getDrawable(R.drawable.divider_bg));
		listview.setItemsCanFocus(true);
		mContext = this;

		showData();
	}
	
	private void showData()
	{
		try
		{
			// A null list leaves the current adapter in place; any exception is logged and the
			// screen keeps its last state.
			ArrayList<WatchListItem> list= prefs.getWatchList().items;
			if(list!=null)
			{
				WatchListAdapter adapter=new WatchListAdapter(mContext,0, list);
				listview.setAdapter(adapter);
			
				if(adapter.isEmpty())
				{
					EmptyDialog(true);
				}
				else
				{
					EmptyDialog(false);
					adapter.setOnDeleteClickedListener(watchListDeleteClicked);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("Tiviko", "Chyba pri notifications activity",e);
		}
	}
	public void EmptyDialog(boolean visible)
	{
		LinearLayout emptyInfo=(LinearLayout) this.findViewById(R.id.notifications_empty_info);
		if(visible)
			emptyInfo.setVisibility(View.VISIBLE);
		else
			emptyInfo.setVisibility(View.GONE);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single menu entry, with the system delete icon.
		menu.add(0, MENU_DELETE_ALL, 0, R.string.NOTIFICATIONS_CancelAll).setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{
			case MENU_DELETE_ALL:
				 // Notifications are cancelled while the items can still be read; after
				 // clearWatchlist the list is empty.
				 for (WatchListItem watched : prefs.getWatchList().items)
					 App.GetInstance().RemoveNotificationsForItem(watched);
				 prefs.clearWatchlist();
				 showData();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return false;
	}
}
