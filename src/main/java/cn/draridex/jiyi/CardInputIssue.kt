/*
 * Names which card field failed, in checking order.
 */
package cn.draridex.jiyi

internal enum class CardInputIssue {
    NUMBER,
    EXPIRY,
    SECURITY_CODE,
    COUNTRY,
}
