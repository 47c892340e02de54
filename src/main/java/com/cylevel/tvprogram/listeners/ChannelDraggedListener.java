/*
 * Abstract callback reporting a channel moved between two positions.
 */
package com.cylevel.tvprogram.listeners;

import com.cylevel.tvprogram.Channel;

public abstract class ChannelDraggedListener
{
   public abstract void onChannelDragged(Channel channel, int from, int to);
}
