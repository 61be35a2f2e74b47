/*
 * Decides once per session whether file-channel packets carry a 4-byte serial prefix, then turns
 * each packet into content with the locked FileDataParser. An explicit SERIAL or RAW mode locks on
 * the first non-empty packet. In AUTO, a first packet whose first four bytes are zero is held back
 * until the second packet decides the mode. parse and flush are synchronized and share held and
 * parser. A held packet comes out only through the next parse or through flush, always ahead of
 * any later packet.
 */
package com.evmevel.sdk;

import java.util.Locale;

/**
 * 文件通道发包模式探测（每会话 stateful）。
 *
 * <p>两种模式：序列号模式（每包前 4B 为递增序列号，需剥离）与裸数据模式（原样保留）。</p>
 *
 * <p>AUTO 锁模规则（锁定一次，全程复用）：首包前 4B 非全零 → 锁裸；全零则扣留首包，
 * 次包前 4B 非全零且按大端整数读出的序号在 1..SERIAL_SANITY_MAX 内 → 锁序列，否则锁裸。
 * 扣留的首包按锁定的模式与次包一并交付。</p>
 */
final class DataModeProbe {
    private static final long SERIAL_SANITY_MAX = 1024L * 1024; // 次包序号上限

    private static final byte[][] NONE = new byte[0][];

    private final DeviceMode mode;
    private FileDataParser parser;
    private byte[] held; // 首个全零包：锁模前一直扣留，交给锁定后的 parser
    private int probed;

    DataModeProbe(DeviceMode mode) {
        this.mode = mode == null ? DeviceMode.AUTO : mode;
    }

    FileDataParser parser() {
        return parser;
    }

    /**
     * @return 零到两组已解析的包内容
     */
    synchronized byte[][] parse(byte[] raw) {
        // Empty or null input returns nothing and changes no state, so it can neither lock the
        // mode nor release a held packet.
        if (raw == null || raw.length == 0) return NONE;
        if (parser == null) {
            switch (mode) {
                case SERIAL:
                    lock(FileDataParser.SERIAL, "客户显式配置");
                    break;
                case RAW:
                    lock(FileDataParser.RAW, "客户显式配置");
                    break;
                case AUTO:
                    break;
            }
        }
        if (parser != null) {
            if (held != null) {
                byte[] h = held;
                held = null;
                // The held packet is returned first, so packet order is kept.
                return new byte[][]{apply(parser, h), apply(parser, raw)};
            }
            return new byte[][]{apply(parser, raw)};
        }
        // AUTO 未决：由首包或次包给出结论
        probed++;
        if (held == null) {
            // looksSerial needs more than 4 bytes, so a first packet of exactly four zero bytes is
            // treated as non-zero and locks RAW.
            if (looksSerial(raw)) {     // 首包全零：序列模式候选 → 扣留等次包
                held = raw;
                return NONE;
            }
            lock(FileDataParser.RAW, "AUTO 嗅探：首包前 4B=" + hex4(raw) + "（非全零）");
            return new byte[][]{apply(parser, raw)};         // 首包非全零 → 裸（保首包）
        }
        long second = beInt(raw);
        byte[] first = held;
        held = null;
        // Example: a second packet starting 00 00 00 01 reads as 1 and locks SERIAL. One starting
        // 00 00 00 00, or 00 20 00 00 (2097152, above 1048576), locks RAW.
        if (looksSerial(raw) || second < 1 || second > SERIAL_SANITY_MAX) {
            lock(FileDataParser.RAW, "AUTO 嗅探：首包前 4B 全零但次包前 4B=" + hex4(raw)
                    + "（非递增序号）⇒ 首包是文件数据");
            return new byte[][]{apply(parser, first), apply(parser, raw)};
        }
        lock(FileDataParser.SERIAL, "AUTO 嗅探：首包前 4B 全零且次包序号=" + second + "（递增）");
        return new byte[][]{apply(parser, first), apply(parser, raw)};
    }

    /** 传输收尾兜底：无法二次确认的全零首包按带序号处理。 */
    synchronized byte[][] flush() {
        byte[] h = held;
        if (h == null) return NONE;
        held = null;
        // A held packet exists only while AUTO is still undecided, so it is decoded as SERIAL
        // here.
        if (parser == null) {
            lock(FileDataParser.SERIAL,
                    "AUTO 嗅探：首包前 4B 全零但传输已收尾，按带序号处理（无法二次确认——请显式配置 deviceMode 消除该不确定性）");
        }
        return new byte[][]{apply(parser, h)};
    }

    /**
     * @param reason 锁定原因（写入日志）
     */
    private void lock(FileDataParser p, String reason) {
        parser = p;
        SDKLogger.i("发包模式=" + p + " (config=" + mode + "；" + reason + ")");
    }

    private static byte[] apply(FileDataParser parser, byte[] raw) {
        byte[] c = parser.toContent(raw);
        // A null from the parser becomes an empty array, so callers never see null entries.
        return c == null ? new byte[0] : c;
    }

    private static boolean looksSerial(byte[] raw) {
        return raw.length > 4 && raw[0] == 0 && raw[1] == 0 && raw[2] == 0 && raw[3] == 0;
    }

    /** 前 4 字节读大端整数；<4B 返 -1。*/
    private static long beInt(byte[] raw) {
        if (raw == null || raw.length < 4) return -1;
        return ((long) (raw[0] & 0xFF) << 24) | ((long) (raw[1] & 0xFF) << 16)
                | ((long) (raw[2] & 0xFF) << 8) | (long) (raw[3] & 0xFF);
    }

    private static String hex4(byte[] raw) {
        if (raw.length < 4) return "len<4";
        return String.format(Locale.US, "%02X %02X %02X %02X",
                raw[0] & 0xFF, raw[1] & 0xFF, raw[2] & 0xFF, raw[3] & 0xFF);
    }
}
