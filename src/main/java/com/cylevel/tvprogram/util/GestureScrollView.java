package com.cylevel.tvprogram.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that also shows myGesture the touches its children take, so swipes work over them.
 * Touches the ScrollView handles itself reach the detector through its OnTouchListener.
 */
public class GestureScrollView extends ScrollView {
    public GestureDetector myGesture;

    public GestureScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (myGesture != null)
            myGesture.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }
}
