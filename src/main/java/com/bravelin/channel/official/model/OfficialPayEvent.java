/*
 * Immutable pay-flow event with code, message, order id and stage; success is true only for the
 * "success" stage.
 */
package com.bravelin.channel.official.model;

public final class OfficialPayEvent {
    public static final String STAGE_REQUEST = "request";
    public static final String STAGE_SUCCESS = "success";
    public static final String STAGE_CANCEL = "cancel";
    public static final String STAGE_FAIL = "fail";

    public final String stage;
    public final boolean success;
    public final int code;
    public final String message;
    public final String orderId;

    public OfficialPayEvent(int code, String message, String orderId, String stage) {
        this.code = code;
        this.message = message == null ? "" : message;
        this.orderId = orderId == null ? "" : orderId;
        // A null stage becomes "fail"; "cancel" is kept as its own stage but still gives success
        // false.
        this.stage = stage == null ? STAGE_FAIL : stage;
        this.success = STAGE_SUCCESS.equals(this.stage);
    }
}
