/*
 * Runs one TCP connection to the device: connect retries, optionally binds to an Android Network,
 * then starts a reader thread that reassembles frames and dispatches them to the Listener.
 * requestFileList and requestFileData write request frames and need connect to have opened the
 * streams first. The link state is mirrored into SdkWifiLinkState through a session token taken
 * from the network handle and a socket token returned by socketReady, released in stop. A static
 * reference to the latest connected instance lets pauseActiveDownload stop it from anywhere, and a
 * static expected name and size, set by expectFile, checks and fills in file sizes.
 */
package com.evmevel.sdk;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * WiFi TCP 文件传输通道。
 *
 * <p>帧结构：
 * <pre>
 *   帧头   SdkConstants.WIFI_FRAME_HEAD
 *   [1B]  功能码
 *   [2B]  自增编号 大端
 *   [2B]  CRC-16/IBM （校验数据段；收到的帧 CRC 为 0 时不校验）
 *   [4B]  数据长度 大端
 *   [...] 数据段
 *   帧尾   SdkConstants.WIFI_FRAME_TAIL
 * </pre>
 * 校验失败的帧会被跳过，未知功能码只记录日志。
 */
public class SdkWifiTransfer {

    /**
     * Static and shared by all instances; each expectFile call replaces it wholesale, and volatile
     * lets the reader and request threads see the latest pair.
     */
    private static volatile ExpectedFile expectedFile;

    /**
     * Nine bytes between head and data: function code, sequence, CRC, length.
     */
    private static final int FRAME_HDR_AFTER_HEAD = 1 + 2 + 2 + 4;
    /** 单帧数据段上限（收到超限长度视为流错位）。 */
    private static final int MAX_FRAME_DATA = 64 * 1024;

    public interface Listener {
        void onReady();
        void onFileListEntry(String name, long size, int type);
        void onFileListEnd();
        /** 文件数据事件。
         *  <ul>
         *    <li>{@code status = -1}：数据分片，内容在 {@code data} 中。</li>
         *    <li>{@code status = 0}：START，{@code size} 是预期总字节。</li>
         *    <li>其他 {@code status}：单字节状态帧的值，{@code data} 为 {@code null}。</li>
         *  </ul>
         */
        void onFileData(int status, long size, byte[] data);
        void onDisconnected(String reason);
    }

    /**
     * Per instance and never reset, so a reconnect needs a new instance to get another onReady.
     */
    private final AtomicBoolean readySent = new AtomicBoolean();

    private final String host;
    private final int port;
    private final int connectTimeoutMs;
    private final int soTimeoutMs;
    private final Listener listener;

    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private Thread reader;
    /**
     * Token from socketReady; it is 0 when the session was rejected, and socketClosed ignores 0.
     */
    private long linkSocket;
    private volatile boolean closed;
    private volatile boolean running;
    private volatile boolean notifyDisconnect;
    private volatile String disconnectReason;
    private int seq;

    // 文件列表中各文件的大小：requestFileData 用它与 expectFile 登记的元数据核对；
    // 没有 START 帧时，按 requestedSize 合成 START 给上层。
    private final Map<String, Long> listedSizes = new ConcurrentHashMap<>();
    private volatile boolean fileListComplete;
    /**
     * -1 means the size of the requested file is unknown, which blocks synthesizing a START.
     */
    private volatile long requestedSize = -1L;
    private volatile boolean fileStarted = false;

    public SdkWifiTransfer(String host, int port, int connectTimeoutMs, int soTimeoutMs,
                           Listener listener) {
        this.host = host;
        this.port = port;
        this.connectTimeoutMs = connectTimeoutMs;
        this.soTimeoutMs = soTimeoutMs;
        this.listener = listener;
    }

    /** Expose the BLE-supplied name/size pair to the synchronous WiFi filter. */
    public static void expectFile(String name, long size) {
        // The upper bound is the largest value the 4-byte unsigned size field can carry.
        if (!SdkConstants.isValidFileName(name) || size < 0 || size > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Invalid expected file metadata");
        }
        expectedFile = new ExpectedFile(name, size);
    }

