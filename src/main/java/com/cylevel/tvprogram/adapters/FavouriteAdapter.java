/*
 * Shows favourite channels as image buttons in a grid, followed by one extra button that normally
 * adds a channel and becomes a delete target while dragging. Each button carries its channel's
 * favourite number as its tag, and the extra button carries Integer.MAX_VALUE. The click,
 * long-click and drop handlers read that tag and look the channel up by favourite number before
 * calling the registered listeners. Drag state lives in static fields shared by every instance,
 * and InitDrag and ExitDrag switch the extra button's icon.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.listeners.ChannelClickedListener;
import com.cylevel.tvprogram.listeners.ChannelDraggedListener;
import com.cylevel.tvprogram.listeners.ChannelLongClickedListener;
import com.cylevel.tvprogram.listeners.ChannelRemovedListener;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FavouriteAdapter extends BaseAdapter {
	public View container = null;
	private ImageButton favouriteButton;
	private ImageButton lastButton;
	private Context ctx;
	private LayoutInflater vi;
	private TextView favouriteNameTW;
	private Channel[] favourites;
	private Resources res;
	private String packageName;
	private ChannelClickedListener channelClickedListener;
	private ChannelLongClickedListener channelLongClickedListener;
	private ChannelDraggedListener channelDraggedListener;
	private ChannelRemovedListener channelRemovedListener;
	private Map<Integer, Channel> favouritesMap;
	private Channel currentChannel;

	/**
	 * These are set by the drag listener and by InitDrag and ExitDrag; because they are static, a
	 * drag started in one adapter is seen by all of them.
	 */
	public static boolean currentlyDragging = false;
	public static Channel currentlyDragged = null;
	public static Integer currentlyDraggedSourcePosition = null;
	public static Integer currentlyDraggedTargetPosition = null;
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (FavouriteAdapter.this.channelClickedListener != null) {
				try {
					// Tags hold favourite numbers, not grid positions. The sentinel value asks the
					// listener to add a channel rather than open one. Exceptions thrown by the
					// listener are dropped.
					final Integer favouritePosition = (Integer) v.getTag();
					if (favouritePosition == Integer.MAX_VALUE) {
						channelClickedListener.onChannelClicked(null,
								favouritePosition, true);
					} else {
						channelClickedListener.onChannelClicked(favouritesMap
								.get(favouritePosition), favouritePosition,
								false);
					}
				} catch (Exception ex) {
				}
			}
		}
	};

	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			if (FavouriteAdapter.this.channelLongClickedListener != null) {
				final Integer favouritePosition = (Integer) v.getTag();
				if (favouritePosition == Integer.MAX_VALUE) {
					channelLongClickedListener.onChannelLongClicked(v, null,
							favouritePosition, true);
				} else {
					channelLongClickedListener.onChannelLongClicked(v,
							favouritesMap.get(favouritePosition),
							favouritePosition, false);
				}
			}
			// Returning true consumes the long click, so no ordinary click follows it.
			return true;
		}
	};

	public FavouriteAdapter(Context context, int textViewResourceId,
			Channel[] objects) {
		ctx = context;
		this.favourites = objects;
		favouritesMap = new HashMap<Integer, Channel>();
		// Keyed by favourite number; if two channels share a number, the later one in the array
		// wins.
		for (Channel c : objects)
			favouritesMap.put(c.getFavouriteNumber(), c);

		res = ctx.getResources();
		packageName = ctx.getPackageName();
		vi = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setOnChannelClickedListener(ChannelClickedListener listener) {
		channelClickedListener = listener;
	}

	public void setOnChannelLongClickedListener(
			ChannelLongClickedListener listener) {
		channelLongClickedListener = listener;
	}

	public void setOnChannelDraggedListener(ChannelDraggedListener listener) {
		channelDraggedListener = listener;
	}

	public void setOnChannelRemovedListener(ChannelRemovedListener listener) {
		channelRemovedListener = listener;
	}

	public int getCount() {
		// One more than the number of favourites, to make room for the trailing add or delete
		// button.
		return favourites.length + 1;
	}

	public Object getItem(int pos) {
		return null;
	}

	public long getItemId(int pos) {
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = vi.inflate(R.layout.favourite_icon, null);
		}
		favouriteButton = (ImageButton) v.findViewById(R.id.favouriteButton);
		favouriteButton.setBackgroundResource(ThemeSupport
				.GetIconBackground());
		// Positions below the array length are channels in array order. The last position is the
		// extra button, which is kept in lastButton so its icon can be switched during a drag.
		if (pos < this.favourites.length) {
			currentChannel = favourites[pos];
			favouriteButton.setTag(currentChannel.getFavouriteNumber());
			favouriteButton.setContentDescription(currentChannel.getTitle());
			File f = new File(currentChannel.getIconFile(ctx));
			Picasso.get().load(f).into(favouriteButton);
			favouriteButton.setOnClickListener(mClickListener);
			favouriteButton.setOnLongClickListener(mLongClickListener);
			favouriteButton.setOnDragListener(currentDragListener);
		} else {
			favouriteButton.setTag(Integer.MAX_VALUE);
			favouriteButton.setImageResource(R.drawable.ic_menu_add);
			favouriteButton.setOnClickListener(mClickListener);
			favouriteButton.setOnLongClickListener(mLongClickListener);
			favouriteButton.setOnDragListener(currentDragListener);
			lastButton = favouriteButton;
		}

		scheduleVisibility(v);
		// A rebuilt extra button would show the add icon, so during a drag it is switched back to
		// the delete icon.
		consolidateDuringDrag();

		return v;
	}

	public void scheduleVisibility(final View v) {
		// After 100 ms the view is hidden and shown again, which requests a fresh layout and
		// redraw.
		v.postDelayed(new Runnable() {
			public void run() {
				v.setVisibility(View.GONE);
				v.setVisibility(View.VISIBLE);
			}
		}, 100);
	}

	protected void consolidateDuringDrag() {
		if (lastButton != null && currentlyDragging) {
			lastButton.setImageResource(R.drawable.ic_menu_delete);
		}
	}

	public void InitDrag() {
		currentlyDragging = true;
		if (lastButton != null) {
			lastButton.setImageResource(R.drawable.ic_menu_delete);
		}
	}

	public void ExitDrag() {
		currentlyDragging = false;
		if (lastButton != null) {
			lastButton.setImageResource(R.drawable.ic_menu_add);
		}
	}

	public MyDragListener currentDragListener = new MyDragListener();

	class MyDragListener implements View.OnDragListener {
		/**
		 * Both drawables are loaded once per listener, and the single listener instance is shared
		 * by every button.
		 */
		Drawable enterShape = App.getAppContext().getResources()
				.getDrawable(R.drawable.button_hover_bg);
		Drawable normalShape = App.getAppContext().getResources()
				.getDrawable(ThemeSupport.GetIconBackground());

		@Override
		public boolean onDrag(View v, DragEvent event) {
			int action = event.getAction();
			switch (action) {
			case DragEvent.ACTION_DRAG_STARTED:
				currentlyDragged = null;
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				v.setBackgroundDrawable(enterShape);
				// Only tagged buttons enter the scroll logic, and container must already hold the
				// GridView or the cast fails.
				currentlyDraggedTargetPosition = (Integer) v.getTag();
				if (currentlyDraggedTargetPosition != null) {
					final GridView grid = ((GridView) FavouriteAdapter.this.container);
					final int cols = grid.getNumColumns();
					final int first = grid.getFirstVisiblePosition();
					final int last = grid.getLastVisiblePosition();
					// scroll up near the top edge, down near the bottom edge
					if ((currentlyDraggedTargetPosition - first) <= cols) {
						// For example, with 4 columns, first visible 8 and target tag 10, 10 - 8 =
						// 2 is within one row, so the grid scrolls to 4. From first visible 2, the
						// target -2 is clamped to 0. Near the bottom the grid scrolls one row past
						// the last visible item, capped at count minus one when the target is
						// beyond the count.
						final int target = grid.getFirstVisiblePosition() - cols;
						grid.smoothScrollToPosition((target < 0) ? 0 : target);
					} else if ((last - currentlyDraggedTargetPosition) <= cols) {
						final int target = grid.getLastVisiblePosition() + cols;
						grid.smoothScrollToPosition((target > grid.getCount()) ? grid
								.getCount() -1
								: target);
					}
				}
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				v.setBackgroundDrawable(normalShape);
				currentlyDraggedTargetPosition = null;
				break;
			case DragEvent.ACTION_DROP:
				v.setBackgroundDrawable(normalShape);
				ExitDrag();
				// Re-read from the view receiving the drop, so the target is the button under the
				// drop point.
				currentlyDraggedTargetPosition = (Integer) v.getTag();

				if (currentlyDraggedSourcePosition != null && currentlyDraggedTargetPosition!=null) {
					// Dropping on the extra button reports a removal of the source; any other
					// button reports a move from source to target. The listener for the chosen
					// case must be set.
					if (currentlyDraggedTargetPosition == Integer.MAX_VALUE) {
						channelRemovedListener
								.onChannelRemoved(currentlyDraggedSourcePosition);
					} else {
						channelDraggedListener.onChannelDragged(
								currentlyDragged, currentlyDraggedSourcePosition,
								currentlyDraggedTargetPosition);
					}
				}

				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// Every drag end, whether dropped or not, restores the add icon and clears all
				// shared drag state.
				ExitDrag();
				currentlyDragged = null;
				currentlyDraggedSourcePosition = null;
				currentlyDraggedTargetPosition = null;
				break;
			default:
				break;
			}
			return true;
		}
	}

}
