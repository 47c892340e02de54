/*
 * Shows the channel list from a database cursor in one of three modes, chosen from the launching
 * intent. In favourite-picking mode, a tap returns the chosen channel id and slot position as the
 * result and finishes. In direct mode, a tap opens the channel's listing. Otherwise each tap
 * toggles a channel's visibility checkbox. onCreate reads the extras and wires the search bar,
 * onResume builds the list, filter and click handling, and ShowData reloads the cursor and adapter
 * whenever currentSort changes; UpdateMenu keeps the sort menu checks and fast scroll in step with
 * currentSort.
 */
package com.cylevel.tvprogram.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.ChannelToUpdate;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.SearchSuggestionsProvider;
import com.cylevel.tvprogram.adapters.VisbilityChannelCursorAdapter;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;

public class VisibleActivity extends BaseActivity {
	/**
	 * Ids of the long-press menu entries, matched again in onContextItemSelected.
	 */
	private final static int CONTEXT_MENU_MAKE_FAVOURITE=1;
	private final static int CONTEXT_MENU_HIDE_CHANNEL=2;
	/**
	 * Read from the launching intent, where any value above -1 switches on favourite picking, and
	 * written back unchanged into the result.
	 */
	public static final String INTENT_POSITION = "channelPosition";
	public static final String SHOW_FAVOURITEDIALOG="showFavouriteDialog";
	/**
	 * When true, tapping a row opens TVListView for that channel instead of toggling it, the title
	 * bar is dropped and the search bar opens at start.
	 */
	public static final String EXTRA_OPENDIRECTLY_BOOLEAN="openDirectlyBoolean";
	public static final String ID_KANALU="id_kanalu";
	public static final String RESULT_CHANNELID="channelid";

	private Database db=null;
	private VisbilityChannelCursorAdapter adapter;
	private ListView lv;

	private ImageButton btnSearch;
	private ImageButton btnCancelSearch;
	private EditText edtSearch;
	/**
	 * Ids of menu items added in code; they share one switch with resource ids in
	 * onOptionsItemSelected.
	 */
	private final int MENU_CHECKALL=0;
	private final int MENU_UNCHECKALL=1;

	public MenuItem sortByAlphabet=null;
	public MenuItem sortByPriority=null;
	public MenuItem sortByRegion=null;

	/**
	 * Sort order passed as is to the channel query: 0 is set by the alphabet item, 1 by priority,
	 * 2 by region.
	 */
	private int currentSort=0;
	private boolean chooseFavourite=false;
	/**
	 * Slot being filled in favourite mode; stays -1 otherwise.
	 */
	private int favouritePosition=-1;
	private boolean searching=false;
	private boolean showChannelDirectly=false;
	/**
	 * Replaced and the old one closed on every ShowData call; managed by the activity only between
	 * ShowData and the next onPause.
	 */
	private Cursor channelCursor=null;

