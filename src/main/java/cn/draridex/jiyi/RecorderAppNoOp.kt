/*
 * A zero-argument callback that does nothing when invoked.
 */
package cn.draridex.jiyi

import kotlin.jvm.internal.Lambda

internal object RecorderAppNoOp : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = Unit
}
