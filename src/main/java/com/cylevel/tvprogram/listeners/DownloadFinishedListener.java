package com.cylevel.tvprogram.listeners;

/**
 * Callback when a download ends, reporting whether it failed.
 */
public abstract class DownloadFinishedListener
{
   public abstract void onFinished(boolean failed);
}
