// Stand-in for the AppLovin SDK: a banner view that, once loaded, shows a grey placeholder reading "Ad".
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends View {
    private final String adUnitId;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MaxAdViewAdListener listener;
    private boolean loaded;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adUnitId = attrs.getAttributeValue("http://schemas.applovin.com/android/1.0", "adUnitId");
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * Calls onAdLoaded at once, before loadAd returns, whereas the AppLovin SDK fetches the ad
     * over the network and reports success or failure later.
     */
    public void loadAd() {
        loaded = true;
        invalidate();
        listener.onAdLoaded(new MaxAd() {
        });
    }

    public void destroy() {
        listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded)
            return;
        canvas.drawColor(Color.LTGRAY);
        paint.setTextSize(getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Ad", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
    }
}
