/*
 * Abstract callback reporting download progress as a count out of a total.
 */
package com.cylevel.tvprogram.listeners;

public abstract class DownloadProgressListener
{
   public abstract void onProgress(int progress, int total);
}
