/*
 * Shows a full-screen promo image loaded by Picasso from the URL in the launching intent. Tapping
 * the image opens the target URL in an ACTION_VIEW activity, and the close button finishes the
 * screen. A delayed callback also finishes it after DEFAULT_TIMEOUT.
 */
package com.cylevel.tvprogram.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;
import com.squareup.picasso.Picasso;

public class PromoActivity extends BaseActivity {
    public static final String EXTRA_TARGET_URL = "target_url";
    public static final String EXTRA_IMAGE_URL = "image_url";
    /**
     * Auto-close delay in milliseconds: 10 * 1000 = 10000, so the promo closes after 10 seconds.
     */
    public long DEFAULT_TIMEOUT = 10 * 1000;
    protected String imageUrl = null;
    protected String targetUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.promo_activity);
        App.GetInstance().StartTracking("Promo");
        targetUrl = getIntent().getStringExtra(EXTRA_TARGET_URL);
        imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        ImageView imageView = (ImageView)findViewById(R.id.promo_image);

        Picasso.get()
                .load(imageUrl)
                .into(imageView);

        ImageButton closeButton = (ImageButton) findViewById(R.id.promo_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // Each tap builds a new view intent from the target URL passed in the launching
                // intent.
                browserIntent.setData(Uri.parse(targetUrl));
                startActivity(browserIntent);
            }
        });
        // The callback is posted on the main thread's looper when onCreate runs and calls finish
        // once the timeout has passed, even if the user is still viewing the image.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DEFAULT_TIMEOUT);

    }
}
