/*
 * Builds a horizontal row in code, made of a minus button, a centred value and a plus button, and
 * keeps the value in current. Clicks step the value by one and are ignored past the bounds, while
 * setCurrent accepts and shows any value.
 */
package com.cylevel.tvprogram;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A value between MIN and MAX with - and + buttons.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {
    private static final int MIN = 1;
    private static final int MAX = 240;
    private final Button decrement;
    private final TextView input;
    private final Button increment;
    private int current;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // Views are added in order, giving - value +; input must exist before setCurrent writes to
        // it.
        decrement = addButton("-");
        input = new TextView(context);
        input.setGravity(Gravity.CENTER);
        input.setMinEms(3);
        addView(input);
        increment = addButton("+");
        setCurrent(MIN);
    }

    private Button addButton(String label) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(this);
        addView(button);
        return button;
    }

    public void onClick(View v) {
        // Any click not on the plus button counts as minus. At 240, a plus gives 241, which is out
        // of range and ignored.
        int next = current + (v == increment ? 1 : -1);
        if (next >= MIN && next <= MAX)
            setCurrent(next);
    }

    public void setCurrent(int current) {
        // No clamping is done here, so a caller can set a value outside MIN..MAX.
        this.current = current;
        input.setText(String.valueOf(current));
    }

    public int getCurrent() {
        return current;
    }
}
