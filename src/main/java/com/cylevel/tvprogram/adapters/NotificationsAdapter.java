/*
 * Lists notification entries as rows with a title, a start time, a logo and a delete button. Each
 * row and its delete button carry the row position as their tag. The shared click listeners use
 * that tag to fetch the entry from the list passed to the constructor and hand it to the select or
 * delete listener.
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
import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.listeners.NotificationClickedListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NotificationsAdapter extends ArrayAdapter<TVEntry> {

    private ArrayList<TVEntry> notifications;
    private TextView titleText;
    private TextView timeText;
    private ImageButton deleteButton;
    private Resources res;
    private ImageView logo;
    private NotificationClickedListener deleteClickedListener;
    private NotificationClickedListener selectedClickListener;
    /**
     * Formats start times as hour:minute followed by day.month.year with a four-digit year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");

    public NotificationsAdapter(Context context, int textViewResourceId, ArrayList<TVEntry> objects) {
        super(context, textViewResourceId, objects);
        this.notifications = objects;
        this.res = context.getResources();
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            // The tag is the position set in getView; only non-negative positions reach the
            // listener, and only if one has been set.
            if(position > -1) {
                if(NotificationsAdapter.this.deleteClickedListener != null) {
                    NotificationsAdapter.this.deleteClickedListener.onNotificationClickedListener(v, NotificationsAdapter.this.notifications.get(position));
                }
            }
        }
    };

    private View.OnClickListener viewClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();

            if(position > -1) {
                if(NotificationsAdapter.this.selectedClickListener != null) {
                    NotificationsAdapter.this.selectedClickListener.onNotificationClickedListener(v, NotificationsAdapter.this.notifications.get(position));
                }
            }
        }
    };

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled view without the delete button id came from another layout, so a fresh row is
        // inflated instead.
        if(view == null || view.findViewById(R.id.titleNotification) == null) {
            LayoutInflater vi = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.row_notifications, null);
        }
        TVEntry tvEntry = this.notifications.get(position);

        // A null entry returns the view unfilled, keeping whatever a recycled row showed.
        if (tvEntry != null) {
            view.setOnClickListener(viewClickedListener);
            // Tags are rewritten on every bind, so a recycled row reports its new position, not
            // the one it was created for.
            view.setTag(position);
            this.titleText = (TextView) view.findViewById(R.id.notification_title);
            this.timeText = (TextView) view.findViewById(R.id.notification_time);
            this.logo = (ImageView) view.findViewById(R.id.notification_image);
            this.deleteButton = (ImageButton) view.findViewById(R.id.titleNotification);
            deleteButton.setOnClickListener(deleteClickListener);
            deleteButton.setTag(position);
            // Title and time are set only when the layout has those views.
            if(this.titleText != null) {
                this.titleText.setText( tvEntry.getTitle());
            }

            if(this.timeText != null) {
                this.timeText.setText( dateFormat.format(tvEntry.getStartDate()));
            }
            // The logo comes from the entry's image path under the channels folder in the app's
            // files directory.
            File f = new File(super.getContext().getFilesDir() + "/channels/" + tvEntry.getImagePath());
            Picasso.get().load(f).into(logo);
        }

        return view;
    }

    public void setOnDeleteClickedListener(NotificationClickedListener listener) {
        this.deleteClickedListener = listener;
    }

    public void setOnNotificationSeletectedListener(NotificationClickedListener listener) {
        this.selectedClickListener = listener;
    }

    public TVEntry getItem(int index) {
        return super.getItem(index);
    }
}
