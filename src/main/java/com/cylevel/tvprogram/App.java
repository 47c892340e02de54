/*
 * Holds process-wide state that onCreate sets up, and gives the screens shared helpers: analytics
 * hits are written to the log, feature unlocks come from a purchase or a subscription end time,
 * and watch-list items become programme notification flags in the database. Backend calls POST a
 * URL-encoded form through GetXmlResponse, and the Deserialize, fill and read methods turn the XML
 * body into a result object by reflection. CheckDeviceRegistration has to succeed before the
 * channel and favourites syncs, because those requests send the device id that Deserialize stores.
 * The static helpers read the context saved in onCreate, so the Application must be created first.
 */
package com.cylevel.tvprogram;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.cylevel.tvprogram.billing.PurchaseRepository;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.network.ChannelInfo;
import com.cylevel.tvprogram.network.ChannelSyncResult;
import com.cylevel.tvprogram.network.DeviceInitResult;
import com.cylevel.tvprogram.network.FavouritesSyncResult;
import com.cylevel.tvprogram.network.GetRatingResult;
import com.cylevel.tvprogram.network.GuideResult;
import com.cylevel.tvprogram.network.LoginResult;
import com.cylevel.tvprogram.network.NetworkResult;
import com.cylevel.tvprogram.network.RegionInfo;
import com.cylevel.tvprogram.network.RegistrationResult;
import com.cylevel.tvprogram.network.SearchAutocompleteResult;
import com.cylevel.tvprogram.network.SearchResult;
import com.cylevel.tvprogram.network.SeriesDetailResult;
import com.cylevel.tvprogram.network.SeriesResult;
import com.cylevel.tvprogram.network.ShowInfo;
import com.cylevel.tvprogram.tvdatahandling.Genre;
import com.cylevel.tvprogram.util.IOUtils;
import com.cylevel.tvprogram.widget.WidgetProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.huawei.hms.ads.consent.bean.AdProvider;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The application: global state, analytics log, purchase state, and the backend's XML protocol.
 */
public class App extends Application {
    private static final String TAG = "tiviko";
    /**
     * Set in onCreate. SyncFavourites reads IsLoggedIn through it, so it is null until the
     * Application has been created.
     */
    public static App Instance;
    /**
     * The application context saved in onCreate; the static backend, consent and preference
     * helpers build on it.
     */
    private static Context context;

    public static final String NOTIFICATIONCHANNEL_ID = "tvprogram_programmes";
    public static final String TRACKING_DIMENSION_CHANNEL = "channel";
    public static final String TRACKING_DIMENSION_GENRE = "genre";
    public static final String TRACKING_DIMENSION_PROGRAMNAME = "programme";
    public static final String TRACKING_DIMENSION_SERIESNAME = "series";
    private static final String PREF_HMS_PERSONALIZED = "hms_personalized";

    public static int CurrentTheme = 0;
    public static long LastWidgetProgrammeCheck = 0;
    /**
     * The screens' base class reads and clears this on resume and when the background download
     * finishes; true makes it restart the home screen.
     */
    public static boolean ScheduleAppRestart = false;

    /**
     * Loaded from preferences at start; SyncFavourites sends nothing while it is false.
     */
    public boolean IsLoggedIn;
    /**
     * Both flags come from isInstalled in onCreate, one for the Google services package and one
     * for the Huawei ID package.
     */
    public boolean GMSAvailable;
    public boolean HMSAvailable;
    public List<AdProvider> hmsAdProviders;

    @Override
    public void onCreate() {
        super.onCreate();
        // Instance and context are set first because Database, Genre, GlobalPreferences and the
        // static helpers below all depend on the saved context.
        Instance = this;
        context = getApplicationContext();
        Database.setContext(context);
        Genre.initGenres(context);
        GlobalPreferences prefs = new GlobalPreferences(context);
        CurrentTheme = prefs.getTheme();
        IsLoggedIn = prefs.getLoggedIn();
        GMSAvailable = isInstalled("com.google.android.gms");
        HMSAvailable = isInstalled("com.huawei.hwid");
        // Notification channels exist only from API 26. Creating one again with the same id only
        // refreshes its name and description, so each start still leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATIONCHANNEL_ID,
                    getString(R.string.notificationChannel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.notificationChannel_description));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Asks the package manager for the package's info; NameNotFoundException means it is not
     * installed. Flag 0 requests no extra details.
     */
    private boolean isInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static App GetInstance() {
        return Instance;
    }

