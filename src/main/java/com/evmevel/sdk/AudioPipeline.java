/*
 * Writes downloaded audio bytes into one file through a single background worker thread. Callers
 * push chunks with write() into a bounded queue. The worker then either appends the chunks
 * unchanged (RAW), or feeds them to a UnitFramer, and when needed to a NakedFramer, writing each
 * unit's payload as-is or decoded to 16-bit little-endian PCM by a swappable decoder backend.
 * open() must run first, rewindTail() requires a prior pause(), and complete() or abort() ends the
 * session by queuing an empty-array sentinel. The worker updates the byte, codec and decode
 * counters, which getters expose for progress and self-check logging.
 */
package com.evmevel.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频管线：把下载到的源数据写入文件。
 *
 * <p>两种模式：
 * <ul>
 *   <li>{@link AudioFormat#RAW}：工作线程把收到的字节原样直写文件。</li>
 *   <li>其余格式：工作线程把数据喂进 {@link UnitFramer} 切出单元，按 {@link AudioFormat#decodes()}
 *       决定载荷原样落盘，或解码为 16-bit 小端单声道 PCM 后落盘；无单元头的源流经
 *       {@link NakedFramer} 逐帧切分后走同一出口。</li>
 * </ul>
 *
 * <p>线程模型：{@code write()} 只入队（有界队列，满时阻塞）；单一工作线程串行完成切帧/解码/IO。
 */
class AudioPipeline {

    /** 可插拔 PCM 解码器（为 null 时走 {@link SdkPcmDecoder}）。 */
    interface PcmDecoderBackend {
        /**
         * handlePayload stores the returned handle in pcmHandle and treats 0 as creation failure,
         * reporting DECODER_INIT.
         */
        long create(int formatType, int outRate, int uDt);
        /**
         * Fills out from outOff, up to outCap shorts, and returns the sample count; handlePayload
         * counts 0 as zero output and a negative value as a decode error, and writes nothing in
         * either case.
         */
        int decode(long handle, byte[] unit, int unitOff, int unitLen, short[] out, int outOff, int outCap);
        void destroy(long handle);
        int sampleRate(long handle);
        int frameSamples(long handle);
    }

    /** 注入后解码改走该后端；为 null 时走 {@link SdkPcmDecoder}。 */
    static volatile PcmDecoderBackend decoderBackend = null;

    // ---- 有界 IO 队列（满时 write() 阻塞） ----
    private static final int QUEUE_CAP = 512;

    private final File file;
    private final DownloadOptions options;
    private final PipelineErrorListener errorListener;

    /**
     * Each open() creates a new queue; before the first open() it is null, but write() returns on
     * !running before touching it.
     */
    private BlockingQueue<byte[]> queue;
    /**
     * write() increments this before put and the worker decrements it once a data chunk is fully
     * handled; awaitDrained polls it. The empty sentinel is never counted.
     */
    private final AtomicInteger inFlight = new AtomicInteger(); // 已入队但未处理完的块数
    /**
     * rawLoop holds this around each write, and rewindTail holds it while truncating and reopening
     * fos, so the RAW worker never writes to a stream being replaced.
     */
    private final Object ioLock = new Object();                 // RAW 写盘与回卷互斥
    private Thread workerThread;      // rawLoop / audioLoop（单线程串行）
    /**
     * complete() and abort() clear this before queuing the sentinel; the worker loops read it to
     * tell the sentinel from data.
     */
    private volatile boolean running;
    /**
     * While true, write() silently drops incoming data; rewindTail refuses to run unless it is
     * set.
     */
    private volatile boolean paused;

    private FileOutputStream fos;

    // 设备 0x05 recFormat 提示：只作源编码判定的兜底
    private volatile AudioCodec deviceCodecHint = AudioCodec.UNKNOWN;
    // ---- 关键状态（运维自检 / 统计用） ----
    private volatile long contentBytes;     // 源字节
    /**
     * In RAW mode this always equals contentBytes; in PCM mode a frame decoded to 320 samples adds
     * 640 bytes.
     */
    private volatile long producedBytes;    // 文件内容字节（PCM = 解码后 2B/样本；PASSTHROUGH = 载荷原样）
    private volatile AudioCodec resolvedCodec = AudioCodec.UNKNOWN;
    /**
     * Remains -1 until a decoder exists, then is re-read from the decoder after every successful
     * decode.
     */
    private volatile int sourceSampleRate = -1;
    private long startedAt;                 // open() 时刻，进度心跳/收尾统计用

    /**
     * Created by audioLoop on the worker thread and left null in RAW mode, so the framer getters
     * return 0 or null there.
     */
    private UnitFramer framer;
    private NakedFramer naked;            // 无单元头源流的逐帧切分器
    /**
     * Filled from m[0] of a successful LC3 probe; 0 means handlePayload falls back to
     * options.sourceFrameDurationUs.
     */
    private int nakedDtUs;                // 探测得到的帧时长（us），建解码器时优先使用
    private boolean nakedProbeReported;   // 探测失败只报一次
    /**
     * handlePayload checks this on every decoded unit and attempts creation while it is 0.
     */
    private long pcmHandle;               // 0 = 未建；audioLoop 线程独占使用
    /**
     * Starts at -1 together with lastDecodeSamples, so the first successful frame is always logged
     * as a change point.
     */
    private int lastDecodeLen = -1;
    private int lastDecodeSamples = -1;
    /**
     * A value of 0 or below means the decoder did not report a size; it is re-queried after each
     * successful decode until positive, and checkNominalValue uses it.
     */
    private int pcmFrameSamples = -1;  // 解码器回报的每帧 PCM 采样数
    private int frameNo;               // 解码帧序号（诊断用）
    private long decodeErrors;
    /**
     * Counts both zero returns and negative returns from decode.
     */
    private long decodeZeroOut;            // 解码返回 0 或错误的次数（前 8 次零产出记 INFO）
    private long decodeCalls;                 // 解码调用次数（含零产出）
    private long decodeSamples;               // 解码总采样数（PCM16）

    /**
     * The first resolveCodec call sets this, so every later call returns resolvedCodec without
     * re-evaluating.
     */
    private boolean codecLocked;
    private boolean firstFrameLogged;
    /**
     * 8192 shorts is the per-call decode cap, and pcmOut is twice that in bytes (16384) to hold
     * the little-endian conversion.
     */
    private short[] pcmBuf;
    private byte[] pcmOut;

    public interface PipelineErrorListener {
        void onPipelineError(EvmeVelError err, String msg);
    }

    /**
     * Nothing is opened here; open() must be called before write() has any effect.
     */
    public AudioPipeline(File file, DownloadOptions options, PipelineErrorListener listener) {
        this.file = file;
        this.options = options;
        this.errorListener = listener;
    }

    /**
     * Reads the volatile field once into a local, so the null check and the call use the same
     * backend even if another thread swaps it.
     */
    private static long decCreate(int f, int r, int u) {
        PcmDecoderBackend b = decoderBackend;
        return b != null ? b.create(f, r, u) : SdkPcmDecoder.create(f, r, u);
    }

    private static int decDecode(long h, byte[] a, int o, int l, short[] out, int od, int cap) {
        PcmDecoderBackend b = decoderBackend;
        return b != null ? b.decode(h, a, o, l, out, od, cap)
                         : SdkPcmDecoder.decode(h, a, o, l, out, od, cap);
    }

    private static int decSampleRate(long h) {
        PcmDecoderBackend b = decoderBackend;
        return b != null ? b.sampleRate(h) : SdkPcmDecoder.sampleRate(h);
    }

    private static int decFrameSamples(long h) {
        PcmDecoderBackend b = decoderBackend;
        return b != null ? b.frameSamples(h) : SdkPcmDecoder.frameSamples(h);
    }

    private static void decDestroy(long h) {
        PcmDecoderBackend b = decoderBackend;
        if (b != null) b.destroy(h); else SdkPcmDecoder.destroy(h);
    }

    /** 设置设备编码提示（null/UNKNOWN 不作数）。 */
    public void setDeviceCodecHint(AudioCodec hint) {
        // resolveCodec consults this only when no explicit codec is set and sniffing finds
        // nothing, and only before the codec is locked.
        if (hint != null && hint != AudioCodec.UNKNOWN) this.deviceCodecHint = hint;
    }

    /** 开启会话：startOffsetBytes>0 且 seekMode 不是 FRESH 时在已有文件上追加续写，否则截断重写。
     *  追加时 RAW 要求文件长度 == 断点值；解码模式要求文件非空。 */
    public synchronized boolean open(long startOffsetBytes) {
        // Calling open() while already running is a no-op that reports success without reopening
        // the file.
        if (running) return true;
        // For example, startOffsetBytes 4096 with seekMode not FRESH appends, while an offset of 0
        // or FRESH truncates.
        boolean append = startOffsetBytes > 0
                && options.seekMode != DownloadOptions.SeekMode.FRESH;
        if (append) {
            // A missing file gives -1 so the size check below fails.
            long size = file.exists() ? file.length() : -1;
            boolean raw = options.audioFormat == AudioFormat.RAW;
            // RAW requires an exact match, e.g. file 4096 B and offset 4096 passes but 4000 B
            // fails; decoded modes only require a non-empty file because its length is derived
            // output, not source bytes.
            boolean ok = size > 0 && (!raw || size == startOffsetBytes);
            if (!ok) {
                notifyError(EvmeVelError.STORAGE_IO, "断点续传产物缺失或长度不符（产物 "
                        + size + "B，断点 " + startOffsetBytes + "B），拒绝追加写；"
                        + "若本意是「从偏移开始的全新下载」，请用 DownloadOptions.Builder()"
                        + ".seekMode(SeekMode.FRESH)");
                return false;
            }
        }
        try {
            // With append false, FileOutputStream truncates the existing file.
            fos = new FileOutputStream(file, append);
        } catch (IOException e) {
            notifyError(EvmeVelError.STORAGE_IO, "打开文件失败: " + e.getMessage());
            return false;
        }
        queue = new ArrayBlockingQueue<>(QUEUE_CAP);
        inFlight.set(0);
        running = true;
        paused = false;
        startedAt = System.currentTimeMillis();
        // The mode picks one of two worker bodies; both run on one thread, so all IO stays
        // serialized.
        final boolean raw = options.audioFormat == AudioFormat.RAW;
        workerThread = raw ? new Thread(this::rawLoop, "evmevel-raw-writer")
                           : new Thread(this::audioLoop, "evmevel-audio-pipeline");
        workerThread.start();
        SDKLogger.d("AudioPipeline 开启: " + file.getName() + " 格式=" + options.audioFormat
                + (append ? "（断点续传追加 @" + startOffsetBytes + "）" : "（截断重写）"));
        // This block only logs the environment and does not change how data is handled.
        if (!raw) {
            // 环境快照：解码器是否可用、内置了哪些编解码器
            boolean needDec = options.audioFormat.decodes();
            boolean lib = needDec && SdkPcmDecoder.isAvailable();
            String codecs = "-";
            if (lib) {
                // Catching Throwable means any failure of the query only changes the logged text.
                try {
                    codecs = SdkPcmDecoder.builtinCodecs();
                } catch (Throwable e) {
                    codecs = "查询失败(" + e + ")";
                }
            }
            SDKLogger.i("音频管线: 模式=" + options.audioFormat
                    + " 需解码=" + needDec
                    + " libasr=" + (lib ? "OK" : (needDec ? "缺失" : "不需要"))
                    + " 内置解码器=[" + codecs + "]"
                    + " 源编码=" + (options.sourceCodec != null ? options.sourceCodec : "自动")
                    + " 单元布局=" + options.sourceUnitHeader
                    + " 目标PCM率=" + options.pcmSampleRate
                    + " 帧时长=" + options.sourceFrameDurationUs + "us");
        }
        return true;
    }

    /** 投递一批数据：只入队，队列满时阻塞。 */
    public void write(byte[] data) {
        // Empty arrays are also refused because the worker treats an empty array as the stop
        // sentinel.
        if (!running || paused || data == null || data.length == 0) return;
        // Incrementing before put means awaitDrained cannot see zero while this chunk is still
        // pending.
        inFlight.incrementAndGet();
        try {
            queue.put(data);
        } catch (InterruptedException e) {
            // The chunk never entered the queue, so the count is undone, and the interrupt flag is
            // restored for the caller.
            inFlight.decrementAndGet();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pausing only blocks new writes; chunks already queued are still processed by the worker.
     */
    public synchronized void pause() { paused = true; }
    public synchronized void resume() { paused = false; }

    /** 完成：哨兵入队 → 等工作线程收尾（flush/关闭）→ 返回最终文件。 */
    public synchronized File complete() {
        if (!running) return file;
        // running must be false before the sentinel is queued, otherwise the worker would not
        // treat the empty array as the stop signal.
        running = false;
        paused = false;
        try {
            // put blocks while the queue is full, until the worker frees a slot.
            queue.put(new byte[0]); // 哨兵：工作线程据此跳出循环并收尾
            // The wait is capped at 5 s; if the worker is still busy, the file length and counters
            // logged below may not include its last writes.
            workerThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        SDKLogger.i("AudioPipeline 完成: " + file.getName()
                + " 格式=" + options.audioFormat + " 源 " + contentBytes + "B → 产物 " + file.length()
                + "B 单元=" + (framer != null ? framer.unitCount() : 0)
                + " 单元尺寸=" + unitSize() + "B 布局=" + (framer != null ? framer.layout() : null)
                + " 编码=" + resolvedCodec + " 采样率=" + sourceSampleRate + "Hz"
                + " 用时=" + (System.currentTimeMillis() - startedAt) / 1000 + "s"
                + (decodeErrors > 0 ? " / 解码错误 " + decodeErrors : "")
                + (decodeCalls > 0
                    ? " / 解码调用=" + decodeCalls + " 零产出=" + decodeZeroOut + " 累计采样=" + decodeSamples
                    : "")
                + (framer != null && framer.firstHeaderHex() != null
                ? " / 首单元头=" + framer.firstHeaderHex() : ""));
        return file;
    }

    /** 放弃：停止接收、丢弃未处理队列，等工作线程退出。 */
    public synchronized void abort() {
        if (!running) return;
        running = false;
        try {
            // Clearing first drops pending chunks, so offer, which never blocks, has room for the
            // sentinel.
            queue.clear();
            queue.offer(new byte[0]); // 哨兵：唤醒阻塞在 take() 的工作线程
            workerThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- 断点续传回卷 ----

    /** 断点回卷（须先 pause()）：等队列落盘后丢弃 tailBytes 个尾部碎片。RAW 模式把文件截到
     *  targetLen 并重新以追加方式打开；解码模式让 UnitFramer 丢弃尾部 tailBytes 字节。
     *  两种模式都把源字节计数置为 targetLen。
     *
     *  @param tailBytes  要丢弃的尾部碎片字节数（<=0 时不回卷）
     *  @param targetLen  回卷后的源字节数（RAW 模式即文件长度）
     */
    public synchronized void rewindTail(int tailBytes, long targetLen) {
        // rewindTail requires a prior pause() so no new chunks can arrive while the tail is cut.
        if (!paused) {
            SDKLogger.w("rewindTail 要求先 pause()");
            return;
        }
        // The drain wait is capped at 2 s, and it happens even when tailBytes is 0 or below.
        awaitDrained(2000); // 队列里已有的块先落完盘，再截/丢
        if (tailBytes <= 0) return;
        if (options.audioFormat == AudioFormat.RAW) {
            synchronized (ioLock) {
            try {
                // The stream is closed, the file is truncated with setLength, and the file is
                // reopened in append mode. For example, with a 10000 B file and targetLen 9800,
                // the next write lands at offset 9800.
                closeQuietly();
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                raf.setLength(targetLen);
                raf.close();
                fos = new FileOutputStream(file, true);
                contentBytes = targetLen;
                producedBytes = targetLen; // RAW 字节恒等
            } catch (IOException e) {
                notifyError(EvmeVelError.STORAGE_IO, "断点截断失败: " + e.getMessage());
            }
            }
        } else {
            // In decoded modes only the framer drops its buffered tail; the file and producedBytes
            // are not changed here.
            if (framer != null) framer.dropTail(tailBytes);
            contentBytes = targetLen;
        }
        SDKLogger.d("AudioPipeline 回卷: 丢弃尾碎片 " + tailBytes + "B → " + targetLen + "B");
    }

    /**
     * Polls every 5 ms until inFlight reaches 0 or the deadline passes; an interrupt ends the wait
     * early.
     */
    private void awaitDrained(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (inFlight.get() > 0 && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(5); } catch (InterruptedException e) { break; }
        }
    }

    /** 进度心跳（每 512 单元一条 DEBUG）：源/产物字节、用时、传输与落盘速率。 */
    private void maybeHeartbeat() {
        // Reads the field into a local once, so the null check and later uses see the same framer.
        UnitFramer f = framer;
        if (f == null) return;
        long n = f.unitCount();
        // Logs only when the unit count is a positive multiple of 512. With ms = 12345 the time
        // prints as 12.3s, and 2048000 B over 1000 ms prints as 2000KB/s.
        if (n == 0 || n % 512 != 0) return;
        long ms = System.currentTimeMillis() - startedAt;
        SDKLogger.d("进度: 单元=" + n + " 源=" + contentBytes + "B 产物=" + producedBytes + "B"
                + " 用时=" + ms / 1000 + "." + (ms % 1000) / 100 + "s"
                + " 传输=" + (ms > 0 ? contentBytes * 1000 / ms / 1024 + "KB/s" : "-")
                + " 落盘=" + (ms > 0 ? producedBytes * 1000 / ms / 1024 + "KB/s" : "-"));
    }

    /** 名义值自检：用单元数对源/产物字节做算术交叉验证，只报结论、不阻断。 */
    private void checkNominalValue(AudioFormat fmt, long units) {
        // With no units there is nothing to divide by, so no verdict is logged.
        if (units <= 0) return;
        if (fmt == AudioFormat.PASSTHROUGH) {
            // Each unit is expected to lose an 8-byte header, e.g. 100 units from 10800 source
            // bytes should give 10000 output bytes.
            long expect = contentBytes - 8L * units;
            if (producedBytes == expect) {
                SDKLogger.i("名义值自检 [OK] PASSTHROUGH: 产物 " + producedBytes + "B = 源 "
                        + contentBytes + "B − " + units + "×8B 头");
            } else {
                SDKLogger.w("名义值自检 [NG] PASSTHROUGH: 产物 " + producedBytes + "B，应为 " + expect + "B");
            }
        } else if (fmt == AudioFormat.PCM) {
            // Formats other than PASSTHROUGH and PCM get no check.
            if (producedBytes % units != 0) {
                SDKLogger.w("名义值自检 [NG] PCM: 产物 " + producedBytes
                        + "B 不能被 " + units + " 个单元整除（单元边界可能错位）");
                return;
            }
            // Example: 64000 B over 100 units gives 640 B per unit, which is 320 samples per
            // frame.
            long perFrame = producedBytes / units;
            long samples = perFrame / 2L;
            StringBuilder detail = new StringBuilder();
            detail.append("名义值自检 [OK] PCM: 每单元 ").append(perFrame)
                  .append("B = ").append(samples).append(" samples/帧，共 ").append(units)
                  .append(" 帧，采样率 ").append(sourceSampleRate).append("Hz");
            // 有解码器回报的每帧采样数时，核对"帧数×每帧样本" == 实际 PCM 字节
            if (pcmFrameSamples > 0) {
                // Example: 100 units × 320 samples × 2 B = 64000 B expected.
                long expectBytes = units * (long) pcmFrameSamples * 2L;
                detail.append("；解码器报每帧 ").append(pcmFrameSamples).append(" samples（应 ")
                      .append(expectBytes).append("B）")
                      .append(producedBytes == expectBytes ? " 一致" : " **不一致**");
            } else if (resolvedCodec == AudioCodec.MP3) {
                // MP3 每帧样本数固定（MPEG-2 LSF 576、MPEG-1 Layer III 1152）：弱提示
                if (samples == 576 || samples == 1152) {
                    detail.append("（MP3 每帧 ").append(samples).append(" samples，与 MPEG-")
                          .append(samples == 576 ? "2 LSF / 16kHz" : "1").append(" Layer III 相符）");
                } else {
                    detail.append("（提示：MP3 每帧应为 576（MPEG-2 LSF）或 1152（MPEG-1）samples，实测 ")
                          .append(samples).append("，请检查切帧边界）");
                }
            } else {
                // 16kHz/20ms Opus 每帧 320 samples：弱提示
                if (samples != 320) detail.append("（提示：16kHz/20ms Opus 应为 320 samples/帧，实测 ")
                        .append(samples).append(" ≠ 320，请确认帧时长/采样率）");
            }
            SDKLogger.i(detail.toString());
        }
    }

    // ---- 只读状态（统计/运维自检用） ----

    /** 管线是否打开中（open 与 abort/complete 之间为 true）。 */
    public boolean isOpen() { return running; }
    /** 源字节。 */
    public long contentBytes() { return contentBytes; }
    /** 文件内容字节。 */
    public long producedBytes() { return producedBytes; }
    /** 已判定的源编码（未判定时为 UNKNOWN）。 */
    public AudioCodec resolvedCodec() { return resolvedCodec; }
    /** 解码器报告的源采样率（未建解码器时 -1）。 */
    public int sourceSampleRate() { return sourceSampleRate; }

    /** 单元尺寸（字节）；0 = 尚未确定。 */
    public int unitSize() { return framer != null ? framer.unitSize() : 0; }
    /** 切出的单元总数。 */
    public long unitCount() { return framer != null ? framer.unitCount() : 0; }
    /** 当前布局判定。 */
    public UnitFramer.Layout layout() { return framer != null ? framer.layout() : null; }
    /** 单元头非法的次数。 */
    public int badHeaderCount() { return framer != null ? framer.badHeaderCount() : 0; }
    /** 首个单元头的 hex（排障用）。 */
    public String firstHeaderHex() { return framer != null ? framer.firstHeaderHex() : null; }
    public long decodeErrors() { return decodeErrors; }

    // ==================== IO 线程 ====================

    private void rawLoop() {
        try {
            // take() blocks; the loop also keeps running after running is cleared, as long as
            // chunks remain queued.
            while (running || !queue.isEmpty()) {
                byte[] chunk = queue.take();
                // write() rejects empty data, so an empty chunk seen with running false can only
                // be the sentinel.
                if (chunk.length == 0 && !running) break; // 哨兵
                synchronized (ioLock) {
                    fos.write(chunk);
                    contentBytes += chunk.length;
                    producedBytes += chunk.length;
                    inFlight.decrementAndGet();
                }
            }
            // Flush happens only on the normal exit path; the finally block closes the stream in
            // every case.
            fos.flush();
        } catch (Exception e) {
            notifyError(EvmeVelError.STORAGE_IO, "RAW 写盘失败: " + e.getMessage());
        } finally {
            closeQuietly();
        }
    }

    private void audioLoop() {
        final AudioFormat fmt = options.audioFormat;
        // The framer is built on the worker thread itself, so only this thread ever touches it.
        this.framer = new UnitFramer(options.sourceUnitHeader);
        this.pcmBuf = new short[8192];       // 单次解码的 PCM16 输出上限
        this.pcmOut = new byte[pcmBuf.length * 2];
        final boolean decode = fmt.decodes();
        try {
            while (true) {
                byte[] chunk = queue.take();
                // stop is evaluated before the chunk is handled; a data chunk is never a stop
                // signal, and the sentinel has no bytes to process.
                boolean stop = chunk.length == 0 && !running;
                if (chunk.length > 0) {
                    contentBytes += chunk.length;
                    // 本批内凑整的单元在回调里就处理完（解码/写盘）；无单元头的源流在需解码时走逐帧切分
                    framer.feed(chunk, 0, chunk.length, (unit, off, len) -> {
                        try {
                            // Headerless layouts go through frame splitting only when decoding; in
                            // PASSTHROUGH or other non-decoding formats the unit is written
                            // unchanged.
                            if (decode && framer.layout() == UnitFramer.Layout.NAKED) {
                                handleNaked(fmt, unit, off, len);
                            } else {
                                handlePayload(fmt, decode, unit, off, len);
                            }
                        } catch (IOException e) {
                            notifyError(EvmeVelError.STORAGE_IO, "写盘失败: " + e.getMessage());
                        }
                    });
                    // Decrementing after every unit of the chunk is handled means awaitDrained
                    // covers decoding and writing, not just dequeueing.
                    inFlight.decrementAndGet();
                }
                if (stop) break;
            }
            fos.flush();
            // After the loop, the naked framer hands over any remaining buffered frames, which
            // always go down the decoding path.
            if (naked != null) {
                naked.finish((unit, off, len) -> {
                    try { handlePayload(fmt, true, unit, off, len); }
                    catch (IOException e) { notifyError(EvmeVelError.STORAGE_IO, "写盘失败: " + e.getMessage()); }
                });
            }

            // 裸流按切出的帧计数，否则按单元计数
            long units = naked != null ? naked.frameCount() : framer.unitCount();
            // For headerless streams the logged count is the number of frames cut, not framer
            // units.
            if (naked != null) {
                int ul = naked.lc3FrameBytes();
                SDKLogger.i("裸流切帧完成: 帧数=" + units
                        + (ul > 0 ? " 帧长=" + ul + "B" : "")
                        + (naked.badHeaderCount() > 0 ? " 非法头对齐次数=" + naked.badHeaderCount() : "")
                        + (naked.dropped() > 0 ? " 溢出丢弃=" + naked.dropped() + "B" : ""));
            } else if (framer.unitSize() > 0) {
                SDKLogger.i("单元尺寸实测 = " + framer.unitSize()
                        + "B（解析出 " + units + " 个单元，载荷合计 " + framer.payloadBytes() + "B，源编码=" + resolvedCodec + "）");
            }
            // The self-check runs only after the loop ends, so every counter is final.
            checkNominalValue(fmt, units);
            // A growing count here points to a source that does not use the 8-byte header layout.
            if (framer.badHeaderCount() > 0) {
                SDKLogger.w("单元头非法次数 = " + framer.badHeaderCount()
                        + "（若持续增长，说明该设备不是 8B 头布局；请用"
                        + " DownloadOptions.sourceUnitHeader(UnitFramer.Layout.NAKED)）");
            }
        } catch (Exception e) {
            notifyError(EvmeVelError.STORAGE_IO, "音频管线失败: " + e.getMessage());
        } finally {
            // Runs even after a failure, releasing the native decoder before closing the file.
            closeDecoder();
            closeQuietly();
        }
    }

    /** 无单元头源流：首次确定编码并懒建 NakedFramer（LC3 帧长可探测）→ 逐帧切分后走常规解码写盘。 */
    private void handleNaked(AudioFormat fmt, byte[] unit, int off, int len) throws IOException {
        // Built lazily on the first headerless unit, because the codec has to be known before
        // frames can be cut.
        if (naked == null) {
            AudioCodec c = resolveCodec(unit, off, len);
            // Returning leaves naked null, so each later headerless unit repeats this check.
            if (c == AudioCodec.UNKNOWN || !c.canDecode()) {
                notifyError(EvmeVelError.DECODER_INIT, "裸流：无法确定源编码（0x05 未查询 /"
                        + " 客户未指定，且魔数不是 MP3）。请在 DownloadOptions 里显式指定"
                        + " sourceCodec(...)");
                return;
            }
            resolvedCodec = c;
            // The probe callback runs for candidate LC3 frames; a non-null result is returned to
            // the framer and its frame duration is kept in nakedDtUs.
            naked = new NakedFramer(c, options.sourceFrameBytes,
                    (frame, fo, fl) -> {
                        int[] m = SdkPcmDecoder.probeLc3(options.pcmSampleRate, frame, fo, fl);
                        if (m != null) nakedDtUs = m[0]; // 记下探测到的帧时长，建解码器时使用
                        return m;
                    });
            SDKLogger.i("裸流切帧: 源编码=" + c
                    + "（该设备产物无 8B 单元头）"
                    + (options.sourceFrameBytes > 0
                        ? " 帧长=" + options.sourceFrameBytes + "B（客户指定）"
                        : (c == AudioCodec.LC3 ? " 帧长待探测" : "")));
        }
        // Each frame cut from the raw bytes goes to handlePayload with decoding forced on.
        naked.feed(unit, off, len, (frame, fo, fl) -> {
            try { handlePayload(fmt, true, frame, fo, fl); }
            catch (IOException e) { notifyError(EvmeVelError.STORAGE_IO, "写盘失败: " + e.getMessage()); }
        });
        // A failed probe is reported through the listener only once per session.
        if (naked.probeFailed() && !nakedProbeReported) {
            nakedProbeReported = true;
            notifyError(EvmeVelError.DECODER_INIT, "裸 LC3 流的帧长定不出来（没有任何候选组合"
                    + "能做到零位流错误）。请用 DownloadOptions.Builder()"
                    + ".sourceFrameBytes(...) 显式指定帧长（帧长 = 码率 × 帧时长 / 8，"
                    + "例如 10ms@32kbps = 40B）。");
        }
    }

    /** 单一单元出口（常规切帧 / 裸流共用）：先进度心跳；透传直写，解码态懒建解码器 → 解码写盘。 */
    private void handlePayload(AudioFormat fmt, boolean decode, byte[] unit, int uo, int ul)
            throws IOException {
        maybeHeartbeat();
        // Covers both non-decoding formats and PASSTHROUGH; producedBytes grows by exactly the
        // payload length.
        if (!decode || fmt == AudioFormat.PASSTHROUGH) {
            // 载荷原样落盘
            fos.write(unit, uo, ul);
            producedBytes += ul;
            return;
        }
        // The decoder is created lazily from the first payload, since codec sniffing needs real
        // payload bytes.
        if (pcmHandle == 0) {
            AudioCodec c = resolveCodec(unit, uo, ul);
            if (c == AudioCodec.UNKNOWN || !c.canDecode()) {
                notifyError(EvmeVelError.DECODER_INIT, "无法确定源编码（0x05 未查询 /"
                        + " 客户未指定，且载荷魔数不是 MP3）。请在 DownloadOptions"
                        + " 里显式指定 sourceCodec(...)");
                return;
            }
            // 帧时长：优先用裸流探测值，否则用配置值
            int dtUs = nakedDtUs > 0 ? nakedDtUs : options.sourceFrameDurationUs;
            // Frame duration prefers the probed naked value over the configured one.
            pcmHandle = decCreate(c.nativeId, options.pcmSampleRate, dtUs);
            if (pcmHandle == 0) {
                notifyError(EvmeVelError.DECODER_INIT, "解码器创建失败（源编码=" + c
                        + "；libasr.so 缺失/ABI 不匹配？）");
                return;
            }
            resolvedCodec = c;
            // Rate and frame size come from the decoder, not from the options.
            sourceSampleRate = decSampleRate(pcmHandle);
            pcmFrameSamples = decFrameSamples(pcmHandle);
            SDKLogger.i("解码器就绪: " + c + "，输出 PCM " + sourceSampleRate
                    + "Hz/单声道/16bit，每帧采样数=" + (pcmFrameSamples > 0 ? String.valueOf(pcmFrameSamples) : "-1(由码流定)"));
        }
        // Output is capped at pcmBuf.length, which is 8192 samples per call.
        int n = decDecode(pcmHandle, unit, uo, ul, pcmBuf, 0, pcmBuf.length);
        decodeCalls++;
        frameNo++;
        // No bytes are written for this unit. Only the first decode error is logged, and
        // zero-output results are logged up to the eighth.
        if (n <= 0) {
            decodeZeroOut++;
            if (n < 0) {
                if (++decodeErrors == 1) {
                    SDKLogger.w("解码失败（源编码=" + resolvedCodec + "，载荷 " + ul + "B）");
                }
            } else if (decodeZeroOut <= 8) {
                // 前 8 次零产出逐条记 INFO
                SDKLogger.i("解码零产出: 第 " + frameNo + " 帧 输入="
                        + ul + "B（累计第 " + decodeZeroOut + " 次）");
            }
            return;
        }
        decodeSamples += n;
        // Logs only when payload size or sample count changes, so a steady stream logs once.
        if (ul != lastDecodeLen || n != lastDecodeSamples) {
            // 输入载荷或产出样本数与上一帧不同时记一条
            SDKLogger.i("解码帧异常点: 第 " + frameNo + " 帧 输入="
                    + ul + "B 产出=" + n + " samples（上一帧 输入=" + lastDecodeLen
                    + "B 产出=" + lastDecodeSamples + "）");
        }
        lastDecodeLen = ul;
        lastDecodeSamples = n;
        sourceSampleRate = decSampleRate(pcmHandle); // 码流可能改变采样率
        if (pcmFrameSamples <= 0) pcmFrameSamples = decFrameSamples(pcmHandle);
        if (!firstFrameLogged) {
            firstFrameLogged = true;
            SDKLogger.i("首帧解码成功: 载荷 " + ul + "B → " + n + " samples（"
                    + (n * 2) + "B PCM / " + sourceSampleRate + "Hz 单声道）");
        }
        // Each sample is written low byte first, e.g. 300 (0x012C) becomes 2C 01 and -2 (0xFFFE)
        // becomes FE FF.
        int outBytes = n * 2;
        for (int i = 0; i < n; i++) {        // 16-bit little-endian
            short s = pcmBuf[i];
            pcmOut[2 * i] = (byte) (s & 0xFF);
            pcmOut[2 * i + 1] = (byte) ((s >> 8) & 0xFF);
        }
        fos.write(pcmOut, 0, outBytes);
        producedBytes += outBytes;
    }

    /** 解析源编码：显式指定优先 → 载荷魔数嗅探 → 设备提示 → 兜底 OPUS。选定后锁定，整段下载不变。 */
    private AudioCodec resolveCodec(byte[] unit, int uo, int ul) {
        // Once locked, the first decision holds for the rest of the session, including after a
        // failed decoder creation.
        if (codecLocked) return resolvedCodec;
        AudioCodec c;
        String src;
        // An explicit codec wins; sniffing runs only when none is given.
        if (options.sourceCodec != null && options.sourceCodec != AudioCodec.UNKNOWN) {
            c = options.sourceCodec;
            src = "客户显式指定";
        } else {
            c = AudioCodec.sniff(unit, uo, ul);
            src = "载荷魔数嗅探";
        }
        if (c == null || c == AudioCodec.UNKNOWN) {
            c = deviceCodecHint;
            src = "0x05 recFormat 提示";
        }
        // Because of this fallback, an unlocked call never returns null or UNKNOWN.
        if (c == null || c == AudioCodec.UNKNOWN) {
            c = AudioCodec.OPUS;
            src = "兜底默认";
            SDKLogger.w("源编码未能确定，按 Opus 处理。**建议显式指定**：DownloadOptions.Builder()"
                    + ".sourceCodec(...)——设备改过录音格式后，老文件可能仍是旧编码。");
        }
        // The lock is set even when the OPUS fallback was used.
        codecLocked = true;
        SDKLogger.i("源编码 = " + c + "（依据：" + src + "）");
        return c;
    }

    // ==================== 收尾/关闭 ====================

    private void closeDecoder() {
        // Zeroing the handle makes a second call a no-op.
        if (pcmHandle != 0) {
            decDestroy(pcmHandle);
            pcmHandle = 0;
        }
    }

    /**
     * Close errors are ignored, and nulling fos makes repeat calls harmless.
     */
    private void closeQuietly() {
        try {
            if (fos != null) fos.close();
        } catch (IOException ignored) {}
        fos = null;
    }

    /**
     * The listener runs on whichever thread found the error: the worker, or a caller inside open()
     * or rewindTail().
     */
    private void notifyError(EvmeVelError err, String msg) {
        SDKLogger.e("AudioPipeline: " + msg);
        if (errorListener != null) errorListener.onPipelineError(err, msg);
    }
}
