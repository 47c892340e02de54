/*
 * Abstract callback whose single method receives an exception together with a registration result
 * constant.
 */
package com.cylevel.tvprogram.o2.listeners;

import com.cylevel.tvprogram.o2.responses.O2RegisterResultEnum;

public abstract class RegistrationResponseReceivedListener 
{
	public abstract void onResult(Exception exception, O2RegisterResultEnum result);
}
