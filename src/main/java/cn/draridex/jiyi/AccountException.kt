/*
 * Exception carrying a server error code and optional retry delay.
 */
package cn.draridex.jiyi

class AccountException(val reason: String, val retryAfterSeconds: Int = 0) : Exception(reason)
