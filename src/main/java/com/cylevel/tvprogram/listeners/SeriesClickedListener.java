/*
 * Abstract callback receiving the clicked view and a SerialInfo.
 */
package com.cylevel.tvprogram.listeners;

import android.view.View;

import com.cylevel.tvprogram.network.SerialInfo;

public abstract class SeriesClickedListener
{
   public abstract void onSeriesClickedListener(View view, SerialInfo serialInfo);
}
