/*
 * Binds programme rows from a cursor and colours each one as past, running or upcoming. The
 * constructor reads column indexes and then decides which positions count as running. First come
 * the rows whose _id appears in the currentRunning cursor. For each channel not covered there, the
 * last row before the first upcoming programme is added. bindView compares each row's position
 * with firstGreenPosition and bluePositions to pick colours and a progress bar, then adds the
 * notification highlight, channel logo, date and genre strip. These positions are computed once,
 * from the cursor and the clock as they were at construction.
 */
package com.cylevel.tvprogram.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.TVEntryDetail;
import com.cylevel.tvprogram.activities.TVListView;
import com.cylevel.tvprogram.tvdatahandling.Genre;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Adapter, ktory zobrazuje programme v riadku
 * <p>
 * Binds programme rows, colouring past, running ("blue") and upcoming ("green") programmes
 * differently.
 */
public class ProgrammeCursorAdapter extends SimpleCursorAdapter {

    private Context mContext;

    private int xmlDetailIndex;

    private int descriptionColumnIndex;
    private int startColumnIndex;
    private int stopColumnIndex;
    private int titleColumnIndex;
    private int channelIDColumnIndex;
    private int channelRowIDColumnIndex;
    private int notificationIDColumnIndex;
    private int descriptionShortColumnIndex;
    private int genreIdColumnIndex;

    private TextView titleText;
    private TextView descriptionText;
    private TextView timeText;
    private TextView dateText;

    private ImageView bellImage;
    private ImageView allImage;
    private boolean displayChannelLogo = false;
    private boolean searchResults = false;

    /**
     * One flag per cursor row as counted at construction; an out-of-range position is swallowed by
     * the catch in toggleExpanded and expanded.
     */
    private boolean[] expanded;
    private ProgressBar progressBar;
    private ArrayList<Channel> channels = null;
    /**
     * Stays -1 when no programme starts after dateNow.
     */
    int firstGreenPosition = -1;
    private Resources res;
    private String packageName;
    private String[] weekdays;
    private Cursor currentRunning;
    private ArrayList<Integer> bluePositions;
    private ArrayList<Long> bluePositionsIDs;


    private SimpleDateFormat df = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dfLong = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Captured when the adapter is created, so the split between past and upcoming rows does not
     * move while the adapter lives.
     */
    private Date dateNow = Calendar.getInstance().getTime();

    private Genre genre;


    public ProgrammeCursorAdapter(Context context, int layout, Cursor curr, String[] from, int[] to,
                                  ArrayList<Channel> channels, boolean isSearchResults, Cursor currentRunningProgrammes) {
        super(context, layout, curr, from, to);


        mContext = context;
        genre = new Genre();
        searchResults = isSearchResults;
        currentRunning = currentRunningProgrammes;


        // curr must not be null: its count and column indexes are read here.
        expanded = new boolean[curr.getCount()];

        descriptionColumnIndex = curr.getColumnIndex("description");
        startColumnIndex = curr.getColumnIndex("start");
        stopColumnIndex = curr.getColumnIndex("stop");
        titleColumnIndex = curr.getColumnIndex("title");
        notificationIDColumnIndex = curr.getColumnIndex("notifications");
        channelIDColumnIndex = curr.getColumnIndex("channel");
        channelRowIDColumnIndex = curr.getColumnIndex("_id");
        descriptionShortColumnIndex = curr.getColumnIndex("descriptionshort");
        xmlDetailIndex = curr.getColumnIndex("xml_detail");
        genreIdColumnIndex = curr.getColumnIndex("genre");

        res = mContext.getResources();
        packageName = mContext.getPackageName();


        // Logos are shown only for more than one channel; with zero or one channel the channels
        // field stays null and displayChannelLogo stays false.
        if (channels != null && channels.size() > 1) {
            displayChannelLogo = true;
            this.channels = channels;
        }

        // Indexed by Calendar's day constants, Sunday being 1, and bindView relies on that
        // mapping.
        weekdays = new DateFormatSymbols().getWeekdays();

        ArrayList<Channel> remainingChannels = new ArrayList<Channel>();
        // Copied so that removing channels while matching running programmes leaves the caller's
        // list intact; a null list leaves the copy empty.
        if (channels != null)
            remainingChannels.addAll(channels);
        // The order matters. findRunningProgrammes removes channels from remainingChannels and
        // firstGreenPosition must be known before the per-channel fallback runs, so only channels
        // without a running row get a fallback position.
        bluePositionsIDs = findRunningProgrammes(remainingChannels);
        firstGreenPosition = getFirstGreenPosition();
        bluePositions = getBluePositions(bluePositionsIDs);
        bluePositions.addAll(getBluePositions(firstGreenPosition, remainingChannels));
    }

