// Stand-in for the Facebook Android SDK 4.x's ShareLinkContent: a link with a title.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

	private final Uri contentUrl;
	private final String contentTitle;

	private ShareLinkContent(Builder builder) {
		contentUrl = builder.contentUrl;
		contentTitle = builder.contentTitle;
	}

	@Override
	public String toString() {
		return "link " + contentUrl + " \"" + contentTitle + "\"";
	}

	/**
	 * Unlike the SDK builder, no description or image URL can be set here.
	 */
	public static final class Builder {
		private Uri contentUrl;
		private String contentTitle;

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setContentTitle(String contentTitle) {
			this.contentTitle = contentTitle;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
