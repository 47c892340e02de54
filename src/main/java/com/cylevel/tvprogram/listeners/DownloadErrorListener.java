/*
 * Abstract callback with no arguments, for a download error.
 */
package com.cylevel.tvprogram.listeners;

public abstract class DownloadErrorListener
{
   public abstract void onError();
}
