/*
 * Starts a WeChat payment from a JSON payload. It first confirms that the payload's appId matches
 * the configured one. It then creates an API handle, checks that WeChat is installed and registers
 * the app. Next it copies the payload's string fields into a PayReq and sends it. Failures surface
 * as AccountException codes, JSONException or IllegalStateException.
 */
package cn.draridex.jiyi

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONException
import org.json.JSONObject

internal object WechatPayment {

    @Throws(AccountException::class, JSONException::class)
    fun launch(context: Context, value: JSONObject) {
        val appId = ""
        // check throws IllegalStateException if the configured id is blank or differs from the
        // payload's appId, before any SDK handle exists.
        check(appId.isNotBlank() && value.getString("appId") == appId)

        val api = WXAPIFactory.createWXAPI(context, appId, true)
        try {
            if (!api.isWXAppInstalled) {
                throw AccountException("WECHAT_NOT_INSTALLED")
            }
            // A false registration result aborts with IllegalStateException; the finally block
            // still detaches.
            check(api.registerApp(appId))
            val request = PayReq().apply {
                this.appId = value.getString("appId")
                partnerId = value.getString("partnerId")
                prepayId = value.getString("prepayId")
                packageValue = value.getString("packageValue")
                nonceStr = value.getString("nonceStr")
                timeStamp = value.getString("timeStamp")
                // Each getString throws JSONException when its key is absent, so a partial payload
                // never reaches sendReq.
                sign = value.getString("sign")
            }
            if (!api.sendReq(request)) {
                throw AccountException("WECHAT_LAUNCH_FAILED")
            }
        } finally {
            // Runs on every exit path, including each of the thrown exceptions above.
            api.detach()
        }
    }
}
