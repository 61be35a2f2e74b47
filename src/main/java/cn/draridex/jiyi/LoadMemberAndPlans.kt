/*
 * Loads the subscription and the plan catalog concurrently and returns them as one pair.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

suspend fun loadMemberAndPlans(repository: AccountRepository): Pair<JSONObject, JSONArray> = coroutineScope {
    val member = async { loadMember(repository) }
    val plans = async { loadPlans(repository) }
    // If either request throws, coroutineScope cancels the other and rethrows.
    member.await() to plans.await()
}
