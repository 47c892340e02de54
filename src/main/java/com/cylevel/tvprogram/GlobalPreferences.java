/*
 * Wraps the app's default SharedPreferences behind typed getters and setters, each getter
 * supplying its own default when a key is absent. Setters build an Editor and commit
 * synchronously, and some write several related keys in one commit. The watch list, sponsored
 * infos and activity log are stored as Gson JSON strings and kept in per-instance caches, filled
 * lazily on first read. Feedback events are kept as '#'-separated millisecond timestamps, newest
 * first, and counted against a recent time window. Login setters also update App's static state.
 */
package com.cylevel.tvprogram;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cylevel.tvprogram.network.SponsoredInfos;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public final class GlobalPreferences {
	public final static String PREFERENCE_INSTALL_TIMESTAMP = "app_install_timestamp";
	public final static String PREFERENCE_PROMO_TIMESTAMP = "promo_timestamp";
	public final static String PREFERENCE_FAVOURITES_LAST_CHANGE = "favourites_last_change";
	public final static String PREFERENCE_SPONSOREDINFOS = "sponsored_infos";
	public final static String PREFERENCE_SUBSCRIPTION_ACTIVE_TILL = "subscription_active_till";
	public final static String PREFERENCE_FAVOURITES_LAST_SERVER_SYNC = "favourites_last_server_sync";
	public final static String PREFERENCE_FAVOURITES_UNSYNCED = "favourites_unsynced";
	public final static String PREFERENCE_CHANNEL_LIST_SYNC = "channel_list_sync";
	public final static String PREFERENCE_LAST_BATCH_SYNC = "batch_last_sync";
	public final static String PREFERENCE_USERPROFILE_LAST_SYNC = "userprofile_last_sync";
	public final static String PREFERENCE_LOGIN = "tiviko_login";
	public final static String PREFERENCE_LOGIN_VERIFIED = "tiviko_login_verified";
	public final static String PREFERENCE_LOGIN_USER = "login_user";
	public final static String PREFERENCE_LOGIN_USER_ID = "login_user_id";
	public final static String PREFERENCE_LOGIN_FACEBOOK_ID = "login_facebook_id";
	public final static String PREFERENCE_LOGIN_PASSWORD = "login_password";
	public final static String PREFERENCE_TIVIKO_ID = "tiviko_id";
	public final static String PREFERENCE_WATCHLIST = "watchlist";
	public final static String PREFERENCE_ACTIVITY_LOG = "activity_log";
	public final static String PREFERENCE_VERSION_ID = "versionId";
	public final static String PREFERENCE_TRANSACTIONS_RESTORED = "transactions_restored";
	public final static String PREFERENCE_THEME = "tiviko_theme";
	public final static String PREFERENCE_TIPSONHOME = "tiviko_tipsOnHome";
	public final static String PREFERENCE_NOTIFY_ONTIPS = "tiviko_notify_ontips";
	public final static String PREFERENCE_NOTIFY_REMINDER = "notificationReminder";
	public final static String LEGACY_PREFERENCE_REGIONS = "regions";
	public final static String LEGACY_SEPARATOR_REGIONS = "##";
	public final static String PREFERENCE_LEGACY_CHANNELS = "legacy_channels";
	public final static String PREFERENCE_THEMESUGGESTION_HIDE = "themesuggestion_hide";
	public final static String PREFERENCE_FEEDBACK_HIDE = "feedback_hide";
	public final static String PREFERENCE_FEEDBACK_EVENT_NOTIFICATION = "feedback_event_notification";
	public final static String PREFERENCE_FEEDBACK_EVENT_START = "feedback_event_start";
	public final static String PREFERENCE_SCHEDULEDUPDATE_ENABLED = "sheduledUpdate_Enabled";
	public final static String PREFERENCE_SCHEDULEDUPDATE_WAKEALLOW = "sheduledUpdate_WakeAllow";
	public final static String PREFERENCE_SCHEDULEDUPDATE_WIFIONLY = "sheduledUpdate_WifiOnly";
	public final static String PREFERENCE_SCHEDULEDUPDATE_HOUR = "sheduledUpdate_HourOfTheDay";
	public final static String PREFERENCE_SCHEDULEDUPDATE_DAY = "sheduledUpdate_Day";
	public final static String PREFERENCE_SCHEDULEDUPDATE_RANDOMIZED = "sheduledUpdate_Randomized";
	public final static String PREFERENCE_USE_ADVERTISING_ID = "tiviko_useAdvertisingId";
	public final static String PREFERENCE_USE_ADVERTISING_ID_SHOWN = "tiviko_useAdvertisingId_shown";

	public final static String PREFERENCES_DUMP_SENT = "dumpSent";
	
	public final static int THEME_DEFAULT = 0;
	public final static int THEME_RETRO = 1;
	
	public final static int TIPSONHOME_ALWAYS = 0;
	public final static int TIPSONHOME_ONWIFI = 1;
	public final static int TIPSONHOME_NEVER = 2;
	
	
	/**
	 * Taken from the Context passed at construction; every read and write in this class goes
	 * through it.
	 */
	private SharedPreferences sharedPreferences;

	public GlobalPreferences(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public Boolean getDumpSent() {
		return sharedPreferences.getBoolean(PREFERENCES_DUMP_SENT, false);
	}
	
	public void setDumpSent(boolean value) {
		Editor e = sharedPreferences.edit();
		e.putBoolean(PREFERENCES_DUMP_SENT, value);
		e.commit();		
	}

	public void setUseAdvertisingIdShown(boolean value) {
		Editor e = sharedPreferences.edit();
		e.putBoolean(PREFERENCE_USE_ADVERTISING_ID_SHOWN, value);
		e.commit();		
	}
	
	public Boolean getFavouritesUnsynced() {
		return sharedPreferences.getBoolean(PREFERENCE_FAVOURITES_UNSYNCED, false);
	}
	
	public Long getLastFavouritesChange() {
		return sharedPreferences.getLong(PREFERENCE_FAVOURITES_LAST_CHANGE, 0);
	}
	
	public Long getAppInstallTimestamp() {
		return sharedPreferences.getLong(PREFERENCE_INSTALL_TIMESTAMP, 0);
	}
	
	public Long getLastPromoTimestamp() {
		return sharedPreferences.getLong(PREFERENCE_PROMO_TIMESTAMP, 0);
	}
	
	public int getTheme() {
		// The theme is stored as a string and parsed, so a non-numeric stored value throws
		// NumberFormatException. If a key holds a value of another type, getString throws
		// ClassCastException.
		return Integer.parseInt(sharedPreferences.getString(PREFERENCE_THEME, Integer.toString(THEME_DEFAULT)));
	}
	
	public int getTipsOnHomeScreen() {
		return Integer.parseInt(sharedPreferences.getString(PREFERENCE_TIPSONHOME, Integer.toString(TIPSONHOME_ALWAYS)));
	}
	
	public boolean getNotifyOnTips() {
		return sharedPreferences.getBoolean(PREFERENCE_NOTIFY_ONTIPS, true);
	}
	
	public boolean getNotificationReminder() {
		return sharedPreferences.getBoolean(PREFERENCE_NOTIFY_REMINDER, true);
	}
	
	public Long getLastFavouritesServerSync() {
		return sharedPreferences.getLong(PREFERENCE_FAVOURITES_LAST_SERVER_SYNC, 0);
	}

	public Long getSubscriptionActiveTill() {
		return sharedPreferences.getLong(PREFERENCE_SUBSCRIPTION_ACTIVE_TILL, 0);
	}
	
	public Long getLastChannelSync() {
		return sharedPreferences.getLong(PREFERENCE_CHANNEL_LIST_SYNC, 0);
	}
	
	public Long getLastUserProfileSync() {
		return sharedPreferences.getLong(PREFERENCE_USERPROFILE_LAST_SYNC, 0);
	}
	
	public Long getLastBatchSync() {
		return sharedPreferences.getLong(PREFERENCE_LAST_BATCH_SYNC, 0);
	}
	
	public Boolean getLoggedIn() {
		return sharedPreferences.getBoolean(PREFERENCE_LOGIN, false);
	}
	
	public int getVersionId() {
		return sharedPreferences.getInt(PREFERENCE_VERSION_ID, 0);
	}
	
	public Boolean getLoggedInVerified() {
		return sharedPreferences.getBoolean(PREFERENCE_LOGIN_VERIFIED, false);
	}
	
	/**
	 * Per-instance cache, so two GlobalPreferences objects can hold different watch lists until
	 * one of them writes. Once filled, it is not reloaded even if another writer changes the
	 * stored JSON.
	 */
	protected WatchList watchlistCache = null;
	/**
	 * Deserializes only on the first call and returns the same object after that, so callers who
	 * change the result are changing the cache. If nothing is stored, an empty WatchList is used.
	 */
	public WatchList getWatchList() {
		if(watchlistCache == null) {
			Gson gson = new Gson();
			String watchlist = sharedPreferences.getString(PREFERENCE_WATCHLIST, null);
			if(watchlist == null) watchlistCache = new WatchList();
			else
				watchlistCache = gson.fromJson(watchlist, WatchList.class);

		}
		
		return watchlistCache;
	}
	
	protected SponsoredInfos sponsoredCache = null;
	/**
	 * Same lazy pattern as getWatchList. If nothing is stored, a new SponsoredInfos is returned.
	 */
	public SponsoredInfos getSponsored() {
		if(sponsoredCache == null) {
			Gson gson = new Gson();
			String sponsored = sharedPreferences.getString(PREFERENCE_SPONSOREDINFOS, null);
			if(sponsored == null) sponsoredCache = new SponsoredInfos();
			else
				sponsoredCache = gson.fromJson(sponsored, SponsoredInfos.class);

		}
		
		return sponsoredCache;
	}
	
	/**
	 * Cleared by setActivityLog, unlike the other caches, so the first read after any write
	 * deserializes the stored JSON again.
	 */
	protected ActivityLog activityLogCache = null;
	public ActivityLog getActivityLog() {
		if(activityLogCache == null) {
			Gson gson = new Gson();
			String activity_log = sharedPreferences.getString(PREFERENCE_ACTIVITY_LOG, null);
			if(activity_log == null) activityLogCache = new ActivityLog();
			else
				activityLogCache = gson.fromJson(activity_log, ActivityLog.class);

		}
		
		return activityLogCache;
	}

	public boolean getTransactionsRestored() {
		return sharedPreferences.getBoolean(PREFERENCE_TRANSACTIONS_RESTORED, false);
	}
	
	public String getLoggedUser() {
		return sharedPreferences.getString(PREFERENCE_LOGIN_USER, null);
	}
	
	public String getLoggedFacebookId() {
		return sharedPreferences.getString(PREFERENCE_LOGIN_FACEBOOK_ID, null);
	}
	
	public Boolean getUseAdvertisingId() {
		return sharedPreferences.getBoolean(PREFERENCE_USE_ADVERTISING_ID, true);
	}
	
	public Boolean getUseAdvertisingIdShown() {
		return sharedPreferences.getBoolean(PREFERENCE_USE_ADVERTISING_ID_SHOWN, false);
	}
	
	public String getLoggedPassword() {
		return sharedPreferences.getString(PREFERENCE_LOGIN_PASSWORD, null);
	}
	
	public String[] getLegacyRegions() {
		String regions = sharedPreferences.getString(LEGACY_PREFERENCE_REGIONS, null);
		if(regions == null) return null;
		
		// TextUtils.split takes a regular expression, so the separator is quoted to be matched
		// literally. Returns null, not an empty array, when the key is absent or was cleared.
		return TextUtils.split(regions, Pattern.quote(LEGACY_SEPARATOR_REGIONS));
	}
	
	public void clearLegacyRegions() {
		Editor e = sharedPreferences.edit();
		// Putting a null string through the Editor removes the key, so getLegacyRegions returns
		// null afterwards.
		e.putString(LEGACY_PREFERENCE_REGIONS, null);
		e.commit();
	}
	
	/**
	 * Builds a new map on every call from four fixed pairs of old and new identifiers. Nothing is
	 * read from storage.
	 */
	public Map<String, String> LegacyUpdateMap() {
		Map<String, String> result = new HashMap<String, String>();
		
		result.put("lux_fr", "tvlux_pd");
		result.put("superrtl_fr", "superrtl_pd");
		result.put("liptov_fr", "tvliptov_pd");
		result.put("m1_fr", "m1_pd");
		
		return result;
	}
	
	public String[] getLegacyChannels() {
		String channels = sharedPreferences.getString(PREFERENCE_LEGACY_CHANNELS, null);
		
		if(channels == null) return null;
		
		// Uses the same single '#' separator that setLegacyChannels joins with, quoted so it is
		// matched literally.
		return TextUtils.split(channels, Pattern.quote("#"));
	}
	
	public String getTivikoId() {
		return sharedPreferences.getString(PREFERENCE_TIVIKO_ID, null);
	}

	/**
	 * Returns a constant and reads no stored value.
	 */
	public String getDataLimitDemo() {
		return "AUTO";
	}
	
	/**
	 * Saves the change time and the unsynced flag in one commit, so they cannot be stored out of
	 * step with each other.
	 */
	public void setLastFavouritesChange(Long timestamp, boolean unsynced) {
		Editor e = sharedPreferences.edit();
		e.putLong(PREFERENCE_FAVOURITES_LAST_CHANGE, timestamp);
		e.putBoolean(PREFERENCE_FAVOURITES_UNSYNCED, unsynced);
		e.commit();
	}
	
	public void setAppInstallTimestamp(Long timestamp) {
		Editor e = sharedPreferences.edit();
		e.putLong(PREFERENCE_INSTALL_TIMESTAMP, timestamp);
		e.commit();
	}
	
	public void setLastPromoTimestamp(Long timestamp) {
		Editor e = sharedPreferences.edit();
		e.putLong(PREFERENCE_PROMO_TIMESTAMP, timestamp);
		e.commit();
	}
	
	public void setTransactionsRestored(boolean transactionsRestored) {
		Editor e = sharedPreferences.edit();
		e.putBoolean(PREFERENCE_TRANSACTIONS_RESTORED, transactionsRestored);
		e.commit();
	}
	
	/**
	 * Writes the same unsynced key as setLastFavouritesChange, so whichever of the two runs last
	 * decides the flag.
	 */
	public void setLastFavouritesServerSync(Long timestamp, boolean unsynced) {
		Editor e = sharedPreferences.edit();
		e.putLong(PREFERENCE_FAVOURITES_LAST_SERVER_SYNC, timestamp);
		e.putBoolean(PREFERENCE_FAVOURITES_UNSYNCED, unsynced);
		e.commit();
	}
	
	public void setLastUserProfileSync(Long timestamp) {
		Editor e = sharedPreferences.edit();
		e.putLong(PREFERENCE_USERPROFILE_LAST_SYNC, timestamp);
		e.commit();
	}
	
	/**
	 * The old value is read before the write so the widget refresh runs only when the value really
	 * changes. The timestamp must not be null, because putLong unboxes it.
	 */
	public void setSubscriptionActiveTill(Long timestamp) {
		Long lastValue = getSubscriptionActiveTill();
		
		Editor e = sharedPreferences.edit();
		e.putLong(PREFERENCE_SUBSCRIPTION_ACTIVE_TILL, timestamp);
		e.commit();
		
		// Long.equals compares values, not references. For example, saving 1000 over a stored 1000
		// skips the refresh, while saving it over the default 0 triggers one.
		if(!lastValue.equals(timestamp)) {
			App.updateWidgets(App.getAppContext());
		}
	}
	
	public void setLastChannelSync(Long timestamp) {
		Editor e = sharedPreferences.edit();
		e.putLong(PREFERENCE_CHANNEL_LIST_SYNC, timestamp);
		e.commit();
	}
	
	public void setLastBatchSync(Long timestamp) {
		Editor e = sharedPreferences.edit();
		e.putLong(PREFERENCE_LAST_BATCH_SYNC, timestamp);
		e.commit();
	}
	
	/**
	 * Marks the login as both logged in and verified, which is what addActivityLog requires before
	 * it records anything.
	 */
	public void setLogin(String user, String password, String userId) {
		Editor e = sharedPreferences.edit();
		e.putBoolean(PREFERENCE_LOGIN_VERIFIED, true);
		e.putBoolean(PREFERENCE_LOGIN, true);
		e.putString(PREFERENCE_LOGIN_USER, user);		
		e.putString(PREFERENCE_LOGIN_USER_ID, userId);
		e.putString(PREFERENCE_LOGIN_PASSWORD, password);
		
		// The in-memory login flag and the widget check time are set before commit, so App sees
		// the new login even if the commit fails. Resetting the check time to 0 makes it look as
		// if no check has been done.
		App.Instance.IsLoggedIn = true;
		App.LastWidgetProgrammeCheck = 0;
		
		e.commit();
	}

	public void setFacebookLogin(String user, String facebookId, String userId) {
		Editor e = sharedPreferences.edit();
		e.putBoolean(PREFERENCE_LOGIN_VERIFIED, true);
		e.putBoolean(PREFERENCE_LOGIN, true);
		e.putString(PREFERENCE_LOGIN_USER, user);		
		e.putString(PREFERENCE_LOGIN_USER_ID, userId);
		e.putString(PREFERENCE_LOGIN_FACEBOOK_ID, facebookId);
		
		App.Instance.IsLoggedIn = true;
		App.LastWidgetProgrammeCheck = 0;
		
		e.commit();
	}
	
	/**
	 * Reverses setLogin and setFacebookLogin by clearing both flags and removing every stored
	 * credential key.
	 */
	public void clearLogin() {
		App.Instance.IsLoggedIn = false;
		App.LastWidgetProgrammeCheck = 0;
		
		Editor e = sharedPreferences.edit();
		e.putBoolean(PREFERENCE_LOGIN_VERIFIED, false);
		e.putBoolean(PREFERENCE_LOGIN, false);
		e.putString(PREFERENCE_LOGIN_USER, null);
		e.putString(PREFERENCE_LOGIN_USER_ID, null);
		e.putString(PREFERENCE_LOGIN_PASSWORD, null);
		e.putString(PREFERENCE_LOGIN_FACEBOOK_ID, null);
		// Setting this to 0 makes getLastUserProfileSync report that no sync has ever happened, so
		// the next user's profile is seen as not yet synced.
		e.putLong(PREFERENCE_USERPROFILE_LAST_SYNC, 0);
		
		e.commit();
	}
	
	public void setTivikoId(String id) {
		Editor e = sharedPreferences.edit();
		e.putString(PREFERENCE_TIVIKO_ID, id);
		e.commit();
	}
	
	/**
	 * Caches the object passed in, not a copy, then stores its JSON. Later changes to that object
	 * show up through getWatchList but are not saved until this method is called again.
	 */
	public void setWatchList(WatchList watchlist) {
		watchlistCache = watchlist;
		
		Editor e = sharedPreferences.edit();
		Gson gson = new Gson();
		
		e.putString(PREFERENCE_WATCHLIST, gson.toJson(watchlist));
		
		e.commit();
	}
	
	/**
	 * The cache is dropped instead of replaced with the log passed in.
	 */
	public void setActivityLog(ActivityLog log) {
		activityLogCache = null;
		
		Editor e = sharedPreferences.edit();
		Gson gson = new Gson();
		
		e.putString(PREFERENCE_ACTIVITY_LOG, gson.toJson(log));
		
		e.commit();
	}
	
	/**
	 * If the login is not both set and verified, the item is dropped without notice. Each added
	 * item rewrites the whole serialized log.
	 */
	public void addActivityLog(ActivityLogItem item) {
		// user needs to be logged in
		if(this.getLoggedIn() && this.getLoggedInVerified()) {
			ActivityLog log = this.getActivityLog();
			log.items.add(item);
			this.setActivityLog(log);
		}
	}
	
	public void setSponsoredInfos(SponsoredInfos infos) {
		sponsoredCache = infos;
		
		Editor e = sharedPreferences.edit();
		Gson gson = new Gson();
		
		e.putString(PREFERENCE_SPONSOREDINFOS, gson.toJson(infos));
		
		e.commit();
	}
	
	/**
	 * Changes the cached list in place and then saves it as JSON. If the list is empty or not yet
	 * loaded, it is first created or loaded by getWatchList.
	 */
	public void addWatchListItem(WatchListItem item) {
		WatchList list = getWatchList();
		list.items.add(item);
		setWatchList(list);
	}
	
	/**
	 * list.items.remove(item) removes the first matching element, if there is one, and the list is
	 * saved either way.
	 */
	public void removeWatchListItem(WatchListItem item) {
		WatchList list = getWatchList();
		list.items.remove(item);
		setWatchList(list);
	}
	
	public void clearActivityLog() {
		setActivityLog(new ActivityLog());
	}
	
	public void clearWatchlist() {
		setWatchList(new WatchList());
	}
	
	public void setVersionId(int id) {
		Editor e = sharedPreferences.edit();
		e.putInt(PREFERENCE_VERSION_ID, id);
		e.commit();
	}
	
	public void setLegacyChannels(String[] channels) {
		Editor e = sharedPreferences.edit();
		// A null array removes the key, so getLegacyChannels later returns null. Any other array
		// is joined with '#'.
		e.putString(PREFERENCE_LEGACY_CHANNELS, channels != null ? TextUtils.join("#", channels) : null);
		e.commit();
	}
	
	public Boolean getThemeSuggestionHide() {
		return sharedPreferences.getBoolean(PREFERENCE_THEMESUGGESTION_HIDE, false);
	}

	public void setThemeSuggestionHide(boolean value) {
		Editor e = sharedPreferences.edit();
		e.putBoolean(PREFERENCE_THEMESUGGESTION_HIDE, value);
		e.commit();		
	}
	
	public Boolean getFeedbackHide() {
		return sharedPreferences.getBoolean(PREFERENCE_FEEDBACK_HIDE, false);
	}

	public void setFeedbackHide(boolean value) {
		Editor e = sharedPreferences.edit();
		e.putBoolean(PREFERENCE_FEEDBACK_HIDE, value);
		e.commit();		
	}
	
	/**
	 * Always returns false after setFeedbackHide(true). Otherwise it returns true when either kind
	 * of event reaches its threshold within the last three days.
	 */
	public Boolean shouldAskForFeedback() {

		if(getFeedbackHide()) return false;
		
		// 3*24*60*60*1000 = 259,200,000 ms, which fits in an int before it is widened to long.
		long rangeMiliseconds = 3 * 24 * 60 * 60 * 1000;

		// saveFeedbackEvent keeps at most ten stored timestamps, so this threshold is met only
		// when every stored start event falls inside the window.
		if(countEventsRecently(PREFERENCE_FEEDBACK_EVENT_START, rangeMiliseconds) >= 10) return true;
		if(countEventsRecently(PREFERENCE_FEEDBACK_EVENT_NOTIFICATION, rangeMiliseconds) >= 3) return true;
		
		return false;
	}
	
	/**
	 * Parses the '#'-separated millisecond timestamps stored under key, keeping their stored
	 * order, which is newest first. A missing key gives an empty list.
	 */
	public ArrayList<Date> getFeedbackEvents(String key) {
		String lastEvents = sharedPreferences.getString(key, "");
		
		String[] lastEventsList = TextUtils.split(lastEvents, "#");
		
		ArrayList<Date> results = new ArrayList<Date>();
		
		for(String event : lastEventsList) {
			// Skips empty tokens, such as one produced by the trailing separator that
			// saveFeedbackEvent writes.
			if(event.isEmpty()) continue;
			
			// A token that is not a decimal long throws NumberFormatException.
			results.add(new Date(Long.parseLong(event)));
		}
		
		return results;
	}
	
	public int countEventsRecently(String key, long periodMiliseconds) {
		ArrayList<Date> lastEvents = getFeedbackEvents(key);
		
		// Lower bound of the window, computed from the current time. For example, if now is
		// 1,000,000,000 and the period is 259,200,000, the bound is 740,800,000.
		long timeLimit = Calendar.getInstance().getTimeInMillis() - periodMiliseconds;
		
		int results = 0;
		
		for(Date lastEvent : lastEvents) {
			// The comparison is strict, so an event exactly at the bound is not counted.
			if(lastEvent.getTime() > timeLimit) results++;
		}
		
		return results;
	}
	
	/**
	 * Puts the current time at the front and rewrites the whole string, so index 0 is always the
	 * most recent event.
	 */
	public void saveFeedbackEvent(String key) {
		ArrayList<Date> results = getFeedbackEvents(key);
		
		// With ten or more entries, index 9 is dropped before the new time is added, so a list of
		// ten stays at ten. Only one entry is removed per call.
		if(results.size() > 9) { 
			results.remove(9);
		}
		
		results.add(0, Calendar.getInstance().getTime());
		
		String events = "";
		// Each timestamp is followed by '#'. For example, times 200 and 100 are stored as
		// "200#100#".
		for(Date event: results) events = events + Long.toString(event.getTime()) + "#"; 
		
		Editor e = sharedPreferences.edit();
		e.putString(key, events);
		e.commit();
	}

	public boolean getScheduledUpdatesEnabled() {
		return sharedPreferences.getBoolean(PREFERENCE_SCHEDULEDUPDATE_ENABLED, false);
	}

	public boolean getScheduledUpdatesWakeAllow() {
		return sharedPreferences.getBoolean(PREFERENCE_SCHEDULEDUPDATE_WAKEALLOW, false);
	}

	public boolean getScheduledUpdatesWifiOnly() {
		return sharedPreferences.getBoolean(PREFERENCE_SCHEDULEDUPDATE_WIFIONLY, true);
	}

	public boolean getScheduledUpdatesRandomized() {
		return sharedPreferences.getBoolean(PREFERENCE_SCHEDULEDUPDATE_RANDOMIZED, false);
	}
	
	public void setScheduledUpdatesRandomized(boolean value) {
		Editor e = sharedPreferences.edit();
		e.putBoolean(PREFERENCE_SCHEDULEDUPDATE_RANDOMIZED, value);
		e.commit();	
	}

	/**
	 * Stored with putInt, unlike the day of the week, which is read as a string.
	 */
	public void setScheduledUpdatesHourOfTheDay(int hour) {
		Editor e = sharedPreferences.edit();
		e.putInt(PREFERENCE_SCHEDULEDUPDATE_HOUR, hour);
		e.commit();	
	}
	
	/**
	 * Runs only once per install, as long as the randomized flag stays set. The hour and the flag
	 * are written in two separate commits, with the hour first.
	 */
	public void RandomizeScheduledUpdatesIfNeeded() {
		if(!getScheduledUpdatesRandomized()) {
			// pick a random hour once so updates are spread over the day
			Random rand = new Random();
			// nextInt(24) gives an hour from 0 to 23.
			setScheduledUpdatesHourOfTheDay(rand.nextInt(24));
			setScheduledUpdatesRandomized(true);
		}
	}
	
	public int getScheduledUpdatesHourOfTheDay() {
		return sharedPreferences.getInt(PREFERENCE_SCHEDULEDUPDATE_HOUR, 0);
	}
	
	public int getScheduledUpdatesDayOfTheWeek() {
		// The day is stored as a numeric string, default "0", so it must be written with
		// putString. A value stored with putInt would make getString throw ClassCastException.
		return Integer.parseInt(sharedPreferences.getString(PREFERENCE_SCHEDULEDUPDATE_DAY, "0"));
	}
	
}
