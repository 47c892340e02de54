/*
 * Runs the automatic weekly batch update of the programme guide. prepareAlarm books a repeating
 * alarm whose pending intent targets this receiver, and onReceive then downloads programmes for
 * the favourite channels, reporting start, progress and finish to the current activity through
 * local broadcasts. The alarm manager, pending intent and preferences are filled by initialize, so
 * prepareAlarm needs an instance built with the context constructor, while a system-created
 * instance gets them only when onReceive calls initialize. CancelAlarm builds an equal pending
 * intent so the alarm manager can match and remove the booked alarm.
 */
package com.cylevel.tvprogram;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cylevel.tvprogram.activities.BaseActivity;
import com.cylevel.tvprogram.listeners.DownloadErrorListener;
import com.cylevel.tvprogram.listeners.DownloadFinishedListener;
import com.cylevel.tvprogram.listeners.DownloadProgressListener;
import com.cylevel.tvprogram.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class DataUpdateNotifications extends BroadcastReceiver {

    private SharedPreferences app_preferences;
    private AlarmManager alarmManager;
    private Context context;
    private PendingIntent pendingIntent;
    private Intent intent;
    private Database db;

    //Default constructor is required for internal use. Do not delete this one.
    public DataUpdateNotifications() {
    }

    /**
     * Use this constructor before calling prepareAlarm, since that method relies on alarmManager
     * and pendingIntent set here.
     */
    public DataUpdateNotifications(Context _context){
        this.context=_context;
        initialize(_context);
    }

    //Method to initialize AlramManager and PendingIntent variables.
    private void initialize(Context _ctx){
        // Each field is only created when still null, so calling initialize again on the same
        // instance changes nothing.
        if (intent == null)
            intent = new Intent(_ctx, DataUpdateNotifications.class);
        int flags;
        // From Android 12 a PendingIntent must state its mutability, and FLAG_IMMUTABLE does that;
        // older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags = PendingIntent.FLAG_IMMUTABLE;
        else
            flags = 0;
        if (pendingIntent == null)
            pendingIntent = PendingIntent.getBroadcast(_ctx, 0, intent, flags);
        if (alarmManager == null)
            alarmManager = (AlarmManager) _ctx.getSystemService(Context.ALARM_SERVICE);
        if (app_preferences == null)
            app_preferences = PreferenceManager.getDefaultSharedPreferences(_ctx);
    }

    //Method to create repetitive alarm. This alarm controls automatic batch update of programing guide.
    public void prepareAlarm() {
        GlobalPreferences globalPreferences = new GlobalPreferences(App.getAppContext());
        if (globalPreferences.getScheduledUpdatesEnabled()) {
            Calendar calendar = Calendar.getInstance();

            // Expects one of Calendar's day constants, 1 (Sunday) to 7 (Saturday), for the loop
            // below to reach it.
            int preferred_day = globalPreferences.getScheduledUpdatesDayOfTheWeek();
            int current_day = calendar.get(Calendar.DAY_OF_WEEK);

            // Steps forward a day at a time until the weekday matches, so at most six steps: today
            // Tuesday (3) and preferred Friday (6) takes three.
            while(current_day != preferred_day) {
                calendar.add(Calendar.DAY_OF_WEEK, 1);
                current_day = calendar.get(Calendar.DAY_OF_WEEK);
            }

            calendar.set(Calendar.HOUR_OF_DAY, globalPreferences.getScheduledUpdatesHourOfTheDay());
            Random r = new Random();
            // Only the hour and minute are set, so the first trigger lands at minute 0 to 4 of the
            // chosen hour, with seconds kept from now.
            calendar.set(Calendar.MINUTE, r.nextInt(5));

            // If the chosen slot already passed today, for example preferred hour 3 while it is
            // now 10 on that weekday, the first run moves a week ahead.
            if (Calendar.getInstance().after(calendar))
                calendar.add(Calendar.DAY_OF_WEEK, 7);

            int alarmType;
            //Wake the device only when the user allowed it.
            if (!globalPreferences.getScheduledUpdatesWakeAllow())
                alarmType = AlarmManager.RTC;
            else
                alarmType = AlarmManager.RTC_WAKEUP;

            // Inexact repeating lets the system shift delivery; the interval is seven days.
            alarmManager.setInexactRepeating(alarmType, calendar.getTime().getTime(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        }
    }

    /**
     * Static so an alarm can be cancelled without a constructed instance or the fields initialize
     * fills.
     */
    public static void CancelAlarm(Context _ctx){
        AlarmManager am = (AlarmManager) _ctx.getSystemService(Context.ALARM_SERVICE);
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags = PendingIntent.FLAG_IMMUTABLE;
        else
            flags = 0;
        PendingIntent pI = PendingIntent.getBroadcast(_ctx, 0, new Intent(_ctx, DataUpdateNotifications.class), flags);
        am.cancel(pI);
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        initialize(context);

        // When offline nothing happens, and the next weekly alarm tries again.
        if(Util.IsOnline(context)) {
            GlobalPreferences globalPreferences = new GlobalPreferences(App.getAppContext());
            //If updates are restricted to wifi and no wifi is active, then skip this step and do nothing.
            if (!globalPreferences.getScheduledUpdatesWifiOnly() || Util.HasActiveWifi(context)) {
                ProgramDownloader programDownloader = new ProgramDownloader(Database.getInstance());
                //Applying downloader listeners.
                programDownloader.setErrorListener(new DownloadErrorListener() {
                    @Override
                    public void onError() {
                        // Error and finish both set the restart flag and send the same finished
                        // broadcast; only finish records the sync time.
                        App.ScheduleAppRestart = true;
                        Intent broadcastIntent = new Intent(BaseActivity.BackgroundDataUpdateFinished);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        //Restart application when MainActivity will get back into focus.
                    }
                });
                programDownloader.setProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(int current, int total) {
                        //When downloading new data to database, inform current activity to show progress dialog.
                        Intent broadcastIntent = new Intent(BaseActivity.BackgroundDataUpdateProgress);

                        // Integer percent, so current 3 of total 8 gives 300 / 8 = 37.
                        int percentage = (current * 100 / total);
                        broadcastIntent.putExtra(BaseActivity.BackgroundDataUpdateProgressValue, percentage);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                    }
                });
                programDownloader.setFinishedListener(new DownloadFinishedListener() {
                    @Override
                    public void onFinished(boolean failed) { //Inform current activity to stop showing progress dialog.
                        App.ScheduleAppRestart = true;
                        //Change global value holding date and time of last batch sync.
                        new GlobalPreferences(App.getAppContext()).setLastBatchSync(new Date().getTime());
                        Intent broadcastIntent = new Intent(BaseActivity.BackgroundDataUpdateFinished);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        //Restart application when MainActivity will get back into focus.
                    }
                });
                //Inform current Activity, that synchronization has started.
                Intent broadcastIntent = new Intent(BaseActivity.BackgroundDataUpdateStarted);
                // Sent before the fetch starts, so the activity hears of the start before any
                // progress.
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

                programDownloader.FetchTVProgram(Database.getInstance().getFavouriteChannels());
            }
        }
    }
}
