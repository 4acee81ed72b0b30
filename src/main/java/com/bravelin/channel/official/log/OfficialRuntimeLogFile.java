/*
 * Parses a log file name of the form prefix_session_seconds.txt into its session id and creation
 * time, and marks it invalid when it does not fit that pattern. The collector uses the flag to
 * delete stray files, the session id to skip the live session and the time to order and expire
 * files.
 */
package com.bravelin.channel.official.log;

import java.io.File;

final class OfficialRuntimeLogFile {
    String path = "";
    String name = "";
    String sessionId = "";
    long createTime;
    /**
     * Starts true, so every early return below reports the name as invalid.
     */
    boolean invalid = true;

    static OfficialRuntimeLogFile create(File dir, String fileName) {
        OfficialRuntimeLogFile file = new OfficialRuntimeLogFile();
        file.path = new File(dir, fileName).getAbsolutePath();
        file.name = fileName == null ? "" : fileName;
        if (fileName == null) return file;
        String[] parts = fileName.split("_");
        // Exactly three underscore-separated parts are required. For example "STlog_42_100.txt"
        // gives session "42" and time 100.
        if (parts.length != 3) return file;
        String session = parts[1];
        // Removes ".txt" wherever it appears in the last part. Any non-digit left over makes
        // parseLong fail and leaves the file invalid.
        String timestampWithExt = parts[2].replace(".txt", "");
        if (session.isEmpty() || timestampWithExt.isEmpty()) return file;
        file.sessionId = session;
        try {
            file.createTime = Long.parseLong(timestampWithExt);
            file.invalid = false;
        } catch (NumberFormatException ignored) {
            file.invalid = true;
        }
        return file;
    }
}
