/*
 * Accumulates incoming byte chunks in a growable buffer and cuts them into frames that it hands to
 * a Sink. For MP3 it reads a frame length from the head of the buffer; when the head is not a
 * valid header, it scans forward to the next valid header. For LC3 it cuts fixed-length frames
 * once a length is known, either from the constructor or from a single probe. That probe runs
 * after 8 KB have arrived, or at finish. Other codecs pass each fed block straight through as one
 * frame. Counters for frames, resyncs and dropped bytes are read through the accessors.
 */
package com.evmevel.sdk;

import java.util.Arrays;

/**
 * 裸流（无帧头）字节累积与切帧引擎。
 *
 * MP3 自同步于帧头；LC3 无分隔，帧长由显式 {@code sourceFrameBytes} 给出或由探测器定案，
 * 定案后按定长切帧。
 */
final class NakedFramer {

    /** 输出回调（同一 framer 线程内顺序调用）。 */
    interface Sink { void onFrame(byte[] buf, int off, int len); }
    /** LC3 定帧探测器。返回 {@code null}、长度不足 2 或帧长 ≤0 = 未能定案。 */
    interface Probe { int[] probe(byte[] data, int off, int len); }

    /**
     * Amount of LC3 data that feed gathers before running the probe; it is also the buffer's
     * starting capacity.
     */
    private static final int LC3_PROBE_BYTES = 8 * 1024;
    /**
     * Limit enforced by guardOverflow.
     */
    private static final int MAX_BUF = 256 * 1024;

    private final AudioCodec codec;
    private final int fixedFrameBytes;
    private final Probe probe;

    /**
     * Valid bytes always sit in buf[0, len), so every frame is cut from index 0.
     */
    private byte[] buf = new byte[LC3_PROBE_BYTES];
    private int len;
    private long frames;
    private long badSync;      // MP3 帧头非法 → 重对齐次数
    private long droppedBytes; // 缓冲溢出丢弃字节（累计）
    private boolean probed;    // 探测只跑一次
    private boolean probeFailed; // LC3 帧长未能定案
    private int lc3FrameBytes; // 0 = 尚未确定（LC3 探测中）

    NakedFramer(AudioCodec codec, int fixedFrameBytes, Probe probe) {
        this.codec = codec;
        this.probe = probe;
        this.fixedFrameBytes = fixedFrameBytes;
        // Only LC3 uses an explicit length, and only a positive one; MP3 and other codecs ignore
        // fixedFrameBytes.
        if (codec == AudioCodec.LC3 && fixedFrameBytes > 0) lc3FrameBytes = fixedFrameBytes;
    }

    long frameCount() { return frames; }
    long badHeaderCount() { return badSync; }
    long dropped() { return droppedBytes; }
    boolean probeFailed() { return probeFailed; }
    int lc3FrameBytes() { return lc3FrameBytes; }

    /** 收口：LC3 尚未探测时以剩余字节探测一次并切出整帧；尾部不足一帧的字节丢弃并告警。 */
    void finish(Sink sink) {
        // If fewer than 8 KB ever arrived, the probe never ran during feed, so it gets one try
        // here on whatever is buffered.
        if (codec == AudioCodec.LC3 && lc3FrameBytes == 0 && !probed && len > 0) resolveLc3(true);
        if (codec == AudioCodec.LC3 && lc3FrameBytes > 0) splitFixed(sink);
        // Whatever stays buffered is only reported by size here: an MP3 tail shorter than a frame,
        // an LC3 remainder, or all LC3 bytes when no length was found.
        if (len > 0) SDKLogger.w("裸流尾部残留 " + len + "B（不足一帧，已丢弃；若源文件本身完整请检查是否被截断）");
    }

    /** 喂入新到的 {@code data[off, off+n)} 并按编码切帧。 */
    void feed(byte[] data, int off, int n, Sink sink) {
        // Null or empty input is a no-op; off is not range-checked, so a bad range makes arraycopy
        // throw.
        if (data == null || n <= 0) return;
        ensure(len + n);
        System.arraycopy(data, off, buf, len, n);
        len += n;
        switch (codec) {
            case MP3:  splitMp3(sink); break;
            case LC3:
                if (lc3FrameBytes > 0) { splitFixed(sink); break; }
                if (!probed) {
                    // The probe runs once; after a failure probed stays true, so bytes only
                    // accumulate until guardOverflow trims them to 256 KB.
                    if (len >= LC3_PROBE_BYTES) resolveLc3(false);
                    if (lc3FrameBytes > 0) splitFixed(sink);
                }
                guardOverflow();
                break;
            // len is reset each time, so each feed emits exactly its own n bytes as one frame.
            default: sink.onFrame(buf, 0, len); frames++; len = 0; break; // 其余编码：整块作为一帧发出
        }
    }

