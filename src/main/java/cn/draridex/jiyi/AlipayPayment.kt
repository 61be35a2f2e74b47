/*
 * Starts an Alipay payment from an order JSON. It first finds the hosting Activity and validates
 * the order string. It then sets the SDK environment and runs payV2 off the main thread. It
 * returns the resultStatus entry, or null if the result has none.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 设置支付宝 SDK 环境并发起支付。 */
object AlipayPayment {
    suspend fun launch(context: Context, value: JSONObject): String? {
        // Follows baseContext links until it reaches an Activity. A context that is not a wrapper
        // ends the search and leads to PAYMENT_UNAVAILABLE.
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull { it is Activity } as? Activity
            ?: throw AccountException("PAYMENT_UNAVAILABLE")
        // getString throws JSONException if the key is missing.
        val orderString = value.getString("orderString")
        check(orderString.isNotBlank())
        // 只接受线上环境的订单。
        val isSandbox = value.optBoolean("sandbox")
        check(!isSandbox)
        EnvUtils.setEnv(if (isSandbox) EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE)
        // payV2 会阻塞，放到 IO 线程执行。
        return withContext(Dispatchers.IO) { PayTask(activity).payV2(orderString, true)["resultStatus"] }
    }
}
