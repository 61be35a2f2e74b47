/*
 * receive is fed frames. Command 5 is cached as a copy for lastDeviceInfoData, then decoded into
 * screen state and capability fields; command 16 becomes a format result. Each decoder returns
 * null when the payload is too short or the value is outside its known set, so listeners get null
 * rather than a guessed value.
 */
package com.evmevel.sdk;

/**
 * Decodes recording-card settings and device-info replies.
 */
public final class RecordingCardSettingsProtocol {
    public interface Listener {
        void onScreenAlwaysOn(Boolean alwaysOn);
        void onFormatReply(boolean formatSucceeded);
        /** Called with the capability fields decoded from a device-info reply. */
        default void onDeviceCapabilities(Integer recordingMode, Integer algorithmLibrary, Integer audioFormat) { }
    }

    /**
     * A single listener is held; setting a new one replaces the old one, and null stops callbacks.
     */
    private static Listener listener;
    private static volatile byte[] lastDeviceInfo;
    private RecordingCardSettingsProtocol() {}

    /** Returns a copy of the last device-info payload, or null if none was received. */
    public static byte[] lastDeviceInfoData() {
        byte[] snapshot = lastDeviceInfo;
        return snapshot != null ? snapshot.clone() : null;
    }

    public static void setListener(Listener value) { listener = value; }

    static void receive(SdkProtocol.Frame frame) {
        if (frame.cmd == 5) {
            // Caching happens before the listener check, so lastDeviceInfoData is kept current
            // even when no listener is registered.
            lastDeviceInfo = frame.data != null ? frame.data.clone() : null;
        }
        if (listener == null) return;
        if (frame.cmd == 5) {
            listener.onScreenAlwaysOn(screenAlwaysOn(frame.data));
            listener.onDeviceCapabilities(recordingMode(frame.data), algorithmLibrary(frame.data), audioHeaderFormat(frame.data));
        } else if (frame.cmd == 16) {
            Boolean value = formatSucceeded(frame.data);
            if (value != null) listener.onFormatReply(value);
        }
    }

    /** Offset 15, valid only as 1 or 2. */
    static Integer recordingMode(byte[] data) {
        if (data == null || data.length <= 15) return null;
        // The byte is masked to unsigned, so only the exact values 1 and 2 survive; 0 or 0x81
        // yield null.
        int value = data[15] & 0xFF;
        return value == 1 || value == 2 ? value : null;
    }
    /** Offset 52; null when the payload is shorter. */
    static Integer algorithmLibrary(byte[] data) {
        return data != null && data.length > 52 ? data[52] & 0xFF : null;
    }
    /** Offset 53; null when the payload is shorter. */
    static Integer audioHeaderFormat(byte[] data) {
        return data != null && data.length > 53 ? data[53] & 0xFF : null;
    }

    /** Reads the 1-byte state at offset 42: 0 off, 1 on, anything else unknown. */
    static Boolean screenAlwaysOn(byte[] data) {
        if (data == null || data.length <= 42) return null;
        return switch (data[42]) {
            case 0 -> Boolean.FALSE;
            case 1 -> Boolean.TRUE;
            default -> null;
        };
    }

    static Boolean formatSucceeded(byte[] data) {
        // The reply must be exactly one byte; 0 maps to success and 1 to failure, and other values
        // give null, in which case receive skips the callback.
        if (data == null || data.length != 1) return null;
        return switch (data[0]) {
            case 0 -> Boolean.TRUE;
            case 1 -> Boolean.FALSE;
            default -> null;
        };
    }
}
