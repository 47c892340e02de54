/*
 * Abstract callback whose single method receives an exception and a flag for whether credentials
 * were valid.
 */
package com.cylevel.tvprogram.o2.listeners;

public abstract class UserValidationReceivedListener {

	public abstract void onResult(Exception exception, boolean credentialsValid);
}
