// Stand-in for the Supersonic mediation SDK's RewardedVideoListener: rewarded video events.
package com.supersonic.mediationsdk.sdk;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

public interface RewardedVideoListener {
	public void onRewardedVideoInitSuccess();
	public void onRewardedVideoInitFail(SupersonicError error);
	public void onRewardedVideoAdOpened();
	public void onRewardedVideoAdClosed();
	public void onVideoAvailabilityChanged(boolean available);
	public void onVideoStart();
	public void onVideoEnd();
	public void onRewardedVideoAdRewarded(Placement placement);
	public void onRewardedVideoShowFail(SupersonicError error);
}
