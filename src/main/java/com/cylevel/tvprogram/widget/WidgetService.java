/*
 * Creates a new ListProvider for each list adapter request, handing it the application context and
 * the intent that carries the widget id.
 */
package com.cylevel.tvprogram.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        return new ListProvider(this.getApplicationContext(), intent);
    }

}
