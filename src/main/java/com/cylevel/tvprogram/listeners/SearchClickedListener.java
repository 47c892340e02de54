/*
 * Abstract callback receiving the clicked view and a SearchResultItem.
 */
package com.cylevel.tvprogram.listeners;

import android.view.View;

import com.cylevel.tvprogram.network.SearchResultItem;

public abstract class SearchClickedListener
{
   public abstract void onSearchClickedListener(View view, SearchResultItem result);
}