    public SdkWifiTransfer(String host, int port, Listener listener) {
        this(host, port, 8000, 15000, listener);
    }

    /** 建立 TCP 连接；network 非空时把 socket 绑定到该网络，最多尝试 12 次。 */
    public boolean connect(Network network) throws IOException {
        // A null network yields session 0, which socketReady rejects, so an unbound connection
        // never marks the link connected.
        long channelSession = network == null ? 0 : SdkWifiLinkState.get().sessionForNetwork(network.getNetworkHandle());
        IOException last = null;
        int attempts = 12;
        // Worst case with default timeouts: 12 × 8000 ms connect plus 11 × 750 ms sleeps = 104250
        // ms before the last error is thrown.
        for (int i = 1; i <= attempts; i++) {
            if (closed) throw new IOException("WiFi connection cancelled");
            // A new Socket per attempt, because the failed one has been closed.
            socket = new Socket();
            try {
                if (network != null) network.bindSocket(socket);
                socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
                SDKLogger.i("[WiFi] TCP connected after attempt " + i + " on network " + network);
                last = null;
                break;
            } catch (IOException e) {
                last = e;
                try { socket.close(); } catch (IOException ignore) {}
                SDKLogger.w("[WiFi] TCP attempt " + i + " failed: " + last.getMessage());
                if (i < attempts) {
                    try { Thread.sleep(750); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("WiFi connection interrupted");
                    }
                }
            }
        }
        if (last != null) throw last;
        // stop may have run during the final connect, so cancellation is rechecked before using
        // the socket.
        if (closed) { socket.close(); throw new IOException("WiFi connection cancelled"); }
        socket.setSoTimeout(soTimeoutMs);
        socket.setTcpNoDelay(true);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // Shares the monitor with stop: either stop already ran and closed is seen here, or
        // running and linkSocket are set before stop can release that token.
        synchronized (this) {
            if (closed) { socket.close(); throw new IOException("WiFi connection cancelled"); }
            running = true;
            linkSocket = SdkWifiLinkState.get().socketReady(channelSession);
        }
        // Set only after a successful connect, so pauseActiveDownload cannot reach a half-built
        // instance.
        active.set(this);
        reader = new Thread(this::readerLoop, "evmevel-wifi-reader");
        reader.start();
        // 连上 socket 即发 ready；之后收到的 0x20 帧经 readySent 去重，onReady 只回调一次。
        notifyReady();
        return true;
    }

    public boolean isConnected() {
        return running && socket != null && socket.isConnected();
    }

    /** 每个连接只回调一次 onReady。 */
    private void notifyReady() {
        if (closed || !running || listener == null) return;
        if (readySent.compareAndSet(false, true)) listener.onReady();
    }

    /** 请求文件列表（功能码 0x0A，空载荷）。 */
    public synchronized void requestFileList() throws IOException {
        // Clearing first keeps sizes from an earlier listing out of the metadata check until new
        // entries arrive.
        listedSizes.clear();
        fileListComplete = false;
        sendFrame(0x0A, new byte[0]);
    }

    /** 请求下载文件（功能码 0x0B，payload 18B = 14B name + 4B size BE）。 */
    public synchronized void requestFileData(String name, long size) throws IOException {
        if (!SdkConstants.isValidFileName(name)) {
            throw new IllegalArgumentException(EvmeVelError.FILENAME_INVALID.defaultMessage + ": " + name);
        }
        ExpectedFile expected = expectedFile;
        Long listed = listedSizes.get(name);
        // Rejects a mismatch for the registered file. With expected ("A.bin", 1000), a listed size
        // of 1200 throws, and so does a completed list without A.bin. An incomplete list without
        // the name passes and falls back to 1000.
        if (expected != null && expected.name.equals(name)
                && (listed != null && listed != expected.size
                || fileListComplete && listed == null)) {
            throw new IOException("WiFi file metadata differs from the connected BLE card");
        }
        // Priority: listed size, then the expected size for this name, else -1.
        requestedSize = listed != null ? listed
                : expected != null && expected.name.equals(name) ? expected.size : -1;
        fileStarted = false;
        fileFrames = 0;
        // Name as ASCII in bytes 0–13, truncated to 14 and zero-padded; the size is big-endian in
        // bytes 14–17, with negative sizes sent as 0.
        byte[] p = new byte[18];
        byte[] nb = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(nb, 0, p, 0, Math.min(nb.length, 14));
        SdkProtocol.putBe32(p, 14, Math.max(0, size));
        sendFrame(0x0B, p);
    }

