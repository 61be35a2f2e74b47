/*
 * Callback that gates imports on sign-in. With no stored account session it raises the login flag;
 * otherwise it opens the import model.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState

private class OpenImportsOrLogin(
    private val context: Context,
    private val imports: AudioImportModel,
    private val showLogin: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (AccountSession.read(context) == null) showLogin.value = true else imports.open()
    }
}
