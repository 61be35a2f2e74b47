/*
 * No-argument action that asks the player to change its playback speed.
 */
package cn.draridex.jiyi

internal class PlaybackChangeSpeedAction(
    private val player: RecordingPlayer
) : () -> Unit {
    override fun invoke() {
        player.changeSpeed()
    }
}
