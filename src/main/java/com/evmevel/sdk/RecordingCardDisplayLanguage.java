/*
 * Builds and parses the one-byte display-language commands: set sends command 29 with the byte
 * from payload, read sends command 30 with an empty payload, and replies are checked with accepted
 * or decoded with readback.
 */
package com.evmevel.sdk;

/** Recording-card display-language command helpers. */
public final class RecordingCardDisplayLanguage {
    private RecordingCardDisplayLanguage() {}

    public static byte[] payload(int languageId) {
        if (languageId < 0 || languageId > 49) throw new IllegalArgumentException("Invalid card language ID");
        return new byte[]{(byte) languageId};
    }

    public static boolean accepted(byte[] data) {
        return data != null && data.length == 1 && data[0] == 0;
    }

    public static void set(EvmeVelSdk sdk, int languageId, EvmeVelCallbacks.CommandCallback callback) {
        sdk.sendCommand(29, payload(languageId), callback);
    }

    public static void read(EvmeVelSdk sdk, EvmeVelCallbacks.CommandCallback callback) {
        sdk.sendCommand(30, new byte[0], callback);
    }

    /**
     * The byte is read unsigned, so 0xFF becomes 255 and is rejected; only 0 to 49 pass, the same
     * range payload accepts.
     */
    public static Integer readback(byte[] data) {
        if (data == null || data.length != 1) return null;
        int id = Byte.toUnsignedInt(data[0]);
        return id <= 49 ? id : null;
    }
}
