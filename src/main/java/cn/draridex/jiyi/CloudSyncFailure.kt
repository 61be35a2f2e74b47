/*
 * Exception carrying a failure code, used as its message, plus a JSON response.
 */
package cn.draridex.jiyi

import org.json.JSONObject

class CloudSyncFailure(val code: String, val response: JSONObject) : Exception(code)
