package com.evmevel.sdk;

/**
 * 下载落盘的输出格式。
 *
 * <ul>
 *   <li>{@link #PCM}：经 native 解码器输出 PCM</li>
 *   <li>{@link #PASSTHROUGH}：按编码去单元头后输出原始码流</li>
 *   <li>{@link #RAW}：保留单元头的裸包流</li>
 * </ul>
 */
public enum AudioFormat {

    /** PCM 输出，需经 native 解码器。 */
    PCM(".pcm"),

    /** 直送穿透档：去单元头后拼接出原始码流。 */
    PASSTHROUGH(".bin"),

    /** 原始 payload 拼接，不去单元头。 */
    RAW(".opus");

    /** 落盘默认扩展名。 */
    public final String defaultExtension;

    /**
     * The extension is fixed per output format, not taken from the source codec. RAW always
     * defaults to .opus and PASSTHROUGH to .bin.
     */
    AudioFormat(String defaultExtension) {
        this.defaultExtension = defaultExtension;
    }

    /** 是否必须经 native 解码器（仅 PCM）。 */
    public boolean needsNative() { return this == PCM; }

    /** 直送穿透档：输出是否可由播放器直接播放。 */
    public boolean isDirectlyPlayable() { return this == PASSTHROUGH; }

    /** 写文件前是否去单元头；仅 RAW 保留。 */
    public boolean stripsUnitHeader() { return this != RAW; }

    /** 是否为解码输出（仅 PCM）。 */
    public boolean decodes() { return this == PCM; }
}
