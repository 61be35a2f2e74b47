/*
 * Does nothing when invoked; usable wherever a no-argument callback is required.
 */
package cn.draridex.jiyi

private object RecordingContentNoop : Function0<Unit> {
    override fun invoke() {}
}
