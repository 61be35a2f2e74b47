/*
 * Publishes the output device that the current MediaPlayer plays through as a StateFlow snapshot.
 * The last player passed to playing becomes the owner. stopped resets the snapshot only for that
 * same player, so a stop from an older player leaves a newer one's state in place. If reading
 * routedDevice fails, the type and name are left empty.
 */
package cn.draridex.jiyi

import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow

object RecordingOutputRoute {
    val state = MutableStateFlow(RecordingOutputSnapshot())
    private var owner: MediaPlayer? = null

    fun playing(player: MediaPlayer) {
        owner = player
        val routed = try { player.routedDevice } catch (_: Throwable) { null }
        state.value = RecordingOutputSnapshot(
            active = true,
            type = routed?.type,
            name = routed?.productName?.toString().orEmpty()
        )
    }

    fun stopped(player: MediaPlayer?) {
        if (player === owner) {
            owner = null
            state.value = RecordingOutputSnapshot()
        }
    }
}
