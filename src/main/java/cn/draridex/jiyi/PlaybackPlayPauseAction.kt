/*
 * Toggles playback, pausing when the player is playing and playing otherwise.
 */
package cn.draridex.jiyi

internal class PlaybackPlayPauseAction(
    private val player: RecordingPlayer
) : () -> Unit {
    override fun invoke() {
        if (player.playing) player.pause() else player.play()
    }
}
