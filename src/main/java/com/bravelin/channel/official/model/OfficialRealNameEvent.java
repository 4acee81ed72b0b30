/*
 * Immutable real-name verification event; a null stage is treated as "fail", and success is true
 * only for the "success" stage, not for "shown".
 */
package com.bravelin.channel.official.model;

public final class OfficialRealNameEvent {
    public static final String STAGE_SHOWN = "shown";
    public static final String STAGE_SUCCESS = "success";
    public static final String STAGE_FAIL = "fail";

    public final String stage;
    public final boolean success;
    public final String message;

    public OfficialRealNameEvent(String stage, String message) {
        this.stage = stage == null ? STAGE_FAIL : stage;
        this.message = message == null ? "" : message;
        this.success = STAGE_SUCCESS.equals(this.stage);
    }
}
