/*
 * Gives every index the same content type, the string "recording".
 */
package cn.draridex.jiyi

internal val RecordingContentType: (Int) -> Any = { "recording" }
