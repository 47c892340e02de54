/*
 * Abstract callback receiving the view, channel, position and long-tap flag.
 */
package com.cylevel.tvprogram.listeners;

import android.view.View;

import com.cylevel.tvprogram.Channel;

public abstract class ChannelLongClickedListener
{
   public abstract void onChannelLongClicked(View view, Channel channel, int position, Boolean longTap);
}