    /** MP3：自同步 + {@link AudioCodec#mp3FrameLength} 定长。失同步时向前重扫。 */
    private void splitMp3(Sink sink) {
        // Four bytes are needed to read an MP3 header.
        while (len >= 4) {
            int flen = AudioCodec.mp3FrameLength(buf, 0, len);
            if (flen < 0) {
                // Scanning starts at 1 so the rejected head byte is skipped.
                int next = findSync(1);
                // With no header in sight, only the last 3 bytes are kept, since a header may be
                // split across chunks; for example, len 100 drops 97.
                if (next < 0) { drop(Math.max(len - Math.min(3, len), 0)); break; }
                // Only the first resync is logged, though badSync counts every one.
                if (++badSync == 1) SDKLogger.w("裸 MP3：偏移 " + next + " 前不是合法帧头，已丢弃 " + next + "B 重新对齐");
                drop(next);
                continue;
            }
            // The header is valid but the frame is incomplete, so it waits for more data.
            if (len < flen) break;
            sink.onFrame(buf, 0, flen);
            frames++;
            drop(flen);
        }
        guardOverflow();
    }

    private int findSync(int from) {
        // A candidate is 0xFF followed by a byte whose top three bits are set, and mp3FrameLength
        // must accept it; the loop stops one byte early because it reads i+1.
        for (int i = from; i + 1 < len; i++)
            if ((buf[i] & 0xFF) == 0xFF && (buf[i + 1] & 0xE0) == 0xE0 && AudioCodec.mp3FrameLength(buf, i, len - i) > 0) return i;
        return -1;
    }

    /** LC3 定案后的定长切帧。 */
    private void splitFixed(Sink sink) {
        // Callers enter only with a positive length; each pass emits one frame and shifts the rest
        // down.
        while (len >= lc3FrameBytes) {
            sink.onFrame(buf, 0, lc3FrameBytes);
            frames++;
            drop(lc3FrameBytes);
        }
        guardOverflow();
    }

    /** LC3 定案：由探测器给出帧长；定不了 → 不切帧 + 标记 probeFailed（无探测器时不告警）。 */
    private void resolveLc3(boolean endOfStream) {
        // Set first so that a failed or missing probe is never retried by feed or finish.
        probed = true;
        if (probe == null) {
            probeFailed = true;
            return;
        }
        int[] res = probe.probe(buf, 0, len);
        if (res != null && res.length >= 2 && res[1] > 0) {
            lc3FrameBytes = res[1];
            SDKLogger.i("裸 LC3 帧长定案: 帧时长=" + res[0]
                    + "us，帧长=" + res[1] + "B（依据：候选组合中唯一零位流错误者）");
        } else {
            // 未能定案：不切帧（不静默解错）+ 告警 + probeFailed 标记。
            probeFailed = true;
            SDKLogger.e("裸 LC3 帧长**未能定案**（没有任何候选组合能做到零位流错误）。不猜、不静默解错：请用 DownloadOptions.sourceFrameBytes(...) 显式指定帧长。");
        }
    }

    /**
     * Shifts the remaining bytes to index 0; n ≥ len empties the buffer.
     */
    private void drop(int n) {
        if (n <= 0) return;
        if (n >= len) { len = 0; return; }
        System.arraycopy(buf, n, buf, 0, len - n);
        len -= n;
    }

    /** 防御：缓冲超 256KB（切不出帧却持续累积）→ 丢弃最旧字节并告警。 */
    private void guardOverflow() {
        if (len <= MAX_BUF) return;
        // For example, len 300000 drops 37856 oldest bytes, leaving 262144.
        int drop = len - MAX_BUF;
        droppedBytes += drop;
        SDKLogger.w("裸流缓冲超过 256KB，已丢弃最旧的 " + drop + "B（累计丢弃 " + droppedBytes + "B）—— 请检查帧长是否判错");
        drop(drop);
    }

    private void ensure(int need) {
        if (need <= buf.length) return;
        // Doubles from the current capacity; for example, capacity 8192 and need 20000 give 32768.
        int n = buf.length;
        while (n < need) n <<= 1;
        buf = Arrays.copyOf(buf, n);
    }
}
