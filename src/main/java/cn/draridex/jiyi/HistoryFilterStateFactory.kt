/*
 * Supplies a new observable history filter state, starting at ALL, each time it is invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

internal object HistoryFilterStateFactory : Lambda<MutableState<HistoryFilter>>(0), Function0<MutableState<HistoryFilter>> {
    override fun invoke(): MutableState<HistoryFilter> = mutableStateOf(HistoryFilter.ALL)
}
