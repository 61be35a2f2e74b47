/*
 * Each run sets the held string state to "questions", overwriting whatever value it held before.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class SetUsageKindQuestions(private val usageKind: MutableState<String>) : () -> Unit {
    override fun invoke() {
        usageKind.value = "questions"
    }
}
