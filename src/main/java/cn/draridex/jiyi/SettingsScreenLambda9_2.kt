/*
 * Click handler that delegates to openProtectedPage with the usage page key, passing context,
 * login callback and shared page state.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState

private class SettingsScreenLambda9_2(
    private val context: Context,
    private val onLoginRequired: () -> Unit,
    private val pageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openProtectedPage(context, onLoginRequired, pageState, "usage")
    }
}
