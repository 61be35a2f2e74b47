/*
 * Drives one file's download. DataModeProbe splits each payload into chunks, and each chunk is
 * counted, checked against the expected size, written to the AudioPipeline and reported as
 * throttled progress on the main thread. The first 12 or more bytes lock the layout and unit size,
 * which then set the expected byte count, the overflow tolerance and the alignment of resume
 * points. Call open before feeding; markEnded flushes the probe's leftovers, and pause or
 * rewindToAligned cut back to a unit boundary so a later resume starts on one. Errors go to
 * errorSink when it is set, otherwise to the listener.
 */
package com.evmevel.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 单文件的接收 + 落盘会话 —— 音频流水线的**接收侧门面**：
 * <ul>
 *   <li>字节层（载荷 → 数据块）委托 {@link DataModeProbe}；</li>
 *   <li>落盘与解码在 {@link AudioPipeline}；</li>
 *   <li>接收侧只管：累计字节、发进度、探测单元对齐、结束与完整性判定。</li>
 * </ul>
 * 一个会话对应一个文件；续传时 {@code resumeOffset>0}。
 */
class ReceiveSession {

    /** 单元对齐探测所累计的缓存大小。 */
    private static final int HEAD_PROBE_LEN = 256;
    /** 进度回调最小间隔（毫秒）。 */
    private static final long PROGRESS_MIN_INTERVAL_MS = 200L;

    final String fileName;
    final long totalSize;
    final File outFile;
    final DownloadOptions options;
    final EvmeVelCallbacks.DownloadListener listener;
    final DataModeProbe probe;
    private final PipelineErrorSink errorSink;
    final AudioPipeline pipeline;

    /** 续传起点（0=新下载）。 */
    final long resumeOffset;

    /**
     * Counts only bytes accepted in this session; adding productPrefixLen() turns it into a file
     * offset.
     */
    private volatile long received;
    private volatile boolean ended;
    private volatile boolean aborted;          // 数据错位等判决：后续包不再累计/落盘
    private volatile long lastDataAt;  // 最近一次收到数据的时间（停滞判定用）
    /**
     * Time of the last progress post; starting at 0 makes the first chunk report.
     */
    private long lastReportAt;
    /** 上一个 SERIAL 序号（-1 = 尚无）。 */
    private long lastSerial = -1;
    private int serialGaps;

    /** 首包探测出的对齐单元尺寸（字节；0 = 尚未探测）。 */
    private volatile int unitSize;

    /** 布局探测缓存（满 12B 即判定布局）。 */
    private final byte[] headProbe = new byte[HEAD_PROBE_LEN];
    /**
     * Fill level of headProbe, capped at 256.
     */
    private int headLen;
    private volatile UnitFramer.Layout layout;
    /**
     * Once true, probeAlignment ignores further data, so the layout is decided once per session.
     */
    private volatile boolean alignmentLockedFlag;

    ReceiveSession(String fileName, long totalSize, File outFile, DownloadOptions options,
                   EvmeVelCallbacks.DownloadListener listener, DataModeProbe probe, long resumeOffset) {
        // Without an errorSink, every error goes to the listener.
        this(fileName, totalSize, outFile, options, listener, probe, resumeOffset, null);
    }

    /** 管线错误汇入点：设置后经它上报；未设置时落回 {@code listener}。 */
    interface PipelineErrorSink { void onPipelineError(EvmeVelError error, String message); }

    ReceiveSession(String fileName, long totalSize, File outFile, DownloadOptions options,
                   EvmeVelCallbacks.DownloadListener listener, DataModeProbe probe, long resumeOffset,
                   PipelineErrorSink errorSink) {
        this.fileName = fileName;
        this.totalSize = totalSize;
        this.outFile = outFile;
        this.options = options;
        this.listener = listener;
        // A null probe is replaced by one in AUTO mode.
        this.probe = probe != null ? probe : new DataModeProbe(DeviceMode.AUTO);
        this.resumeOffset = resumeOffset;
        this.errorSink = errorSink;
        // 管线错误优先经 errorSink 上报，否则交给 listener。
        this.pipeline = new AudioPipeline(outFile, options, (error, message) -> {
            if (errorSink != null) errorSink.onPipelineError(error, message);
            else if (listener != null) listener.onError(error, message);
        });
        // 停滞窗口从会话创建时刻开始计算。
        lastDataAt = System.currentTimeMillis();
        lastReportAt = 0;
    }

