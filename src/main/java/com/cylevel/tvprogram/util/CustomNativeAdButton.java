/*
 * Gives a button the bold font of the current theme, or a bold platform typeface when the theme
 * has no font file. The steps are the same as in CustomLoginButton, and editor previews are left
 * unstyled. Every constructor calls init after super, so the typeface is set whichever constructor
 * the inflater uses.
 */
package com.cylevel.tvprogram.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Extended Button class with bold font support.
 */
public class CustomNativeAdButton extends Button {
    public CustomNativeAdButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomNativeAdButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomNativeAdButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        if (!this.isInEditMode()) {
            String font = ThemeSupport.GetFontBold();

            if (font != null)
                this.setTypeface(TypefaceSpan.CreateTypeface(this.getContext(), font));
            else
                this.setTypeface(null, Typeface.BOLD);
        }
    }
}
