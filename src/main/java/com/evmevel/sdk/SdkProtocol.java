/*
 * Builds outgoing command frames and their payloads, and parses device responses. Outgoing data
 * flows from a payload builder into buildFrame, which prepends head, version, cmd and length and
 * appends the CRC16 from SdkConstants in little-endian order. Incoming bytes go through
 * FrameStreamParser, which keeps the only mutable state: it collects bytes across feed calls,
 * finds the configured two-byte head and checks the CRC. It then yields Frame objects whose data
 * the parse methods decode. Multi-byte payload fields are big-endian, unlike the CRC.
 */
package com.evmevel.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * SDK 协议层纯函数与小工具集——无状态、无 IO。
 */
final class SdkProtocol {

    private SdkProtocol() { }

    // =====================================================================
    // 构帧
    // =====================================================================

    /** 按 {@code config} 的成帧参数构建整帧字节数组。 */
    public static byte[] buildFrame(EvmeVelSdkConfig config, int cmd, byte[] data) {
        if (config == null) throw new IllegalArgumentException("cfg 不能为 null");
        // The high byte of frameHead becomes head0 and the low byte head1; for example, 0x1234
        // gives head0 0x12 and head1 0x34, the same split FrameStreamParser uses.
        return buildFrame((byte) ((config.frameHead >> 8) & 0xFF),
                (byte) (config.frameHead & 0xFF), (byte) config.protocolVersion, cmd, data);
    }

    /** 指定 head0/head1/version 构建整帧字节数组。
     *  帧布局：[head0][head1][version][CMD][LEN][DATA...][CRC16_LE(2B)]。 */
    public static byte[] buildFrame(byte head0, byte head1, byte version, int cmd, byte[] data) {
        byte[] d = data == null ? new byte[0] : data;
        // The length field is a single byte, so a larger payload would wrap around and mismatch
        // the real frame size.
        if (d.length > 0xFF) {
            throw new IllegalArgumentException("data 超过单帧上限 255 字节: " + d.length);
        }
        // The 7 extra bytes are the 5 header bytes (head0, head1, version, cmd, length) plus the 2
        // CRC bytes.
        byte[] frame = new byte[7 + d.length];
        frame[0] = head0;
        frame[1] = head1;
        frame[2] = version;
        frame[3] = (byte) cmd;
        frame[4] = (byte) d.length;
        System.arraycopy(d, 0, frame, 5, d.length);
        // The CRC covers everything before the CRC slot; FrameStreamParser recomputes it over the
        // same range to validate.
        int crc = SdkConstants.crc16IBM(frame, 0, 5 + d.length);
        // The low CRC byte is written first, then the high byte.
        frame[5 + d.length] = (byte) (crc & 0xFF);
        frame[5 + d.length + 1] = (byte) ((crc >> 8) & 0xFF);
        return frame;
    }

    // =====================================================================
    // 大端整数读写
    // =====================================================================

    public static int be16(byte[] d, int off) {
        // Masking with 0xFF stops sign extension; for example, bytes 0x01 0x82 give 0x0182 = 386.
        return ((d[off] & 0xFF) << 8) | (d[off + 1] & 0xFF);
    }

    public static long be32(byte[] d, int off) {
        // The result is a long so that values of 0x80000000 and above stay positive.
        return ((long) (d[off] & 0xFF) << 24)
                | ((long) (d[off + 1] & 0xFF) << 16)
                | ((long) (d[off + 2] & 0xFF) << 8)
                | ((long) (d[off + 3] & 0xFF));
    }

    public static void putBe32(byte[] d, int off, long v) {
        // Only the low 32 bits of v are written; any higher bits are dropped.
        d[off] = (byte) (v >>> 24);
        d[off + 1] = (byte) (v >>> 16);
        d[off + 2] = (byte) (v >>> 8);
        d[off + 3] = (byte) v;
    }

    /** 将偏移向下对齐到 {@link SdkConstants#UNIT_ALIGN}（保留旧入口兼容）。 */
    @Deprecated
    public static long alignSeek(long offset) {
        return alignSeek(offset, SdkConstants.UNIT_ALIGN);
    }

    public static long alignSeek(long offset, int align) {
        // A negative offset clamps to 0, and an alignment of 1 or less leaves the offset
        // unchanged. Otherwise it rounds down, e.g. offset 200 with align 88 gives 200 - 24 = 176.
        if (offset < 0) return 0;
        if (align <= 1) return offset;
        return offset - (offset % align);
    }

    // =====================================================================
    // 文件相关 payload
    // =====================================================================

