/*
 * Shows one image, whose URL arrives in the "image" extra, full screen with gesture zoom. onCreate
 * reads the extra and starts loadImage, which downloads the bitmap on a background thread and then
 * calls showView on the UI thread. showView adds a GestureImageView and, after the first layout
 * pass, sets its minimum scale from getMinScale. Both the close button and a tap on the image call
 * closeActivity, which finishes with a top-to-bottom animation.
 */
package com.zallavio.wiap2.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.polites.android.GestureImageView;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageZoomActivity extends BaseActivity {

	private String imageUrl;
	private Bitmap image;
	private GestureImageView gestureImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_zoom_view);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("image"))
				imageUrl = bundle.getString("image");
			else
				closeActivity();
		} else
			closeActivity();

		findViewById(R.id.imageZoom_closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		loadImage();
	}

	private void loadImage() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The field is written on the worker thread and read only in showView, which runs
				// after it through runOnUiThread.
				image = getBitmapFromUrl(imageUrl);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showView();
					}
				});
			}
		});
		t.start();
	}

	private void showView() {
		gestureImageView = new GestureImageView(this);
		gestureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		gestureImageView.setImageBitmap(image);
		gestureImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		gestureImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.imageZoom_container);
		layout.addView(gestureImageView);

		ViewTreeObserver vto = layout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = gestureImageView.getViewTreeObserver();
				// The listener removes itself on its first call, so the minimum scale is set only
				// once, after the layout has real sizes; before layout, getWidth and getHeight are
				// 0.
				obs.removeGlobalOnLayoutListener(this);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						float minscale = getMinScale();
						// The cover scale is divided by the view's horizontal fit scale before it
						// is set as the view's minimum scale.
						gestureImageView.setMinScale(minscale / gestureImageView.getFitScaleHorizontal());
					}
				});
			}
		});

	}

	private Bitmap getBitmapFromUrl(String url) {
		Bitmap tmp = null;

		try {
			URLConnection ucn = new URL(url).openConnection();
			ucn.setConnectTimeout(60000);
			ucn.setReadTimeout(60000);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the image bounds, so the stream is opened twice. Because
			// scale stays 1, the second decode is always at full size.
			options.inJustDecodeBounds = true;
			options.inInputShareable = true;
			InputStream in = (InputStream) ucn.getContent();
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			int scale = 1;

			// Decode bitmap with inSampleSize set
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			options.inInputShareable = true;
			options.inPurgeable = true;
			ucn = new URL(url).openConnection();
			ucn.setConnectTimeout(60000);
			ucn.setReadTimeout(60000);
			in = (InputStream) ucn.getContent();
			tmp = BitmapFactory.decodeStream(in, null, options);
			in.close();

		} catch (OutOfMemoryError e) {

		} catch (Exception e) {

		}

		return tmp;
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		((WordsInAPic2) getApplicationContext()).sendScreen("Image zoom");
	}

	private float getMinScale() {
		float minscale = 1;

		if (image != null) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.rootLayout);
			float widthScale = (float) layout.getWidth() / image.getWidth();
			float heightScale = (float) layout.getHeight() / image.getHeight();

			// The larger ratio makes the image cover the root layout. For example, a 1080x1920
			// layout and a 1000x1000 image give 1.08 and 1.92, so 1.92 is used. With no image, the
			// result is 1.
			minscale = widthScale > heightScale ? widthScale : heightScale;
		}

		return minscale;
	}
}
