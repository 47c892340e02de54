/*
 * Shows watch list entries as rows with a display name and a delete button, and clears the time
 * text on every bind. Only the delete button reacts to clicks. Its tag holds the row position, and
 * the handler uses it to fetch the item from the shared list and pass it to the listener
 * registered with setOnDeleteClickedListener.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.WatchListItem;
import com.cylevel.tvprogram.listeners.WatchListClickedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WatchListAdapter extends ArrayAdapter<WatchListItem> {
    private ArrayList<WatchListItem> watchItems;
    private Resources res;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
    private WatchListClickedListener watchListDeleteClickListener;

    /**
     * These are reassigned on each getView call, so they refer only to the last bound row.
     */
    private TextView titleText;
    private TextView timeText;
    private ImageButton deleteButton;

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Reads the tag written in getView; if no listener is set the click is ignored.
            int position = (Integer) v.getTag();
            if(position > -1 && watchListDeleteClickListener != null)
                watchListDeleteClickListener.onWatchListClickedListener(v, watchItems.get(position));
        }
    };

    public WatchListAdapter(Context context, int textViewResourceId, ArrayList<WatchListItem> objects)
    {
        super(context, textViewResourceId, objects);
        // Keeps the same list instance as the superclass, so the delete handler sees the current
        // entries.
        this.watchItems = objects;
        this.res = context.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_watchlist, null);
        }
        WatchListItem item = watchItems.get(position);
        if(item != null)
        {
            v.setTag(position);
            this.titleText = (TextView) v.findViewById(R.id.notification_title);
            this.timeText = (TextView) v.findViewById(R.id.notification_time);
            this.deleteButton = (ImageButton) v.findViewById(R.id.titleNotification);
            deleteButton.setOnClickListener(deleteClickListener);
            // Refreshed on each bind, since a recycled button may carry an earlier position.
            deleteButton.setTag(position);

            // Both text views are null-checked, so a row layout without them still binds.
            if(titleText != null)
                titleText.setText(item.DisplayName);
            if(timeText != null)
                timeText.setText("");
        }
        return v;
    }

    public void setOnDeleteClickedListener(WatchListClickedListener listener)
    {
        watchListDeleteClickListener = listener;
    }

    public WatchListItem getItem(int position)
    {
        return super.getItem(position);
    }
}
