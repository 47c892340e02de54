/*
 * Lets the user pick a launcher shortcut from one list: three fixed rows (all favourites, an
 * overview and "right now"), then each favourite channel, then every channel. onCreate builds the
 * sectioned list, and the click listener turns the tapped position into a channel id, a name and
 * either an icon resource or a drawn bitmap. createShortCutResult wraps these into the activity
 * result, and the listener then always finishes the activity. Positions in the listener must match
 * the order of the sections added in onCreate.
 */
package com.cylevel.tvprogram.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.adapters.OverviewShortcutsAdapter;
import com.cylevel.tvprogram.adapters.SeparatedListAdapter;
import com.cylevel.tvprogram.adapters.VisbilityChannelCursorAdapter;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.Util;

import java.util.Arrays;

public class ShortcutActivity extends BaseActivity
{
	Database db;
	Cursor favouriteCursor;
	ListView shortcutList;
	int numberOfFavourites = 9;
	/**
	 * Values passed to createShortCutResult to choose the target activity; only the third fixed
	 * row uses MODE_RIGHTNOW.
	 */
	protected int MODE_NORMAL = 0;
	protected int MODE_RIGHTNOW = 1;


	/**
	 * Maps a list position to a shortcut: position 0 is the first section header, positions 1 to 3
	 * are the fixed rows, and every other position is read as a channel cursor row.
	 */
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			int iconId = -1;
			int mode = MODE_NORMAL;
			// the first shortcut row follows the section header
			int part = 1;
			Bitmap icon = null;
			String name = null;
			String channelid = null;

			getApplicationContext().getResources();

