/*
 * Supplies a new observable project filter, starting as null, each time it is invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

internal object ProjectFilterStateFactory : Lambda<MutableState<String?>>(0), Function0<MutableState<String?>> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
