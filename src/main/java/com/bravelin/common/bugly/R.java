package com.bravelin.common.bugly;

/**
 * Placeholder R class for Bugly plugin library.
 */
public final class R {
    private R() {
    }
}
