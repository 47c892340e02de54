/*
 * Abstract callback whose single method receives an exception together with a parsed recording
 * result constant.
 */
package com.cylevel.tvprogram.o2.listeners;

import com.cylevel.tvprogram.o2.responses.O2RecordResultEnum;

public abstract class RecordResponseReceivedListener 
{
	public abstract void onResult(Exception exception, O2RecordResultEnum result);
	
}
