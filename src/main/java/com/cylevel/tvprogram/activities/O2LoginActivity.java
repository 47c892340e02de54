/*
 * Standalone login screen on the same dialog_o2login layout that checks entered credentials with
 * the web service before saving them. A button click with both fields filled disables the inputs,
 * shows progress and calls validateUser. userValidatedListener restores the controls, and on a
 * valid answer saves the credentials, returns RESULT_OK and finishes; otherwise it shows a
 * user-not-found or connection-error toast and re-enables the fields.
 */
package com.cylevel.tvprogram.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.o2.O2CredentialsService;
import com.cylevel.tvprogram.o2.O2WebService;
import com.cylevel.tvprogram.o2.dto.O2Credentials;
import com.cylevel.tvprogram.o2.listeners.UserValidationReceivedListener;
import com.cylevel.tvprogram.util.Util;

public class O2LoginActivity extends BaseActivity {

	EditText edtLogin;
	EditText edtPassword;
	private ProgressBar progressBar;
	private Button btnLogin;
	private TextView txtBadLogin;

	O2CredentialsService credentialService = null;
	O2WebService webservice = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, which Android enforces.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_o2login);
		App.GetInstance().StartTracking("O2 Login");

		progressBar = (ProgressBar) findViewById(R.id.o2dialog_progressBar);
		btnLogin = (Button) findViewById(R.id.o2dialog_btnLogin);
		txtBadLogin = (TextView) findViewById(R.id.o2dialog_txtBadLogin);
		edtPassword = (EditText) findViewById(R.id.o2dialog_edtPassword);
		edtLogin = (EditText) findViewById(R.id.o2dialog_edtLogin);

		credentialService = new O2CredentialsService(this);
		webservice = new O2WebService();
		// Registered before init, so the listener is in place before any click can call
		// validateUser.
		webservice.setUserValidationRecievedListener(userValidatedListener);

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	private void init() {
		// Prefills the fields with any stored login so the user can correct it.
		O2Credentials credentials = credentialService.GetCredentials();
		if (credentials != null) {
			edtLogin.setText(credentials.getLogin());
			edtPassword.setText(credentials.getPassword());
		}
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// If either field is empty the click is ignored without any message.
				if (!Util.isEmpty(edtLogin.getText().toString()) && !Util.isEmpty(edtPassword.getText().toString())) {

					progressBar.setVisibility(View.VISIBLE);
					edtLogin.setEnabled(false);
					edtPassword.setEnabled(false);
					txtBadLogin.setVisibility(View.GONE);
					btnLogin.setEnabled(false);
					webservice.validateUser(edtLogin.getText().toString(), edtPassword.getText().toString());
				}
			}
		});
	}

	private UserValidationReceivedListener userValidatedListener = new UserValidationReceivedListener() {

		@Override
		public void onResult(Exception ex, final boolean isValid) {

			// These resets run for every outcome; the input fields stay disabled on success
			// because the activity is closing.
			progressBar.setVisibility(View.GONE);
			btnLogin.setEnabled(true);
			txtBadLogin.setVisibility(View.GONE);

			if (ex == null) {
				if (isValid) {
					credentialService.SaveCredentials(edtLogin.getText().toString(), edtPassword.getText().toString());

					Toast.makeText(O2LoginActivity.this, getString(R.string.O2LOGIN_Successfull), Toast.LENGTH_SHORT).show();
					// RESULT_OK tells the calling activity that validated credentials were saved.
					setResult(RESULT_OK);
					finish();
				} else {
					edtLogin.setEnabled(true);
					edtPassword.setEnabled(true);
					Toast.makeText(O2LoginActivity.this, getString(R.string.O2RECRESPONSE_UserNotFound), Toast.LENGTH_SHORT).show();
				}
			} else {
				edtLogin.setEnabled(true);
				edtPassword.setEnabled(true);
				Toast.makeText(O2LoginActivity.this, getString(R.string.TVGUIDE_O2ConnectionError), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
