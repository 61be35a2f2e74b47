/*
 * Stand-in for com.github.axet.lamejni.Lame (the LAME MP3 encoder binding), which is not served
 * by the registry. It does not compress: it writes the 16-bit PCM it is given as a RIFF/WAVE
 * stream. The first encode() output starts with a 44-byte header placeholder, and close() returns
 * the final header, which the callers write over the start of the file, so the finished file is a
 * plain PCM WAV that the app's readers (PcmWaveSource) read back. bitrate and quality are ignored.
 */
package com.github.axet.lamejni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Lame {
    private static final int HEADER_BYTES = 44;

    private int channels;
    private int sampleRate;
    private long dataBytes;
    private boolean headerWritten;
    private boolean opened;

    public Lame() {
    }

    public void open(int channels, int sampleRate, int bitrate, int quality) {
        if (channels < 1 || channels > 2 || sampleRate <= 0) {
            throw new IllegalArgumentException("Unsupported format: " + channels + " channels, " + sampleRate + " Hz");
        }
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.dataBytes = 0;
        this.headerWritten = false;
        this.opened = true;
    }

    /** Returns the bytes for buf[pos, pos + len), len counting interleaved samples. */
    public byte[] encode(short[] buf, int pos, int len) {
        if (!opened) throw new IllegalStateException("Encoder is not open");
        if (pos < 0 || len < 0 || pos + len > buf.length) throw new IndexOutOfBoundsException();
        int prefix = headerWritten ? 0 : HEADER_BYTES;
        ByteBuffer out = ByteBuffer.allocate(prefix + len * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The placeholder is replaced by close()'s header once the data size is known.
        if (!headerWritten) {
            out.put(header(0));
            headerWritten = true;
        }
        for (int i = 0; i < len; i++) out.putShort(buf[pos + i]);
        dataBytes += len * 2L;
        return out.array();
    }

    /** Ends the stream and returns the header to write over the start of the output. */
    public byte[] close() {
        if (!opened) return new byte[0];
        opened = false;
        return headerWritten ? header(dataBytes) : new byte[0];
    }

    private byte[] header(long data) {
        int blockAlign = channels * 2;
        long size = Math.min(data, 0xffffffffL - 36);
        return ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .put(new byte[] {'R', 'I', 'F', 'F'})
            .putInt((int) (36 + size))
            .put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '})
            .putInt(16)
            .putShort((short) 1)
            .putShort((short) channels)
            .putInt(sampleRate)
            .putInt(sampleRate * blockAlign)
            .putShort((short) blockAlign)
            .putShort((short) 16)
            .put(new byte[] {'d', 'a', 't', 'a'})
            .putInt((int) size)
            .array();
    }
}
