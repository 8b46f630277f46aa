// Plain stand-in for the IronSource mediation SDK's placement type, written from what the app's
// AdManager reads. Not the real SDK.
package com.ironsource.mediationsdk.model;

/**
 * A rewarded video placement and the reward it grants; the stand-in SDK builds its own list.
 */
public class Placement {

    private final String placementName;
    private final String rewardName;
    private final int rewardAmount;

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
