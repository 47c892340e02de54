/*
 * Shows the user's remote TV recordings in two lists, finished ones and ones still recording,
 * together with the storage quota, deletion by long press and a refresh menu item. onCreate wires
 * the views and the O2WebService callbacks, then either starts a download with the stored
 * credentials or opens the login dialog, which saves new credentials and starts one itself. A
 * record-list response is split on a background thread into recordedItems and recordingItems,
 * swapped in on the UI thread, and bindData shows the list matching radioRecorded. A second thread
 * fills in channel icon paths and refreshes the adapter. displayStatus switches the loading and
 * warning views for each download stage, and an erase response goes through the same listener as a
 * list download.
 */
package com.cylevel.tvprogram.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.adapters.O2ItemsAdapter;
import com.cylevel.tvprogram.o2.O2CredentialsService;
import com.cylevel.tvprogram.o2.O2WebService;
import com.cylevel.tvprogram.o2.dto.O2Credentials;
import com.cylevel.tvprogram.o2.dto.O2RecordingListItem;
import com.cylevel.tvprogram.o2.listeners.QuotaReceivedListener;
import com.cylevel.tvprogram.o2.listeners.RecordListReceivedListener;
import com.cylevel.tvprogram.o2.listeners.UserValidationReceivedListener;
import com.cylevel.tvprogram.o2.responses.O2ProgrammeListResponse;
import com.cylevel.tvprogram.o2.responses.O2QuotaResponse;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;

import java.util.ArrayList;
import java.util.List;

public class O2Activity extends BaseActivity {

	private static final String TAG = "O2Activity";

	/**
	 * Items whose status is "finished" or "error"; all other items go to recordingItems. Both
	 * lists are replaced on each successful download.
	 */
	private List<O2RecordingListItem> recordedItems = new ArrayList<O2RecordingListItem>();
	private List<O2RecordingListItem> recordingItems = new ArrayList<O2RecordingListItem>();

	/**
	 * Set once in initViews and read by bindData, displayItems and refreshData afterwards.
	 */
	private RadioButton radioRecorded = null;
	private ListView listView = null;
	private LinearLayout emptyLayout = null;

	/**
	 * Credentials are read again for each refresh and each deletion, so a login saved from the
	 * dialog applies to the next request.
	 */
	private O2CredentialsService credentialService = null;
	private O2WebService webService = null;
	private O2ItemsAdapter adapter = null;

	private boolean checkingLogin = false;
	/**
	 * Built lazily on the first showO2Dialog call and then reused; later calls only refill the
	 * fields and replace the button listener.
	 */
	private Dialog loginDialog = null;
	/**
	 * Id of the single options item, handled in onOptionsItemSelected.
	 */
	private static final int MENU_FORCE_REFRESH = Menu.FIRST;

	/**
	 * Each value selects one fixed set of visibilities in displayStatus.
	 */
	private enum DownloadStatus {
		downloading, finished, errorConnection, errorCommunication
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.o2_activity);

		setTitle(R.string.PREREFENCES_O2TVRecording);
		Util.SetTitle(this, getTitle().toString());
		App.GetInstance().StartTracking("O2 Overview");

		ThemeSupport.SetBackgroundColor(findViewById(R.id.rootView), ThemeSupport.GetBackgroundColor());
		ThemeSupport.SetActionBar(this, getActionBar());
		getActionBar().setLogo(R.drawable.o2tv_logo);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// initViews must run before bindData, because bindData reads radioRecorded and listView;
		// at this point both lists are empty, so the empty layout shows until data arrives.
		initViews();
		bindData();

		// Without stored credentials the login dialog is shown first.
		credentialService = new O2CredentialsService(this);
		O2Credentials credentials = credentialService.GetCredentials();