			// The post-increment compares before bumping, so the three branches test positions 1,
			// 2 and 3 in turn.
			if (position == part++)
			{
				if (favouriteCursor.moveToFirst())
				{
					int idIndex = favouriteCursor.getColumnIndex("id");

					StringBuilder sb = new StringBuilder();
					// Joins every favourite id, each followed by "#_#b"; ids 5 and 7 give
					// "5#_#b7#_#b". With no favourites, iconId stays -1 and no result is set.
					do
					{
						channelid = favouriteCursor.getString(idIndex);
						sb.append(channelid).append("#_#b");

					} while (favouriteCursor.moveToNext());

					channelid = sb.toString();
					iconId = R.drawable.shortuc_grid_favourite;
					name = getString(R.string.TVGUIDE_FavouriteStations);
					icon = null;

				}

			}
			else if (position == part++)
			{
				// No channel id is set here, so createShortCutResult targets OverviewActivity
				// instead of the channel list.
				iconId = R.drawable.shortuc_grid_graphic;
				name = getString(R.string.TVGUIDE_FavouriteStations);
				icon = null;
			}
			else if (position == part++)
			{
				iconId = R.drawable.shortuc_grid_rightnow;
				name = getString(R.string.RightNow);
				icon = null;
				mode = MODE_RIGHTNOW;
			}
			else
			{

				// A channel row: its id and title become the shortcut target and name, and its
				// logo is drawn onto a themed background to form the icon.
				Cursor channelCursor = (Cursor) shortcutList.getItemAtPosition(position);

				String packageName = getApplicationContext().getPackageName();
				channelid = channelCursor.getString(channelCursor.getColumnIndex("id"));
				name = channelCursor.getString(channelCursor.getColumnIndex("title"));

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				Bitmap channelLogoBitmap= null;
				// The logo is read from the app's files directory under "channels/" plus the row's
				// path column, decoded as ARGB_8888.
				channelLogoBitmap = BitmapFactory.decodeFile(getFilesDir() + "/channels/" + channelCursor.getString(channelCursor.getColumnIndex("path")), options);
				// A missing logo file leaves an empty logo, so the icon shows its background only.
				if (channelLogoBitmap == null)
					channelLogoBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

				// The icon is a square of the platform launcher icon size.
				int overlaySize = (int) getResources().getDimension(android.R.dimen.app_icon_size);

				BitmapFactory.Options newOptions = new BitmapFactory.Options();
				icon = Bitmap.createBitmap(overlaySize, overlaySize, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(icon);

				// Centres the logo: with a 48 px icon and a 32 px logo, x = 8 and the logo fills
				// 8..40; a 64 px logo gives x = -8, so it is drawn unscaled and cropped at the
				// edges.
				int x = (icon.getWidth() - channelLogoBitmap.getWidth()) / 2;
				int y = (icon.getHeight() - channelLogoBitmap.getHeight()) / 2;
				
				// The background is drawn first so the logo lands on top of it.
				Drawable background= getResources().getDrawable(ThemeSupport.GetIconBackground());
				background.setBounds(0, 0, overlaySize, overlaySize);
				background.draw(canvas);

				canvas.drawBitmap(channelLogoBitmap, new Rect(0, 0, channelLogoBitmap.getWidth(), channelLogoBitmap
						.getHeight()), new Rect(x, y, overlaySize - x, overlaySize - y), null);

			}

			// When no row produced an icon, no result is set and the activity finishes with the
			// default canceled result.
			if (iconId != -1 || icon != null)
				createShortCutResult(channelid, name, iconId, icon, mode);

			finish();
		}
	};

	/**
	 * Builds the result the launcher reads: the intent to launch, the label, and the icon as
	 * either a bitmap or a resource reference.
	 */
	private void createShortCutResult(String channelid, String name, int resId, Bitmap bitmap, int mode)
	{
		Intent targetIntent = null;
		Parcelable iconResource = null;

		if (mode == MODE_NORMAL)
		{
			// A channel id (one id or the joined favourites list) sends the shortcut to TVListView
			// with the id in "idkanalu".
			if (channelid != null)
			{
				Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
				shortcutIntent.setClassName("com.cylevel.tvprogram", TVListView.class.getName());
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shortcutIntent.putExtra("idkanalu", channelid);
				targetIntent = shortcutIntent;

				// A resource icon is needed only when no bitmap was drawn; channel rows always
				// supply a bitmap.
				if (bitmap == null)
					iconResource = Intent.ShortcutIconResource.fromContext(
							ShortcutActivity.this, resId);

			}
			else
			{
				Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
				shortcutIntent.setClassName("com.cylevel.tvprogram", OverviewActivity.class.getName());
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				targetIntent = shortcutIntent;
				if (bitmap == null)
					iconResource = Intent.ShortcutIconResource.fromContext(
							ShortcutActivity.this, resId);

			}
		}
		else if (mode == MODE_RIGHTNOW)
		{
			Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
			shortcutIntent.setClassName("com.cylevel.tvprogram", NowViewActivity.class.getName());
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			targetIntent = shortcutIntent;
			if (bitmap == null)
				iconResource = Intent.ShortcutIconResource.fromContext(
						ShortcutActivity.this, resId);
		}

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// A drawn bitmap takes precedence over the icon resource.
		if (bitmap != null)
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
		else
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		setResult(RESULT_OK, intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The sections are added below in the order the click listener expects: fixed rows,
		// favourites, all channels.
		setContentView(R.layout.shortcut_activity);

		ThemeSupport.SetBackgroundColor(findViewById(R.id.rootView), ThemeSupport.GetBackgroundColor());
		
		ThemeSupport.SetActionBar(this, getActionBar());
		
		Util.SetTitle(this,  getTitle().toString());

		App.GetInstance().StartTracking("Create shortcut");
		
		shortcutList = (ListView) findViewById(R.id.lstShortcut);
		shortcutList.setDividerHeight(1);
		
		shortcutList.setDivider(getResources().getDrawable(R.drawable.divider_bg));
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(ShortcutActivity.this);
		
		try
		{
			db = Database.getInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Without a database the method returns before any adapter is set, so the list stays
			// empty.
			return;
		}

		favouriteCursor = db.getFavouriteChannelsCursor();
		if (favouriteCursor != null)
			startManagingCursor(favouriteCursor);

		GlobalPreferences gp = new GlobalPreferences(getApplicationContext());

		// Lists channels across every region returned by getAllRegions(true).
		Cursor c = db.getChannelsCursor(true, Database.getInstance().convertRegions(Database.getInstance().getAllRegions(true)));
			

		if (c != null)
			startManagingCursor(c);

		// The three identical strings only give the first section its three rows, matched to
		// positions 1 to 3.
		OverviewShortcutsAdapter overviewAdapter = new OverviewShortcutsAdapter(this,
				R.layout.row_shortcut_favourites, R.id.text1, Arrays.asList(getString(R.string.RightNow),
						getString(R.string.RightNow), getString(R.string.RightNow)));
		
		adapter.addSection(getString(R.string.RightNow), overviewAdapter);

		
		VisbilityChannelCursorAdapter favouriteAdapter = new VisbilityChannelCursorAdapter(this,
		 R.layout.row_visibility, favouriteCursor, new String[] {}, new
		 int[] {}, false, true, false);
		
		adapter.addSection(getString(R.string.SHORTCUT_Favourite), favouriteAdapter);
		
		VisbilityChannelCursorAdapter tvGuideAdapter = new VisbilityChannelCursorAdapter(this,
				R.layout.row_visibility, c, new String[] {}, new
				 int[] {}, false, true, false);
				
		adapter.addSection(getString(R.string.SHORTCUT_All), tvGuideAdapter);
		
		
		shortcutList.setAdapter(adapter);
		shortcutList.setOnItemClickListener(clickListener);

	}

}
