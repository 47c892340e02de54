/*
 * Binds SerialInfo entries to rows that show a name over a background image, which Picasso loads
 * from the entry's Image. getView records the position as the row's tag. The shared click handler
 * uses that tag to fetch the entry from the list and hand it to the listener set with
 * setOnSeriesClickedListener.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.listeners.SeriesClickedListener;
import com.cylevel.tvprogram.network.SerialInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SeriesAdapter extends ArrayAdapter<SerialInfo> {
    private ArrayList<SerialInfo> series;
    private Resources res;

    /**
     * These are reassigned on every bind, so they refer to the last row bound.
     */
    private TextView title;
    private ImageView bg;

    private SeriesClickedListener selectedClickListener;

    private View.OnClickListener viewClickedListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The position comes from the tag set in getView; without a listener the click does
            // nothing.
            int position = (Integer) v.getTag();
            if(position > -1 && selectedClickListener != null)
                selectedClickListener.onSeriesClickedListener(v, series.get(position));
        }
    };

    public SeriesAdapter(Context context, int textViewResourceId, ArrayList<SerialInfo> objects)
    {
        super(context, textViewResourceId, objects);
        // Shares the list given to the superclass, so clicks resolve against the same entries.
        this.series = objects;
        this.res = context.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A null convertView means there is no row to recycle, so a fresh row_series layout is
        // inflated.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_series, null);
        }
        SerialInfo item = series.get(position);
        if(item != null)
        {
            v.setOnClickListener(viewClickedListener);
            // Updated on each bind because a recycled row may carry an older position.
            v.setTag(position);
            this.title = (TextView) v.findViewById(R.id.series_title);
            this.bg = (ImageView) v.findViewById(R.id.series_bg_panel);
            title.setText(item.Name);
            // Without an image URL a recycled row's pending load is cancelled and its picture
            // cleared.
            if(item.Image != null)
                Picasso.get().load(item.Image).into(this.bg);
            else {
                Picasso.get().cancelRequest(this.bg);
                this.bg.setImageDrawable(null);
            }
        }
        return v;
    }

    public void setOnSeriesClickedListener(SeriesClickedListener listener)
    {
        selectedClickListener = listener;
    }

    public SerialInfo getItem(int position)
    {
        return super.getItem(position);
    }
}
