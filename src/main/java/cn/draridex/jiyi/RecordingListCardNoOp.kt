/*
 * A single shared click action that does nothing when invoked.
 */
package cn.draridex.jiyi

internal object RecordingListCardNoOp : () -> Unit {
    override fun invoke() = Unit
}
