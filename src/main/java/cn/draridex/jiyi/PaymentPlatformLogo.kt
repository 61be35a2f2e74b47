/*
 * Shows a 40dp logo with 8dp rounded corners for a payment method key, picking a drawable by exact
 * string match and giving the alipay image its own scaling and alignment.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun PaymentPlatformLogo(method: String) {
    // Any unmatched key, including a different casing, falls back to the unionpay drawable.
    val resource = when (method) {
        "alipay" -> R.drawable.payment_alipay
        "wechat" -> R.drawable.payment_wechat
        "paypal" -> R.drawable.payment_paypal
        else -> R.drawable.payment_unionpay
    }
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(8.dp)),
        alignment = if (method == "alipay") Alignment.CenterStart else Alignment.Center,
        contentScale = if (method == "alipay") {
            // Scales the image to the full 40dp height; wider content is clipped, and CenterStart
            // keeps its left edge in view.
            ContentScale.FillHeight
        } else {
            ContentScale.Fit
        },
    )
}
