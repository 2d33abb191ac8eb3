// Stand-in for the Facebook Android SDK 4.x's LikeView: a "Like" button for one object; a tap
// likes or unlikes it (shown as "Liked" / "Like") and is recorded in the log (tag "LikeView").
// The button look is the only style it has.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class LikeView extends Button {

	public enum ObjectType {
		PAGE
	}

	public enum Style {
		BUTTON
	}

	private String objectId;
	private boolean liked;

	public LikeView(Context context) {
		this(context, null);
	}

	public LikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Like");
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				liked = !liked;
				setText(liked ? "Liked" : "Like");
				Log.i("LikeView", (liked ? "liked " : "unliked ") + objectId);
			}
		});
	}

	public void setObjectIdAndType(String objectId, ObjectType objectType) {
		this.objectId = objectId;
	}

	public void setLikeViewStyle(Style likeViewStyle) {
	}
}
