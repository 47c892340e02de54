/*
 * Abstract callback receiving the clicked view and a ChannelInfo.
 */
package com.cylevel.tvprogram.listeners;

import android.view.View;

import com.cylevel.tvprogram.network.ChannelInfo;

public abstract class ChannelAddClickedListener
{
   public abstract void onChannelAddClickedListener(View view, ChannelInfo channelInfo);
}
