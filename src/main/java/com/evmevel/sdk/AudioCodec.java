package com.evmevel.sdk;

/**
 * 设备端编码格式。
 *
 * <p>统一承载几处对应关系：文件 id 的 recFormat 字段值、native 解码器 codecId、文件扩展名。</p>
 */
public enum AudioCodec {
    /**
     * Each constant ties together three independent values. recFormat and native codecId differ
     * for OPUS (1 vs 0) and MP3 (0 vs 1), so never use one in place of the other.
     */
    UNKNOWN(-1, -1, ".bin"),
    OPUS(1, 0, ".opus"),
    MP3(0, 1, ".mp3"),
    LC3(2, 2, ".lc3"),
    /** 已解码的 16 位 PCM：不出现在文件 id 里，也不经 native 解码器。 */
    PCM(-2, -1, ".pcm");

    /** 文件 id 的 recFormat 字段取值；UNKNOWN 为 -1。 */
    public final int recFormatValue;
    /** native 解码器 codecId；不可解码（UNKNOWN）为 -1。 */
    public final int nativeId;
    /** 落文件名用的扩展名；UNKNOWN 落 {@code .bin}。 */
    public final String fileExtension;

    AudioCodec(int recFormatValue, int nativeId, String fileExtension) {
        this.recFormatValue = recFormatValue;
        this.nativeId = nativeId;
        this.fileExtension = fileExtension;
    }

    /** 按文件 id 的 recFormat 取编码；未知落 UNKNOWN。 */
    public static AudioCodec fromRecFormat(int recFormat) {
        for (AudioCodec c : values()) {
            // UNKNOWN is skipped, so a recFormat of -1 still falls through to the UNKNOWN default.
            if (c != UNKNOWN && c.recFormatValue == recFormat) return c;
        }
        return UNKNOWN;
    }

    /** 是否有 native 解码器 codecId。UNKNOWN 为 false。 */
    public boolean canDecode() {
        return nativeId >= 0;
    }

    /**
     * 按码流头推断编码。只识别 MP3 帧头，其余一律返回 UNKNOWN。
     */
    public static AudioCodec sniff(byte[] data, int offset, int len) {
        // Only len is checked, so callers must ensure offset..offset+3 lie inside data.
        if (data == null || len < 4) return UNKNOWN;
        int b0 = data[offset] & 0xFF, b1 = data[offset + 1] & 0xFF;
        // 0xFF followed by the top three bits of the next byte set gives the 11-bit frame sync.
        if (b0 == 0xFF && (b1 & 0xE0) == 0xE0) {           // 11 位帧同步
            int layer = (b1 >> 1) & 0x03;
            int bitIdx = (data[offset + 2] & 0xF0) >> 4;
            int srIdx = (data[offset + 2] >> 2) & 0x03;
            // Version field value 1 and layer field value 0 are reserved, so the header is not
            // accepted as MP3.
            if (((b1 >> 3) & 0x03) == 1 || layer == 0) return UNKNOWN;   // 保留 version / 保留 layer
            if (bitIdx == 0 || bitIdx == 0x0F || srIdx == 3) return UNKNOWN; // free/bad bitrate、保留采样率
            return MP3;
        }
        return UNKNOWN;
    }

    /**
     * MP3 帧长（字节）；帧头校验失败 → -1。
     */
    public static int mp3FrameLength(byte[] data, int offset, int len) {
        if (len < 4) return -1;
        int b0 = data[offset] & 0xFF, b1 = data[offset + 1] & 0xFF, b2 = data[offset + 2] & 0xFF;
        if (b0 != 0xFF || (b1 & 0xE0) != 0xE0) return -1;
        int version = (b1 >> 3) & 0x03, layer = (b1 >> 1) & 0x03;
        int bitIdx = (b2 >> 4) & 0x0F, srIdx = (b2 >> 2) & 0x03;
        int pad = (b2 >> 1) & 0x01;
        if (version == 1 || layer == 0 || bitIdx == 0 || bitIdx == 0x0F || srIdx == 3) return -1; // 保留 version / 保留 layer / free / bad / 保留
        final int[][] BR = {
            {0,32,64,96,128,160,192,224,256,288,320,352,384,416,448,0},   // MPEG-1 Layer 1
            {0,32,40,48,56,64,80,96,112,128,160,192,224,256,320,0},       // MPEG-1 Layer 3
            {0,32,48,56,64,80,96,112,128,160,192,224,256,320,384,0}       // MPEG-1 Layer 2
        };
        final int[][] BR_LSF = {
            {0,32,48,56,64,80,96,112,128,144,160,176,192,224,256,0},      // MPEG-2 / 2.5 Layer 1
            {0,8,16,24,32,40,48,56,64,80,96,112,128,144,160,0}            // MPEG-2 / 2.5 Layer 2/3
        };
        final int[][] SR = {{44100,48000,32000,0},{22050,24000,16000,0},{11025,12000,8000,0}};
        // Version 3 picks the MPEG-1 rates, 2 picks MPEG-2, and any other value picks the third
        // row.
        int sampleRate = SR[(version == 3) ? 0 : ((version == 2) ? 1 : 2)][srIdx];
        if (sampleRate == 0) return -1;
        int[][] table = (version == 3) ? BR : BR_LSF;
        // Layer bits 3 mean Layer I, which counts 4-byte slots. For example, 128 kbps at 44100 Hz
        // gives 128*12000/44100 = 34, then (34+pad)*4 = 136 bytes.
        if (layer == 3) return (table[0][bitIdx] * 12000 / sampleRate + pad) * 4;   // Layer 1
        int coef = (layer == 2 || version == 3) ? 144 : 72;               // Layer 2 / MPEG-1 Layer 3
        // For example, MPEG-1 Layer III at 128 kbps and 44100 Hz gives 144*128000/44100 = 417
        // bytes, plus padding. The largest product stays well inside int.
        return coef * (((version == 3 && layer == 2) ? BR[2] : table[1])[bitIdx] * 1000) / sampleRate + pad;
    }
}
