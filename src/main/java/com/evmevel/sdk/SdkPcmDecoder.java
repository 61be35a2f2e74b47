/*
 * Loads the native library "asr" once, lazily and under a lock, and exposes its decoders through
 * static methods. The wrappers create, probeLc3 and builtinCodecs first check that the load
 * succeeded and fall back to 0, null or a placeholder string. decode, frameSamples, sampleRate and
 * destroy call native code directly and take the handle returned by create. A caller creates a
 * handle, decodes packets with it repeatedly, then destroys it.
 */
package com.evmevel.sdk;

/**
 * PCM 解码器（Opus / MP3 / LC3）的 JNI 桥接层。
 *
 * <p>加载 libasr.so，所有 JNI native 方法集中在这里。</p>
 *
 * <p>典型流程：{@link #create}(codec, sampleRate, channels) → 反复 {@link #decode}
 * → {@link #destroy}。</p>
 */
public final class SdkPcmDecoder {

    /** nativeCreate 的 codec 参数取值。 */
    public static final int CODEC_OPUS = 0;
    public static final int CODEC_MP3 = 1;
    public static final int CODEC_LC3 = 2;

    public static final int RET_NEED_MORE = 0;
    public static final int RET_ERROR = -1;

    /**
     * null means no load has been tried yet, while TRUE or FALSE records the outcome, so a failed
     * load is never retried. It is volatile so the unlocked check in ensureLib sees the value set
     * inside the lock.
     */
    private static volatile Boolean libOk;

    static {
        ensureLib();
    }

    private SdkPcmDecoder() { }

    private static void ensureLib() {
        if (libOk != null) return;
        // The second null check inside the lock stops two threads that both passed the first check
        // from loading the library twice.
        synchronized (SdkPcmDecoder.class) {
            if (libOk != null) return;
            try {
                System.loadLibrary("asr");
                libOk = Boolean.TRUE;
            } catch (Throwable e) {
                SDKLogger.e("加载 libasr.so 失败（PCM 解码不可用）: " + e);
                libOk = Boolean.FALSE;
            }
        }
    }

    /** libasr.so 是否已成功加载（解码可用）。 */
    public static boolean isAvailable() {
        ensureLib();
        return Boolean.TRUE.equals(libOk);
    }

    /** 创建解码器句柄；libasr.so 不可用时返回 0。 */
    public static long create(int codec, int sampleRate, int channels) {
        // A 0 handle stands for "no decoder", so callers should test for it before passing the
        // handle to the direct native methods.
        if (!isAvailable()) return 0L;
        return nativeCreate(codec, sampleRate, channels);
    }

    /**
     * 试算 LC3 数据的解码形状。
     *
     * @return native 填入的两个正整数；库不可用、参数越界、native 失败或任一值不为正时返回 null。
     */
    public static int[] probeLc3(int sampleRate, byte[] data, int off, int len) {
        if (!isAvailable() || data == null || len <= 0
                || off < 0 || off + len > data.length) return null;
        int[] out = new int[2];
        // A nonzero native return code or a non-positive value in either slot is reported the same
        // way, as null.
        if (nativeProbeLc3(sampleRate, data, off, len, out) != 0) return null;
        if (out[0] <= 0 || out[1] <= 0) return null;
        return out;
    }

    public static String builtinCodecs() {
        if (!isAvailable()) return "(libasr.so 不可用)";
        return nativeBuiltinCodecs();
    }

    private static native long nativeCreate(int codec, int sampleRate, int channels);
    private static native int nativeProbeLc3(int sampleRate, byte[] data, int off, int len, int[] outInfo);
    private static native String nativeBuiltinCodecs();
    public static native int decode(long handle, byte[] packet, int off, int len,
                                    short[] out, int outOff, int outCap);

    public static native int frameSamples(long handle);

    public static native int sampleRate(long handle);

    public static native void destroy(long handle);
}