    /** 构建 cmd=0x0B 请求数据负载：文件名(ASCII) + 4 字节大端偏移。
     *  合法仅 [0-9A-Za-z_]，最长 32 字节；非法抛 IllegalArgumentException。 */
    public static byte[] buildFileDataRequest(String fileName, long pauseOffset) {
        if (!SdkConstants.isValidFileName(fileName)) {
            throw new IllegalArgumentException(EvmeVelError.FILENAME_INVALID.defaultMessage + ": " + fileName);
        }
        byte[] nameBytes = fileName.getBytes(StandardCharsets.US_ASCII);
        // cmd=0x0B payload = 文件名(ASCII) + 4 字节大端 off（负数按 0）。
        byte[] out = new byte[nameBytes.length + 4];
        System.arraycopy(nameBytes, 0, out, 0, nameBytes.length);
        // An offset of zero or less is sent as 0. For example, name "A1" with offset 176 gives the
        // bytes 41 31 00 00 00 B0.
        putBe32(out, nameBytes.length + 0, pauseOffset <= 0 ? 0 : pauseOffset);
        return out;
    }

    /** cmd=0x0D 删除文件：data = 纯文件名 ASCII。 */
    public static byte[] buildDeleteFile(String name) {
        if (!SdkConstants.isValidFileName(name)) {
            throw new IllegalArgumentException(EvmeVelError.FILENAME_INVALID.defaultMessage + ": " + name);
        }
        return name.getBytes(StandardCharsets.US_ASCII);
    }

    // =====================================================================
    // 绑定 / 时间 payload
    // =====================================================================

    /** cmd=0x03 绑定（17B）：[0-15] 复制 key（最多 16B），[0]/[1]/[3] 为 0 时置 0x01，[16]=0x00。 */
    public static byte[] buildBind(byte[] key) {
        byte[] data = new byte[17];
        // A key longer than 16 bytes is cut to 16, and a shorter one leaves the rest zero. A null
        // key therefore yields 01 01 00 01 followed by zeros.
        if (key != null) System.arraycopy(key, 0, data, 0, Math.min(key.length, 16));
        if (data[0] == 0) data[0] = 0x01;
        if (data[1] == 0) data[1] = 0x01;
        if (data[3] == 0) data[3] = 0x01;
        data[16] = 0x00;
        return data;
    }

    /** cmd=0x03 解绑：[0]=0x01、[3]=0x00，其余为 0。 */
    public static byte[] buildUnbind() {
        byte[] data = new byte[17];
        // This differs from a bind with a null key only in bytes 1 and 3, which stay 0 here.
        data[0] = 0x01;
        data[3] = 0x00;
        return data;
    }

    public static byte[] buildSetTime(Calendar cal) {
        return new byte[]{
                (byte) (cal.get(Calendar.YEAR) >= 2000
                        ? cal.get(Calendar.YEAR) - 2000 : cal.get(Calendar.YEAR)),
                (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) cal.get(Calendar.DAY_OF_MONTH),
                (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE),
                (byte) cal.get(Calendar.SECOND)
        };
    }

    /** cmd=0x17 构造降噪等级 payload。
     *  合法范围 {@link SdkConstants#NOISE_MIN}~{@link SdkConstants#NOISE_MAX}，越界抛 IllegalArgumentException。 */
    public static byte[] buildSetNoise(int level) {
        // Values outside 0..16 are rejected here, before any frame is built.
        if (level < SdkConstants.NOISE_MIN || level > SdkConstants.NOISE_MAX) {
            throw new IllegalArgumentException("降噪等级越界: " + level
                    + "（合法范围 " + SdkConstants.NOISE_MIN + "~" + SdkConstants.NOISE_MAX
                    + "，固件不校验，误发会永久锁死）");
        }
        return new byte[]{(byte) level};
    }

    /** cmd=0x18 构造手机类型 payload（单字节 0=Android / 1=iOS）。 */
    public static byte[] buildPhoneType(boolean isIos) {
        return new byte[]{(byte) (isIos ? SdkConstants.PHONE_TYPE_IOS
                : SdkConstants.PHONE_TYPE_ANDROID)};
    }

    /** cmd=0x1B 构造 WiFi 传输开关 payload（0x01 开 / 0x00 关）。 */
    public static byte[] buildWifiSwitch(boolean enabled) {
        return new byte[]{(byte) (enabled ? 0x01 : 0x00)};
    }

    // =====================================================================
    // 下行响应解析
    // =====================================================================

