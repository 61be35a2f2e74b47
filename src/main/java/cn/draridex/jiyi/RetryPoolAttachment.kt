/*
 * Re-parses a pool attachment through the API, then reports a change to cloud sync only after
 * parsing returns.
 */
package cn.draridex.jiyi

import android.content.Context

internal suspend fun retryPoolAttachment(context: Context, attachment: ChatAttachment, api: RecorderApi) {
    parsePoolAttachment(context, attachment, api)
    CloudSyncRuntime.changed(context)
}
