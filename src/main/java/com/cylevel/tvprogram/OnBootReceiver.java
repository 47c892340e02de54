/*
 * For every broadcast it receives, schedules the first programme notification and then the data
 * update alarm, each through a new helper built from the context.
 */
package com.cylevel.tvprogram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ProgrammeNotifications notifications = new ProgrammeNotifications(context);
		notifications.prepareFirstNotification();

		DataUpdateNotifications dataUpdate = new DataUpdateNotifications(context);
		dataUpdate.prepareAlarm();
	}

}
