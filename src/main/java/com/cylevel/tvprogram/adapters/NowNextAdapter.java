/*
 * Fills each list row with a channel's current and next programme. The row's first show supplies
 * the title, start time and a progress bar, the second supplies the title and start time of what
 * follows, and the channel icon is loaded from a file in app storage. getView inflates now_row
 * only when no recycled view is passed, styling the progress bar only at that point, and looks the
 * child views up again on every call. The view fields are overwritten on each bind, so they only
 * ever hold the row bound last.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylevel.tvprogram.NowViewInfo;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NowNextAdapter extends ArrayAdapter<NowViewInfo> {
    private ArrayList<NowViewInfo> data;
    private TextView firstText;
    private TextView firstTime;
    private TextView secondText;
    private TextView secondTime;
    private ProgressBar firstProgress;
    private ImageView channelImage;
    private Resources res;
    private Context ctx;
    /**
     * Formats start times as 24-hour hours and minutes; one instance is shared by every row.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    /**
     * The list is kept so getView can index it directly with data.get(position); a position past
     * its end throws.
     */
    public NowNextAdapter(Context context, int layoutResourceId, ArrayList<NowViewInfo> data) {
        super(context, layoutResourceId, data);
        this.data = data;
        this.ctx = context;
        res = context.getResources();
    }

    @Override
    public NowViewInfo getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Only a newly inflated row gets the max of 100 and the theme styling; a recycled row
        // keeps both from when it was first inflated.
        if (convertView == null) {
            convertView = ((LayoutInflater) super.getContext()
                    .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.now_row, null);

            firstProgress = (ProgressBar) convertView.findViewById(R.id.now_row_first_progress);
            firstProgress.setMax(100);
            ThemeSupport.SetProgressBar(ctx, firstProgress);


        }

        // Looked up again on every call because the field may still point at the bar of a
        // different, earlier row.
        firstProgress = (ProgressBar) convertView.findViewById(R.id.now_row_first_progress);

        NowViewInfo nvi = data.get(position);

        if (nvi != null) {
            convertView.setTag(position);

            firstText = (TextView) convertView.findViewById(R.id.now_row_first_text);
            firstTime = (TextView) convertView.findViewById(R.id.now_row_first_time);
            secondText = (TextView) convertView.findViewById(R.id.now_row_second_text);
            secondTime = (TextView) convertView.findViewById(R.id.now_row_second_time);
            channelImage = (ImageView) convertView.findViewById(R.id.now_row_channelImage);


            // Each slot is hidden when its show is absent, so a recycled row shows no leftover
            // text; with one show the first slot is visible and the second is hidden.
            if (nvi.Shows.size() > 0) {

                firstText.setText(nvi.Shows.get(0).getTitle());
                firstTime.setText(dateFormat.format(nvi.Shows.get(0).getStartDate()));

                firstProgress.setVisibility(View.VISIBLE);
                // The value is drawn against the max of 100 set when the row was inflated.
                firstProgress.setProgress(TVEntry.CalculateProgress(nvi.Shows.get(0).getStartDate(), nvi.Shows.get(0).getStopDate()));

                firstText.setVisibility(View.VISIBLE);
                firstTime.setVisibility(View.VISIBLE);

            } else {
                firstText.setVisibility(View.GONE);
                firstTime.setVisibility(View.GONE);
                firstProgress.setVisibility(View.GONE);
            }

            // The next programme gets only a title and start time, with no progress bar.
            if (nvi.Shows.size() > 1) {
                secondText.setText(nvi.Shows.get(1).getTitle());
                secondTime.setText(dateFormat.format(nvi.Shows.get(1).getStartDate()));

                secondText.setVisibility(View.VISIBLE);
                secondTime.setVisibility(View.VISIBLE);
            } else {
                secondText.setVisibility(View.GONE);
                secondTime.setVisibility(View.GONE);
            }

            // The icon path is built as <files dir>/channels/<icon file name> of the row's channel.
            Picasso.get().load(new File(super.getContext().getFilesDir() + "/channels/" + nvi.Channel.getIconFileName())).into(channelImage);
        }


        // When the item is null, the view is returned as it came, so a recycled row keeps its
        // earlier contents.
        return convertView;

    }

}