	private View.OnCreateContextMenuListener contextMenuListener=new View.OnCreateContextMenuListener()
	{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderIcon(android.R.drawable.star_big_on);
			menu.setHeaderTitle(R.string.MAIN_LongPressMenu);
			menu.add(0, CONTEXT_MENU_MAKE_FAVOURITE, 0, R.string.MAIN_PlaceIntoFavourites);
			menu.add(0, CONTEXT_MENU_HIDE_CHANNEL, 0, R.string.MAIN_HideChannel);
		}
	};

	/**
	 * Stops managing the current cursor; the next onResume runs ShowData, which closes it and
	 * manages a fresh one.
	 */
	public void onPause()
	{
		super.onPause();

		if(channelCursor!=null)
			stopManagingCursor(channelCursor);
	}

	public void onResume()
	{
		super.onResume();

		// Search suggestions use the channel filter while this screen is shown. This matches the
		// "type" extra that startActivity adds to search intents.
		SearchSuggestionsProvider.CURRENTFILTER=SearchActivity.FILTER_TYPE_CHANNELS;

		lv=(ListView) findViewById(R.id.checkedListview);
		lv.setOnCreateContextMenuListener(contextMenuListener);
		lv.setDivider(getResources().getDrawable(R.drawable.divider_bg));
		lv.setDividerHeight(2);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);
		lv.setScrollingCacheEnabled(true);
		// The sort menu items may still be null here, so this call only adjusts fast scroll until
		// the menu is created.
		UpdateMenu();

		try
		{
			db=Database.getInstance();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Runs before the text watcher is added, so adapter is set when the first text change
		// arrives.
		ShowData();

		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			
			
				// adapter is read at each change, so after a sort rebuilds it in ShowData the
				// filter goes to the new adapter.
				adapter.getFilter().filter(s);
			
			}
								
		});
		
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				// Direct mode takes precedence over favourite mode when both extras are present.
				if(showChannelDirectly)
				{
					Intent intent=new Intent(VisibleActivity.this, TVListView.class);
					intent.putExtra("idkanalu", adapter.getChannelID(position));
					startActivity(intent);
				}
				else
				{
					if(chooseFavourite)
					{
						try
						{
							Intent intent = new Intent();
		
							intent.putExtra(ID_KANALU, adapter.getChannelID(position));
							intent.putExtra(INTENT_POSITION, favouritePosition);
							// The result is set before tracking, so a failure while tracking still
							// returns the choice; finish in finally closes the screen even if no
							// result was set.
							setResult(RESULT_OK,intent);
							
							ChannelToUpdate channel=adapter.getChannel(position);
							App.GetInstance().TrackEvent("channel-setup", "add-to-favorite-tv-channel", channel.getChannel().getTitle(), null);
						}
						catch(Exception e)
						{
							Log.e("Tiviko", "Chyba pri vybere oblubenej stanice",e);
						}
						finally
						{
							finish();
						}
					}
					else
						adapter.toggleCheckbox(position);}

			}
		});
		// The new adapter starts unfiltered, so search text left from before the pause is applied
		// again.
		if(edtSearch.getText().length()>0)
			adapter.getFilter().filter(edtSearch.getText());
	}

	/**
	 * Only the sort item matching currentSort is checked, and fast scroll is kept only for
	 * alphabetical order (0); each menu item is skipped while null.
	 */
	protected void UpdateMenu()
	{
		if(currentSort==0)
		{
			if(sortByAlphabet!=null)
				sortByAlphabet.setChecked(true);
			if(lv!=null)
			{
				lv.setFastScrollAlwaysVisible(true);
				lv.setFastScrollEnabled(true);
			}
		}
		else
		{
			if(sortByAlphabet!=null)
				sortByAlphabet.setChecked(false);
			if(lv!=null)
			{
				lv.setFastScrollAlwaysVisible(false);
				lv.setFastScrollEnabled(false);
			}
		}
		
		if(sortByPriority!=null)
		{
			if(currentSort==1)
				sortByPriority.setChecked(true);
			else
				sortByPriority.setChecked(false);
		}		
		if(sortByRegion!=null)
		{
			if(currentSort==2)
				sortByRegion.setChecked(true);
			else
				sortByRegion.setChecked(false);
		}		
	}
	
	/**
	 * Both direct and favourite mode query only visible channels; the adapter's first flag is true
	 * only in plain visibility mode.
	 */
	protected void ShowData()
	{
		GlobalPreferences prefs=new GlobalPreferences(this);
		
		
		boolean onlyVisible=false;
		if(showChannelDirectly)
			onlyVisible=true;
		if(chooseFavourite)
			onlyVisible=true;
		
		// The previous cursor is closed before the query so each ShowData leaves a single open
		// cursor.
		if(channelCursor!=null)
			channelCursor.close();
		startManagingCursor(channelCursor=db.getChannelsCursor(onlyVisible, Database.getInstance().convertRegions(Database.getInstance().getAllRegions(true)), chooseFavourite,  currentSort));
		adapter = new VisbilityChannelCursorAdapter(this, R.layout.row_visibility, channelCursor, new String[] {  },new int[] {  },!chooseFavourite && !showChannelDirectly,true,chooseFavourite);
		lv.setAdapter(adapter);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Extras are read first because requestWindowFeature must run before setContentView.
		Bundle extras=getIntent().getExtras();
		if(extras!=null)
		{
			// For example, a value of 0 puts the screen in favourite mode for slot 0, while a
			// missing extra keeps the default -1.
			int position=extras.getInt(INTENT_POSITION,-1);

			if(position>-1)
			{
				favouritePosition=position;
				chooseFavourite=true;
			}
			showChannelDirectly=getIntent().getBooleanExtra(EXTRA_OPENDIRECTLY_BOOLEAN,false);
			if(showChannelDirectly)
				requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
			
		
		if(chooseFavourite)
		{
			// Up navigation here is handled by the android.R.id.home case, which just finishes.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			Util.SetTitle(this,getString(R.string.FAVOURITESTATIONS_ChooseFavouriteStation));
		}
		else
			Util.SetTitle(this,getTitle().toString());
			
		setContentView(R.layout.visible_activity);
		ThemeSupport.SetBackgroundColor(findViewById(R.id.rootView),ThemeSupport.GetBackgroundColor());
		// Direct mode requested no title, so the action bar is styled only in the other modes.
		if(!showChannelDirectly) ThemeSupport.SetActionBar(this, getActionBar());
		
		if(!showChannelDirectly) getActionBar().setIcon(R.drawable.tiviko_actionbar);	
		App.GetInstance().StartTracking("Channel setup");

		edtSearch=(EditText) findViewById(R.id.visible_edtSearch);
		btnSearch=(ImageButton) findViewById(R.id.visible_btnSearch);
		btnCancelSearch=(ImageButton) findViewById(R.id.visible_btnCancelSearch);
		btnSearch.setOnClickListener(searchClicked);
		
		App.GetInstance().TrackEvent("channel-setup", "menu", "search", null);

		// searching is still false here, so this opens the search bar and keyboard.
		if(showChannelDirectly)
			toggleSearch();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The channel comes from the long-pressed row; true is returned for every item, including
		// unknown ones.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String channelID=adapter.getChannelID(info.position);
		switch (item.getItemId()) {
			case CONTEXT_MENU_HIDE_CHANNEL:				
				if(channelID!=null)
				{
					db.updateChannelVisiblity(channelID, false);
					// Requery refreshes the rows after the visibility is written to the database.
					adapter.requery();
				}
				break;
			case CONTEXT_MENU_MAKE_FAVOURITE:
				Intent intent = new Intent();

				// This path returns the id under RESULT_CHANNELID with no slot position, unlike
				// the tap path, which uses ID_KANALU.
				intent.putExtra(RESULT_CHANNELID, channelID);
				setResult(RESULT_OK,intent);
				finish();
				
				break;
			default:
				break;
		}
	    return true;
	}
		
	View.OnClickListener searchClicked=new View.OnClickListener()
	{
		public void onClick(View v) {
			toggleSearch();
		}
	};
	/**
	 * Flips between an open search field with keyboard and the plain search button; the cancel
	 * listener is attached only while open.
	 */
	private void toggleSearch()
	{
		if(!searching)
		{
			btnSearch.setVisibility(View.GONE);
			btnCancelSearch.setVisibility(View.VISIBLE);
			btnCancelSearch.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					toggleSearch();
				}
			});
			edtSearch.setVisibility(View.VISIBLE);
			edtSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService ( Context.INPUT_METHOD_SERVICE );
			imm.showSoftInput(edtSearch, 0);
			searching=true;
		}	
		else
		{
			btnSearch.setVisibility(View.VISIBLE);
			edtSearch.setVisibility(View.GONE);
			// Clearing the text fires the text watcher with an empty filter, so the full list
			// comes back.
			edtSearch.setText("");
			btnCancelSearch.setVisibility(View.GONE);						
			btnCancelSearch.setOnClickListener(null);
			
			InputMethodManager imm = (InputMethodManager) getSystemService ( Context.INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
			
			searching=false;
		}
	}
	
	/**
	 * Each sort item stores its code, updates the checks, then rebuilds cursor and adapter;
	 * returns false for items not handled here.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// These two items exist only outside favourite mode.
			case MENU_CHECKALL:
			{
				adapter.toggleAllCheckBoxes(true);
				return true;
			}
			case MENU_UNCHECKALL:
			{
				adapter.toggleAllCheckBoxes(false);
				return true;		
			}
			case R.id.menuSortAlphabet:
			{
				currentSort=0;
				UpdateMenu();
				ShowData();
				return true;
			}
			case R.id.menuSortPriority:
			{		
				currentSort=1;
				UpdateMenu();
				ShowData();
				return true;
			}
			case R.id.menuSortRegion:
			{		
				currentSort=2;
				UpdateMenu();
				ShowData();
				return true;
			}		
			case android.R.id.home:
				finish();
				return true;
			default:
			return false;
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.visibleactivity, menu);

	    sortByAlphabet=menu.findItem(R.id.menuSortAlphabet);
		sortByPriority=menu.findItem(R.id.menuSortPriority);
		sortByRegion=menu.findItem(R.id.menuSortRegion);		
		// Region sort is offered only when more than one region exists.
		sortByRegion.setVisible(Database.getInstance().getAllRegions(true).size()>1);
		
  	    if(!chooseFavourite)
  	    {
  	    	menu.add(0,MENU_CHECKALL,0,R.string.VISIBILITY_SHOWALL);
  	    	menu.add(0,MENU_UNCHECKALL,0,R.string.VISIBILITY_HIDEALL);
  	    	final MenuItem checkAllItem = menu.findItem(MENU_CHECKALL);
  	    	final MenuItem uncheckAllItem = menu.findItem(MENU_UNCHECKALL);

  	    	checkAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
  	    	uncheckAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
  		    
  	    }
  	    
  	    // The search action is live only in favourite mode and is bound to the system
  	    // SearchManager; its queries pass through startActivity below.
  	    MenuItem searchItem = menu.findItem(R.id.search);
  	   if(chooseFavourite)
  	   {
		   SearchManager searchManager =(SearchManager)getSystemService(Context.SEARCH_SERVICE);
		   SearchView searchView = (SearchView) searchItem.getActionView();
		   searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		   try
		   {
			   
			   // The text field is found by the framework's internal id; any failure leaves the
			   // default font.
			   int searchTextViewId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			   TextView searchTextView = (TextView) searchView.findViewById(searchTextViewId);
			   String font=ThemeSupport.GetFont();
			   if(font!=null)
				   searchTextView.setTypeface(TypefaceSpan.CreateTypeface(this, font));
		   }
		   catch(Exception e) 
		   {
			   
		   }
  	   }
  	   else
  	   {
  	    	searchItem.setVisible(false);
  	   }
	   // Runs again now that the sort items exist, so the current order shows as checked.
	   UpdateMenu();
  	   
	    return super.onCreateOptionsMenu(menu);
	}
	@Override
    public void startActivity(Intent intent) {
         // Search intents started from here carry the channel type so the search screen knows which
         // filter they came from.
         if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	 intent.putExtra(SearchActivity.FILTER_TYPE, SearchActivity.FILTER_TYPE_CHANNELS);
         }
         super.startActivity(intent);
    }
}
