/*
 * Builds and checks fixed-layout command packets for a device protocol, where every packet is the
 * byte 1, a little-endian 16-bit command id, then a payload of fixed size. Each builder sizes its
 * buffer exactly, so its output length matches the length that allowed() demands for that id.
 * allowed() parses the id with commandId(), which relies on u8() and unsigned(). hex() renders any
 * packet as lowercase hex text.
 */
package cn.draridex.jiyi.plaudlegacy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class LegacyPackets {
    private LegacyPackets() {
    }

    /**
     * Bounds-checked read that returns the byte as 0..255, not as a signed Java byte.
     */
    public static int u8(byte[] bytes, int offset) {
        if (offset < 0 || offset >= bytes.length) {
            throw new IllegalArgumentException("Truncated packet");
        }
        return bytes[offset] & 0xff;
    }

    /** Reads a little-endian unsigned value of 1..8 bytes. */
    public static long unsigned(byte[] bytes, int offset, int size) {
        if (size < 1 || size > 8 || offset < 0 || offset + size > bytes.length) {
            throw new IllegalArgumentException("Truncated packet");
        }
        long value = 0L;
        // Byte i lands at bit 8*i, so {0x34, 0x12} with size 2 reads as 0x1234.
        for (int i = 0; i < size; i++) {
            value |= ((long) (bytes[offset + i] & 0xff)) << (8 * i);
        }
        return value;
    }

    public static int commandId(byte[] packet) {
        // Gives -1 when the packet is shorter than the header or does not start with 1, and
        // allowed() rejects -1.
        return packet.length >= 3 && u8(packet, 0) == 1 ? (int) unsigned(packet, 1, 2) : -1;
    }

    /** Header: 0x01 followed by the little-endian 16-bit command id. */
    private static ByteBuffer command(int id, int payloadSize) {
        // putShort keeps only the low 16 bits of id, and the buffer is left positioned at the
        // payload.
        return ByteBuffer.allocate(3 + payloadSize)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 1)
                .putShort((short) id);
    }

    public static byte[] handshake(String bindToken) {
        if (!bindToken.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("Invalid local bind token");
        }
        // Payload of 35 bytes is three fixed bytes plus the 32 ASCII token characters, for 38
        // bytes in total.
        return command(1, 35).put((byte) 2).put((byte) 0).put((byte) 0)
                .put(bindToken.getBytes(StandardCharsets.US_ASCII)).array();
    }

    public static byte[] status() {
        return command(3, 0).array();
    }

    public static byte[] storage() {
        return command(6, 0).array();
    }

    public static byte[] battery() {
        return command(9, 0).array();
    }

    public static byte[] listFiles() {
        // Two zero longs and one zero byte make 17 bytes, for a 20-byte packet.
        return command(26, 17).putLong(0L).putLong(0L).put((byte) 0).array();
    }

    public static byte[] startRecord() {
        return command(20, 2).put((byte) 1).put((byte) 1).array();
    }

    public static byte[] stopRecord() {
        return command(23, 2).put((byte) 1).put((byte) 1).array();
    }

    public static byte[] sync(long session, long offset, long expected) {
        // Session and expected must fit in unsigned 32 bits, and offset must lie in 0..expected.
        if (session <= 0L || session > 0xffff_ffffL || offset < 0L || offset > expected || expected <= 0L
                || expected > 0xffff_ffffL) {
            throw new IllegalArgumentException("Invalid transfer range");
        }
        // The int casts keep the low 32 bits, so values above 0x7fffffff still go out unsigned;
        // expected only bounds offset and is not written.
        return command(28, 12).putInt((int) session).putInt((int) offset).putInt(0).array();
    }

    public static byte[] stopSync() {
        return command(29, 0).array();
    }

    /** Accepts only known commands with their exact expected packet length. */
    public static boolean allowed(byte[] packet) {
        int id = commandId(packet);
        if (id == 1) {
            return packet.length == 38;
        }
        if (id == 3 || id == 6 || id == 9) {
            return packet.length == 3;
        }
        if (id == 20 || id == 23) {
            // Record start and stop also have to carry the exact payload bytes 1, 1 that their
            // builders write.
            return packet.length == 5 && packet[3] == 1 && packet[4] == 1;
        }
        if (id == 26) {
            return packet.length == 20;
        }
        if (id == 28) {
            return packet.length == 15;
        }
        return id == 29 && packet.length == 3;
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff".
            text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return text.toString();
    }
}
