package com.velrilio.sdk.reward;

/** STAND-IN: whether the viewer earned the reward. */
public class WMRewardInfo {

    private final boolean reward;

    public WMRewardInfo(boolean reward) {
        this.reward = reward;
    }

    public boolean isReward() {
        return reward;
    }
}
