/*
 * Passes each size change of this layout, after LinearLayout has handled it, to a single optional
 * listener with the new and old width and height.
 */
package com.cylevel.tvprogram.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cylevel.tvprogram.listeners.SizeChangedListener;

/**
 * A LinearLayout that reports every size change to its listener.
 */
public class LinearLayoutCustom extends LinearLayout {
    private SizeChangedListener sizeChangedListener;

    public LinearLayoutCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setSizeChangedListener(SizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null)
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }
}
