/*
 * Holds one process-wide connection flag that a transfer can set to connected only with the
 * current session number and a matching network handle. Each later session or lost network cancels
 * that claim, and so does closing that socket. Every guarded change calls the listener, but only
 * when the flag's value actually flips. All methods synchronize on the singleton, so the listener
 * runs while its monitor is held.
 */
package com.evmevel.sdk;

/** Tracks the WiFi session, network and socket lifecycle and publishes connection changes. */
public final class SdkWifiLinkState {
    private static final SdkWifiLinkState INSTANCE = new SdkWifiLinkState();
    private Listener listener;
    /**
     * The last value passed to listeners; publish compares against it so repeated equal states
     * stay silent.
     */
    private boolean connected;
    /**
     * Starts at 0 and is incremented before use, so 0 never names a live session and callers use
     * it as "no session".
     */
    private long session;
    private boolean available;
    private long network;
    private long socket;
    /**
     * Monotonic counter giving each ready socket a distinct nonzero token, so a close carrying an
     * older token cannot clear a newer socket.
     */
    private long socketSequence;

    public interface Listener { void onChanged(boolean activeConnection); }

    public static SdkWifiLinkState get() {
        return INSTANCE;
    }

    public synchronized void setListener(Listener value) {
        listener = value;
        // Replays the current state at once, so a late subscriber does not wait for the next
        // change.
        if (value != null) value.onChanged(connected);
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Bumping the session makes every callback still carrying an earlier number a no-op.
     */
    synchronized long begin() {
        session = session + 1;
        available = false;
        socket = 0;
        publish(false);
        return session;
    }

    synchronized void networkAvailable(long requestedSession, long nativeHandle) {
        if (requestedSession != session || requestedSession == 0) return;
        available = true;
        network = nativeHandle;
    }

    synchronized void networkLost(long requestedSession) {
        if (requestedSession != session || requestedSession == 0) return;
        available = false;
        socket = 0;
        publish(false);
    }

    synchronized long sessionForNetwork(long nativeHandle) {
        // Returns 0 for an unknown handle; socketReady rejects 0, so such a socket never publishes
        // connected.
        return available && network == nativeHandle ? session : 0;
    }

    synchronized long socketReady(long requestedSession) {
        if (!available || requestedSession != session || requestedSession == 0) return 0;
        socket = ++socketSequence;
        publish(true);
        return socket;
    }

    synchronized void socketClosed(long requestedSocket) {
        if (requestedSocket == 0 || requestedSocket != socket) return;
        socket = 0;
        publish(false);
    }

    private void publish(boolean value) {
        if (connected == value) return;
        connected = value;
        Listener target = listener;
        if (target != null) {
            target.onChanged(value);
        }
    }
}
