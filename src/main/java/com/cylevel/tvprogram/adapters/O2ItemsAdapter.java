/*
 * Binds recording items to row_o2 rows. Each row shows the programme name, start date and time, a
 * logo decoded from a file path, a watched or not-watched label in its own colour, and a progress
 * indicator while the item is sending a request. The constructor resolves the label strings and
 * colours once, so getView only reads fields. getView reuses a recycled view when one is passed
 * and sets every shown field on each call, so a recycled row shows no stale values.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.o2.dto.O2RecordingListItem;

import java.text.SimpleDateFormat;
import java.util.List;

public class O2ItemsAdapter extends ArrayAdapter<O2RecordingListItem> {

    Resources res = null;
    String packageName = null;
    LayoutInflater inflater;
    /**
     * Overwritten on every getView call, so it only holds the item bound last.
     */
    O2RecordingListItem currentItem;
    /**
     * Day.month.year, two spaces, then 24-hour time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  HH:mm");
    TextView txtWatched;
    private String watchedString;
    private String notWatchedString;
    private int watchedColor;
    private int notWatchedColor;

    public O2ItemsAdapter(Context ctx, List<O2RecordingListItem> data) {
        super(ctx, 0, data);
        inflater = (LayoutInflater) super.getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        res = ctx.getResources();
        packageName = ctx.getPackageName();

        watchedString = ctx.getString(R.string.O2_Watched);
        notWatchedString = ctx.getString(R.string.O2_NotWatched);

        watchedColor = ctx.getResources().getColor(R.color.watched_bluecolor);
        notWatchedColor = ctx.getResources().getColor(R.color.notwatched_greencolor);
    }

    @Override
    public int getCount() {
        // Delegates unchanged, so the count is the size of the list passed to the constructor.
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_o2, null);
        }

        currentItem = super.getItem(position);
        // A null item leaves the view unbound, either as freshly inflated or with a recycled row's
        // contents.
        if (currentItem == null)
            return convertView;


        TextView txtTitle = (TextView) convertView.findViewById(R.id.o2item_txtTitle);
        txtTitle.setText(currentItem.getProgrammeName());

        TextView txtStartTime = (TextView) convertView.findViewById(R.id.o2item_txtStarttime);
        txtStartTime.setText(dateFormat.format(currentItem.getStartTime()));

        // Without an image path the logo is cleared, so a recycled row keeps no earlier item's
        // image.
        ImageView imgLogo = (ImageView) convertView.findViewById(R.id.o2item_imgLogo);
        if (currentItem.getImagePath() != null) {
            // The drawable is decoded from the file again on every bind, including when a row is
            // recycled.
            imgLogo.setImageDrawable(Drawable.createFromPath(currentItem.getImagePath()));
        } else {
            imgLogo.setImageDrawable(null);
        }

        txtWatched = (TextView) convertView.findViewById(R.id.o2item_txtStatus);
        // Text and colour are set together in both branches, so a recycled row never pairs one
        // item's label with another item's colour.
        if (currentItem.isWatched()) {
            txtWatched.setText(watchedString);
            txtWatched.setTextColor(watchedColor);
        } else {
            txtWatched.setText(notWatchedString);
            txtWatched.setTextColor(notWatchedColor);
        }

        // Visibility is set in both directions so a recycled row does not keep an earlier item's
        // spinner.
        if (currentItem.isSendingRequest()) {
            convertView.findViewById(R.id.o2item_progressBar1).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.o2item_progressBar1).setVisibility(View.GONE);
        }

        return convertView;
    }
}
