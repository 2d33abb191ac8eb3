/*
 * Shows one tile with an icon above a one-line centered label; tapping it opens the stored link in
 * a viewing activity. The name and link are set directly. The image is downloaded on a new
 * background thread for each setAppImageUrl call and handed back to the UI thread, which requires
 * the context to be an Activity. If loading fails, a null bitmap is set, leaving the icon empty.
 */
package com.zallavio.qiiwidb.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class AppBarApp extends RelativeLayout {

    private TextView appNameTextView;
    private ImageView appImageView;

    /**
     * Null until setAppUrl is called; the click handler checks for this.
     */
    private String appUrl;

    public AppBarApp(Context context) {
        super(context);
        addControls();
    }

    public AppBarApp(Context context, AttributeSet attrs) {
        super(context, attrs);
        addControls();
    }

    private void addControls() {

        // Raw pixel padding, not scaled by density.
        setPadding(15, 10, 15, 10);

        // App name label
        appNameTextView = new TextView(getContext());
        appNameTextView.setTextColor(Color.WHITE);
        appNameTextView.setShadowLayer(1, 1, 1, Color.BLACK);
        appNameTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        appNameTextView.setLines(1);
        appNameTextView.setSingleLine(true);
        appNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(appNameTextView);

        // App icon
        appImageView = new ImageView(getContext());
        appImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A generated id lets the label be placed BELOW the icon, since RelativeLayout rules refer
        // to sibling ids.
        int appImageViewId = View.generateViewId();
        appImageView.setId(appImageViewId);
        addView(appImageView);

        // Initialize layout parameters
        float scale = getResources().getDisplayMetrics().density;
        // The params are RelativeLayout params because addView has already attached the icon here;
        // 60dp gives 90 px at density 1.5.
        LayoutParams appImageViewLP = (LayoutParams) appImageView.getLayoutParams();
        appImageViewLP.width = (int) (60 * scale);
        appImageViewLP.height = (int) (60 * scale);
        appImageViewLP.addRule(CENTER_HORIZONTAL);
        appImageView.setLayoutParams(appImageViewLP);

        LayoutParams appNameTextViewLP = (LayoutParams) appNameTextView.getLayoutParams();
        appNameTextViewLP.addRule(CENTER_HORIZONTAL);
        appNameTextViewLP.addRule(RelativeLayout.BELOW, appImageViewId);
        appNameTextView.setLayoutParams(appNameTextViewLP);

        // Set up touch event
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses whatever setAppUrl last stored; a tile whose entry had no url opens nothing.
                if (appUrl == null) {
                    return;
                }
                // ACTION_VIEW lets the system choose a handler for the parsed URI, such as a
                // browser for an http link.
                Intent urlIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(appUrl));
                getContext().startActivity(urlIntent);
            }
        });
    }

    public void setAppName(String appName) {
        appNameTextView.setText(appName);
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    /**
     * Each call starts its own thread, so after repeated calls the icon shows whichever download
     * finishes last.
     */
    public void setAppImageUrl(final String appImageUrl) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                // The download runs here because Android forbids network access on the main
                // thread.
                final Bitmap bmp = getBitmap(appImageUrl);
                ((Activity)getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        appImageView.setImageBitmap(bmp);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null on any failure, including a malformed URL, a network error, or data that
     * BitmapFactory cannot decode.
     */
    protected Bitmap getBitmap(String imageUrl) {
        Bitmap bitmap = null;
        try {
            InputStream image = new URL(imageUrl).openStream();
            bitmap = BitmapFactory.decodeStream(image);
            image.close();
        } catch (Exception e) {
            // Ignore any errors
        }
        return bitmap;
   }
}
