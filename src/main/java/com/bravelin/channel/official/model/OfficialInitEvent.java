/*
 * Immutable record of one init attempt's stage, result code, HTTP status and message, with the
 * success flag derived from the stage alone.
 */
package com.bravelin.channel.official.model;

public final class OfficialInitEvent {
    public static final String STAGE_REQUEST = "request";
    public static final String STAGE_SUCCESS = "success";
    public static final String STAGE_FAIL = "fail";

    public final String stage;
    public final boolean success;
    public final int code;
    public final int httpCode;
    public final String message;

    public OfficialInitEvent(int code, String message, String stage, int httpCode) {
        this.code = code;
        this.message = message == null ? "" : message;
        // A null stage becomes "fail", so success is then false even when code is 0.
        this.stage = stage == null ? STAGE_FAIL : stage;
        this.httpCode = httpCode;
        this.success = STAGE_SUCCESS.equals(this.stage);
    }
}