    public static Context getAppContext() {
        return context;
    }

    // Analytics: no analytics service is reachable, so each hit is logged.
    public void StartTracking(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }

    public void StartTrackingWithData(String screenName, Bundle data) {
        Log.i(TAG, "screen: " + screenName + " " + data);
    }

    public void TrackEvent(String category, String action, String label, Long value) {
        Log.i(TAG, "event: " + category + "/" + action + "/" + label + "/" + value);
    }

    /**
     * Maps the numeric genre to a fixed analytics label: 3 gives "movie", null gives "unknown",
     * and 6 or any other number without a case gives "other".
     */
    public static String TranslateGenreToTrackingKey(Integer genre) {
        if (genre == null)
            return "unknown";
        switch (genre) {
            case 1: return "entertainment";
            case 2: return "sport";
            case 3: return "movie";
            case 4: return "series";
            case 5: return "documentary";
            case 7: return "music";
            case 8: return "kids";
            case 9: return "news";
            default: return "other";
        }
    }

    /**
     * Features are open when the INV1 purchase is recorded or the subscription end time lies in
     * the future.
     */
    public boolean HasUnlockedFeatures() {
        return PurchaseRepository.checkItem(PurchaseRepository.INV1, context) || HasTivikoSubscriptionActive();
    }

    public boolean HasTivikoSubscriptionActive() {
        // The stored value is an end time in epoch milliseconds; no value means no subscription.
        Long till = new GlobalPreferences(context).getSubscriptionActiveTill();
        return till != null && till > System.currentTimeMillis();
    }

    public static void StoreAdmobConsent(ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
    }

    public List<AdProvider> GetHmsAdProviders() {
        return hmsAdProviders;
    }

    public void StoreHmsPersonalizedStatus(int status) {
        // Stored under hms_personalized in the default shared preferences; apply writes
        // asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_HMS_PERSONALIZED, status).apply();
    }

    /** Marks every newly downloaded programme of these channels that a watch-list item covers. */
    public void PlanWatchList(List<Channel> channels) {
        // Each watch-list item is searched in turn. The first notification is prepared only once,
        // after all flags are set, so it sees every new mark.
        for (WatchListItem item : new GlobalPreferences(context).getWatchList().items)
            planItem(item, channels);
        new ProgrammeNotifications(context).prepareFirstNotification();
    }

    public void PlanWatchListForItem(WatchListItem item) {
        // Same as PlanWatchList for one item, but searched over every channel in the database.
        planItem(item, Database.getInstance().getAllChannels());
        new ProgrammeNotifications(context).prepareFirstNotification();
    }

    /**
     * Searches programmes of the given channels from now on by the item's normalized name,
     * narrowed to its genre when it has one. It flags each match that the item covers, that is not
     * flagged yet and that ProgrammeNotifications accepts.
     */
    private void planItem(WatchListItem item, List<Channel> channels) {
        Database db = Database.getInstance();
        ProgrammeNotifications notifications = new ProgrammeNotifications(context);
        // Stays null when the item has no genre; otherwise it is a one-element list.
        ArrayList<Integer> genres = null;
        if (item.Genre != null) {
            genres = new ArrayList<Integer>();
            genres.add(item.Genre);
        }
        Cursor c = db.getProgrammeCursorSearch(channels, new Date(), item.NormalizedName, genres);
        // A null cursor means there is nothing to plan.
        if (c == null)
            return;
        while (c.moveToNext()) {
            TVEntry entry = Database.makeEntry(c);
            // Skipping entries that are already notified avoids writing the same flag again when
            // planning is repeated.
            if (item.covers(entry) && !entry.isNotified() && notifications.canBeNotified(entry))
                db.updateProgrammeNotification(entry, true);
        }
        c.close();
    }

