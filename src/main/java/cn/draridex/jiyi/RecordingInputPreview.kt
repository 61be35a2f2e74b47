/*
 * Pairs an optional headset selection with whether the phone overrides it.
 */
package cn.draridex.jiyi

data class RecordingInputPreview(val headset: HeadsetSelection?, val phoneOverride: Boolean) {
    val name: String
        get() = ""
}
