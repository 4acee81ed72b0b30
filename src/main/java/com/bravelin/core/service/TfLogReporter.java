/*
 * Receives each event that TfLogBridge.report forwards once installed through setReporter.
 */
package com.bravelin.core.service;

import java.util.Map;

public interface TfLogReporter {
    void report(String event, int platformId, String deviceId, Map<String, Object> params);
}
