/*
 * Builds the region-choice dialog: a multi-choice list of all regions with their channel counts,
 * pre-checked from the database. Its OK button saves the choice and reports it through
 * RegionSelectedListener. The selected-region list is shared between the item click listener and
 * the OK handler, while cancelling reports the regions already stored as selected.
 */
package com.cylevel.tvprogram.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.network.RegionInfo;

import java.util.ArrayList;
import java.util.List;

public class Dialogs {
    public static void ShowFirstStartDialog(final Context ctx, final boolean cancelable, String title, final RegionSelectedListener listener)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(R.string.MAIN_ChooseRegion);
        alert.setCancelable(cancelable);

        // The three parallel lists are appended to together, so the index which passed to the
        // click listener points to the same region in each of them.
        ArrayList<CharSequence> checkBoxes = new ArrayList<>();
        ArrayList<Boolean> checkedStates = new ArrayList<>();
        final ArrayList<String> regionIds = new ArrayList<>();
        final ArrayList<String> selectedRegions = new ArrayList<>();

        Database database = Database.getInstance();

        List<RegionInfo> allRegions = database.getAllRegions(false);
        for (RegionInfo info : allRegions)
        {
            // A label looks like "North (12x)" for a region named North that has 12 channels.
            checkBoxes.add(info.Name + " (" + Database.getInstance().getChannelsCountForRegion(info.Id) + "x)");

            regionIds.add(info.Id);

            // A null IsSelected counts as unchecked. Only Boolean true checks the row and adds the
            // region to selectedRegions.
            if ((info.IsSelected == null) || (info.IsSelected.compareTo(true) != 0)) {
                checkedStates.add(false);
            } else {
                selectedRegions.add(info.Id);
                checkedStates.add(true);
            }
        }

        CharSequence[] allArray = checkBoxes.toArray(new CharSequence[checkBoxes.size()]);
        boolean[] checkedList = new boolean[checkedStates.size()];
        for (int i = 0; i < checkedStates.size(); i++)
            checkedList[i] = checkedStates.get(i);

        alert.setMultiChoiceItems(allArray, checkedList, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked)
                {
                    selectedRegions.add(regionIds.get(which));
                }
                else
                {
                    selectedRegions.remove(regionIds.get(which));
                }
            }
        });

        // No handler is given here because the default one would always dismiss the dialog. The
        // real handler is attached to the button after show(), so it can keep the dialog open.
        alert.setPositiveButton(R.string.COMMON_OK,null);

        final AlertDialog dialog = alert.create();
        // When the activity is already finishing, the dialog is not shown and the listener is
        // never called.
        if ((ctx instanceof Activity) && (((Activity)ctx).isFinishing() == true))
        {
            return;
        }
        dialog.show();
        // getButton only returns the button once the dialog has been shown, which is why this step
        // comes after show().
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty selection keeps the dialog open and shows a toast, so at least one
                // region is always saved.
                if (selectedRegions.size() > 0) {
                    Database.getInstance().selectRegions(selectedRegions);
                    App.GetInstance().MarkFavouritesChanged();
                    dialog.dismiss();
                    if (listener != null)
                        listener.onRegionsSelected(selectedRegions);
                }
                else
                {
                    Toast.makeText(ctx, ctx.getString(R.string.MAIN_AtLeastOneRegionChecked), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Back or an outside tap, when the dialog is cancelable, reports the regions the database
        // already marks as selected, not the unsaved checks made in the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.onRegionsSelected(Database.getInstance().convertRegions(Database.getInstance().getAllRegions(true)));
            }
        });
    }

    /**
     * Receives the list of region ids once the dialog is confirmed or cancelled.
     */
    public static abstract class RegionSelectedListener
    {
        public abstract void onRegionsSelected(List<String> regionIds);
    }
}
