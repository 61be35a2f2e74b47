/*
 * Cuts a byte stream, fed in arbitrary pieces, into payloads for a Sink. feed appends to a
 * growable buffer, settles the layout once four bytes exist, then either passes everything through
 * or cuts complete units and keeps a partial one for the next call. Counters and first-unit
 * diagnostics accumulate until reset. payloadLength is the single header check shared by
 * detection, framing and detectUnitSize.
 */
package com.evmevel.sdk;

/**
 * 单元分帧器：把喂入的字节流切成单元，并把可解码载荷交给 {@link Sink}。
 *
 * <ul>
 *   <li>{@link Layout#FRAMED 8B 头布局}：每单元为 8B 头 + 载荷，头的前 4 字节为大端载荷长度字段。</li>
 *   <li>{@link Layout#NAKED 裸编码流}：不带单元头，整段透传。</li>
 * </ul>
 *
 * <p>{@link Layout#AUTO} 时按流首 4 字节自动识别：作大端长度字段读出后，
 * 若落在 [1, {@link #MAX_PAYLOAD}] 区间则判 FRAMED 并剥 8B 头；否则判 NAKED 整段透传。
 */
public final class UnitFramer {

    /** 帧头长度（仅 FRAMED 布局生效）。 */
    public static final int HEADER_LEN = 8;

    /** 载荷<b>长度字段</b>的合法上界；为 0 或超出该值的长度字段视为非法头。 */
    public static final int MAX_PAYLOAD = 4096;

    public enum Layout { AUTO, FRAMED, NAKED }

    /** 接收方：拿到的载荷（FRAMED 已剥头）。 */
    public interface Sink {
        void onPayload(byte[] buf, int off, int len);
    }

    private final Layout requested;
    private Layout resolved;

    /**
     * Grows by doubling in ensureCapacity and never shrinks, not even on reset.
     */
    private byte[] buf = new byte[16 * 1024];
    private int len;

    private int unitSize;      // 仅 FRAMED：首单元字节数 HEADER_LEN + 载荷长度；NAKED 恒 0
    private long payloadBytes;
    private long unitCount;
    private int badHeaderCount;   // FRAMED 累计遇到的非法头次数（仅首次记日志）
    private String firstHeaderHex; // FRAMED 首单元头 8B 的 hex（诊断用）
    private String firstPayloadHex; // FRAMED 首单元载荷前 16B 的 hex（诊断用）

    public UnitFramer(Layout layout) {
        this.requested = layout == null ? Layout.AUTO : layout;
        this.resolved = (this.requested == Layout.AUTO) ? null : this.requested;
    }

    public Layout layout() { return resolved; }
    public int unitSize() { return unitSize; }
    public long payloadBytes() { return payloadBytes; }
    public long unitCount() { return unitCount; }
    public int badHeaderCount() { return badHeaderCount; }
    public int pendingLength() { return len; }
    /** FRAMED 首单元头 8B 的 hex，尚未得到则为 null。 */
    public String firstHeaderHex() { return firstHeaderHex; }
    /** FRAMED 首单元载荷前 16B 的 hex，尚未得到则为 null。 */
    public String firstPayloadHex() { return firstPayloadHex; }

    /** 喂入一段字节，整单元则经 {@code sink} 交出。FRAMED 缓冲不完整单元；NAKED 整段透传。 */
    public void feed(byte[] data, int off, int n, Sink sink) {
        if (data == null || n <= 0) return;
        ensureCapacity(len + n);
        System.arraycopy(data, off, buf, len, n);
        len += n;

        // With AUTO and fewer than four bytes the layout stays null and execution reaches the
        // framing loop. The loop cannot run because len is below HEADER_LEN, so the bytes simply
        // wait for the next feed.
        if (resolved == null) resolveLayout();
        if (resolved == Layout.NAKED) {
            // 裸编码流：整段即有效载荷，直接交出，不缓冲
            sink.onPayload(buf, 0, len);
            payloadBytes += len;
            len = 0;
            return;
        }

        // FRAMED：循环扫描，凡 [8B 头 + 载荷] 齐全则交出并前移
        int p = 0;
        while (len - p >= HEADER_LEN) {
            int plen = payloadLength(buf, p);
            // The bad header stays at the front, so each later feed stops at it again, raises
            // badHeaderCount again and keeps buffering until reset.
            if (plen < 0) {
                // 头非法 → 停止切帧，诊断日志只打一次
                badHeaderCount++;
                if (badHeaderCount == 1) {
                    SDKLogger.w("单元头非法（前 4B = " + String.format("%02X %02X %02X %02X", buf[p], buf[p + 1], buf[p + 2], buf[p + 3])
                            + "）⇒ 该文件可能不是 8B 头布局。已停止切帧，等上层处理。");
                }
                break;
            }
            int unit = HEADER_LEN + plen;
            // Example: a length field of 100 makes a 108-byte unit, so with only 50 bytes left
            // after p the loop waits for more input.
            if (len - p < unit) break;               // 等更多字节（头完整，载荷未齐）
            sink.onPayload(buf, p + HEADER_LEN, plen);
            if (this.unitSize == 0) {                // 仅首单元记录一次
                this.unitSize = unit;
                this.firstHeaderHex = hex(buf, p, 8);
                this.firstPayloadHex = hex(buf, p + 8, Math.min(16, plen));
                SDKLogger.i("首单元: 头=" + this.firstHeaderHex + " 长度字段=" + plen + " ⇒ 单元 " + unit + "B / 载荷前16B=" + this.firstPayloadHex);
            }
            payloadBytes += plen;
            unitCount++;
            p += unit;
        }
        // Moves the unconsumed tail to index 0 so the next scan starts at a header; with len 120
        // and one 108-byte unit delivered, 12 bytes move to the front.
        if (p > 0) {
            System.arraycopy(buf, p, buf, 0, len - p);
            len -= p;
        }
    }