    /** cmd=0x05 设备信息：按顺序逐字段读取，数据不足时停在已读部分。
     *  [0-3]总空间 MB、[4-7]可用、[8]充电、[9]电量、[10]录音状态、[11-13]固件版本、[14]USB copy、
     *  [17-37]型号、[39]降噪等级、[41]分段分钟、[43]USB 连接、[44]WiFi 能力、[49]录音格式、[51]WiFi 模块。
     *  恒返回（可能仅部分填充的）实例，从不返回 null。 */
    public static EvmeVelDeviceInfo parseDeviceInfo(byte[] d) {
        // Each field is read only if enough bytes remain, and the cursor p advances past read and
        // skipped bytes alike. A short response therefore leaves the later fields at their
        // defaults.
        EvmeVelDeviceInfo info = new EvmeVelDeviceInfo();
        if (d == null) return info;
        int p = 0;
        if (p + 4 <= d.length) { info.totalMb = (int) be32(d, p); p += 4; }
        if (p + 4 <= d.length) { info.freeMb = (int) be32(d, p); p += 4; }
        if (p < d.length) info.charging = (d[p++] & 0xFF) == 1;
        if (p < d.length) info.batteryPercent = d[p++] & 0xFF;
        if (p < d.length) info.recState = d[p++] & 0xFF;
        if (p + 3 <= d.length) {
            info.version = (d[p] & 0xFF) + "." + (d[p + 1] & 0xFF) + "." + (d[p + 2] & 0xFF);
            p += 3;
        }
        if (p < d.length) info.usbCopy = (d[p++] & 0xFF) != 0;
        if (p < d.length) p++; // 跳过 1 字节
        if (p < d.length) p++; // 跳过 1 字节
        int modelEnd = p + 21;  // 型号 21B，去掉末尾 0 填充
        // The 21-byte model field is read only if it is complete, and p moves past it only in that
        // case.
        if (modelEnd <= d.length) {
            // Trailing zero padding is dropped before decoding with the platform default charset,
            // and then whitespace is trimmed.
            int e = modelEnd; while (e > p && d[e - 1] == 0) e--;
            info.model = new String(d, p, e - p).trim();
            p = modelEnd;
        }
        if (p < d.length) p++; // 跳过 1 字节
        if (p < d.length) info.noiseLevel = d[p++] & 0xFF;
        if (p < d.length) p++; // 跳过 1 字节
        if (p < d.length) info.segmentMinutes = d[p++] & 0xFF;
        if (p < d.length) p++; // 跳过 1 字节
        if (p < d.length) info.usbConnected = (d[p++] & 0xFF) != 0;
        // Any nonzero byte becomes 1, so wifiCapability is always 0 or 1.
        if (p < d.length) info.wifiCapability = (d[p++] & 0xFF) != 0 ? 1 : 0;
        if (p + 3 <= d.length) p += 3; // 跳过 3 字节
        if (p < d.length) p++; // 跳过 1 字节
        if (p < d.length) info.recFormat = d[p++] & 0xFF;
        if (p < d.length) p++; // 跳过 1 字节
        if (p < d.length) info.wifiModule = d[p++] & 0xFF;
        return info;
    }

    /** 解析 cmd=0x0A 文件列表中的单条：[0]状态 + [1..14]文件名(14B,\0 补齐)
     *  + [15..18]大小(大端) + [19]类型。
     *  长度不足 20 字节 / 状态非 0 / 文件名为空返回 null。 */
    public static EvmeVelFileEntry parseFileEntry(byte[] d) {
        // Records need at least 20 bytes; bytes past index 19 are ignored.
        if (d == null || d.length < 1 + 14 + 4 + 1) return null;
        if ((d[0] & 0xFF) != 0) return null;
        StringBuilder name = new StringBuilder();
        // The name ends at the first zero byte or after 14 bytes, and each byte maps straight to a
        // char.
        for (int i = 1; i <= 14; i++) {
            int b = d[i] & 0xFF;
            if (b == 0) break;
            name.append((char) b);
        }
        if (name.length() == 0) return null;
        long size = be32(d, 1 + 14);
        int fileType = d[1 + 14 + 4] & 0xFF;
        return new EvmeVelFileEntry(name.toString(), size, fileType);
    }

    /** 解析文件总大小字段（[1-4] 大端 uint32）。
     *  数据不足 5 字节时返回 -1。 */
    public static long parseFileSize(byte[] frame) {
        // Byte 0 is skipped, and -1 marks a frame too short to hold the size.
        if (frame == null || frame.length < 1 + 4) return -1;
        return be32(frame, 1);
    }

    // =====================================================================
    // 流帧状态机
    // =====================================================================

