/*
 * Pairs the centered section's key with the shown flag, reading both Compose states on every call.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.State

internal class CenteredSectionState(
    private val sections: List<RecordSection>,
    private val centered: State<Int>,
    private val shown: State<Boolean>,
) : () -> Pair<String?, Boolean> {
    /**
     * A centered index outside sections yields a null key.
     */
    override fun invoke(): Pair<String?, Boolean> =
        sections.getOrNull(centered.value)?.key to shown.value
}