    public void RemoveNotificationsForItem(WatchListItem item) {
        // Clears the notification flag of every flagged programme that the item covers, then
        // prepares the first notification again from the flags that remain.
        Database db = Database.getInstance();
        for (TVEntry entry : db.getNotificationEntries(null))
            if (item.covers(entry))
                db.updateProgrammeNotification(entry, false);
        new ProgrammeNotifications(context).prepareFirstNotification();
    }

    public void MarkFavouritesChanged() {
        // Records now as the favourites change time, which SyncFavourites sends as its timestamp.
        new GlobalPreferences(context).setLastFavouritesChange(System.currentTimeMillis(), true);
    }

    // ---- backend ----

    private static boolean allowingAllCertificates;

    /** Honours XMLProgramRequest.ALLOW_ALL_CERTIFICATES for every HTTPS connection of the process. */
    private static void applyCertificatePolicy() {
        if (!XMLProgramRequest.ALLOW_ALL_CERTIFICATES || allowingAllCertificates)
            return;
        allowingAllCertificates = true;
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        } catch (Exception e) {
            Log.e(TAG, "certificate policy", e);
        }
    }

    /** POSTs the pairs as a form (with the device id when addDeviceId) and returns the body, or null on failure. */
    public static String GetXmlResponse(String url, List<? extends NameValuePair> params, boolean addDeviceId) {
        applyCertificatePolicy();
        try {
            // Builds form text with deviceId first when asked, then each pair as name=value joined
            // by '&'. For example, the pair (language, cs) without a device id gives
            // "language=cs". A null value is sent as an empty one.
            StringBuilder form = new StringBuilder();
            if (addDeviceId)
                form.append("deviceId=").append(URLEncoder.encode(String.valueOf(new GlobalPreferences(context).getTivikoId()), "UTF-8"));
            if (params != null)
                for (NameValuePair pair : params) {
                    if (form.length() > 0)
                        form.append('&');
                    form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
                }
            // Any exception, such as a bad URL or a dropped connection, ends in the catch below
            // and returns null.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 gives null, and Deserialize turns null into a result whose
            // Success is false.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            IOUtils.CopyStream(conn.getInputStream(), body);
            // The whole body is read into memory and decoded as UTF-8.
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "request " + url, e);
            return null;
        }
    }

    /** Registers the device once; false when it is not registered and registration failed. */
    public static synchronized boolean CheckDeviceRegistration() {
        // The method is synchronized, so two threads cannot both find no id and both call init at
        // once.
        applyCertificatePolicy();
        GlobalPreferences prefs = new GlobalPreferences(context);
        // A stored id means the device is registered. Deserialize stores the id whenever a result
        // carries one, and that is how the init answer below saves it.
        if (prefs.getTivikoId() != null)
            return true;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("language", GetLanguageCode()));
        DeviceInitResult result = Deserialize(GetXmlResponse(XMLProgramRequest.BASE_SECURE_URL + "data/device/init", params, false), DeviceInitResult.class);
        // Success alone is not enough; the answer must also carry the new id.
        return result.Success && result.TivikoId != null;
    }

    /**
     * Fetches the channel and region lists into the database and the channel logos into
     * files/channels/; favourite numbers and visibility already chosen here are kept.
     */
    public static ChannelSyncResult SyncChannels() {
        // Without a device id the request cannot carry deviceId, so the sync returns an
        // unsuccessful result at once.
        if (!CheckDeviceRegistration())
            return new ChannelSyncResult(false);
        ChannelSyncResult result = Deserialize(GetXmlResponse(XMLProgramRequest.BASE_SECURE_URL + "data/channels", null, true), ChannelSyncResult.class);
        if (!result.Success)
            return result;
        Database db = Database.getInstance();
        // Favourite number and visibility are copied from the local rows before those rows are
        // deleted, so a re-sync keeps the user's choices. New channels keep what the server sent.
        for (ChannelInfo info : result.Channels) {
            Channel old = db.getChannel(info.Id);
            if (old != null) {
                info.FavouriteNumber = old.getFavouriteNumber();
                info.IsVisible = old.isVisible();
            }
        }
        // The selected regions are saved before the region table is replaced and selected again
        // afterwards; when none was selected, selectRegions is not called.
        ArrayList<String> selected = new ArrayList<String>();
        for (RegionInfo region : db.getAllRegions(true))
            selected.add(region.Id);
        // Delete then insert replaces each table whole, so channels missing from the answer
        // disappear.
        db.DeleteChannels();
        db.InsertChannelInfos(result.Channels);
        db.DeleteRegions();
        db.InsertRegions(result.Regions);
        if (!selected.isEmpty())
            db.selectRegions(selected);
        File dir = new File(context.getFilesDir(), "channels");
        dir.mkdirs();
        // A logo is fetched only when its file is absent, so a changed logo that keeps the same
        // file name is not fetched again.
        for (ChannelInfo info : result.Channels) {
            File icon = new File(dir, info.Icon);
            if (icon.exists())
                continue;
            try {
                // The logo name is URL-encoded into the path. An HTTP error makes getInputStream
                // throw, which lands in the catch.
                HttpURLConnection conn = (HttpURLConnection) new URL(XMLProgramRequest.BASE_SECURE_URL + "channels/" + URLEncoder.encode(info.Icon, "UTF-8")).openConnection();
                OutputStream out = new FileOutputStream(icon);
                IOUtils.CopyStream(conn.getInputStream(), out);
                out.close();
            } catch (Exception e) {
                // Deleting the partial or empty file lets the next sync try again, since an
                // existing file is skipped.
                icon.delete();
                Log.e(TAG, "logo " + info.Icon, e);
            }
        }
        // The sync time is recorded only after a successful channel answer; failed logos do not
        // prevent it.
        new GlobalPreferences(context).setLastChannelSync(System.currentTimeMillis());
        return result;
    }

    /** The home screen's guide, with its promo and sponsored entries. */
    public static GuideResult GetGuide() {
        return Deserialize(GetXmlResponse(XMLProgramRequest.BASE_SECURE_URL + "data/guide", null, true), GuideResult.class);
    }

    /** Sends the signed-in user's favourites and regions; the server's replace them when its change is newer. */
    public static FavouritesSyncResult SyncFavourites() {
        GlobalPreferences prefs = new GlobalPreferences(context);
        // Needs a signed-in user and a registered device; otherwise it returns an unsuccessful
        // result without sending a request.
        if (!Instance.IsLoggedIn || !CheckDeviceRegistration())
            return new FavouritesSyncResult(false);
        Database db = Database.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", prefs.getLoggedUser()));
        // A Facebook login sends its id instead of the password.
        if (prefs.getLoggedFacebookId() != null)
            params.add(new BasicNameValuePair("facebookid", prefs.getLoggedFacebookId()));
        else
            params.add(new BasicNameValuePair("password", prefs.getLoggedPassword()));
        // Regions and favourite channels are sent as comma-separated lists built by the database's
        // convert helpers.
        params.add(new BasicNameValuePair("regionid", TextUtils.join(",", db.convertRegions(db.getAllRegions(true)))));
        params.add(new BasicNameValuePair("channelid", TextUtils.join(",", db.convertChannels(db.getFavouriteChannels()))));
        // The local change time lets the server decide which side is newer, and its verdict comes
        // back as ShouldUpdate.
        params.add(new BasicNameValuePair("timestamp", String.valueOf(prefs.getLastFavouritesChange())));
        FavouritesSyncResult result = Deserialize(GetXmlResponse(XMLProgramRequest.BASE_SECURE_URL + "data/user/syncfavourites", params, true), FavouritesSyncResult.class);
        if (!result.Success)
            return result;
        // Local favourites and regions are replaced, and widgets redrawn, only when the server's
        // data wins.
        if (result.ShouldUpdate) {
            db.makeFavourites(result.FavouriteChannels);
            db.makeRegions(result.SelectedRegions);
            updateWidgets(context);
        }
        // The server's change time is taken on every successful answer, so the next sync compares
        // against it.
        prefs.setLastFavouritesChange(result.ChangeTimestamp, false);
        return result;
    }

    /**
     * Typed entry points over Deserialize for answers fetched elsewhere. Each one gives a result
     * with Success false for null or unreadable XML.
     */
    public static NetworkResult DeserializeNetworkResponse(String xml) {
        return Deserialize(xml, NetworkResult.class);
    }

    public static LoginResult DeserializeLoginResponse(String xml) {
        return Deserialize(xml, LoginResult.class);
    }

    public static RegistrationResult DeserializeRegistrationResponse(String xml) {
        return Deserialize(xml, RegistrationResult.class);
    }

    public static GetRatingResult DeserializeGetRatingResponse(String xml) {
        return Deserialize(xml, GetRatingResult.class);
    }

    public static SeriesResult DeserializeSeriesResponse(String xml) {
        return Deserialize(xml, SeriesResult.class);
    }

    public static SeriesDetailResult DeserializeSeriesDetailResponse(String xml) {
        return Deserialize(xml, SeriesDetailResult.class);
    }

    public static SearchAutocompleteResult DeserializeSearchAutocompleteResponse(String xml) {
        return Deserialize(xml, SearchAutocompleteResult.class);
    }

    /** The channels of the result are joined to the local channels, for logos and favourites. */
    public static SearchResult DeserializeSearchResponse(String xml) {
        SearchResult result = Deserialize(xml, SearchResult.class);
        Database db = Database.getInstance();
        // Lists are never null after Deserialize, so these loops also run on a failed answer. A
        // channel that is not in the local database gives null.
        for (ChannelInfo channel : result.Channels)
            channel.OriginalObject = db.getChannel(channel.Id);
        for (ShowInfo show : result.Shows)
            show.OriginalChannelObject = db.getChannel(show.ChannelId);
        return result;
    }

    /**
     * Reads the backend's XML: a root element holding one child element per field of the result
     * class, named like the field; a list field holds one element per item. List fields are never
     * null, and an unreadable answer is a result whose Success is false.
     */
    static <T extends NetworkResult> T Deserialize(String xml, Class<T> type) {
        T result;
        try {
            // The result class needs a public no-argument constructor for newInstance.
            result = type.newInstance();
            // A null body skips parsing; fill with a null element still sets every list field to
            // an empty list.
            fill(result, xml == null ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (Exception e) {
            Log.e(TAG, "unreadable answer", e);
            try {
                // On any parse or conversion error, a fresh instance is filled from nothing and
                // fields already set are dropped. Callers then get empty lists rather than partial
                // data.
                result = type.newInstance();
                fill(result, null);
            } catch (Exception impossible) {
                throw new RuntimeException(impossible);
            }
        }
        // A missing Success element counts as failure.
        if (result.Success == null)
            result.Success = false;
        // Any answer that carries a TivikoId overwrites the stored device id, not only the init
        // answer.
        if (result.TivikoId != null)
            new GlobalPreferences(context).setTivikoId(result.TivikoId);
        return result;
    }

    private static void fill(Object target, Element element) throws Exception {
        // getFields returns public fields, inherited ones included, so Success and TivikoId of
        // NetworkResult are filled too. Static and final fields are skipped.
        for (Field field : target.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
                continue;
            // A field matches the first direct child element whose tag equals the field name
            // exactly, case included.
            Element child = element == null ? null : child(element, field.getName());
            Class<?> type = field.getType();
            // Only fields declared as ArrayList are read as lists, with the item type taken from
            // the generic argument. For example, ArrayList<ChannelInfo> reads each child element
            // of <Channels> as a ChannelInfo. Non-element nodes such as whitespace text are
            // skipped.
            if (type == ArrayList.class) {
                Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                ArrayList<Object> list = new ArrayList<Object>();
                for (Node n = child == null ? null : child.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element)
                        list.add(read(itemType, (Element) n));
                // The list is set even when its element is missing, which keeps list fields never
                // null.
                field.set(target, list);
            } else if (child != null && type != Channel.class) {
                field.set(target, read(type, child));
            }
        }
    }

    /**
     * Searches direct children only, so a deeper element of the same name is not matched and a
     * later duplicate is ignored.
     */
    private static Element child(Element element, String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name))
                return (Element) n;
        return null;
    }

    private static Object read(Class<?> type, Element element) throws Exception {
        // Surrounding whitespace is trimmed, so <Id> 12 </Id> reads as 12.
        String text = element.getTextContent().trim();
        if (type == String.class) return text;
        // Boolean.parseBoolean gives true only for "true" in any letter case; anything else, "1"
        // included, gives false.
        if (type == Boolean.class || type == boolean.class) return Boolean.parseBoolean(text);
        // Empty or non-numeric text throws NumberFormatException, which makes the whole answer
        // unreadable.
        if (type == Integer.class || type == int.class) return Integer.valueOf(text);
        if (type == Long.class || type == long.class) return Long.valueOf(text);
        if (type == Double.class || type == double.class) return Double.valueOf(text);
        // Any other type is a nested object, filled recursively from this element's children.
        Object value = type.newInstance();
        fill(value, element);
        return value;
    }

    // ---- account ----

    public static boolean IsValidEmail(String email) {
        // Null is rejected before matching, and the pattern must cover the whole string.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean IsPasswordLongEnough(String password) {
        // Needs at least six characters: "abcdef" passes, while "abcde" and null fail.
        return password != null && password.length() >= 6;
    }

    /** A deterministic digest: the server only ever sees and stores this form of the password. */
    public static String EncodePassword(String password) {
        try {
            // Each digest byte becomes two lowercase hex digits, which gives a 64-character
            // string. %02x prints a negative byte as its unsigned value, so -1 prints as ff.
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // SHA-256 and UTF-8 exist on every Java platform, so a failure here is unexpected; a
            // null password also lands here, as a NullPointerException.
            throw new RuntimeException(e);
        }
    }

    public static String GetLanguageCode() {
        // The language part of the default locale, such as "cs"; it is sent when the device
        // registers.
        return Locale.getDefault().getLanguage();
    }

    // ---- UI ----

    public static void updateWidgets(Context ctx) {
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        int[] ids = manager.getAppWidgetIds(new ComponentName(ctx, WidgetProvider.class));
        // With no widgets placed there is nothing to refresh.
        if (ids == null || ids.length == 0)
            return;
        // onUpdate rebuilds each widget's views, and the list data is then marked changed so the
        // widget's list reloads.
        new WidgetProvider().onUpdate(ctx, manager, ids);
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_listview);
    }

    private static void openSearch(Context ctx, String address, String title) {
        try {
            // The title is URL-encoded and appended to the query address, so "Star Wars" becomes
            // "Star+Wars".
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address + URLEncoder.encode(title, "UTF-8")));
            // NEW_TASK lets a context that is not an Activity, such as the application context,
            // start the browser.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            // A missing browser or a bad address is logged instead of thrown.
            Log.e(TAG, "search " + address, e);
        }
    }

    public static void searchCSFD(Context ctx, String title) {
        openSearch(ctx, "https://www.csfd.cz/hledat/?q=", title);
    }

    public static void searchKINOBOX(Context ctx, String title) {
        openSearch(ctx, "https://www.kinobox.cz/hledat?q=", title);
    }

    public static void searchIMDB(Context ctx, String title) {
        openSearch(ctx, "https://www.imdb.com/find?q=", title);
    }

    public void AddCalendar(String title, Date begin, Date end, Context ctx) {
        // Opens the calendar's insert screen prefilled with the title and the times in epoch
        // milliseconds. Without NEW_TASK the context should be an Activity, and if no calendar app
        // can take the intent the exception reaches the caller.
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime())
                .putExtra(CalendarContract.Events.TITLE, title);
        ctx.startActivity(intent);
    }
}
