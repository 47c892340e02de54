/*
 * Sorts TV entries into day buckets bounded at 4:00 AM and maps bucket codes to string resource
 * ids. FilterEntries first drops entries whose normalized title lacks the search text, then keeps
 * those whose start time falls in the requested bucket. getTextForRange supplies the label for the
 * same codes. The codes are only ever compared for equality, so their numeric order does not
 * follow day order.
 */
package com.cylevel.tvprogram.tvdatahandling;

import android.util.Log;

import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.util.Util;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeRangeEntrySeparator 
{
	
	/**
	 * Bucket codes compared with ==; they only need to be distinct, since LATER is 2 and
	 * DAYAFTERTOMORROW is 3 without any effect on matching.
	 */
	public static int RANGE_BEFORETODAY = -1;
	public static int RANGE_TODAY = 0;
	public static int RANGE_TOMORROW = 1;
	public static int RANGE_DAYAFTERTOMORROW = 3;
	public static int RANGE_LATER = 2;
	
	
	/**
	 * Returns a string resource id, not text; an unmatched code is logged and gets the generic
	 * unknown resource.
	 */
	public static int getTextForRange(int range)
	{
		if(range == RANGE_BEFORETODAY)
		{
			return R.string.RANGE_BeforeToday;
		}
		else if(range == RANGE_TODAY)
		{
			return R.string.RANGE_Today;
		}
		else if(range == RANGE_TOMORROW)
		{
			return R.string.RANGE_Tomorrow;
		}
		else if(range == RANGE_LATER)
		{
			return R.string.RANGE_Later;
		}
		else if(range == RANGE_DAYAFTERTOMORROW)
		{
			return R.string.RANGE_AfterTomorrow;
		}
		
		Log.d("Tiviko","Unknown time range " + range);
		return R.string.RESOURCE_Unknown;
	}
	
	public static ArrayList<TVEntry> FilterEntries(ArrayList<TVEntry> entries, int range, String filterValue)
	{
		// The search text gets the same Util.removeAccents and lowercase treatment as each title
		// below, so both sides are compared in one form.
		if(filterValue != null)
		{
			filterValue = Util.removeAccents(filterValue).toLowerCase();
		}
		ArrayList<TVEntry> entriesFiltered = new ArrayList<TVEntry>();
		
		Calendar now = Calendar.getInstance();
		
		Calendar todayStart = Calendar.getInstance();
		//a day starts at 4:00 AM, so earlier hours still count as the previous day
		if(now.get(Calendar.HOUR_OF_DAY) < 4)  
		{
			todayStart.add(Calendar.DAY_OF_MONTH, -1);
		}
		// Example: at 02:30 on the 10th, todayStart becomes the 9th at 04:00, so the later
		// boundaries fall on the 10th, 11th and 12th at 04:00, and a programme at 03:00 on the
		// 10th still counts as today.
		todayStart.set(Calendar.HOUR_OF_DAY, 4);
		todayStart.set(Calendar.MINUTE,0);
		todayStart.set(Calendar.SECOND,0);
		todayStart.set(Calendar.MILLISECOND,0);
		
		// Each later boundary is copied from the one before and moved one calendar day, which
		// gives adjacent half-open ranges from one start up to the next.
		Calendar tomorrowStart = Calendar.getInstance();
		tomorrowStart.setTime(todayStart.getTime());
		tomorrowStart.add(Calendar.DAY_OF_MONTH, 1);
		
		Calendar dayAfterTomorrowStart = Calendar.getInstance();
		dayAfterTomorrowStart.setTime(tomorrowStart.getTime());
		dayAfterTomorrowStart.add(Calendar.DAY_OF_MONTH, 1);
		
		Calendar laterStart = Calendar.getInstance();
		laterStart.setTime(dayAfterTomorrowStart.getTime());
		laterStart.add(Calendar.DAY_OF_MONTH, 1);
		
		for(TVEntry entry : entries)
		{
			// A null or empty filter keeps every entry, leaving only the range test.
			if(filterValue != null && filterValue.length() > 0)
			{
				if(Util.removeAccents(entry.getTitle()).toLowerCase().contains(filterValue) == false)
				{
					continue;
				}
			}
			
			// Each test includes its start boundary and excludes its end, so an entry starting
			// exactly at tomorrow's 4:00 AM lands in TOMORROW; a range code matching no block
			// leaves the result empty.
			if(range == RANGE_TODAY)
			{
				if(todayStart.getTimeInMillis() <= entry.getStartDate().getTime() 
						&& tomorrowStart.getTimeInMillis() > entry.getStartDate().getTime())
				{
					entriesFiltered.add(entry);
				}
			}
			
			if(range == RANGE_BEFORETODAY) //starts before today
			{
				if(todayStart.getTimeInMillis() > entry.getStartDate().getTime())
				{
					entriesFiltered.add(entry);
				}
			}
			
			if(range == RANGE_TOMORROW)
			{
				if(tomorrowStart.getTimeInMillis() <= entry.getStartDate().getTime() 
						&& dayAfterTomorrowStart.getTimeInMillis() > entry.getStartDate().getTime())
				{
					entriesFiltered.add(entry);
				}
			}
			
			if(range == RANGE_DAYAFTERTOMORROW)
			{
				if(dayAfterTomorrowStart.getTimeInMillis() <= entry.getStartDate().getTime() 
						&& laterStart.getTimeInMillis() > entry.getStartDate().getTime())
				{
					entriesFiltered.add(entry);
				}
			}
			
			if(range == RANGE_LATER)
			{
				// LATER has no upper bound and takes everything from the third day's 4:00 AM
				// onward.
				if(laterStart.getTimeInMillis() <= entry.getStartDate().getTime())
				{
					entriesFiltered.add(entry);
				}
			}
			
		}
		
		return entriesFiltered;
	}
	
}
