package com.cylevel.tvprogram.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;

import com.cylevel.tvprogram.Tools;

import java.util.Locale;

public class Util {

    /** Sets the activity's (and its action bar's) title, in the theme's header font when the theme has one. */
    public static void SetTitle(Activity activity, String title) {
        String font = ThemeSupport.GetFontHeader();
        CharSequence text = title;
        if (title != null && font != null) {
            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan(activity, font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = s;
        }
        activity.setTitle(text);
        if (activity.getActionBar() != null)
            activity.getActionBar().setTitle(text);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean IsOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean HasActiveWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static void Logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** URL slug: accents removed, lower case, other characters than letters and digits joined into "-". */
    public static String SimplifyForLink(String name) {
        return removeAccents(name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    public static String removeAccents(String s) {
        return Tools.removeAccents(s);
    }
}
