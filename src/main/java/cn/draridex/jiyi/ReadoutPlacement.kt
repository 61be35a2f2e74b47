package cn.draridex.jiyi

import androidx.compose.ui.layout.Placeable

/**
 * At expansion 0 the wave sits at x 0; at 1 it starts one gap past the timer, e.g. 100 + 8 = 108.
 */
internal class ReadoutPlacement(
    private val timer: Placeable,
    private val width: Int,
    private val expansion: Float,
    private val timerY: Float,
    private val wave: Placeable,
    private val gap: Int,
    private val waveY: Float,
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        with(placementScope) {
            // The timer moves from the centre to the start as the readout expands, the wave follows it.
            val timerX = ((width - timer.width) / 2f * (1f - expansion)).toInt()
            timer.placeRelative(
                x = timerX,
                y = timerY.toInt(),
            )
            wave.placeRelative(
                x = ((timer.width + gap) * expansion).toInt(),
                y = waveY.toInt(),
            )
        }
    }

}
