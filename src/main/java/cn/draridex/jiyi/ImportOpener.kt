/*
 * Opens the audio import flow only when an account session exists; otherwise it asks the caller to
 * show the login prompt.
 */
package cn.draridex.jiyi

import android.content.Context

internal class ImportOpener(
    private val context: Context,
    private val requestLoginPrompt: () -> Unit,
    private val imports: AudioImportModel,
) : () -> Unit {
    override fun invoke() {
        if (AccountSession.read(context) == null) requestLoginPrompt()
        else imports.open()
    }
}
