package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins adapters into one list, each section led by a disabled header row with its title.
 */
public class SeparatedListAdapter extends BaseAdapter {
    private static final int TYPE_SECTION_HEADER = 0;
    private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    private final LayoutInflater inflater;

    public SeparatedListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addSection(String section, Adapter adapter) {
        sections.put(section, adapter);
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        for (Map.Entry<String, Adapter> section : sections.entrySet()) {
            Adapter adapter = section.getValue();
            if (position == 0) return section.getKey();
            if (position <= adapter.getCount()) return adapter.getItem(position - 1);
            position -= adapter.getCount() + 1;
        }
        return null;
    }

    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : sections.values()) {
            if (position == 0) return TYPE_SECTION_HEADER;
            if (position <= adapter.getCount()) return type + adapter.getItemViewType(position - 1);
            position -= adapter.getCount() + 1;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        for (Map.Entry<String, Adapter> section : sections.entrySet()) {
            Adapter adapter = section.getValue();
            if (position == 0) {
                // Headers are not recycled: the list may pass a section's row as convertView.
                TextView header = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                header.setText(section.getKey());
                return header;
            }
            if (position <= adapter.getCount()) return adapter.getView(position - 1, convertView, parent);
            position -= adapter.getCount() + 1;
        }
        return null;
    }
}
