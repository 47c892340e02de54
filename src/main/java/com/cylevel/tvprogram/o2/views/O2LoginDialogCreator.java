/*
 * Builds a cancelable Dialog without a title bar that shows the dialog_o2login layout; each call
 * returns a new instance, which the caller still has to show.
 */
package com.cylevel.tvprogram.o2.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.cylevel.tvprogram.R;

public class O2LoginDialogCreator 
{

public static Dialog getO2Dialog(Context context)
{
	Dialog dialog = new Dialog(context);
	// Android requires window features to be requested before content is set, so this call must
	// stay ahead of setContentView.
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.setContentView(R.layout.dialog_o2login);
	dialog.setCancelable(true);
	return dialog;
}
	
}
