/*
 * Abstract callback with no arguments, for an upgrade.
 */
package com.cylevel.tvprogram.listeners;

public abstract class UpgradeListener
{
   public abstract void onUpgrade();
}
