/*
 * Maps the global App.CurrentTheme value to the fonts, colors and drawable resources that views
 * should use, and applies some of them directly to action bars, badges and progress bars. Every
 * method reads App.CurrentTheme on each call. The value 0 selects the first set, and any other
 * value falls to the default branch, so there are just two outcomes. Font getters return asset
 * file names, or null outside theme 0, and the custom views pass non-null names to
 * TypefaceSpan.CreateTypeface. Nothing is cached, so changing App.CurrentTheme affects only views
 * styled afterwards.
 */
package com.cylevel.tvprogram.util;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;

public class ThemeSupport {

    // Default fonts
    protected static final String DEFAULT_FONT_DEFAULT = "TitilliumWeb-Regular.ttf";
    protected static final String DEFAULT_FONT_DEFAULT_BOLD = "TitilliumWeb-Bold.ttf";
    protected static final String DEFAULT_FONT_HEADER = "Khand-Bold.ttf";
    protected static final String DEFAULT_FONT_SUBHEADER = "Khand-Regular.ttf";

    // Font getters
    public static String GetFont()
    {
        // Outside theme 0 this returns null, and CustomDetailTextView then keeps the platform
        // typeface.
        switch (App.CurrentTheme)
        {
            case 0:
                return DEFAULT_FONT_DEFAULT;
            default:
                return null;
        }
    }

    public static String GetDetailTitleFont()
    {
        // For theme 0 this returns the same header font as GetFontHeader. Other themes get null,
        // so callers need a fallback.
        switch (App.CurrentTheme)
        {
            case 0:
                return DEFAULT_FONT_HEADER;
            default:
                return null;
        }
    }

    public static String GetDetailSubTitleFont()
    {
        // The subheader font exists only for theme 0. Every other theme value yields null.
        switch (App.CurrentTheme)
        {
            case 0:
                return DEFAULT_FONT_SUBHEADER;
            default:
                return null;
        }
    }

    public static String GetFontBold()
    {
        // A null result makes CustomLoginButton and CustomNativeAdButton use the platform typeface
        // with the bold style instead.
        switch (App.CurrentTheme)
        {
            case 0:
                return DEFAULT_FONT_DEFAULT_BOLD;
            default:
                return null;
        }
    }

    public static String GetFontHeader()
    {
        // Returns the header font for theme 0 and null otherwise.
        switch (App.CurrentTheme)
        {
            case 0:
                return DEFAULT_FONT_HEADER;
            default:
                return null;
        }
    }

    // Color getters
    public static Integer GetBackgroundColor()
    {
        // Returns a packed ARGB color int. Both branches give a value, so callers never get null
        // here.
        switch (App.CurrentTheme)
        {
            case 0:
                return 0xff1a1a1a;
            default:
                return Color.BLACK;
        }
    }

