package com.cylevel.tvprogram.listeners;

/**
 * Callback when a download ends, reporting success.
 */
public abstract class DownloadFinishedListener
{
   public abstract void onFinished(boolean success);
}
