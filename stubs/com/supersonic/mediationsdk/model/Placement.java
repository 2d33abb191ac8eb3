// Stand-in for the Supersonic mediation SDK's Placement: the reward a rewarded video gives.
package com.supersonic.mediationsdk.model;

public class Placement {
	private String placementName;
	private String rewardName;
	private int rewardAmount;

	public Placement(String placementName, String rewardName, int rewardAmount) {
		this.placementName = placementName;
		this.rewardName = rewardName;
		this.rewardAmount = rewardAmount;
	}

	public String getPlacementName() {
		return placementName;
	}

	public String getRewardName() {
		return rewardName;
	}

	public int getRewardAmount() {
		return rewardAmount;
	}
}
