/*
 * Carries one immutable snapshot of a card's reported status: device details, storage in megabytes
 * and recording settings.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec

/**
 * The trailing parameters have defaults (null, or false for supportsWifi), so callers may omit
 * them.
 */
data class CardInfo(
    val model: String,
    val version: String,
    val battery: Int,
    val charging: Boolean,
    val totalMb: Int,
    val freeMb: Int,
    val recording: Int,
    val codec: AudioCodec,
    val noise: Int,
    val segment: Int,
    val usbCopy: Boolean,
    // 是否常亮屏, null 表示未知。
    val screenAlwaysOn: Boolean? = null,
    val supportsWifi: Boolean = false,
    val recordingMode: Int? = null,
    val algorithmLib: Int? = null,
    val audioHeaderFormat: Int? = null,
)
