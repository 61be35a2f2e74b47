/*
 * Picks the text for the registration code button: a countdown while the remaining count is
 * positive, otherwise the get-code prompt.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.RegistrationCountdownLabel(remaining: MutableIntState) {
    // Zero or negative counts fall back to the prompt, so the countdown never shows zero.
    val label = if (remaining.intValue > 0) {
        stringResource(R.string.account_sms_countdown, remaining.intValue)
    } else {
        stringResource(R.string.account_registration_get_code)
    }
    Text(label, fontSize = 13.sp)
}