    public static Integer GetDetailButtonNextDrawable()
    {
        // Returns a drawable resource ID rather than a color, so it must go to an image or
        // background resource setter.
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.btn_next;
            default:
                return R.drawable.btn_next_retro;
        }
    }

    public static Integer GetDetailButtonPrevDrawable()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.btn_prev;
            default:
                return R.drawable.btn_prev_retro;
        }
    }

    public static Integer GetDetailSearchButtonImage()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.ic_search;
            default:
                return R.drawable.ic_search_retro;
        }
    }

    // Background getters
    public static Integer GetBackgroundResource()
    {
        // Returns a drawable resource ID suitable for SetBackgroundResource, not
        // SetBackgroundColor.
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.content_bg;
            default:
                return R.drawable.radial_background;
        }
    }

    /**
     * This pressed-state drawable has a normal-state counterpart in GetButtonBackgroundResource
     * for the same theme.
     */
    public static Integer GetPressedButtonBackgroundResource()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.button_bg_pressed;
            default:
                return R.drawable.button_bg_retro_pressed;
        }
    }

    /**
     * GetIconBackground returns the same drawable IDs as this method for both themes.
     */
    public static Integer GetButtonBackgroundResource()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.button_bg;
            default:
                return R.drawable.button_bg_retro;
        }
    }

    // Program list colors getters
    public static Integer[] GetProgramListRunningColors()
    {
        // Each call builds a new three-element array of ARGB ints, so a caller may change its copy
        // without affecting other callers. For theme 0, Color.rgb(0xff, 255, 255) equals
        // Color.rgb(255, 255, 255), so the last two entries are identical.
        switch (App.CurrentTheme)
        {
            case 0:
                return new Integer[] { Color.rgb(0xfb, 0x58, 0x06),
                        Color.rgb(0xff, 255, 255), Color.rgb(0xff, 255, 255) };
            default:
                // The leading 0xff makes the literal an opaque color.
                return new Integer[]{ 0xff2E9CFA, Color.rgb(255, 255, 255), Color.rgb(200, 200, 200)};
        }
    }

    /**
     * Uses the same three-entry layout as GetProgramListRunningColors. Theme 0 uses one grey value
     * for all three entries.
     */
    public static Integer[] GetProgramListOldColors()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return new Integer[] { Color.rgb(140, 140, 140), Color.rgb(140, 140, 140), Color.rgb(140, 140, 140) };
            default:
                return new Integer[]{ 0xffFA592E, Color.rgb(255, 255, 255), Color.rgb(200, 200, 200)};
        }
    }

    /**
     * The theme 0 array matches the running array in value, as 0xfb, 0x58, 0x06 and 0xff is 255.
     */
    public static Integer[] GetProgramListFutureColors()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return new Integer[] { Color.rgb(0xfb, 0x58, 0x06), Color.rgb(255, 255, 255), Color.rgb(255, 255, 255) };
            default:
                return new Integer[]{ 0xff2EFA33, Color.rgb(255, 255, 255), Color.rgb(200, 200, 200) };
        }
    }

    public static void SetBackgroundResource(View view, Integer backgroundResource)
    {
        // Skips a null ID rather than passing it on. The Integer getters in this class always
        // return a value, so a null can only come from elsewhere.
        if (backgroundResource != null)
            view.setBackgroundResource(backgroundResource);
    }

    public static void SetBackgroundColor(View view, Integer backgroundColor)
    {
        // A null color leaves the current background untouched instead of failing on unboxing.
        if (backgroundColor != null)
            view.setBackgroundColor(backgroundColor);
    }

    public static void SetActionBar(Context context, ActionBar actionBar)
    {
        // getDrawable resolves the drawable against the given context, so its theme attributes
        // apply.
        if (App.CurrentTheme == 0)
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.actionbar_bg));
        else
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.actionbar_bg_retro));

        // Toggle the title flag and title text to force the action bar to redraw
        boolean showTitle = (actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
        // Setting the flag to its opposite and then back leaves the display options as they were,
        // but the two changes make the action bar refresh.
        actionBar.setDisplayShowTitleEnabled(!showTitle);
        actionBar.setDisplayShowTitleEnabled(showTitle);

        CharSequence title = actionBar.getTitle();
        // Setting "." and then an empty string before restoring the saved title ensures each call
        // changes the text. If the title was null, null is restored.
        actionBar.setTitle(".");
        actionBar.setTitle("");
        actionBar.setTitle(title);
    }

    public static void SetActionBarBadge(Context context, ImageView badge)
    {
        // Theme 0 changes only the background and keeps the badge's existing size.
        if (App.CurrentTheme == 0)
            badge.setBackgroundResource(R.drawable.badge_bg);
        else
        {
            badge.setBackgroundResource(R.drawable.badge_bg_retro);

            // The cast requires the badge's parent to be a RelativeLayout. Otherwise it throws
            // ClassCastException.
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)badge.getLayoutParams();
            // applyDimension multiplies 48 by the display density, and the int cast truncates. For
            // example, at density 1.5 it gives 72.0, so the badge is 72 by 72 pixels.
            lParams.width = lParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics());
            badge.setLayoutParams(lParams);
        }
    }

    public static void SetProgressBar(Context context, ProgressBar progressBar)
    {
        if (App.CurrentTheme == 0)
        {
            // The old drawable's bounds are read before replacement because a newly loaded
            // drawable has empty bounds until it is laid out again.
            Rect bounds = progressBar.getProgressDrawable().getBounds();

            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.customprogress_inner));
            // Copying the bounds lets the new drawable draw at once in the same area.
            progressBar.getProgressDrawable().setBounds(bounds);
        }

        // Runs for every theme, so the outer background is shared and only theme 0 swaps the
        // progress drawable.
        progressBar.setBackgroundResource(R.drawable.customprogress);
    }

    public static Integer GetOverviewOldColor()
    {
        // Despite the method name, this returns a drawable resource ID, not a color int, so it
        // goes to a background resource setter.
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.overview_bg_old;
            default:
                return R.drawable.overview_bg_old_retro;
        }
    }

    /**
     * This also returns a drawable resource ID rather than a color.
     */
    public static Integer GetOverviewFutureColor()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.overview_bg_inactive;
            default:
                return R.drawable.overview_bg_inactive_retro;
        }
    }

    /**
     * Like the other overview getters, this gives a drawable ID and needs a resource setter.
     */
    public static Integer GetOverviewRunningColor()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.overview_bg_current;
            default:
                return R.drawable.overview_bg_current_retro;
        }
    }

    /**
     * Returns a drawable resource ID, chosen per theme like the other overview backgrounds.
     */
    public static Integer GetOverviewNotifiedColor()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.overview_bg_active;
            default:
                return R.drawable.overview_bg_active_retro;
        }
    }

    /**
     * Unlike the overview background getters, this returns an ARGB color int built by Color.rgb,
     * which is fully opaque.
     */
    public static Integer GetOverviewTimeColor()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return Color.rgb(0xff, 0x5a, 0);
            default:
                return Color.rgb(255, 255, 255);
        }
    }

    /**
     * The text color flips between themes: white for theme 0 and black otherwise.
     */
    public static Integer GetOverviewTextColor()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return Color.rgb(255, 255, 255);
            default:
                return Color.rgb(0, 0, 0);
        }
    }

    public static Integer GetOverviewNotificationTextColor()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return Color.rgb(0xff, 0x5a, 0);
            default:
                return Color.rgb(222, 11, 11);
        }
    }

    public static Integer GetIconBackground()
    {
        // Returns the same drawable IDs as GetButtonBackgroundResource for both themes.
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.button_bg;
            default:
                return R.drawable.button_bg_retro;
        }
    }

    public static Integer GetSplashBackground()
    {
        // Returns a drawable resource ID, with a separate splash image for each theme.
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.splash_bg;
            default:
                return R.drawable.splash_bg_retro;
        }
    }

    public static Integer GetAccentColor()
    {
        // The literal includes the 0xff alpha byte, so the color is opaque. Without it, the int
        // would be fully transparent.
        switch (App.CurrentTheme)
        {
            case 0:
                return 0xff7A0FFD;
            default:
                return 0xff545454;
        }
    }

    public static Integer GetDetailTime()
    {
        // Like the other detail getters, this returns an opaque ARGB int for a text color.
        switch (App.CurrentTheme)
        {
            case 0:
                return 0xfffd5806;
            default:
                return 0xffff4f00;
        }
    }

    public static Integer GetDetailDate()
    {
        // The date and description getters return the same value outside theme 0.
        switch (App.CurrentTheme)
        {
            case 0:
                return 0xffa8a8a8;
            default:
                return 0xff454545;
        }
    }

    public static Integer GetDetailDescription()
    {
        // Returns an opaque ARGB int. Only theme 0 differs from GetDetailDate.
        switch (App.CurrentTheme)
        {
            case 0:
                return 0xffaaaaaa;
            default:
                return 0xff454545;
        }
    }

    public static Integer GetDetailChannel()
    {
        // Theme 0 uses Color.WHITE. The other theme shares one dark value with the title and genre
        // getters.
        switch (App.CurrentTheme)
        {
            case 0:
                return Color.WHITE;
            default:
                return 0xff454545;
        }
    }

    public static Integer GetDetailTitle()
    {
        // Returns the same value as GetDetailChannel in both branches.
        switch (App.CurrentTheme)
        {
            case 0:
                return Color.WHITE;
            default:
                return 0xff454545;
        }
    }

    public static Integer GetDetailGenres()
    {
        // Returns the same value as GetDetailTitle in both branches.
        switch (App.CurrentTheme)
        {
            case 0:
                return Color.WHITE;
            default:
                return 0xff454545;
        }
    }

    public static String GetDetailCastAsHtml()
    {
        // Returns the color as a "#" hex string instead of a packed int, for callers that need it
        // as text.
        switch (App.CurrentTheme)
        {
            case 0:
                return "#aaaaaa";
            default:
                return "#444444";
        }
    }

    public static Integer GetDisabledTextColor()
    {
        // Both branches return the same value, so the result does not depend on the theme.
        switch (App.CurrentTheme)
        {
            case 0:
                return 0xffe3e3e8;
            default:
                return 0xffe3e3e8;
        }
    }

    public static Integer GetTextHeaderColor()
    {
        // Returns an opaque ARGB int, white for theme 0.
        switch (App.CurrentTheme)
        {
            case 0:
                return Color.WHITE;
            default:
                return 0xff8A15AF;
        }
    }

    public static Integer GetOverviewButtonBackground()
    {
        switch (App.CurrentTheme)
        {
            case 0:
                return R.drawable.button_active_bg;
            default:
                return R.drawable.button_active_bg_retro;
        }
    }

    public static Integer GetHomePeriodTitleColor()
    {
        // Returns a light grey for theme 0 and a dark grey otherwise, both opaque.
        switch (App.CurrentTheme)
        {
            case 0:
                return 0xffeeeeee;
            default:
                return 0xff222222;
        }
    }
}
