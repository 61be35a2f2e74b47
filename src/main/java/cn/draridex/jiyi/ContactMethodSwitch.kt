/*
 * Checks a typed contact and draws the small link that flips the sign-in form between email and
 * phone entry. validContact trims the input first, then tests it against Android's email pattern
 * in email mode or the phone regex otherwise; so "+8613812345678" passes, while "12345678901"
 * fails because its second digit is below 3. ContactMethodSwitch keeps no state of its own: the
 * caller owns emailMode and gets the flipped flag back through onMode.
 */
package cn.draridex.jiyi

import android.util.Patterns
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Phone mode accepts an 11-digit mainland mobile number, optionally prefixed with +86.
fun validContact(value: String, emailMode: Boolean) = if (emailMode) Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches() else value.trim().matches(Regex("(?:\\+86)?1[3-9]\\d{9}"))

@Composable
fun ContactMethodSwitch(
    emailMode: Boolean,
    enabled: Boolean,
    onMode: (Boolean) -> Unit
) {
    // The 144dp cap makes long labels wrap, up to the two lines that maxLines allows.
    Row(
        modifier = Modifier.widthIn(max = 144.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        VerticalDivider(
            modifier = Modifier.height(20.dp),
            color = recorderMuted.copy(alpha = .22f)
        )
        // The label names the mode a tap switches to, not the current one. The 48dp minimum height
        // keeps a usable touch target while indication = null hides the ripple. When enabled is
        // false, taps are ignored and the text dims to 38% onSurface.
        Text(
            text = stringResource(if (emailMode) R.string.account_use_phone else R.string.account_use_email),
            modifier = Modifier
                .defaultMinSize(minHeight = 48.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = enabled,
                    role = Role.Button
                ) { onMode(!emailMode) }
                .padding(horizontal = 12.dp)
                .wrapContentHeight(),
            color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = .38f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
