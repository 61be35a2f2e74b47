/*
 * Callable that passes the identity help state and true to setIdentityHelp.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ShowIdentityHelp(private val identityHelp: MutableState<Boolean>) : () -> Unit { override fun invoke() = setIdentityHelp(identityHelp,
    true) }
