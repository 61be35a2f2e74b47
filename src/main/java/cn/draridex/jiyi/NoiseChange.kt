/*
 * Stores the given Float in shared state without notifying the model.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableFloatState

internal class NoiseChange(
    private val noise: MutableFloatState
) : (Float) -> Unit {
    override fun invoke(context: Float) {
        noise.floatValue = context
    }
}
