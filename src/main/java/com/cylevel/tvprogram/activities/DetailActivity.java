/*
 * Shows one programme entry, loaded from the local database by the id passed in the launching
 * intent, and lets the user act on it: per-show and watch-list notifications, a remote recording
 * toggle, calendar and share actions, outside searches, links, trailer, extra images, rating and a
 * feedback prompt. onCreate fills DetailEntry and DetailChannel through ReadEntry and finishes
 * when no entry results. Otherwise it wires the buttons and fills the panels from
 * DetailEntry.getDetail(). Those two fields are the shared state: the rebind methods reread them
 * after notification, watch-list or recording changes and update the button icons. Horizontal
 * flings and the prev/next buttons replace this activity with a new instance for the neighbouring
 * show on the same channel.
 */
package com.cylevel.tvprogram.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.ShareActionProvider.OnShareTargetSelectedListener;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.cylevel.tvprogram.ActivityLogItem;
import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.ProgrammeNotifications;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.TVEntryCountry;
import com.cylevel.tvprogram.TVEntryCrew;
import com.cylevel.tvprogram.TVEntryDetail;
import com.cylevel.tvprogram.TVEntryLink;
import com.cylevel.tvprogram.TVEntryTrailer;
import com.cylevel.tvprogram.WatchListItem;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.network.NetworkResult;
import com.cylevel.tvprogram.o2.O2CredentialsService;
import com.cylevel.tvprogram.o2.O2WebService;
import com.cylevel.tvprogram.o2.listeners.RecordListReceivedListener;
import com.cylevel.tvprogram.o2.listeners.RecordResponseReceivedListener;
import com.cylevel.tvprogram.o2.responses.O2ProgrammeListResponse;
import com.cylevel.tvprogram.o2.responses.O2RecordResultEnum;
import com.cylevel.tvprogram.tvdatahandling.Genre;
import com.cylevel.tvprogram.util.GestureScrollView;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DetailActivity extends BaseAdActivity {

	/**
	 * Current programme and its channel. Only ReadEntry sets them, and most click handlers read
	 * them without a null check, so those handlers rely on onCreate having passed its null test.
	 */
	public TVEntry DetailEntry = null;
	public Channel DetailChannel = null;
	/**
	 * Header formats show the start as hours:minutes and day.month.year, using the device's
	 * default locale and time zone.
	 */
	private SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm"); 
	private SimpleDateFormat dfDate = new SimpleDateFormat("dd.MM.yyyy");
	protected TextView description = null;
	protected int DESCRIPTION_DEFAULT_LINES = 5;
	protected ImageButton notificationButton = null;
	protected ImageButton o2RecordButton = null;
	protected ImageButton notificationMultiButton = null;
	protected LinearLayout imageContainer = null;
	protected View imageContainerPanel = null;
	protected View feedbackPanel = null;
	TextView feedbackText = null;
	Button feedbackYes = null;
	Button feedbackNo = null;
	/**
	 * Current step of the three-step feedback panel. It starts at asking for a like, and only the
	 * yes/no handlers in onCreate change it.
	 */
	int feedbackStatus = FEEDBACK_ASKFORLIKE;
	/**
	 * Created in onCreate and fed from onActivityResult, so the Facebook share dialog receives its
	 * outcome.
	 */
	CallbackManager callbackManager = null;
	ShareDialog shareDialog = null;
	/**
	 * Set when the feedback dialog's OK starts an upload, and cleared again in onPostExecute.
	 */
	protected SaveFeedbackTask currentFeedbackTask = null;
	protected AlertDialog feedbackDialog = null;
	protected ProgressDialog progressDialog = null;
	/**
	 * Feedback panel states. From ASKFORLIKE, yes moves to ASKFORRATING and no moves to
	 * ASKFORFEEDBACK. In either later state, no hides the panel for good, while yes opens the
	 * store page or the feedback dialog respectively.
	 */
	public static final int FEEDBACK_ASKFORLIKE = 1;
	public static final int FEEDBACK_ASKFORRATING = 2;
	public static final int FEEDBACK_ASKFORFEEDBACK = 3;
	
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
    /**
     * Fling limits in pixels and pixels per second, read by MyGestureDetector. A swipe needs more
     * than 120 px of horizontal travel at more than 200 px/s, with no more than 250 px of vertical
     * drift.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
	private ShareActionProvider mShareActionProvider;
	/**
	 * Intent extra holding the entry id as a decimal string; onCreate reads it with getStringExtra
	 * and parses it with Long.parseLong.
	 */
	public static final String ENTRY_ID = "entryId";
	/**
	 * Result extra that carries the requested entry id back to the caller as a long.
	 */
	public static final String RESULT_ID = "programresultid";
	
	/**
	 * Compared case-insensitively with the channel's country code when deciding whether the CSFD
	 * button stays visible.
	 */
	public static String REGION_CS_ID = "20141002161136484003004";
	
	private O2CredentialsService o2credentialservice;
	
	/**
	 * Hands the intent to the action bar share provider. Before onCreateOptionsMenu has stored the
	 * provider, the call does nothing.
	 */
	public void setShareIntent(Intent shareIntent) {
	  
	  if (mShareActionProvider != null) {
	    mShareActionProvider.setShareIntent(shareIntent);
	  }
	}
	
	/**
	 * Replaces this screen with a new DetailActivity for the neighbouring show: true moves to the
	 * later show, false to the earlier one. The finish() after startActivity removes the current
	 * instance, so repeated swipes do not stack detail screens on the back stack.
	 */
	public void SwitchToFollowingShow(boolean next)
	{
		TVEntry tv = GetFollowingShow(next);
		
		//change current show
		Intent intent = new Intent(DetailActivity.this, DetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		// The id travels as a string because onCreate reads ENTRY_ID with getStringExtra before
		// parsing it.
		intent.putExtra(ENTRY_ID, tv.getId().toString());
		startActivity(intent);
		// The slide direction follows the move: the later show enters from the right and the
		// earlier one from the left.
		if (next) {
			overridePendingTransition(R.anim.detailslide_in_right,R.anim.detailslide_out_left);
		}
		else {
			overridePendingTransition(R.anim.detailslide_in_left,R.anim.detailslide_out_right);
		}
		
		finish();  
	}
	
	/**
	 * Asks the database for entries on the same channel next to the current start date in the
	 * given direction, and takes the first element. Returns null when no entry is loaded or the
	 * list is empty. onCreate uses a null result to disable the prev/next buttons.
	 */
	public TVEntry GetFollowingShow(boolean next)
	{
		if (DetailEntry == null) {
			return null;
		}
		Database db = Database.getInstance();
		
		ArrayList<TVEntry> list = db.getFollowingEntry(DetailEntry.getKanalId(), DetailEntry.getStartDate(), next);
		//if we have anything
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;		
	}	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before the CallbackManager and any ShareDialog are
        // created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        
        setContentView(R.layout.detail_activity);
        
        o2credentialservice = new O2CredentialsService(DetailActivity.this);
        
        ThemeSupport.SetBackgroundColor(findViewById(R.id.rootView), ThemeSupport.GetBackgroundColor());
        ThemeSupport.SetActionBar(this, getActionBar());
        getActionBar().setDisplayHomeAsUpEnabled(true); //show home button
        ThemeSupport.SetBackgroundResource(findViewById(R.id.rootView), ThemeSupport.GetBackgroundResource());

		// Gesture detection
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		// Forwards every touch on the scroll view to the gesture detector, so flings reach
		// MyGestureDetector.onFling.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		Util.SetTitle(this, getTitle().toString());
        		
        // Assigned before ReadEntry and before the notification button setup, because
        // canBeNotified and addNotification read nm's time offset.
        nm = new ProgrammeNotifications(this.getApplicationContext());
        
        Intent intent = this.getIntent();
        
        // Without ENTRY_ID, DetailEntry stays null and the activity finishes below.
        if (intent.hasExtra(ENTRY_ID)) {
	        String entryId = intent.getStringExtra(ENTRY_ID);
	        // A non-numeric extra makes Long.parseLong throw NumberFormatException here, before
	        // any view is set up.
	        Long entryLong = Long.parseLong(entryId);
	        // ReadEntry calls finish() when the entry no longer exists; setup then stops below.
	        ReadEntry(entryLong);
	        
	        // Each tracking dimension is added only when its value loaded. A vanished entry
	        // therefore still sends the screen event, with an empty bundle.
	        Bundle data = new Bundle();
	        if (DetailChannel != null)
	        	data.putString(App.TRACKING_DIMENSION_CHANNEL, DetailChannel.getTitle());
	        if (DetailEntry != null)
	        	data.putString(App.TRACKING_DIMENSION_GENRE, App.TranslateGenreToTrackingKey(DetailEntry.getGenre()));
	        if (DetailEntry != null)
	        	data.putString(App.TRACKING_DIMENSION_PROGRAMNAME, DetailEntry.getTitle());
	        App.GetInstance().StartTrackingWithData("Program detail", data);
	        
	        // The result is set before the null check, so even when the entry vanished the caller
	        // receives RESULT_OK with the requested id.
	        Intent resultIntent = new Intent();
	        resultIntent.putExtra(RESULT_ID, entryLong);
	        setResult(Activity.RESULT_OK, resultIntent);   
        }
        // Reached both when the extra is absent and when ReadEntry found nothing. finish() alone
        // does not end onCreate, so the return is needed to skip the view setup that dereferences
        // DetailEntry.
        if (DetailEntry == null) {
        	finish();
        	return;
        }

        
        // Ad targeting keywords. Only the channel keyword is collected, and it is used only if
        // interstitials are prepared further down.
        ArrayList<String> keywords = new ArrayList<String>();
        if (DetailChannel != null) {
        	if (DetailChannel.getTitle() != null)
        		keywords.add("t_channel:" + formatAdKeyword(DetailChannel.getTitle()));
        }

        // The custom scroll view gets the detector directly as well as through the touch listener.
        GestureScrollView scroll = (GestureScrollView) findViewById(R.id.detail_base);
		scroll.myGesture = gestureDetector;
		scroll.setOnTouchListener(gestureListener);
        
        ImageButton btFb = (ImageButton)findViewById(R.id.detail_button_fb);
        btFb.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        App.GetInstance().TrackEvent("program-detail", "icons", "facebook", null);
				
				String title = GetShareText();
				String url = GetShareLink();
				ShareFb(title, url);		
			}
		});
        
        ImageButton btCsfd = (ImageButton)findViewById(R.id.detail_button_csfd);
        // The outside-site buttons get click handlers only when the device language is Czech or
        // Slovak; otherwise they are removed from the layout. The CSFD button's visibility is
        // decided again further down.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("cs") || Locale.getDefault().getLanguage().equalsIgnoreCase("sk"))
        {
	        btCsfd.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        App.GetInstance().TrackEvent("program-detail", "icons", "csfd", null);
					
					App.searchCSFD(DetailActivity.this, DetailEntry.getTitle());					
				}
			});
        }
        else {
        	btCsfd.setVisibility(View.GONE);
        }
        
        ImageButton btKino = (ImageButton)findViewById(R.id.detail_button_kinobox);
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("cs") || Locale.getDefault().getLanguage().equalsIgnoreCase("sk"))
        {
	        btKino.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        App.GetInstance().TrackEvent("program-detail", "icons", "kinobox", null);
					
					App.searchKINOBOX(DetailActivity.this, DetailEntry.getTitle());					
				}
			});
        }
        else {
        	btKino.setVisibility(View.GONE);
        }

        ImageButton btImdb = (ImageButton)findViewById(R.id.detail_button_imdb);
        btImdb.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        App.GetInstance().TrackEvent("program-detail", "icons", "imdb", null);
				
				App.searchIMDB(DetailActivity.this, DetailEntry.getTitle());					
			}
		});
        
        notificationMultiButton = (ImageButton)findViewById(R.id.detail_button_notify_multi);
        notificationMultiButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles watch-list membership. An existing item that covers this entry is
				// removed together with its notifications. Otherwise a new item is built from the
				// entry and handed to arrangeNotifications.
				WatchListItem watched = findWatched(DetailEntry);
			    App.GetInstance().TrackEvent("program-detail", "icons", "notification-watchlists-alert-add", null);
		        
				// The single-show notification button records the same event key, so both buttons
				// count toward the same feedback trigger.
				prefs.saveFeedbackEvent("feedback_event_notification");
		        
				if (watched != null) {
					//DISABLE WATCH LIST ITEM
					App.GetInstance().RemoveNotificationsForItem(watched);
					prefs.removeWatchListItem(watched);
				    Toast.makeText(DetailActivity.this, getString(R.string.WATCHLIST_Removed), Toast.LENGTH_SHORT).show();
					//read it again in watchlist UI
					onWatchlistChanged();
					
				}
				else {
					//CREATE WATCH LIST ITEM
					WatchListItem item = new WatchListItem();
					item.OriginalName = DetailEntry.getTitle();
					// The display name comes from the title and the normalized name from the
					// display name, so these two assignments must stay in this order.
					item.DisplayName = WatchListItem.CreateDisplayName(DetailEntry.getTitle());
					item.NormalizedName = WatchListItem.Normalize(item.DisplayName);
					// The genre belongs to the new item.
					item.Genre = DetailEntry.getGenre();
					
					// Year stays null when the entry has no detail block.
					item.Year = null;
					
					if (DetailEntry.getDetail() != null)
						item.Year = DetailEntry.getDetail().Yr;
					
					// The entry argument is null here, whereas addNotification passes the entry
					// with a null item.
					arrangeNotifications(null, item);
				}
			}
		});
        
        //iniitialize notification button states
        notificationButton = (ImageButton)findViewById(R.id.detail_button_notify);
        // When the show starts too soon or has already started, the button gets no click handler
        // and only the disabled background.
        if (canBeNotified(DetailEntry)) {
        	notificationButton.setOnClickListener(new OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {
        			prefs.saveFeedbackEvent("feedback_event_notification");
        			App.GetInstance().TrackEvent("program-detail", "icons", "notification-tv-program-alert-add", null);
        			addNotification(DetailEntry);
        		}
        	});}
        else
        	notificationButton.setBackgroundResource(R.drawable.button_disabled_bg);
        
        //O2 button
        o2RecordButton = (ImageButton)findViewById(R.id.detail_button_o2record);
        // One button toggles remote recording: it erases when the entry is already marked planned
        // and records otherwise. rebindO2Recording keeps the icon in step after each result.
        o2RecordButton.setOnClickListener(new OnClickListener() {
		
        	@Override
        	public void onClick(View v) {
        		App.GetInstance().TrackEvent("program-detail", "icons", "o2", null);
        		if (DetailEntry.isO2planned()) {
        			eraseO2(DetailEntry);
        		}
        		else { 
        			recordO2(DetailEntry);
        		}
        	}
        });
        
        //hide if disabled
        if (!O2CredentialsService.isO2Enabled())
        	o2RecordButton.setVisibility(View.GONE);
        else if (DetailChannel.getO2Id() == null || !DetailChannel.getO2Id().endsWith("_o2")) {
        	o2RecordButton.setVisibility(View.GONE);
        }

        ImageButton btCalendar = (ImageButton)findViewById(R.id.detail_button_calendar);
        btCalendar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        App.GetInstance().TrackEvent("program-detail", "icons", "calendar", null);
				// The calendar title is built from a resource pattern, with the show title first
				// and the channel title second. The show's start and stop dates bound the event.
				String title = String.format(DetailActivity.this.getString(R.string.DETAIL_Calendar_Format), DetailEntry.getTitle(), DetailChannel.getTitle());
				App.GetInstance().AddCalendar(title, DetailEntry.getStartDate(), DetailEntry.getStopDate(), DetailActivity.this);
			}
		});
        
        this.feedbackPanel = this.findViewById(R.id.feedbackPanel);
        // The panel appears only while the preferences say to ask for feedback.
        if (prefs.shouldAskForFeedback())
        	feedbackPanel.setVisibility(View.VISIBLE);
        else 
        	feedbackPanel.setVisibility(View.GONE);
        
        this.feedbackText = (TextView)this.findViewById(R.id.feedbackPanel_Text);
        this.feedbackYes = (Button)this.findViewById(R.id.feedbackPanel_Yes);
        this.feedbackNo = (Button)this.findViewById(R.id.feedbackPanel_No);
        
		// The panel starts with the ASKFORLIKE texts, matching feedbackStatus's initial value.
		this.feedbackText.setText(this.getString(R.string.FEEDBACK_AskForLike)); 
		this.feedbackNo.setText(this.getString(R.string.FEEDBACK_AskForLike_No));
		this.feedbackYes.setText(this.getString(R.string.FEEDBACK_AskForLike_Yes));

        this.feedbackNo.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v)
        	{
        		if (feedbackStatus == FEEDBACK_ASKFORLIKE)
        		{
        			feedbackStatus = FEEDBACK_ASKFORFEEDBACK; //send feedback
        			feedbackText.setText(DetailActivity.this.getString(R.string.FEEDBACK_AskForFeedback));
        			feedbackNo.setText(DetailActivity.this.getString(R.string.FEEDBACK_AskForFeedback_No));
        			feedbackYes.setText(DetailActivity.this.getString(R.string.FEEDBACK_AskForFeedback_Yes));        		
        		}
        		else if (feedbackStatus == FEEDBACK_ASKFORRATING)
        		{
        			//cancel
        			prefs.setFeedbackHide(true);
        			feedbackPanel.setVisibility(View.GONE);
        		}
        		else if (feedbackStatus == FEEDBACK_ASKFORFEEDBACK)
        		{
        			//cancel
        			prefs.setFeedbackHide(true);
        			feedbackPanel.setVisibility(View.GONE);        			
        		}
        	}
        });
        
        this.feedbackYes.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v)
        	{
        		if (feedbackStatus == FEEDBACK_ASKFORLIKE)
        		{
        			feedbackStatus = FEEDBACK_ASKFORRATING; //rate app
        			feedbackText.setText(DetailActivity.this.getString(R.string.FEEDBACK_AskForRating));
        			feedbackNo.setText(DetailActivity.this.getString(R.string.FEEDBACK_AskForRating_No));
        			feedbackYes.setText(DetailActivity.this.getString(R.string.FEEDBACK_AskForRating_Yes));
        		}
        		else if (feedbackStatus == FEEDBACK_ASKFORRATING)
        		{
        			//rate
                    prefs.setFeedbackHide(true);
        			feedbackPanel.setVisibility(View.GONE);        			
        			
        			// Tries the store app's market scheme first. If no activity handles it, the
        			// catch falls back to the web store page for the same package.
        			Uri uri = Uri.parse("market://details?id=" + getPackageName());
    		        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    		        // NO_HISTORY keeps the store out of this app's back stack, and NEW_DOCUMENT
    		        // with MULTIPLE_TASK opens it in a task of its own.
    		        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    		        try {
    		            startActivity(goToMarket);
    		        }
    		        catch (ActivityNotFoundException e)
    		        {
    	                Intent goToGooglePlay = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
    	                startActivity(goToGooglePlay);    	            
    		        }
        		}
        		else if (feedbackStatus == FEEDBACK_ASKFORFEEDBACK)
        		{
        			ShowFeedbackDialog();        			        			
        		}
        	}
        });
        
        // Always true at this point, because the null case returned above. The block fills every
        // visible panel from the entry and its detail.
        if (DetailEntry != null) {

        	TVEntryDetail detail = DetailEntry.getDetail();
        	
        	//request for ad
            if (detail != null) {
            	// Interstitial ads are prepared only for users without unlocked features, and only
            	// when detail.Tr has at least one element.
            	if (!App.GetInstance().HasUnlockedFeatures()) { 
            		if ((detail.Tr != null) && (detail.Tr.size() > 0)) {
	                    this.prepareInterstitialAds(keywords);
	                }
            	}                    
            }
            
            // Each open appends a log entry with the channel, the show start and the viewing time,
            // both times in milliseconds since the epoch.
            ActivityLogItem item = new ActivityLogItem();
            item.channelId = DetailEntry.getKanalId();
            item.showStart = DetailEntry.getStartDate().getTime();
            item.showViewed = new Date().getTime();
            prefs.addActivityLog(item);
        	        	
            TextView detail_time = (TextView)findViewById(R.id.detail_time);
            detail_time.setText(dfTime.format(DetailEntry.getStartDate()));
            detail_time.setTextColor(ThemeSupport.GetDetailTime());

            TextView detail_date = (TextView)findViewById(R.id.detail_date);
            detail_date.setText(dfDate.format(DetailEntry.getStartDate()));
            detail_date.setTextColor(ThemeSupport.GetDetailDate());

            ImageView detail_searchButtonImage = (ImageView)findViewById(R.id.detail_searchButton_image);
            TextView detail_searchButtonText = (TextView)findViewById(R.id.detail_searchButton_text);
            detail_searchButtonImage.setImageResource(ThemeSupport.GetDetailSearchButtonImage());

            
            TextView  detail_channel = (TextView)findViewById(R.id.detail_channel);
            detail_channel.setText(DetailChannel.getTitle());
            detail_channel.setTextColor(ThemeSupport.GetDetailChannel());

            String customFont = ThemeSupport.GetDetailTitleFont();
            String customSubFont = ThemeSupport.GetDetailSubTitleFont();

            // The title font goes to the time and the search button label; the subtitle font below
            // goes to the date and channel. A null font name keeps the layout's typeface.
            if (customFont != null) {
	            Typeface font = TypefaceSpan.CreateTypeface(this, customFont);
	            detail_time.setTypeface(font);    
	            
	            //set the font also to the image lower
	            detail_searchButtonText.setTypeface(font);            
            }
            detail_searchButtonText.setTextColor(ThemeSupport.GetAccentColor());
            
            if (customSubFont != null) {
	            Typeface font = TypefaceSpan.CreateTypeface(this, customSubFont);
	          
	            //now set to other header fields
	            detail_date.setTypeface(font);
	            detail_channel.setTypeface(font);        
            }
            
            TextView detail_title = (TextView)findViewById(R.id.detail_title);
            detail_title.setTextColor(ThemeSupport.GetDetailTitle());
            detail_title.setText(DetailEntry.getTitle());
            
            // The title font name is read again, and fTitle is reused for the info line, genres,
            // trailer title and image title.
            String cTitleFont = ThemeSupport.GetDetailTitleFont();
            Typeface fTitle = null;
            if (cTitleFont != null) {
            	fTitle = TypefaceSpan.CreateTypeface(this, cTitleFont);
            }
            if (fTitle != null)
            	detail_title.setTypeface(fTitle);

            //description
            description = (TextView)findViewById(R.id.detail_description);
            description.setTextColor(ThemeSupport.GetDetailDescription());
            // The full description wins when it is non-empty; otherwise the short description is
            // shown. Literal backslash-n sequences in the stored text become HTML line breaks
            // before Html.fromHtml parses the text, because plain whitespace would collapse into
            // spaces.
            if ((DetailEntry.getDescription() != null) && (DetailEntry.getDescription().length() > 0))
            	description.setText(Html.fromHtml(DetailEntry.getDescription().replace("\\n", "<br />")));
            else
            	description.setText(Html.fromHtml(DetailEntry.getShortDescription().replace("\\n","<br />")));
            
            ImageView detail_Image = (ImageView)findViewById(R.id.detail_image);
            
            LinearLayout buttonSearch = (LinearLayout)findViewById(R.id.detail_searchButton);
            // The search button opens SearchActivity with the display-name form of the title and a
            // filter for shows.
            buttonSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					App.GetInstance().TrackEvent("program-detail", "search", "button", null);
					
					Intent intent = new Intent(DetailActivity.this, SearchActivity.class);
					intent.setAction(Intent.ACTION_SEARCH);
					intent.putExtra(SearchManager.QUERY, WatchListItem.CreateDisplayName(DetailEntry.getTitle()));
					intent.putExtra(SearchActivity.FILTER_TYPE, SearchActivity.FILTER_TYPE_SHOWS);
			        startActivity(intent);	
				}
			});
            
            ImageButton switchPrev = (ImageButton)findViewById(R.id.detail_switchPrevButton);
            switchPrev.setImageResource(ThemeSupport.GetDetailButtonPrevDrawable());
            // Each neighbour is queried once here. When one is missing, its button is disabled and
            // switched to the disabled image instead of getting a handler.
            TVEntry tvPrev = GetFollowingShow(false);
            if (tvPrev != null) {
            	switchPrev.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					SwitchToFollowingShow(false);
    				}
    			});            	
            }
            else 
            {
            	switchPrev.setEnabled(false);
            	switchPrev.setImageResource(R.drawable.btn_prev_disabled);
            }
            
            ImageButton switchNext = (ImageButton)findViewById(R.id.detail_switchNextButton);
            TVEntry tvNext = GetFollowingShow(true);
            switchNext.setImageResource(ThemeSupport.GetDetailButtonNextDrawable());
            if (tvNext != null) {
            	switchNext.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					SwitchToFollowingShow(true);
    				}
    			});            	
            }
            else 
            {
            	switchNext.setEnabled(false);
            	switchNext.setImageResource(R.drawable.btn_next_disabled);
            }
            
            final TextView detail_yearcountry = (TextView)findViewById(R.id.detail_yearcountry);
            final TextView detail_genres = (TextView)findViewById(R.id.detail_genres);
            final TextView detail_cast_body = (TextView)findViewById(R.id.detail_panel_cast_content);
            final TextView detail_directors_body = (TextView)findViewById(R.id.detail_panel_directors_content);
            final View panelCast = findViewById(R.id.detail_panel_cast);
            final View panelDirectors = findViewById(R.id.detail_panel_directors);
            final View descriptionPanel = findViewById(R.id.panel_description);
            final View divider = this.findViewById(R.id.detail_genreDivider);
            
            // Genre text stays empty when the genre is null or not positive. That later hides the
            // genre view and the divider.
            String genreValue = "";
            if ((DetailEntry.getGenre() != null) && (DetailEntry.getGenre() > 0)) {
            	genreValue = Genre.translate(DetailEntry.getGenre());
            }
            
            // Of the buttons wired above for cs/sk languages, only channels with the region id
            // REGION_CS_ID show the CSFD button.
            if ((DetailChannel != null) && (DetailChannel.getCountryCode().equalsIgnoreCase(REGION_CS_ID)) && btCsfd.hasOnClickListeners()) {
            	btCsfd.setVisibility(View.VISIBLE);
            }
            else {
            	btCsfd.setVisibility(View.GONE);
            }
            
            if (detail != null) {		 	  
 
    			// RAITNGS
    			final ViewGroup ratingPanelView = (ViewGroup) findViewById(R.id.detail_panel_rating);
    			// The rating panel shows only when detail.RI is set. Its click handler opens
    			// RatingActivity with RI, RV and the title, but only for a logged-in and verified
    			// user; anyone else gets a toast asking them to log in first.
    			if (detail.RI != null) {
    				ratingPanelView.setVisibility(View.VISIBLE);
    				RatingActivity.createRating(this, ratingPanelView, (v) -> {
    					// A fresh preferences object reads the login state at click time, not at
    					// setup, so a login made meanwhile counts.
    					GlobalPreferences prefs = new GlobalPreferences(this);
    					if (prefs.getLoggedIn() && prefs.getLoggedInVerified()) {
    						Intent ratingIntent = new Intent(this,RatingActivity.class);
    						ratingIntent.putExtra("ratingId", detail.RI);
    						ratingIntent.putExtra("ratingValue", detail.RV);
    						ratingIntent.putExtra("ratingTitle", DetailEntry.getTitle());
    						startActivity(ratingIntent);
    					}
    					else {
    						Toast.makeText(this, getString(R.string.RATE_LoginFirst), Toast.LENGTH_LONG).show();
    					}
    				}, detail.RV, false);
    			}
    			else {
    				ratingPanelView.setVisibility(View.GONE);
    			}
    			
    			// Builds the info line in a fixed order. First come the countries (name preferred,
    			// code when the name is blank), then detail.Yr, then labels for each true SR, VBW,
    			// AL, AR and AT flag, then trimmed VRt, VQ and Ra. Null or blank values are
    			// skipped. For example, one country name, a Yr value and a true AL give three
    			// parts joined with " / ".
    			ArrayList<String> strings = new ArrayList<String>();
    			if (detail.Co != null) {
        			for (TVEntryCountry country : detail.Co) {
        				if ((country.Name != null) && (country.Name.trim().length() > 0))
        					strings.add(country.Name.trim());
        				else if ((country.Code != null) && (country.Code.trim().length() > 0))
        					strings.add(country.Code.trim());
        			}    				
    			}
    			
    			if ((detail.Yr != null) && (detail.Yr.trim().length() > 0)) {
    				strings.add(detail.Yr.trim());
    			}
    			
    	        if ((detail.SR != null) && (detail.SR)) {
    	        	strings.add(getString(R.string.DETAIL_Subtitles));
    	        }    
    	        
    	        if ((detail.VBW != null) && (detail.VBW)) {
    	        	strings.add(getString(R.string.DETAIL_BlackWhite));
    	        }
    	        
    	        if ((detail.AL != null) && (detail.AL)) {
    	        	strings.add(getString(R.string.DETAIL_Live));		
    	        }
    	        
    	        if ((detail.AR != null) && (detail.AR)) {
    	        	strings.add(getString(R.string.DETAIL_Rerun));
    	        }
    	        
    	        if ((detail.AT != null) && (detail.AT)) {
    	        	strings.add(getString(R.string.DETAIL_Tip));
    	        }
    	        
    	        if ((detail.VRt != null) && (detail.VRt.trim().length() > 0)) {
    	        	strings.add(detail.VRt.trim());
    	        }       
    	        
    	        if ((detail.VQ != null) && (detail.VQ.trim().length() > 0)) {
    	        	strings.add(detail.VQ.trim());
    	        }
    	        
    	        if ((detail.Ra != null) && (detail.Ra.trim().length() > 0)) {
    	        	strings.add(detail.Ra.trim());            	
    	        }
    	        
    	        // When no part was collected, the joined text is empty and the view is hidden
    	        // instead.
    	        String info = TextUtils.join(" / ", strings);
    	        
    	        if (strings.size() > 0) {
    	            detail_yearcountry.setTextColor(ThemeSupport.GetDetailTitle());
    	            detail_yearcountry.setText(info);
    	            
    	            if (fTitle != null)
    	            	detail_yearcountry.setTypeface(fTitle);    	            
    	        }
    	        else {
    	        	detail_yearcountry.setVisibility(View.GONE);
    	        }
    	        
    	        if (genreValue.length() > 0) {
    	            detail_genres.setText(genreValue.toUpperCase());
    	            detail_genres.setTextColor(ThemeSupport.GetDetailTitle());

    	            if (fTitle != null)
    	            	detail_genres.setTypeface(fTitle);    	            
                }
    	        else {
    	        	detail_genres.setVisibility(View.GONE);
    	        }
                 
                // The divider stays only when both genre text and info text are shown.
                if ((genreValue.length() == 0) || (strings.size() == 0))
                	divider.setVisibility(View.GONE);
    	        
                // The description panel stays when there is genre text, info text or a rating id;
                // it is hidden only when all three are absent.
                if ((genreValue.length() == 0) && (strings.size() == 0) && (detail.RI == null))
                	descriptionPanel.setVisibility(View.GONE);
                else
                	descriptionPanel.setVisibility(View.VISIBLE);
                
                final LinearLayout extra_image = (LinearLayout)findViewById(R.id.detail_additionalImages);
                imageContainer = extra_image;
                this.imageContainerPanel = findViewById(R.id.detail_additionalImagesContainer);
                
                LinearLayout panelActions = (LinearLayout)findViewById(R.id.detail_panel_actions);

                // Adds one 48 dp square button with 5 dp margins for each link whose type is yt,
                // fb or url, compared case-insensitively; other types are skipped. At density 2.0
                // that makes a 96 px button with 10 px margins.
                if (detail.Li != null) {
                	for (final TVEntryLink link : detail.Li) {
                		if (link.Lt.equalsIgnoreCase("yt") || link.Lt.equalsIgnoreCase("fb") || link.Lt.equalsIgnoreCase("url")) {                		
	                        final ImageButton newImageButton = new ImageButton(this);
	                        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
	                        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
	                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
	                        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(width, height);
	                        lay.setMargins(margin, margin, margin, margin);
	                        newImageButton.setLayoutParams(lay);
	                        
	                        panelActions.addView(newImageButton);            	
	                        
	                        if (link.Lt.equalsIgnoreCase("yt")) {                        	
	                        	newImageButton.setBackgroundResource(R.drawable.button_detail_youtube_bg);
	                        	newImageButton.setImageResource(R.drawable.detail_youtube);
	                        }
	                    
	                        else if (link.Lt.equalsIgnoreCase("fb")) {
	                        	newImageButton.setBackgroundResource(R.drawable.button_detail_fb_bg);
	                        	newImageButton.setImageResource(R.drawable.detail_fb_page);
	                        }
	                        
	                        else if (link.Lt.equalsIgnoreCase("url")) {
	                        	newImageButton.setBackgroundResource(R.drawable.button_active_bg);
	                        	newImageButton.setImageResource(R.drawable.detail_www);
	                        }
	                        
	                        newImageButton.setOnClickListener(new View.OnClickListener() {
	        				
	                        	@Override
	                        	public void onClick(View v) {
	                        		
	                        		// The tracking label depends on the link type. The link opens
	                        		// afterwards only when its address is non-null.
	                        		if (link.Lt.equalsIgnoreCase("yt")) {
	                        			App.GetInstance().TrackEvent("program-detail", "icons", "youtube", null);
	                        		}
	                        		else if (link.Lt.equalsIgnoreCase("fb")) {
	                        			App.GetInstance().TrackEvent("program-detail", "icons", "series-facebook-page", null);
	                        		}
	                        		else if (link.Lt.equalsIgnoreCase("url")) { 
	                        			App.GetInstance().TrackEvent("program-detail", "icons", "series-web-page", null);
	                        		}
	                        		
	                        		if (link.Ll != null) {
	                        			String url = link.Ll;
	                        			//validate the URL
	                        			if (!url.startsWith("http://") && !url.startsWith("https://")){
	                        				url = "http://" + url;
	                        			}
	                        			
	                        			Intent viewIntent = new Intent("android.intent.action.VIEW");
	                        			viewIntent.setData(Uri.parse(url));
	                        			startActivity(viewIntent);	                        			
	                        		}                		
	                        	}
	                        });
                        }
                	}                
                }
                
                //trailerspanel
                final ViewGroup trailers = (ViewGroup)findViewById(R.id.detail_trailerspanel);
                final View trailersPanel = findViewById(R.id.detail_trailerspanel_panel);
                boolean hasTrailer = false;
                // Only the first element of detail.Tr is shown. Its container is inserted at index
                // 0 of the trailer panel, it receives the programme title for tracking, and
                // RevertPlayer fills it.
                if (detail.Tr != null)
                {
                    if (detail.Tr.size() > 0) {
                    	trailersPanel.setVisibility(View.VISIBLE);
                    	
                    	TextView trailerTitle = (TextView)findViewById(R.id.detail_trailerspanel_title);
                        trailerTitle.setTextColor(ThemeSupport.GetDetailTitle());                        
                        
                        if (fTitle != null)
                        	trailerTitle.setTypeface(fTitle);
                        
                    	TVEntryTrailer tr = detail.Tr.get(0);
                    	
                    	RelativeLayout li = new RelativeLayout(this);
                    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    	li.setLayoutParams(params);
                        trailers.addView(li,0);
                        hasTrailer = true;
                        
                        Bundle data = new Bundle();
                        if (DetailEntry.getTitle() != null) {
                        	tr.ProgrammTitle = DetailEntry.getTitle();
                        	data.putString(App.TRACKING_DIMENSION_PROGRAMNAME, tr.ProgrammTitle);                        	
                        }
                        
                        App.GetInstance().StartTrackingWithData("Show trailer", data);
                        
                        RevertPlayer(li, tr);
                    }
                }
                
                // The trailer panel is hidden when the list is null or empty.
                if (!hasTrailer) {
                	trailersPanel.setVisibility(View.GONE);
                }
            	
                //additional images
                View imageContainerToBeHidden = findViewById(R.id.detail_additionalImagesContainer_panel);
                // Both image containers start hidden and are shown again only after at least one
                // image view has been added.
                extra_image.setVisibility(View.GONE);
                imageContainerPanel.setVisibility(View.GONE);
                
                TextView imageContainerTitle = (TextView)findViewById(R.id.detail_additionalImagesContainer_title);
                imageContainerTitle.setTextColor(ThemeSupport.GetDetailTitle());
                if (fTitle != null)
                	imageContainerTitle.setTypeface(fTitle);
                
                if ((detail.Im != null) && (detail.Im.size() > 0))
                {
                	   imageContainerToBeHidden.setVisibility(View.VISIBLE);
                       
                       if (detail.Im.size() > 0) {
                    	   
                    	   // Each image gets a 200 dp minimum box with fixed pixel margins, and
                    	   // its URL is BASE_URL followed by the element's Ur. Picasso loads
                    	   // asynchronously, and both success and failure schedule
                    	   // checkMultipleImagesSize, so the scroll box is re-evaluated after
                    	   // every load.
                    	   for (int i = 0; i < detail.Im.size(); i++) {
                    		   
                    		   //edit the image view programatically
     	                      ImageView imageView = new ImageView(this);
     	                      LayoutParams linParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
     	                      linParams.setMargins(0, 10, 20, 10);
     	                      imageView.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()));
     	                      imageView.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()));
     	                      imageView.setScaleType(ScaleType.FIT_CENTER);
     	                      imageView.setLayoutParams(linParams);
     	                      
     	                      extra_image.addView(imageView);
     	                      Picasso.get().load(XMLProgramRequest.BASE_URL + detail.Im.get(i).Ur).into(imageView, new com.squareup.picasso.Callback() {								
 								
 								@Override
 								public void onSuccess() {
 									checkMultipleImagesSize();
 								}
 								
 								@Override
 								public void onError(Exception e) {
 									checkMultipleImagesSize();
 								}
 							});
                    	   }
                    	   extra_image.setVisibility(View.VISIBLE);
                    	   imageContainerPanel.setVisibility(View.VISIBLE);
                       }
                }
                else imageContainerToBeHidden.setVisibility(View.GONE);
                
                //fill cast
                boolean foundCast = false;
                boolean foundDirector = false;
                // Joins crew members by role type. Actors appear as "Name (Role)", or just "Name"
                // when the role is empty; directors appear by name only; entries are separated by
                // a comma and space. Two actors where only the first has a role give "A (R), B".
                // Crew of any other role type is ignored.
                if (detail.Cr != null) {
                	String casts = "";
                	String directors = "";
                	for (TVEntryCrew cr : detail.Cr)
                	{
                		if (cr.RT.equalsIgnoreCase(TVEntryCrew.ROLETYPE_ACTOR))
                		{
                			foundCast = true;
                			if (casts.length() > 0) { casts += ", ";}
                			casts += cr.Na;
                			if ((cr.Ro != null) && (cr.Ro.length() > 0))
                			{
                				casts += " (" + cr.Ro + ")";
                			}
                		}
                		
                		if (cr.RT.equalsIgnoreCase(TVEntryCrew.ROLETYPE_DIRECTOR))
                		{
                			foundDirector = true;
                			if (directors.length() > 0) {directors += ", ";}
                			directors += cr.Na;
                		}
                	}
                	
                	// Each body is HTML: a bold header in the header colour, then the list in the
                	// cast colour. The text is set as spannable so the styling is kept.
                	detail_directors_body.setText(Html.fromHtml("<b><font color='" + ThemeSupport.GetTextHeaderColor() +"'>" + getString(R.string.DETAIL_Directors) + "</font></b>" +
                			"<font color='" + ThemeSupport.GetDetailCastAsHtml() + "'> " + directors + "</font>") , BufferType.SPANNABLE);
                	
                	detail_cast_body.setText(Html.fromHtml("<b><font color='" + ThemeSupport.GetTextHeaderColor() +"'>"+ getString(R.string.DETAIL_Cast) + "</font></b>" + 
                		" <font color='" + ThemeSupport.GetDetailCastAsHtml() + "'>" + casts + "</font>"), BufferType.SPANNABLE);
                }
                
                // Panels with no matching crew are hidden, which includes the case where detail.Cr
                // is null.
                if (!foundCast)
                {
                	panelCast.setVisibility(View.GONE);
                }
                if (!foundDirector)
                {
                	panelDirectors.setVisibility(View.GONE);
                }
        	}
            else {
            	// Without a detail block, the genre, info, image and crew views are all hidden.
            	detail_genres.setVisibility(View.GONE);
            	detail_yearcountry.setVisibility(View.GONE);
     			detail_Image.setVisibility(View.GONE);
     			panelCast.setVisibility(View.GONE);
     			panelDirectors.setVisibility(View.GONE);
            }
        }
        
        // The icons are set from the already loaded entry, without rereading the database.
        this.rebindNotification(false);
        this.rebindO2Recording(false);
        this.rebindWatchlist();

    }
    
    /**
     * Override of an inherited hook: it persists the item, schedules its notifications, refreshes
     * the icons through onWatchlistChanged and confirms with a toast.
     */
    @Override
    protected void addToWatchlist(WatchListItem item)
    {
        prefs.addWatchListItem(item);
        App.GetInstance().PlanWatchListForItem(item);
        onWatchlistChanged();
		Toast.makeText(DetailActivity.this, getString(R.string.WATCHLIST_Added), Toast.LENGTH_SHORT).show();
    }
    
    
    /**
     * Posts a check 1.5 s later on the main thread, which gives layout time to measure the loaded
     * images. The scroll box is shown only when the image row is wider than its panel. Each
     * finished load posts its own check, so with three images three checks run and the last one
     * decides.
     */
    protected void checkMultipleImagesSize() {

    	Handler h = new Handler();
    	h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				View box = findViewById(R.id.detail_additionalImagesContainerScroll);
				if (imageContainer.getWidth() > imageContainerPanel.getWidth()) {
					box.setVisibility(View.VISIBLE);
				}
				else {
					box.setVisibility(View.GONE);
				}
			}
		}, 1500);    	
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    // The action bar up arrow simply closes this screen, returning to whatever activity lies
	    // beneath it.
	    case android.R.id.home:
	      finish();
	      return true;

	    default:
	      return false;
	    }
	}
	
    @Override
    protected void onNotificationChanged(TVEntry entry) {
    	rebindNotification(true);
    }
    
	/**
	 * Toggles the single-show notification. The show must start later than now plus nm's offset in
	 * minutes: with an offset of 10, a show starting in 5 minutes falls through to the error
	 * toast. An already notified entry is removed instead, and the icon is refreshed only when the
	 * removal succeeded.
	 */
	private void addNotification(TVEntry entry) {
		
		Calendar notificationPeek = Calendar.getInstance();
		notificationPeek.add(Calendar.MINUTE, nm.getNotificationTimeOffset());
		
		if (entry.getStartDate().after(notificationPeek.getTime())) {
			if (!entry.isNotified()) {
				
				arrangeNotifications(entry, null);
			}
			else {
				if(nm.removeNotification(entry)) {
					onNotificationChanged(entry);
		            Toast.makeText( getApplicationContext(), R.string.TVGUIDE_NotificationDeleted, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText( getApplicationContext(), R.string.TVGUIDE_NotificationDeletionError, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText( getApplicationContext(), R.string.TVGUIDE_NotificationAddError, Toast.LENGTH_SHORT).show();
		}			
	}
	
	/**
	 * The button background is active while the show's stop time is still ahead, so a finished
	 * show looks disabled, though the click handler stays. The icon marks whether a recording is
	 * already planned. Passing true first reloads the entry, so the planned flag reflects the
	 * database write made by recordO2 or eraseO2.
	 */
	protected void rebindO2Recording(boolean rereadFromDb) {
		
		if (rereadFromDb)
			this.ReadEntry(DetailEntry.getId());
	
		Calendar currentDate = Calendar.getInstance();

		if (DetailEntry.getStopDate().after(currentDate.getTime()))
			o2RecordButton.setBackgroundResource(R.drawable.button_active_bg);
		else
			o2RecordButton.setBackgroundResource(R.drawable.button_disabled_bg);	
						
		if (DetailEntry.isO2planned())
			o2RecordButton.setImageResource(R.drawable.detail_o2_disabled);
		else 
			o2RecordButton.setImageResource(R.drawable.detail_o2);	
	}
	
	/**
	 * The icon shows the disabling variant while the entry is notified. Rereading keeps the icon
	 * consistent after notification changes stored through other paths.
	 */
	protected void rebindNotification(boolean rereadFromDb) {
		
		if (rereadFromDb)
			this.ReadEntry(DetailEntry.getId());
						
		if (DetailEntry.isNotified()) 
			notificationButton.setImageResource(R.drawable.detail_notify_disable);
		else
			notificationButton.setImageResource(R.drawable.detail_notify);
	}
	
	/**
	 * Uses isWatched, which scans the stored watch list again on every call.
	 */
	protected void rebindWatchlist() {
		
		if (isWatched(DetailEntry)) 
			notificationMultiButton.setImageResource(R.drawable.detail_notify_multi_disable);
		else
			notificationMultiButton.setImageResource(R.drawable.detail_notify_multi);
	}
	
	public void ShareFb(String title, String url)
	{
		publishFeedDialog(title, url);
	}
	
	/**
	 * The dialog is created on first use and reused afterwards. It shares a link with the text as
	 * its quote; when the dialog cannot show link content, a failure toast appears instead.
	 */
	private void publishFeedDialog( String quote, String contentUrl ) {
		if (shareDialog == null)
			shareDialog = new ShareDialog(this);

		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setQuote(quote)
					.setContentUrl(Uri.parse(contentUrl))
					.build();

			shareDialog.show(linkContent);
		}
		else {
			Toast.makeText(this, getString(R.string.DETAIL_Feed_PublishFail), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Both scans return the first item whose covers method accepts the entry. With overlapping
	 * items, the earlier one in the list wins, and findWatched's result is the item the watch-list
	 * button removes.
	 */
	protected boolean isWatched(TVEntry entry) {
		for(WatchListItem i : prefs.getWatchList().items) {
			if (i.covers(entry)) return true;
		}
		return false;
	}
	
	protected WatchListItem findWatched(TVEntry entry) {
		for(WatchListItem i : prefs.getWatchList().items) {
			if (i.covers(entry)) return i;
		}
		return null;
	}
	
	/**
	 * Applies the same time rule as addNotification and treats null as not notifiable. onCreate
	 * calls it once to decide whether the button gets a handler.
	 */
	private boolean canBeNotified(TVEntry entry) {
		Calendar notificationPeek = Calendar.getInstance();
		notificationPeek.add(Calendar.MINUTE, nm.getNotificationTimeOffset());
		
		if (entry != null) {
			if (entry.getStartDate().after(notificationPeek.getTime()))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Loads the entry and then its channel. When the entry no longer exists, a toast is shown
	 * through the application context, finish() is requested and DetailEntry becomes null, while
	 * DetailChannel keeps its previous value. onCreate tests that null and stops its setup.
	 */
	protected void ReadEntry(long entryId)
	{
        Database db = Database.getInstance();
		
        //GET THE ENTRY
        DetailEntry = db.getEntry(entryId);
        
        if (DetailEntry == null) 
        {
        	//we'll notify user and close the activity
            Toast.makeText(App.getAppContext(), this.getString(R.string.ERROR_ItemRemoved), Toast.LENGTH_LONG).show();
        	finish();
        	
        	return;
        }
        
        DetailChannel = db.getChannel(DetailEntry.getKanalId());		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu items
      getMenuInflater().inflate(R.menu.detail, menu);
      // Locate MenuItem with ShareActionProvider
      MenuItem item = menu.findItem(R.id.menu_item_share);
      // Fetch and store ShareActionProvider
      mShareActionProvider = (ShareActionProvider) item.getActionProvider();
      // The listener only tracks the chosen target's package name, which is empty when the intent
      // has no component.
      mShareActionProvider.setOnShareTargetSelectedListener(new OnShareTargetSelectedListener() {
		
		@Override
		public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
			String pkg = "";
			if ((intent != null) && (intent.getComponent() != null))
			  pkg = intent.getComponent().getPackageName();
			App.GetInstance().TrackEvent("program-detail", "share", pkg, null);
			return false;
		}
	});
      // The share intent can be set only now, because the provider exists only after the menu has
      // been inflated.
      setupShareIntent();
      // Return true to display menu
      return true;
    }
    
    // Returns the URI path to the Bitmap displayed in specified ImageView
    public Uri getLocalBitmapUri(ImageView imageView) {
        // Extract Bitmap from ImageView drawable
        Drawable drawable = imageView.getDrawable();
        // Returns null unless the image view currently shows a BitmapDrawable.
        Bitmap bmp = null;
        if (drawable instanceof BitmapDrawable){
           bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } else {
           return null;
        }
        // Store image to the public downloads directory
        Uri bmpUri = null;
        try {
            // Writes to a fixed file name in the public Downloads folder, so each call overwrites
            // the previous image. On IOException the stack trace is printed and null is returned.
            // PNG is lossless, so the quality value 90 has no effect.
            File file =  new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "share_image_aux.png");
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }
    
    // Call to update the share intent
    public void setupShareIntent() {
      // Populate the shared Intent with the text and link
      Intent shareIntent = new Intent();
      // The subject carries the readable text and the body carries the link, both sent as plain
      // text.
      shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, GetShareText());
      shareIntent.putExtra(Intent.EXTRA_TEXT, GetShareLink());
      shareIntent.setType("text/plain");      
      setShareIntent(shareIntent);
    }
	
    protected String GetShareLink()
    {
		// The start is formatted in GMT as year, month, day, hour and minute. The offset is the
		// device's current offset in minutes with its sign flipped. For a device two hours ahead
		// of GMT, getOffset returns 7200000 ms, giving -7200000 / 1000 / 60 = -120, so the link
		// ends with timeZone=-120. A show at 18:30 GMT ends its start parameter with 1830.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm"); 
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String startParam = df.format(DetailEntry.getStartDate());   
		//get current offset
		String offset = Integer.toString(-Calendar.getInstance().getTimeZone().getOffset(new Date().getTime()) / 1000/ 60);
		
		return XMLProgramRequest.BASE_URL + "show/" + DetailChannel.getId() + "/" + startParam + "/?timeZone=" + offset;
    }
    
    protected String GetShareText()
    {
		// Produces the title followed by the channel name, day.month. and time in parentheses,
		// using the device's time zone, unlike the GMT share link.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM. HH:mm");
		
		return DetailEntry.getTitle() + " (" + DetailChannel.getTitle() + " " + df.format(DetailEntry.getStartDate()) + ")";
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Forwards results to the Facebook callback manager, so the share dialog learns its
    	// outcome.
    	if (callbackManager != null)
    		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    private void eraseO2(final TVEntry entry) {
    	
        // Both recording calls follow the same order: register the listener, then look up the
        // channel and start the request only if the channel exists. An unknown channel therefore
        // produces neither a toast nor a request. Credentials come from a new service on the
        // application context.
        O2WebService service = new O2WebService();
        O2CredentialsService credServ = new O2CredentialsService(this.getApplicationContext());
        
		service.setEraseListener(new RecordListReceivedListener() {
			
			@Override
			public void onResult(Exception ex, O2ProgrammeListResponse o2Response) {
				if (ex != null) { 
		            //report error
					Toast.makeText(DetailActivity.this, getString(R.string.TVGUIDE_O2ConnectionError), Toast.LENGTH_LONG).show();
				}
				else {						
					// Only a valid response marks the entry as not planned in the database and
					// rebinds the button. An exception or an invalid response shows the connection
					// error and leaves the state unchanged.
					if (o2Response.isValid()) { 
						Toast.makeText(DetailActivity.this, getString(R.string.TVGUIDE_O2RecordingCancelled), Toast.LENGTH_LONG).show();
						Database.getInstance().updateProgrammeO2Recording(entry, false);
						rebindO2Recording(true);						
					}
					else		
						Toast.makeText(DetailActivity.this, getString(R.string.TVGUIDE_O2ConnectionError), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		Channel ch = Database.getInstance().getChannel(entry.getKanalId());
		if (ch != null) {
			Toast.makeText(DetailActivity.this, getString(R.string.TVGUIDE_ConnectingToO2), Toast.LENGTH_SHORT).show();
			// The show is identified by channel title and start date, with the login and password
			// taken from the stored credentials.
			service.eraseRecording(credServ.GetCredentials().getLogin(), credServ.GetCredentials().getPassword(), ch.getTitle(), entry.getStartDate());
		}
    }
    
    private void recordO2(final TVEntry entry) {
    	
        O2WebService service = new O2WebService();
        O2CredentialsService credServ = new O2CredentialsService(this.getApplicationContext());
        
		service.setRecordResponseReceivedListener(new RecordResponseReceivedListener() {

			@Override
			public void onResult(Exception ex, O2RecordResultEnum recordResult) {
				
				if (ex != null) {
					//report error
					Toast.makeText(DetailActivity.this, getString(R.string.TVGUIDE_O2ConnectionError), Toast.LENGTH_LONG).show();
				}
				else {
					// The result's own message is always shown. Both OK and REQUEST_ALREADY_EXISTS
					// are stored as planned; any other result leaves the entry unchanged.
					Toast.makeText(DetailActivity.this, recordResult.getMessage(DetailActivity.this), Toast.LENGTH_LONG).show();
					if (recordResult.equals(O2RecordResultEnum.OK) || recordResult.equals(O2RecordResultEnum.REQUEST_ALREADY_EXISTS)) {
						Database.getInstance().updateProgrammeO2Recording(entry, true);
						rebindO2Recording(true);
					}
				}				
			}
		});

		Channel ch = Database.getInstance().getChannel(entry.getKanalId());
		if (ch != null) {
			Toast.makeText(DetailActivity.this, getString(R.string.TVGUIDE_ConnectingToO2), Toast.LENGTH_SHORT).show();  
			service.recordProgramme(credServ.GetCredentials().getLogin(), credServ.GetCredentials().getPassword(), ch.getTitle(), entry.getStartDate());
			}
    }

	@Override
	protected void onWatchlistChanged() {
		// Refreshes the watch-list icon, then rereads the entry so the single-show icon matches
		// the stored notification state.
		rebindWatchlist();
		rebindNotification(true);
	}
	
	public void ShowFeedbackDialog()
	{
		// The dialog cannot be dismissed by back or by touching outside it. OK starts a
		// SaveFeedbackTask with the typed text and closes the dialog; Cancel just closes it. The
		// dialog reference is kept for onPostExecute.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.FEEDBACK_AskForFeedback_Dialog_Title);
		builder.setMessage(R.string.FEEDBACK_AskForFeedback_Dialog_Message);
		builder.setCancelable(false);
		
		final EditText input = new EditText(this);
		LayoutParams lay = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lay);
		builder.setView(input);
		
		builder.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	String data = input.getText().toString();
		    	
			    // The task's fields are filled before execute, so doInBackground reads them on the
			    // worker thread.
			    currentFeedbackTask = new SaveFeedbackTask();
			    currentFeedbackTask.comments = data;
			    currentFeedbackTask.context = DetailActivity.this;
			    currentFeedbackTask.execute(0);
		    	
		        dialog.dismiss();
		    }
		});
		
		builder.setNegativeButton(R.string.COMMON_Cancel, new DialogInterface.OnClickListener() {
		
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		});
		
		feedbackDialog = builder.show();
	}
	
    /**
     * Posts the comments to the server's savefeedback endpoint off the main thread. A
     * non-cancelable, indeterminate progress dialog is shown in onPreExecute and dismissed in
     * onPostExecute on the main thread.
     */
    private class SaveFeedbackTask extends AsyncTask<Integer, Integer, NetworkResult> {

        public Boolean IsRunning = false;
        public String comments;
        public Context context;
        
        @Override
        protected NetworkResult doInBackground(Integer... params) {
        	
        	IsRunning = true;
            String url = XMLProgramRequest.BASE_SECURE_URL + "data/user/savefeedback";
           
            List<NameValuePair> items = new ArrayList<NameValuePair>();
            
            items.add(new BasicNameValuePair("comments", comments));
    		// The response is turned into a NetworkResult, whose Success flag decides what
    		// onPostExecute does.
    		return App.DeserializeNetworkResponse(App.GetXmlResponse(url, items, true));
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
             if (progressDialog != null)
                    progressDialog.setProgress(progress[0]);
        }

        @Override
		protected void onPreExecute() {
    	   progressDialog = new ProgressDialog(DetailActivity.this);
           progressDialog.setMessage(getString(R.string.FEEDBACK_AskForFeedback_Dialog_Progress));
           progressDialog.setIndeterminate(true);
           progressDialog.setCancelable(false);
           progressDialog.show();
        }

        @Override
        protected void onPostExecute(NetworkResult result) {
        	
       		 if (progressDialog != null)
                progressDialog.dismiss();
       		
	   			// On success the panel is hidden for good. On failure only a toast appears and the
	   			// panel stays, so the user can try again through it.
	   			if (result.Success)
	   			{	
		   			 Toast.makeText(DetailActivity.this, R.string.FEEDBACK_AskForFeedback_Dialog_Sent, Toast.LENGTH_LONG).show();
			
		   			 //close if necessary
		   			if (feedbackDialog != null) {
			  			feedbackDialog.dismiss();
			  			feedbackDialog = null;
		   			}
		   			
		  			 prefs.setFeedbackHide(true);
		  			 feedbackPanel.setVisibility(View.GONE);
	   			}
	   			else {
		   			 Toast.makeText(DetailActivity.this, R.string.FEEDBACK_AskForFeedback_Dialog_SentFailure, Toast.LENGTH_LONG).show();
	   			}

   			IsRunning = false;
   			// Clearing the field lets a later dialog start a new task.
   			currentFeedbackTask = null;
        }
    }
	
    /**
     * Turns horizontal flings on the scroll view into moves to the neighbouring show.
     */
    class MyGestureDetector extends SimpleOnGestureListener {
    	
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            try {
                // A fling from x=500 to x=300 at 800 px/s with 40 px of vertical drift travels 200
                // px leftward and switches to the next show; the same fling with 300 px of drift
                // is ignored. Exceptions are swallowed and false is always returned, so the touch
                // listener reports the event as unhandled.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {                    
                    SwitchToFollowingShow(true);
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    SwitchToFollowingShow(false);
                }
            } catch (Exception e) {
                // nothing
            }
            return false;
        }     

    }
}
