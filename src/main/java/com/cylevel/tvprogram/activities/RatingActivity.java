/*
 * Lets a signed-in user view and set their own star rating for one item, identified by the
 * ratingId extra. onCreate draws the average rating passed in as small read-only stars.
 * GetRatingTask then fetches the user's own rating from the secure endpoint, and ShowRating draws
 * it as clickable big stars; tapping a star stores its value in newRatingValue. The send button
 * runs SetRatingTask, which posts that value as an integer behind a blocking progress dialog and
 * redraws from the server's reply. Both tasks pick the email-plus-password endpoint or the
 * external-id endpoint from the stored preferences.
 */
package com.cylevel.tvprogram.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.network.GetRatingResult;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.Util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RatingActivity extends BaseAdActivity {
	public static final String RATING_ID = "ratingId";
	public static final String RATING_VALUE = "ratingValue";
	public static final String RATING_TITLE = "ratingTitle";
	GlobalPreferences prefs = new GlobalPreferences(App.getAppContext());
	public View progressView = null;
	public View ratingView = null;
	public ViewGroup averageRatingView = null;
	public ViewGroup currentRatingView = null;
	public String ratingId = null;
	/**
	 * Average rating passed in through RATING_VALUE; it is only ever drawn in the read-only
	 * averageRatingView.
	 */
	public Double ratingValue = 0.0;
	/**
	 * The user's pending choice. ShowRating sets it from the server, or to 3.0 when there is no
	 * stored rating, and each star tap overwrites it; SetRatingTask sends only its integer part.
	 */
	public Double newRatingValue = 0.0;
	public TextView averageRatingValue = null;
	public TextView lastRatingInfo = null;
	public Button sendRating = null;
	/**
	 * Each is non-null only while its task is in flight, because onPostExecute resets it;
	 * onDestroy checks currentSetRatingTask to decide whether to cancel.
	 */
	protected GetRatingTask currentGetRatingTask = null;
	protected SetRatingTask currentSetRatingTask = null;
	/**
	 * Each star's tag holds its position as a Double from 1.0 to 5.0. A tap on the fourth star
	 * sets newRatingValue to 4.0 and redraws the clickable row with four full stars.
	 */
	public OnClickListener starsListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Double newRating = (Double)v.getTag();
			newRatingValue = newRating;
			createRating(RatingActivity.this, currentRatingView, starsListener, newRating, true);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating_activity);		
		progressView = findViewById(R.id.progressBar);
		ratingView = findViewById(R.id.detail_panel_addrating);
		averageRatingView = (ViewGroup)findViewById(R.id.detail_panel_rating_average);
		currentRatingView = (ViewGroup)findViewById(R.id.detail_panel_rating);
		averageRatingValue = (TextView)findViewById(R.id.detail_average_rating_value);
		sendRating = (Button)findViewById(R.id.detail_rateButton);
		lastRatingInfo = (TextView)findViewById(R.id.detail_last_rating);
		ThemeSupport.SetBackgroundColor(findViewById(R.id.rootView), ThemeSupport.GetBackgroundColor());
		ThemeSupport.SetActionBar(this, getActionBar());	
		getActionBar().setDisplayHomeAsUpEnabled(true);
		App.GetInstance().StartTracking("Program rating");
		Intent intent = getIntent();		
		// Without a rating id there is nothing to load or save, so the screen closes before any
		// task starts.
		if (intent.hasExtra(RATING_ID)) {
			ratingId = intent.getStringExtra(RATING_ID);
			String ratingTitle = intent.getStringExtra(RATING_TITLE);
			ratingValue = intent.getDoubleExtra(RATING_VALUE, 0.0);
			// Values below 1.0 count as no rating and show as 2.5, matching the fallback in
			// createRating. Otherwise one decimal is kept, so 3.456 displays as 3.5, with the
			// decimal separator of the default locale.
			if (ratingValue < 1.0) {
				averageRatingValue.setText("2.5");
			} else {
				DecimalFormat formatter = new DecimalFormat("#0.0");
				averageRatingValue.setText(formatter.format(ratingValue));
			}
			// The average row gets a listener that does nothing, so tapping its stars changes
			// nothing.
			createRating(this, averageRatingView, new OnClickListener() {

				@Override
				public void onClick(View v) {
					
				}
			}, ratingValue, false);
			setTitle(ratingTitle);
		} else {
			finish();
			return;
		}
		Util.SetTitle(this, getTitle().toString());
		// The user's own rating is fetched right away; doInBackground never reads the integer
		// argument.
		currentGetRatingTask = new GetRatingTask();			
		currentGetRatingTask.execute(new Integer[] { 0 });
		sendRating.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task is built for every tap because an AsyncTask instance can be executed
				// only once.
				currentSetRatingTask = new SetRatingTask();
				currentSetRatingTask.execute(new Integer[] { 0 });
			}
		});
	}

	/**
	 * A save still running is cancelled with the screen, so its result never touches the closed
	 * screen's dialog.
	 */
	@Override
	protected void onDestroy() {
		if (currentSetRatingTask != null) {
			currentSetRatingTask.cancel(true);
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Clears root and adds exactly five star images. Star i is full when the value reaches i, half
	 * when the value plus 0.5 reaches i, and empty otherwise: 3.5 gives three full, one half and
	 * one empty star. Values under 1.0 are drawn as 2.5, which gives two full, one half and two
	 * empty stars. isClickable picks the large drawables, and every star passes its clicks to
	 * starsListener with itself as the view.
	 */
	public static void createRating(Context context, ViewGroup root, final OnClickListener starsListener, double ratingValue, boolean isClickable) {
		root.removeAllViews();	
		if (ratingValue < 1.0) {
			ratingValue = 2.5;
		}
		for (int i = 1; i<=5; i++) {
			ImageView image = new ImageView(context);
			LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);									
			image.setScaleType(ScaleType.CENTER_INSIDE);
			image.setAdjustViewBounds(true);
			image.setLayoutParams(imageViewParams);
			// The position stored here is what starsListener reads back as the new rating.
			image.setTag(new Double(i));
			if (isClickable) {
				if (ratingValue >= i) {
					image.setImageResource(R.drawable.bigstar_on);
				} else {
					if (ratingValue+0.5 >= i) {
						image.setImageResource(R.drawable.bigstar_half);
					} else {
						image.setImageResource(R.drawable.bigstar_off);
					}
				}
			} else {
				if (ratingValue >= i) {
					image.setImageResource(R.drawable.star_on);
				} else {
					if (ratingValue+0.5 >= i) {
						image.setImageResource(R.drawable.star_half);
					} else {
						image.setImageResource(R.drawable.star_off);
					}
				}
			}
			image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					starsListener.onClick(v);
				}
			});
			root.addView(image);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case android.R.id.home:
			finish();
			return true;
		}
		// Other menu items are left unhandled here.
		return false;		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.list, menu);
		return true;
	}

	/**
	 * Used after both a load and a save. With a stored rating it shows the date of the last
	 * rating, switches the button to the change label and preselects the stored value. Without one
	 * it hides the date line, uses the add label and preselects 3.0.
	 */
	public void ShowRating(GetRatingResult result) {
		newRatingValue = 3.0;
		if (result.HasRating) {
			lastRatingInfo.setVisibility(View.VISIBLE);
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			// LastRating is read as milliseconds since the epoch and formatted in the default
			// locale's medium date style.
			Date date = new Date(result.LastRating);
			lastRatingInfo.setText(getString(R.string.RATE_LastRating) + " " + df.format(date));
			sendRating.setText(getString(R.string.RATE_ChangeRating));
			newRatingValue = result.RatingValue;
		} else {
			lastRatingInfo.setVisibility(View.GONE);
			sendRating.setText(getString(R.string.RATE_AddRating));
		}
		createRating(this, currentRatingView, starsListener, newRatingValue, true);
	}
	
	/**
	 * Loads the user's existing rating for ratingId in the background. The progress bar replaces
	 * the rating panel from onPreExecute until onPostExecute.
	 */
	private class GetRatingTask extends AsyncTask<Integer, Integer, GetRatingResult> {
	    public Boolean IsRunning = false;
	    
	    protected GetRatingResult doInBackground(Integer... index) {
	    	IsRunning = true;
	    	// Without a device registration no request is sent; a result built with false is
	    	// returned instead.
	    	if (!App.CheckDeviceRegistration())
	    		return new GetRatingResult(false);

	    	String url = XMLProgramRequest.BASE_SECURE_URL + "data/user/getrating";		
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
			GlobalPreferences preferences = new GlobalPreferences(App.getAppContext());
			String facebookId = preferences.getLoggedFacebookId();
			// A stored external account id switches to the getratingfb endpoint and sends that id
			// in place of the password; both variants send the logged-in email.
			if (facebookId != null) {
				url = XMLProgramRequest.BASE_SECURE_URL + "data/user/getratingfb";
				pairs.add(new BasicNameValuePair("email", preferences.getLoggedUser()));
				pairs.add(new BasicNameValuePair("facebookid", facebookId));
			} else {
				pairs.add(new BasicNameValuePair("email", preferences.getLoggedUser()));
				pairs.add(new BasicNameValuePair("password", preferences.getLoggedPassword()));			
			}
			pairs.add(new BasicNameValuePair("ratingId", ratingId));
			String response = App.GetXmlResponse(url, pairs, true);
			return App.DeserializeGetRatingResponse(response);
	    }

	    protected void onProgressUpdate(Integer... progress) {
	    }

	    protected void onPostExecute(GetRatingResult result) {    	
	    	// On failure the rating panel stays hidden, so nothing can be sent from this screen.
	    	if (!result.Success) {	    
	    		progressView.setVisibility(View.GONE);	
	    		ratingView.setVisibility(View.GONE);
	    		Toast.makeText(RatingActivity.this, getString(R.string.RATE_Message_UnableToLoad), Toast.LENGTH_LONG).show();		    			    		
	    	} else {
	    		progressView.setVisibility(View.GONE);	
	    		ratingView.setVisibility(View.VISIBLE);
	    		ShowRating(result);
	    	}	    	
	    	IsRunning = false;
	    	// Clearing the reference records that no load is in flight.
	    	currentGetRatingTask = null;
	    }
	    
	    protected void onPreExecute() {
	    	progressView.setVisibility(View.VISIBLE);	
    		ratingView.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Blocking dialog for SetRatingTask: created in its onPreExecute, then dismissed and nulled in
	 * its onPostExecute. onDestroy also dismisses it while a save is running.
	 */
	public ProgressDialog progressDialog = null;
	
	/**
	 * Saves newRatingValue for ratingId and, on success, redraws from the reply, which is parsed
	 * with the same deserializer as a load.
	 */
	private class SetRatingTask extends AsyncTask<Integer, Integer, GetRatingResult> {
	    public Boolean IsRunning = false;
	    
	    protected GetRatingResult doInBackground(Integer... index) {
	    	IsRunning = true;
	    	if (!App.CheckDeviceRegistration())
	    		return new GetRatingResult(false);

	    	String url = XMLProgramRequest.BASE_SECURE_URL + "data/user/setrating";		
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
			GlobalPreferences preferences = new GlobalPreferences(App.getAppContext());
			String facebookId = preferences.getLoggedFacebookId();
			if (facebookId != null) {
				url = XMLProgramRequest.BASE_SECURE_URL + "data/user/setratingfb";
				pairs.add(new BasicNameValuePair("email", preferences.getLoggedUser()));
				pairs.add(new BasicNameValuePair("facebookid", facebookId));
			} else {
				pairs.add(new BasicNameValuePair("email", preferences.getLoggedUser()));
				pairs.add(new BasicNameValuePair("password", preferences.getLoggedPassword()));			
			}
			pairs.add(new BasicNameValuePair("ratingId", ratingId));
			// Only the integer part is sent: 4.0 goes as "4", and a stored 3.5 would go as "3".
			pairs.add(new BasicNameValuePair("ratingValue", Integer.toString(newRatingValue.intValue())));
			String response = App.GetXmlResponse(url, pairs, true);
			return App.DeserializeGetRatingResponse(response);
	    }

	    protected void onProgressUpdate(Integer... progress) {
	    }

	    protected void onPostExecute(GetRatingResult result) {    
	    	// The dialog cannot be cancelled, so it stays up until this point whatever the
	    	// outcome.
	    	progressDialog.dismiss();
	    	progressDialog = null;
	    	if (!result.Success) {	    
	    		Toast.makeText(RatingActivity.this, getString(R.string.RATE_Message_UnableToSave), Toast.LENGTH_LONG).show();		    			    		
	    	} else {
	    		Toast.makeText(RatingActivity.this, getString(R.string.RATE_Message_Saved), Toast.LENGTH_SHORT).show();		    			    		
	    		ShowRating(result);
	    	}	    	
	    	IsRunning = false;
	    	currentSetRatingTask = null;
	    }
	    
	    protected void onPreExecute() {
	    	progressDialog = ProgressDialog.show(RatingActivity.this, getString(R.string.TVGUIDE_Loading), null);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
	    }
	}
	
}
