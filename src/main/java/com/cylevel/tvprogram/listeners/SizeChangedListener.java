/*
 * Abstract callback with the new and old width and height.
 */
package com.cylevel.tvprogram.listeners;

public abstract class SizeChangedListener
{
   public abstract void onSizeChanged(int w, int h, int oldw, int oldh);
}
