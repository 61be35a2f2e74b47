/*
 * Maps integer codes 0 to 4 to power states in declaration order, with NONE standing for any
 * unrecognised state.
 */
package com.albeto.sdk.proto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public enum PowerState {
    /**
     * 正在关机
     */
    TURNING_OFF(0),
    /**
     * 关机
     */
    OFF(1),
    /**
     * 正在开机
     */
    TURNING_ON(2),
    /**
     * 开机
     */
    ON(3),
    /**
     * 未知
     */
    NONE(4);
    public final int code;

    public static PowerState[] all() {
        return new PowerState[]{TURNING_OFF, OFF, TURNING_ON, ON, NONE};
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface StateMarker {
    }

    public int getCode() {
        return this.code;
    }

    PowerState(int i) {
        this.code = i;
    }

    /**
     * Codes 0 to 3 map to their own states, and every other value, including 4 and negatives,
     * falls back to NONE. So fromCode(getCode()) round-trips for all five constants.
     */
    public static PowerState fromCode(int i) {
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        return NONE;
                    }
                    return ON;
                }
                return TURNING_ON;
            }
            return OFF;
        }
        return TURNING_OFF;
    }
}
