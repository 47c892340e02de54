/*
 * Abstract callback receiving the clicked view and a TVEntry.
 */
package com.cylevel.tvprogram.listeners;

import android.view.View;

import com.cylevel.tvprogram.TVEntry;

public abstract class NotificationClickedListener
{
   public abstract void onNotificationClickedListener(View view, TVEntry entry);
}
