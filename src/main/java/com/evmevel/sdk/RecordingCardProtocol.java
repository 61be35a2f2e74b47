/*
 * Routes recording-card traffic. Device-initiated frames arrive through recordingCommandReceived
 * and go to the registered static listeners. configure registers three profiles on the SDK config
 * builder, and profileForServices picks the profile whose short service UUID was discovered.
 * responseParser and commandData adjust framing and payloads per product ID. supportsServiceUuid
 * and supportsManufacturerId are exact-value filters.
 */
package com.evmevel.sdk;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.function.LongConsumer;

/**
 * Exact-match routing for recording-card BLE services.
 */
public final class RecordingCardProtocol {

    /** Protocol document date. */
    public static final String DOCUMENT_DATE = "2026-11-10";

    /** Protocol SDK version. */
    public static final String SDK_VERSION = "2.1.1";

    public enum RecordingCommand {
        START,
        PAUSE,
        RESUME,
        STOP
    }

    public interface RecordingCommandListener {
        void onCommand(RecordingCommand command, long timestampMs);
    }

    /**
     * Listeners are volatile and read once into a local before use, so a listener replaced or
     * cleared from another thread cannot become null between the check and the call.
     */
    private static volatile RecordingCommandListener recordingCommandListener;
    private static volatile LongConsumer bookmarkListener;

    private RecordingCardProtocol() {}

    /** Registers device-initiated card button commands with their timestamp. */
    public static void setRecordingCommandListener(RecordingCommandListener listener) {
        recordingCommandListener = listener;
    }

    /** Registers the card-button bookmark marker stream. */
    public static void setBookmarkListener(LongConsumer listener) {
        bookmarkListener = listener;
    }

    static void recordingCommandReceived(SdkProtocol.Frame frame, long timestampMs) {
        // Command 28 is handled before the status-byte check, so bookmark frames need no leading
        // zero; a frame of any length other than 2 is dropped silently.
        if (frame.cmd == 28) {
            LongConsumer listener = bookmarkListener;
            if (listener != null && frame.data.length == 2) {
                // Big-endian marker in seconds, reported in milliseconds.
                int marker = ((frame.data[0] & 0xFF) << 8) | (frame.data[1] & 0xFF);
                listener.accept(marker * 1000L);
            }
            return;
        }
        RecordingCommandListener listener = recordingCommandListener;
        // Only frames whose first byte is 0 count as button commands; commands 6, 8, 9 and 7 map
        // to START, PAUSE, RESUME and STOP, and any other command is ignored.
        if (listener == null || frame.data.length == 0 || frame.data[0] != 0) return;
        switch (frame.cmd) {
            case 6 -> listener.onCommand(RecordingCommand.START, timestampMs);
            case 8 -> listener.onCommand(RecordingCommand.PAUSE, timestampMs);
            case 9 -> listener.onCommand(RecordingCommand.RESUME, timestampMs);
            case 7 -> listener.onCommand(RecordingCommand.STOP, timestampMs);
            default -> { }
        }
    }

    /** Registers the three recording-card protocol profiles. */
    public static EvmeVelSdkConfig.Builder configure(EvmeVelSdkConfig.Builder builder) {
        // The last value of each profile is the 16-bit service value that supportsServiceUuid also
        // accepts, in its short form.
        return builder
                .profile(0x1116, 0xA00A, 1, 0xB0B0)
                .profile(0x189A, 0x8008, 2, 0xF0F0)
                .profile(0x1615, 0x1331, 1, 0x10B0);
    }

    public static boolean supportsServiceUuid(String uuid) {
        if (uuid == null) return false;
        // Matching is trimmed and case-insensitive and accepts either the 16-bit short form or its
        // 128-bit form on the Bluetooth base UUID, so " B0B0 " matches.
        String normalized = uuid.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("b0b0")
                || normalized.equals("f0f0")
                || normalized.equals("10b0")
                || normalized.equals("0000b0b0-0000-1000-8000-00805f9b34fb")
                || normalized.equals("0000f0f0-0000-1000-8000-00805f9b34fb")
                || normalized.equals("000010b0-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Returns null when no profile's service is present, and throws when two profiles match
     * instead of picking one.
     */
    static ProtocolProfile profileForServices(EvmeVelSdkConfig config, Collection<UUID> services) {
        ProtocolProfile match = null;
        for (ProtocolProfile profile : config.profiles) {
            if (!services.contains(EvmeVelSdkConfig.Builder.shortUuid(profile.uuidBase))) continue;
            if (match != null) throw new IllegalStateException("Ambiguous recording-card services");
            match = profile;
        }
        return match;
    }

    /** Responses for product 0x1331 carry the 0x3113 frame header. */
    static SdkProtocol.FrameStreamParser responseParser(int pid) {
        // Example: pid 0x1331 gives header bytes 0x31, 0x13; any other pid, such as 0x8008, uses
        // its own high and low byte.
        int family = pid == 0x1331 ? 0x3113 : pid;
        return new SdkProtocol.FrameStreamParser((byte) (family >> 8), (byte) family);
    }

    static byte[] commandData(int pid, int cmd, byte[] data) {
        // Only for product 0x1331: a command 3 whose data equals buildUnbind() is replaced by 17
        // zero bytes; everything else passes through unchanged.
        if (pid == 0x1331
                && cmd == 3
                && Arrays.equals(data, SdkProtocol.buildUnbind())) return new byte[17];
        return data;
    }
    /**
     * Accepts the three IDs registered in configure, plus 0x1516.
     */
    public static boolean supportsManufacturerId(int manufacturerId) {
        return manufacturerId == 0x1116
                || manufacturerId == 0x189A
                || manufacturerId == 0x1615
                || manufacturerId == 0x1516;
    }
}
