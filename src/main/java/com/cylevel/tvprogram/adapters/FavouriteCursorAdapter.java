/*
 * Shows favourite channels from a cursor as rows with a name label and an icon button, and passes
 * taps on those buttons to listeners that are set from outside. Each row's button is tagged with
 * its channel id. The two shared click handlers read that tag, fetch the channel from the Database
 * singleton and forward it.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.listeners.ChannelClickedListener;
import com.cylevel.tvprogram.listeners.ChannelLongClickedListener;

public class FavouriteCursorAdapter extends SimpleCursorAdapter {

	String channelId;
	private TextView favouriteNameTW;
	private ImageButton favouriteButton;
	private Resources res;
	private String packageName;
	private int idColumnIndex;
	private int iconColumnIndex;
	private ChannelClickedListener channelClickedListener;
	private ChannelLongClickedListener channelLongClickedListener;

	public FavouriteCursorAdapter(Context context, int layout, Cursor c, int favouriteCount) {
		// The empty column and view arrays mean the superclass binds nothing itself, so all row
		// filling happens in bindView.
		super(context, layout, c, new String[] {}, new int[] {});

		// The column indexes are read only when a cursor is given here; otherwise both stay 0 and
		// bindView reads column 0.
		if (c != null) {
			idColumnIndex = c.getColumnIndex("id");
			iconColumnIndex = c.getColumnIndex("path");
		}

		res = context.getResources();
		packageName = context.getPackageName();
	}

	public void setChannelClickedListener(ChannelClickedListener listener) {
		channelClickedListener = listener;
	}

	public void setChannelLongClickedListener(ChannelLongClickedListener listener) {
		channelLongClickedListener = listener;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		if (cursor != null) {
			channelId = cursor.getString(idColumnIndex);

			favouriteNameTW = (TextView) view.findViewById(R.id.favouriteName);
			favouriteNameTW.setText(channelId);

			favouriteButton = (ImageButton) view.findViewById(R.id.favouriteButton);
			// The tag, not the channelId field, identifies the row, because the field is
			// overwritten each time a row is bound.
			favouriteButton.setTag(channelId);
			favouriteButton.setOnClickListener(mClickListener);
			favouriteButton.setOnLongClickListener(mLongClickListener);

			// the drawable is named after the icon file without its extension
			favouriteButton.setImageResource(res.getIdentifier(cursor.getString(iconColumnIndex).split("\\.")[0],
					"drawable", packageName));
		}

	}

	/**
	 * One handler serves every row and does nothing until a listener has been set.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (channelClickedListener != null) {
				channelClickedListener.onChannelClicked(Database.getInstance().getChannel((String) v.getTag()), 0, false);
			}
		}
	};

	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (channelLongClickedListener != null) {
				channelLongClickedListener.onChannelLongClicked(v, Database.getInstance().getChannel((String) v.getTag()), 0, false);
			}
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
	};
}
