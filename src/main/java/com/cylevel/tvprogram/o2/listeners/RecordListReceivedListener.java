/*
 * Abstract callback whose single method receives an exception together with a programme list
 * response.
 */
package com.cylevel.tvprogram.o2.listeners;

import com.cylevel.tvprogram.o2.responses.O2ProgrammeListResponse;

public abstract class RecordListReceivedListener
{
	public abstract void onResult(Exception exception, O2ProgrammeListResponse response);
}
