/*
 * Contract for run-log reporting: runType is one of the RUN_TYPE_ values and status one of the
 * STATUS_ values.
 */
package com.bravelin.core.service;

public interface RunLogReporter {
    int RUN_TYPE_SDK = 1;
    int RUN_TYPE_GAME = 2;

    int STATUS_START = 1;
    int STATUS_DOING = 2;
    int STATUS_UNDONE = 3;
    int STATUS_DONE = 4;
    int STATUS_ERROR = 5;

    void report(int runType, String scene, String point, int status, String errorMessage);
}
