/*
 * Draws a membership tier badge: the plan string is normalised to one of five tiers, and the tier
 * picks a drawable plus a tint and background colour pair that switches on recorderDarkMode. The
 * icon sits centred in a rounded square, whose size and corner radius come from fixed pairs for
 * 32, 24 and 20 dp icons and otherwise scale from the icon size.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun MembershipTierIcon(
    plan: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = 32.dp
) {
    val normalizedPlan = plan.trim().lowercase()
    // Matching is case- and space-insensitive, so " Pro " becomes "pro", while "gold" or an empty
    // string falls back to "free".
    val tier = if (normalizedPlan in setOf("lite", "plus", "pro", "max")) normalizedPlan else "free"
    val iconRes = when (tier) {
        "max" -> R.drawable.ic_membership_tier_max
        "pro" -> R.drawable.ic_membership_tier_pro
        "lite" -> R.drawable.ic_membership_tier_lite
        "plus" -> R.drawable.ic_membership_tier_plus
        else -> R.drawable.ic_membership_tier_free
    }
    val dark = recorderDarkMode
    // Lite, plus and pro share one tint and background, so only free and max look different.
    val iconTint = when (tier) {
        "free" -> if (dark) Color(0xFFBCC1C3) else Color(0xFF6E7376)
        "max" -> if (dark) Color(0xFFE8C66E) else Color(0xFF8D6711)
        else -> if (dark) Color(0xFFFFAD78) else Color(0xFFBD490B)
    }
    val backgroundColor = when (tier) {
        "free" -> if (dark) Color(0xFF34393B) else Color(0xFFF0F2F3)
        "max" -> if (dark) Color(0xFF41361E) else Color(0xFFFAF2DC)
        else -> if (dark) Color(0xFF493023) else Color(0xFFFFF0E4)
    }
    // Dp equality is exact, so 30.dp takes the fallback: the container is 30 × 1.5 = 45 dp and the
    // radius is 45 × 0.3 = 13.5 dp.
    val containerSize = when (iconSize) {
        32.dp -> 48.dp
        24.dp -> 38.dp
        20.dp -> 30.dp
        else -> iconSize * 1.5f
    }
    val containerRadius = when (iconSize) {
        32.dp -> 15.dp
        24.dp -> 12.dp
        20.dp -> 9.dp
        else -> containerSize * 0.3f
    }
    Box(
        modifier = modifier
            .size(containerSize)
            .clip(RoundedCornerShape(containerRadius))
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = iconTint
        )
    }
}
