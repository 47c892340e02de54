/*
 * Keeps genre-id lookups in static maps shared by every instance: display names loaded from string
 * resources, and per-genre color and enabled settings stored in default SharedPreferences under
 * keys made of a prefix plus the id. Reads fill the in-memory maps lazily from preferences the
 * first time each id is asked for. Writes commit to preferences and then update the map, so later
 * reads are answered from memory without touching preferences.
 */
package com.cylevel.tvprogram.tvdatahandling;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.cylevel.tvprogram.R;

import java.util.HashMap;

public class Genre
{
	private static HashMap<Integer, String> translateMap;
	
	private static HashMap<Integer, Integer> genreColorMap;
	private static HashMap<Integer, Boolean> genreEnabledMap;
	
	private static final String COLOR_PREFERENCE = "colorpreference_genre_";
	private static final String GENRE_ENABLED = "colorpreference_genre_enabled_";
	
	/**
	 * initGenres must run first, since translateMap stays null until then; an id with no entry,
	 * such as 6, returns null.
	 */
	public static String translate(int genreId)
	{
		return translateMap.get(genreId);
	}
	
	/**
	 * Each call replaces the whole map, so the names always come from the resources of the Context
	 * passed most recently.
	 */
	public static void initGenres(Context context)
	{
		translateMap = new HashMap<Integer, String>();
		translateMap.put(1, context.getString(R.string.GENRE_Entertainment));
		translateMap.put(2, context.getString(R.string.GENRE_Sport));
		translateMap.put(3, context.getString(R.string.GENRE_Moview));
		translateMap.put(4, context.getString(R.string.GENRE_Series));
		translateMap.put(5, context.getString(R.string.GENRE_Document));
		translateMap.put(7, context.getString(R.string.GENRE_Music));
		translateMap.put(8, context.getString(R.string.GENRE_Kids));
		translateMap.put(9, context.getString(R.string.GENRE_News));
	}
	
	public void enableGenreColor(int genreId, boolean enabled, Context context)
	{
		if(genreEnabledMap == null)
		{
			genreEnabledMap = new HashMap<Integer, Boolean>();
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putBoolean(GENRE_ENABLED + genreId, enabled);
		// commit writes synchronously, so the preference is stored before the cached value
		// changes.
		edit.commit();
		genreEnabledMap.put(genreId, enabled);
	}
	
	public boolean isEnabledColor(int genreId, Context context)
	{
		if(genreEnabledMap == null)
		{
			genreEnabledMap = new HashMap<Integer, Boolean>();
		}
		
		// A missing preference defaults to false, and that false is cached as well, so the same id
		// never reads preferences twice.
		Boolean enabled = false;
		if(genreEnabledMap.containsKey(genreId) == false)
		{
			enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GENRE_ENABLED + genreId, false);
			genreEnabledMap.put(genreId, enabled);
		}
		else
		{
			enabled = genreEnabledMap.get(genreId);
		}
		
		return enabled;
	}
	
	public void saveGenreColor(int genreId, int color, Context context)
	{
		if(genreColorMap == null)
		{
			genreColorMap = new HashMap<Integer, Integer>();
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putInt(COLOR_PREFERENCE + genreId, color);
		edit.commit();
		genreColorMap.put(genreId, color);
	}
	
	public Integer getGengreColor(int genreId, Context context)
	{
		if(genreColorMap == null)
		{
			genreColorMap = new HashMap<Integer, Integer>();
		}
		
		Integer color = null;
		if(genreColorMap.containsKey(genreId) == false)
		{
			// A missing key comes back as -1, which is cached and returned as null; for example,
			// genre 3 with no saved color yields null on every call.
			int defColor = -1;
			color = PreferenceManager.getDefaultSharedPreferences(context).getInt(COLOR_PREFERENCE + genreId, defColor);
			genreColorMap.put(genreId, color == defColor ? null : color);
			color = color == defColor ? null : color; 
		}
		else
		{
			color = genreColorMap.get(genreId);
		}
		
		return color;
	}
	
}
