/*
 * Opens the region's sync policy address in a viewing app through an ACTION_VIEW intent, wrapped
 * as a no-argument callback.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class CloudSyncOpenPolicy(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse(AppRegionConfig.syncPolicyUrl)
        ))
    }
}
