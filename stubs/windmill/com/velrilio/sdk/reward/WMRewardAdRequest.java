package com.velrilio.sdk.reward;

import java.util.Map;

/** STAND-IN: which rewarded placement to load, and for whom. */
public class WMRewardAdRequest {

    final String placementId;

    public WMRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId == null ? "" : placementId;
    }
}