    /** 从缓冲尾部丢弃至多 n 字节。 */
    public void dropTail(int n) {
        if (n <= 0) return;
        // Asking for more than is buffered clears the buffer: len 10 with n 15 leaves 0.
        len = Math.max(0, len - Math.min(n, len));
    }

    /** 复位进度（清缓冲与计数）；若构造为显式 FRAMED/NAKED 则保留该显式布局，AUTO 则回到待识别。 */
    public void reset() {
        len = 0; unitSize = 0; payloadBytes = 0; unitCount = 0; badHeaderCount = 0;
        firstHeaderHex = null; firstPayloadHex = null; resolved = requested == Layout.AUTO ? null : requested;
    }

    /** 从缓冲首 4 字节判定布局：合法长度字段 ⇒ FRAMED，否则 ⇒ NAKED。 */
    private void resolveLayout() {
        if (len < 4) return; // 样本不足，下次喂入再判
        int plen = payloadLength(buf, 0);
        if (plen >= 0) {
            resolved = Layout.FRAMED;
            String head = hex(buf, 0, 4);
            SDKLogger.i("单元布局=FRAMED（前 4B = " + head + " 是合法长度字段 " + plen + " ⇒ 单元 " + (HEADER_LEN + plen) + "B）");
        } else {
            resolved = Layout.NAKED;
            SDKLogger.i("单元布局=NAKED（前 4B = " + hex(buf, 0, 4) + " 不是合法长度字段 ⇒ 按裸编码流透传，不做头剥离）");
        }
    }

    /**
     * Stops early at the array end, so the output can be shorter than n entries; bytes 0x0A and
     * 0xFF give "0A FF".
     */
    static String hex(byte[] b, int off, int n) {
        if (b == null || n <= 0) return "";
        StringBuilder sb = new StringBuilder(n * 3);
        for (int i = 0; i < n && off + i < b.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", b[off + i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 读 {@code off} 处 4 字节大端无符号长度字段。
     *
     * @return 长度字段值（1..MAX_PAYLOAD）；越界或不在该区间则 -1
     */
    public static int payloadLength(byte[] b, int off) {
        if (b == null || off + 4 > b.length) return -1;
        // Building the value in a long keeps a top byte of 0x80 or more from turning negative. For
        // example, 00 00 01 00 gives 256, while 00 00 00 00 and 00 00 10 01 (4097) both give -1.
        long u = ((long) (b[off] & 0xFF) << 24) | ((long) (b[off + 1] & 0xFF) << 16)
                | ((long) (b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
        if (u > 0 && u <= MAX_PAYLOAD) return (int) u;
        return -1;
    }

    /**
     * 由首单元长度字段推算单元字节长度（{@link #HEADER_LEN} + 载荷长度）。
     *
     * @return 单元字节长度；数据不足或长度字段非法时为 88
     */
    public static int detectUnitSize(byte[] b, int off, int n) {
        // The fallback is HEADER_LEN + 80, so null input, fewer than eight bytes or an invalid
        // length field give 88; a length field of 120 gives 128.
        int unit = HEADER_LEN + 80;
        if (b != null && n >= HEADER_LEN) {
            int plen = payloadLength(b, off);
            if (plen < 0) return HEADER_LEN + 80;
            unit = HEADER_LEN + plen;
            if (n >= HEADER_LEN + plen + 4) {
                payloadLength(b, off + unit);            // 探测下一单元头，结果未使用
            }
        }
        return unit;
    }

    private void ensureCapacity(int need) {
        if (need <= buf.length) return;
        int cap = buf.length;
        while (cap < need) cap <<= 1;
        byte[] nb = new byte[cap];
        System.arraycopy(buf, 0, nb, 0, len);
        buf = nb;
    }
}
