/*
 * Counts connection tries for one logical link: begin resets the count and the link flag, and
 * starting counts each try.
 */
package com.evmevel.sdk;

/** Retry budget for a single logical link attempt. */
final class BleLinkRetry {
    static final int MAX_ATTEMPTS = 3;
    private int attempts;
    private boolean linkEstablished;

    void begin() { attempts = 0; linkEstablished = false; }
    void starting() { ++attempts; }
    void linked() { linkEstablished = true; }
    /**
     * Retries only on status 133, before any link or ready state, while fewer than three tries
     * have started.
     */
    boolean shouldRetry(int status, boolean ready) {
        return status == 133 && !ready && !linkEstablished && attempts < MAX_ATTEMPTS;
    }
    int attempts() { return attempts; }
}
