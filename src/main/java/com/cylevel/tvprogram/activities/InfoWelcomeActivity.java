/*
 * Shows a title-less welcome screen that offers O2 registration and O2 login, a logout row when
 * stored O2 credentials are enabled, and an OK button that closes it. Registration and login are
 * started for a result, and a successful return from either one closes this screen as well.
 */
package com.cylevel.tvprogram.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.o2.O2CredentialsService;

public class InfoWelcomeActivity extends BaseActivity{
	private final static String TAG = "InfoWelcomeActivity";
	private LinearLayout  layoutLogout;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they only
	 * need to differ from each other.
	 */
	final private static int ACTIVITY_LOGIN = 1;
	final private static int ACTIVITY_REGISTER = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature has to be requested before any
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_welcome_2);	
		App.GetInstance().StartTracking("O2 Welcome");
		new O2CredentialsService(this); // reads the stored credentials into isO2Enabled
		if(O2CredentialsService.isO2Enabled()){
			// layoutLogout is only assigned here, so it stays null when O2 is disabled, and only
			// the listener below uses it.
			layoutLogout = (LinearLayout) findViewById(R.id.dialogwelcome_layoutLogout);
			layoutLogout.setVisibility(View.VISIBLE);
			findViewById(R.id.dialogwelcome_btnLogout).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					O2CredentialsService credentialsService = new O2CredentialsService(InfoWelcomeActivity.this);
					credentialsService.disableO2();
					// Logging out hides the row but leaves the screen open, so the user can still
					// register or log in again.
					layoutLogout.setVisibility(View.GONE);
				}
			});
		}
		
		findViewById(R.id.dialogwelcome_btnRegisterO2).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(InfoWelcomeActivity.this, O2RegisterActivity.class), ACTIVITY_REGISTER);
			}
		});
		
		findViewById(R.id.dialogwelcome_btnLoginO2).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(InfoWelcomeActivity.this, O2LoginActivity.class), ACTIVITY_LOGIN);
			}
		});
		
		findViewById(R.id.dialogwelcome_btnOk).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other outcome, including cancel, keeps the welcome screen open so the user can pick
		// another option.
		if ((requestCode == ACTIVITY_LOGIN || requestCode == ACTIVITY_REGISTER) && resultCode == RESULT_OK)
			finish();
	}

}