    /**
     * 打开输出管线，起点为 {@code resumeOffset}。
     */
    boolean open() {
        // If the pipeline fails to open, no alignment probing is done.
        if (!pipeline.open(resumeOffset)) return false;
        // Only a RAW resume whose prefix counts (seek mode not FRESH) probes the layout from the
        // bytes already on disk.
        if (options.audioFormat == AudioFormat.RAW && productPrefixLen() > 0) {
            // 续传：用已落盘前缀的开头探测对齐布局。
            try (FileInputStream in = new FileInputStream(outFile)) {
                // Reads at most 256 bytes from the file start; the cast holds because the value is
                // capped at 256.
                byte[] tail = new byte[(int) Math.min(HEAD_PROBE_LEN, productPrefixLen())];
                int read = in.read(tail);
                // A short read still goes in, and probeAlignment simply waits until 12 bytes are
                // present.
                if (read > 0) probeAlignment(Arrays.copyOf(tail, read));
            } catch (IOException e) {
                // Setting aborted makes feedPayload ignore every later packet.
                aborted = true;
                pipeline.abort();
                if (errorSink != null) errorSink.onPipelineError(EvmeVelError.STORAGE_IO, e.getMessage());
                else if (listener != null) listener.onError(EvmeVelError.STORAGE_IO, e.getMessage());
                return false;
            }
        }
        return true;
    }

    /** 把设备给出的编码提示下传给管线。 */
    void setDeviceCodecHint(AudioCodec codec) {
        pipeline.setDeviceCodecHint(codec);
    }

    /** 解析一包音频载荷并逐块累计落盘；任一块被判错位则停止处理本包。 */
    void feedPayload(byte[] data) {
        if (ended || aborted) return;
        byte[][] chunks = probe.parse(data);
        for (byte[] piece : chunks) {
            if (piece == null || piece.length == 0) continue;
            if (!accept(piece)) return; // 判为错位 → 已中止，后续包不再处理
        }
        // Serial numbers are checked only when the packet yielded chunks.
        if (chunks.length > 0) {
            watchSerial(data); // 序号连续性观测
        }
    }

    /** 累计一段有效音频并写入管线；实收超出期望字节数（含容差）则判为发包模式错位并中止。 */
    private boolean accept(byte[] data) {
        // The chunk is counted before the size check, so a rejected chunk still raises received.
        received += data.length;
        lastDataAt = System.currentTimeMillis();
        probeAlignment(data);
        long expect = expectedBytes();
        // 容差：按对齐单元放宽（至少 88B）；裸数据（步长 1）不放宽。
        int un = unitAlign();
        // For example, unit 44 gives tolerance 88, unit 176 gives 176, and NAKED (unit 1) gives 0;
        // before detection, the unit is 88.
        long tolerance = un <= 1 ? 0 : Math.max(un, 88);
        // For example, totalSize 10000, unit 88 and no resume give expect 9944, so the session
        // aborts once received passes 10032.
        if (expect > 0 && received > expect + tolerance) {
            aborted = true;
            // The message suggests the parser opposite to the one in use.
            String msg = "已收 " + received + "B 超出文件大小 " + expect + "B（每包多计 4B ⇒ 疑似发包模式判错："
                    + "设备实际带序号却按无序号解析）。已中止，产物不可用；"
                    + "请显式配置 deviceMode(" + (probe.parser() == FileDataParser.SERIAL ? "RAW" : "SERIAL") + ")";
            SDKLogger.e(msg);
            if (errorSink != null) errorSink.onPipelineError(EvmeVelError.INTEGRITY_MISMATCH, msg);
            else if (listener != null) listener.onError(EvmeVelError.INTEGRITY_MISMATCH, msg);
            return false;
        }
        pipeline.write(data);

        long now = System.currentTimeMillis();
        // From 95% of totalSize on, every chunk reports and skips the 200 ms throttle; for
        // example, total 1000 reports from 950.
        boolean nearEnd = totalSize > 0 && resumeOffset + received >= totalSize * 95 / 100;
        if (listener != null && (nearEnd || now - lastReportAt >= PROGRESS_MIN_INTERVAL_MS)) {
            lastReportAt = now;
            // The values are copied into finals because the lambda runs later on the main thread.
            final long progressReceived = productPrefixLen() + received;
            final long total = totalSize;
            EvmeVelSdk.postToMain(() -> {
                if (listener != null) listener.onProgress(progressReceived, total);
            });
        }
        return true;
    }

