/*
 * Shows the day's TV programmes for the favourite channels as a horizontally scrolling grid, with
 * one row per channel and each programme box as wide as its running time. Drawing waits for two
 * flags. The first size change of the content layout sets measured and starts a download. The
 * download's finished callback sets loaded, picks channels with setChannels and draws rows with
 * fillIfReady. setChannels also finds the earliest start across those channels, which is the x
 * origin shared by every row, every spacer and the current-time line. The action-bar spinner picks
 * a day offset and repeats the download, and taps open TVListView or DetailActivity.
 */
package com.cylevel.tvprogram.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.ProgramDownloader;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.listeners.DownloadFinishedListener;
import com.cylevel.tvprogram.listeners.DownloadProgressListener;
import com.cylevel.tvprogram.listeners.SizeChangedListener;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;
import com.cylevel.tvprogram.views.LinearLayoutCustom;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OverviewActivity extends BaseAdActivity {
	private static final int ACTIVITY_DETAIL = 2;
	/**
	 * Pixel sizes converted from dp in onCreate through calculateDPI. dimDipPerMinute is the
	 * number of pixels drawn per minute of air time, so every horizontal length in the grid is
	 * minutes times this value; for example, 3 dp at density 2 gives 6 px per minute.
	 */
	private int dimDipPerMinute;
	private int dimRowHeight;
	private int dimProgrammePadding;
	private int dimRowLeftMargin;
	private int dimProgrammeLeftMargin;
	private int dimProgrammeBottomMargin;
	private int dimRedLineWidth;
	private int dimTimeLineHeight;
	private int dimIconMarginLeft;
	private int dimIconMarginTop;
	private int dimIconMarginBottom;
	private int dimIconWidth;
	private int dimIconHeight;
	private TextView warningText;
	private ImageView warningImage;
	/**
	 * Loaded once in onCreate from the database. setChannels takes its window of channels from
	 * this list by index, and a null or empty list makes the download callback show the no-results
	 * warning instead of rows.
	 */
	private ArrayList<Channel> favouriteChannels = null;
	private HorizontalScrollView horizontalScroll;
	private ProgressBar progressHorizontal;
	private Spinner spinner;
	private RelativeLayout progressLayout;
	private LinearLayoutCustom contentLinear;
	private LinearLayout iconLayout;
	private View redLine;
	private View lastSelectedBox;
	private ProgramDownloader downloader = null;
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 420;
	Resources res = null;
	String packageName = null;
	/**
	 * Day offset from today, equal to the spinner position, with 0 meaning today. It selects the
	 * day for every programme query and is passed on to TVListView.
	 */
	private int currentDay = 0;
	protected ShowcaseView currentShowcaseView = null;
	private boolean ignoreFirstSpinnerEvent = false;
	private TextView txtLoading;
	private Animation animFadeIn;
	Animation mLeftInAnimation, mTopOutAnimation, mBottomInAnimation, mTopInAnimation, mBottomOutAnimation;
	private ImageView image = null;
	private Typeface fontTime = null, fontTitle = null;
	boolean animating = false;
    RelativeLayout movingLayout;
	LinearLayout.LayoutParams params;
	/**
	 * Reacts to a new day in the spinner. Picking the day already shown does nothing, so selecting
	 * position 0 while today is displayed causes no reload. A different day resets the channel
	 * window to the first favourite and downloads that day's programmes.
	 */
	AdapterView.OnItemSelectedListener spinnerClicked = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
			if (position != currentDay) {
				// prevent repeated display
				if (!ignoreFirstSpinnerEvent) {
					currentDay = position;
					currentPosition = 0;
					retrieveProgrammes(true);
				} else {
					// While ignoreFirstSpinnerEvent is set, one differing selection is swallowed
					// and the flag is cleared, so the next selection is handled normally.
					ignoreFirstSpinnerEvent = false;
				}
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	/**
	 * Earliest programme start and latest programme stop over the channels chosen by setChannels,
	 * which first resets them to Long.MAX_VALUE and Long.MIN_VALUE. The start is the time drawn at
	 * x = 0 in every row and for the current-time line.
	 */
	private Long soonestStartTime;
	private Long lastEndingTime;
	/**
	 * Posted 200 ms after either slide-out animation ends. It shows the hidden grid again, draws
	 * rows for the channels setChannels picked when the animation started, fades the rows in and
	 * clears animating.
	 */
	private Runnable delayedDisplay = new Runnable() {
	      public void run() {
				horizontalScroll.setVisibility(View.VISIBLE);
				iconLayout.setVisibility(View.VISIBLE);
				redLine.setVisibility(View.VISIBLE);

	    	  fillIfReady(fill);
		    	
		    	contentLinear.startAnimation(animFadeIn);
		    	txtLoading.setVisibility(View.INVISIBLE);
		    	animating = false;
	      }
	    };
	    
	/**
	 * fillIfReady draws only when both flags are true. loaded is set by the download's finished
	 * callback, and measured is set by the first size change of the content layout.
	 */
	boolean loaded = false;
	boolean measured = false;
	boolean firstMeasure = true;
	/**
	 * Only the first size change counts: it marks the layout as measured and starts the first
	 * download, so later resizes neither reload nor redraw.
	 */
	private SizeChangedListener sizeChangedListener = new SizeChangedListener() {
		
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			if(firstMeasure) {
				firstMeasure=false;
				measured=true;
				retrieveProgrammes(true);
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview_activity);
		ThemeSupport.SetBackgroundColor(findViewById(R.id.overview_verticalScroll), ThemeSupport.GetBackgroundColor());
		ThemeSupport.SetActionBar(this, getActionBar());
        // setup titlebar home as up button
        getActionBar().setDisplayHomeAsUpEnabled(true);
		Util.SetTitle(this, getTitle().toString());
		
        App.GetInstance().StartTracking("Overview");
		res = getResources();
		packageName = getPackageName();
		// Day labels for the spinner. Index 0 is today, and indexes 1 to 7 match the
		// Calendar.DAY_OF_WEEK values Sunday to Saturday, which is the indexing FillSpinner relies
		// on.
		dni = new String[] {getString(R.string.TVGUIDE_Today),getString(R.string.TVGUIDE_Sun),getString(R.string.TVGUIDE_Mon),getString(R.string.TVGUIDE_Tue),getString(R.string.TVGUIDE_Wed),getString(R.string.TVGUIDE_Thr),getString(R.string.TVGUIDE_Fri),getString(R.string.TVGUIDE_Sat)};


		iconLayout = (LinearLayout) findViewById(R.id.overviewIconLayout);
		progressLayout = (RelativeLayout) findViewById(R.id.overview_progressLayout);
		progressHorizontal = (ProgressBar) findViewById(R.id.overview_progressHorizontalBar);
		warningImage = (ImageView) findViewById(R.id.overview_warningImage);
		warningText = (TextView) findViewById(R.id.overview_warningText);
		horizontalScroll = (HorizontalScrollView) findViewById(R.id.overview_HorizontalScroll);
		redLine = findViewById(R.id.overview_timeLine);
		txtLoading = (TextView) findViewById(R.id.overview_txtLoading);
		txtLoading.setVisibility(View.VISIBLE);
		// The time and title lines inside every programme box share these two LayoutParams
		// objects. Each line is one and a half times 14 dp tall, and the title's negative 5 dp top
		// margin pulls it up under the time.
		timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (calculateDPI(14)*3)/2);
		timeParams.setMargins(10, calculateDPI(10), 0, 0);
		titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (calculateDPI(14)*3)/2);
		titleParams.setMargins(10, calculateDPI(-5), 10, 0);

		String fontBoldName = ThemeSupport.GetFontBold();
		if(fontBoldName != null)
			fontTime = TypefaceSpan.CreateTypeface(OverviewActivity.this, fontBoldName);
		String fontName = ThemeSupport.GetFont();
		if(fontName != null)
			fontTitle = TypefaceSpan.CreateTypeface(OverviewActivity.this, fontName);

		// The day spinner lives in a custom action-bar view, aligned right with 15 dp side
		// margins, and the custom view replaces the title.
		spinner = new Spinner(this);
		RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.abs__action_bar_tab_bar_view, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15 , getResources().getDisplayMetrics());
		int spinnerpadding = getResources().getDimensionPixelSize(R.dimen.spinner_padding_vert);
		lp.setMargins(margin, spinnerpadding, margin, spinnerpadding);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		view.addView(spinner, lp);

		getActionBar().setCustomView(view, new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setIcon(R.drawable.tiviko_actionbar);
		view.findViewById(R.id.imageView1).setVisibility(View.GONE);

		dimRowHeight = calculateDPI(60);
		dimDipPerMinute = calculateDPI(3);
		dimProgrammePadding = calculateDPI(4);
		dimRowLeftMargin = calculateDPI(58);
		dimProgrammeLeftMargin = calculateDPI(1);
		dimProgrammeBottomMargin = calculateDPI(0);
		dimRedLineWidth = calculateDPI(13);
		dimTimeLineHeight = calculateDPI(18);
		
		dimIconWidth = calculateDPI(48);
		dimIconHeight = calculateDPI(48);
		dimIconMarginLeft = calculateDPI(10);
		dimIconMarginTop = 1;
		// Icons get an 8 dp bottom margin on large and xlarge screen layouts and a 7 dp margin on
		// all others.
		dimIconMarginBottom = ((((getResources().getConfiguration().screenLayout
		        & Configuration.SCREENLAYOUT_SIZE_MASK)
		        == Configuration.SCREENLAYOUT_SIZE_LARGE)
		        ||(getResources().getConfiguration().screenLayout
		        & Configuration.SCREENLAYOUT_SIZE_MASK)
		        == Configuration.SCREENLAYOUT_SIZE_XLARGE))
			    ? calculateDPI(8)
				:calculateDPI(7);


		// The downloader reports progress to progressListener, while its finished listener is
		// replaced on each retrieveProgrammes call. The size listener registered on the content
		// layout is what starts the first download.
		downloader = new ProgramDownloader(Database.getInstance());
		downloader.setProgressListener(progressListener);
		favouriteChannels = Database.getInstance().getFavouriteChannels();
		contentLinear = (LinearLayoutCustom) findViewById(R.id.overviewRowContent);
		contentLinear.setSizeChangedListener(sizeChangedListener);

        movingLayout = (RelativeLayout) findViewById(R.id.overview_movingPart);
        movingLayout.setDrawingCacheEnabled(true);
    	animFadeIn  = AnimationUtils.loadAnimation(this,
		        android.R.anim.fade_in);
		animFadeIn.setDuration(300);
    	mBottomInAnimation  = AnimationUtils.loadAnimation(this,
		        R.anim.slide_in_bottom);
		mBottomInAnimation.setDuration(400);
    	mTopOutAnimation  = AnimationUtils.loadAnimation(this,
		        R.anim.slide_out_top);
		mTopOutAnimation.setDuration(400);
		mLeftInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
    	mTopInAnimation = AnimationUtils.loadAnimation(this,
		        R.anim.slide_in_top);
    	mTopInAnimation.setDuration(400);
    	mBottomOutAnimation  = AnimationUtils.loadAnimation(this,
		        R.anim.slide_out_bottom);
    	mBottomOutAnimation.setDuration(400);

		image = (ImageView)findViewById(R.id.overview_screen);
		
    	final Handler handler = new Handler();
    	
        // On start, this animation picks channels with setChannels(fill), hides the grid behind
        // the loading text and slides the icon column in from the bottom. On end, it hides the
        // screenshot image and posts delayedDisplay after 200 ms to draw and reveal the rows.
        mTopOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
            	image.setVisibility(View.INVISIBLE);
    	    	handler.postDelayed(delayedDisplay, 200);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            	animating = true;
				setChannels(fill);
				horizontalScroll.setVisibility(View.INVISIBLE);
		    	redLine.setVisibility(View.INVISIBLE);
		    	txtLoading.setVisibility(View.VISIBLE);
		    	iconLayout.startAnimation(mBottomInAnimation);
            }
        });
    	// Mirror of the listener above, except that the icon column enters from the top.
    	mBottomOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
            	image.setVisibility(View.INVISIBLE);
    	    	handler.postDelayed(delayedDisplay, 200);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            	animating = true;
				setChannels(fill);
				horizontalScroll.setVisibility(View.INVISIBLE);
		    	redLine.setVisibility(View.INVISIBLE);
		    	txtLoading.setVisibility(View.VISIBLE);
		    	iconLayout.startAnimation(mTopInAnimation);
            }
        });

		FillSpinner();
	}
	/**
	 * Builds seven spinner labels, today first and then the next six days, each a weekday name
	 * followed by the date as dd.MM. A label's position equals the day offset used as currentDay;
	 * for example, when today is a Friday the list reads today, Sat, Sun, Mon, Tue, Wed, Thu.
	 */
	private void FillSpinner() {
		final List<String> list = new ArrayList<String>();
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.");
		Calendar cal = Calendar.getInstance();
		list.add(dni[0] + " " + sdf.format(cal.getTime()));
		for (int i = 1; i <= 6; i++) {
			// Adding one to DAY_OF_WEEK moves the date one day forward, rolling over month ends.
			// The resulting DAY_OF_WEEK value, 1 for Sunday to 7 for Saturday, indexes dni
			// directly.
			cal.add(Calendar.DAY_OF_WEEK, 1);
			list.add(dni[cal.get(Calendar.DAY_OF_WEEK)] + " "
					+ sdf.format(cal.getTime()));
		}
		// Both the closed spinner and its dropdown show white text, in the theme font when one is
		// set. The closed view is also fixed at 16 sp.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item, list) {
			 public View getView(int position, View convertView, ViewGroup parent) {
                 View v = super.getView(position, convertView, parent);
                 ((TextView) v).setTextSize(16);
         		String fontName = ThemeSupport.GetFont();
        		if(fontName != null) {
        			Typeface newFont = TypefaceSpan.CreateTypeface(OverviewActivity.this, fontName);
        			((TextView) v).setTypeface(newFont);
        		}
                 ((TextView) v).setTextColor(Color.WHITE);
                return v;
             }
			 public View getDropDownView(int position, View convertView, ViewGroup parent) {
			         View v = super.getDropDownView(position, convertView, parent);
 					((TextView) v).setTextColor(Color.WHITE);
 	        		String fontName = ThemeSupport.GetFont();
 	        		if(fontName != null) {
 	        			Typeface newFont = TypefaceSpan.CreateTypeface(OverviewActivity.this, fontName);
 	        			((TextView) v).setTypeface(newFont);
 	        		}
                return v;
             }
		};
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
		spinner.setBackgroundResource(R.drawable.spinner_bg);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(spinnerClicked);

	}

	/**
	 * Removes every programme row and channel icon. setChannels calls this only when it picked at
	 * least one channel, so an empty pick leaves the previous grid in place.
	 */
	private void clear() {
		contentLinear.removeAllViews();
		iconLayout.removeAllViews();
	}

	/**
	 * Places the current-time line, then draws one row per channel in channelsToFitScreen, each
	 * from a fresh query of currentDay's programmes. It returns early until both loaded and
	 * measured are true, so the size listener and the download callback may arrive in either
	 * order.
	 */
	private void fillIfReady(boolean redraw) {
		// wait until you know screen size
		if(!loaded || !measured)
			return;
		
		DisplayTimeLineLine(soonestStartTime);
		
		Cursor programmesCursor;
		for (int i=0;i<channelsToFitScreen.size();i++) {
			ArrayList<Channel> oneChannel = new ArrayList<Channel>();
			oneChannel.add(channelsToFitScreen.get(i));

			programmesCursor = downloader.getProgrammeCursor(oneChannel,
					currentDay, null);

			// Handing the cursor to the activity ties the cursor's lifecycle to the activity. A
			// null cursor is still passed on and is shown as an unavailable row.
			if (programmesCursor != null)
				startManagingCursor(programmesCursor);

			DisplayRow(programmesCursor, soonestStartTime, lastEndingTime);

		}
		
    	// Once the rows are drawn, the warning and the download progress are hidden, and the bar
    	// is reset for the next download's increments.
    	warningImage.setVisibility(View.INVISIBLE);
    	warningText.setVisibility(View.INVISIBLE);
    	progressLayout.setVisibility(View.INVISIBLE);
    	if(progressHorizontal != null)
    		progressHorizontal.setProgress(0);
    	redLine.setVisibility(View.VISIBLE);
    	iconLayout.setVisibility(View.VISIBLE);
    	contentLinear.setVisibility(View.VISIBLE);
    	
		// For today only, scroll so that currentTime sits mid-screen. For example, rows starting
		// at 06:00, a currentTime of 12:00, 3 px per minute and a 720 px screen give 360 × 3 − 360
		// = 720 px. The scroll is posted 500 ms later so the new rows have had time to be laid
		// out.
		if(currentDay == 0) {
    		long diff = currentTime -soonestStartTime;
    		int minutes = (int) (diff/60000);
    		int pixels = minutes * dimDipPerMinute;
    		int devicewidth = (getResources().getDisplayMetrics().widthPixels);
    		final int scrollX = pixels - (devicewidth / 2);
    		horizontalScroll.postDelayed(new Runnable() { 
    			public void run() { horizontalScroll.scrollTo(scrollX, horizontalScroll.getScrollY()); }
    			},
    			500
    		);
    		
    	}
	}
	/**
	 * Index into favouriteChannels just past the last channel taken by setChannels; the spinner
	 * resets it to 0.
	 */
	private int currentPosition = 0;
	int maximumChannelCount;
	/**
	 * Channels currently drawn, in favouriteChannels order. Icons and rows are added in this same
	 * order, so icon i lines up with row i.
	 */
	ArrayList<Channel> channelsToFitScreen = new ArrayList<Channel>();

	TextView txtSingleProgramme;
	LinearLayout.LayoutParams timeParams, titleParams;
	/**
	 * Each icon carries its channel id as its tag, and a tap opens that channel's list in
	 * TVListView for the day shown.
	 */
	private View.OnClickListener iconClickedListener = new View.OnClickListener() {
		public void onClick(View icon) {
			if (icon.getTag() != null) {
				String channelId = (String)icon.getTag();
				Intent i = new Intent(OverviewActivity.this, TVListView.class);
				i.putExtra("idkanalu", channelId);
				i.putExtra("intent_current_day", currentDay);
				OverviewActivity.this.startActivity(i);
			}
		}
	};
	/**
	 * Direction passed to setChannels and fillIfReady by the animation listeners; true takes
	 * channels forward from currentPosition.
	 */
	private boolean fill = true;

	/**
	 * Picks the window of channels to draw, rebuilds the icon column for it, and computes the two
	 * time bounds from each channel's programme cursor. maximumChannelCount is the full favourite
	 * count, so the window runs from its start to the end of the list. For example, with five
	 * favourites and currentPosition 0, a forward call takes indexes 0 to 4 and leaves
	 * currentPosition at 5, where a second forward call takes nothing.
	 */
	private void setChannels(boolean forward) {
		soonestStartTime = Long.MAX_VALUE;
		lastEndingTime = Long.MIN_VALUE;
		maximumChannelCount = favouriteChannels.size();
		int limitPosition = Math
				.min(currentPosition + maximumChannelCount, favouriteChannels.size());
		
		int currentPositionBefore = channelsToFitScreen.size();
		channelsToFitScreen = new ArrayList<Channel>();
		if(forward) {
			while(currentPosition < limitPosition) {
				channelsToFitScreen.add(favouriteChannels.get(currentPosition));
				currentPosition++;
			}
		}
		else {
			// Going backward steps back over the channels just shown plus one window. For example,
			// with 5 favourites, 2 shown and currentPosition 5, the position becomes 5 − (2 + 5) =
			// −2, is clamped to 0, and the window is refilled from there.
			currentPosition -= currentPositionBefore + maximumChannelCount;
			if(currentPosition < 0)
				currentPosition = 0;
			limitPosition = Math
					.min(currentPosition + maximumChannelCount, favouriteChannels.size());

			while(currentPosition < limitPosition) {
				channelsToFitScreen.add(favouriteChannels.get(currentPosition));
				currentPosition++;
			}
		}

		if (channelsToFitScreen.size() > 0) {
			clear();

			Cursor programmesCursor;
			for (int i = 0; i < channelsToFitScreen.size(); i++) {
				Channel channel = channelsToFitScreen.get(i);
				ArrayList<Channel> oneChannel = new ArrayList<Channel>();
				oneChannel.add(channel);
				programmesCursor = downloader.getProgrammeCursor(oneChannel, currentDay, null);
				ImageView img = makeIcon(channel);
				img.setTag(channel.getId());
				img.setOnClickListener(iconClickedListener);
				iconLayout.addView(img);
				// Only the first row's start and the last row's stop are compared against the
				// bounds, and a channel with no rows leaves the bounds unchanged. Each cursor is
				// closed here because fillIfReady runs its own queries.
				if (programmesCursor != null && programmesCursor.moveToFirst()) {
					long timeToCheck = programmesCursor.getLong(programmesCursor.getColumnIndex("start"));
					if (timeToCheck < soonestStartTime)
						soonestStartTime = timeToCheck;
					programmesCursor.moveToLast();
					timeToCheck = programmesCursor.getLong(programmesCursor.getColumnIndex("stop"));
					if (timeToCheck > lastEndingTime)
						lastEndingTime = timeToCheck;
					programmesCursor.close();
				} else if (programmesCursor != null)
					programmesCursor.close();
			}
		}
	}

	/**
	 * When DetailActivity returns the id of the programme last tapped, the entry is reloaded and
	 * its box is replaced at the same index in its row, so a changed notification flag shows in
	 * the background. A different id, an id of -1 or a missing box leaves the grid as it is, and
	 * any exception thrown during the rebuild is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_DETAIL && data != null) {
			try {
				long id = data.getLongExtra("programresultid", -1);
				if (id > -1 && lastSelectedBox != null
						&& lastSelectedBox.getTag() != null
						&& ((Long) lastSelectedBox.getTag()) == id) {
					TVEntry e = Database.getInstance().getEntry(id);
					ViewGroup g = (ViewGroup) lastSelectedBox.getParent();
					int position = g.indexOfChild(lastSelectedBox);

					g.removeViewAt(position);
					// The width is rebuilt from the entry's own start and stop; for example, 45
					// minutes at 3 px per minute gives a 135 px box. The colour is judged against
					// the clock at this moment rather than against currentTime.
					int durationMinutes = (int) (e.getStopDate().getTime() - e.getStartDate().getTime()) / 60000;
					g.addView(createProgrammeBox(e.getTitle(),e.isNotified(), id, durationMinutes
							* dimDipPerMinute, getTimeColor(e.getStartDate().getTime(), e.getStopDate().getTime(),
									Calendar.getInstance().getTimeInMillis()), e.getStartDate().getTime()), position);
					g.invalidate();
				}
			} catch (Exception ex) {
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Replaces the downloader's finished listener, then downloads favouriteChannels for
	 * currentDay. On finish, either the no-results warning appears because there are no
	 * favourites, or the window is taken forward from currentPosition and rows are drawn. In both
	 * cases the loading text is hidden and the grid fades in.
	 */
	private void retrieveProgrammes(boolean display) {
		downloader.setFinishedListener(new DownloadFinishedListener() {

			@Override
			public void onFinished(boolean failed) {
				loaded = true;
				animating = false;
				if (favouriteChannels == null || favouriteChannels.size() <= 0) {
					warningImage
							.setImageResource(android.R.drawable.ic_dialog_alert);
					warningText.setVisibility(View.VISIBLE);
					warningImage.setVisibility(View.VISIBLE);
					warningText
							.setText(getString(R.string.SEARCH_NoResults));

				} else {
					setChannels(true);
					fillIfReady(true);
					warningText.setVisibility(View.GONE);
					warningImage.setVisibility(View.GONE);
				}

				txtLoading.setVisibility(View.INVISIBLE);
				horizontalScroll.setVisibility(View.VISIBLE);
				iconLayout.setVisibility(View.VISIBLE);
		    	redLine.setVisibility(View.VISIBLE);
		    	contentLinear.startAnimation(animFadeIn);
			}
		});

		downloader.retrieveProgrammes(favouriteChannels, currentDay, false);
	}

	/**
	 * Builds a 48 dp channel badge, with the image loaded by Picasso from the channel's icon file.
	 */
	private ImageView makeIcon(Channel channel) {

		ImageView img = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				dimIconWidth, dimIconHeight);
		// A bottom margin of row height minus icon height, 60 − 48 = 12 dp, makes each icon take
		// exactly one row's height, which keeps icon i level with programme row i.
		params.setMargins(dimIconMarginLeft, 0, 0, dimRowHeight-dimIconHeight);
		params.gravity = Gravity.TOP;
		img.setLayoutParams(params);
		Picasso.get().load(new File(channel.getIconFile(this))).into(img);
		img.setBackgroundResource(R.drawable.badge_bg);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return img;
	}
	/**
	 * Positions the current-time line using the clock at call time. Its left margin is the whole
	 * minutes from the grid's origin to now, times pixels per minute, plus the row's left margin;
	 * for example, an origin of 06:00 and a time of 08:30 at density 1 give 150 × 3 + 58 = 508 px.
	 */
	private void DisplayTimeLineLine(long soonestStartTime) {
		final FrameLayout.LayoutParams lineparameters = new FrameLayout.LayoutParams(
				dimRedLineWidth, FrameLayout.LayoutParams.MATCH_PARENT);
		Long curtime = Calendar.getInstance().getTimeInMillis();

		lineparameters.setMargins(
				(int) (curtime - soonestStartTime) / 60000 * dimDipPerMinute + dimRowLeftMargin, 0, 0, 0);

		redLine.setLayoutParams(lineparameters);
	}
	LinearLayout programmeBox;
	RelativeLayout cntLayout;
	/**
	 * Builds one box of pixelSpan width and row height, holding a start-time line when startDate
	 * is given and a one-line title ellipsized at the end. The id goes into the tag, which the
	 * click listener and onActivityResult read, and spacers pass null for it. Here timeColor is a
	 * background drawable resource, while the field of the same name colours the time text.
	 */
	private LinearLayout createProgrammeBox(String titleToShow, boolean notified,
			Long id, int pixelSpan, int timeColor, Long startDate) {
		programmeBox = new LinearLayout(this);
		programmeBox.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(pixelSpan, dimRowHeight);
		programmeBox.setLayoutParams(params);
		// A programme with notifications on gets the theme's notified background instead of the
		// past, running or future one.
		if (notified)
			programmeBox
					.setBackgroundResource(ThemeSupport.GetOverviewNotifiedColor());
		else
			programmeBox.setBackgroundResource(timeColor);
		
		// Each time line gets a new view id from incrementalId, which counts up across all boxes
		// this activity builds.
		if(startDate != null) {
			incrementalId++;
			Date d = new Date(startDate);
			
			txtTime = new TextView(this);
			txtTime.setText(dateFormat.format(d));
			txtTime.setTextColor(this.timeColor);
			txtTime.setSingleLine(true);
			txtTime.setId(incrementalId);
			if(fontTime != null)
				txtTime.setTypeface(fontTime);
			txtTime.setPadding(0,0,0,0);
			
			txtTime.setLayoutParams(timeParams);
			programmeBox.addView(txtTime);
		} 
		
		txtSingleProgramme = new TextView(this);
		txtSingleProgramme.setLayoutParams(titleParams);
		txtSingleProgramme.setText(titleToShow);
		if (fontTitle != null) {
			txtSingleProgramme.setTypeface(fontTitle);
		}
		txtSingleProgramme
				.setEllipsize(TextUtils.TruncateAt.END);
		txtSingleProgramme.setTextColor(textColor);
		txtSingleProgramme.setPadding(0,0,0,0);
		txtSingleProgramme.setMaxLines(1);
		txtSingleProgramme.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

		programmeBox.addView(txtSingleProgramme);
		
		programmeBox.setTag(id);
		programmeBox.setOnClickListener(programClickListener);
		
		return programmeBox;
	}
	TextView txtTime = null;
	/**
	 * Theme colours, read once when the activity object is created.
	 */
	private int timeColor = ThemeSupport.GetOverviewTimeColor();
	private int textColor = ThemeSupport.GetOverviewTextColor();
	private int notificationColor = ThemeSupport.GetOverviewNotificationTextColor();
	private SimpleDateFormat dateFormat =new SimpleDateFormat("HH:mm");
	int incrementalId = 0;
	int bellincrementalId = 0;
	/**
	 * Builds a 15 dp tall bell image. When a previous text view is given, that view is recoloured
	 * with the notification colour and the bell is placed to its right, which depends on that view
	 * having an id set, as the time lines do.
	 */
	private ImageView getBellLayout(TextView previousView) {
		RelativeLayout.LayoutParams paramsRel = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				calculateDPI(15));
		paramsRel.setMargins(0, calculateDPI(2), 0, 0);
		
		if(previousView != null) {
			previousView.setTextColor(notificationColor);
			paramsRel.addRule(RelativeLayout.RIGHT_OF, previousView.getId());
		}
		
		ImageView bell = new ImageView(this);
		bell.setImageDrawable(getResources().getDrawable(R.drawable.bell));
		bell.setLayoutParams(paramsRel);
		return bell;
	}

	int incerementDialog = 0;

    /**
     * Time captured when the activity object is created. Colouring and the initial scroll use it,
     * so a grid drawn later still treats that instant as now.
     */
    long currentTime = Calendar.getInstance().getTimeInMillis();
	/**
	 * Boxes with a null tag, such as spacers and unavailable rows, open nothing. A tagged box is
	 * remembered for onActivityResult, and its id is sent to DetailActivity as a string.
	 */
	private View.OnClickListener programClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			programmeId = (Long) v.getTag();

			if (v != null && v.getTag() != null) {
				lastSelectedBox = v;
				Intent intent = new Intent(OverviewActivity.this, DetailActivity.class);
				intent.putExtra("entryId", programmeId.toString());

				startActivityForResult(intent, ACTIVITY_DETAIL);

			}
		}
	};
	Long programmeId;
	/**
	 * Every dialog id yields the exit confirmation built by showProgrammeDialog with the last
	 * tapped programme id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return showProgrammeDialog(programmeId);
	}
	/**
	 * Yes finishes this activity, and No only closes the dialog. Because the dialog is not
	 * cancelable, it cannot be dismissed any other way.
	 */
	private Dialog showProgrammeDialog(Long position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit? " + position)
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								OverviewActivity.this.finish();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		return builder.create();
	}

	/**
	 * Adds one row for a channel. Inactive spacers fill the time before its first programme and
	 * any gaps between programmes, and each programme gets a box whose width is its duration in
	 * whole minutes times pixels per minute. Minutes are truncated, so a span of 59.9 minutes
	 * counts as 59.
	 */
	private void DisplayRow(Cursor programmesCursor,
			long soonestStartTime, long lastEndingTime) {

		LinearLayout rowLayout = new LinearLayout(this);
		
		// A null cursor gives a single unavailable box across the full span of the shown channels.
		// This row is added without rowParams, so it lacks the left margin the other rows get.
		if (programmesCursor == null) {
			int dataspan = (int) ((lastEndingTime - soonestStartTime) / 60000);
			int pixelspan = dataspan * dimDipPerMinute;
			LinearLayout newProgramme = createProgrammeBox(
					this.getString(R.string.TVGUIDE_DataUnavailable), false, null, pixelspan,
					R.drawable.overview_bg_inactive, null);
			rowLayout.addView(newProgramme);
			contentLinear.addView(rowLayout);
			return;
		}

		int titleColumn = programmesCursor
				.getColumnIndex("title");
		int startColumn = programmesCursor
				.getColumnIndex("start");
		int stopColumn = programmesCursor
				.getColumnIndex("stop");
		int idColumn = programmesCursor
				.getColumnIndex("_id");
		int notificationsColumn = programmesCursor
				.getColumnIndex("notifications");
		
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dimRowHeight,0);
		rowParams.setMargins(dimRowLeftMargin, 0, 0, dimProgrammeBottomMargin);
		rowLayout.setLayoutParams(rowParams);
		
		boolean moved = programmesCursor.moveToFirst();
		if (!moved) {
			int dataspan = (int) ((lastEndingTime - soonestStartTime) / 60000);
			int pixelspan = dataspan * dimDipPerMinute;
			// A zero span would produce an invisible box, so a 150 dp width is used instead.
			if(pixelspan == 0)
				pixelspan = calculateDPI(150);
			LinearLayout newProgramme = createProgrammeBox(
					this.getString(R.string.TVGUIDE_DataUnavailable), false, null, pixelspan,
					R.drawable.overview_bg_inactive, null);
			rowLayout.addView(newProgramme);
			contentLinear.addView(rowLayout);

			return;
		}

		//calculate first spacer size
		{
			// The leading spacer covers the time from the origin to the first programme; for
			// example, an origin of 06:00 and a first programme at 06:30 give 30 × 3 = 90 px at
			// density 1. A channel starting at the origin gets no spacer.
			long startTime = programmesCursor.getLong(startColumn);
			long spot =  startTime - soonestStartTime;
			if(spot > 0) {
				long spacer = spot / 60000;
				int pixelSpan = (int) (spacer * dimDipPerMinute);
				LinearLayout spacerLayout = createProgrammeBox("",
						false, null, pixelSpan, R.drawable.overview_bg_inactive, null);
				rowLayout.addView(spacerLayout);
			}
			
		}
		programmesCursor.getCount();
		// previousEndTime holds the previous programme's stop time. It is 0 on the first pass, so no gap
		// spacer is added before the first programme; the block above already covers that.
		long previousEndTime = 0;
		do {

			long endTime = programmesCursor.getLong(stopColumn);
			long startTime = programmesCursor.getLong(startColumn);
			long spot =  startTime - previousEndTime;
			// A gap spacer goes in only when the previous programme ended before this one starts;
			// for example, a gap from 07:00 to 07:10 gives 30 px. Overlapping or back-to-back
			// programmes get no spacer.
			if(previousEndTime > 0 && spot > 0) {

				long spacer = spot / 60000;
				int pixelSpan = (int) (spacer * dimDipPerMinute);
				LinearLayout spacerLayout = createProgrammeBox("",
						false, null, pixelSpan, R.drawable.overview_bg_inactive, null);
				rowLayout.addView(spacerLayout);
			}
			
			{
				int dataspan = (int) (endTime - startTime) / 60000;
				int pixelspan = dataspan * dimDipPerMinute;
				LinearLayout programmeView = createProgrammeBox(
						programmesCursor.getString(titleColumn),
						programmesCursor.getInt(notificationsColumn) != 0,
						programmesCursor.getLong(idColumn), pixelspan,
						getTimeColor(startTime, endTime, currentTime),
						startTime);
				rowLayout.addView(programmeView);

			}

			// The loop ends when the cursor is exhausted. previousEndTime is only updated when another row
			// follows.
			if(!programmesCursor.moveToNext())
				break;
			
			previousEndTime = endTime;
		} while (true);			
		contentLinear.addView(rowLayout);

	}


	/**
	 * Picks a programme's background relative to currentTime. A programme that ended before it is
	 * old, one starting after it is future, and anything else is running, including a start or
	 * stop exactly at currentTime.
	 */
	private int getTimeColor(long startTime, long endTime,
			long currentTime) {
		if (endTime < currentTime)
			return ThemeSupport.GetOverviewOldColor();
		else if (startTime > currentTime)
			return ThemeSupport.GetOverviewFutureColor();
		else
			return ThemeSupport.GetOverviewRunningColor();
	}

	/**
	 * Converts dp to whole pixels using the screen density, truncating the result; for example, 60
	 * dp at density 1.5 gives 90 px.
	 */
	private int calculateDPI(float width) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				width,
				getResources().getDisplayMetrics());
	}
	String[] dni;

	/**
	 * Every progress report hides the grid and shows the progress layout. When max is above 1, the
	 * bar advances by one per report instead of using the progress value, and fillIfReady resets
	 * it to 0.
	 */
	DownloadProgressListener progressListener = new DownloadProgressListener() {

		@Override
		public void onProgress(int progress, int max) {
			contentLinear.setVisibility(View.INVISIBLE);
			iconLayout.setVisibility(View.INVISIBLE);
			if (progressLayout.getVisibility() != View.VISIBLE)
				progressLayout.setVisibility(View.VISIBLE);
			redLine.setVisibility(View.INVISIBLE);

			if (max > 1) {
				progressHorizontal.setVisibility(View.VISIBLE);
				progressHorizontal.setMax(max);
				progressHorizontal.setProgress(progressHorizontal.getProgress() + 1);
			} 
		}
	};

	
	/**
	 * The action-bar home button closes the activity; other menu items are not handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		}
		return false;
	}

	private void redisplayButtons() {
		
	}

}