    /**
     * 从流式字节中解析出 0 或多帧的状态机。半帧累积、跨包拼接、CRC 失败丢弃。
     *
     * <p>帧布局：{@code [head0][head1][version][CMD][LEN][DATA...][CRC16_LE(2)]}，
     * 最小帧长 7 字节。</p>
     */
    public static class FrameStreamParser {
        private final byte head0;
        private final byte head1;
        /**
         * Holds the bytes left unconsumed between feed calls; feed and reset are synchronized
         * because both change it.
         */
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        /** 按显式帧头造解析器。 */
        public FrameStreamParser(byte head0, byte head1) {
            this.head0 = head0;
            this.head1 = head1;
        }

        /** 按 cfg 造解析器（取 cfg.frameHead 高/低字节）。 */
        public FrameStreamParser(EvmeVelSdkConfig cfg) {
            if (cfg == null) throw new IllegalArgumentException("cfg 不能为 null");
            this.head0 = (byte) ((cfg.frameHead >> 8) & 0xFF);
            this.head1 = (byte) (cfg.frameHead & 0xFF);
        }

        /** 用于诊断输出的帧头 hex（"AA BB"）。 */
        public String headHex() {
            return String.format(Locale.US, "%02X %02X",
                    head0 & 0xFF, head1 & 0xFF);
        }

        /**
         * 喂入新字节，返回解析出的所有完整帧；残留字节留给下次 feed 继续。
         *
         * <p>帧头正确但 CRC 错的帧被丢弃，扫描窗口前移 1 字节继续。</p>
         */
        public synchronized List<Frame> feed(byte[] chunk) {
            if (chunk != null && chunk.length > 0) buf.write(chunk, 0, chunk.length);
            // Every call copies the whole buffer, including any leftover bytes, and rescans it
            // from the start.
            byte[] data = buf.toByteArray();
            List<Frame> frames = new ArrayList<>();

            int read = 0;
            // 7 bytes is the smallest possible frame (empty data), so shorter tails are kept for
            // the next call.
            while (data.length - read >= 7) {
                if ((data[read] & 0xFF) != (head0 & 0xFF)
                        || (data[read + 1] & 0xFF) != (head1 & 0xFF)) {
                    // Bytes that do not start the expected head are dropped one at a time while
                    // resyncing.
                    read++;
                    continue;
                }
                // LEN 字段在帧内偏移 4（head0/head1/VER/CMD 之后）。
                int dataLen = data[read + 4] & 0xFF;
                int total = dataLen + 7; // 帧头 5 + dataLen + 2 CRC(LE)
                // A frame that is still incomplete stops the loop; it and everything after it stay
                // in the buffer.
                if (data.length - read < total) break; // 数据未齐，等下一包。

                // CRC16-IBM 校验范围：帧头起至数据末尾，即 data[read .. read+5+dataLen)
                int crcCovered = dataLen + 5;
                // For example, dataLen 3 gives crcCovered 8 and total 10, with the CRC low byte at
                // read+8 and the high byte at read+9.
                int expect = crcCovered + 2;              // = total，CRC 字段位于末尾 2 字节
                int actual = (data[read + expect - 2] & 0xFF)
                        | ((data[read + expect - 1] & 0xFF) << 8);
                int calc = SdkConstants.crc16IBM(data, read, crcCovered);
                if (actual != calc) {
                    SDKLogger.w("CRC 失配, 丢帧: cmd=0x"
                            + String.format("%02X", data[read + 3] & 0xFF));
                    // 前移 1 字节重新寻找帧头。
                    read += 1;
                    continue;
                }

                byte[] payload = new byte[dataLen];
                System.arraycopy(data, read + 5, payload, 0, dataLen);
                byte[] frameRaw = new byte[total];
                System.arraycopy(data, read, frameRaw, 0, total);
                // The cmd comes from offset 3. The version byte at offset 2 is not checked.
                frames.add(new Frame(data[read + 3] & 0xFF, payload, frameRaw));
                read += total;
            }

            // Bytes before read are discarded, and only the unconsumed tail is written back.
            buf.reset();
            if (read < data.length) {
                buf.write(data, read, data.length - read);
            }
            return frames;
        }

        /** 清空累积字节。 */
        public synchronized void reset() {
            buf.reset();
        }
    }

    /** 单帧数据结构。 */
    public static class Frame {
        public final int cmd;
        public final byte[] data;          // 仅数据段，LEN 字节
        public final byte[] raw;           // 整帧（含帧头 + CRC），诊断打印用
        public final int status;           // data[0]，不足 1 字节时为 -1

        Frame(int cmd, byte[] data, byte[] raw) {
            this.cmd = cmd;
            this.data = data;
            this.raw = raw;
            // An empty data section gives status -1, so callers can tell it apart from a real 0x00
            // status.
            this.status = data.length > 0 ? (data[0] & 0xFF) : -1;
        }
    }
}
