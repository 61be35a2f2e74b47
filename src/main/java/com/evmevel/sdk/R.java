package com.evmevel.sdk;

/**
 * 空的占位类。
 */
public final class R {
    private R() {}
}
