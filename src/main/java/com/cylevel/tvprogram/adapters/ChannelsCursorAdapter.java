/*
 * Binds a channel cursor to icon tiles and provides fast-scroll sections by title initial. The
 * constructor looks up column positions, decodes every row's icon into an array indexed by cursor
 * position, and loads the region list. bindView then reads the title, the cached bitmap and the
 * region code for each row. After the cursor changes, requery must be called so the bitmap array
 * again matches the rows.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.network.RegionInfo;
import com.cylevel.tvprogram.util.ThemeSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelsCursorAdapter extends SimpleCursorAdapter implements
		SectionIndexer {

	private int regionIdColumnIndex;
	private int titleColumnIndex;
	private int iconColumnIndex;
	private int idColumnIndex;
	private int visibleColumnIndex;
	private int favouriteColumnIndex;
	private int priorityColumnIndex;
	private int countryColumnIndex;
	private int slovakColor;
	private int germanColor;
	private Context mContext;
	private AlphabetIndexer mAlphaIndexer;
	private Bitmap[] cachedResources;
	private boolean hasMultipleRegions = false;
	private List<String> regions = null;
	private HashMap<String, RegionInfo> regionsIndex = null;
	Resources res;
	String packageName;
	Field field;
	ImageView iv;
	TextView tv;
	TextView countryText;
	String country;
	Integer resource;
	HashMap<String, Integer> cacheResources = new HashMap<String, Integer>();
	String idKey = null;

	public ChannelsCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
		regionIdColumnIndex = c.getColumnIndex("country");
		titleColumnIndex = c.getColumnIndex("title");
		iconColumnIndex = c.getColumnIndex("path");
		idColumnIndex = c.getColumnIndex("id");
		visibleColumnIndex = c.getColumnIndex("visible");
		favouriteColumnIndex = c.getColumnIndex("favourite");
		priorityColumnIndex = c.getColumnIndex("priority");
		countryColumnIndex = c.getColumnIndex("country");
		germanColor = context.getResources().getColor(R.color.german_highlight);
		slovakColor = context.getResources().getColor(R.color.slovak_highlight);
		res = this.mContext.getResources();
		packageName = this.mContext.getPackageName();
		// Sections are a space followed by A to Z over the title column, and AlphabetIndexer
		// expects the cursor to be sorted by that column.
		mAlphaIndexer = new AlphabetIndexer(c, titleColumnIndex,
				" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		cacheResources(c);

		// Regions are indexed by id so bindView can turn a row's country value into a code; the
		// label is shown only when more than one region exists.
		ArrayList<RegionInfo> list = Database.getInstance().getAllRegions(true);
		regions = Database.getInstance().convertRegions(list);
		regionsIndex = new HashMap<String, RegionInfo>();
		for (RegionInfo ri : list)
			regionsIndex.put(ri.Id, ri);
		hasMultipleRegions = (regions.size() > 1);

	}

	/**
	 * Fills one slot per row. A row whose icon file is missing from the channels folder in the
	 * app's files directory keeps a null slot, which bindView shows as no image. Every decode
	 * happens here, so a large cursor costs time and memory up front.
	 */
	private void cacheResources(Cursor c) {
		cachedResources = new Bitmap[c.getCount()];
		if (c.moveToFirst()) {
		do {	int pos = c.getPosition();
				File file = new File(mContext.getFilesDir() + "/channels/"
						+ c.getString(iconColumnIndex));
				if (file.exists()) {
					Bitmap iconBitmap = BitmapFactory.decodeFile(file
							.getAbsolutePath());
					cachedResources[pos] = iconBitmap;
				}
			}while(c.moveToNext());
		}
	}

	/**
	 * Any exception from requery or caching is dropped, and the cache is rebuilt only when requery
	 * returns normally.
	 */
	public void requery() {
		try {
			getCursor().requery();
			cacheResources(getCursor());
		} catch (Exception ex) {
		}
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {

		if (cursor != null) {
			TextView iconTV = (TextView) view.findViewById(R.id.icon_text);
			iconTV.setText(cursor.getString(titleColumnIndex));
			
			ImageView iconIV = (ImageView) view.findViewById(R.id.icon_image);
			// The slot index is the cursor position, so this relies on the array having been built
			// from the same cursor state.
			Bitmap originalBitmap = cachedResources[cursor.getPosition()];
			iconIV.setImageBitmap(originalBitmap);
			iconIV.setBackgroundResource(ThemeSupport.GetIconBackground());
			
			country = cursor.getString(countryColumnIndex);
			countryText = (TextView) view.findViewById(R.id.icon_txtCountry);
			// For example, with two regions and a row whose country is found in the index with
			// code de, the label reads DE; an unknown country hides the label.
			if (hasMultipleRegions) {
				String key = cursor.getString(regionIdColumnIndex);
				if (regionsIndex.containsKey(key)) {
					countryText.setText(regionsIndex.get(key).Code
							.toUpperCase());
					countryText.setVisibility(View.VISIBLE);
				} else {
					countryText.setVisibility(View.GONE);
				}				
			} else {
				countryText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public Object getItem(int pos) {
		Cursor c = getCursor();
		c.moveToPosition(pos);
		Channel ch = new Channel();
		ch.setIconFileName(c.getString(iconColumnIndex));
		ch.setId(c.getString(idColumnIndex));
		ch.setFavouriteNumber(c.getInt(favouriteColumnIndex));
		ch.setPriority(c.getInt(priorityColumnIndex));
		ch.setTitle(c.getString(titleColumnIndex));

		// Any nonzero visible value counts as visible.
		if (c.getInt(visibleColumnIndex) == 0)
			ch.setVisible(false);
		else
			ch.setVisible(true);
		return ch;
	}

	public int getPositionForSection(int section) {
		return mAlphaIndexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return mAlphaIndexer.getSectionForPosition(position);
	}

	public Object[] getSections() {
		return mAlphaIndexer.getSections();
	}
}
