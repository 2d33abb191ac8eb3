// Stand-in for the Facebook Android SDK 4.x's SharePhotoContent: photos to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {

	private final List<SharePhoto> photos;

	private SharePhotoContent(Builder builder) {
		photos = new ArrayList<SharePhoto>(builder.photos);
	}

	@Override
	public String toString() {
		return "photos " + photos;
	}

	/**
	 * Unlike the SDK builder, photos can only be added one at a time.
	 */
	public static final class Builder {
		private final List<SharePhoto> photos = new ArrayList<SharePhoto>();

		public Builder addPhoto(SharePhoto photo) {
			photos.add(photo);
			return this;
		}

		public SharePhotoContent build() {
			return new SharePhotoContent(this);
		}
	}
}
