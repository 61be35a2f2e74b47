/*
 * Applies a new recording title through the caller's onRename callback when one is given.
 * Otherwise it starts RecordingService with a rename action carrying the title.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent

private class RenameRecording(
    private val onRename: ((String) -> Unit)?,
    private val context: Context,
) : Function1<String, Unit> {
    override fun invoke(title: String) {
        if (onRename != null) {
            onRename.invoke(title)
        } else {
            // The title is sent under the extra key "subtitle", not "title".
            context.startService(
                Intent(context, RecordingService::class.java)
                    .setAction("cn.draridex.jiyi.RENAME_RECORDING")
                    .putExtra("subtitle", title),
            )
        }
    }

}
