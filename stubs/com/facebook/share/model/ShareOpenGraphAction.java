// Stand-in for the Facebook Android SDK 4.x's ShareOpenGraphAction: an action type with string
// properties.
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphAction {

	private final String actionType;
	private final Bundle properties;

	private ShareOpenGraphAction(Builder builder) {
		actionType = builder.actionType;
		properties = new Bundle(builder.properties);
	}

	@Override
	public String toString() {
		return actionType + " " + properties;
	}

	/**
	 * The SDK builder also puts numbers, booleans, objects and photos; this one puts only strings.
	 */
	public static final class Builder {
		private String actionType;
		private final Bundle properties = new Bundle();

		public Builder setActionType(String actionType) {
			this.actionType = actionType;
			return this;
		}

		public Builder putString(String key, String value) {
			properties.putString(key, value);
			return this;
		}

		public ShareOpenGraphAction build() {
			return new ShareOpenGraphAction(this);
		}
	}
}
