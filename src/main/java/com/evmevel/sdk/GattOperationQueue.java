/*
 * Runs one GATT operation at a time: add queues an operation and advance starts the head only when
 * nothing is active. attempt calls the start supplier. A rejected required operation is retried
 * after 120 ms, and an accepted one arms a timeout that ends it as "callback_timeout". The caller
 * reports the device callback through complete(key, ok). finish cancels the pending timer, clears
 * active, and either settles the operation and starts the next one, or, for a failed required
 * operation, drops the whole queue and reports through the failure consumer. No locking is used;
 * the queue, active operation and timers are plain fields.
 */
package com.evmevel.sdk;

import java.util.ArrayDeque;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Runs GATT operations one at a time, retrying rejected required ones and timing out missing callbacks.
 */
final class GattOperationQueue {

    /**
     * Delayed execution is abstracted so that the exact Runnable stored in Operation.timer can
     * later be passed to cancel.
     */
    interface Scheduler {
        void later(Runnable runnable, long delayMillis);

        void cancel(Runnable runnable);
    }

    /**
     * timer holds whichever runnable is currently scheduled for this operation: either the retry
     * or the callback timeout.
     */
    private static final class Operation {
        final String key;
        final boolean required;
        final long timeout;
        final BooleanSupplier start;
        final BiConsumer<Boolean, String> settled;
        int attempts;
        Runnable timer;

        Operation(String key, boolean required, long timeout, BooleanSupplier start,
                  BiConsumer<Boolean, String> settled) {
            this.key = key;
            this.required = required;
            this.timeout = timeout;
            this.start = start;
            this.settled = settled;
        }
    }

    private final Scheduler scheduler;
    private final BiConsumer<String, String> failure;
    private final ArrayDeque<Operation> pending = new ArrayDeque<>();
    private Operation active;

    GattOperationQueue(Scheduler scheduler, BiConsumer<String, String> failure) {
        this.scheduler = scheduler;
        this.failure = failure;
    }

    void add(String key, boolean required, long timeout, BooleanSupplier start, BiConsumer<Boolean, String> settled) {
        pending.add(new Operation(key, required, timeout, start, settled));
        advance();
    }

    private void advance() {
        if (active != null || pending.isEmpty()) return;
        active = pending.remove();
        attempt(active);
    }

    private void attempt(Operation op) {
        // A retry runnable can still fire after clear or finish has replaced active, so a stale
        // operation does nothing.
        if (active != op) return;
        op.attempts++;
        boolean accepted;
        String reason = "request_rejected";
        try {
            accepted = op.start.getAsBoolean();
        } catch (RuntimeException e) {
            accepted = false;
            reason = e.getClass().getSimpleName();
        }
        // start may itself call complete or clear, so active is checked again before anything is
        // scheduled.
        if (active != op) return;
        // Example: a required operation rejected on attempts 1 and 2 is rescheduled each time; a
        // third rejection goes to finish with the reason. Optional operations are never retried.
        if (!accepted && op.required && op.attempts < 3) {
            op.timer = () -> attempt(op);
            scheduler.later(op.timer, 120);
            return;
        }
        if (!accepted) {
            finish(op, false, reason);
            return;
        }
        // An accepted start only means the request went out; unless complete arrives within
        // op.timeout ms, the operation fails as "callback_timeout".
        op.timer = () -> finish(op, false, "callback_timeout");
        scheduler.later(op.timer, op.timeout);
    }

    boolean complete(String key, boolean successful) {
        // Returns false when idle or when the key differs from the active one, so late or
        // duplicate callbacks are ignored without touching the queue.
        if (active == null || !active.key.equals(key)) return false;
        finish(active, successful, successful ? "completed" : "callback_failed");
        return true;
    }

    boolean isIdle() {
        return active == null && pending.isEmpty();
    }

    private void finish(Operation op, boolean successful, String reason) {
        if (active != op) return;
        if (op.timer != null) scheduler.cancel(op.timer);
        active = null;
        // A failed required operation never reaches its own settled consumer, and neither do the
        // queued operations dropped here; only failure is told.
        if (!successful && op.required) {
            // A required active GATT failure invalidates the already queued session.
            pending.clear();
            failure.accept(op.key, reason);
            return;
        }
        op.settled.accept(successful, reason);
        advance();
    }

    /**
     * Drops everything without calling settled or failure; only the active timer is cancelled,
     * because pending operations have not scheduled anything yet.
     */
    void clear() {
        if (active != null && active.timer != null) scheduler.cancel(active.timer);
        active = null;
        pending.clear();
    }
}
