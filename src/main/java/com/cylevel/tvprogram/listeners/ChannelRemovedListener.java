/*
 * Abstract callback reporting the position of a removed channel.
 */
package com.cylevel.tvprogram.listeners;

public abstract class ChannelRemovedListener
{
   public abstract void onChannelRemoved(int position);
}
