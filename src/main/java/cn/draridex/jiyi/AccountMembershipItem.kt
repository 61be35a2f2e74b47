/*
 * Places the account membership entry in a lazy list, passing the user JSON and hub callback
 * through unchanged.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class AccountMembershipItem(
    private val user: JSONObject,
    private val accountHub: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        AccountEntry(onOpenAccount = accountHub)
    }
}
