/*
 * Shows the detail of a TV series, or of one of its episodes, using ids passed in the launching
 * intent. onCreate hides the content and starts a SeriesDetailTask, which checks device
 * registration, requests the series from the server in the background and deserializes the reply.
 * onPostExecute either shows the error panel through EmptyDialog, or stores the whole series or
 * the matching episode in DetailSeries and calls ShowDetail. ShowDetail fills titles, description,
 * trailer, link buttons, episode rows and images, and wires the share, search and tracking calls.
 * DetailSeries is shared state that the click handlers and share helpers read; those handlers are
 * attached only inside ShowDetail, after DetailSeries is set.
 */
package com.cylevel.tvprogram.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.TVEntryLink;
import com.cylevel.tvprogram.TVEntryTrailer;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.network.SerialInfo;
import com.cylevel.tvprogram.network.SeriesDetailResult;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Activity for one series or episode; the interstitial preparation and the trailer player setup
 * (prepareInterstitialAds, RevertPlayer) come from the inherited BaseAdActivity chain.
 */
@SuppressWarnings("unused")
public class SeriesDetailActivity extends BaseAdActivity {
	/** Konstanta intent filtra: do pole sa predava id vybraneho serialu */
	public final static String SERIES_ID = "seriesId";
	/** Konstanta intent filtra: do pole sa predava id vybranej epizody */
	public final static String EPIZODE_ID = "epizodeId";
	
	/**
	 * Read from the SERIES_ID extra in onCreate and stays null without it; it is URL-encoded into
	 * the request path, but used as is in the share link and in the intents that episode rows
	 * start.
	 */
	public String SeriesId = null;
	/**
	 * When non-null, onPostExecute shows only the episode whose Id matches this value ignoring
	 * case, instead of the whole series.
	 */
	public String EpizodeId = null;
	/**
	 * Assigned only in onPostExecute, either the loaded series or one of its episodes; null until
	 * a load succeeds.
	 */
	public SerialInfo DetailSeries = null;
	protected TextView description = null; 
	/**
	 * Visible while loading and hidden in onPostExecute on every outcome.
	 */
	protected View SeriesProgressContainer = null;
	/**
	 * Hidden in onCreate and made visible only after ShowDetail has filled it.
	 */
	protected View SeriesDetailContent = null;
	protected HorizontalScrollView SeriesButtons = null;
	/**
	 * Created in onCreate after the SDK is initialized and fed every result in onActivityResult.
	 */
	CallbackManager callbackManager = null ;
	/**
	 * Created lazily on the first share and reused for later shares.
	 */
	ShareDialog shareDialog = null;
	/**
	 * Set in onCreateOptionsMenu, so it is null until the menu has been created.
	 */
	private ShareActionProvider mShareActionProvider;
	
	/**
	 * Cleared in onPostExecute on each exit path, whether the load failed or succeeded.
	 */
	protected SeriesDetailTask currentSeriesDetailTask = null;
	
	/** Nastavi share intent v Action Bar-e */
    @SuppressWarnings({ "unused" })
	public void setShareIntent(Intent shareIntent) {
        // Until onCreateOptionsMenu has set the provider, the intent passed in is not kept
        // anywhere.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /** Vytvori view */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized before the CallbackManager and any ShareDialog are created, which
		// both depend on it.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		//Volba layout-u
		setContentView(R.layout.series_detail_activity);
		
		//Nastav theme
		ThemeSupport.SetBackgroundColor(findViewById(R.id.rootView), ThemeSupport.GetBackgroundColor());
		
		// Theme colors go on the action bar before Up navigation and the initial title are set;
		// the title is later replaced with the series name in ShowDetail.
		ThemeSupport.SetActionBar(this, getActionBar());
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Util.SetTitle(this, getTitle().toString());
		
		//Id serialu a epizody sa preberaju z intentu
        final Intent currentIntent = getIntent();
        // Both extras are optional; a missing extra leaves the field at null.
        if(currentIntent.hasExtra(SeriesDetailActivity.SERIES_ID))
        	SeriesId = currentIntent.getStringExtra(SeriesDetailActivity.SERIES_ID);
        if(currentIntent.hasExtra(SeriesDetailActivity.EPIZODE_ID))
        	EpizodeId = currentIntent.getStringExtra(SeriesDetailActivity.EPIZODE_ID);
        
        // These views are looked up once here and reused by onPostExecute, ShowDetail and
        // EmptyDialog.
        SeriesProgressContainer = findViewById(R.id.series_progress_container);
		SeriesDetailContent = findViewById(R.id.detail_content);
		SeriesButtons = (HorizontalScrollView)findViewById(R.id.detail_buttons);
		
		// Buttons and content stay hidden while the progress container is showing, until the task
		// reports back.
		SeriesButtons.setVisibility(View.GONE);
		SeriesDetailContent.setVisibility(View.GONE);
        
        //Incializacia SeriesDetailTask, ktora nacita info o serialu
		currentSeriesDetailTask = new SeriesDetailTask();
		// The Integer argument is not read by doInBackground.
		currentSeriesDetailTask.execute(new Integer[] {0});
		
	}
	
