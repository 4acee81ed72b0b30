package com.velrilio.sdk;

/** STAND-IN: the ad SDK's error, a message only. */
public class WindMillError {

    private final String message;

    public WindMillError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