    /**
     * stop clears this only if it still points at the stopping instance, so an old transfer
     * closing late cannot unregister a newer one.
     */
    private static final AtomicReference<SdkWifiTransfer> active = new AtomicReference<>();
    /**
     * Counts 0x0B frames since the last requestFileData, only to throttle logging.
     */
    private int fileFrames;
    /** WiFi 包速统计：每满 1 秒用 SDKLogger.i 输出一条帧数、字节数、速率与帧间隔。 */
    private long statT0 = System.currentTimeMillis();
    private int statFrames;
    private long statBytes;
    private long lastFrameAt;    // 上一帧到达时刻 —— gap 用
    private long gapSum;
    private long gapMin = Long.MAX_VALUE;
    private long gapMax;

    public static boolean pauseActiveDownload() {
        SdkWifiTransfer current = active.get();
        if (current == null || current.closed) return false;
        // The notify flag makes the reader's finally call onDisconnected("user pause"); the
        // reader's own later stop is then a no-op and keeps this reason.
        current.stop("user pause", true);
        return true;
    }


    public void close(String reason) {
        stop(reason, false);
    }

    /**
     * Idempotent through closed: the first caller's reason and notify flag win. Closing the socket
     * makes the reader's blocked read throw, which ends readerLoop.
     */
    private synchronized void stop(String reason, boolean notify) {
        if (closed) return;
        SdkWifiLinkState.get().socketClosed(linkSocket);
        disconnectReason = reason;
        notifyDisconnect = notify;
        closed = true;
        running = false;
        active.compareAndSet(this, null);
        try { if (socket != null) socket.close(); } catch (IOException ignore) {}
    }

    // ---- 发送 ----------------------------------------------------------------

    /** 构造并发送一帧（数据段 {@code payload}）。 */
    private void sendFrame(int fc, byte[] payload) throws IOException {
        int len = payload == null ? 0 : payload.length;
        byte[] frame = new byte[SdkConstants.WIFI_FRAME_HEAD.length + FRAME_HDR_AFTER_HEAD
                + len + SdkConstants.WIFI_FRAME_TAIL.length];
        int idx = 0;
        System.arraycopy(SdkConstants.WIFI_FRAME_HEAD, 0, frame, idx, SdkConstants.WIFI_FRAME_HEAD.length);
        idx += SdkConstants.WIFI_FRAME_HEAD.length;
        frame[idx++] = (byte) fc;
        // The mask wraps the sequence at 16 bits, e.g. seq 65536 is sent as 0.
        int s = seq++ & 0xFFFF;
        frame[idx++] = (byte) (s >> 8);
        frame[idx++] = (byte) s;
        int crc = SdkConstants.crc16IBM(payload, 0, len);
        frame[idx++] = (byte) (crc >> 8);
        frame[idx++] = (byte) crc;
        frame[idx++] = (byte) (len >> 24);
        frame[idx++] = (byte) (len >> 16);
        frame[idx++] = (byte) (len >> 8);
        frame[idx++] = (byte) len;
        if (len > 0) { System.arraycopy(payload, 0, frame, idx, len); idx += len; }
        System.arraycopy(SdkConstants.WIFI_FRAME_TAIL, 0, frame, idx, SdkConstants.WIFI_FRAME_TAIL.length);
        // Callers are synchronized methods, so whole frames never interleave on the stream.
        out.write(frame);
        out.flush();
    }

    // ---- 接收 ----------------------------------------------------------------

