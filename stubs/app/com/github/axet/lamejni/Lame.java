/*
 * Stand-in for com.github.axet.lamejni.Lame (the LAME MP3 encoder binding), which is not served
 * by the registry. It hands the encoding on to jump3r (de.sciss:jump3r), a served Java port of
 * LAME: open() sets up a constant-bitrate encoder for 16-bit PCM, encode() returns the MP3 frames
 * for the interleaved samples it is given, an empty encode() flushes the encoder's last frames, and
 * close() returns nothing to write over the start of the file, because jump3r's first frame (a
 * silent frame reserved for a tag it never fills in here) is already a valid MP3 frame.
 */
package com.github.axet.lamejni;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;

public class Lame {
    private LameEncoder encoder;
    private byte[] mp3;
    private int channels;

    public Lame() {
    }

    public void open(int channels, int sampleRate, int bitrate, int quality) {
        if (channels < 1 || channels > 2 || sampleRate <= 0) {
            throw new IllegalArgumentException("Unsupported format: " + channels + " channels, " + sampleRate + " Hz");
        }
        this.channels = channels;
        // Signed 16-bit little-endian PCM, the byte order encode() writes the samples in.
        AudioFormat source = new AudioFormat(sampleRate, 16, channels, true, false);
        encoder = new LameEncoder(source, bitrate, LameEncoder.CHANNEL_MODE_AUTO, quality, false);
        mp3 = new byte[encoder.getMP3BufferSize()];
    }

    /** Returns the MP3 bytes for buf[pos, pos + len), len counting interleaved samples; len 0 flushes. */
    public byte[] encode(short[] buf, int pos, int len) {
        if (encoder == null) throw new IllegalStateException("Encoder is not open");
        if (pos < 0 || len < 0 || pos + len > buf.length) throw new IndexOutOfBoundsException();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (len == 0) {
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            return out.toByteArray();
        }
        byte[] pcm = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            short sample = buf[pos + i];
            pcm[i * 2] = (byte) sample;
            pcm[i * 2 + 1] = (byte) (sample >> 8);
        }
        // jump3r takes at most getPCMBufferSize() bytes a call; steps stay whole sample frames.
        int step = encoder.getPCMBufferSize();
        step -= step % (channels * 2);
        for (int offset = 0; offset < pcm.length; offset += step) {
            int count = Math.min(step, pcm.length - offset);
            out.write(mp3, 0, encoder.encodeBuffer(pcm, offset, count, mp3));
        }
        return out.toByteArray();
    }

    /** Ends the stream and returns the bytes to write over the start of the output: none. */
    public byte[] close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
        return new byte[0];
    }
}