    // ---- 单元对齐探测 ----

    /** 把新到的字节累到 headProbe；够 12B 就判定布局与单元尺寸并锁定。 */
    private void probeAlignment(byte[] data) {
        if (alignmentLockedFlag) return;
        int need = Math.min(data.length, headProbe.length - headLen);
        if (need > 0) { System.arraycopy(data, 0, headProbe, headLen, need); headLen += need; }
        // Fewer than 12 bytes: it keeps collecting.
        if (headLen < 12) return;

        UnitFramer.Layout ly;
        int us;
        // A payload length readable at offset 0 means the data carries unit headers.
        if (UnitFramer.payloadLength(headProbe, 0) >= 0) { // 首部可解析出载荷长度 → 带帧头
            ly = UnitFramer.Layout.FRAMED;
            us = UnitFramer.detectUnitSize(headProbe, 0, headLen);
        } else {                                          // 否则为裸数据，步长 1
            ly = UnitFramer.Layout.NAKED;
            us = 1;
        }
        layout = ly;
        unitSize = us;
        alignmentLockedFlag = true;
        SDKLogger.i("对齐探测: 布局=" + ly + " 单元尺寸=" + us + "B（判据 = (size/" + us + ")*" + us + " − " + resumeOffset + "）");
    }

    /** 对齐步长（字节）：未探测时按 88，探测后为单元尺寸。 */
    private int unitAlign() {
        // Before detection, the step is 88.
        return unitSize <= 0 ? 88 : unitSize;
    }

    /** 期望字节数 = totalSize 按对齐步长向下取整 − resumeOffset。 */
    long expectedBytes() {
        long unit = unitAlign();
        // For example, totalSize 1000, unit 88 and resumeOffset 176 give 1000 − 32 − 176 = 792; a
        // large resumeOffset makes it zero or negative.
        return totalSize - totalSize % unit - resumeOffset;
    }

    /** 探测到的对齐单元尺寸（0 = 尚未探测）。 */
    int unitSize() { return unitSize; }

    /** 探测到的设备端载荷布局。 */
    UnitFramer.Layout layout() { return layout; }

    // ---- SERIAL 序号连续性 ----

    /** 序号连续性观测：只记录并告警，不做补救。 */
    private void watchSerial(byte[] data) {
        if (probe.parser() != FileDataParser.SERIAL) return;
        long seq = FileDataParser.SERIAL.serialOf(data);
        if (seq < 0) return;
        // The first number sets the baseline; a repeated number also counts as a gap, because it
        // differs from last+1.
        if (lastSerial >= 0 && seq != lastSerial + 1) {
            serialGaps++;
            SDKLogger.w("SERIAL 序号不连续: " + lastSerial + " → " + seq
                    + "（第 " + serialGaps + " 次；固件发送失败会烧序号，可能存在数据缺失，以字节数判据为准）");
        }
        lastSerial = seq;
    }

    /** 累计的序号断点次数（0=连续）。 */
    int serialGaps() { return serialGaps; }

    /** 结束信号：flush 拼包缓冲避免尾段数据丢失，随即标记 ended。 */
    void markEnded() {
        // The flush happens only once; a second markEnded changes nothing.
        if (!ended) {
            for (byte[] piece : probe.flush()) {
                if (piece == null || piece.length == 0) continue;
                if (!accept(piece)) break; // 尾段也判：错位则不写
            }
        }
        ended = true;
    }

