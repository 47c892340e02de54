/*
 * Opens a list preference's choice dialog from code as well as by tapping it.
 */
package com.cylevel.tvprogram.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class OpenableListPreference extends ListPreference {
    public OpenableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenableListPreference(Context context) {
        super(context);
    }

    public void show() {
            // The null argument means no saved dialog state is restored.
            showDialog(null);
    }
}
