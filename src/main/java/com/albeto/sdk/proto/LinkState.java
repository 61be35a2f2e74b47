/*
 * Maps integer state codes to named link states in two code groups, 10 to 13 and 0 to 3, with NONE
 * at -1 as the fallback.
 */
package com.albeto.sdk.proto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public enum LinkState {
    NONE(-1),
    OFF(10),
    TURNING_ON(11),
    ON(12),
    TURNING_OFF(13),
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    DISCONNECTING(3);

    public final int code;

    /**
     * Returns a fresh array on each call, in declaration order, so a caller can modify it without
     * affecting anyone else.
     */
    public static LinkState[] all() {
        return new LinkState[]{NONE, OFF, TURNING_ON, ON, TURNING_OFF, DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING};
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CodeMarker {
    }

    public int getCode() {
        return this.code;
    }

    LinkState(int i) {
        this.code = i;
    }

    /**
     * Checks 10 to 13 first, then switches over 0 to 3, and any other input returns NONE. So
     * fromCode(12) gives ON, fromCode(5) gives NONE, and fromCode(-1) also gives NONE, which
     * matches NONE's own code.
     */
    public static LinkState fromCode(int i) {
        if (i != 10) {
            if (i != 11) {
                if (i != 12) {
                    if (i != 13) {
                        switch (i) {
                            case 0:
                                return DISCONNECTED;
                            case 1:
                                return CONNECTING;
                            case 2:
                                return CONNECTED;
                            case 3:
                                return DISCONNECTING;
                            default:
                                return NONE;
                        }
                    } else {
                        return TURNING_OFF;
                    }
                } else {
                    return ON;
                }
            } else {
                return TURNING_ON;
            }
        } else {
            return OFF;
        }
    }
}
