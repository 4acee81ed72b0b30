/*
 * Numbered channel ids. fromId returns the first declared constant with a matching id, so 10 gives
 * OFFICIAL and an unknown id gives UNKNOWN.
 */
package com.bravelin.core.api;

/**
 * 渠道编号。
 */
public enum Channel {

    UNKNOWN(0),
    OFFICIAL(10),
    GOOGLE_PLAY(1),
    HUAWEI(2),
    TAPTAP(3),
    OPPO(4),
    VIVO(5),
    XIAOMI(6),
    HONOR(7),
    UC(8),
    BILIBILI(9), GAMEFUN(10);

    public final int id;

    Channel(int id) { this.id = id; }

    public static Channel fromId(int id) {
        for (Channel c : values()) if (c.id == id) return c;
        return UNKNOWN;
    }
}
