/*
 * Activity that receives WeChat SDK callbacks. It passes each incoming intent, from creation or
 * from a new intent, to a short-lived API handle, which dispatches to onReq or onResp. Every path,
 * whether success, rejection or exception, closes the activity. Responses are not read.
 */
package cn.draridex.jiyi.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

internal class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it rather than the launch intent.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(value: Intent) {
        val appId = ""
        // Without a configured id the SDK is never touched; the activity just closes.
        if (appId.isBlank()) {
            finish()
            return
        }
        val api = WXAPIFactory.createWXAPI(this, appId, true)
        try {
            // A false result means nothing was dispatched to onReq or onResp, so the activity
            // closes here.
            if (!api.handleIntent(value, this)) {
                finish()
            }
        } catch (e: Exception) {
            // Any exception while handling the intent closes the activity instead of propagating.
            finish()
        } finally {
            api.detach()
        }
    }

    override fun onReq(request: BaseReq) {
        finish()
    }

    override fun onResp(response: BaseResp) {
        finish()
    }
}
