/*
 * Acts as a plain title callback, so callers can pass it wherever a (String) -> Unit is expected.
 * The service intent carries the title under the "subtitle" extra.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent

// Without a rename callback the new title is sent to the recording service instead.
internal class RenameRecordingHandler(
    private val onRename: ((String) -> Unit)?, private val context: Context
) : (String) -> Unit {
    /**
     * The callback always takes precedence; the service is started only when none was given.
     */
    override fun invoke(title: String) {
        if (onRename != null) onRename(title)
        else context.startService(Intent(context, RecordingService::class.java)
            .setAction("cn.draridex.jiyi.RENAME_RECORDING")
            .putExtra("subtitle", title))
    }
}
