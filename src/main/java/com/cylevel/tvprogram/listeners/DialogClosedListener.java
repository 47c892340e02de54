/*
 * Abstract callback with no arguments, for when a dialog closes.
 */
package com.cylevel.tvprogram.listeners;

public abstract class DialogClosedListener {

   public abstract void onClose();
}
