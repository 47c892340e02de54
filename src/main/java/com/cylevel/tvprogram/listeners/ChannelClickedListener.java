/*
 * Abstract callback for a channel click, with position and long-tap flag.
 */
package com.cylevel.tvprogram.listeners;

import com.cylevel.tvprogram.Channel;

public abstract class ChannelClickedListener
{
   public abstract void onChannelClicked(Channel channel, int position, Boolean longTap);
}
