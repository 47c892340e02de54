package com.cylevel.tvprogram.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Span drawing text in a font from the assets. Loaded fonts are cached by file name.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
    private final Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
        typeface = CreateTypeface(context, typefaceName);
    }

    public static synchronized Typeface CreateTypeface(Context context, String fontFile) {
        Typeface typeface = typefaces.get(fontFile);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontFile);
            typefaces.put(fontFile, typeface);
        }
        return typeface;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        updateMeasureState(tp);
    }
}
