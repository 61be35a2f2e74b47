/*
 * Holds download settings built through Builder. Each setter normalizes its input: null becomes
 * the default, a non-positive sample rate becomes 16000, and non-positive frame bytes become 0.
 * Only the frame-duration setter rejects input, by throwing. Because Builder fields start at their
 * defaults, DEFAULT is PCM output at 16000 Hz, UNKNOWN codec, 10000 µs frames, AUTO unit header,
 * unspecified frame bytes and RESUME. audioFormat is the only setter that stores null as given,
 * which is why needsNative checks for null.
 */
package com.evmevel.sdk;

/**
 * 下载选项，经 {@link Builder} 构造，未设置的项取默认值。
 */
public class DownloadOptions {

    /** 默认选项（PCM 16kHz，续传）。*/
    public static final DownloadOptions DEFAULT = new Builder().build();

    // ── 输出格式 ──
    /** 输出格式，默认 {@link AudioFormat#PCM}。*/
    public final AudioFormat audioFormat;

    /** PCM 采样率（Hz），默认 16000。*/
    public final int pcmSampleRate;

    /** 真实源码流编码，默认 {@link AudioCodec#UNKNOWN}。*/
    public final AudioCodec sourceCodec;

    /** 源码流帧时长（微秒）。可取值仅 2500/5000/7500/10000，默认 10000。*/
    public final int sourceFrameDurationUs;

    /** 源逻辑单元头布局，默认 {@link UnitFramer.Layout#AUTO}。*/
    public final UnitFramer.Layout sourceUnitHeader;

    /** 源帧字节长度；{@code 0} 表示未指定。*/
    public final int sourceFrameBytes;

    /** 起下模式：续传/全新。*/
    public enum SeekMode { RESUME, FRESH }

    /**
     * Defaults to RESUME; Builder.seekMode maps null to RESUME.
     */
    public final SeekMode seekMode;

    /**
     * Fields are copied from the builder, so later builder calls do not change an instance already
     * built.
     */
    private DownloadOptions(Builder b) {
        this.audioFormat = b.audioFormat;
        this.pcmSampleRate = b.pcmSampleRate;
        this.sourceCodec = b.sourceCodec;
        this.sourceFrameDurationUs = b.sourceFrameDurationUs;
        this.sourceUnitHeader = b.sourceUnitHeader;
        this.sourceFrameBytes = b.sourceFrameBytes;
        this.seekMode = b.seekMode;
    }

    /** 是否需要 native 解码器（仅 {@link AudioFormat#PCM}）。*/
    public boolean needsNative() { return audioFormat != null && audioFormat.needsNative(); }

    public static class Builder {
        /**
         * audioFormat(null) is stored unchanged, and needsNative then returns false.
         */
        private AudioFormat audioFormat = AudioFormat.PCM;
        private int pcmSampleRate = 16000;
        private AudioCodec sourceCodec = AudioCodec.UNKNOWN;
        private int sourceFrameDurationUs = 10000;
        private UnitFramer.Layout sourceUnitHeader = UnitFramer.Layout.AUTO;
        private int sourceFrameBytes = 0;
        private SeekMode seekMode = SeekMode.RESUME;

        /** 输出格式。*/
        public Builder audioFormat(AudioFormat f) { this.audioFormat = f; return this; }

        /** PCM 采样率（Hz）。非正值回落 16000。*/
        public Builder pcmSampleRate(int hz) {
            this.pcmSampleRate = hz <= 0 ? 16000 : hz;
            return this;
        }

        /** 真实源码流编码。{@code null}=UNKNOWN。*/
        public Builder sourceCodec(AudioCodec codec) {
            this.sourceCodec = codec == null ? AudioCodec.UNKNOWN : codec;
            return this;
        }

        /** 源码流帧时长（微秒）。{@code 0}=未指定→10000；仅合法值 2500/5000/7500/10000，
         *  其余值抛 {@link IllegalArgumentException}。*/
        public Builder sourceFrameDurationUs(int us) {
            // Zero means unspecified and falls back to 10000 instead of throwing.
            if (us == 0) {
                this.sourceFrameDurationUs = 10000;
                return this;
            }
            if (us == 2500 || us == 5000 || us == 7500 || us == 10000) {
                this.sourceFrameDurationUs = us;
                return this;
            }
            // Any other value throws, negatives included, and the builder keeps its previous
            // duration.
            throw new IllegalArgumentException(
                "LC3(NAV) 帧时长只支持 2500/5000/7500/10000 微秒，收到 " + us
                + "。这是设备侧参数，请从固件/设备确认；随便给值会让 PCM 长度静默错。");
        }

        /** 源帧字节长度。{@code 0}=未指定；负值钳 0。*/
        public Builder sourceFrameBytes(int bytes) {
            // Example: -5 and 0 both store 0, while 320 stores 320.
            this.sourceFrameBytes = bytes <= 0 ? 0 : bytes;
            return this;
        }

        /** 源逻辑单元头布局。{@code null}=AUTO。*/
        public Builder sourceUnitHeader(UnitFramer.Layout layout) {
            this.sourceUnitHeader = layout == null ? UnitFramer.Layout.AUTO : layout;
            return this;
        }

        public Builder seekMode(SeekMode m) { this.seekMode = m == null ? SeekMode.RESUME : m; return this; }

        /**
         * Can be called repeatedly; each call captures the builder's current values in a new
         * instance.
         */
        public DownloadOptions build() { return new DownloadOptions(this); }
    }
}
