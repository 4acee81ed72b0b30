/*
 * Immutable result of a third-party authorization, holding its source, auth value, auth state, a
 * cancel flag and a message, with null strings replaced.
 */
package com.bravelin.channel.official.model;

public final class OfficialThirdPartyAuthEvent {
    public final String source;
    public final String authValue;
    public final String authState;
    public final boolean canceled;
    public final String message;

    public OfficialThirdPartyAuthEvent(String source,
                                       String authValue,
                                       String authState,
                                       boolean canceled,
                                       String message) {
        // Reuses the login event's source constant, so a missing source reads "unknown" in both
        // event types.
        this.source = source == null
                ? OfficialLoginEvent.SOURCE_UNKNOWN
                : source;
        this.authValue = authValue == null ? "" : authValue;
        this.authState = authState == null ? "" : authState;
        this.canceled = canceled;
        this.message = message == null ? "" : message;
    }
}
