/*
 * Argument error that carries an Int resource alongside its message.
 */
package cn.draridex.jiyi

class SavedContentException(
    val resource: Int,
    message: String
) : IllegalArgumentException(message)
