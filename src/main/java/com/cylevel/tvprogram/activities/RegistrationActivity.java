/*
 * Collects sign-up details, checks them on the device, and posts them to the secure signup
 * endpoint together with the locally stored regions and favourite channels. The register button
 * validates the input in a fixed order and stops at the first failure with a toast. Only then does
 * StartRegistrationTask show a non-cancelable progress dialog and launch RegistrationTask, copying
 * every value into the task first. The result either stores the login in preferences and closes
 * the screen, or shows an error toast. Text watchers on the email and password fields mark invalid
 * input with an error icon while the user types.
 */
package com.cylevel.tvprogram.activities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.network.RegistrationResult;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistrationActivity extends BaseActivity {

	protected CheckBox commercialBox;
	protected CheckBox newsletterBox;
	protected CheckBox personalInfoBox;
	protected EditText phoneBox;
	protected EditText nameBox;
	protected EditText passwordBox;
	protected EditText loginBox;
	protected EditText yearBox;
	/**
	 * Non-null while a signup is in flight. StartRegistrationTask ignores calls until
	 * onPostExecute clears it, so repeated taps cannot start a second request.
	 */
	private RegistrationTask registrationTask = null;
	protected ProgressDialog progressDialog = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.registration);        
        View contentView = findViewById(R.id.login_root);
        ThemeSupport.SetBackgroundColor(contentView, ThemeSupport.GetBackgroundColor());
        ThemeSupport.SetActionBar(this, getActionBar());	
		final ActionBar bar = getActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		Util.SetTitle(this, getTitle().toString());
        App.GetInstance().StartTracking("Registration");
        Button button = (Button)findViewById(R.id.register);
        yearBox = (EditText)findViewById(R.id.yearOfBirth);
        commercialBox = (CheckBox)findViewById(R.id.commercial);
        newsletterBox = (CheckBox)findViewById(R.id.newsletter);
        personalInfoBox = (CheckBox)findViewById(R.id.personalInfo);
        phoneBox = (EditText)findViewById(R.id.phone);
        nameBox = (EditText)findViewById(R.id.name);
        passwordBox = (EditText)findViewById(R.id.password);
        loginBox = (EditText)findViewById(R.id.email);
        // The consent text is HTML, and LinkMovementMethod makes its links tappable inside the
        // checkbox label.
        personalInfoBox.setText(Html.fromHtml(getString(R.string.ACTIVITIES_Login_AgreePersonal)));
        personalInfoBox.setMovementMethod(LinkMovementMethod.getInstance());
        // A theme font, when one is set, is applied only to the three checkbox labels.
        String fontFile = ThemeSupport.GetFont();
        if (fontFile != null) {
	    	Typeface font = TypefaceSpan.CreateTypeface(this, fontFile);
	    	commercialBox.setTypeface(font);
	    	newsletterBox.setTypeface(font);
	    	personalInfoBox.setTypeface(font);
        }
        button.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Birth year is optional: an empty field leaves it null and no birthdate is sent.
				// Text that does not parse, such as 19x0, stops here with the invalid-year toast.
				Integer birthYear = null;
				if (yearBox.getText().toString().length() > 0) {
					try {
						birthYear = Integer.parseInt(yearBox.getText().toString());
					} catch (Exception e) {
						Toast.makeText(RegistrationActivity.this, getString(R.string.ACTIVITIES_Registration_InvalidYear), Toast.LENGTH_LONG).show();
						return;
					}
				}
				// Regions and favourite channels come from the local database, so the new account
				// starts with the device's current selection.
				List<String> regions = Database.getInstance().convertRegions(Database.getInstance().getAllRegions(true));
				List<String> channels = Database.getInstance().convertChannels(Database.getInstance().getFavouriteChannels());
				// Name and phone may be empty strings and are sent as they are; only the password
				// and the email are required.
				String name = (nameBox.getText() != null) ? nameBox.getText().toString() : null;
				String login = (loginBox.getText() != null) ? loginBox.getText().toString() : null;
				String phone = (phoneBox.getText() != null) ? phoneBox.getText().toString() : null;
				String password = (passwordBox.getText() != null) ? passwordBox.getText().toString() : null;
				// Checks run in this order and stop at the first failure: missing password,
				// missing email, bad email format, password too short, consent not ticked.
				if ((password == null) || (password.length() == 0)) {
					Toast.makeText(RegistrationActivity.this, getString(R.string.ACTIVITIES_Registration_InsertPassword), Toast.LENGTH_LONG).show();
					return;
				}
				if ((login == null) || (login.length() == 0)) {
					Toast.makeText(RegistrationActivity.this, getString(R.string.ACTIVITIES_Registration_InsertEmail), Toast.LENGTH_LONG).show();
					return;
				}	
				if (!App.IsValidEmail(login)) {
					Toast.makeText(RegistrationActivity.this, getString(R.string.ACTIVITIES_Registration_EmailWrongFormat), Toast.LENGTH_LONG).show();
					return;
				}
				if (!App.IsPasswordLongEnough(password)) {
					Toast.makeText(RegistrationActivity.this, getString(R.string.ACTIVITIES_Registration_PasswordTooShort), Toast.LENGTH_LONG).show();
					return;
				}			
				if (!personalInfoBox.isChecked()) {
					Toast.makeText(RegistrationActivity.this, getString(R.string.ACTIVITIES_Login_AgreePersonalRequired), Toast.LENGTH_LONG).show();
					return;
				}	
				StartRegistrationTask(RegistrationActivity.this, name, login, phone, password, birthYear, newsletterBox.isChecked(), commercialBox.isChecked(), regions, channels);
			}
		});
        loginBox.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable s) {
    			// Shows the error icon at the right edge while the address is empty or fails
    			// App.IsValidEmail, and removes it once the address passes.
    			if (!App.IsValidEmail(loginBox.getText().toString()) || (s.length() <= 0)) {
    				loginBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.input_icon_error, 0);
    			} else {
    				loginBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    			}
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    		}
    	});
        passwordBox.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable s) {
    			// The icon follows App.IsPasswordLongEnough on every edit, using the same rule the
    			// register button enforces.
    			if (App.IsPasswordLongEnough(s.toString())) {
    				passwordBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    			} else {
    				passwordBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.input_icon_error, 0);
    			}
    		}
    		
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    		}
    	});	
    }
	
	/**
	 * Does nothing while a registration is already running. The password is encoded with
	 * App.EncodePassword before it reaches the task, and the same encoded form is stored if the
	 * signup succeeds.
	 */
	public void StartRegistrationTask(Context context, String name, String login, String phone, String password, Integer birthYear, boolean newsletter, boolean commercial, List<String> regionIds, List<String> channelIds) {
		if (registrationTask == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.ACTIVITIES_Registration);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.ACTIVITIES_Registration_Processing));
			progressDialog.show();
			progressDialog.show();
			registrationTask = new RegistrationTask();	
			registrationTask.login = login;		
			registrationTask.encodedPassword = App.EncodePassword(password);
			registrationTask.commercial = commercial;
			registrationTask.newsletter = newsletter;
			registrationTask.name = name;
			registrationTask.phone = phone;
			registrationTask.year = birthYear;
			registrationTask.channelIds = channelIds;
			registrationTask.regionIds = regionIds;
			registrationTask.context = context;
			registrationTask.execute(new Integer[] { 0 });
		}
	}
	
	@Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
    	switch (item.getItemId()){
    	case android.R.id.home:
    		finish();
    		return true;
    	}    
    	
    	return super.onOptionsItemSelected(item);
    }	
	
	
	/**
	 * Sends the signup request off the UI thread, using only the values StartRegistrationTask
	 * copied into its fields.
	 */
	private class RegistrationTask extends AsyncTask<Integer, Integer, RegistrationResult> {
		public Boolean IsRunning = false;
		public String login;
		public String encodedPassword;
		public Integer year;
		public String name;
		public boolean commercial;
		public boolean newsletter;
		public String phone;	
		public List<String> channelIds;
		public List<String> regionIds;
		public Context context;
		
		protected RegistrationResult doInBackground(Integer... index) {
			IsRunning = true;
	    	// Without a device registration no request is sent; a result built with false is
	    	// returned instead.
	    	boolean result = App.CheckDeviceRegistration();
	    	if (!result)
	    		return new RegistrationResult(false);
	    	String url = XMLProgramRequest.BASE_SECURE_URL + "data/user/signup";		
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
			GlobalPreferences preferences = new GlobalPreferences(context);			
			pairs.add(new BasicNameValuePair("email", login));
			pairs.add(new BasicNameValuePair("password", encodedPassword));
			pairs.add(new BasicNameValuePair("name", name));
			// gdpr is always sent as 1, because the register button starts a task only after the
			// consent box is ticked.
			pairs.add(new BasicNameValuePair("gdpr", "1"));
			pairs.add(new BasicNameValuePair("phone", phone));
			pairs.add(new BasicNameValuePair("newsletters", (newsletter) ? "1" : "0"));
			pairs.add(new BasicNameValuePair("commercialinfo", (commercial) ? "1" : "0"));
			// Ids are joined with commas, so regions a and b become "a,b"; an empty list gives an
			// empty string.
			pairs.add(new BasicNameValuePair("regionid", TextUtils.join(",", regionIds)));
			pairs.add(new BasicNameValuePair("channelid", TextUtils.join(",", channelIds)));
			if (year != null) {
				pairs.add(new BasicNameValuePair("birthdate", year.toString()));
			}
			String response = App.GetXmlResponse(url, pairs, true);
			return App.DeserializeRegistrationResponse(response);
		}

	    /**
	     * Updates the dialog only if one exists; doInBackground here never calls publishProgress.
	     */
	    protected void onProgressUpdate(Integer... progress) {
	    	if (progressDialog != null) {
	    		progressDialog.setProgress(progress[0]);
	    	}
	    }

	    protected void onPostExecute(RegistrationResult result) {
	    	if (progressDialog != null) {
	    		progressDialog.dismiss();
	    	}
	    	GlobalPreferences preferences = new GlobalPreferences(RegistrationActivity.this);
	    	if (!result.Success) {
	    		String errorMessage = getString(R.string.ACTIVITIES_Registration_Failed);
	    		// Error code 6 selects the email-already-used message. Any other failure,
	    		// including a null code, shows the generic message.
	    		if ((result.ErrorCode != null) && (result.ErrorCode.equalsIgnoreCase("6"))) {
	    			errorMessage = getString(R.string.ACTIVITIES_Registration_Failed_EmailUsed);
	    		}
	    		Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
	    	} else {
	    		Toast.makeText(context, getString(R.string.ACTIVITIES_Registration_Suceeded), Toast.LENGTH_SHORT).show();
	    		// The stored password is the encoded form, and the user id comes from the server's
	    		// reply.
	    		preferences.setLogin(login, encodedPassword, result.UserId);
	    		RegistrationActivity.this.finish();
	    	}	
	    	IsRunning = false;
	    	// Clearing the reference lets the button start a new registration after a failure.
	    	registrationTask = null;
	    }   
	}

}
