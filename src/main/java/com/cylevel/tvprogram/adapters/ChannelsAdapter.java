/*
 * Shows each channel from a list as a title with an icon loaded from that channel's icon file.
 * Each row is either inflated from the icon layout or reused, then filled from the channel at its
 * position.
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

import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ChannelsAdapter extends ArrayAdapter<Channel> {
	
	/**
	 * Field initializers run after the super constructor, so the context they read is already set.
	 */
	Resources res = super.getContext().getResources();
	String packageName = super.getContext().getPackageName();
	LayoutInflater vi = (LayoutInflater) super.getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
	Channel currentChannel;
	TextView tv;
	ImageView iv;

	public ChannelsAdapter(Context context, ArrayList<Channel> channels) {
		super(context, 0, channels);
	}

	public int getCount() {
		return super.getCount();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = vi.inflate(R.layout.icon, null);
		}
		currentChannel = super.getItem(position);
		// A null channel leaves the row as it was inflated or recycled, with its old text and
		// image.
		if (currentChannel != null) {
			tv = (TextView) v.findViewById(R.id.icon_text);
			tv.setText(currentChannel.getTitle());
			iv = (ImageView) v.findViewById(R.id.icon_image);
			File f = new File(currentChannel.getIconFile(parent.getContext()));
			Picasso.get().load(f).into(iv);
		}

		return v;
	}
}
