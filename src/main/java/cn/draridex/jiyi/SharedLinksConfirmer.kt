/*
 * Confirms pasted media links for import, but only for a signed-in account; without a session it
 * requests the login prompt instead.
 */
package cn.draridex.jiyi

import android.content.Context

internal class SharedLinksConfirmer(
    private val context: Context,
    private val requestLoginPrompt: () -> Unit,
    private val confirmSharedLinks: (List<String>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (AccountSession.read(context) == null) requestLoginPrompt()
        else {
            val links = pastedMediaLinks(context)
            // An empty paste reports a failure tagged paste-media-link rather than confirming
            // nothing.
            if (links.isNotEmpty()) confirmSharedLinks(links)
            else RecorderFeedback.show(RecorderFailure("paste-media-link", "", context.getString(R.string.media_link_paste_missing)))
        }
    }
}
