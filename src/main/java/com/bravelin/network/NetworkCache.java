/*
 * Caches response bodies with their HTTP code and an absolute expiry time in a static in-memory
 * map, optionally mirrored to files in a directory chosen by NetworkConfig. getWithDisk checks
 * memory first, then disk, and copies a disk hit back into memory. Expired entries are dropped
 * when read, and each disk write is followed by trimming the directory to a byte limit.
 */
package com.bravelin.network;

import java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

final class NetworkCache {

    static final class Entry {
        final String rawBody;
        final int httpCode;
        /**
         * Absolute time in the caller's millisecond clock; the entry stays valid through this
         * instant and expires after it.
         */
        final long expireAtMs;

        Entry(String rawBody, int httpCode, long expireAtMs) {
            this.rawBody = rawBody;
            this.httpCode = httpCode;
            this.expireAtMs = expireAtMs;
        }
    }

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private NetworkCache() {
    }

    static void clear() {
        CACHE.clear();
    }

    static Entry get(String key, long nowMs) {
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        // Strict comparison: with expireAtMs 1500 a read at 1500 still hits, while at 1501 the
        // entry is removed and null returned.
        if (entry.expireAtMs < nowMs) {
            CACHE.remove(key);
            return null;
        }
        return entry;
    }

    static Entry getWithDisk(String key, long nowMs) {
        Entry memory = get(key, nowMs);
        if (memory != null) {
            return memory;
        }
        if (!NetworkConfig.isDiskCacheEnabled()) {
            return null;
        }
        File diskDir = NetworkConfig.getDiskCacheDir();
        if (diskDir == null) {
            return null;
        }
        Entry disk = DiskCache.read(diskDir, key, nowMs);
        if (disk != null) {
            // Promoting the disk hit to memory lets later reads skip the file until the entry
            // expires.
            CACHE.put(key, disk);
        }
        return disk;
    }

    static void put(String key, String rawBody, int httpCode, long nowMs, long ttlMs) {
        if (key == null || key.isEmpty() || rawBody == null) {
            return;
        }
        // Negative TTLs become 0: with nowMs 1000 and ttlMs 500 expireAtMs is 1500; with ttlMs -5
        // it is 1000, readable only at that same millisecond.
        long expireAtMs = nowMs + Math.max(0L, ttlMs);
        Entry entry = new Entry(rawBody, httpCode, expireAtMs);
        CACHE.put(key, entry);
        if (NetworkConfig.isDiskCacheEnabled()) {
            File diskDir = NetworkConfig.getDiskCacheDir();
            if (diskDir != null) {
                DiskCache.write(diskDir, key, entry, NetworkConfig.getDiskCacheMaxBytes());
            }
        }
    }

    private static final class DiskCache {
        static Entry read(File dir, String key, long nowMs) {
            File file = fileForKey(dir, key);
            if (file == null || !file.exists()) {
                return null;
            }
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                long expireAtMs = in.readLong();
                int httpCode = in.readInt();
                int bodyLength = in.readInt();
                // Expiry and length are checked before the body is read, so an expired or
                // malformed file is deleted without allocating its body.
                if (expireAtMs < nowMs || bodyLength < 0) {
                    safeDelete(file);
                    return null;
                }
                byte[] bodyBytes = new byte[bodyLength];
                in.readFully(bodyBytes);
                return new Entry(new String(bodyBytes, "UTF-8"), httpCode, expireAtMs);
            } catch (Throwable ignored) {
                safeDelete(file);
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        static void write(File dir, String key, Entry entry, long maxBytes) {
            if (entry == null) {
                return;
            }
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            File file = fileForKey(dir, key);
            if (file == null) {
                return;
            }
            DataOutputStream out = null;
            try {
                byte[] bodyBytes = entry.rawBody.getBytes("UTF-8");
                // File layout: 8-byte expiry, 4-byte HTTP code, 4-byte body length, then the UTF-8
                // body; read parses in this same order.
                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                out.writeLong(entry.expireAtMs);
                out.writeInt(entry.httpCode);
                out.writeInt(bodyBytes.length);
                out.write(bodyBytes);
                out.flush();
                // trimToSize orders files by this timestamp, and read never updates it, so
                // eviction follows write time, not last access.
                file.setLastModified(System.currentTimeMillis());
            } catch (Throwable ignored) {
                // A failed write removes the partial file so a half-written entry is not left for
                // read to parse.
                safeDelete(file);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            trimToSize(dir, maxBytes);
        }

        // 超出上限时按最后修改时间从旧到新删除文件
        private static void trimToSize(File dir, long maxBytes) {
            if (maxBytes <= 0) {
                return;
            }
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            long total = 0;
            for (File file : files) {
                // Every file in the directory counts toward the total, not only cache entries.
                total += file.length();
            }
            if (total <= maxBytes) {
                return;
            }
            // Oldest first: with limit 100 and files of 60 (oldest), 30 and 40 bytes, the total of
            // 130 drops to 70 after the first delete, and the loop stops.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                if (total <= maxBytes) {
                    break;
                }
                long size = file.length();
                // Only a successful delete lowers the total, so an undeletable file makes the loop
                // go on to newer ones.
                if (file.delete()) {
                    total -= size;
                }
            }
        }

        private static File fileForKey(File dir, String key) {
            if (dir == null || key == null) {
                return null;
            }
            return new File(dir, hashKey(key));
        }

        private static String hashKey(String value) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] bytes = digest.digest(value.getBytes("UTF-8"));
                StringBuilder builder = new StringBuilder(bytes.length * 2);
                for (byte aByte : bytes) {
                    // SHA-256 gives 32 bytes, so file names are 64 lowercase hex characters; if
                    // hashing fails, the decimal String.hashCode is used instead, and distinct
                    // keys can then share a file.
                    builder.append(String.format("%02x", aByte));
                }
                return builder.toString();
            } catch (Throwable ignored) {
                return String.valueOf(value.hashCode());
            }
        }

        private static void safeDelete(File file) {
            if (file == null) {
                return;
            }
            try {
                file.delete();
            } catch (Throwable ignored) {
            }
        }
    }

}
