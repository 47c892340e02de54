/*
 * Builds the home-screen widget: a list view whose rows come from WidgetService and ListProvider,
 * a tap template that opens TVListView, and a purchase banner shown while features are locked.
 * onUpdate builds this for each widget id. onReceive handles the timed-update broadcasts that
 * ListProvider schedules, and the scroll actions, by rebuilding the widget and marking its list
 * data changed, which makes ListProvider reload favourites and redraw its rows.
 */
package com.cylevel.tvprogram.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.activities.ProgramPreferencesActivity;
import com.cylevel.tvprogram.activities.TVListView;

public class WidgetProvider extends AppWidgetProvider {
    private static final String TAG = "WidgetProvider";

    public static final String ACTION_WIDGET_TIMED_UPDATE = "WidgetTimedUpdate";
    public static final String ACTION_WIDGET_SCROLL_UP = "ScrollUpTheWidget";
    public static final String ACTION_WIDGET_SCROLL_DOWN = "ScrollDownTheWidget";
    public static final String ACTION_WIDGET_EXTRA_ID = "WidgetId";
    public static final String ACTION_WIDGET_EXTRA_SHOW_POSITION = "WidgetCurrentPosition";
    private boolean threeChannelsDisplayed = true;
    private static final int redColor = Color.rgb(250, 89, 46);
    private static final int greyColor = Color.rgb(205, 205, 205);

    /**
     * Static, so it is shared by every provider instance in the process; setupRemoteView returns
     * early once it is set.
     */
    private static transient boolean updating = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The loop index is the PendingIntent request code, so each widget in this call gets its
        // own template.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews remoteViews = updateWidgetListView(context, appWidgetId);

            Intent launchChannelIntent = new Intent(context, TVListView.class);
            PendingIntent pendingIntentTemplate = null;
            Log.d("TivikoWidget", "Constructing pending intent");
            // A collection template must be mutable for row fill-in intents to add their extras,
            // and from Android 12 mutability must be stated, so FLAG_MUTABLE is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentTemplate = PendingIntent.getActivity(context, i,
                        launchChannelIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntentTemplate = PendingIntent.getActivity(context, i,
                        launchChannelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            remoteViews.setPendingIntentTemplate(R.id.widget_listview, pendingIntentTemplate);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void showBuyProDialog(RemoteViews views, Context context, int appWidgetId) {

        views.setViewVisibility(R.id.widget_buyLayout, View.VISIBLE);

        Intent launchChannelIntent = new Intent(context, ProgramPreferencesActivity.class);
        // Using the widget id as request code keeps one purchase PendingIntent per widget;
        // FLAG_IMMUTABLE fits because nothing fills it in.
        PendingIntent pendingIntentTemplate = PendingIntent.getActivity(context, appWidgetId,
                launchChannelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_btnBuy, pendingIntentTemplate);
    }

    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
        //which layout to show on widget
        RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);

        // Shows the purchase banner only to users without unlocked features; otherwise the banner
        // is removed from the layout.
        final boolean paidUser = App.GetInstance().HasUnlockedFeatures();
        if (!paidUser) {
            showBuyProDialog(remoteView, context, appWidgetId);
        } else {
            remoteView.setViewVisibility(R.id.widget_buyLayout, View.GONE);
        }

        Log.d("TivikoWidget", "Updating widget");
        // Set up the intent that starts the WidgetService, which will
        // provide the views for this collection.
        Intent intent = new Intent(context, WidgetService.class);

        // Add the app widget ID to the intent extras.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.withAppendedPath(Uri.parse("1" + "://widget/id/"), String.valueOf(appWidgetId)));
        remoteView.setRemoteAdapter(R.id.widget_listview, intent);
        // The empty view is displayed when the collection has no items.
        // It should be in the same layout used to instantiate the RemoteViews
        // object above.
        remoteView.setEmptyView(R.id.widget_listview, R.id.empty_view);

        return remoteView;
    }

    private synchronized void setupRemoteView(RemoteViews views, final Context context, AppWidgetManager appWidgetManager, int appWidgetId, int currentPosition) throws Exception {
        Log.d("TivikoWidget", "Setting remote view");
        if (updating)
            return;

        updating = true;

    }

    private PendingIntent getChannelPendingIntent(Channel channel, Context context,
                                                  int requestCode, int flags) {
        // An intent to launch TVListView.
        Intent launchChannelIntent = new Intent(context,
                TVListView.class);
        // Fill in the intent with strings.
        launchChannelIntent.putExtra("idkanalu", channel.getId());
        launchChannelIntent.putExtra("intent_current_day", 0);
        Log.d("TivikoWidget", "Assembling intent");
        return PendingIntent.getActivity(context, requestCode,
                launchChannelIntent, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Scroll and timed-update actions are all handled alike: rebuild the widget and mark its
        // list data changed.
        if (intent.getAction().equals(ACTION_WIDGET_SCROLL_DOWN) ||
                intent.getAction().equals(ACTION_WIDGET_SCROLL_UP) ||
                intent.getAction().equals(ACTION_WIDGET_TIMED_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Defaults to id 0 when the extra is absent.
            int appWidgetId = intent.getIntExtra(ACTION_WIDGET_EXTRA_ID, 0);
            int currentPosition = intent.getIntExtra(ACTION_WIDGET_EXTRA_SHOW_POSITION, 0);

            try {
                RemoteViews remoteView = updateWidgetListView(context, appWidgetId);
                // Makes the list's factory run onDataSetChanged and rebuild its rows, which may
                // reschedule the next timed update.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
                appWidgetManager.updateAppWidget(appWidgetId, remoteView);
            } catch (Exception e) {
                Log.e("Tiviko", e.getMessage());
            }
        }
        // Passes every broadcast on so the base class can dispatch standard widget actions, such
        // as updates to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        initializeDB(context);
        super.onEnabled(context);
    }

    private void initializeDB(Context context) {
    }
}
