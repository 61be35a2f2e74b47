/*
 * Returns a posting function that calls recorder.sameAccount(owner) before each request, then
 * posts through pinned.
 */
package cn.draridex.jiyi

import org.json.JSONObject

internal fun chatPoster(
    pinned: RecorderApi,
    recorder: RecorderApi,
    owner: String,
): (String, JSONObject, Int) -> JSONObject = { path, payload, timeout ->
    recorder.sameAccount(owner)
    pinned.postJson(path, payload, timeout)
}
