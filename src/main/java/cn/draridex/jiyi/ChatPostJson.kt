/*
 * Wraps a JSON post as a function taking a path, body and timeout in milliseconds, checking the
 * owner against one api before posting through the other.
 */
package cn.draridex.jiyi

import org.json.JSONObject

private class ChatPostJson(
    private val api: RecorderApi,
    private val pinned: RecorderApi,
    private val owner: String
) : (String, JSONObject, Int) -> JSONObject {
    override fun invoke(path: String, body: JSONObject, timeoutMs: Int): JSONObject {
        // Checks that the owner is still the active account, then posts through the pinned api.
        api.sameAccount(owner)
        return pinned.postJson(path, body, timeoutMs)
    }
}
