/*
 * Exception holding a short reason code, thrown by otaRequire and CardOtaLink.
 */
package cn.draridex.jiyi

class CardOtaFailure(val reason: String) : Exception(reason)
