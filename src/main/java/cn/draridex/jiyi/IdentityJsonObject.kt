/*
 * Returns the given JSON object itself, so it acts as a pass-through element mapper.
 */
package cn.draridex.jiyi

import org.json.JSONObject

internal object IdentityJsonObject : (JSONObject) -> JSONObject {
    override fun invoke(item: JSONObject): JSONObject = item
}
