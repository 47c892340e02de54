/*
 * Builds list rows for search results, drawing each SearchResultItem as a channel, a show or a
 * serial depending on which of its fields is non-null, checked in that order. getView stores the
 * row's position as the tag of both the row and its add button. The two click handlers read that
 * tag back, look the item up in the shared list, and pass it, or its Channel, to whichever
 * listener was registered through the setters. Icons are loaded with Picasso from local files.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.listeners.ChannelAddClickedListener;
import com.cylevel.tvprogram.listeners.SearchClickedListener;
import com.cylevel.tvprogram.network.SearchResultItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {
    private ArrayList<SearchResultItem> searchResults;
    private Resources res;
    /**
     * Formats a show's start as day.month.year, then two spaces, a pipe and two spaces, then the
     * time on a 24-hour clock.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  |  HH:mm");
    private SearchClickedListener selectedClickListener;
    private ChannelAddClickedListener channelAddClickListener;

    /**
     * These row views are reassigned on every getView call, so between calls they point only at
     * the most recently bound row.
     */
    private TextView titleText;
    private TextView timeText;
    private ImageView logo;
    private ImageButton addButton;

    /**
     * Reads the position stored by getView; when no listener is set the click does nothing.
     */
    private View.OnClickListener viewClickedListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if(position > -1 && selectedClickListener != null)
                selectedClickListener.onSearchClickedListener(v, searchResults.get(position));
        }
    };

    /**
     * Uses the same tag lookup as the row handler, but belongs to the add button and passes only
     * the result's Channel.
     */
    private View.OnClickListener channelClickedListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if(position > -1 && channelAddClickListener != null)
                channelAddClickListener.onChannelAddClickedListener(v, searchResults.get(position).Channel);
        }
    };

    public SearchResultAdapter(Context context, int textViewResourceId, ArrayList<SearchResultItem> objects)
    {
        super(context, textViewResourceId, objects);
        // Keeps the same list reference given to the superclass, so the click handlers index into
        // the adapter's own data.
        this.searchResults = objects;
        this.res = context.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as it is, so each of the three branches below sets the
        // visibility of the logo, time and add button itself to keep earlier state from carrying
        // over.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_search, null);
        }
        SearchResultItem item = searchResults.get(position);
        if(item != null)
        {
            v.setOnClickListener(viewClickedListener);
            // The click handlers use this position, and it must be set on each bind because a
            // recycled row may have held another position.
            v.setTag(position);
            this.titleText = (TextView) v.findViewById(R.id.notification_title);
            this.timeText = (TextView) v.findViewById(R.id.notification_time);
            this.logo = (ImageView) v.findViewById(R.id.notification_image);
            this.addButton = (ImageButton) v.findViewById(R.id.notification_button);
            addButton.setOnClickListener(channelClickedListener);
            addButton.setTag(position);

            if(item.Channel != null)
            {
                if(item.Channel.OriginalObject != null)
                {
                    // Loaded only when a local channel object exists; otherwise a recycled row's
                    // pending load is cancelled and its image cleared.
                    Picasso.get().load(new File(item.Channel.OriginalObject.getIconFile(getContext()))).into(this.logo);
                } else {
                    Picasso.get().cancelRequest(this.logo);
                    this.logo.setImageDrawable(null);
                }
                titleText.setText(item.Channel.Title);
                logo.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                // The add button appears only for a channel with a local object whose favourite
                // number is zero or less; a positive number, or no local object, hides it.
                if(item.Channel.OriginalObject != null)
                {
                    if(item.Channel.OriginalObject.getFavouriteNumber() > 0)
                    {
                        addButton.setVisibility(View.GONE);
                    } else {
                        addButton.setVisibility(View.VISIBLE);
                    }
                }else {
                    addButton.setVisibility(View.GONE);
                }
            } else if(item.Show != null)
            {
                titleText.setText(item.Show.Name);
                // Show rows are the only ones that display a time.
                timeText.setText(dateFormat.format(item.Show.Start));
                if(item.Show.OriginalChannelObject != null)
                {
                    Picasso.get().load(new File(item.Show.OriginalChannelObject.getIconFile(getContext()))).into(this.logo);
                } else {
                    Picasso.get().cancelRequest(this.logo);
                    this.logo.setImageDrawable(null);
                }
                logo.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
            } else if(item.Serial != null) {
                // Serial rows show just the name, with the logo, time and add button hidden.
                titleText.setText(item.Serial.Name);
                logo.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
            }
        }
        return v;
    }

    public void setOnSearchClickedListener(SearchClickedListener listener)
    {
        selectedClickListener = listener;
    }

    public void setOnChannelClickedListener(ChannelAddClickedListener listener)
    {
        channelAddClickListener = listener;
    }

    public SearchResultItem getItem(int position)
    {
        return super.getItem(position);
    }
}
