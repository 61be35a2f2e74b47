/*
 * Sends the stored noise value to the model with CardAction.NOISE.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableFloatState

internal class NoiseCommit(
    private val model: RecordingCardModel,
    private val noise: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        // toInt truncates toward zero, so a stored 3.9f goes out as 3.
        model.action(CardAction.NOISE, noise.floatValue.toInt())
    }
}
