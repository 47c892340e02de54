/*
 * Shows shortcut rows, each with a text and an icon chosen by position. Positions 0, 1 and 2 get
 * the favourite, graphic and right-now icons. Any later row keeps the icon from the layout or from
 * a recycled view.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.tvprogram.R;

import java.util.List;

public class OverviewShortcutsAdapter extends ArrayAdapter<String> {

    LayoutInflater inflater = null;

    public OverviewShortcutsAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        inflater = (LayoutInflater) super.getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The row layout is inflated with no parent and only when no recycled view is given.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_shortcut_favourites, null);

        if (position == 0) {
            ((ImageView) convertView.findViewById(R.id.shortcut_icon)).setImageResource(R.drawable.shortuc_grid_favourite);
        } else if (position == 1) {
            ((ImageView) convertView.findViewById(R.id.shortcut_icon)).setImageResource(R.drawable.shortuc_grid_graphic);
        } else if (position == 2) {
            ((ImageView) convertView.findViewById(R.id.shortcut_icon)).setImageResource(R.drawable.shortuc_grid_rightnow);
        }

        // text1 is found in row_shortcut_favourites itself; the text comes from the list item at
        // the same position.
        TextView tv = (TextView) convertView.findViewById(R.id.text1);

        tv.setText(getItem(position));

        return convertView;
    }

}
