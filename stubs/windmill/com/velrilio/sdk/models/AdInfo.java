package com.velrilio.sdk.models;

/** STAND-IN: the ad SDK's description of the ad being played; the project reads nothing of it. */
public class AdInfo {
}