		// All listeners are registered before refreshData below, so the first download's callbacks
		// already have a target.
		webService = new O2WebService();
		webService.setQuotaReceivedListener(quotaReceivedListener);
		webService.setRecordListReceivedListener(recordListReceivedListener);
		// A change of radioRecorded only rebinds from the lists already split; no new download
		// starts.
		radioRecorded.setOnCheckedChangeListener(selectionChangedListener);
		webService.setUserValidationRecievedListener(userValidationListener);
		webService.setEraseListener(recordListReceivedListener);
		if (credentials != null) {
			refreshData(true);
		} else {
			showO2Dialog();
		}
	}

	/**
	 * Opens the login dialog, prefilled with any stored login; on the button it saves the entered
	 * credentials without validating them and starts a refresh.
	 */
	private void showO2Dialog() {
		// Create custom dialog object
		if (loginDialog == null) {
			loginDialog = new Dialog(this);
			loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loginDialog.setContentView(R.layout.dialog_o2login);
			loginDialog.setCancelable(true);
			// This visibility is overwritten on every call by the check a few lines below.
			TextView txtBadLogin = (TextView) loginDialog.findViewById(R.id.o2dialog_txtBadLogin);
			txtBadLogin.setVisibility(View.VISIBLE);
		}

		final EditText edtLogin = (EditText) loginDialog.findViewById(R.id.o2dialog_edtLogin);
		final EditText edtPassword = (EditText) loginDialog.findViewById(R.id.o2dialog_edtPassword);

		O2Credentials credentials = credentialService.GetCredentials();
		// Without a stored login nothing was rejected yet, so the bad-login text stays hidden.
		loginDialog.findViewById(R.id.o2dialog_txtBadLogin).setVisibility(credentials != null ? View.VISIBLE : View.GONE);
		if (credentials != null) {
			edtLogin.setText(credentials.getLogin());
			edtPassword.setText(credentials.getPassword());
		}
		Button btnLogin = (Button) loginDialog.findViewById(R.id.o2dialog_btnLogin);
		// A new listener replaces the previous one on each call; if either field is empty the
		// click does nothing and the dialog stays open.
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Util.isEmpty(edtLogin.getText().toString()) && !Util.isEmpty(edtPassword.getText().toString())) {
					credentialService.SaveCredentials(edtLogin.getText().toString(), edtPassword.getText().toString());
					refreshData(true);
					loginDialog.cancel();
				}
			}
		});

		loginDialog.show();
	}

	/**
	 * Expects stored credentials and starts the quota and record-list downloads with them; results
	 * come back through quotaReceivedListener and recordListReceivedListener. With
	 * displayRefreshMessage the list and empty layout are hidden and the loading bar shows until a
	 * result arrives.
	 */
	private void refreshData(boolean displayRefreshMessage) {

		if (displayRefreshMessage) {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);

			displayStatus(DownloadStatus.downloading);
		}

		O2Credentials credentials = credentialService.GetCredentials();
		webService.downloadQuota(credentials.getLogin(), credentials.getPassword());
		webService.downloadRecordlingList(credentials.getLogin(), credentials.getPassword());
	}

	private void initViews() {
		radioRecorded = (RadioButton) findViewById(R.id.o2activity_radioRecorded);
		RadioButton radioRecording = (RadioButton) findViewById(R.id.o2activity_radioRecording);

		// The bold font is applied only when the theme defines one; otherwise the radio buttons
		// keep their default typeface.
		String boldFont = ThemeSupport.GetFontBold();
		if (boldFont != null) {
			radioRecorded.setTypeface(TypefaceSpan.CreateTypeface(this, boldFont));
			radioRecording.setTypeface(TypefaceSpan.CreateTypeface(this, boldFont));
		}

		listView = (ListView) findViewById(R.id.o2activity_list);
		emptyLayout = (LinearLayout) findViewById(R.id.o2activity_layoutEmpty);
		// A long press opens the deletion confirmation in itemLongClicked.
		listView.setOnItemLongClickListener(itemLongClicked);
	}

	/**
	 * Chooses which of the two current lists to show; it is called on start, on radio changes and
	 * after each split.
	 */
	private void bindData() {
		if (radioRecorded.isChecked()) {
			displayItems(recordedItems);
		} else {
			displayItems(recordingItems);
		}
	}

	/**
	 * A new adapter is built on each call. For an empty list the empty layout becomes visible, and
	 * the list view is made visible in both cases.
	 */
	private void displayItems(List<O2RecordingListItem> items) {

		if (items.size() < 1) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}

		listView.setVisibility(View.VISIBLE);
		adapter = new O2ItemsAdapter(this, items);
		listView.setAdapter(adapter);
	}

	/**
	 * The list is split on a background thread into new lists, which replace the shown ones on the
	 * UI thread. Views are touched only through runOnUiThread.
	 */
	private void splitProgrammeListAndDisplay(final O2ProgrammeListResponse response) {
		// These local lists shadow the fields and replace them only on the UI thread, so the
		// adapter never sees a list being filled.
		new Thread() {
			public void run() {
				final List<O2RecordingListItem> recordedItems = new ArrayList<O2RecordingListItem>();
				final List<O2RecordingListItem> recordingItems = new ArrayList<O2RecordingListItem>();

				for (O2RecordingListItem item : response.getItems()) {
					// For example, items with statuses "finished", "error" and "scheduled" give
					// two recorded items and one recording item.
					if ("finished".equals(item.getStatus()) || "error".equals(item.getStatus())) {
						// Others considered RECORDING
						recordedItems.add(item);
					} else {
						recordingItems.add(item);
					}
				}

				// Runs in parallel on the same item objects that went into the split lists, so the
				// paths it sets reach whichever adapter is current when it calls
				// notifyDataSetChanged.
				findImagePathsAsync(response.getItems());

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						O2Activity.this.recordedItems = recordedItems;
						O2Activity.this.recordingItems = recordingItems;
						bindData();
					}
				});
			}
		}.start();
	}

	/**
	 * Looks up the local Channel for each item's getGoNetChannel value and stores that channel's
	 * icon file as the item's image path; items without a matching channel keep no path.
	 */
	private void findImagePathsAsync(final List<O2RecordingListItem> items) {
		final Database database = Database.getInstance();
		new Thread() {
			public void run() {
				for (O2RecordingListItem item : items) {
					Channel channel = database.getChannelByO2Name(item.getGoNetChannel());
					if (channel != null) {
						item.setImagePath(channel.getIconFile(O2Activity.this));
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter can be null if this finishes before any displayItems call
						// has created one.
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Asks for confirmation before deleting. On confirm it marks the item as sending, requests the
	 * erase and clears the local programme's recording flag at once, without waiting for the
	 * server's answer; returning true consumes the long press.
	 */
	private AdapterView.OnItemLongClickListener itemLongClicked =  new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final O2RecordingListItem item = (O2RecordingListItem) parent.getItemAtPosition(position);

			AlertDialog.Builder builder = new AlertDialog.Builder(O2Activity.this);
			builder.setMessage(getString(R.string.O2_dialogDoYouWantDelete))
			.setPositiveButton(getString(R.string.O2_dialogDelete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					O2Credentials credentials = credentialService.GetCredentials();
					// Without stored credentials the confirmation does nothing at all.
					if (credentials != null) {
						item.setSendingRequest(true);
						adapter.notifyDataSetChanged();

						Toast.makeText(O2Activity.this, getString(R.string.TVGUIDE_ConnectingToO2), Toast.LENGTH_SHORT).show();
						webService.eraseRecording(credentials.getLogin(), credentials.getPassword(), item.getGoNetChannel(), item.getStartTime());

						// Mark the programme as no longer recorded
						Channel channel = Database.getInstance().getChannelByO2Name(item.getGoNetChannel());
						if (channel != null) {
							Database.getInstance().updateProgrammeO2Recording(channel.getId(), item.getStartTime(), false);
						}
					}
				}
			})
			.setNegativeButton(getString(R.string.COMMON_Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
	};

	/**
	 * Reopens the login dialog only for a completed check that reports an invalid user; a check
	 * that ended with an exception is ignored, and a dialog already showing is not shown twice.
	 */
	private UserValidationReceivedListener userValidationListener = new UserValidationReceivedListener() {
		@Override
		public void onResult(Exception ex, boolean isValid) {
			// If user is not valid (does not exist in the O2 database)
			if (ex == null) {
				if (isValid == false) {
					if (loginDialog == null || !loginDialog.isShowing()) {
						showO2Dialog();
					}
				}
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener selectionChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			bindData();
		}
	};

	/**
	 * The bar shows used minutes out of the total. For example, a quota of 600 with 150 minutes
	 * available gives progress 450 of max 600, and the text shows 150 and 600.
	 */
	private QuotaReceivedListener quotaReceivedListener = new QuotaReceivedListener() {
		@Override
		public void onResult(Exception ex, O2QuotaResponse result) {
			if (ex == null) {
				if (result.isValid()) {
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.o2activity_horizontalBar);
					ThemeSupport.SetProgressBar(O2Activity.this, progressBar);

					progressBar.setMax(result.getQuota().getQuotaMinutes());
					progressBar.setProgress(result.getQuota().getQuotaMinutes() - result.getQuota().getAvailableSpaceMinutes());

					TextView txtQuota = (TextView) findViewById(R.id.o2activity_txtQuota);
					txtQuota.setText(String.format(getString(R.string.O2_Quota), new Object[] { result.getQuota()
							.getAvailableSpaceMinutes(), result.getQuota().getQuotaMinutes() }));
				}
			}
		}
	};

	/**
	 * finished is applied first to hide the loading bar. An invalid result then switches to
	 * errorCommunication and offers the login dialog unless it is already showing, while a valid
	 * one goes to splitProgrammeListAndDisplay. An exception shows errorConnection and leaves the
	 * list as it was.
	 */
	private RecordListReceivedListener recordListReceivedListener = new RecordListReceivedListener() {
		@Override
		public void onResult(Exception ex, O2ProgrammeListResponse result) {
			if (ex == null) {
				displayStatus(DownloadStatus.finished);
				if (result.isValid() == false) {
					displayStatus(DownloadStatus.errorCommunication);
					if (checkingLogin == false && (loginDialog == null || !loginDialog.isShowing())) {
						showO2Dialog();
					}
				} else {
					splitProgrammeListAndDisplay(result);
				}
			} else {
				displayStatus(DownloadStatus.errorConnection);
			}
		}
	};

	/**
	 * Display status of immediate activity
	 * 
	 * @param status Current status
	 */
	private void displayStatus(DownloadStatus status) {
		// The loading bar is visible only while downloading, the bad-login text only for
		// errorCommunication, and the warning image for both error states.
		ImageView warningImage = (ImageView) findViewById(R.id.warningImage);
		TextView warningText = (TextView) findViewById(R.id.warningText);
		TextView txtBadLogin = (TextView) findViewById(R.id.o2activity_txtBadLogin);

		ProgressBar loadingBar = (ProgressBar) findViewById(R.id.o2activity_loadingBar);

		if (status.equals(DownloadStatus.downloading)) {
			loadingBar.setVisibility(View.VISIBLE);
			warningImage.setVisibility(View.INVISIBLE);
			warningText.setVisibility(View.INVISIBLE);
			txtBadLogin.setVisibility(View.INVISIBLE);
		} else if (status.equals(DownloadStatus.errorConnection)) {
			loadingBar.setVisibility(View.INVISIBLE);
			warningImage.setVisibility(View.VISIBLE);
			warningText.setVisibility(View.VISIBLE);
			txtBadLogin.setVisibility(View.INVISIBLE);
		} else if (status.equals(DownloadStatus.finished)) {
			loadingBar.setVisibility(View.INVISIBLE);
			warningImage.setVisibility(View.INVISIBLE);
			warningText.setVisibility(View.INVISIBLE);
			txtBadLogin.setVisibility(View.INVISIBLE);
		} else if (status.equals(DownloadStatus.errorCommunication)) {
			loadingBar.setVisibility(View.INVISIBLE);
			warningImage.setVisibility(View.VISIBLE);
			warningText.setVisibility(View.INVISIBLE);
			txtBadLogin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the only options item: a forced refresh.
		menu.add(0, MENU_FORCE_REFRESH, 0, R.string.O2_Refresh).setIcon(android.R.drawable.ic_menu_rotate);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_FORCE_REFRESH:

			// Force refresh
			refreshData(true);
			return true;
		case android.R.id.home:

			// The Up arrow simply closes this screen.
			finish();
			return true;
		}
		// Items not handled here are left to the default handling.
		return false;
	}
}
