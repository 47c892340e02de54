/*
 * Keeps one SQLite database of channels, regions, a watchlist and TV programme entries, and offers
 * insert, update, delete and query operations on it. A static context must be stored through
 * setContext before getInstance first builds the single instance. That instance opens a writable
 * connection through the nested DatabaseHelper and keeps it in the db field, which every method
 * uses. A programme refresh (InsertProgrammes, BulkInsertProgrammes, BulkQuery) first reads the
 * channel's pending notification and o2 recording flags, replaces the channel's rows, then writes
 * those flags back onto rows whose channel and start time match. Rows become Channel and TVEntry
 * objects through makeChannel and makeEntry, and methods that return a Cursor leave closing it to
 * the caller.
 */
package com.cylevel.tvprogram;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.network.ChannelInfo;
import com.cylevel.tvprogram.network.RegionInfo;
import com.cylevel.tvprogram.network.WatchlistInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class Database {
	/**
	 * Passed to SQLiteOpenHelper; onUpgrade migrates in place only from 17 to 18, and any other
	 * upgrade drops and recreates the four main tables.
	 */
	public static final int DATABASE_VERSION = 18;
	public static final String KEY_NOTIFICATIONS_OFFSET = "notification_offset";
	/**
	 * Autoincrement primary key in every table; Android cursor adapters expect a column with this
	 * name, and single-row updates and deletes match on it.
	 */
	public static final String KEY_ROWID = "_id";

	/**
	 * Several keys share one column name across tables (both "name" keys, both "start" keys, and
	 * KEY_REGION_ID with KEY_CHANNEL_ID), so the table decides which column is meant.
	 */
	public static final String KEY_REGION_NAME = "name";
	public static final String KEY_WATCHLIST_CHANNEL_ID = "channelId";
	public static final String KEY_WATCHLIST_NAME = "name";
	public static final String KEY_WATCHLIST_START = "start";

	/**
	 * Programme columns as created by DATABASE_CREATE_PROGRAMMES; start and stop hold epoch
	 * milliseconds, and the notification and o2 flags are stored as 0 or 1.
	 */
	public static final String KEY_PROGRAMMES_XMLDETAIL = "xml_detail";
	public static final String KEY_PROGRAMMES_NOTIFICATION = "notifications";
	public static final String KEY_PROGRAMMES_DESCRIPTIONSHORT = "descriptionshort";
	public static final String KEY_PROGRAMMES_DESCRIPTION = "description";
	public static final String KEY_PROGRAMMES_GENRE = "genre";
	public static final String KEY_PROGRAMMES_TITLE = "title";
	public static final String KEY_PROGRAMMES_NORMALIZED_TITLE = "normalized_title";
	public static final String KEY_PROGRAMMES_O2RECORDPLANNED = "o2recordplanned";
	public static final String KEY_PROGRAMMES_CHANNEL = "channel";
	public static final String KEY_PROGRAMMES_STOP = "stop";
	public static final String KEY_PROGRAMMES_START = "start";
	/**
	 * Filled from ChannelInfo.RegionId in InsertChannelInfos, so region filters and counts match
	 * channels by this column against region ids.
	 */
	public static final String KEY_CHANNEL_COUNTRY = "country";
	public static final String KEY_CHANNEL_LANGUAGE = "language";
	public static final String KEY_CHANNEL_TITLE = "title";
	public static final String KEY_CHANNEL_VISIBLE = "visible";
	public static final String KEY_CHANNEL_O2ID = "o2id";
	/**
	 * Zero (FAVOURITE_DEFAULT) means not a favourite; a positive value is the channel's position
	 * in the favourites list, and makeFavourite keeps each positive number on at most one channel.
	 */
	public static final String KEY_CHANNEL_FAVOURITE_NUMBER = "favourite";
	public static final String KEY_CHANNEL_DEFAULT = "isDefault";
	public static final String KEY_CHANNEL_ICONPATH = "path";
	public static final String KEY_CHANNEL_ID = "id";
    public static final String KEY_CHANNEL_PRIORITY = "priority";

	public static final String KEY_REGION_ID = "id";
	public static final String KEY_REGION_CODE = "code";
	public static final String KEY_REGION_SELECTED = "selected";
	public static final String TOPFUN_ID = "topfun_tp";

	/**
	 * Sort modes for getChannelsCursor(boolean, List, boolean, int); any other value falls back to
	 * ordering by title.
	 */
	public static final int SORT_CHANNEL_NAME = 0;
    public static final int SORT_CHANNEL_PRIORITY = 1;

    public static final int SORT_CHANNEL_REGION = 2;
	private static final String DATABASE_CREATE_TEMP_CHANNELS = "CREATE TABLE IF NOT EXISTS tempchannels (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, visible INTEGER, favourite INTEGER DEFAULT 0)";

	/**
	 * id and o2id are UNIQUE, so SQLiteDatabase.insert rejects a second channel with the same id
	 * or o2id and returns -1; SQLite allows many rows whose o2id is NULL.
	 */
	private static final String DATABASE_CREATE_CHANNELS = "create table channels (_id integer primary key autoincrement, title TEXT NOT NULL, id text UNIQUE, path TEXT, visible INTEGER, isDefault INTEGER, priority INTEGER DEFAULT 0, favourite INTEGER DEFAULT 0, o2id TEXT UNIQUE, language TEXT,country TEXT);";
	/**
	 * Region id is UNIQUE, so re-inserting an existing region is rejected by insert and the row
	 * already stored stays.
	 */
	private static final String DATABASE_CREATE_REGIONS = "create table regions (_id integer primary key autoincrement, selected INTEGER, code TEXT NOT NULL, name TEXT NOT NULL,  id text UNIQUE);";
	/**
	 * No unique key besides _id, so repeated inserts for one channel would pile up; the refresh
	 * methods delete a channel's rows before inserting to avoid that.
	 */
	private static final String DATABASE_CREATE_PROGRAMMES = "create table programmes (_id integer primary key autoincrement, title TEXT NOT NULL, channel TEXT NOT NULL, normalized_title TEXT, descriptionshort TEXT, start INTEGER, stop INTEGER, genre INTEGER, description TEXT, xml_detail TEXT, notifications INTEGER DEFAULT 0,o2recordplanned INTEGER DEFAULT 0)";
	private static final String DATABASE_CREATE_WATCHLIST = "create table watchlist (_id integer primary key autoincrement, start INTEGER, name TEXT NOT NULL, channelId TEXT NOT NULL);";
	private static final String DATABASE_NAME = "TVProgram";
	private static final String DATABASE_TABLE_CHANNELS = "channels";
	private static final String DATABASE_TABLE_REGIONS = "regions";
	private static final String DATABASE_TABLE_WATCHLIST = "watchlist";
	private static final String DATABASE_TABLE_PROGRAMMES = "programmes";
	private static final String DATABASE_TABLE_TEMPCHANNELS = "tempchannels";
	private static final int FAVOURITE_AUX = -2;

	/**
	 * Queries treat favourite > FAVOURITE_DEFAULT as "is a favourite"; deleteFavourite,
	 * deleteFavourites and makeFavourite write this value to clear a number.
	 */
	public static final int FAVOURITE_DEFAULT = 0;
	private static final String TAG = "DBAdapter";

	/**
	 * Used by getChannel and the name-filtered getChannelsCursor; it contains every column
	 * makeChannel reads, plus isDefault and language.
	 */
	private static final String[] CHANNEL_CURSOR_COLUMNS = new String[] { "_id", "o2id", "title", "path", "id", "isDefault", "favourite", "visible", "country", "language", "priority" };
	/**
	 * The one writable connection, assigned in open(); all methods use it directly, so open must
	 * have run, which the constructor does.
	 */
	private SQLiteDatabase db;
	private DatabaseHelper DBHelper;
	/**
	 * Static so getInstance can build the singleton without an argument; it is handed to
	 * DatabaseHelper when the instance is first created.
	 */
	private static Context context;
	/**
	 * Scratch field reassigned for every row by getFavouriteChannels and getAllChannels; after a
	 * call it refers to the last channel read.
	 */
	private Channel favouriteChannel;
	private static Database uniqueDatabase = null;

	/**
	 * Runs only from getInstance; it builds the helper, opens the connection, and sets the Czech
	 * locale so that COLLATE LOCALIZED orders titles by Czech rules, using the device locale if
	 * that call throws.
	 */
	private Database(Context cntxt) {
		setContext(cntxt);
		DBHelper = new DatabaseHelper(context);
		open();
        try {
            db.setLocale(new Locale("cs", "CZ"));
        } catch (Exception e){
            db.setLocale(Locale.getDefault());
        }
	}

	/**
	 * Closes the helper when the instance is collected, releasing the connection.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; it reads the static
	 * context, so setContext must be called before the first call, and later setContext calls do
	 * not change an existing instance.
	 */
	public static synchronized Database getInstance() {
		if (uniqueDatabase == null) {
			uniqueDatabase = new Database(context);
		}
		return uniqueDatabase;
	}

	public static void setContext(Context cntxt) {
		context = cntxt;
	}

	/**
	 * Drops and recreates the channels, regions, programmes and watchlist tables, so all their
	 * rows are lost; tempchannels is not dropped, so importVersion10Channels can still read it
	 * afterwards.
	 */
	public void upgradeLegacyDb() {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WATCHLIST);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_REGIONS);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CHANNELS);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PROGRAMMES);
		db.execSQL(DATABASE_CREATE_REGIONS);
		db.execSQL(DATABASE_CREATE_CHANNELS);
		db.execSQL(DATABASE_CREATE_PROGRAMMES);
		db.execSQL(DATABASE_CREATE_WATCHLIST);
	}

	public Database open() throws SQLException {
		// The first getWritableDatabase call creates the file or runs onCreate or onUpgrade
		// according to DATABASE_VERSION.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper closes the connection it handed out; the instance keeps the closed db
	 * reference, so later calls need open() again.
	 */
	public void close() {
		if (db.isOpen())
			DBHelper.close();
	}

	/**
	 * A null list writes nothing; all rows go into one transaction that is always marked
	 * successful, so a row that fails is logged and skipped while the others commit.
	 */
	public void InsertRegions(ArrayList<RegionInfo> regions) {
		if (regions == null) {
			return;
		}

		db.beginTransaction();
		for (RegionInfo current : regions) {
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_REGION_CODE, current.Code);
				initialValues.put(KEY_REGION_NAME, current.Name);
				initialValues.put(KEY_REGION_ID, current.Id);
				initialValues.put(KEY_REGION_SELECTED, current.IsSelected ? 1 : 0);

				db.insert(DATABASE_TABLE_REGIONS, null, initialValues);
			} catch (SQLiteException e) {
				Log.e("chyba pri zapise", e.toString());
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * The watchlist table has no unique column, so passing the same items twice stores them twice.
	 */
	public void InsertWatchlist(ArrayList<WatchlistInfo> watchlist) {
		if (watchlist == null) {
			return;
		}

		db.beginTransaction();
		for (WatchlistInfo current : watchlist) {
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_WATCHLIST_CHANNEL_ID, current.ChannelId);
				initialValues.put(KEY_WATCHLIST_NAME, current.Name);
				initialValues.put(KEY_WATCHLIST_START, current.Start);
				db.insert(DATABASE_TABLE_WATCHLIST, null, initialValues);
			} catch (SQLiteException e) {
				Log.e("chyba pri zapise", e.toString());
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Maps RegionId to the country column and Code to o2id; language is not written. Because id
	 * and o2id are UNIQUE, a channel already present is not replaced, and its stored values stay.
	 */
	public void InsertChannelInfos(ArrayList<ChannelInfo> channelList) {
		if (channelList == null) {
			return;
		}
		db.beginTransaction();
		for (ChannelInfo current : channelList) {
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_CHANNEL_ICONPATH, current.Icon);
				initialValues.put(KEY_CHANNEL_ID, current.Id);
				initialValues.put(KEY_CHANNEL_FAVOURITE_NUMBER, current.FavouriteNumber);
				initialValues.put(KEY_CHANNEL_PRIORITY, current.Priority);
				initialValues.put(KEY_CHANNEL_TITLE, current.Title);
				initialValues.put(KEY_CHANNEL_VISIBLE, current.IsVisible ? 1 : 0);
				initialValues.put(KEY_CHANNEL_DEFAULT, current.IsDefault ? 1 : 0);
				initialValues.put(KEY_CHANNEL_COUNTRY, current.RegionId);
				initialValues.put(KEY_CHANNEL_O2ID, current.Code);

				Log.d("tiviko", "Channel " + current.Id + ", code: " + current.Code + ", title: " + current.Title);

				db.insert(DATABASE_TABLE_CHANNELS, null, initialValues);
			} catch (SQLiteException e) {
				Log.e("chyba pri zapise", e.toString());
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Builds today at 23:59:59 and moves it back two days, then removes programmes that stopped by
	 * then. Run on the 10th at 14:00, the cutoff is the 8th at 23:59:59, so programmes ending on
	 * the 9th stay. A row with stop 0 always falls under the cutoff and is removed; a NULL stop
	 * never matches.
	 */
	public void DeleteOldEntries() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.add(Calendar.DAY_OF_YEAR, -2);
		db.delete(DATABASE_TABLE_PROGRAMMES, KEY_PROGRAMMES_STOP + "<=" + cal.getTimeInMillis(), null);
	}

	public void DeleteRegions() {
		db.delete(DATABASE_TABLE_REGIONS, null, null);
	}

	/**
	 * Matches the watchlist row by its _id, as read into WatchlistInfo.Id by getWatchlist.
	 */
	public void DeleteWatchlistItem(int id) {
		db.delete(DATABASE_TABLE_WATCHLIST, KEY_ROWID + "=" + id, null);
	}

	public void DeleteWatchlist() {
		db.delete(DATABASE_TABLE_WATCHLIST, null, null);
	}

	public void DeleteChannels() {
		db.delete(DATABASE_TABLE_CHANNELS, null, null);
	}

	/**
	 * Returns the channels that need downloading: for each channel it fetches programmes starting
	 * within [dateFrom, dateTo] ordered by start, and adds the channel when there are none or when
	 * the latest one does not start after today. Returns null on an SQL error.
	 */
	public ArrayList<Channel> checkCache(List<Channel> channels, Date dateFrom, Date dateTo) {
		ArrayList<Channel> channelsNotInCache = new ArrayList<Channel>();
		Cursor cursor = null;
		try {
			for (Channel current : channels) {
				// A null element ends the scan, so channels after it are neither checked nor
				// returned.
				if (current == null) {
					break;
				}
				cursor = db.query(DATABASE_TABLE_PROGRAMMES, new String[] { KEY_ROWID, KEY_PROGRAMMES_CHANNEL, KEY_PROGRAMMES_DESCRIPTION, KEY_PROGRAMMES_START }, KEY_PROGRAMMES_CHANNEL + "=?"
						+ " AND " + KEY_PROGRAMMES_START + ">=" + dateFrom.getTime() + " AND " + KEY_PROGRAMMES_START + "<=" + dateTo.getTime(), new String[] { String.valueOf(current.getId()) }, null, null, KEY_PROGRAMMES_START);
				// The checks short-circuit, so hasDataForNextDay only runs on a cursor that has at
				// least one row.
				if (cursor == null || !cursor.moveToFirst() || !hasDataForNextDay(cursor)) {
					channelsNotInCache.add(current);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database", e);
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return channelsNotInCache;
	}

	/**
	 * Because the cursor is ordered by start, the last row holds the latest start time. Returns
	 * true when that start falls on a later day of the year or in a later year than now. Example:
	 * today 30 Dec (day 364) and last start 31 Dec (day 365) is true; a last start of 1 Jan next
	 * year is also true through the year test.
	 */
	private boolean hasDataForNextDay(Cursor cursor) {
		cursor.moveToLast();
		long startTime = cursor.getLong(cursor.getColumnIndex(KEY_PROGRAMMES_START));
		java.sql.Date lastTime = new java.sql.Date(startTime);

		Calendar calLastTime = Calendar.getInstance();
		calLastTime.setTime(lastTime);

		Calendar calCurrentTime = Calendar.getInstance();

		return ((calLastTime.get(Calendar.DAY_OF_YEAR) > calCurrentTime.get(Calendar.DAY_OF_YEAR)) || (calLastTime.get(Calendar.YEAR) > calCurrentTime.get(Calendar.YEAR)));
	}

	/**
	 * Collects channel and start pairs of this channel's programmes marked for o2 recording that
	 * start now or later; past entries are left out, so their flags are not carried across a
	 * refresh. Returns null on an SQL error.
	 */
	public ArrayList<O2Notification> getO2Entries(String channelId) {
		ArrayList<O2Notification> entries = new ArrayList<O2Notification>();
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_PROGRAMMES, new String[] { KEY_ROWID, KEY_PROGRAMMES_CHANNEL, KEY_PROGRAMMES_START }, KEY_PROGRAMMES_O2RECORDPLANNED + ">0" + " AND "
							+ KEY_PROGRAMMES_START + ">="
							+ Calendar.getInstance().getTime().getTime() + " AND " + KEY_PROGRAMMES_CHANNEL + "=?",
							new String[] { String.valueOf(channelId) }, null, null,
					KEY_PROGRAMMES_START);

			if (cursor != null && cursor.moveToFirst()) {
				int indexChannel = cursor.getColumnIndex(KEY_PROGRAMMES_CHANNEL);
				int indexStartDate = cursor.getColumnIndex(KEY_PROGRAMMES_START);

				do {
					entries.add(new O2Notification(cursor.getString(indexChannel), new java.sql.Date(cursor.getLong(indexStartDate))));
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri zistovani programu podla notificationID", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return entries;
	}

	/**
	 * Synchronized so two refreshes cannot interleave. The flagged entries are read before the
	 * delete because the delete removes the rows that hold the flags; after inserting, each flag
	 * is written back onto the new row with the same channel and start time.
	 */
	public synchronized void InsertProgrammes(List<TVEntry> programmes, String channelID) {
		if (programmes == null) {
			return;
		}
		ArrayList<TVEntry> tmpNotifications = getNotificationEntries(channelID);
		ArrayList<O2Notification> o2Entries = getO2Entries(channelID);
		// With a null channel nothing is deleted, and the new entries are added next to the
		// existing rows.
		if (channelID != null) {
			try {
				db.delete(DATABASE_TABLE_PROGRAMMES, KEY_PROGRAMMES_CHANNEL + "=?", new String[] { channelID });
			} catch (SQLiteException e) {
				Log.e("chyba pri mazani", e.toString());
			}
		}
		db.beginTransaction();
		for (TVEntry entry : programmes) {
			try {
				ContentValues initialValues = new ContentValues();
				// Entries with no channel id are skipped, since the channel column is NOT NULL.
				if (entry.getKanalId() == null)
					continue;
				initialValues.put(KEY_PROGRAMMES_CHANNEL, entry.getKanalId());
				initialValues.put(KEY_PROGRAMMES_START, entry.getStartDate().getTime());
				// pridane na spracovanie epg bez atributu stop
				Date stopDate = entry.getStopDate();
				// A missing stop is stored as 0, so such a row never counts as running (stop >=
				// now fails) and DeleteOldEntries removes it on its next run.
				initialValues.put(KEY_PROGRAMMES_STOP, (stopDate != null ? stopDate.getTime() : 0));
				initialValues.put(KEY_PROGRAMMES_TITLE, entry.getTitle());
				// The accent-free title is what getProgrammeCursorSearch matches, so search
				// ignores diacritics in titles.
				initialValues.put(KEY_PROGRAMMES_NORMALIZED_TITLE, Tools.removeAccents(entry.getTitle()));
				initialValues.put(KEY_PROGRAMMES_DESCRIPTION, entry.getDescription());
				initialValues.put(KEY_PROGRAMMES_XMLDETAIL, entry.getXmlDetail());
				initialValues.put(KEY_PROGRAMMES_O2RECORDPLANNED, entry.isO2planned() ? 1 : 0);
				initialValues.put(KEY_PROGRAMMES_DESCRIPTIONSHORT, entry.getShortDescription());
				// Genre stays NULL when absent, and a NULL genre never matches the genre IN
				// filters of the programme queries.
				if (entry.getGenre() != null)
					initialValues.put(KEY_PROGRAMMES_GENRE, entry.getGenre());
				initialValues.put(KEY_PROGRAMMES_NOTIFICATION, entry.isNotified() ? 1 : 0);

				db.insert(DATABASE_TABLE_PROGRAMMES, null, initialValues);
			} catch (SQLiteException e) {
				Log.e("Tiviko", "Chyba pri zapise", e);
			} catch (Exception e) {
				Log.e("Tiviko", "Chyba pri zapise programu", e);
			}
		}
		// A flag is restored only when a new row has exactly the same channel and start in
		// milliseconds; a programme that moved in time loses its flag.
		if (tmpNotifications != null) {
			for (TVEntry entry : tmpNotifications) {
				updateProgrammeNotification(entry, true);
			}
		}
		if (o2Entries != null) {
			for (O2Notification entry : o2Entries) {
				updateProgrammeO2Recording(entry.channelId, entry.startDate, true);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Downloads the channel's programmes as SQL text, one statement per line, and runs each inside
	 * a single transaction. Returns the number of statements run. The old rows are deleted inside
	 * the same transaction, so when nothing is committed the rollback brings back the old rows and
	 * their flags.
	 */
	public synchronized int BulkQuery(String channelID) {
		final GlobalPreferences prefs = new GlobalPreferences(App.getAppContext());
		int cnt = 0;
		String baseUrl = "";
		db.beginTransaction();
		// Read inside the transaction and before the delete, so the saved flags reflect the rows
		// being replaced.
		ArrayList<TVEntry> tmpNotifications = getNotificationEntries(channelID);
		ArrayList<O2Notification> o2Entries = getO2Entries(channelID);
		if (channelID != null) {
			try {
				db.delete(DATABASE_TABLE_PROGRAMMES, KEY_PROGRAMMES_CHANNEL + "=?", new String[] { channelID });
			} catch (SQLiteException e) {
				Log.e("chyba pri mazani", e.toString());
			}
		}
		// When the device is not registered, the transaction ends without success, undoing the
		// delete, and 0 is returned.
		if( !App.CheckDeviceRegistration() ) {
			db.endTransaction();
			return 0;
		}

		// The channel id is URL-encoded as a path segment and the device id from GlobalPreferences
		// goes in the query string.
		baseUrl = XMLProgramRequest.BASE_SECURE_URL + "data/channelsql/" + URLEncoder.encode(channelID) + "?deviceId=" + prefs.getTivikoId();
		Log.d("tiviko", "Bulk url: " + baseUrl);
		HttpsURLConnection conn = null;
		URL url;
		try {
			url = new URL(baseUrl);
			conn = (HttpsURLConnection) url.openConnection();

			// setFollowRedirects is static and applies to every HttpURLConnection created after
			// it, not just this one.
			HttpURLConnection.setFollowRedirects(true);

			// povolena kompresia
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			InputStream stream = null;
			// getContentEncoding sends the request; only gzip is unwrapped here, and any other
			// encoding is read as is. Because Accept-Encoding is set by hand, decompression
			// happens here rather than in the connection.
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				stream = new GZIPInputStream(conn.getInputStream());
			} else {
				stream = conn.getInputStream();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF8"));

			String sCurrentLine;
			// cnt counts executed lines; if a later line throws, the catches reset cnt to 0, so
			// the transaction rolls back even the lines already run.
			while ((sCurrentLine = br.readLine()) != null) {
				db.execSQL(sCurrentLine);
				cnt++;
			}
			stream.close();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			cnt = 0;

		} catch (IOException e) {
			e.printStackTrace();
			cnt = 0;
		} catch (Exception e) {
			e.printStackTrace();
			cnt = 0;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Flags are written back before the commit decision, so on success they are committed with
		// the new rows, and on rollback they disappear with everything else.
		if (tmpNotifications != null) {
			for (TVEntry entry : tmpNotifications) {
				updateProgrammeNotification(entry, true);
			}
		}
		if (o2Entries != null) {
			for (O2Notification entry : o2Entries) {
				updateProgrammeO2Recording(entry.channelId, entry.startDate, true);
			}
		}
		// Commits only when at least one statement ran; an empty response is treated as a failure
		// and restores the previous rows.
		if (cnt > 0) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		return cnt;
	}

	/**
	 * Does the same work as InsertProgrammes with one compiled INSERT reused for every entry. Two
	 * differences: a missing stop is stored as NULL rather than 0, and o2recordplanned is always
	 * written as 0 and only restored afterwards from the saved o2 entries.
	 */
	public synchronized void BulkInsertProgrammes(List<TVEntry> epg, String channelID) {
		if (epg == null) {
			return;
		}
		ArrayList<TVEntry> tmpNotifications = getNotificationEntries(channelID);
		ArrayList<O2Notification> o2Entries = getO2Entries(channelID);
		if (channelID != null) {
			try {
				db.delete(DATABASE_TABLE_PROGRAMMES, KEY_PROGRAMMES_CHANNEL + "=?", new String[] { channelID });
			} catch (SQLiteException e) {
				Log.e("chyba pri mazani", e.toString());
			}
		}
		db.beginTransaction();
		// The eleven placeholders follow the column list in order, and the bind indexes below (1
		// to 11) must stay in the same order.
		String sql = "INSERT INTO programmes (channel, start, stop, title, normalized_title, description, xml_detail, "
				+ "o2recordplanned, descriptionshort, genre, notifications)"
				+ " VALUES (?,?,?,?,?,?,?,?,?,?,?);";

		SQLiteStatement stmt = db.compileStatement(sql);

		for (TVEntry entry : epg) {
			try {
				if (entry.getKanalId() == null)
					continue;
				// Drops the previous entry's bindings so no value from it can be reused for this
				// row.
				stmt.clearBindings();

				stmt.bindString(1, entry.getKanalId());
				stmt.bindLong(2, entry.getStartDate().getTime());
				// A NULL stop never matches stop >= now in the running queries, nor stop <= cutoff
				// in DeleteOldEntries, so such rows stay until their channel is refreshed.
				if (entry.getStopDate() == null)
					stmt.bindNull(3);
				else
					stmt.bindLong(3, entry.getStopDate().getTime());
				// bindString throws on null, so an entry without a title is caught below and
				// skipped.
				stmt.bindString(4, entry.getTitle());
				stmt.bindString(5, Tools.removeAccents(entry.getTitle()));
				if (entry.getDescription() == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, entry.getDescription());
				}
				if (entry.getXmlDetail() == null) {
					stmt.bindNull(7);
				} else {
					stmt.bindString(7, entry.getXmlDetail());
				}
				// Incoming entries never carry the o2 flag here; the loop over o2Entries after the
				// inserts sets it again on matching rows.
				stmt.bindLong(8, 0); // o2RecordPlanned
				if (entry.getShortDescription() == null) {
					stmt.bindNull(9);
				} else {
					stmt.bindString(9, entry.getShortDescription());
				}
				if (entry.getGenre() == null) {
					stmt.bindNull(10);
				} else {
					stmt.bindLong(10, entry.getGenre());
				}
				stmt.bindLong(11, entry.isNotified() ? 1 : 0);

				stmt.execute();
			} catch (SQLiteException e) {
				Log.e("Tiviko", "Chyba pri zapise", e);
			} catch (Exception e) {
				Log.e("Tiviko", "Chyba pri zapise programu", e);
			}
		}
		if (tmpNotifications != null) {
			for (TVEntry entry : tmpNotifications) {
				updateProgrammeNotification(entry, true);
			}
		}
		if (o2Entries != null) {
			for (O2Notification entry : o2Entries) {
				updateProgrammeO2Recording(entry.channelId, entry.startDate, true);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Sets the visible flag on every channel; returns false only when the update throws.
	 */
	public boolean toggleAllChannelVisibility(boolean visible) {
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_CHANNEL_VISIBLE, visible ? 1 : 0);

			db.update(DATABASE_TABLE_CHANNELS, args, null, null);
			return true;
		} catch (SQLException e) {
			Log.e("Error", "Chyba pri updatovani kanalu", e);
			return false;
		}
	}

	/**
	 * Wraps the one channel in a list so it shares the transaction and row-id matching of
	 * updateChannels.
	 */
	public boolean updateChannel(ChannelToUpdate channel) {
		ArrayList<ChannelToUpdate> tmpChannels = new ArrayList<ChannelToUpdate>();
		tmpChannels.add(channel);
		return updateChannels(tmpChannels);
	}

	/**
	 * Matches on the channel id column; returns true when at least one row changed, false for an
	 * unknown id.
	 */
	public boolean updateChannelVisiblity(String channelId, boolean visible) {
		ContentValues args = new ContentValues();
		args.put(KEY_CHANNEL_VISIBLE, visible ? 1 : 0);

		return db.update(DATABASE_TABLE_CHANNELS, args, KEY_CHANNEL_ID + "=?", new String[] { String.valueOf(channelId) }) > 0;
	}

	public boolean updateChannelO2Id(String channelId, String o2Id) {
		ContentValues args = new ContentValues();
		args.put(KEY_CHANNEL_O2ID, o2Id);

		return db.update(DATABASE_TABLE_CHANNELS, args, KEY_CHANNEL_ID + "=?", new String[] { String.valueOf(channelId) }) > 0;
	}

	public boolean updateChannelTitle(String channelId, String title) {
		ContentValues args = new ContentValues();
		args.put(KEY_CHANNEL_TITLE, title);

		return db.update(DATABASE_TABLE_CHANNELS, args, KEY_CHANNEL_ID + "=?", new String[] { String.valueOf(channelId) }) > 0;
	}

	/**
	 * Matches by row id, so it only reaches the row as inserted; a refresh gives programmes new
	 * row ids.
	 */
	public boolean updateProgrammeNotification(long id, boolean notified) {
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_PROGRAMMES_NOTIFICATION, notified ? 1 : 0);

			return db.update(DATABASE_TABLE_PROGRAMMES, args, KEY_ROWID + "=" + id, null) > 0;
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri updatovani kanalu", e);
			return false;
		}
	}

	/**
	 * Matches by channel and exact start time in milliseconds, the same key the refresh methods
	 * use to restore flags.
	 */
	public boolean updateO2Notification(TVEntry entry, boolean o2planned) {
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_PROGRAMMES_O2RECORDPLANNED, o2planned ? 1 : 0);

			return db.update(DATABASE_TABLE_PROGRAMMES, args, KEY_PROGRAMMES_CHANNEL + "=? AND " + KEY_PROGRAMMES_START + "=" + entry.getStartDate().getTime(), new String[] { String.valueOf(entry.getKanalId()) }) > 0;
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri updatovani kanalu", e);
			return false;
		}
	}

	/**
	 * Matching on channel and start rather than row id lets the refresh methods reapply a flag to
	 * a freshly inserted row with a different _id.
	 */
	public boolean updateProgrammeNotification(TVEntry programme, boolean notified) {
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_PROGRAMMES_NOTIFICATION, notified ? 1 : 0);

			return db.update(DATABASE_TABLE_PROGRAMMES, args, KEY_PROGRAMMES_CHANNEL + "=? AND " + KEY_PROGRAMMES_START + "=" + programme.getStartDate().getTime(), new String[] { String.valueOf(programme.getKanalId()) }) > 0;
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri updatovani kanalu", e);
			return false;
		}
	}

	/**
	 * Delegates with the entry's channel id and start date; the start date must be set, since its
	 * time is read.
	 */
	public boolean updateProgrammeO2Recording(TVEntry programme, boolean o2planned) {
		return updateProgrammeO2Recording(programme.getKanalId(), programme.getStartDate(), o2planned);
	}

	public boolean updateProgrammeO2Recording(String channelId, Date programeStart, boolean o2planned) {
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_PROGRAMMES_O2RECORDPLANNED, o2planned ? 1 : 0);

			return db.update(DATABASE_TABLE_PROGRAMMES, args, KEY_PROGRAMMES_CHANNEL + "=? AND " + KEY_PROGRAMMES_START + "=" + programeStart.getTime(), new String[] { String.valueOf(channelId) }) > 0;
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri updatovani kanalu", e);
			return false;
		}
	}

	/**
	 * Returns false when no programme had the flag set, as well as on an SQL error.
	 */
	public boolean removeAllNotifications() {
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_PROGRAMMES_NOTIFICATION, 0);

			return db.update(DATABASE_TABLE_PROGRAMMES, args, KEY_PROGRAMMES_NOTIFICATION + ">0", null) > 0;
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri updatovani kanalu", e);
			return false;
		}
	}

	/**
	 * Clears only the channel holding this number; the other numbers are not shifted, so the list
	 * can be left with a gap. Always returns true, and an SQL error propagates after the
	 * transaction ends.
	 */
	public boolean deleteFavourite(int position) {
		try {
			db.beginTransaction();
			ContentValues args = new ContentValues();
			args.put(KEY_CHANNEL_FAVOURITE_NUMBER, FAVOURITE_DEFAULT);

			db.update(DATABASE_TABLE_CHANNELS, args, KEY_CHANNEL_FAVOURITE_NUMBER + "=" + position, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * Clears the selected flag on every region and then sets it for each given id, all in one
	 * transaction; ids that match no region change nothing. Always returns true.
	 */
	public boolean selectRegions(ArrayList<String> regionIds) {
		try {
			db.beginTransaction();
			ContentValues args = new ContentValues();
			args.put(KEY_REGION_SELECTED, 0);
			db.update(DATABASE_TABLE_REGIONS, args, null, null);
			for (String regionId : regionIds) {
				args.put(KEY_REGION_SELECTED, 1);
				db.update(DATABASE_TABLE_REGIONS, args, KEY_REGION_ID + "=?", new String[] { String.valueOf(regionId) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * Selects exactly the listed regions through selectRegions; it does not insert them.
	 */
	public boolean makeRegions(ArrayList<RegionInfo> regions) {
		ArrayList<String> ids = new ArrayList<String>();
		for (RegionInfo region : regions) {
			ids.add(region.Id);
		}
		selectRegions(ids);

		return true;
	}

	/**
	 * Clears every favourite, then gives each listed channel that exists locally its
	 * FavouriteNumber; ids not in the channel table are skipped. When two items share a number,
	 * the later one keeps it.
	 */
	public boolean makeFavourites(ArrayList<ChannelInfo> favourites) {
		deleteFavourites();
		for (ChannelInfo favourite : favourites) {
			final Channel tmpChannel = getChannel(favourite.Id);
			if (tmpChannel != null) {
				makeFavourite(tmpChannel, favourite.FavouriteNumber);
			}
		}

		return true;
	}

	/**
	 * Renumbers the given channels 1, 2, 3… in list order after clearing all favourites, so the
	 * list order becomes the favourite order.
	 */
	public boolean makeFavouritesDirectly(ArrayList<Channel> favourites) {
		deleteFavourites();
		int i = 1;
		for (Channel favourite : favourites) {
			makeFavourite(favourite, i++);
		}

		return true;
	}

	public boolean deleteFavourites() {
		try {
			db.beginTransaction();

			ContentValues args = new ContentValues();
			args.put(KEY_CHANNEL_FAVOURITE_NUMBER, FAVOURITE_DEFAULT);

			db.update(DATABASE_TABLE_CHANNELS, args, null, null);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * drag and drop are favourite numbers, not list positions. Example: favourites A, B, C, D
	 * numbered 1 to 4 with drag 1 and drop 3 give indexes 0 and 2; removing A leaves B, C, D,
	 * inserting at 2 gives B, C, A, D, and the renumbering makes A number 3. Nothing changes when
	 * either number is missing.
	 */
	public boolean dragFavourite(int drag, int drop) {
		if (drag == drop)
			return true;

		ArrayList<Channel> channels = getFavouriteChannels();
		int dragIndex = -1;
		int dropIndex = -1;

		for (int i = 0; i < channels.size(); i++) {
			if (channels.get(i).getFavouriteNumber() == drag)
				dragIndex = i;

			if (channels.get(i).getFavouriteNumber() == drop)
				dropIndex = i;
		}

		if (dragIndex != -1 && dropIndex != -1) {
			Channel tmpChannel = channels.remove(dragIndex);
			// After the removal the list is one shorter; the clamp keeps the insert position
			// within 0..size.
			channels.add(Math.max(0, Math.min(channels.size(), dropIndex)), tmpChannel);

			makeFavouritesDirectly(channels);
		}

		return true;
	}

	/**
	 * First takes the number away from any channel holding it, then gives it to this channel, in
	 * one transaction, so each positive number stays on at most one channel. Returns false when no
	 * channel has this id, and in that case the previous holder has still lost the number.
	 */
	public boolean makeFavourite(Channel channel, int favouriteNumber) {
		db.beginTransaction();

		try {
			ContentValues args = new ContentValues();
			args.put(KEY_CHANNEL_FAVOURITE_NUMBER, FAVOURITE_DEFAULT);

			db.update(DATABASE_TABLE_CHANNELS, args, KEY_CHANNEL_FAVOURITE_NUMBER + "=" + favouriteNumber, null);

			args = new ContentValues();
			args.put(KEY_CHANNEL_FAVOURITE_NUMBER, favouriteNumber);

			boolean result = db.update(DATABASE_TABLE_CHANNELS, args, KEY_CHANNEL_ID + "=?", new String[] { String.valueOf(channel.getId()) }) > 0;

			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns favourites (number > 0) in ascending number order, or rethrows the SQL error after
	 * logging it; the caller must close the cursor.
	 */
	public Cursor getFavouriteChannelsCursor() {
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_CHANNELS, new String[] { KEY_ROWID, KEY_CHANNEL_FAVOURITE_NUMBER, KEY_CHANNEL_ICONPATH, KEY_CHANNEL_ID, KEY_CHANNEL_O2ID, KEY_CHANNEL_TITLE, KEY_CHANNEL_VISIBLE,
					KEY_CHANNEL_COUNTRY, KEY_CHANNEL_PRIORITY }, KEY_CHANNEL_FAVOURITE_NUMBER + ">" + FAVOURITE_DEFAULT, null, null, null, KEY_CHANNEL_FAVOURITE_NUMBER + " ASC");
		} catch (SQLException e) {
			Log.e("Error", "Chyba ziskavani kurzoru na favourites", e);
			throw e;
		}

		if (cursor != null) {
			return cursor;
		}
		return null;
	}

	/**
	 * Builds Channel objects from the favourites cursor in favourite order; the cursor does not
	 * include isDefault, so that flag is not read. Returns an empty list when there are no
	 * favourites and null on an SQL error.
	 */
	public ArrayList<Channel> getFavouriteChannels() {
		ArrayList<Channel> favourites = new ArrayList<Channel>();
		Cursor cursor = null;
		try {
			cursor = getFavouriteChannelsCursor();

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {

						// A new Channel per row keeps the list entries distinct, even though the
						// field is reused.
						favouriteChannel = new Channel();
						favouriteChannel.setFavouriteNumber(cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL_FAVOURITE_NUMBER)));
                        favouriteChannel.setPriority(cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL_PRIORITY)));
                        favouriteChannel.setIconFileName(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_ICONPATH)));
						favouriteChannel.setO2Id(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_O2ID)));
						favouriteChannel.setId(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_ID)));
						favouriteChannel.setTitle(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_TITLE)));
						favouriteChannel.setCountryCode(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_COUNTRY)));
						if (cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL_VISIBLE)) == 0) {
							favouriteChannel.setVisible(false);
						} else {
							favouriteChannel.setVisible(true);
						}
						favourites.add(favouriteChannel);
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
			} else {
				if (cursor != null)
					cursor.close();
				return null;

			}
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri zistovani programu podla notificationID", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return favourites;
	}

	/**
	 * Reads the watchlist in row-id order, which is insertion order; returns null on an SQL error.
	 */
	public ArrayList<WatchlistInfo> getWatchlist() {
		ArrayList<WatchlistInfo> watchlist = new ArrayList<WatchlistInfo>();
		Cursor cursor = null;
		try {
			cursor = getWatchlistCursor();

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						WatchlistInfo current = new WatchlistInfo();
						current.Id = cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
						current.ChannelId = cursor.getString(cursor.getColumnIndex(KEY_WATCHLIST_CHANNEL_ID));
						current.Name = cursor.getString(cursor.getColumnIndex(KEY_WATCHLIST_NAME));
						current.Start = cursor.getLong(cursor.getColumnIndex(KEY_WATCHLIST_START));

						watchlist.add(current);
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
			} else {
				if (cursor != null)
					cursor.close();
				return null;

			}
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri zistovani watchlistu", e);
			return null;
		} finally {

			if (cursor != null)
				cursor.close();
		}

		return watchlist;
	}

	/**
	 * Checks only selected regions, comparing ids without regard to case.
	 */
	public boolean hasRegion(String regionId) {
		for (RegionInfo current : getAllRegions(true)) {
			if (current.Id.equalsIgnoreCase(regionId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Like hasRegion, but compares the region code, also among selected regions only.
	 */
	public boolean hasRegionByCode(String code) {
		for (RegionInfo current : getAllRegions(true)) {
			if (current.Code.equalsIgnoreCase(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With showSelected true only selected regions are returned, otherwise all of them, ordered by
	 * code; IsSelected is true only when the stored value is exactly 1.
	 */
	public ArrayList<RegionInfo> getAllRegions(boolean showSelected) {
		ArrayList<RegionInfo> regions = new ArrayList<RegionInfo>();
		Cursor cursor = null;
		try {
			cursor = getRegionsCursor(showSelected);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						RegionInfo tmpRegion = new RegionInfo();

						tmpRegion.Id = cursor.getString(cursor.getColumnIndex(KEY_REGION_ID));
						tmpRegion.Code = cursor.getString(cursor.getColumnIndex(KEY_REGION_CODE));
						tmpRegion.Name = cursor.getString(cursor.getColumnIndex(KEY_REGION_NAME));
						tmpRegion.IsSelected = cursor.getInt(cursor.getColumnIndex(KEY_REGION_SELECTED)) == 1;

						regions.add(tmpRegion);
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
			} else {
				if (cursor != null)
					cursor.close();
				return null;

			}
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri zistovani programu podla notificationID", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return regions;
	}

	/**
	 * The boolean overload is chosen here, so this lists every channel, visible or not, from every
	 * region, ordered by localized title; unlike getFavouriteChannels it also reads isDefault.
	 */
	public ArrayList<Channel> getAllChannels() {
		ArrayList<Channel> favourites = new ArrayList<Channel>();
		Cursor cursor = null;
		try {
			cursor = getChannelsCursor(false, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						favouriteChannel = new Channel();
						favouriteChannel.setFavouriteNumber(cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL_FAVOURITE_NUMBER)));
                        favouriteChannel.setPriority(cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL_PRIORITY)));
                        favouriteChannel.setIconFileName(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_ICONPATH)));
						favouriteChannel.setO2Id(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_O2ID)));
						favouriteChannel.setId(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_ID)));
						favouriteChannel.setTitle(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_TITLE)));
						favouriteChannel.setCountryCode(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_COUNTRY)));
						if (cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL_VISIBLE)) == 0) {
							favouriteChannel.setVisible(false);
						} else {
							favouriteChannel.setVisible(true);
						}
						if (cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL_DEFAULT)) == 0) {
							favouriteChannel.setDefault(false);
						} else {
							favouriteChannel.setDefault(true);
						}
						favourites.add(favouriteChannel);
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
			} else {
				if (cursor != null)
					cursor.close();
				return null;

			}
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri zistovani programu podla notificationID", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return favourites;
	}

	/**
	 * Returns the programme with this row id, or null when it is missing or when the query throws
	 * for any reason.
	 */
	public TVEntry getEntry(long rowId) {
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_PROGRAMMES, new String[] { KEY_ROWID, KEY_PROGRAMMES_DESCRIPTIONSHORT, KEY_PROGRAMMES_O2RECORDPLANNED, KEY_PROGRAMMES_CHANNEL, KEY_PROGRAMMES_DESCRIPTION,
					KEY_PROGRAMMES_START, KEY_PROGRAMMES_STOP, KEY_PROGRAMMES_TITLE, KEY_PROGRAMMES_XMLDETAIL, KEY_PROGRAMMES_NOTIFICATION, KEY_PROGRAMMES_GENRE }, KEY_ROWID + "=" + rowId, null, null, null,
					KEY_PROGRAMMES_START);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return makeEntry(cursor);
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			Log.e("Tiviko", "Chyba pri zistovani programu podla id", e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return null;
	}

	/**
	 * Expects a cursor with every programme column it reads, as the programme queries in this
	 * class supply. The genre is parsed only when the column is non-empty, so a NULL genre leaves
	 * the entry's default.
	 */
	public static TVEntry makeEntry(Cursor cursor) {
		TVEntry tmpEntry;
		tmpEntry = new TVEntry();
		tmpEntry.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_ROWID))));
		String tmpGenre = cursor.getString(cursor.getColumnIndex(KEY_PROGRAMMES_GENRE));
		if (tmpGenre != null && tmpGenre.length() > 0)
			tmpEntry.setGenre(Integer.parseInt(tmpGenre));
		tmpEntry.setO2planned(cursor.getInt(cursor.getColumnIndex(KEY_PROGRAMMES_O2RECORDPLANNED)) > 0);
		tmpEntry.setDescription(cursor.getString(cursor.getColumnIndex(KEY_PROGRAMMES_DESCRIPTION)));
		tmpEntry.setShortDescription(cursor.getString(cursor.getColumnIndex(KEY_PROGRAMMES_DESCRIPTIONSHORT)));
		tmpEntry.setKanalId(cursor.getString(cursor.getColumnIndex(KEY_PROGRAMMES_CHANNEL)));
		tmpEntry.setStartDate(new java.sql.Date(cursor.getLong(cursor.getColumnIndex(KEY_PROGRAMMES_START))));
		tmpEntry.setTitle(cursor.getString(cursor.getColumnIndex(KEY_PROGRAMMES_TITLE)));
		tmpEntry.setStopDate(new java.sql.Date(cursor.getLong(cursor.getColumnIndex(KEY_PROGRAMMES_STOP))));
		tmpEntry.setXmlDetail(cursor.getString(cursor.getColumnIndex(KEY_PROGRAMMES_XMLDETAIL)));
		tmpEntry.setNotified(cursor.getInt(cursor.getColumnIndex(KEY_PROGRAMMES_NOTIFICATION)) > 0);
		return tmpEntry;
	}

	/**
	 * Finds the earliest flagged programme starting no more than one minute ago. Example: at
	 * 20:00:30 the cutoff is 19:59:30, so a programme that began at 20:00 is still returned.
	 */
	public TVEntry getFirstToNotify() {
		Cursor cursor = null;
		try {
			Calendar now = Calendar.getInstance();
			now.add(Calendar.MINUTE, -1);
			cursor = db.query(DATABASE_TABLE_PROGRAMMES, new String[] { KEY_ROWID, KEY_PROGRAMMES_DESCRIPTIONSHORT, KEY_PROGRAMMES_O2RECORDPLANNED, KEY_PROGRAMMES_CHANNEL, KEY_PROGRAMMES_DESCRIPTION,
					KEY_PROGRAMMES_START, KEY_PROGRAMMES_GENRE, KEY_PROGRAMMES_STOP, KEY_PROGRAMMES_TITLE, KEY_PROGRAMMES_XMLDETAIL, KEY_PROGRAMMES_NOTIFICATION }, KEY_PROGRAMMES_NOTIFICATION + ">0" + " AND "
					+ KEY_PROGRAMMES_START + ">=" + now.getTimeInMillis(), null, null, null, KEY_PROGRAMMES_START);

			if (cursor != null && cursor.moveToFirst()) {
				return makeEntry(cursor);
			} else {
				return null;
			}
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri zistovani programu podla notificationID", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Single-channel form of getRunningProgrammes; the caller closes the returned cursor.
	 */
	public Cursor getRunningProgramme(Channel channel) {
		ArrayList<Channel> tmpChannels = new ArrayList<Channel>();
		tmpChannels.add(channel);
		return getRunningProgrammes(tmpChannels);
	}

	/**
	 * Builds "(channel=? OR channel=? )" with one bound argument per channel and returns the rows
	 * where start <= now <= stop, ordered by start. Rows whose stop is 0 or NULL never match.
	 */
	public Cursor getRunningProgrammes(ArrayList<Channel> channels) {
		try {
			long currentTime = Calendar.getInstance().getTime().getTime();

			StringBuilder params = new StringBuilder();
			String[] channelIds = new String[channels.size()];
			params.append("(");
			for (int i = 0; i < channels.size(); i++) {
				params.append(KEY_PROGRAMMES_CHANNEL + "=? ");
				channelIds[i] = String.valueOf(channels.get(i).getId());
				if (i != channels.size() - 1)
					params.append("OR ");
			}
			params.append(") ");

			Cursor cursor = db.query(DATABASE_TABLE_PROGRAMMES, new String[] { KEY_ROWID, KEY_PROGRAMMES_DESCRIPTIONSHORT, KEY_PROGRAMMES_O2RECORDPLANNED, KEY_PROGRAMMES_CHANNEL, KEY_PROGRAMMES_DESCRIPTION,
					KEY_PROGRAMMES_START, KEY_PROGRAMMES_GENRE, KEY_PROGRAMMES_STOP, KEY_PROGRAMMES_XMLDETAIL, KEY_PROGRAMMES_TITLE, KEY_PROGRAMMES_NOTIFICATION }, params + "AND " + KEY_PROGRAMMES_START + "<="
					+ currentTime + " AND " + KEY_PROGRAMMES_STOP + ">=" + currentTime, channelIds, null, null, KEY_PROGRAMMES_START);

			if (cursor != null) {
				return cursor;
			}
			return null;
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database" + e.toString());
			return null;
		}
	}

    /**
     * Returns each channel's current programme plus those that start later and end within 12 hours
     * (12 × 60 × 60 × 1000 = 43,200,000 ms), ordered by start. A programme that starts soon but
     * ends after that window is left out.
     */
    public Cursor getNowNextRunningProgrammes(ArrayList<Channel> channels) {
        try {
            final long nowTime = Calendar.getInstance().getTimeInMillis();
            final long endRange = nowTime + (12 * 60 * 60 * 1000); // aktualna kapacita 12 hod

            StringBuilder params = new StringBuilder();
            String[] channelIds = new String[channels.size()];
            params.append("(");
            for (int i = 0; i < channels.size(); i++) {
                params.append(KEY_PROGRAMMES_CHANNEL + "=? ");
                channelIds[i] = String.valueOf(channels.get(i).getId());
                if (i != channels.size() - 1)
                    params.append("OR ");
            }
            params.append(") ");

            Cursor cursor = db.query(DATABASE_TABLE_PROGRAMMES, new String[] {
                            KEY_ROWID,
                            KEY_PROGRAMMES_DESCRIPTIONSHORT,
                            KEY_PROGRAMMES_O2RECORDPLANNED,
                            KEY_PROGRAMMES_CHANNEL,
                            KEY_PROGRAMMES_DESCRIPTION,
                            KEY_PROGRAMMES_START,
                            KEY_PROGRAMMES_GENRE,
                            KEY_PROGRAMMES_STOP,
                            KEY_PROGRAMMES_XMLDETAIL,
                            KEY_PROGRAMMES_TITLE,
                            KEY_PROGRAMMES_NOTIFICATION
                    },
                    (params +
                            "AND ((" + KEY_PROGRAMMES_START + "<=" + nowTime +
                            " AND " + KEY_PROGRAMMES_STOP + ">=" + nowTime + ")" +
                            " OR (" + KEY_PROGRAMMES_START + ">" + nowTime +
                            " AND " + KEY_PROGRAMMES_STOP  + "<=" + endRange + "))"
                    ),
                    channelIds,
                    null,
                    null,
                    KEY_PROGRAMMES_START + " ASC"
            );

            if (cursor != null) {
                return cursor;
            }
            return null;
        } catch (SQLException e) {
            Log.e("Tiviko", "DB error when retrieving list of station names from database" + e.toString());
            return null;
        }
    }

    /**
     * Groups the now-and-next rows by channel. The LinkedHashMap keeps the order of the given
     * channels, and a channel with no rows keeps its entry. A channel id given twice keeps its
     * first position and the later NowViewInfo.
     */
    public ArrayList<NowViewInfo> assembleRunningProgrammes(ArrayList<Channel> channels) {
        Cursor cursor = getNowNextRunningProgrammes(channels);

        Map<String, NowViewInfo> hash = new LinkedHashMap<String, NowViewInfo>();
        for (Channel channel : channels) {
            hash.put(channel.getId(), new NowViewInfo(channel));

        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                final TVEntry entry = makeEntry(cursor);
                // The query was limited to these channel ids, so each row's channel has an entry;
                // shows are appended in start order.
                hash.get(entry.getKanalId()).Shows.add(entry);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return new ArrayList<NowViewInfo>(hash.values());
    }

	/**
	 * Returns flagged programmes starting now or later, for one channel or for all when channel is
	 * null, then fills each entry's image path from its channel's icon with one extra query per
	 * entry. Returns null on an SQL error.
	 */
	public ArrayList<TVEntry> getNotificationEntries(String channel) {
		ArrayList<TVEntry> result = new ArrayList<TVEntry>();
		Cursor cursor = null;
		try {
			String params = "";
			String[] paramArgs = null;
			if (channel != null) {
				params = " AND " + KEY_PROGRAMMES_CHANNEL + "=?";
				paramArgs = new String[] { channel };
			}
			cursor = db.query(DATABASE_TABLE_PROGRAMMES, new String[] { KEY_ROWID, KEY_PROGRAMMES_DESCRIPTIONSHORT, KEY_PROGRAMMES_O2RECORDPLANNED, KEY_PROGRAMMES_CHANNEL, KEY_PROGRAMMES_DESCRIPTION,
					KEY_PROGRAMMES_START, KEY_PROGRAMMES_GENRE, KEY_PROGRAMMES_STOP, KEY_PROGRAMMES_TITLE, KEY_PROGRAMMES_XMLDETAIL, KEY_PROGRAMMES_NOTIFICATION }, KEY_PROGRAMMES_NOTIFICATION + ">0"
					+ " AND " + KEY_PROGRAMMES_START + ">=" + Long.toString(Calendar.getInstance().getTime().getTime()) + params, paramArgs, null, null, KEY_PROGRAMMES_START);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					result.add(makeEntry(cursor));
				} while (cursor.moveToNext());

				if (cursor != null)
					cursor.close();

				for (TVEntry current : result) {
					cursor = db.query(DATABASE_TABLE_CHANNELS, new String[] { KEY_ROWID, KEY_CHANNEL_ICONPATH, KEY_CHANNEL_ID }, KEY_CHANNEL_ID + "=?", new String[] { String.valueOf(current.getKanalId()) }, null, null,
							KEY_CHANNEL_TITLE);
					if (cursor != null && cursor.moveToFirst()) {
						current.setImagePath(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_ICONPATH)));
					}
					if (cursor != null)
						cursor.close();
				}
			}
		} catch (SQLException e) {
			Log.e("Error", "Chyba pri zistovani programu podla notificationID", e);

			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Returns a list of at most one entry because of the limit "1": the next programme after time
	 * when isForward is true, otherwise the previous one. Both comparisons are strict, so a
	 * programme starting exactly at time is excluded.
	 */
	public ArrayList<TVEntry> getFollowingEntry(String channelId, Date time, boolean isForward) {
		ArrayList<TVEntry> result = new ArrayList<TVEntry>();
		Cursor cursor = null;
		try {
			String condition = KEY_PROGRAMMES_START + (isForward ? ">" : "<") + Long.toString(time.getTime()) + " AND " + KEY_PROGRAMMES_CHANNEL + "=?";
			cursor = db.query(DATABASE_TABLE_PROGRAMMES, new String[] { KEY_ROWID, KEY_PROGRAMMES_DESCRIPTIONSHORT, KEY_PROGRAMMES_O2RECORDPLANNED, KEY_PROGRAMMES_CHANNEL, KEY_PROGRAMMES_DESCRIPTION,
					KEY_PROGRAMMES_START, KEY_PROGRAMMES_GENRE, KEY_PROGRAMMES_STOP, KEY_PROGRAMMES_TITLE, KEY_PROGRAMMES_XMLDETAIL, KEY_PROGRAMMES_NOTIFICATION }, condition, new String[] { String.valueOf(channelId) }, null, null, KEY_PROGRAMMES_START
					+ (isForward ? " ASC" : " DESC"), "1");

			if (cursor != null && cursor.moveToFirst()) {
				do {
					result.add(makeEntry(cursor));
				} while (cursor.moveToNext());

				if (cursor != null)
					cursor.close();
			}
		} catch (SQLException e) {
			Log.e("Error", "Chyba pri zjistovani predchazejiciho/nasledujiciho programu", e);

			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Matches by channel id and writes the same id back; country is written only when non-null, so
	 * null keeps the stored value. isDefault and language are not touched.
	 */
	public boolean updateChannel(Channel channel) {
		ContentValues args;
		try {
			args = new ContentValues();
			args.put(KEY_CHANNEL_ICONPATH, channel.getIconFileName());
			args.put(KEY_CHANNEL_ID, channel.getId());
			args.put(KEY_CHANNEL_O2ID, channel.getO2Id());
			args.put(KEY_CHANNEL_TITLE, channel.getTitle());
			args.put(KEY_CHANNEL_VISIBLE, channel.isVisible() ? 1 : 0);
			args.put(KEY_CHANNEL_FAVOURITE_NUMBER, channel.getFavouriteNumber());
            args.put(KEY_CHANNEL_PRIORITY, channel.getPriority());
			if (channel.getCountryCode() != null)
				args.put(KEY_CHANNEL_COUNTRY, channel.getCountryCode());

			return db.update(DATABASE_TABLE_CHANNELS, args, KEY_CHANNEL_ID + "=?", new String[] { String.valueOf(channel.getId()) }) > 0;
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri updatovani kanalu", e);
			return false;
		}
	}



	/**
	 * Copies visible and favourite values from tempchannels into channels whose id starts with the
	 * stored id, so one temp row can update several channels. In SQLite LIKE, "_" and "%" act as
	 * wildcards and ASCII letters match either case.
	 */
	public void importVersion10Channels() {
		Cursor cursor = db.query(DATABASE_TABLE_TEMPCHANNELS, new String[] { KEY_ROWID, KEY_CHANNEL_ID, KEY_CHANNEL_VISIBLE, KEY_CHANNEL_FAVOURITE_NUMBER }, null, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			final int idIndex = cursor.getColumnIndex(KEY_CHANNEL_ID);
			final int visibleIndex = cursor.getColumnIndex(KEY_CHANNEL_VISIBLE);
			final int favIndex = cursor.getColumnIndex(KEY_CHANNEL_FAVOURITE_NUMBER);

			do {
				ContentValues args = new ContentValues();
				args.put(KEY_CHANNEL_VISIBLE, cursor.getInt(visibleIndex));
				args.put(KEY_CHANNEL_FAVOURITE_NUMBER, cursor.getInt(favIndex));

				db.update(DATABASE_TABLE_CHANNELS, args, KEY_CHANNEL_ID + " LIKE ?", new String[] { cursor.getString(idIndex) + "%" });

			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Matches each channel by the row id kept in ChannelToUpdate; o2id is not written. If any
	 * update throws, the transaction ends unmarked, so the earlier updates of this batch roll back
	 * and false is returned.
	 */
	public boolean updateChannels(ArrayList<ChannelToUpdate> channels) {
		ContentValues args;
		if (channels == null) {
			return false;
		}
		db.beginTransaction();
		for (ChannelToUpdate channel : channels) {
			try {
				args = new ContentValues();
				args.put(KEY_CHANNEL_ICONPATH, channel.getChannel().getIconFileName());
				args.put(KEY_CHANNEL_ID, channel.getChannel().getId());
				args.put(KEY_CHANNEL_TITLE, channel.getChannel().getTitle());
				args.put(KEY_CHANNEL_VISIBLE, channel.getChannel().isVisible() ? 1 : 0);
				args.put(KEY_CHANNEL_FAVOURITE_NUMBER, channel.getChannel().getFavouriteNumber());
                args.put(KEY_CHANNEL_PRIORITY, channel.getChannel().getPriority());
				if (channel.getChannel().getCountryCode() != null) {
					args.put(KEY_CHANNEL_COUNTRY, channel.getChannel().getCountryCode());
				}
				if (channel.getChannel().getLanguage() != null) {
					args.put(KEY_CHANNEL_LANGUAGE, channel.getChannel().getLanguage());
				}

				db.update(DATABASE_TABLE_CHANNELS, args, KEY_ROWID + "=" + Integer.toString(channel.getRowID()), null);
			} catch (SQLException e) {
				Log.e("Tiviko", "Chyba pri updatovani kanalu", e);
				db.endTransaction();
				return false;
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		return true;
	}

	/**
	 * Selects programmes on the given channels whose start lies within [dateFrom, dateTo],
	 * optionally limited to the genre ids. When runningOnly is set and dateFrom is today or
	 * yesterday by Tools, rows that already stopped are left out. The caller closes the cursor.
	 */
	public Cursor getProgrammeCursor(List<Channel> channels, Date dateFrom, Date dateTo, boolean runningOnly, ArrayList<Integer> selectedGenres) {
		try {
			String runningEntries = "";
			if (runningOnly && Tools.isDateOnTodayOrYesterday(dateFrom)) {
				runningEntries = " AND " + KEY_PROGRAMMES_STOP + ">=" + Calendar.getInstance().getTimeInMillis();
			}
			StringBuilder params = new StringBuilder();
			String[] channelIds = new String[channels.size()];
			params.append("(");
			for (int i = 0; i < channels.size(); i++) {
				params.append(KEY_PROGRAMMES_CHANNEL + "=? ");
				channelIds[i] = String.valueOf(channels.get(i).getId());
				if (i != channels.size() - 1)
					params.append("OR ");
			}
			params.append(") ");

			if (selectedGenres != null && selectedGenres.size() > 0) {
				if (params.length() > 0)
					params.append(" AND ");

				// Genre ids are joined straight into the SQL as a comma list, for example [3, 7]
				// becomes "genre IN ( 3,7 )".
				params.append("(" + KEY_PROGRAMMES_GENRE + " IN ( " + TextUtils.join(",", selectedGenres) + " )) ");
			}

			Cursor cursor = db.query(DATABASE_TABLE_PROGRAMMES, new String[] { KEY_ROWID, KEY_PROGRAMMES_DESCRIPTIONSHORT, KEY_PROGRAMMES_O2RECORDPLANNED, KEY_PROGRAMMES_CHANNEL, KEY_PROGRAMMES_DESCRIPTION,
					KEY_PROGRAMMES_START, KEY_PROGRAMMES_GENRE, KEY_PROGRAMMES_STOP, KEY_PROGRAMMES_TITLE, KEY_PROGRAMMES_XMLDETAIL, KEY_PROGRAMMES_NOTIFICATION }, params + "AND " + KEY_PROGRAMMES_START + ">="
					+ dateFrom.getTime() + " AND " + KEY_PROGRAMMES_START + "<=" + dateTo.getTime() + runningEntries, channelIds, null, null, KEY_PROGRAMMES_START);

			if (cursor != null) {
				return cursor;
			}
			return null;
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database", e);
			return null;
		}
	}

	/**
	 * queryArgs has one slot per channel plus a last slot for the title pattern, matching the
	 * order of the placeholders: the channel ? marks first, then the LIKE ?.
	 */
	public Cursor getProgrammeCursorSearch(List<Channel> channels, Date dateFrom, String searchTerm, ArrayList<Integer> selectedGenres) {
		try {
			StringBuilder builder = new StringBuilder();
			String[] queryArgs = new String[channels.size() + 1];
			builder.append("(");
			for (int i = 0; i < channels.size(); i++) {
				builder.append(KEY_PROGRAMMES_CHANNEL + "=? ");
				queryArgs[i] = String.valueOf(channels.get(i).getId());
				if (i != channels.size() - 1)
					builder.append("OR ");
			}
			builder.append(") ");

			if (selectedGenres != null && selectedGenres.size() > 0) {
				if (builder.length() > 0)
					builder.append(" AND ");

				builder.append("(" + KEY_PROGRAMMES_GENRE + " IN (" + TextUtils.join(",", selectedGenres) + ")) ");
			}

			// Accents are removed the same way as for normalized_title, and wrapping in % makes it
			// a substring match. There is no upper date bound, so all later programmes match.
			String filter = Tools.removeAccents(searchTerm);
			queryArgs[channels.size()] = "%" + filter + "%";

			Cursor cursor = db.query(DATABASE_TABLE_PROGRAMMES, new String[] { KEY_ROWID, KEY_PROGRAMMES_DESCRIPTIONSHORT, KEY_PROGRAMMES_O2RECORDPLANNED, KEY_PROGRAMMES_CHANNEL, KEY_PROGRAMMES_DESCRIPTION,
					KEY_PROGRAMMES_START, KEY_PROGRAMMES_GENRE, KEY_PROGRAMMES_STOP, KEY_PROGRAMMES_TITLE, KEY_PROGRAMMES_XMLDETAIL, KEY_PROGRAMMES_NOTIFICATION }, builder + "AND " + KEY_PROGRAMMES_START + ">="
					+ dateFrom.getTime() + " AND " + KEY_PROGRAMMES_NORMALIZED_TITLE + " LIKE ? COLLATE LOCALIZED", queryArgs, null, null, KEY_PROGRAMMES_START);

			if (cursor != null) {
				return cursor;
			}
			return null;
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database", e);
			return null;
		}
	}

	/**
	 * Returns the ids of visible favourites in favourite order as an array; empty when there are
	 * none and null on an SQL error.
	 */
	public String[] getLegacyFavouriteChannels() {
		ArrayList<String> channels = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = getLegacyFavouriteChannelsCursor();

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						channels.add(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_ID)));
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
			} else {
				if (cursor != null)
					cursor.close();
				return null;

			}
		} catch (SQLException e) {
			Log.e("Error", "Chyba pri zistovani legacyfavouriteChannels", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return channels.toArray(new String[channels.size()]);
	}

	/**
	 * Runs one query per id, keeps the given order and skips ids with no channel.
	 */
	public ArrayList<Channel> getChannels(String[] ids) {
		ArrayList<Channel> result = new ArrayList<Channel>();

		for (String id : ids) {
			Channel tmpChannel = getChannel(id);
			if (tmpChannel != null)
				result.add(tmpChannel);
		}
		return result;
	}

	/**
	 * o2id is UNIQUE, so at most one row matches; returns null when none does or on an SQL error.
	 */
	public Channel getChannelByO2ID(String channel_o2id) {
		try {
			Cursor cursor = db.query(DATABASE_TABLE_CHANNELS, new String[] { KEY_ROWID, KEY_CHANNEL_TITLE, KEY_CHANNEL_ICONPATH, KEY_CHANNEL_ID, KEY_CHANNEL_O2ID, KEY_CHANNEL_FAVOURITE_NUMBER,
					KEY_CHANNEL_VISIBLE, KEY_CHANNEL_COUNTRY, KEY_CHANNEL_PRIORITY }, KEY_CHANNEL_O2ID + "=?", new String[] { String.valueOf(channel_o2id) }, null, null, KEY_CHANNEL_TITLE);

			if (cursor != null && cursor.moveToFirst()) {
				Channel tmpChannel = makeChannel(cursor);
				cursor.close();
				return tmpChannel;
			} else {
				if (cursor != null)
					cursor.close();
				return null;
			}
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database", e);
			return null;
		}
	}

	/**
	 * Matches on title, limited to o2ids ending in "o2" after at least one other character, since
	 * "_" in LIKE matches any single character.
	 */
	public Channel getChannelByO2Name(String channel_name) {
		try {
			Cursor cursor = db.query(DATABASE_TABLE_CHANNELS, new String[] { KEY_ROWID, KEY_CHANNEL_TITLE, KEY_CHANNEL_ICONPATH, KEY_CHANNEL_ID, KEY_CHANNEL_O2ID, KEY_CHANNEL_FAVOURITE_NUMBER,
					KEY_CHANNEL_VISIBLE, KEY_CHANNEL_COUNTRY, KEY_CHANNEL_PRIORITY }, KEY_CHANNEL_TITLE + "=?" + " AND (" + KEY_CHANNEL_O2ID + " LIKE '%_o2'" + ")", new String[] { String.valueOf(channel_name) }, null, null,
					KEY_CHANNEL_TITLE);

			if (cursor != null && cursor.moveToFirst()) {
				Channel tmpChannel = makeChannel(cursor);
				cursor.close();
				return tmpChannel;
			} else {
				if (cursor != null)
					cursor.close();
				return null;
			}
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database", e);
			return null;
		}
	}

	/**
	 * Returns a boxed Boolean; it is true when getChannel finds a row.
	 */
	public Boolean channelExists(String channelId) {
		return getChannel(channelId) != null;
	}

	/**
	 * The finally block closes the cursor even after the early return with the built channel; null
	 * is returned when the id is absent or on an SQL error.
	 */
	public Channel getChannel(String channelId) {
		Channel result = null;
		Cursor cursor = null;
		try {
            cursor = db.query(DATABASE_TABLE_CHANNELS, CHANNEL_CURSOR_COLUMNS, KEY_CHANNEL_ID + "=?", new String[] { String.valueOf(channelId) }, null, null, KEY_CHANNEL_TITLE);

            if (cursor != null && cursor.moveToFirst()) {
				return makeChannel(cursor);
			} else {
				return result;
			}
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database", e);
			return result;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Reads the channel columns by name, so the cursor must include each one; isDefault and
	 * language are not read.
	 */
	private Channel makeChannel(Cursor cursor) {
		Channel result = new Channel();
		result.setIconFileName(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_ICONPATH)));
		result.setId(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_ID)));
		result.setO2Id(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_O2ID)));
		result.setFavouriteNumber(cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL_FAVOURITE_NUMBER)));
        result.setPriority(cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL_PRIORITY)));
        result.setTitle(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_TITLE)));
		result.setCountryCode(cursor.getString(cursor.getColumnIndex(KEY_CHANNEL_COUNTRY)));
		if (cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL_VISIBLE)) == 0) {
			result.setVisible(false);
		} else {
			result.setVisible(true);
		}
		return result;
	}

	/**
	 * The String first argument picks the name-filter overloads; a boolean first argument selects
	 * the visibility overloads below.
	 */
	public Cursor getChannelsCursor(String nameStartsWith, List<String> regions) {
		return getChannelsCursor(nameStartsWith, regions, false);
	}

	/**
	 * A title matches when it starts with the text or has a later word starting with it. Example:
	 * "Sport" matches "Sport 1" and "Euro Sport" but not "Eurosport". The two name patterns come
	 * first in queryArgs, then the region ids; filterFavourites keeps only channels whose
	 * favourite is exactly 0.
	 */
	public Cursor getChannelsCursor(String nameStartsWith, List<String> regions, boolean filterFavourites) {
		StringBuffer params = null;
		ArrayList<String> queryArgs = new ArrayList<String>();
		queryArgs.add(nameStartsWith + "%");
		queryArgs.add("% " + nameStartsWith + "%");

		if (regions != null && regions.size() > 0) {
			params = new StringBuffer();
			if (filterFavourites) {
				params.append(" AND " + KEY_CHANNEL_FAVOURITE_NUMBER + " = 0");
			}
			params.append(" AND " + KEY_CHANNEL_COUNTRY + " IN (");
			for (int i = 0; i < regions.size(); i++) {
				if (i != 0)
					params.append(",");
				params.append("?");
				queryArgs.add(String.valueOf(regions.get(i)));

			}
			params.append(")");
		} else if (filterFavourites) {
			params = new StringBuffer(" AND " + KEY_CHANNEL_FAVOURITE_NUMBER + " = 0");
		}
		try {
			// the typed name is passed as bound arguments
			Cursor cursor = db.query(DATABASE_TABLE_CHANNELS, CHANNEL_CURSOR_COLUMNS, "(" + KEY_CHANNEL_TITLE + " LIKE ? OR " + KEY_CHANNEL_TITLE + " LIKE ?)"
					+ (params != null ? params : ""), queryArgs.toArray(new String[queryArgs.size()]), null, null, KEY_CHANNEL_TITLE + " COLLATE LOCALIZED");

			if (cursor != null) {
				return cursor;
			}
			return null;
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database", e);
			return null;
		}
	}

	/**
	 * Returns only the ids, in list order, ready to pass as a region filter to the channel
	 * cursors.
	 */
	public List<String> convertRegions(ArrayList<RegionInfo> regions) {
		ArrayList<String> list = new ArrayList<String>();
		for (RegionInfo current : regions) {
			list.add(current.Id);
		}

		return list;
	}

	/**
	 * Returns only the channel ids, in list order.
	 */
	public List<String> convertChannels(ArrayList<Channel> channels) {
		ArrayList<String> list = new ArrayList<String>();
		for (Channel current : channels) {
			list.add(current.getId());
		}

		return list;
	}

	/**
	 * Defaults filterFavourites to false, keeping favourites in the result.
	 */
	public Cursor getChannelsCursor(boolean visibleOnly, List<String> regions) {
		return getChannelsCursor(visibleOnly, regions, false);
	}

	/**
	 * Copies the database file byte for byte to a file named MYDB in external storage in 1024-byte
	 * chunks and returns its path; an IOException propagates to the caller.
	 */
	public static String backupDatabase() throws IOException {
		// Open your local db as the input stream
		String inFileName = "/data/data/com.cylevel.tvprogram/databases/TVProgram";
		File dbFile = new File(inFileName);
		FileInputStream fis = new FileInputStream(dbFile);

		String outFileName = Environment.getExternalStorageDirectory() + "/MYDB";

		// Open the backup file as the output stream
		OutputStream output = new FileOutputStream(outFileName);

		// transfer bytes from the input file to the output file
		byte[] buffer = new byte[1024];
		int length;
		while ((length = fis.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		// Close the streams
		output.flush();
		output.close();
		fis.close();
		return outFileName;
	}

	/**
	 * The favourite column has INTEGER affinity, so SQLite turns the text '0' into a number and
	 * the test works as favourite > 0; visible='1' is compared the same way.
	 */
	public Cursor getLegacyFavouriteChannelsCursor() {
		try {
			Cursor cursor = db.query(DATABASE_TABLE_CHANNELS, new String[] { KEY_ROWID, KEY_CHANNEL_ID }, KEY_CHANNEL_FAVOURITE_NUMBER + ">'0' " + " AND " + KEY_CHANNEL_VISIBLE + "='1' ", null, null,
					null, KEY_CHANNEL_FAVOURITE_NUMBER + " ASC"
			);
			if (cursor != null) {
				return cursor;
			}
			return null;
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database", e);
			return null;
		}
	}

	/**
	 * Defaults the sort to SORT_CHANNEL_NAME.
	 */
	public Cursor getChannelsCursor(boolean visibleOnly, List<String> regions, boolean filterFavourites) {
		return getChannelsCursor(visibleOnly, regions, filterFavourites, SORT_CHANNEL_NAME);
	}

	/**
	 * Each optional part is joined with AND, and with no parts the filter is empty and every
	 * channel is returned. Example: visibleOnly, regions [a, b] and filterFavourites give
	 * "favourite<='0'  AND country IN (?,?)  AND visible='1' " with a and b bound in order.
	 */
	public Cursor getChannelsCursor(boolean visibleOnly, List<String> regions, boolean filterFavourites, int sort) {
		StringBuffer params = new StringBuffer();
		String[] regionArgs = null;

		if (filterFavourites) {
			params.append(KEY_CHANNEL_FAVOURITE_NUMBER + "<='0' ");
		}

		if (regions != null && regions.size() > 0) {
			if (params.length() > 0) {
				params.append(" AND ");
			}
			params.append(KEY_CHANNEL_COUNTRY + " IN (");
			regionArgs = new String[regions.size()];
			for (int i = 0; i < regions.size(); i++) {
				if (i != 0)
					params.append(",");
				params.append("?");
				regionArgs[i] = String.valueOf(regions.get(i));

			}
			params.append(") ");
		}

		if (visibleOnly) {
			if (params.length() > 0) {
				params.append(" AND ");
			}
			params.append(KEY_CHANNEL_VISIBLE + "='1' ");
		}

        String order;
        // Priority sorts highest first; region sorts by country and then localized title; any
        // unknown value sorts by title.
        switch (sort) {
            case SORT_CHANNEL_PRIORITY:
                order = KEY_CHANNEL_PRIORITY + " DESC";
                break;
            case SORT_CHANNEL_REGION:
                order = KEY_CHANNEL_COUNTRY + " ASC, " + KEY_CHANNEL_TITLE + " COLLATE LOCALIZED";
                break;
            case SORT_CHANNEL_NAME:
            default:
                order = KEY_CHANNEL_TITLE + " COLLATE LOCALIZED";
                break;
        }
        try {
			Cursor cursor = db.query(DATABASE_TABLE_CHANNELS, new String[] { KEY_ROWID, KEY_CHANNEL_O2ID, KEY_CHANNEL_TITLE, KEY_CHANNEL_ICONPATH, KEY_CHANNEL_ID, KEY_CHANNEL_DEFAULT, KEY_CHANNEL_FAVOURITE_NUMBER,
					KEY_CHANNEL_VISIBLE, KEY_CHANNEL_COUNTRY, KEY_CHANNEL_LANGUAGE, KEY_CHANNEL_PRIORITY }, params.toString(), regionArgs, null, null, order
			);
			if (cursor != null) {
				return cursor;
			}
			return null;
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database", e);
			return null;
		}
	}

	/**
	 * true returns only selected regions, false all regions, ordered by code either way.
	 */
	public Cursor getRegionsCursor(boolean selected) {
		StringBuffer params = new StringBuffer();
		if (selected) {
			params.append(KEY_REGION_SELECTED + "='1' ");
		}
		try {
			Cursor cursor = db.query(DATABASE_TABLE_REGIONS, new String[] { KEY_ROWID, KEY_REGION_CODE, KEY_REGION_NAME, KEY_REGION_ID, KEY_REGION_SELECTED }, params.toString(), null, null, null,
					KEY_REGION_CODE
			);
			if (cursor != null) {
				return cursor;
			}
			return null;
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving list of station names from database", e);
			return null;
		}
	}

	/**
	 * Rows come back in row-id order; the caller closes the cursor.
	 */
	public Cursor getWatchlistCursor() {
		try {
			Cursor cursor = db.query(DATABASE_TABLE_WATCHLIST, new String[] { KEY_ROWID, KEY_WATCHLIST_CHANNEL_ID, KEY_WATCHLIST_NAME, KEY_WATCHLIST_START }, null, null, null, null,
					KEY_ROWID
			);
			if (cursor != null) {
				return cursor;
			}
			return null;
		} catch (SQLException e) {
			Log.e("Tiviko", "DB error when retrieving watchlist from database", e);
			return null;
		}
	}

	/**
	 * Counts by loading the row ids into a cursor; returns 0 on a null cursor or on an SQL error.
	 */
	public int getChannelsCount() {
		Cursor c = null;
		try {
			c = db.query(DATABASE_TABLE_CHANNELS, new String[] { KEY_ROWID }, null, null, null, null, KEY_ROWID + " DESC");
			if (c == null) {
				return 0;
			} else {
				return c.getCount();
			}
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri zistovani Count channels", e);
			return 0;
		} finally {
			if (c != null)
				c.close();
		}

	}

	/**
	 * Counts channels whose country column equals the given region id.
	 */
	public int getChannelsCountForRegion(String region) {
		Cursor c = null;
		try {
			c = db.query(DATABASE_TABLE_CHANNELS, new String[] { KEY_ROWID }, KEY_CHANNEL_COUNTRY + "=?", new String[] { String.valueOf(region) }, null, null, KEY_ROWID + " DESC");
			if (c == null) {
				return 0;
			} else {
				return c.getCount();
			}
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri zistovani Count channels", e);
			return 0;
		} finally {
			if (c != null)
				c.close();
		}

	}

	/**
	 * tempchannels is not created by onCreate; when it is absent the query throws SQLiteException,
	 * a subclass of SQLException, and 0 is returned.
	 */
	public int getTempChannelsCount() {
		Cursor c = null;
		try {
			c = db.query(DATABASE_TABLE_TEMPCHANNELS, new String[] { KEY_ROWID }, null, null, null, null, KEY_ROWID + " DESC");
			if (c == null) {
				return 0;
			} else {
				return c.getCount();
			}
		} catch (SQLException e) {
			Log.e("Tiviko", "Chyba pri zistovani Count channels", e);
			return 0;
		} finally {
			if (c != null)
				c.close();
		}

	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Creates the schema on first open and migrates it when DATABASE_VERSION rises; it creates the
	 * four main tables but not tempchannels.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_REGIONS);
			db.execSQL(DATABASE_CREATE_CHANNELS);
			db.execSQL(DATABASE_CREATE_PROGRAMMES);
			db.execSQL(DATABASE_CREATE_WATCHLIST);
            try {
                // Sets the locale on the new database as well, so COLLATE LOCALIZED uses Czech
                // rules, with the device locale when that call throws.
                db.setLocale(new Locale("cs", "CZ"));
            } catch (Exception e){
                db.setLocale(Locale.getDefault());
            }
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			if (oldVersion == 17 && newVersion == 18) {
				db.execSQL("ALTER TABLE " + DATABASE_TABLE_CHANNELS + " ADD COLUMN " + KEY_CHANNEL_PRIORITY + " INTEGER DEFAULT 0");
			} else {
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WATCHLIST);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_REGIONS);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CHANNELS);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PROGRAMMES);
				onCreate(db);
			}
		}
	}

	/**
	 * Holds the channel id and start time of an o2-flagged programme so the refresh methods can
	 * reapply the flag after replacing rows.
	 */
	private final class O2Notification {
		public O2Notification(String channelId, Date startDate) {
			this.channelId = channelId;
			this.startDate = startDate;
		}


		private final String channelId;
		private final Date startDate;

	}
}
