/*
 * A no-argument callback that switches the shared usage-kind state to questions.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class SetQuestionsUsageKind(
    private val usageKindState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        usageKindState.value = "questions"
    }
}
