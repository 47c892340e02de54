/*
 * Abstract callback whose single method receives an exception together with a quota response.
 */
package com.cylevel.tvprogram.o2.listeners;

import com.cylevel.tvprogram.o2.responses.O2QuotaResponse;

public abstract class QuotaReceivedListener 
{
	public abstract void onResult(Exception exception, O2QuotaResponse result);
}
