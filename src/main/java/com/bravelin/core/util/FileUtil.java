/*
 * Wraps java.io file operations so that a null path or any failure yields a neutral result (false,
 * 0, an empty array or string) instead of an exception; reads delegate to IOUtil.
 */
package com.bravelin.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class FileUtil {
    private FileUtil() {
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * A missing file and an empty file both report 0.
     */
    public static long size(String path) {
        if (path == null) {
            return 0L;
        }
        File f = new File(path);
        return f.exists() ? f.length() : 0L;
    }

    public static byte[] readBytes(String path) {
        if (path == null) {
            return new byte[0];
        }
        try (InputStream is = new FileInputStream(path)) {
            return IOUtil.readAllBytes(is);
        } catch (Throwable t) {
            return new byte[0];
        }
    }

    public static String readText(String path, String charset) {
        if (path == null) {
            return "";
        }
        try (InputStream is = new FileInputStream(path)) {
            return IOUtil.readAllString(is, charset);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Overwrites any existing file; a missing parent directory makes the open fail and returns
     * false.
     */
    public static boolean writeBytes(String path, byte[] data) {
        if (path == null || data == null) {
            return false;
        }
        try (FileOutputStream os = new FileOutputStream(path)) {
            os.write(data);
            os.flush();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A null text writes an empty file, and a null charset means UTF-8; an unsupported charset
     * name throws and returns false.
     */
    public static boolean writeText(String path, String text, String charset) {
        if (path == null) {
            return false;
        }
        try {
            byte[] data = text == null ? new byte[0] : text.getBytes(charset == null ? "UTF-8" : charset);
            return writeBytes(path, data);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Streams through a 4 KB buffer; the loop ends when read returns 0 or -1.
     */
    public static boolean copy(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        try (InputStream is = new FileInputStream(from);
             FileOutputStream os = new FileOutputStream(to)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            os.flush();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * File.delete removes a directory only when it is empty.
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        try {
            return new File(path).delete();
        } catch (Throwable t) {
            return false;
        }
    }
}
