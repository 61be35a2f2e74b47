/*
 * Wraps a failure and its cause in an `IllegalStateException` subtype.
 */
package cn.draridex.jiyi

class HeadsetConnectionException(message: String, cause: Throwable) : IllegalStateException(message, cause)
