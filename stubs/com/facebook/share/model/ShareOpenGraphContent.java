// Stand-in for the Facebook Android SDK 4.x's ShareOpenGraphContent: an Open Graph action and the
// property shown as its preview.
package com.facebook.share.model;

public final class ShareOpenGraphContent extends ShareContent {

	private final String previewPropertyName;
	private final ShareOpenGraphAction action;

	private ShareOpenGraphContent(Builder builder) {
		previewPropertyName = builder.previewPropertyName;
		action = builder.action;
	}

	@Override
	public String toString() {
		return "open graph " + action + " preview " + previewPropertyName;
	}

	public static final class Builder {
		private String previewPropertyName;
		private ShareOpenGraphAction action;

		public Builder setPreviewPropertyName(String previewPropertyName) {
			this.previewPropertyName = previewPropertyName;
			return this;
		}

		public Builder setAction(ShareOpenGraphAction action) {
			this.action = action;
			return this;
		}

		public ShareOpenGraphContent build() {
			return new ShareOpenGraphContent(this);
		}
	}
}
