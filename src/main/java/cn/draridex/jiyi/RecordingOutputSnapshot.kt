/*
 * Immutable reading of the recording output; the defaults describe an idle, unnamed route.
 */
package cn.draridex.jiyi

data class RecordingOutputSnapshot(
    val active: Boolean = false,
    val type: Int? = null,
    val name: String = ""
)
