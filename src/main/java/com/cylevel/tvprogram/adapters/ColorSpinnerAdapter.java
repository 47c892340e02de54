package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Spinner of colour swatches. No colour is white: Genre uses -1 (0xFFFFFFFF) for "no colour".
 */
public class ColorSpinnerAdapter extends BaseAdapter {
    private static final int[] COLORS = { 0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA,
            0xFFFB8C00, 0xFF00ACC1, 0xFF6D4C41, 0xFFD81B60, 0xFF757575 };
    private final Context context;

    public ColorSpinnerAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
        return COLORS.length;
    }

    public Object getItem(int position) {
        return COLORS[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemPosition(int color) {
        for (int i = 0; i < COLORS.length; i++)
            if (COLORS[i] == color) return i;
        return -1;
    }

    public int getItemColor(int position) {
        return COLORS[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View swatch = convertView != null ? convertView : new View(context);
        swatch.setMinimumHeight((int) (32 * context.getResources().getDisplayMetrics().density));
        swatch.setBackgroundColor(COLORS[position]);
        return swatch;
    }
}
