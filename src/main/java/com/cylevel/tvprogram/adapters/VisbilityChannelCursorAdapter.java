/*
 * Binds a database cursor of channels to rows that show a name, an optional region label, an icon
 * from app storage and, when enabled, a visibility checkbox. A toggle writes the inverted visible
 * flag of a row to the Database singleton, then requeries the current cursor so the rows redraw.
 * Filtering asks the database for a new cursor, limited to the known regions when
 * showOnlyCurrentRegions is set and optionally leaving out favourites. An AlphabetIndexer on the
 * title column supplies the fast-scroll sections and follows whichever cursor is swapped in.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.ChannelToUpdate;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.network.RegionInfo;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VisbilityChannelCursorAdapter extends SimpleCursorAdapter implements Filterable, SectionIndexer {

	private ImageView iv;
	private CheckBox cb;
	private TextView tv;
	private TextView visibleText;
	private TextView visibleRegion;
	private Context mContext;
	
	private int titleColumnIndex;
	private int iconColumnIndex;
	private int idColumnIndex;
	private int priorityColumnIndex;
	private int regionColumnIndex;
	
	private Resources res;
	private boolean displayCheckBox;
    private boolean showOnlyCurrentRegions = false;
	private boolean excludeFavourites = false;
    private boolean hasMultipleRegions = false;

    private AlphabetIndexer mAlphaIndexer;
    private List<String> regions = null;
    private HashMap<String, RegionInfo> regionsIndex = null;
	
	private String packageName;

	@SuppressWarnings("deprecation")
	public VisbilityChannelCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, boolean displayCheckBox, boolean showOnlyCurrentRegions, boolean excludeFavourites) {
		super(context, layout, cursor, from, to);
			
		mContext = context;
		
		this.displayCheckBox = displayCheckBox;

		// Column positions are looked up once, from the first cursor. Later cursors from filtering
		// or requery are read with these same indexes, so they must share its column layout.
		titleColumnIndex = cursor.getColumnIndex("title");
        regionColumnIndex = cursor.getColumnIndex("country");
        priorityColumnIndex = cursor.getColumnIndex("priority");
		iconColumnIndex = cursor.getColumnIndex("path");
		idColumnIndex = cursor.getColumnIndex("id");
		
		res = mContext.getResources();
		packageName = mContext.getPackageName();
		
		this.showOnlyCurrentRegions = showOnlyCurrentRegions;
		this.excludeFavourites = excludeFavourites;

        final ArrayList<RegionInfo> allRegions = Database.getInstance().getAllRegions(true);
        regions = Database.getInstance().convertRegions(allRegions);

        regionsIndex = new HashMap<>();

        for(RegionInfo r : allRegions)
            regionsIndex.put(r.Id, r);

        // With only one region the region label is never shown.
        hasMultipleRegions = regions.size() > 1;

		// The first section is a space, followed by A to Z; AlphabetIndexer's positions are
		// correct only when the cursor is sorted by the title column.
		mAlphaIndexer = new AlphabetIndexer(cursor, titleColumnIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public @Override
	void bindView(View view, Context context, Cursor cursor) {
		
		if (cursor == null) {
			return;
		}
		
		this.tv = (TextView)view.findViewById(R.id.visibilityChannelName);
		tv.setText(cursor.getString(titleColumnIndex));

        visibleRegion = (TextView)view.findViewById(R.id.visibilityRegionName);
        // The label appears only when several regions exist and the row's country id is a key of
        // regionsIndex; otherwise it is hidden.
        if(hasMultipleRegions) {
            final String regId = cursor.getString(regionColumnIndex);
            if (regionsIndex.containsKey(regId)) {
                visibleRegion.setText(regionsIndex.get(regId).Name);
                visibleRegion.setVisibility(View.VISIBLE);
            } else {
                visibleRegion.setVisibility(View.GONE);
            }
        } else {
            visibleRegion.setVisibility(View.GONE);
        }
		
		this.iv = (ImageView)view.findViewById(R.id.visibility_image);

		// The path column holds a file name relative to the channels folder under the app's files
		// directory.
		String file = context.getFilesDir() + "/channels/" + cursor.getString(iconColumnIndex);
		Picasso.get().load(new File(file)).into(iv);

		this.cb = (CheckBox)view.findViewById(R.id.text1);

		this.visibleText = (TextView)view.findViewById(R.id.visibilityTitle);
		
		if(displayCheckBox)
		{			
			// A stored 0 leaves the box unchecked, and any other value checks it.
			int isVisible = cursor.getInt(cursor.getColumnIndex("visible"));
			this.cb.setChecked((isVisible == 0 ? false : true));
			
			this.cb.setVisibility(View.VISIBLE);
			this.visibleText.setVisibility(View.VISIBLE);
		}
		else
		{
			this.cb.setVisibility(View.GONE);
			this.visibleText.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Returns null when the cursor cannot move to the position. The returned channel's visibility
	 * is the opposite of what the row stores, which makes it the value to write for a toggle, and
	 * it is paired with the row's _id.
	 */
	public ChannelToUpdate getChannel(int position)
	{
		Cursor curs = super.getCursor();
		if(curs.moveToPosition(position))
		{
			Channel c = new Channel();
			
			c.setIconFileName(curs.getString(curs.getColumnIndex("path")));
			c.setId(curs.getString(curs.getColumnIndex("id")));
			c.setFavouriteNumber(curs.getInt(curs.getColumnIndex("favourite")));
			c.setPriority(curs.getInt(curs.getColumnIndex("priority")));
			c.setTitle(curs.getString(curs.getColumnIndex("title")));
			if((curs.getInt(curs.getColumnIndex("visible"))) == 0)
				c.setVisible(false);
			else
				c.setVisible(true);
			
			// toggle mode
			c.setVisible(!c.isVisible());
				
			return new ChannelToUpdate(c, curs.getInt(curs.getColumnIndex("_id")));
		}
		return null;
	}
	
	public String getChannelID(int position)
	{
		Cursor curs = super.getCursor();
		curs.moveToPosition(position);
		return curs.getString(idColumnIndex);
	}
	
	public void toggleAllCheckBoxes(final boolean select)
	{
		try {
			// Sets the visibility of every channel in one database call, then requeries so all
			// rows rebind; any exception is only printed.
			Database.getInstance().toggleAllChannelVisibility(select);	
			requery();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void toggleCheckbox(int position)
	{	
		ChannelToUpdate ch = getChannel(position);
			
		try {
			// Writes the flipped value from getChannel, then requeries so the checkbox reflects
			// the stored state; failures are only logged.
			Database.getInstance().updateChannelVisiblity(ch.getChannel().getId(), ch.getChannel().isVisible());	
			requery();

		} catch (Exception e) {
			Log.e("Tiviko", "Chyba v VisibilityChannelCursor pri updatovani", e);
		}
	}

	@Override
	public Cursor runQueryOnBackgroundThread(final CharSequence constraint)
	{
		Cursor result = null;
		try {
			// Passes null instead of the region list when showOnlyCurrentRegions is off; any
			// exception is logged and null is returned.
			result = Database.getInstance().getChannelsCursor(constraint.toString(), (showOnlyCurrentRegions ? regions : null), this.excludeFavourites);
		} catch (Exception e) {
			Log.e("Tiviko", "Chyba v VisibilityChannelCursor pri filtrovani", e);
		}
		return result;
	}

	/**
	 * Filtering swaps in a new cursor and closes the old one, so the indexer follows the new one.
	 */
	@Override
	public Cursor swapCursor(Cursor c) {
		mAlphaIndexer.setCursor(c);
		return super.swapCursor(c);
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
	
	public void requery()
	{
		Cursor curs = super.getCursor();
		curs.requery();
	}
}