    private void readerLoop() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[16 * 1024];
        int bytes;
        long total = 0;
        try {
            // Ends on end of stream, on running turning false, or on any IOException, including a
            // timeout after soTimeoutMs without data.
            while (running && (bytes = in.read(chunk)) >= 0) {
                // Logging only: the first 24 bytes are hex-dumped when the first read begins with
                // a fixed 13-byte ASCII marker.
                if (total == 0 && bytes >= 24
                        && new String(chunk, 0, 13, StandardCharsets.US_ASCII).equals("XnoteWifiHead")) {
                    StringBuilder hex = new StringBuilder();
                    for (int k = 0; k < 24; k++) {
                        hex.append(String.format(Locale.ROOT, "%02x",
                                chunk[k] & 0xFF));
                    }
                    SDKLogger.d("[WiFi] first public protocol header=" + hex);
                }
                total += bytes;
                buf.write(chunk, 0, bytes);
                parseFrames(buf);
            }
        } catch (IOException e) {
            if (running) SDKLogger.w("WiFi 读循环结束: " + e.getMessage());
        } finally {
            SDKLogger.i("[WiFi] TCP reader ended; received=" + total + "; frames=" + receivedFrames);
            // Only notifies if no earlier stop happened; close() sets notify false, so a
            // caller-initiated close produces no onDisconnected.
            stop("TCP 连接结束", true);
            // Runs on the reader thread.
            if (notifyDisconnect && listener != null) listener.onDisconnected(disconnectReason);
        }
    }

    /** 从缓冲中切出完整帧分发；不完整的留到下次读取拼接。 */
    private void parseFrames(ByteArrayOutputStream buf) {
        // Copies the whole buffer each pass; the unconsumed tail is written back at the end.
        byte[] data = buf.toByteArray();
        int pos = 0;
        int keepFrom;
        while (true) {
            int head = indexOf(data, pos, SdkConstants.WIFI_FRAME_HEAD);
            if (head < 0) {
                // 末尾可能是半个帧头，留到下次拼接
                keepFrom = Math.max(pos, data.length - SdkConstants.WIFI_FRAME_HEAD.length);
                break;
            }
            keepFrom = head;
            int p = head + SdkConstants.WIFI_FRAME_HEAD.length;
            // An incomplete header keeps data from the head on and waits for more bytes.
            if (data.length - p < FRAME_HDR_AFTER_HEAD) break;
            int fc = data[p] & 0xFF;
            int crc = (data[p + 3] & 0xFF) << 8 | data[p + 4] & 0xFF;
            int len = (data[p + 5] & 0xFF) << 24 | (data[p + 6] & 0xFF) << 16
                    | (data[p + 7] & 0xFF) << 8 | data[p + 8] & 0xFF;
            p += FRAME_HDR_AFTER_HEAD;
            // A length with the top bit set reads as negative and is rejected here along with
            // oversized values.
            if (len >= 0 && len <= MAX_FRAME_DATA) {
                int tailAt = p + len;
                int end = tailAt + SdkConstants.WIFI_FRAME_TAIL.length;
                if (data.length < end) break;
                boolean tailOk = true;
                for (int k = 0; k < SdkConstants.WIFI_FRAME_TAIL.length; k++) {
                    if (data[tailAt + k] != SdkConstants.WIFI_FRAME_TAIL[k]) {
                        tailOk = false;
                        break;
                    }
                }
                int calc = SdkConstants.crc16IBM(data, p, len);
                // A zero CRC in the frame header disables verification.
                boolean crcOk = crc == 0 || crc == calc;
                if (crcOk && tailOk) {
                    byte[] payload = new byte[len];
                    System.arraycopy(data, p, payload, 0, len);
                    dispatch(fc, payload);
                    statFrame(len);
                    pos = end;
                    continue;
                }
                SDKLogger.w("WiFi 帧校验失败 cmd=0x"
                        + String.format(Locale.US, "%02X", fc) + " tail=" + tailOk + " crc=" + crcOk);
            } else {
                SDKLogger.w("WiFi 帧长度异常 " + len + "，跳过该头标记");
            }
            // 从下一个字节重新找帧头
            pos = head + 1;
        }
        buf.reset();
        if (keepFrom < data.length) {
            buf.write(data, keepFrom, data.length - keepFrom);
        }
    }

    /** 记录一帧的数据量与帧间隔，每满 1 秒输出一条包速日志。 */
    private void statFrame(int payloadLen) {
        long now = System.currentTimeMillis();
        statFrames++;
        statBytes += payloadLen;
        // lastFrameAt is 0 only before the first frame, so the first gap is skipped.
        if (lastFrameAt > 0) {
            long gap = now - lastFrameAt;
            if (gap < gapMin) gapMin = gap;
            if (gap > gapMax) gapMax = gap;
            gapSum += gap;
        }
        lastFrameAt = now;
        long el = now - statT0;
        // Rate is bytes per millisecond, roughly KB/s: 512000 B in 1000 ms logs 512.
        if (el >= 1000) {
            SDKLogger.i(String.format(Locale.US,
                    "[WiFi 包速] %d 帧 %d B / %d ms = %d KB/s · 帧间隔 min/avg/max = %d/%d/%d ms",
                    statFrames, statBytes, el, statBytes / el,
                    gapMin == Long.MAX_VALUE ? 0 : gapMin,
                    statFrames > 1 ? (gapSum / (statFrames - 1)) : 0,
                    gapMax));
            statT0 = now;
            statFrames = 0;
            statBytes = 0;
            gapMin = Long.MAX_VALUE;
            gapSum = 0;
            gapMax = 0;
        }
    }

    private int receivedFrames;

    private void dispatch(int fc, byte[] data) {
        // Frames arriving after stop are dropped and not counted.
        if (closed || listener == null) return;
        receivedFrames++;
        switch (fc) {
            case 0x0A:
                if (data.length == 1 && (data[0] & 0xFF) == 2) {
                    fileListComplete = true;
                    listener.onFileListEnd();
                } else if (data.length >= 20) {
                    StringBuilder nm = new StringBuilder();
                    for (int i = 1; i < 15; i++) {
                        int b = data[i] & 0xFF;
                        if (b == 0) break;
                        nm.append((char) b);
                    }
                    long size = SdkProtocol.be32(data, 15);
                    // A repeated name overwrites the earlier size.
                    listedSizes.put(nm.toString(), size);
                    listener.onFileListEntry(nm.toString(), size,
                            data[19] & 0xFF);
                }
                break;
            case 0x0B:
                ++fileFrames;
                if (fileFrames <= 2 || data.length <= 64) {
                    SDKLogger.i("[WiFi] file frame #" + fileFrames + " bytes=" + data.length);
                }
                // 单字节数据段是状态帧
                if (data.length == 1) {
                    int status = data[0] & 0xFF;
                    listener.onFileData(status, 0L, null);
                } else {
                    // START 帧：5 字节，首字节 0，后跟 4 字节大端总大小；只在本次下载尚未开始时识别。
                    if (!fileStarted && data.length == 5 && (data[0] & 0xFF) == 0) {
                        fileStarted = true;
                        listener.onFileData(0, SdkProtocol.be32(data, 1), null);
                    } else {
                        if (!fileStarted) {
                            // WiFi data frames carry no filename. Synthesize a start only when
                            // the size of the requested file is already known.
                            if (requestedSize < 0) {
                                SDKLogger.w("[WiFi] missing start frame and BLE file metadata");
                                listener.onFileData(1, 0L, null);
                                return;
                            }
                            fileStarted = true;
                            SDKLogger.i("[WiFi] headerless file stream; BLE list size=" + requestedSize);
                            listener.onFileData(0, requestedSize, null);
                        }
                        listener.onFileData(-1, 0, data);
                    }
                }
                break;
            case 0x20:
                // Repeat 0x20 frames are absorbed by readySent.
                notifyReady();
                break;
            default:
                SDKLogger.d("WiFi 未处理帧 cmd=0x" + String.format(Locale.US, "%02X", fc));
        }
    }

    /** expectFile 登记的文件名与大小。 */
    private static final class ExpectedFile {
        final String name;
        final long size;

        ExpectedFile(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }
    /**
     * Plain search returning the first index at or after from where the whole needle matches, or
     * -1 if it cannot fit.
     */
    private static int indexOf(byte[] hay, int from, byte[] needle) {
        outer:
        for (int i = from; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
