package com.bravelin.network;

public final class R {
    private R() {
    }
}