    // Collects row ids of running programmes and drops their channels from the given list
    private ArrayList<Long> findRunningProgrammes(ArrayList<Channel> channels) {
        ArrayList<Long> running = new ArrayList<Long>();
        if (currentRunning != null && currentRunning.moveToFirst()) {
            do {
                // channelIDColumnIndex comes from the main cursor and is applied to currentRunning
                // as well, so both cursors must have the channel column at the same index.
                running.add(currentRunning.getLong(currentRunning.getColumnIndex("_id")));
                for (int i = 0; i < channels.size(); i++) {
                    if (channels.get(i).getId().equalsIgnoreCase(currentRunning.getString(channelIDColumnIndex))) {
                        channels.remove(i);
                        // Setting i to the size ends the loop after the first match, so each
                        // running programme removes at most one channel.
                        i = channels.size();
                    }
                }
            } while (currentRunning.moveToNext());
        }
        return running;
    }


    /**
     * Maps row ids to positions with a full scan of the main cursor, moving that cursor as it
     * goes.
     */
    private ArrayList<Integer> getBluePositions(ArrayList<Long> positionIds) {
        Cursor cursor = super.getCursor();
        ArrayList<Integer> res = new ArrayList<Integer>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (positionIds.contains(cursor.getLong(channelRowIDColumnIndex)))
                    res.add(cursor.getPosition());
            } while (cursor.moveToNext());

        }
        return res;
    }

    // For each channel, finds the last programme before the first upcoming one
    private ArrayList<Integer> getBluePositions(int firstGreen, ArrayList<Channel> channels) {
        Cursor cursor = super.getCursor();
        ArrayList<Integer> res = new ArrayList<Integer>();
        String channelids[] = new String[channels.size()];
        boolean found = false;
        int i = 0;

        for (Channel channel : channels) {
            channelids[i] = channel.getId();
            i++;
        }


        for (Channel channel : channels) {
            // With firstGreen of 0 or -1 the move fails and no channel gets a position. Otherwise
            // the scan walks backwards until the channel matches. For example, with firstGreen 10
            // and the channel's last earlier row at 7, rows 9, 8 and 7 are checked and 7 is added.
            // found is reset for each channel.
            if (cursor.moveToPosition(firstGreen - 1)) {
                found = false;
                do {
                    if (cursor.getString(channelIDColumnIndex).equalsIgnoreCase(channel.getId())) {
                        res.add(cursor.getPosition());
                        found = true;
                    }
                } while (cursor.moveToPrevious() && (!found));
            }
        }
        return res;
    }

    /**
     * Returns the first row whose start is strictly after dateNow. bindView treats every later
     * position as upcoming, so this split matches real time only when the cursor is ordered by
     * start.
     */
    public int getFirstGreenPosition() {
        int pos = -1;
        Date channelstart;
        boolean found = false;

        Cursor cursor = super.getCursor();
        if (cursor.moveToFirst()) {
            do {

                channelstart = new Date(cursor.getLong(startColumnIndex));
                found = channelstart.after(dateNow);
                if (found) {
                    pos = cursor.getPosition();
                    break;
                }
            } while (cursor.moveToNext());
        }
        return pos;
    }

    /**
     * Returns the smallest of firstGreenPosition and the running positions. For example,
     * firstGreen 12 and running positions 9 and 11 give 9. When firstGreenPosition is -1 the
     * result stays -1, since no position is below it.
     */
    public int getFirstBlueOrGreenPosition() {
        int firstBlueOrGreen = firstGreenPosition;
        for (int position : bluePositions) {
            if (position < firstBlueOrGreen)
                firstBlueOrGreen = position;
        }
        return firstBlueOrGreen;
    }


    /**
     * Unlike getFirstGreenPosition, a start equal to time counts. The result is -1 when every row
     * starts earlier.
     */
    public int getTimePosition(long time) {
        int pos = -1;
        long channelstart;
        boolean found = false;

        Cursor cursor = super.getCursor();
        if (cursor.moveToFirst()) {
            do {

                channelstart = cursor.getLong(startColumnIndex);
                found = channelstart >= time;
                if (found) {
                    pos = cursor.getPosition();
                    break;
                }
            } while (cursor.moveToNext());
        }
        return pos;
    }


    @Override
    public View newView(Context context, Cursor cur, ViewGroup parent) {

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.row, null);
        // The theme is applied to the progress bar once per new view; bindView only changes its
        // visibility and value.
        ThemeSupport.SetProgressBar(context, (ProgressBar) view.findViewById(R.id.currentProgrammeProgress));
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        if (cursor == null) {
            return;
        }
        // Any exception is logged and leaves the row partly bound.
        try {
            descriptionText = (TextView) view.findViewById(R.id.bottomtext);
            timeText = (TextView) view.findViewById(R.id.time);
            bellImage = (ImageView) view.findViewById(R.id.bellImage);
            progressBar = (ProgressBar) view.findViewById(R.id.currentProgrammeProgress);


            titleText = (TextView) view.findViewById(R.id.toptext);

            titleText.setText(cursor.getString(titleColumnIndex));
            Date start = new Date(cursor.getLong(startColumnIndex));
            if (!Util.isEmpty(cursor.getString(descriptionShortColumnIndex))) {
                descriptionText.setText(cursor.getString(descriptionShortColumnIndex));
            } else {
                descriptionText.setText(cursor.getString(descriptionColumnIndex));
            }
            timeText.setText(df.format(start));

            Integer[] colors = null;

            // Every row from the first upcoming one onward uses the upcoming colours, with no
            // progress bar.
            if (cursor.getPosition() >= firstGreenPosition
                    && firstGreenPosition != -1) {
                colors = ThemeSupport.GetProgramListFutureColors();
                progressBar.setVisibility(View.GONE);
            } else if (bluePositions.contains(cursor.getPosition())) {
                colors = ThemeSupport.GetProgramListRunningColors();

                long stop = cursor.getLong(stopColumnIndex);
                // A stop of zero or less is treated as unknown, so no bar is drawn.
                if (stop > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Example: start 20:00, stop 21:00, now 20:15 gives remaining 45
                    // min, 75 percent, and progress shown as 25.
                    long programmeLength = stop - start.getTime();
                    // Measured against the current clock, not against dateNow.
                    long remaining = stop - Calendar.getInstance().getTime().getTime();
                    int remainingPercent = (int) ((remaining * 100) / programmeLength);
                    progressBar.setProgress(100 - remainingPercent);
                } else {
                    progressBar.setVisibility(View.GONE);
                }

            } else {
                progressBar.setVisibility(View.GONE);
                colors = ThemeSupport.GetProgramListOldColors();
            }


            // Each colour array is read in the order time, title, description.
            timeText.setTextColor(colors[0]);
            titleText.setTextColor(colors[1]);
            descriptionText.setTextColor(colors[2]);


            // highlight rows that have a notification
            if (cursor.getInt(notificationIDColumnIndex) > 0) {
                view.setBackgroundResource(ThemeSupport.GetOverviewNotifiedColor());
                bellImage.setVisibility(View.VISIBLE);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                bellImage.setVisibility(View.GONE);
            }

            TVEntryDetail.deserialize(cursor.getString(xmlDetailIndex));

            if (displayChannelLogo) {
                allImage = (ImageView) view.findViewById(R.id.programme_AllLogo);
                String cid = cursor.getString(channelIDColumnIndex);
                allImage.setVisibility(View.VISIBLE);

                // The tag carries the channel id to channelLogoClickedListener.
                allImage.setTag(cid);

                allImage.setOnClickListener(channelLogoClickedListener);

                // When no channel matches, the image is not reloaded.
                for (Channel channel : channels) {

                    if (channel.getId().equalsIgnoreCase(cid)) {
                        Picasso.get().load(new File(channel.getIconFile(context))).into(allImage);
                        break;
                    }
                }
            }
            // searchResults is fixed at construction, so either every row shows the date or none
            // does.
            if (searchResults) {
                dateText = (TextView) view.findViewById(R.id.row_dateText);

                // Date.getDay gives 0 for Sunday, so adding 1 matches the weekdays index; Monday
                // gives 1 and reads weekdays[2].
                dateText.setText(dfLong.format(start) + " (" + weekdays[start.getDay() + 1] + ")");
                dateText.setVisibility(View.VISIBLE);
            }
            // The genre strip is transparent when the genre is null, its colour is disabled, or no
            // colour is returned.
            if (cursor.isNull(genreIdColumnIndex)) {
                view.findViewById(R.id.row_viewGenre).setBackgroundColor(Color.TRANSPARENT);
            } else {
                int genreId = cursor.getInt(genreIdColumnIndex);
                if (genre.isEnabledColor(genreId, mContext)) {
                    Integer color = genre.getGengreColor(
                            cursor.getInt(genreIdColumnIndex), mContext);
                    if (color != null) {
                        view.findViewById(R.id.row_viewGenre).setBackgroundColor(
                                color);
                    } else {
                        view.findViewById(R.id.row_viewGenre).setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    view.findViewById(R.id.row_viewGenre).setBackgroundColor(Color.TRANSPARENT);
                }
            }

        } catch (Exception e) {
            Log.e("Tiviko", "Chyba pri bindovani itemu jednej relacie", e);
        }
    }

    private View.OnClickListener channelLogoClickedListener = new View.OnClickListener() {
        public void onClick(View v) {

            String cid = (String) v.getTag();
            // An empty channel id is ignored; any other id opens TVListView with the id under
            // "idkanalu".
            if (cid.length() <= 0) {
                return;
            }

            Intent intentTV = new Intent(mContext, TVListView.class);
            intentTV.putExtra("idkanalu", cid);
            mContext.startActivity(intentTV);
        }
    };


    /**
     * Reruns the current cursor's query; the running and upcoming positions from the constructor
     * are not recomputed.
     */
    public boolean requery() {
        return super.getCursor().requery();
    }

    public void toggleExpanded(int position) {
        try {
            expanded[position] = !expanded[position];
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public void expanded(int position, boolean isExpanded) {
        try {
            expanded[position] = isExpanded;
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Moves the shared cursor to the position and builds the entry there; returns null when the
     * move fails or building throws.
     */
    public TVEntry getTVEntry(int position) {

        try {
            Cursor cursor = getCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                return Database.makeEntry(cursor);
            }
        } catch (Exception e) {
            Log.e("Tiviko", "Chyba v getTVEntry", e);
        }
        return null;
    }

    /**
     * Returns null for every position; getTVEntry builds a row's entry from the cursor.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }


}
