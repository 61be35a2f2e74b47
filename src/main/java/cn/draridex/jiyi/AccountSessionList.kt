/*
 * The sessions route of the account screen: one row per signed-in session as /sessions lists it,
 * marked as this device or another one with the time it signed in, and a button that signs out the
 * others.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

/**
 * sessions are the objects of the "sessions" array: "current" marks this device's session and
 * "createdAt" is its sign-in time in milliseconds. onRevokeOthers deletes the other sessions.
 */
@Composable
internal fun AccountSessionList(
    sessions: List<JSONObject>,
    enabled: Boolean,
    onRevokeOthers: () -> Unit,
) {
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = recorderSurface) {
        Column {
            sessions.forEachIndexed { index, item ->
                if (index > 0) RecorderSettingsDivider()
                RecorderSettingsRow(
                    icon = R.drawable.ic_settings_account,
                    title = stringResource(
                        if (item.optBoolean("current")) R.string.account_current_session else R.string.account_other_session,
                    ),
                    subtitle = format.format(Date(item.optLong("createdAt"))),
                )
            }
        }
    }
    AccountButton(R.string.account_revoke_others, enabled, danger = true, onClick = onRevokeOthers)
}
