/*
 * Supplies the rows of a home-screen widget list, one row per favourite channel, each showing the
 * channel icon and the start time and title of the programme running now and of the next one. Rows
 * are read from a programme cursor from ProgramDownloader. When a channel has no programmes, a
 * throttled download starts, and its completion refreshes every widget through
 * WidgetProvider.onUpdate. While building rows it also schedules an alarm broadcast to
 * WidgetProvider for when the shown programme ends, so the list is rebuilt and the times move on.
 */
package com.cylevel.tvprogram.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.ProgramDownloader;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.activities.TVListView;
import com.cylevel.tvprogram.listeners.DownloadFinishedListener;
import com.cylevel.tvprogram.listeners.DownloadProgressListener;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    private ProgramDownloader downloadPrograms = null;

    /**
     * Static, so every factory instance shares one list; Update() replaces it, and getCount and
     * getViewAt index into whatever was loaded last.
     */
    private static ArrayList<Channel> favouriteChannels;
    /**
     * Formats start times as 24-hour hour:minute in the default time zone, e.g. 19:05.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private int appWidgetId;

    public ListProvider(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Loads the favourites before any row is requested, so getCount has a list to read.
        Update();
        downloadPrograms = new ProgramDownloader(Database.getInstance());
        downloadPrograms.setProgressListener(new DownloadProgressListener() {

            boolean alreadyCleared = false;

            @Override
            public void onProgress(int actual, int max) {
            }
        });
        // When a download started from getViewAt completes, whether or not it failed, all widgets
        // of WidgetProvider are rebuilt by calling onUpdate on a fresh instance.
        downloadPrograms.setFinishedListener(new DownloadFinishedListener() {

            @Override
            public void onFinished(boolean failed) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(App.getAppContext());
                ComponentName componentName = new ComponentName(App.getAppContext(),
                        WidgetProvider.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                WidgetProvider wp = new WidgetProvider();
                wp.onUpdate(App.getAppContext(), appWidgetManager, appWidgetIds);
            }
        });
    }

    /**
     * Static so it can run without a factory instance; the constructor and onDataSetChanged both
     * call it.
     */
    public static void Update() {
        favouriteChannels = Database.getInstance().getFavouriteChannels();
    }

    @Override
    public int getCount() {
        // Return the size of the favourite channels.
        return favouriteChannels.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the item id.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Builds an activity PendingIntent opening TVListView with the channel id under idkanalu and
     * intent_current_day set to 0; rows use fill-in intents instead.
     */
    private PendingIntent getChannelPendingIntent(Channel channel, Context context,
                                                  int requestCode, int flags) {
        // An intent used to create a PendingIntent that's bound to the widget.
        Intent launchChannelIntent = new Intent(context, TVListView.class);
        // Fill in the intent with strings.
        launchChannelIntent.putExtra("idkanalu", channel.getId());
        launchChannelIntent.putExtra("intent_current_day", 0);

        return PendingIntent.getActivity(context, requestCode,
                launchChannelIntent, flags);
    }

    /**
     * End time of the last scheduled refresh alarm, shared by all rows of this instance; starting
     * at Long.MAX_VALUE means the first finite end time found always schedules an alarm.
     */
    public long lastSetEndTime = Long.MAX_VALUE;

    @Override
    public RemoteViews getViewAt(int position) {

        // Create a RemoteViews using the layout file.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_row);

        // Get the relevant channel and set it in the layout.
        Channel channel = favouriteChannels.get(position);

        // decodeFile yields null when the file is missing or cannot be decoded, leaving the image
        // view without a bitmap.
        Bitmap icon = BitmapFactory.decodeFile(channel.getIconFile(context));
        rv.setImageViewBitmap(R.id.imageView, icon);

        // Fill-in intent for the pending intent template defined on the provider.
        Intent fillInIntent = new Intent();
        // These extras are merged into the PendingIntent template that WidgetProvider sets on the
        // list, so tapping the row opens TVListView for this channel.
        fillInIntent.putExtra("idkanalu", channel.getId());
        fillInIntent.putExtra("intent_current_day", 0);
        rv.setOnClickFillInIntent(R.id.widget_list_row, fillInIntent);

        final int programmeIdHeading1 = R.id.heading1;
        final int programmeIdContent1 = R.id.content1;
        final int programmeIdHeading2 = R.id.heading2;
        final int programmeIdContent2 = R.id.content2;

        // Cleared first so a channel with no programmes, or with only one, shows empty slots.
        rv.setTextViewText(programmeIdHeading1, "");
        rv.setTextViewText(programmeIdContent1, "");
        rv.setTextViewText(programmeIdHeading2, "");
        rv.setTextViewText(programmeIdContent2, "");

        final ArrayList<Channel> currentChannelToList = new ArrayList<>();
        currentChannelToList.add(channel);
        // Queries programmes for this one channel only, wrapping it in a list because the query
        // takes a list.
        Cursor c = downloadPrograms.getProgrammeCursor(currentChannelToList, 0, null);
        if (c.moveToFirst()) {

            final int titleColumn = c.getColumnIndex("title");
            final int startColumn = c.getColumnIndex("start");
            final int stopColumn = c.getColumnIndex("stop");
            final int notificationFlagColumn = c.getColumnIndex("notifications");

            // find the programme running now
            long beginTime = c.getLong(startColumn);
            long currentCalTimeMillis = Calendar.getInstance().getTimeInMillis();

            // Example: with starts 18:00, 19:00 and 20:00 and the time 19:30, this reads 18:00 and
            // 19:00 and stops on the 20:00 row; the step back below lands on 19:00, which shows
            // first, with 20:00 second. If every programme has started, moveToNext fails past the
            // last row and the step back lands on the last one.
            while (beginTime < currentCalTimeMillis && c.moveToNext()) {
                beginTime = c.getLong(startColumn);
            }

            // Step back to the programme that started last; stay on the first one if there is none before.
            if (!c.moveToPrevious()) {
                c.moveToFirst();
            }

            long setEndTime = Long.MAX_VALUE;
            for (int i = 0; i < 2; i++) {
                // Only the first shown programme whose stop lies after now sets the alarm time;
                // stopColumn is -1 when the cursor has no stop column, and then no end time is
                // taken.
                if (setEndTime == Long.MAX_VALUE && stopColumn > -1 && c.getLong(stopColumn) > currentCalTimeMillis) {
                    setEndTime = c.getLong(stopColumn);
                }

                final String title = c.getString(titleColumn);
                beginTime = c.getLong(startColumn);

                String timeString = timeFormat.format(new Date(beginTime));
                final Boolean notificationEnabled = c.getInt(notificationFlagColumn) < 1;

                if (i == 0) {
                    rv.setTextViewText(programmeIdHeading1, timeString);
                    rv.setTextViewText(programmeIdContent1, title);
                } else {
                    rv.setTextViewText(programmeIdHeading2, timeString);
                    rv.setTextViewText(programmeIdContent2, title);
                }

                // Stops after the last row, leaving the second slot empty.
                if (!c.moveToNext()) {
                    break;
                }
            }

            // Reschedules only when the new end time is earlier than the one already set or that
            // one has already passed; e.g. an alarm set for 20:00 is kept when another row ends at
            // 21:00, but is replaced by one ending at 19:45.
            if (setEndTime < lastSetEndTime || lastSetEndTime < currentCalTimeMillis) {
                // Updating pending intent for alarm manager
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context, WidgetProvider.class);
                alarmIntent.setAction(WidgetProvider.ACTION_WIDGET_TIMED_UPDATE);
                // The widget id lets WidgetProvider.onReceive rebuild just this widget.
                alarmIntent.putExtra(WidgetProvider.ACTION_WIDGET_EXTRA_ID, appWidgetId);
                Log.d("TivikoWidget", "Updating pending intent in ListProvider");
                PendingIntent updateIntent;
                // From Android 12 a PendingIntent must state mutability explicitly; both branches
                // update the extras of an existing intent for this row.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The row position is the request code, and FLAG_UPDATE_CURRENT reuses the
                    // matching PendingIntent with the new extras.
                    updateIntent = PendingIntent.getBroadcast(
                            context,
                            position,
                            alarmIntent,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                } else {
                    updateIntent = PendingIntent.getBroadcast(
                            context,
                            position,
                            alarmIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
                }
                // Setting an alarm with a PendingIntent equal to one already scheduled replaces
                // that alarm; RTC does not wake a sleeping device, so the refresh can arrive later
                // than the end time.
                alarmManager.set(AlarmManager.RTC, setEndTime, updateIntent);
                lastSetEndTime = setEndTime;
            }

            c.close();

        } else {
            c.close();
            final long currentTime = new java.util.Date().getTime();
            // Throttles downloads to one per two hours (7,200,000 ms) across all rows and
            // instances, because App.LastWidgetProgrammeCheck is shared; the download covers every
            // favourite channel, not only this row's.
            if (App.LastWidgetProgrammeCheck + 1000 * 60 * 60 * 2 < currentTime) {   //two hours
                App.LastWidgetProgrammeCheck = currentTime;
                downloadPrograms.retrieveProgrammes(favouriteChannels, 0, false);
            }

        }


        // Return the remote views object.
        return rv;
    }

    @Override
    public void onDataSetChanged() {
        // Reloads the favourites before the rows are rebuilt, so getCount and getViewAt see the
        // current list.
        Update();
        // Triggered by AppWidgetManager.notifyAppWidgetViewDataChanged on the collection view
        // corresponding to this factory.
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

}
