// Stand-in for the Bellemex AdSpace SDK's AdAnimationEventListener: an ad's animation events.
package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;

public interface AdAnimationEventListener {
	public void onAdCollapsed(AdSpace adSpace, AnimationDirection direction, int width, int height);
	public void onAdExpanded(AdSpace adSpace, AnimationDirection direction, int width, int height);
	public void onAdResized(AdSpace adSpace, int width, int height);
	public void onAnimatedIn(AdSpace adSpace, int x, int y, int width, int height);
	public void onAnimatedOut(AdSpace adSpace, int x, int y, int width, int height);
	public void onAnimatingIn(AdSpace adSpace, int x, int y, int width, int height);
	public void onAnimatingOut(AdSpace adSpace, int x, int y, int width, int height);
}
