/*
 * Seeks to a given position, passing along whether the player is currently playing.
 */
package cn.draridex.jiyi

internal class PlaybackSeekAction(
    private val player: RecordingPlayer
) : (Long) -> Unit {
    override fun invoke(positionMs: Long) {
        player.seek(positionMs, player.playing)
    }
}
