/*
 * Keeps a timed log of one BLE connection attempt for diagnostics. begin resets all state and
 * stamps the start time, step moves to a new named stage, and event adds an entry tagged with
 * milliseconds since begin. fail records a reason and status and then freezes the trace, so step,
 * event and fail do nothing until the next begin. snapshot reports elapsed times up to the failure
 * instant if stopped, otherwise up to now.
 */
package com.evmevel.sdk;

import java.util.ArrayDeque;
import java.util.function.LongSupplier;

final class BleConnectionTrace {
    private final LongSupplier clock;
    private final ArrayDeque<String> events = new ArrayDeque<>();
    private long startedAt, stageAt, stoppedAt;
    private String stage = "idle", failure = "";
    private int status;
    private boolean stopped;

    BleConnectionTrace(LongSupplier clock) {
        this.clock = clock;
    }

    void begin() {
        events.clear();
        // The overall and stage clocks start together, so stage_elapsed_ms equals elapsed_ms until
        // the first step.
        startedAt = stageAt = clock.getAsLong();
        stopped = false;
        failure = "";
        status = 0;
        stage = "connect_gatt";
        event("connect_gatt");
    }

    void step(String next) {
        if (stopped) return;
        stage = next;
        stageAt = clock.getAsLong();
        event(next);
    }

    void event(String name) {
        if (stopped) return;
        // Entries are stamped relative to startedAt, so events logged before the first begin use a
        // start of zero.
        events.addLast(elapsed(clock.getAsLong(), startedAt) + "ms " + name);
        while (events.size() > 40) events.removeFirst();
    }

    void fail(String reason, int code) {
        if (stopped) return;
        event("failure=" + reason + " status=" + code);
        failure = reason;
        status = code;
        stoppedAt = clock.getAsLong();
        stopped = true;
    }

    String snapshot(int mtu, boolean ready) {
        // Once failed, time is frozen at stoppedAt, so repeated snapshots report the same
        // durations.
        long end = stopped ? stoppedAt : clock.getAsLong();
        return "stage=" + stage + (failure.isEmpty() ? "" : "; failure_reason=" + failure + "; status=" + status)
                + "; mtu=" + mtu + "; ready=" + ready + "; elapsed_ms=" + elapsed(end, startedAt)
                + "; stage_elapsed_ms=" + elapsed(end, stageAt)
                + "\nble_events=" + String.join(" | ", events);
    }

    private static long elapsed(long end, long since) {
        // Clamps to zero if the supplied clock ever runs backwards.
        return Math.max(0L, end - since);
    }
}