    boolean isEnded() { return ended; }

    /** 完整性判据：已知期望字节数时实收不得少于它；并且须已结束或已收满。 */
    boolean isComplete() {
        long expect = expectedBytes();
        // When expect ≤ 0, this is complete only after ended; when expect > 0, received ≥ expect
        // is enough even before ended.
        return (expect <= 0 || received >= expect) && (ended || (expect > 0 && received >= expect));
    }

    /** 已累计的文件偏移（含已落盘前缀）。 */
    long received() { return productPrefixLen() + received; }

    boolean isStalled(long now) {
        // Stalled means more than 3000 ms since the last chunk, or since creation if none arrived.
        return !ended && !aborted && now - lastDataAt > 3000;
    }

    /** 续传恢复点：resumeOffset + 按对齐步长对齐后的实收字节数。 */
    long resumeSeek() { return resumeOffset + align(received); }

    /** 按对齐步长向下对齐；步长 ≤1 时只把负值钳到 0。 */
    private long align(long checked) {
        int step = unitAlign();
        return step <= 1 ? Math.max(checked, 0) : SdkProtocol.alignSeek(checked, step);
    }

    /** FRESH 模式不计已落盘前缀，否则前缀长度为 resumeOffset。 */
    private long productPrefixLen() {
        // FRESH makes the file offset count only this session's bytes.
        return options.seekMode == DownloadOptions.SeekMode.FRESH ? 0 : resumeOffset;
    }

    /** 把实收字节回退到对齐边界：RAW 直接截断文件并同步落盘，其余格式让管线丢弃尾部。
     *  返回对齐后的文件偏移；RAW 截断失败时中止并返回 0。 */
    synchronized long rewindToAligned() {
        // With step 1, kept equals received, so drop is 0.
        long kept = align(received);
        int drop = (int) (received - kept);
        if (options.audioFormat == AudioFormat.RAW) {
            // 文件长度必须与已接受字节一致，才截断到对齐边界。
            try (RandomAccessFile raf = new RandomAccessFile(outFile, "rw")) {
                // Truncating is refused unless the file holds exactly prefix plus received bytes;
                // a mismatch is handled like any other storage error.
                if (raf.length() != productPrefixLen() + received) {
                    throw new IOException("RAW checkpoint length differs from accepted bytes");
                }
                raf.setLength(productPrefixLen() + kept);
                // The sync forces the new length to storage before the offset is returned.
                raf.getFD().sync();
            } catch (IOException e) {
                aborted = true;
                if (errorSink != null) errorSink.onPipelineError(EvmeVelError.STORAGE_IO, e.getMessage());
                else if (listener != null) listener.onError(EvmeVelError.STORAGE_IO, e.getMessage());
                // A return of 0 signals failure, and aborted now blocks further packets.
                return 0;
            }
            // Lowering received makes later writes and resume points continue from the aligned
            // boundary.
            received = kept;
        } else if (drop > 0) {
            // Other formats let the pipeline drop the unaligned tail, given the new file offset.
            pipeline.rewindTail(drop, productPrefixLen() + kept);
            received = kept;
        }
        return productPrefixLen() + kept;
    }

    // ---- 管线生命周期委托：RAW 暂停时收口并截断到对齐边界，恢复时从当前偏移重新打开 ----
    File complete() { pipeline.complete(); return outFile; }
    void pause() {
        // RAW completes the pipeline first, then truncates the file through rewindToAligned; the
        // returned offset is not used here.
        if (options.audioFormat == AudioFormat.RAW) {
            pipeline.complete();
            rewindToAligned();
        } else {
            pipeline.pause();
        }
    }
    void resumePipeline() {
        if (options.audioFormat == AudioFormat.RAW) {
            // RAW reopens at prefix plus received, which after pause is the aligned length.
            pipeline.open(productPrefixLen() + received);
        } else {
            pipeline.resume();
        }
    }
    void abort() { pipeline.abort(); }

}
