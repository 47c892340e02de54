/*
 * Gives text the regular font of the current theme when the view is created. All three
 * constructors call init after the superclass constructor has run. In the layout editor preview
 * nothing is changed. When ThemeSupport.GetFont returns null, the platform typeface stays.
 */
package com.cylevel.tvprogram.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extended TextView class with custom font support.
 */
public class CustomDetailTextView extends TextView {
    public CustomDetailTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomDetailTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomDetailTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // isInEditMode is true only inside a layout editor preview, so the preview shows the plain
        // typeface.
        if (!this.isInEditMode()) {
            String font = ThemeSupport.GetFont();

            if (font != null)
                this.setTypeface(TypefaceSpan.CreateTypeface(this.getContext(), font));
        }
    }
}
