package com.evmevel.sdk;

import android.util.Log;

/**
 * SDK 分级日志工具。统一 TAG "EvmeVelSDK"，便于 logcat 过滤。
 *
 * 级别（logcat 输出到对应级别）：
 * <ul>
 *   <li>{@link #LEVEL_OFF}   关：无输出</li>
 *   <li>{@link #LEVEL_ERROR} 仅错误（Log.e）</li>
 *   <li>{@link #LEVEL_WARN}  警告及以上（Log.w）</li>
 *   <li>{@link #LEVEL_INFO}  信息及以上（Log.i）</li>
 *   <li>{@link #LEVEL_DEBUG} 调试：全部（Log.d）</li>
 * </ul>
 *
 * <b>默认 {@link #LEVEL_DEBUG}（开，全输出）</b>；
 * 可通过 {@link #setLevel(int)}（或一次性 {@link #setEnabled(boolean) setEnabled(false)}）降级/关闭。
 *
 * 越界处理：{@code <0} 钳成 {@link #LEVEL_OFF}；{@code >LEVEL_DEBUG} 钳成 {@link #LEVEL_DEBUG}。
 */
public final class SDKLogger {

    /** 关闭全部日志。 */
    public static final int LEVEL_OFF = 0;
    /** 仅错误。生产推荐。 */
    public static final int LEVEL_ERROR = 1;
    /** 警告及以上。 */
    public static final int LEVEL_WARN = 2;
    /** 信息及以上。 */
    public static final int LEVEL_INFO = 3;
    /** 调试：全部日志（默认）。 */
    public static final int LEVEL_DEBUG = 4;

    private static final String TAG = "EvmeVelSDK";

    /** 当前级别（volatile：跨线程可见）。默认 {@link #LEVEL_DEBUG}（全量输出），
     *  可 {@link #setLevel(int)} 降级/{@link #setEnabled(boolean)} 关闭。 */
    private static volatile int level = LEVEL_DEBUG;

    private SDKLogger() {
    }

    /** 兼容入口：true=调试（{@link #LEVEL_DEBUG}），false=全关（{@link #LEVEL_OFF}）。新代码用 {@link #setLevel(int)}。 */
    @Deprecated
    public static void setEnabled(boolean enabled) {
        // true always selects DEBUG rather than restoring an earlier level.
        level = enabled ? LEVEL_DEBUG : LEVEL_OFF;
    }

    /** 设定日志级别（生产推荐 {@link #LEVEL_ERROR}）。非法值在此钳制，调用处无需判定：
     *  {@code <0} → {@link #LEVEL_OFF}；{@code >LEVEL_DEBUG} → {@link #LEVEL_DEBUG}。 */
    public static void setLevel(int newLevel) {
        // For example, -3 becomes 0, 9 becomes 4, and 2 stays 2.
        level = newLevel < LEVEL_OFF ? LEVEL_OFF : Math.min(newLevel, LEVEL_DEBUG);
    }

    /** 当前级别。 */
    public static int level() {
        return level;
    }

    public static void d(String msg) {
        // The caller still builds the message string when the level suppresses output.
        if (level >= LEVEL_DEBUG) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (level >= LEVEL_INFO) Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (level >= LEVEL_WARN) Log.w(TAG, msg);
    }

    public static void e(String msg) {
        if (level >= LEVEL_ERROR) Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        // Passing tr to Log.e lets logcat include the stack trace.
        if (level >= LEVEL_ERROR) Log.e(TAG, msg, tr);
    }
}
