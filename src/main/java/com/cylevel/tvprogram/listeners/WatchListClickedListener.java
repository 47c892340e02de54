/*
 * Abstract callback receiving the clicked view and a WatchListItem.
 */
package com.cylevel.tvprogram.listeners;

import android.view.View;

import com.cylevel.tvprogram.WatchListItem;

public abstract class WatchListClickedListener
{
   public abstract void onWatchListClickedListener(View view, WatchListItem item);
}
