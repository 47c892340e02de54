/*
 * Wraps a cursor and passes every call, move included, straight to the wrapped cursor.
 */
package com.cylevel.tvprogram.adapters;

import android.database.Cursor;
import android.database.CursorWrapper;

public class ChannelCursorWrapper extends CursorWrapper {
	public ChannelCursorWrapper(Cursor cursor) {
		super(cursor);
	}

	@Override
	public boolean move(int offset) {
		return super.move(offset);
	}
}
