/*
 * Two entry points into the attachment pool: chat and settings.
 */
package cn.draridex.jiyi

internal enum class AttachmentPoolEntry { CHAT, SETTINGS }
