/*
 * Seeks to a given position, always passing true as the second seek argument.
 */
package cn.draridex.jiyi

internal class PlaybackSeekExactAction(
    private val player: RecordingPlayer
) : (Long) -> Unit {
    override fun invoke(positionMs: Long) {
        player.seek(positionMs, true)
    }
}
