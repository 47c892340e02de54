/*
 * Keeps one alarm set for the earliest programme the database marks for notification, timed the
 * offset minutes before its start, and shows the notification when that alarm arrives.
 * insertNotification, removeNotification, removeAllNotifications and setNotificationTimeOffset
 * change stored state and then call prepareFirstNotification, so the alarm follows the new
 * earliest entry. Every alarm uses one broadcast PendingIntent aimed at this receiver with request
 * code 0, so each new alarm replaces the previous one and CancelAnyNotification can rebuild and
 * cancel it. onReceive clears the fired entry's flag, schedules the next one, then posts a
 * programme notification or, when enabled, a launch reminder.
 */
package com.cylevel.tvprogram;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cylevel.tvprogram.activities.TVListView;
import com.cylevel.tvprogram.activities.TVProgramHome;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class ProgrammeNotifications extends BroadcastReceiver
{
	/**
	 * Filled by initialize; the scheduling methods need alarmManager and pendingIntent, so an
	 * instance made with the no-argument constructor depends on onReceive calling initialize
	 * first.
	 */
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	private Intent intent;
	private Database db;
	private Context context;
	
	public static final String PREFENCE_NOTIFICATION_OFFSET="notificationOffset";
	public static final String PRREFERENCE_NOTIFICATION_SOUND="notificationSound";
	/**
	 * Offset in minutes, used when the preference has no stored value.
	 */
	private final int DEFAULT_NOTIFICATION_OFFSET=5;

	private SharedPreferences app_preferences;
	
	/**
	 * Vzdialenost spustenia v minutach pred zaciatkom programu
	 */
	private int notificationTimeOffset=DEFAULT_NOTIFICATION_OFFSET;
	
	/**
	 * Used when the system creates the receiver for a broadcast; every field stays unset until
	 * onReceive calls initialize.
	 */
	public ProgrammeNotifications()
	{
		
	}
	
	public ProgrammeNotifications(final Context context)
	{
		this.context=context;
		initialize(context);
		// If the database instance cannot be obtained, db stays null and prepareFirstNotification
		// schedules nothing.
		try {
		db=Database.getInstance();
		} catch (Exception ex){Log.e("Tiviko",ex.getMessage());}
		app_preferences= PreferenceManager.getDefaultSharedPreferences(context);
		notificationTimeOffset= app_preferences.getInt(PREFENCE_NOTIFICATION_OFFSET, DEFAULT_NOTIFICATION_OFFSET);
	}
	
	/**
	 * Each object is created only while still null, so repeated calls keep the same intent and
	 * PendingIntent; the offset is reread from preferences on every call.
	 */
	private void initialize(Context context)
	{
		if (intent==null)
			intent=new Intent(context, ProgrammeNotifications.class);
		
		// On Android 12 and later a PendingIntent must declare its mutability;
		// CancelAnyNotification uses the same flags so both obtain a matching PendingIntent.
		int flags = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		    flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		
		if (pendingIntent==null)
			pendingIntent=PendingIntent.getBroadcast(context, 0,intent, flags);
		
		if (alarmManager==null)
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
		if (app_preferences==null)
			app_preferences= PreferenceManager.getDefaultSharedPreferences(context);
			
		notificationTimeOffset= app_preferences.getInt(PREFENCE_NOTIFICATION_OFFSET, DEFAULT_NOTIFICATION_OFFSET);
	}

	/**
	 * Overenie, ci je mozne planovat exaktne alarmy
	 */
	public boolean canScheduleExactAlarms(){
		// Before Android 12 exact alarms need no permission, so true is returned.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
		{
			return alarmManager.canScheduleExactAlarms();
		}
		else
			return true;
	}
	
	/**
	 * Zisti, ci je vobec mozne na notifikaciu reagovat (ci vobec sa este nemala)
	 * @param entry
	 * @return
	 */
	public boolean canBeNotified(TVEntry entry)
	{
		// True only when the start lies strictly after now plus the offset: with offset 5 at
		// 20:00, a start of 20:05 gives false and 20:06 gives true.
		Calendar cal=Calendar.getInstance();
		cal.add(Calendar.MINUTE,getNotificationTimeOffset());
		return (entry.getStartDate().after(cal.getTime()));
	}
	
	/**
	 * Vlozi do zoznamu notifikacii
	 * @param entry
	 * @return
	 */
	public boolean insertNotification(TVEntry entry)
	{
		// An entry too close to its start is not stored, and false is returned without touching
		// the database.
		if (canBeNotified(entry))
		{
			boolean ret=db.updateProgrammeNotification(entry, true);
			prepareFirstNotification();
			return ret;
		}
		return false;
	}
	
	/**
	 * Odstrani z databazy notifikaciu
	 * @param entry
	 * @return
	 */
	public boolean removeNotification(TVEntry entry)
	{
		boolean ret=db.updateProgrammeNotification(entry, false);
		prepareFirstNotification();
		return ret;
	}
	
	/**
	 * Odstrani vsetky notifikacie
	 * @return
	 */
	public boolean removeAllNotifications()
	{		
		boolean ret=db.removeAllNotifications();
		prepareFirstNotification();
		return ret;
	}
	
	/**
	 * Z databazy vytiahne najblizsi program a nastavi alarm na notifikaciu
	 */
	public void prepareFirstNotification()
	{
		// Without a database nothing is scheduled.
		if (db!=null) {
			TVEntry firstProgram=db.getFirstToNotify();
			if (firstProgram!=null) {
				// The alarm time is the start minus the offset, so a programme at 20:30 with
				// offset 5 rings at 20:25; on Android 12 and later an inexact alarm is used when
				// exact alarms are not permitted.
				Calendar cal = Calendar.getInstance();
				cal.setTime(firstProgram.getStartDate());
				cal.add(Calendar.MINUTE, -notificationTimeOffset);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
					if (alarmManager.canScheduleExactAlarms())
						alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), pendingIntent);
					else
						alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), pendingIntent);
				} else
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), pendingIntent);

			}
			else
			{
				GlobalPreferences globalPreferences=new GlobalPreferences(App.getAppContext());
				if (globalPreferences.getNotificationReminder()) {
					//pripomienka o tyzden
					Calendar cal = Calendar.getInstance();
					// Only the hour is set, so minutes and seconds keep their current values:
					// asked on Monday at 10:42, the reminder falls on the next Monday at 18:42.
					// RTC does not wake the device, unlike the programme alarms.
					cal.add(Calendar.DAY_OF_MONTH, 7);
					cal.set(Calendar.HOUR_OF_DAY, 18);
					alarmManager.set(AlarmManager.RTC, cal.getTime().getTime(), pendingIntent);
				}
			}
		}
	}
	
	/**
	 * Zrusi notifikaciu
	 * @param context
	 */
	public static void CancelAnyNotification(Context context)
	{
		// Rebuilds the same intent, request code and flags that initialize uses, so getBroadcast
		// matches the stored token and cancel removes the pending alarm; notifications already
		// posted stay.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent=new Intent(context, ProgrammeNotifications.class);

		int flags = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		    flags |= PendingIntent.FLAG_IMMUTABLE;
		}

        PendingIntent pendingIntent=PendingIntent.getBroadcast(context, 0, intent, flags);
		alarmManager.cancel(pendingIntent);        
	}
		
	public Uri getNotificationSound(Context context) 
	{
		// The stored preference wins; the system default notification sound is only the fallback,
		// and null is returned when neither exists.
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		
		if (app_preferences==null)		
			app_preferences= PreferenceManager.getDefaultSharedPreferences(context);
		
		String sound_uri_string=app_preferences.getString(PRREFERENCE_NOTIFICATION_SOUND, notification!=null ? notification.toString() : null);
		if (sound_uri_string==null)
			return null;
		// Read permission is granted to the system UI package so it can play a content URI it does
		// not own.
		Uri sound_uri=Uri.parse(sound_uri_string);
		
		//systemove UI musi mat pravo zvuk precitat
		context.grantUriPermission("com.android.systemui", sound_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		return sound_uri;
	}
	
	
	public void setNotificationSound(Uri uri)
	{
		// Without loaded preferences the call does nothing; uri must be non-null, and commit
		// writes synchronously.
		if (app_preferences==null)
			return;
		
		SharedPreferences.Editor edit= app_preferences.edit();
		edit.putString(PRREFERENCE_NOTIFICATION_SOUND,uri.toString());
		edit.commit();
	}
	
	Random random=new Random();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.e("Tiviko","Received broadcast");
		// The system creates this receiver through the no-argument constructor, so the alarm,
		// intent and offset have to be set up here.
		initialize(context);	

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android 7 the method stops early when the user has turned notifications off for the
		// app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			if (!notificationManager.areNotificationsEnabled())
					return;
		}

		TVEntry entry=new TVEntry();
		entry.setTitle(" ");
		entry.setDescription(" ");
			
		// db is fetched here when the receiver was created without a context; if that fails,
		// nothing is updated or shown.
		if (db==null) {
			try {
				db = Database.getInstance();
			}
			catch(Exception ex)
			{
				Log.e("Tiviko","Chyba pri zachytavani broadcastu",ex);
				return;
			}
		}

		//prvy naplanovany program oznacim ako vybaveny a naplanujem dalsi
		TVEntry firstProgram=db.getFirstToNotify();	
		// The entry is read before its flag is cleared, so the following prepareFirstNotification
		// picks the next one while this broadcast still knows which one fired.
		if (firstProgram!=null) {				
			db.updateProgrammeNotification(firstProgram, false);					
		}
		
		prepareFirstNotification();		
			
		// The programme is shown only if it starts after one minute ago and before twice the
		// offset ahead: at 20:25 with offset 5 the window is 20:24 to 20:35, so a 20:30 start
		// qualifies. Otherwise, including the weekly reminder alarm, the launch reminder branch
		// runs.
		Calendar earliest=Calendar.getInstance();
		earliest.add(Calendar.MINUTE, -1);

		Calendar latest= Calendar.getInstance();
		latest.add(Calendar.MINUTE, getNotificationTimeOffset()*2);

		if (firstProgram!=null && firstProgram.getStartDate().after(earliest.getTime()) && 
				firstProgram.getStartDate().before(latest.getTime()))
		{
		
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				CharSequence tickerText = firstProgram.getTitle();
				CharSequence contentText = "";
				
				String kanal="";
				// A failed channel lookup leaves the channel name empty instead of dropping the
				// notification.
				try
				{
					Channel channel=db.getChannel(firstProgram.getKanalId());
					if (channel!=null)
						kanal =channel.getTitle();	
				}
				catch (Exception ex){}
				
				contentText =context.getString(R.string.NOTIFICATIONS_ProgrammeWillBegin, Integer.toString(notificationTimeOffset),dateFormat.format(firstProgram.getStartDate()),kanal);
							
				Intent showIntent=getProgrammeShowIntent(firstProgram,context);												
				
				// ONE_SHOT lets the tap intent be used once; the random request code keeps each
				// PendingIntent distinct, so an older one carrying other extras is not reused.
				int flags = PendingIntent.FLAG_ONE_SHOT;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					flags |= PendingIntent.FLAG_IMMUTABLE;
				}

				PendingIntent notificationIntent = PendingIntent.getActivity(context, random.nextInt(), showIntent,flags);
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, App.NOTIFICATIONCHANNEL_ID);
				
				builder.setContentIntent(notificationIntent)
			            .setTicker(tickerText)
			            .setWhen(System.currentTimeMillis())
			            .setAutoCancel(true)
			            .setContentTitle(tickerText)
			            .setContentText(contentText);
				
				builder.setSmallIcon(R.drawable.ic_notification);

				builder.setColor(0xff6613ca);

				// Before Android 8 the sound is set per notification; later versions take it from
				// the notification channel.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
					Uri sound = getNotificationSound(context);

					if (sound != null)
						builder.setSound(sound);
				}
				
				builder.setAutoCancel(true);
				builder.setLights(0xff6613ca, 300, 1000);
				builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);				
				
				Notification notification=builder.build();
				
				// The programme id is the notification id, so notifications for different
				// programmes do not replace each other.
				manager.notify(firstProgram.getId(), notification);
		
		}
		else
		{
				//pripomienka na spustenie aplikacie, ak je zapnuta
				GlobalPreferences globalPreferences=new GlobalPreferences(App.getAppContext());
				// The launch reminder is posted only when this preference is on.
				if (!globalPreferences.getNotificationReminder())
					return;

				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				CharSequence tickerText = context.getString(R.string.app_name);
				CharSequence contentText=context.getString(R.string.NOTIFICATIONS_toLaunch);
				
				Intent launchIntent=getLaunchIntent(context);												
				
				int flags = PendingIntent.FLAG_ONE_SHOT;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					flags |= PendingIntent.FLAG_IMMUTABLE;
				}

				PendingIntent notificationIntent = PendingIntent.getActivity(context, random.nextInt(), launchIntent,flags);
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, App.NOTIFICATIONCHANNEL_ID);
				
				builder.setContentIntent(notificationIntent)
			            .setTicker(tickerText)
			            .setWhen(System.currentTimeMillis())
			            .setAutoCancel(true)
			            .setContentTitle(tickerText)
			            .setContentText(contentText);
				builder.setSmallIcon(R.drawable.ic_notification);

				builder.setColor(0xff6613ca);

				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
					Uri sound = getNotificationSound(context);

					if (sound != null)
						builder.setSound(sound);
				}

				// Lower priority than a programme notification.
				builder.setPriority(NotificationCompat.PRIORITY_LOW);
				builder.setAutoCancel(true);
				builder.setLights(0xff6613ca, 300, 1000);

				Notification notification=builder.build();
				
				// A fixed id of -1, so each new reminder replaces the previous one.
				manager.notify(-1, notification);		
				
		}
	}
	
	/**
	 * Formats the start time as hours and minutes for the notification text.
	 */
	SimpleDateFormat dateFormat=new SimpleDateFormat("HH:mm");
	
	/**
	 * The extra holds the day offset from today: the day-of-year difference plus the year
	 * difference times the current year's day count, e.g. now 31 December in a 365-day year and a
	 * 1 January start gives 1 - 365 + 365 = 1.
	 */
	private Intent getProgrammeShowIntent(TVEntry entry,Context context)
	{
		Calendar cal=Calendar.getInstance();
		cal.setTime(entry.getStartDate());
		Intent intent=new Intent(context,TVListView.class);
		intent.putExtra("idkanalu", entry.getKanalId());
		Calendar now=Calendar.getInstance();
		intent.putExtra("intent_current_day", cal.get(Calendar.DAY_OF_YEAR)-now.get(Calendar.DAY_OF_YEAR)+(cal.get(Calendar.YEAR)-now.get(Calendar.YEAR))*now.getActualMaximum(Calendar.DAY_OF_YEAR));
		return intent;
	}
	
	private Intent getLaunchIntent(Context context)
	{
		return new Intent(context,TVProgramHome.class);
	}	
	
	public int getNotificationTimeOffset() {
		return notificationTimeOffset;
	}

	/**
	 * Zero or negative values are ignored; a valid value is kept in memory even without
	 * preferences, but it is saved and the alarm moved to the new offset only when preferences are
	 * loaded.
	 */
	public void setNotificationTimeOffset(int notificationTimeOffset) {
		if (notificationTimeOffset<=0)
			return;
		
		this.notificationTimeOffset = notificationTimeOffset;
		
		if (app_preferences==null)
			return;
		
		SharedPreferences.Editor edit=app_preferences.edit();
		edit.putInt(PREFENCE_NOTIFICATION_OFFSET, notificationTimeOffset);
		edit.commit();
		
		prepareFirstNotification();
	}


}