	//spracovanie user menu action bar-u
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Up navigation just finishes this activity, returning to whatever started it; other items
	    // return false so the system keeps processing them.
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	            // app icon in action bar clicked; go home
	            finish();
	            return true;
	        default:
	            return false;
	    }
	}
	
	//Starta intent dialog na share do FB
	public void ShareFb(String caption, String link)
	{
		publishFeedDialog(caption, link);
	}
	
	//Zobrazi dialog na share do FB
	@SuppressWarnings("unchecked")
	private void publishFeedDialog(String caption, String link) {
		// Created once and reused on later shares.
		if(shareDialog==null)
			shareDialog = new ShareDialog(this);
		
		// When the dialog cannot show link content, the user gets a long toast instead and nothing
		// is shared.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
		    // The caption goes in as the quote and the link string is parsed into the content URL.
		    ShareLinkContent content = new ShareLinkContent.Builder()
		        .setQuote(caption)
		        .setContentUrl(Uri.parse(link))
		        .build();
		    
		    shareDialog.show(content);
		}
		else
		{
			//Nepodaril sa share na FB, zobraz info text
			Toast.makeText(SeriesDetailActivity.this, this.getString(R.string.DETAIL_Feed_PublishFail), Toast.LENGTH_LONG).show();
		}
	}
	
	//Vytvori menu action bar-u so share providerom
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail, menu);
		// Keeps the menu item's ShareActionProvider so setShareIntent can later hand it the intent
		// built from the loaded series.
		mShareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_item_share).getActionProvider();
		return true;
	}
	
	//Toto je subclass ktory asynchronne nacitava data o seriali
	@SuppressWarnings("unused")
	private class SeriesDetailTask extends AsyncTask<Integer, Integer, SeriesDetailResult> {
		public Context context;
		/**
		 * Set true when work starts and back to false on each exit path of onPostExecute.
		 */
		public Boolean IsRunning = false;
		
		@Override
		protected SeriesDetailResult doInBackground(Integer... params) {
			IsRunning = true;
			//Over registraciu zariadenia
			boolean registered = App.CheckDeviceRegistration();
			// Without a registered device no request is made; a failed result is returned so
			// onPostExecute shows the error panel.
			if (!registered)
			{
				return new SeriesDetailResult(false);
			}
			else
			{
				String encodedQuery;
				try {
					//Nacitaj data zo serveru
					encodedQuery = URLEncoder.encode(SeriesId, "UTF-8");
	                final String url = XMLProgramRequest.BASE_SECURE_URL +
	                    	"data/serial/" + encodedQuery;
	                List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
	                // The app's language code is sent as the "language" parameter with the
	                // request.
	                pairs.add(new BasicNameValuePair("language",
	            			App.GetLanguageCode()));
	                final String xml = App.GetXmlResponse(url, pairs, true);
	                // The raw XML reply is turned into a SeriesDetailResult whose Success flag
	                // drives onPostExecute.
	                return App.DeserializeSeriesDetailResponse(xml);
				} catch (UnsupportedEncodingException e) {
					//Chyba kodovania
					return new SeriesDetailResult(false);
				}
			}
		}

		//Zavolane po dokonceni nacitavania dat. Zobraz ich v UI.
		@Override
		protected void onPostExecute(SeriesDetailResult detail) {
			// The progress indicator is hidden first, whatever the result.
			if(SeriesProgressContainer!=null)
				SeriesProgressContainer.setVisibility(View.GONE);
			// On failure the content stays hidden and the empty-info panel explains the error.
			if(!detail.Success){
        		//nastala chyba
				SeriesDetailContent.setVisibility(View.GONE);
				SeriesButtons.setVisibility(View.GONE);
				EmptyDialog(R.string.SERIES_Failed, R.string.SEARCH_Failed_TryConnection, true);
				IsRunning = false;
				currentSeriesDetailTask = null;
			}
			else
			{
				//Inicializuj UI
				//Nastav detail seriesu podla toho ci je to len epizoda, alebo cely serial.
				if(EpizodeId != null)
				{
					// Tracks whether the scan below found the requested episode.
					boolean found = false;
					// Linear scan over the loaded series' episodes; the first one whose Id matches
					// is shown and the scan stops.
					for(SerialInfo ep: detail.SeriesDetail.Epizodes)
					{
						//Vybrana epizoda bola najdena
						if(ep.Id.equalsIgnoreCase(EpizodeId))
						{
							found = true;
							DetailSeries = ep;
		        			ShowDetail();
							break;
						}
					}
					// A missing episode is treated like a failed load, and the early return keeps
					// the content hidden.
					if(!found)
					{
						//epizoda nebola najdena, zobraz chybu
						SeriesDetailContent.setVisibility(View.GONE);
						SeriesButtons.setVisibility(View.GONE);
						EmptyDialog(R.string.SERIES_Failed, R.string.SEARCH_Failed_TryConnection, true);
						IsRunning = false;
						currentSeriesDetailTask = null;
						return;
					}
				}
				else
				{
					// No episode requested, so the whole series is shown.
					DetailSeries = detail.SeriesDetail;
        			ShowDetail();
				}
				
        		// Content is revealed only after ShowDetail has filled the views.
        		SeriesDetailContent.setVisibility(View.VISIBLE);
				SeriesButtons.setVisibility(View.VISIBLE);
				IsRunning = false;
				currentSeriesDetailTask = null;
			}
		}

	}
		
	//Zobrazi detaily o serialu
	protected void ShowDetail() {

		// The action bar title changes from the activity title to the series or episode name.
		Util.SetTitle(this, DetailSeries.Name);
		
		// Built from the name and link, so it needs DetailSeries already assigned.
		setupShareIntent();
		
		// Tracking
		Bundle params = new Bundle();
		if(DetailSeries != null){
            // The series name becomes a tracking dimension of the "Series detail" event.
            params.putString(App.TRACKING_DIMENSION_SERIESNAME, DetailSeries.Name);
        }
		App.GetInstance().StartTrackingWithData("Series detail", params);
		
		//Facebook button
		ImageButton button = (ImageButton) findViewById(R.id.detail_button_fb);
		
		// Shares the name as the quote and the link from GetShareLink.
		button.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				ShareFb(GetShareText(), GetShareLink());
			}
		});
		
		button = (ImageButton) findViewById(R.id.detail_button_csfd);
		
		//Len v podporovanych jazykochov
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("cs")
			|| Locale.getDefault().getLanguage().equalsIgnoreCase("sk")){
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					App.searchCSFD(SeriesDetailActivity.this, DetailSeries.Name);			
				}
			});
		} else {
			button.setVisibility(View.GONE);
		}
		
		button = (ImageButton) findViewById(R.id.detail_button_kinobox);
		
		//Len v podporovanych jazykochov
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("cs")
			|| Locale.getDefault().getLanguage().equalsIgnoreCase("sk")){
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					App.searchKINOBOX(SeriesDetailActivity.this, DetailSeries.Name);
				}
			});
		} else {
			button.setVisibility(View.GONE);
		}
		
		button = (ImageButton) findViewById(R.id.detail_button_imdb);
		
		// This search button is wired in every language and searches by the name.
		button.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				App.searchIMDB(SeriesDetailActivity.this, DetailSeries.Name);
			}
		});
		
		if(DetailSeries != null)
		{
			TextView tvTitle = (TextView) findViewById(R.id.detail_title);

            // The title uses the theme's detail color and, when the theme names a font, a custom
            // typeface.
            tvTitle.setTextColor(ThemeSupport.GetDetailTitle());
			tvTitle.setText(DetailSeries.Name);
			Typeface typeface = null;
			String font = ThemeSupport.GetDetailTitleFont();
			// The typeface built here is reused below for the trailer and image panel titles; with
			// no font name it stays null and the default font is kept.
			if(font!=null)
			{
				 typeface = TypefaceSpan.CreateTypeface(SeriesDetailActivity.this, font);
			}
			
			//Detail nastavenie fontu ak je nastaveny
			if(typeface!=null)
			{
				tvTitle.setTypeface(typeface);
			}
			// Description
			description = (TextView) findViewById(R.id.detail_description);

			description.setText(DetailSeries.Description);

			ImageView mainImage = (ImageView) findViewById(R.id.detail_image);
			
			//Search button PANEL
			final Button searchButton = (Button) findViewById(R.id.detail_searchButton);
			
			// Opens SearchActivity as a search restricted to shows, with the name as the query.
			searchButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//TODO: poslat len prefernciu na title search
					Intent intent = new Intent(SeriesDetailActivity.this, SearchActivity.class);
    			    intent.setAction(Intent.ACTION_SEARCH);
    			    intent.putExtra(SearchActivity.FILTER_TYPE, SearchActivity.FILTER_TYPE_SHOWS);
    			    intent.putExtra("query", DetailSeries.Name);
    			    startActivity(intent);
					
				}
			});
			
			
			LinearLayout additionalImagesLayout = (LinearLayout)findViewById(R.id.detail_additionalImages);
			View additionalImagesLayoutContainer = findViewById(R.id.detail_additionalImagesContainer);
			
			LinearLayout actionPanel = (LinearLayout) findViewById(R.id.detail_panel_actions);
			
			// Stays true unless at least one image is loaded into the main image below.
			boolean hideMainImage = true;
			
                //Trailery a odkazy
    			if (DetailSeries != null)
    			{

    				//Nezobrazuj interstitial ak mam premium
    				if(!App.GetInstance().HasUnlockedFeatures())
    				{
    					// Interstitial ads are prepared only for users without unlocked features,
    					// and only when a trailer will be shown.
    					if(DetailSeries.Trailers != null && DetailSeries.Trailers.size()>0)
    						//nacitaj interstitial
    						prepareInterstitialAds(null);
    				}
    				
    				ViewGroup trailersPanel = (ViewGroup) findViewById(R.id.detail_trailerspanel);
    				View trailersPanelPanel = findViewById(R.id.detail_trailerspanel_panel);
    				// The trailer panel appears only when the list is non-empty; otherwise it is
    				// hidden.
    				if(DetailSeries.Trailers!=null && DetailSeries.Trailers.size()>0)
    				{
    					trailersPanelPanel.setVisibility(View.VISIBLE);
    					
    		        	TextView trailerTitle = (TextView) findViewById(R.id.detail_trailerspanel_title);
    		        	
    		        	trailerTitle.setTextColor(ThemeSupport.GetDetailTitle());
    					
    					if(typeface!=null)
    					{
    						trailerTitle.setTypeface(typeface);
    					}
        				
        				//Zobraz prvy trailer
        				final TVEntryTrailer trailer = DetailSeries.Trailers.get(0);
        				// Only the first trailer is shown, in a full-width RelativeLayout inserted
        				// at index 0 of the trailer panel and handed to RevertPlayer.
        				RelativeLayout playerLayout = new RelativeLayout(this);

        				LinearLayout.LayoutParams playerParams =
        					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        				playerLayout.setLayoutParams(playerParams);
        				
        				trailersPanel.addView(playerLayout, 0);
        				
    					// Tracking
    					Bundle trackingParams = new Bundle();
    					if(DetailSeries.Name != null){
    						trackingParams.putString(App.TRACKING_DIMENSION_SERIESNAME, DetailSeries.Name);
    						// The trailer gets the series name before it reaches the player, and
    						// the "Show trailer" tracking event carries the same name.
    						trailer.SeriesTitle = DetailSeries.Name;
    					}
    					App.GetInstance().StartTrackingWithData("Show trailer", trackingParams);
    					
        				RevertPlayer(playerLayout, trailer);
    				}
    				else
    				{
    					trailersPanelPanel.setVisibility(View.GONE);
    				}
    				// Only links of type "yt", "fb" or "url", ignoring case, get a button; any
    				// other type is skipped.
    				for(final TVEntryLink link: DetailSeries.Links)
    				{
    					if(link.Lt.equalsIgnoreCase("yt") ||
    					   link.Lt.equalsIgnoreCase("fb") || 
    					   link.Lt.equalsIgnoreCase("url"))
    					{
    						ImageButton imgBtn = new ImageButton(this);
    			        	
    			        	//Nastav rozmer buttonu
    						int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
    						int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
				    		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
				    		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(width, height);
				    		buttonParams.setMargins(margin, margin, margin, margin);
			        		imgBtn.setLayoutParams(buttonParams);
				    		
    			        	// Buttons are appended to the action panel in link order.
    			        	actionPanel.addView(imgBtn);
    			        	
    			        	//Nastav background podla typu
    			        	if(link.Lt.equalsIgnoreCase("yt"))
    			        	{
    			        		imgBtn.setBackgroundResource(R.drawable.button_detail_youtube_bg);
        			        	imgBtn.setImageResource(R.drawable.detail_youtube);
    			        	}
    			        	else if(link.Lt.equalsIgnoreCase("fb"))
    			        	{
    			        		imgBtn.setBackgroundResource(R.drawable.button_detail_fb_bg);
        			        	imgBtn.setImageResource(R.drawable.detail_fb_page);
    			        	}
    			        	else if(link.Lt.equalsIgnoreCase("url"))
    			        	{
    			        		imgBtn.setBackgroundResource(R.drawable.button_active_bg);
        			        	imgBtn.setImageResource(R.drawable.detail_www);
    			        	}
    			        	
        					imgBtn.setOnClickListener(new View.OnClickListener() {
        						
        						@Override
        						public void onClick(View v) {
        							
		    						// A link without Ll does nothing when clicked.
		    						if(link.Ll!=null)
		    						{
		    							//Ak neobsahuje http protocol doplni ho
		    							String url = link.Ll;
		    							if(!url.startsWith("http://") && !url.startsWith("https://"))
		    								url = "http://" + url;
		    							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		    							intent.setData(Uri.parse(url));
		    					        startActivity(intent);
		    						}
        						}
        							        					
        					});
    				    }
				    
    				}
    			}

			
			
				// The extra images area is hidden by default and shown below only when there is
				// more than one image.
				additionalImagesLayout.setVisibility(View.GONE);
				additionalImagesLayoutContainer.setVisibility(View.GONE);
			// Each episode gets one row, appended in list order.
			if(DetailSeries.Epizodes!=null && DetailSeries.Epizodes.size()>0)
			{
				LinearLayout epizodesPanel = (LinearLayout) findViewById(R.id.detail_epizodes);
				for(SerialInfo ep: DetailSeries.Epizodes)
				{
					
					CreateEpizodeView(epizodesPanel, ep);
				}
				
			}
			
			View additionalImagesPanel = findViewById(R.id.detail_additionalImagesContainer_panel);
			
			TextView tvDetailAdditionalTitle = (TextView) findViewById(R.id.detail_additionalImagesContainer_title);

            tvDetailAdditionalTitle.setTextColor(ThemeSupport.GetDetailTitle());
			
			if(typeface!=null)
			{
				tvDetailAdditionalTitle.setTypeface(typeface);
			}
			
			// The first image goes into the main image with a placeholder; for example three
			// images fill the main image from index 0 and add two new ImageViews for indexes 1 and
			// 2.
			if(DetailSeries.Images != null && DetailSeries.Images.size()>0)
			{
				additionalImagesPanel.setVisibility(View.VISIBLE);
				Picasso.get()
					.load(DetailSeries.Images.get(0).Ur)
					.placeholder(R.drawable.image_loader)
					.into(mainImage);

				//prvy obrazok je uz nacitany, pre ostatne to urob znova
				if(DetailSeries.Images.size()>1)
				{
					for(int i =1; i< DetailSeries.Images.size(); i++)
					{
						ImageView nextImage = new ImageView(this);
						LinearLayout.LayoutParams imageParams =
		   				         new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						nextImage.setLayoutParams(imageParams);
						additionalImagesLayout.addView(nextImage);
						
						Picasso.get()
								.load(DetailSeries.Images.get(i).Ur)
								.into(nextImage);
					}
					
					additionalImagesLayout.setVisibility(View.VISIBLE);
					additionalImagesLayoutContainer.setVisibility(View.VISIBLE);
				}	

				// At least one image was loaded, so the main image stays visible.
				hideMainImage = false;
			}
			else
			{
				additionalImagesPanel.setVisibility(View.GONE);
			}
			
			//Bez obrazkov skry hlavny obrazok
			if(hideMainImage)
			{ 
				// With no images the main image is hidden.
				mainImage.setVisibility(View.GONE);
			}
			if (hideMainImage)
			{
				mainImage.setVisibility(View.GONE);
			}
		}
	}

	
	
	/** Vytvori epizody view */
	protected void CreateEpizodeView(LinearLayout epizodesPanel,
			final SerialInfo ep) {
		
		// The row is inflated without a parent and then appended to the episode panel.
		ViewGroup epizodeView = (ViewGroup)getLayoutInflater().inflate(R.layout.series_epizode, null);
		epizodesPanel.addView(epizodeView);
		
		TextView tvEpTitle = (TextView)epizodeView.findViewById(R.id.series_epizode_title);
		
		tvEpTitle.setBackgroundResource(android.R.drawable.list_selector_background);
		
		//Nastav text. Ak su niektore poli epizody nevyplnene nezobrazuj ich
		StringBuffer sb = new StringBuffer();
		if(ep.EpizodeNum!=null)
			sb.append(ep.EpizodeNum);
		if(ep.SeriesNum!=null)
			sb.append("/" + ep.SeriesNum);
		sb.append(" " + ep.Name);
		tvEpTitle.setText(sb.toString());
		
		//Pripoj listener na epizodu
		tvEpTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Opens a new instance of this activity with the same series id and this episode's
				// id, which reloads the series and then picks the episode.
				Intent intent  = new Intent(SeriesDetailActivity.this, SeriesDetailActivity.class);
				intent.putExtra(SeriesDetailActivity.SERIES_ID, SeriesId);
				intent.putExtra(SeriesDetailActivity.EPIZODE_ID, ep.Id);
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent with the name as subject and the share link as text,
	 * and hands it to the action bar provider.
	 */
	public void setupShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.GetShareText());
        shareIntent.putExtra(Intent.EXTRA_TEXT, this.GetShareLink());
        shareIntent.setType("text/plain");
        setShareIntent(shareIntent);
	}
	
	protected String GetShareLink()
	{
		// Link is BASE_URL, "serial/", the raw SeriesId, "/" and the name as simplified by
		// Util.SimplifyForLink; it needs DetailSeries set.
		return XMLProgramRequest.BASE_URL + "serial/" + SeriesId + "/" + Util.SimplifyForLink(DetailSeries.Name);
	}
	
	protected String GetShareText()
	{
		return DetailSeries.Name;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed to the Facebook callback manager so the share dialog can complete.
		super.onActivityResult(requestCode, resultCode, data);
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/** Zobrazit empty dialog */
	public void EmptyDialog(int title, int detail, boolean show)
	{
		// Texts come from string resources, and the show flag decides whether the info panel is
		// visible; other views are not touched here.
		TextView tvTitle = (TextView)findViewById(R.id.search_empty_info_title);
		TextView tvDetail = (TextView)findViewById(R.id.search_empty_info_detail);
		tvTitle.setText(this.getString(title));
		tvDetail.setText(this.getString(detail));
		LinearLayout layout = (LinearLayout)findViewById(R.id.search_empty_info);
		if (show) {
			layout.setVisibility(View.VISIBLE);
		}
		else
		{
			layout.setVisibility(View.GONE);
		}
			
	}
	
	/** Pri vraceni do activity */
	@Override
	protected void onResume() {
		// Only the base class behavior runs here.
		super.onResume();
	}
}
