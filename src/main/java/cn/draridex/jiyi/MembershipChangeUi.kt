/*
 * Renders a membership plan-change quote, held as a JSONObject, as a column of muted text lines.
 * MembershipChangeDetails reads the plan names, action and currency from the quote. It shows
 * charge and credit only for an upgrade and picks a rule text by action. It passes dates to
 * MembershipChangeDates, which hands the expiry on to MembershipExpiryDate. Missing keys read as
 * empty strings or zero.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

@Composable
internal fun MembershipChangeDetails(
    quote: JSONObject,
    updating: Boolean = false,
    showDates: Boolean = true,
    showPlanChange: Boolean = true,
    confirmedExpiry: Long = 0L
) {
    // Only the first letter is raised, so "pro" becomes "Pro"; a missing key stays an empty
    // string.
    val current = quote.optString("currentPlan").let { it.replaceFirstChar { item -> item.uppercase() } }
    val target = quote.optString("plan").let { it.replaceFirstChar { item -> item.uppercase() } }
    val action = quote.optString("action")
    val currency = quote.optString("currency", "CNY")
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Compares against the capitalised name, so a quote whose currentPlan is "free" also hides
        // this line.
        if (showPlanChange && current != "Free") {
            Text(stringResource(R.string.membership_change_from, current, target), color = recorderMuted)
        }
        if (action == "upgrade") {
            // While updating, both amounts show a dash instead of a number; a missing key formats
            // as 0.
            val charge = if (updating) "—" else membershipMoney(quote.optInt("targetCharge"), currency)
            Text(stringResource(R.string.membership_target_charge, charge), color = recorderMuted)
            val credit = if (updating) "—" else membershipMoney(quote.optInt("currentCredit"), currency)
            Text(stringResource(R.string.membership_current_credit, credit), color = recorderMuted)
        }
        // Any action other than "upgrade" or "purchase", including a missing one, gets the
        // deferred rule.
        Text(
            stringResource(
                when (action) {
                    "upgrade" -> R.string.membership_upgrade_rule
                    "purchase" -> R.string.membership_purchase_rule
                    else -> R.string.membership_deferred_rule
                }
            ),
            color = recorderMuted
        )
        if (showDates) MembershipChangeDates(quote, confirmedExpiry)
        if (action == "upgrade") {
            Text(
                stringResource(
                    R.string.membership_upgrade_quota,
                    quote.optInt("limitMinutes")
                ),
                color = recorderMuted
            )
        }
    }
}

@Composable
internal fun MembershipChangeDates(quote: JSONObject, confirmedExpiry: Long = 0L) {
    // A missing startsAt reads as 0 and formats as the epoch date.
    Text(
        stringResource(
            R.string.membership_effective_date,
            DateFormat.getDateInstance().format(Date(quote.optLong("startsAt")))
        ),
        color = recorderMuted
    )
    // A positive confirmedExpiry takes precedence over the quote's expiresAt.
    MembershipExpiryDate(if (confirmedExpiry > 0) confirmedExpiry else quote.optLong("expiresAt"))
}

@Composable
internal fun MembershipExpiryDate(expiry: Long) {
    // A zero or negative expiry renders nothing.
    if (expiry > 0) Text(
        stringResource(
            R.string.membership_expiry,
            DateFormat.getDateInstance().format(Date(expiry))
        ),
        color = recorderMuted
    )
}
