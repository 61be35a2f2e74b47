/*
 * Click action that opens AppRegionConfig's privacy policy URL through an ACTION_VIEW intent on
 * the given context.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.net.Uri

private class OpenPrivacyPolicyAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppRegionConfig.privacyPolicyUrl)))
    }
}
