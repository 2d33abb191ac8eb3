// Stand-in for the Facebook Android SDK 4.x's SharePhoto: one photo, as a bitmap or an image URI.
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

public final class SharePhoto {

	private final Bitmap bitmap;
	private final Uri imageUrl;

	private SharePhoto(Builder builder) {
		bitmap = builder.bitmap;
		imageUrl = builder.imageUrl;
	}

	@Override
	public String toString() {
		return bitmap != null ? "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() : "image " + imageUrl;
	}

	public static final class Builder {
		private Bitmap bitmap;
		private Uri imageUrl;

		public Builder setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public SharePhoto build() {
			return new SharePhoto(this);
		}
	}
}
